// stand-in for the host server's class of this name, with only what the plug-in calls.
package com.crushftp.client;

public class Common {
	// the host keeps the shared secret encrypted in its settings; the stand-in host keeps them as plain text.
	public static String encryptDecrypt(String s, boolean encrypt) {
		return s;
	}
}
