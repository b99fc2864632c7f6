package com.lorranix.android;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lorranix.android.model.DataProvider;
import com.lorranix.android.resources.R;
import com.lorranix.android.util.ProjectUtil;

/**
 * The developer screen, opened after the devPassword check. Sets the prefs that override the
 * servers ("base_url", "api_base_url"; an empty field goes back to the built-in one, read at the
 * next start of the process) and "URL_LOG_PARAM" (log every URL), then restarts the app from its
 * login class.
 */
public class DevHackActivity extends BaseActivity2 {

	private EditText baseUrl;
	private EditText apiBaseUrl;
	private CheckBox urlLog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dev_hack);
		baseUrl = (EditText) findViewById(R.id.devBaseUrl);
		apiBaseUrl = (EditText) findViewById(R.id.devApiBaseUrl);
		urlLog = (CheckBox) findViewById(R.id.devUrlLog);
		baseUrl.setText(DataProvider.baseUrl);
		apiBaseUrl.setText(DataProvider.apiBaseUrl);
		urlLog.setChecked(ProjectUtil.getPrefBoolean(this, "URL_LOG_PARAM"));
		findViewById(R.id.devSave).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		saveUrl("base_url", ProjectUtil.getTrimmedText(baseUrl));
		saveUrl("api_base_url", ProjectUtil.getTrimmedText(apiBaseUrl));
		ProjectUtil.putBooleanPref(this, "URL_LOG_PARAM", urlLog.isChecked());
		ProjectUtil.initAndLaunchLogin(this);
	}

	private void saveUrl(String pref, String url) {
		if (url.length() > 0) {
			ProjectUtil.putStringPref(this, pref, url);
		} else {
			ProjectUtil.removePref(this, pref);
		}
	}
}
