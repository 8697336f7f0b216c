/*
 * Holds the app name in a static field that setupName sets.
 */
package com.quanero.iconnect.api;

public class SipConfigManager {
	/** The app's name, from which the library derives its own names. */
	public static String mAppName;

	public static void setupName(String name) {
		mAppName = name;
	}
}
