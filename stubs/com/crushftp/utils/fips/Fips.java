// stand-in for the host server's class of this name, with only what the plug-in calls.
package com.crushftp.utils.fips;

public class Fips {
	// called only when the server runs in fips 140 mode: the feature is refused.
	public static void refuse(String feature) {
		throw new RuntimeException(feature + " is not allowed in FIPS 140 mode.");
	}
}
