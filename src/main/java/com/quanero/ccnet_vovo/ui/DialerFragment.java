/*
 * Builds a vertical layout in code with a phone-type number field and a call button. A click
 * passes the typed text as it is, possibly empty, to VoVoApp.doCallFunc together with the
 * activity. The static subclass adds no members of its own.
 */
package com.quanero.ccnet_vovo.ui;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.quanero.ccnet_vovo.R;
import com.quanero.ccnet_vovo.VoVoApp;

/**
 * A number field and a call button.
 */
public class DialerFragment extends SherlockFragment implements View.OnClickListener {
	EditText mNumber;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout view = new LinearLayout(getActivity());
		view.setOrientation(LinearLayout.VERTICAL);
		mNumber = new EditText(getActivity());
		// TYPE_CLASS_PHONE brings up the phone keypad, but the text is not checked before the call
		// is made.
		mNumber.setInputType(InputType.TYPE_CLASS_PHONE);
		Button call = new Button(getActivity());
		call.setText(R.string.label_call);
		call.setOnClickListener(this);
		view.addView(mNumber);
		view.addView(call);
		return view;
	}

	@Override
	public void onClick(View view) {
		VoVoApp.doCallFunc(mNumber.getText().toString(), getActivity());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("page", true);
	}

	/** The dialer page of the main screen. */
	public static class DialerFragmentSub extends DialerFragment {
	}
}
