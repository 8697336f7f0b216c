/*
 * Holds what a call-log detail view needs about one number: how it is written, the types of its
 * calls, their date and duration, and the matching contact's name, number type, label, contact URI
 * and photo URI. Every field is final and set once by the constructor.
 */
package com.quanero.ccnet_vovo.ui.calllog;

import android.net.Uri;

/**
 * The details of one or more calls to or from one number.
 */
public class PhoneCallDetails {
	public final CharSequence number;
	public final CharSequence formattedNumber;
	/** The calls' types, CallLog.Calls.INCOMING_TYPE and the others. */
	public final int[] callTypes;
	public final long date;
	public final long duration;
	public final CharSequence name;
	public final int numberType;
	public final CharSequence numberLabel;
	public final Uri contactUri;
	public final Uri photoUri;

	public PhoneCallDetails(CharSequence number, CharSequence formattedNumber, int[] callTypes, long date, long duration,
			CharSequence name, int numberType, CharSequence numberLabel, Uri contactUri, Uri photoUri) {
		this.number = number;
		this.formattedNumber = formattedNumber;
		this.callTypes = callTypes;
		this.date = date;
		this.duration = duration;
		this.name = name;
		this.numberType = numberType;
		this.numberLabel = numberLabel;
		this.contactUri = contactUri;
		this.photoUri = photoUri;
	}
}
