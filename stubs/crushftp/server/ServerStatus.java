// stand-in for the host server's class of this name, with only what the plug-in calls.
package crushftp.server;

public class ServerStatus {
	// a server setting; the stand-in host stores none.
	public static String SG(String key) {
		return "";
	}
}
