// stand-in for the host server's class of this name, with only what the plug-in calls.
package com.crushftp.client;

public class VRL {
	// the host's form of a file url for a vfs item; the stand-in host takes the url as given.
	public static String fileFix(String url) {
		return url;
	}
}
