/*
 * Starts the app's background services when connectivity changes or the device finishes booting.
 * Services start only if the preferences report a connection valid for incoming traffic and the
 * "has_been_quit" flag is false. The SIP and XMPP services are each started on their own,
 * according to xAppMgr's enable checks. A separate account-activate action is accepted only from
 * callers that hold CONFIGURE_SIP.
 */
package com.quanero.ccnet_vovo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.quanero.ccnet_vovo.xmpp.xXmppService;
import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.utils.Log;
import com.quanero.iconnect.utils.PreferencesProviderWrapper;

public class xDeviceStateReceiver extends BroadcastReceiver {
	private final static String THIS_FILE = "xDeviceStateReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
	
		PreferencesProviderWrapper prefWrapper = new PreferencesProviderWrapper(context);
		
		// Check for connectivity change or boot completed.
		String action = intent.getAction();
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) ||
		    action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			
			// Both conditions are checked again on every broadcast, so services stay stopped while
			// "has_been_quit" is true, even across reboots.
			if(prefWrapper.isValidConnectionForIncoming() && !prefWrapper.getPreferenceBooleanValue("has_been_quit")) {
				// Start the enabled services
				Log.d(THIS_FILE, "Try to start service if not already started");
				if(xAppMgr.isSipEnable() ) {
					Intent sipService = new Intent(context, xSipService.class);
					// On Android, startService on a service that is already running delivers a new
					// start request without creating a second instance.
					context.startService(sipService);
				}
					
				if(xAppMgr.isXmppEnable()){	
					Intent xmppService = new Intent(context, xXmppService.class);
					context.startService(xmppService);
				}
				
			}
		}
		else if(action.equals("com.quanero.iconnect.accounts.activate")) {
			// Throws SecurityException when neither the sender nor this app holds the permission,
			// so the rest of this branch never runs for such callers.
			context.enforceCallingOrSelfPermission("android.permission.CONFIGURE_SIP", null);
			// The account id may be sent as a long or as an int
			long newAccount = intent.getLongExtra("id", -1);
			if(newAccount == -1) {
				newAccount = intent.getIntExtra("id", -1);
			}
		}
		
	}
}
