/*
 * Caps the phone-number field on the registration screen at 11 characters, or at 13 when the text
 * starts with "+86". onTextChanged records the new text, and afterTextChanged then uses it to
 * decide whether to trim the field. When it trims, it shows a "number too long" toast and moves
 * focus to the password field.
 */
package com.sn.cloudsync.screen;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.tools.MyToast;

class PhoneNumberWatcher implements TextWatcher {
	final Register_Activity activity;
	/**
	 * Text captured in onTextChanged for the current edit; Android calls onTextChanged before
	 * afterTextChanged, so this is already set when afterTextChanged reads it.
	 */
	private String lastText;

	PhoneNumberWatcher(Register_Activity activity) {
		this.activity = activity;
		this.lastText = null;
	}

	@Override
	public void afterTextChanged(Editable s) {
		Boolean delete = s.length() > 11;
		// Example: "13812345678" (11) is kept; "+8613812345678" (14) starts with "+86" but exceeds
		// 13, so its last character is removed; "123456789012" (12) without the prefix is also
		// trimmed.
		if (delete && !(lastText.startsWith("+86") && s.length() <= 13)) {
			// get rid of the character that was just inserted
			delete = true;
		} else {
			delete = false;
		}
		int pos = s.length() - 1;
		if (delete) {
			// Editing s here re-enters this watcher, so a longer paste is trimmed one character
			// per nested call until the length rule holds.
			s.delete(pos, pos + 1);
			MyToast.makeText(activity.getApplicationContext(),
					R.string.activity_register_input_cell_phone_long,
					Toast.LENGTH_SHORT).show();
			activity.passwordInput.requestFocus();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		lastText = s.toString();
	}

}
