/*
 * Registers SIP when the service is started: it takes the shared VoIP engine, applies the debug
 * level held in xAppMgr, registers the stored user ID and password at APP_HOST, and logs the
 * resulting registration.
 */
package com.quanero.ccnet_vovo.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.utils.Log;

import voip.VoipEngine;

/**
 * Registers the user's SIP account at APP_HOST with the VoIP engine.
 */
public class xSipService extends Service {
	private static final String THIS_FILE = "xSipService";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		VoipEngine engine = VoipEngine.getInstance();
		engine.setLogLevel(xAppMgr.mSipDebugLevel);
		engine.register(xAppMgr.mWxUserID, xAppMgr.getStringValue("APP_USER_PASSWORD"), xAppMgr.getStringValue("APP_HOST"));
		Log.d(THIS_FILE, "registered " + engine.getRegistration());
		// START_STICKY asks the system to restart the service after it is killed, which runs
		// registration again.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
