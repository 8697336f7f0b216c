/*
 * Shows a raw resource, chosen by the intent's integer EXTRA_RAW_ID, as UTF-8 text in a scrolling
 * TextView; a read failure shows the exception's text instead.
 */
package com.quanero.iconnect.ui.appdata;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quanero.iconnect.service.xAppMgr;

import java.io.IOException;

/**
 * Shows the raw text resource given as EXTRA_RAW_ID.
 */
public class xTextActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		try {
			// All the bytes are read first and then decoded in one piece.
			text.setText(new String(xAppMgr.readAll(getResources().openRawResource(getIntent().getIntExtra("EXTRA_RAW_ID", 0))), "UTF-8"));
		} catch (IOException e) {
			text.setText(e.toString());
		}
		ScrollView view = new ScrollView(this);
		view.addView(text);
		setContentView(view);
	}
}
