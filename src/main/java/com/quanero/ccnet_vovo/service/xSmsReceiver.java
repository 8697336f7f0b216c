/*
 * Subclasses SmsReceiver without overriding anything, inheriting its behavior unchanged.
 */
package com.quanero.ccnet_vovo.service;

import com.quanero.iconnect.service.SmsReceiver;

public class xSmsReceiver extends SmsReceiver {
}
