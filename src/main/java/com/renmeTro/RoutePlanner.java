/*
 * Dialog for choosing a start and a destination, with place suggestions on both fields and a
 * button that swaps their texts. Search passes both texts to RoutePlannerList and closes the
 * activities above it if it is already in the task. Either factory gives a dialog that cannot be
 * cancelled and is kept across configuration changes.
 */
package com.renmeTro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.renmeTro.util.InstantAutoComplete;
import com.renmeTro.util.PlacesAutoCompleteAdapter;

/**
 * Dialog for entering the start and destination of a route search.
 */

public class RoutePlanner extends SherlockDialogFragment {

	private Button flipButton;

	

	/**
	 * Create a new instance of RoutePlanner, initialized to show the dialog
	 * when called.
	 */
	public static RoutePlanner newInstance() {
		RoutePlanner f = new RoutePlanner();
		// Not cancellable, so back or an outside tap does not close it; only the two buttons
		// dismiss it.
		f.setCancelable(false);
		f.setRetainInstance(true);
		return f;
	}

	/**
	 * Create a new instance of RoutePlanner, with pre-typed values
	 */
	public static RoutePlanner newInstance(String from, String to) {
		RoutePlanner f = new RoutePlanner();
		// Supply from and to as arguments.
		Bundle args = new Bundle();
		args.putString("from", from);
		args.putString("to", to);
		// The values are stored as "from" and "to" arguments.
		f.setArguments(args);
		f.setCancelable(false);
		f.setRetainInstance(true);
		return f;
	}

	Activity mContext;
	PlacesAutoCompleteAdapter plc1, plc2;
	InstantAutoComplete autoCompView1, autoCompView2;
	EditText fromText, toText;

	/**
	 * Column names paired by position with columnTextId.
	 */
	final String[] columns = new String[] { "_id", "name" };
	final int[] columnTextId = new int[] { R.id.stopsearch1, R.id.stopsearch2 };

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mContext = getActivity();
		View layout = LayoutInflater.from(mContext).inflate(
				R.layout.route_planner_main, null);

		// fromText and autoCompView1 (and likewise toText and autoCompView2) look up the same
		// view, once as an EditText and once as an InstantAutoComplete.
		fromText = (EditText) layout.findViewById(R.id.route_search_View1);
		toText = (EditText) layout.findViewById(R.id.route_search_View2);
		flipButton = (Button) layout.findViewById(R.id.route_search_btnFlip);

		// swaps the from and to texts
		flipButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both strings are read before either field changes; with from "A" and to "B", the
				// first replace gives from "B" and the second gives to "A".
				String tempFromText = fromText.getText().toString();
				String tempToText = toText.getText().toString();
				fromText.getText().replace(0, tempFromText.length(),
						tempToText);
				toText.getText().replace(0, tempToText.length(), tempFromText);
			}
		});

		// Each field gets its own adapter, so suggestions for one field don't replace the other's.
		plc1 = new PlacesAutoCompleteAdapter(mContext,
				android.R.layout.simple_list_item_1);
		plc2 = new PlacesAutoCompleteAdapter(mContext,
				android.R.layout.simple_list_item_1);
		autoCompView1 = (InstantAutoComplete) layout
				.findViewById(R.id.route_search_View1);
		autoCompView1.setAdapter(plc1);
		autoCompView2 = (InstantAutoComplete) layout
				.findViewById(R.id.route_search_View2);
		autoCompView2.setAdapter(plc2);
		return new AlertDialog.Builder(getActivity())
				.setView(layout).setTitle(R.string.activity_route_search)
				.setCancelable(false)
				.setPositiveButton(android.R.string.search_go,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								// The Editables are put as CharSequence extras under "from" and
								// "to", which RoutePlannerList reads by those keys.
								Editable from = fromText.getText();
								Editable to = toText.getText();
								Intent i = new Intent(getActivity(),
										RoutePlannerList.class);
								i.putExtra("from", from);
								i.putExtra("to", to);
								// With CLEAR_TOP, an existing RoutePlannerList in the task is
								// brought forward and the activities above it are closed, instead
								// of stacking another copy.
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								RoutePlanner.this.startActivity(i);
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						}).create();
	}

}
