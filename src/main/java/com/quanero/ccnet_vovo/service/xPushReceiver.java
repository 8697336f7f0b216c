/*
 * Subclasses PushReceiver without overriding anything, inheriting its behavior unchanged.
 */
package com.quanero.ccnet_vovo.service;

import com.quanero.iconnect.service.PushReceiver;

public class xPushReceiver extends PushReceiver{
}
