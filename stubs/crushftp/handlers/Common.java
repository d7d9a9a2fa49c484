// stand-in for the host server's class of this name, with only what the plug-in calls.
// the licence registration always refuses: there is no key, and nothing changes that.
package crushftp.handlers;

import java.net.URLEncoder;

public class Common {
	public void register(String name, String email, String code) {
	}

	// the licence level of a feature: always 0 here.
	public String getRegistrationAccess(String feature, String code) {
		return "0";
	}

	// the host's log: one line to standard output.
	public static void debug(int level, String s) {
		System.out.println(s);
	}

	public static void debug(int level, Throwable e) {
		e.printStackTrace(System.out);
	}

	// every occurrence of find is replaced.
	public static String replace_str(String s, String find, String with) {
		return s.replace(find, with);
	}

	public static String url_encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	// the parent path with its trailing '/': "/data/bob/" and "/data/bob" both give "/data/".
	public static String all_but_last(String path) {
		String s = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		return s.substring(0, s.lastIndexOf("/") + 1);
	}
}
