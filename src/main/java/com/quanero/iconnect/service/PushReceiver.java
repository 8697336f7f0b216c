/*
 * On any broadcast it receives, it starts the enabled services through xAppMgr.startMain, but only
 * when push is enabled in xAppMgr.
 */
package com.quanero.iconnect.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A push message starts the enabled services, so that the waiting call or message comes in.
 */
public class PushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (xAppMgr.isPushEnable())
			xAppMgr.startMain();
	}
}
