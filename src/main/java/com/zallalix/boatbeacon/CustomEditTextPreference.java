package com.zallalix.boatbeacon;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/**
 * EditTextPreference for a length. The screen puts the value in the unit it shows into mContent;
 * the dialog starts from that, and with imperial units on the feet typed are stored as metres.
 */
public class CustomEditTextPreference extends EditTextPreference {
	public String mContent = null;

	public CustomEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		if (mContent != null) {
			getEditText().setText(mContent);
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult && mContent != null && Prefs.getImperial(getContext())) {
			try {
				// The screens show metres times 3.28 as feet. Stored to one decimal when shown so.
				double metres = Double.parseDouble(getEditText().getText().toString().trim().replace(',', '.')) / 3.28;
				boolean decimals = mContent.contains(".") || mContent.contains(",");
				getEditText().setText(decimals ? String.format(Locale.US, "%.1f", metres) : String.valueOf(Math.round(metres)));
			} catch (NumberFormatException e) {
				// not a number: kept as typed, and the readers ignore it
			}
		}
		super.onDialogClosed(positiveResult);
	}
}
