/*
 * Looks up a phone contact by number through the contacts PhoneLookup filter. It copies the
 * contact's name, number, type, label, contact URI and photo URI into a new CallerInfo.
 */
package com.quanero.iconnect.models;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

/**
 * A phone contact found by number.
 */
public class CallerInfo {
	public String name;
	public String phoneNumber;
	public int numberType;
	public String phoneLabel;
	public Uri contactContentUri;
	public Uri photoUri;

	private static final String[] PROJECTION = {PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.NUMBER,
		PhoneLookup.TYPE, PhoneLookup.LABEL, PhoneLookup.PHOTO_URI};

	/** The contact of a number or sip:number@host URI, or null when the phone has none. */
	public static CallerInfo getCallerInfoFromSipUri(Context context, String sipUri) {
		// Strips a leading sip: or sips: and everything from the @ on, so "sip:123@h" gives "123";
		// a plain number passes unchanged.
		String number = sipUri == null ? "" : sipUri.replaceAll("^sips?:|@.*$", "");
		if (TextUtils.isEmpty(number))
			return null;
		Cursor c = null;
		try {
			c = context.getContentResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
					PROJECTION, null, null, null);
			if (c == null || !c.moveToFirst())
				return null;
			CallerInfo info = new CallerInfo();
			info.contactContentUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, c.getLong(0));
			info.name = c.getString(1);
			info.phoneNumber = c.getString(2);
			info.numberType = c.getInt(3);
			info.phoneLabel = c.getString(4);
			info.photoUri = c.getString(5) == null ? null : Uri.parse(c.getString(5));
			return info;
		} catch (RuntimeException e) {
			// Any runtime error in the lookup, such as a SecurityException, counts as no contact;
			// the finally block closes the cursor on every path.
			return null;
		} finally {
			if (c != null)
				c.close();
		}
	}
}
