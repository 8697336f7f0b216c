/*
 * Reads each part of an SMS broadcast and finds the first standalone run of exactly six digits. It
 * broadcasts that code as the VerifyCode extra, under the action named by the APP_VERIFY_MESSAGE
 * setting.
 */
package com.quanero.iconnect.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hands the 6-digit code of an incoming SMS to the verify screen as APP_VERIFY_MESSAGE.
 */
public class SmsReceiver extends BroadcastReceiver {
	/**
	 * The lookarounds reject six digits inside a longer number, so "1234567" has no match.
	 */
	private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{6}(?!\\d)");

	@Override
	public void onReceive(Context context, Intent intent) {
		for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
			Matcher m = CODE.matcher(sms.getMessageBody());
			if (m.find())
				context.sendBroadcast(new Intent(xAppMgr.getStringValue("APP_VERIFY_MESSAGE")).putExtra("VerifyCode", m.group()));
		}
	}
}
