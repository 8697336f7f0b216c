/*
 * Configures the shared xAppMgr once per process, before any activity runs. It names the SIP,
 * config and avatar components, enables SIP, XMPP and push, and creates the manager. It then fills
 * in defaults and fixed keys that activities and the manager read later. All values are set before
 * initSetup and readPref, and the stored status is known only after readPref, so the activation
 * check comes last. With status 'N' it adds the system callback contact and starts the main
 * services at launch, which is why VoVoActivity skips startMain after its own recheck.
 */
package com.quanero.ccnet_vovo;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.quanero.iconnect.api.SipConfigManager;
import com.quanero.iconnect.api.SipManager;
import com.quanero.iconnect.service.xAppMgr;
import com.quanero.iconnect.utils.Log;
import com.quanero.iconnect.xmpp.providers.AvatarProvider;

public class VoVoApp extends Application {
	
	public static final int 		APP_DEBUG_SIP = 1;
	
	public static final int 		APP_DEBUG_XMPP = 0;

	public static final int 		APP_DEBUG_LOG = 1;

    private static final String 	THIS_FILE = "VoVoApp";
    
	public static final String		APP_NAME = "vovo";
	public static final String		APP_VERSION = "2.10.7";
	
	public static final String 		APP_SYS_NAME = "ccnet_vovo";

    private static final String 	SYSTEM_CALLBACK_NAME = "vovo+";
    private static final String 	SYSTEM_CALLBACK_NUMBER = "+15550100000";

    
    private static final String		SYS_APP_HOST_URL = "sip.service.example:25060";
    private static final String		SYS_APP_CALL_HOST = "gate.service.example:20080";
    private static final String		SYS_APP_CALL_PATH = "/gate/vovo/api";
    private static final String		SYS_APP_GATE_URL = "http://" + SYS_APP_CALL_HOST + SYS_APP_CALL_PATH;

    private Context 		mInstance = null;

	/**
	 * Null or empty numbers are ignored; any other number is passed unchanged to xAppMgr.doCallout
	 * with the given context.
	 */
	public static void doCallFunc(String toCall, Context act) {
		if (!TextUtils.isEmpty(toCall)) {
			xAppMgr.doCallout(act, toCall);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mInstance = this;
		Log.setLogLevel(APP_DEBUG_LOG);
		Log.d(THIS_FILE, "Init API" + Build.VERSION.SDK_INT);
        Log.d(THIS_FILE, "startApplication");
        SipConfigManager.setupName(APP_SYS_NAME);
        SipManager.setupName(APP_SYS_NAME);
        AvatarProvider.setupName(APP_SYS_NAME);

        xAppMgr.setSipEnable(true);
        xAppMgr.setXmppEnable(true);
        xAppMgr.setPushEnable(true);
        xAppMgr.doCreate(mInstance);
        {
        	// Keeps a host already set, such as one stored from the server check in VoVoActivity;
        	// a missing value or one under four characters falls back to the built-in default.
        	String cAppHost = xAppMgr.getStringValue("APP_HOST");
        	if(cAppHost == null || cAppHost.length() < 4)
        		xAppMgr.setStringValue("APP_HOST", SYS_APP_HOST_URL);
        }
        {
        	// Clamps the call menu choice to 0 or 1; for example, a stored 2 or -1 becomes 0.
        	int		nAppCallMenu = xAppMgr.getIntValue("APP_CALL_MENU");
        	if(nAppCallMenu > 1 || nAppCallMenu < 0)
        		xAppMgr.setIntValue("APP_CALL_MENU", 0);
        }
        {
        	String cCallHost = xAppMgr.getStringValue("APP_CALL_HOST");
        	if(cCallHost == null || cCallHost.length() < 4)
        		xAppMgr.setStringValue("APP_CALL_HOST", SYS_APP_CALL_HOST);
        }
        // The keys from here down are rewritten unconditionally on every launch, so any other
        // value given to them does not outlast a restart.
        xAppMgr.setIntValue("DEBUG_XMPP", APP_DEBUG_XMPP);
        xAppMgr.setIntValue("SYS_APP_CALL_MODE", 1);
        xAppMgr.setIntValue("SYS_APP_IMAGE_MODE", 1);

        xAppMgr.setSipDebugLevel(APP_DEBUG_SIP);
        xAppMgr.setStringValue("SYS_XMPP_SERVICE", "com.quanero.ccnet_vovo.xmpp.xXmppService");
        xAppMgr.setStringValue("SYS_SYSTEM_CALLBACK_NAME", SYSTEM_CALLBACK_NAME);
        xAppMgr.setStringValue("SYS_SYSTEM_CALLBACK_NUMMBER", SYSTEM_CALLBACK_NUMBER);
        
        xAppMgr.setStringValue("SYS_APP_NAME", APP_NAME);
        xAppMgr.setStringValue("SYS_APP_VERSION", APP_VERSION);
        // The gate URL is plain http built from the default call host and path, never from a
        // server-supplied APP_CALL_HOST.
        xAppMgr.setStringValue("SYS_APP_GATE_URL", SYS_APP_GATE_URL);
    	xAppMgr.setStringValue("APP_CALL_PATH", SYS_APP_CALL_PATH);
        
    	xAppMgr.setStringValue("APP_VERIFY_MESSAGE", "com.quanero." +  APP_SYS_NAME + ".verify");
    	xAppMgr.setStringValue("APP_MAIN_PACKAGE", "com.quanero." +  APP_SYS_NAME);
    	xAppMgr.setStringValue("APP_MAIN_ACTIVITY", "com.quanero." +  APP_SYS_NAME + ".VoVoActivity");

    	xAppMgr.setStringValue("SYS_CHAT_VIEW_CLASS", "com.quanero." +  APP_SYS_NAME + ".ui.chat.xChatViewActivity");
    	
    	xAppMgr.setStringValue("APP_PUSH_SERVER_ID", "YOUR_PUSH_SENDER_ID");
    	
    	xAppMgr.setStringValue("SYS_DB_APP_PATH", "com.quanero." + APP_SYS_NAME + ".db");
    	xAppMgr.setStringValue("SYS_DB_APP_BASE", "quanero." + APP_SYS_NAME);
    	xAppMgr.setStringValue("SYS_DB_TBL_LOGS", "calllogs");
    	
        // initSetup and readPref must follow all the set calls above, and mAppStatus is read only
        // after readPref has run.
        xAppMgr.initSetup();
        xAppMgr.readPref();
        if (xAppMgr.mAppStatus.charAt(0) == 'N') {
        	xAppMgr.addSystemContact(SYSTEM_CALLBACK_NAME, SYSTEM_CALLBACK_NUMBER, R.drawable.ic_launcher);
        	xAppMgr.startMain();
        }
	}
}
