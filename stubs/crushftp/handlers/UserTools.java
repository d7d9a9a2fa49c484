// stand-in for the host server's class of this name, with only what the plug-in calls.
package crushftp.handlers;

public class UserTools {
	// a username must be able to stand as a folder name: not blank, no path separator or other forbidden character.
	public static boolean isValidUsername(String username) {
		return username != null && !username.trim().equals("") && !username.matches(".*[/\\\\:*?\"<>|\\p{Cntrl}].*");
	}
}
