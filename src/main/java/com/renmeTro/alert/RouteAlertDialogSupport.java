/*
 * Hosts RouteAlertDialogFragment, which shows the route alert layout inside an AlertDialog for a
 * stop and route list taken from the launching intent. The fragment can preselect a route and
 * carry a direction for it, and OK posts a SetAlertThread built from the current selections.
 * Values live in static fields written by onCreate and onCreateDialog and read by the click
 * listeners, so every instance shares them. Closing through OK, the cancel button or a cancel
 * event also finishes the host when the host is this activity.
 */
package com.renmeTro.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renmeTro.R;

import java.util.ArrayList;
import java.util.List;

public class RouteAlertDialogSupport extends SherlockFragmentActivity{

	/**
	 * Static, so onCreateDialog overwrites them for every instance and the listeners read whatever
	 * the most recently created dialog stored.
	 */
	static String stopId = null;
	static String busId = null;
	static String directionId = null;
	static ArrayList<String> routeid;
	static List<Integer> alertDelay;
	static Activity mContext;
	static Spinner spinner1, spinner2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the Sherlock theme is in place when the activity's window
		// is set up.
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getIntent().getExtras();
		stopId = bundle.getString("stopId");
		routeid = bundle.getStringArrayList("routeid");
		// After a recreate the fragment manager has already restored the dialog.
		if (savedInstanceState == null) {
			showDialog(stopId, routeid);
		}

	}

	void showDialog(String stopId, ArrayList<String> routeid) {
		DialogFragment newFragment = RouteAlertDialogFragment.newInstance(stopId, routeid);
		// The "dialog" tag is the key the fragment manager keeps the fragment under, which lets it
		// restore the fragment after a recreate.
		newFragment.show(getSupportFragmentManager(), "dialog");
	}

	public static class RouteAlertDialogFragment extends SherlockDialogFragment {

		/**
		 * Its arguments hold a null stopId and routeid, and onCreateDialog calls
		 * stopId.toString(), so this instance needs real arguments before it is shown.
		 */
		public static RouteAlertDialogFragment newInstance() {
			RouteAlertDialogFragment dialogFragment = new RouteAlertDialogFragment();
			Bundle bundle = new Bundle();
			bundle.putString("stopId", null);
			bundle.putStringArrayList("routeid", null);
			dialogFragment.setArguments(bundle);
			return dialogFragment;
		}

		/**
		 * No preset route or direction, so the first spinner starts on its first item and no
		 * direction is stored.
		 */
		public static RouteAlertDialogFragment newInstance(String stopId, ArrayList<String> routeid) {
			return newInstance(stopId, null, null, routeid);
		}

		public static RouteAlertDialogFragment newInstance(String stopId, String busId, String directionId, ArrayList<String> routeid) {
			RouteAlertDialogFragment dialogFragment = new RouteAlertDialogFragment();
			Bundle bundle = new Bundle();
			bundle.putString("stopId", stopId);
			bundle.putString("busId", busId);
			bundle.putString("directionId", directionId);
			bundle.putStringArrayList("routeid", routeid);
			dialogFragment.setArguments(bundle);
			return dialogFragment;
		}

		public Dialog onCreateDialog(Bundle savedInstanceState)	{

			// The host activity serves as the context, since the builder and getLayoutInflater
			// need an Activity.
			mContext = getActivity();
			stopId = getArguments().getString("stopId");
			busId = getArguments().getString("busId");
			directionId = getArguments().getString("directionId");
			routeid = getArguments().getStringArrayList("routeid");
			alertDelay = new ArrayList<Integer>();
			alertDelay.add(5);
			alertDelay.add(10);
			alertDelay.add(15);
			alertDelay.add(20);
			alertDelay.add(30);
			alertDelay.add(45);
			alertDelay.add(60);

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			LayoutInflater inflater = mContext.getLayoutInflater();
			// Inflated without a parent because the dialog supplies the container for the view.
			View dialogView = inflater.inflate(R.layout.route_alert_dialog, null);

			TextView stopIdText = (TextView)dialogView.findViewById(R.id.routedialogbuslable);
			stopIdText.append(stopId.toString());

			spinner1 = (Spinner) dialogView.findViewById(R.id.routedialogspinner1);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, routeid);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner1.setAdapter(adapter);

			if(busId != null){
				// Preselects the route equal to busId, e.g. routeid ["1", "7", "22"] with busId
				// "7" selects position 1.
				int spinnerPosition = adapter.getPosition(busId);
				spinner1.setSelection(spinnerPosition);
			}

			spinner2 = (Spinner) dialogView.findViewById(R.id.routedialogspinner2);
			ArrayAdapter<Integer> adapter2 = new ArrayAdapter<Integer>(mContext, android.R.layout.simple_spinner_item, alertDelay);
			adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner2.setAdapter(adapter2);

			builder.setView(dialogView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					String selectedBus = String.valueOf(spinner1.getSelectedItem());
					// The Integer item is round-tripped through a String, e.g. 30 becomes "30" and
					// then 30.
					int selectedTime = Integer.parseInt(String.valueOf(spinner2.getSelectedItem()));
					Handler handler = new Handler();
					// The direction goes only with the preset route: with busId "7" and direction
					// "N", choosing "7" stores "N" and choosing "22" stores null.
					handler.post(new SetAlertThread(mContext, stopId, selectedBus, selectedBus.equals(busId) ? directionId : null, selectedTime));
					dismiss();
					// Dismissed first, then the host is finished when it is
					// RouteAlertDialogSupport.
					finishHost();
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dismiss();
					finishHost();
				}
			});     
			return builder.create();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			finishHost();
		}

		/**
		 * RouteAlertDialogSupport shows nothing but this dialog, so it closes with it; another
		 * host activity stays.
		 */
		private void finishHost() {
			if (getActivity() instanceof RouteAlertDialogSupport) {
				getActivity().finish();
			}
		}

	}

}
