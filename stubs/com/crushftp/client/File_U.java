// stand-in for the host server's class of this name, with only what the plug-in calls: a java.io.File made from a path.
package com.crushftp.client;

public class File_U extends java.io.File {
	public File_U(String path) {
		super(path);
	}
}
