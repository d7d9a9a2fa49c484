// stand-in for the host server's class of this name, with only what the plug-in calls.
package crushftp.handlers;

public class Log {
	// the host's log: one line to standard output.
	public static void log(String tag, int level, String line) {
		System.out.println(tag + ": " + line);
	}
}
