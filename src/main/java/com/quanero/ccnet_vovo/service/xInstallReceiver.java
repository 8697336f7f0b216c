/*
 * Records the install referrer that arrives with the INSTALL_REFERRER broadcast in the default
 * shared preferences, under APP_INSTALL_REFERRER. The raw value is URL-decoded with UTF-8 first. A
 * value that cannot be decoded is stored as an empty string, and a missing one is stored as "*".
 */
package com.quanero.ccnet_vovo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class xInstallReceiver extends BroadcastReceiver {
	private static final String THIS_FILE = "xInstallReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("com.android.vending.INSTALL_REFERRER")) {
			handleInstall(context, intent);
		}
		// This separator is logged for every broadcast received, whatever its action.
		Log.e(THIS_FILE, "----------------------------------------------------------");
	}

	private void handleInstall(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		if (null != referrer) {
			Log.d(THIS_FILE, "raw: "+referrer);
			try {
				// For example, "utm_source%3Dx" decodes to "utm_source=x"; a malformed escape
				// raises IllegalArgumentException and is caught below.
				referrer = URLDecoder.decode(referrer, "UTF-8");
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				e.printStackTrace();
				referrer = "";
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// commit() writes synchronously, so the value is saved before onReceive returns.
			prefs.edit().putString("APP_INSTALL_REFERRER", referrer).commit();
		}else {
			Log.e(THIS_FILE, "referrer is null");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// "*" distinguishes a broadcast with no referrer extra from one whose referrer failed
			// to decode.
			prefs.edit().putString("APP_INSTALL_REFERRER", "*").commit();
		}
	}
}
