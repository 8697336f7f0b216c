/*
 * Answers two questions from a stored Context: whether the ConnectivityManager reports an active,
 * connected network, and a boolean from the default shared preferences, which is false when the
 * key is absent.
 */
package com.quanero.iconnect.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

public class PreferencesProviderWrapper {
	private final Context mContext;

	public PreferencesProviderWrapper(Context context) {
		mContext = context;
	}

	/** An active, connected network. */
	public boolean isValidConnectionForIncoming() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// With no active network the info is null, which counts as not connected.
		return ni != null && ni.isConnected();
	}

	public boolean getPreferenceBooleanValue(String key) {
		return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(key, false);
	}
}
