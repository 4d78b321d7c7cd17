package com.renmeTro.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Started by AlertReceiver when the bus is due: shows the "alarm_message" extra until it is
 * dismissed.
 */
public class AlertDismissDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AlertDialog.Builder(this)
				.setTitle("Alert")
				.setMessage(getIntent().getStringExtra("alarm_message"))
				.setCancelable(false)
				.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				}).show();
	}
}
