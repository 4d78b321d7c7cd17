/*
 * Builds an alert dialog with only an OK button from a title string and a string resource id.
 * newInstance stores both in the fragment's arguments and onCreateDialog reads them back, so the
 * dialog can be rebuilt when the fragment is recreated.
 */
package com.renmeTro.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * A dialog with a title, a message from the string resources and an OK button.
 */
public class MainDialogFragment extends SherlockDialogFragment {

	public static MainDialogFragment newInstance(String title, int messageResId) {
		MainDialogFragment f = new MainDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putInt("message", messageResId);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString("title"))
				.setMessage(getArguments().getInt("message"))
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
