// stand-in for the host server's class of this name, with only what the plug-in calls.
package crushftp.server;

import java.io.File;
import java.util.Properties;

public class AdminControls {
	// makes the folder path + name of the request, with its parents.
	public static void newFolder(Properties request, String site, boolean replicate) {
		new File(request.getProperty("path") + request.getProperty("name")).mkdirs();
	}
}
