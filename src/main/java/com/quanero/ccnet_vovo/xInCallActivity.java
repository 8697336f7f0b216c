/*
 * Reuses InCallActivity's in-call screen unchanged under this app's package.
 */
package com.quanero.ccnet_vovo;

import com.quanero.iconnect.ui.incall.InCallActivity;

public class xInCallActivity extends InCallActivity {
}
