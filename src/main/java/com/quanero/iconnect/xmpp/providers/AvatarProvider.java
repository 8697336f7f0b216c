/*
 * Keeps one app name in a static field that each setupName call overwrites.
 */
package com.quanero.iconnect.xmpp.providers;

public class AvatarProvider {
	/** The app's name, from which the library derives its own names. */
	public static String mAppName;

	public static void setupName(String name) {
		mAppName = name;
	}
}
