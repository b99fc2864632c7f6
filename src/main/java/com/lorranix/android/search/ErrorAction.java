package com.lorranix.android.search;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.lorranix.android.util.ProjectUtil;

/**
 * Shows the error in extra "message". OK closes it and, when extra "next" names an activity class
 * (the login screen after a lost session), opens that activity on top of a cleared task stack.
 */
public class ErrorAction extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String next = getIntent().getStringExtra("next");
		ProjectUtil.showErrorDialog(getIntent().getStringExtra("message"), this, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (next != null) {
					Intent intent = new Intent();
					intent.setClassName(getApplicationContext(), next);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				}
				finish();
			}
		});
	}
}
