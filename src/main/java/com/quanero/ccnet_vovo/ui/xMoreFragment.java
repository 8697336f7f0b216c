/*
 * Extends xJsonSubFragment; its onResume only calls the superclass.
 */
package com.quanero.ccnet_vovo.ui;

import com.quanero.iconnect.ui.appdata.xJsonSubFragment;

public class xMoreFragment extends xJsonSubFragment {
	@Override
	public void onResume() {

		super.onResume();
		
	}
}
