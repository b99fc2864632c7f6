package com.lorranix.android.login;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorranix.android.BaseActivity2;
import com.lorranix.android.Logger;
import com.lorranix.android.model.DataProvider;
import com.lorranix.android.model.SearchApi;
import com.lorranix.android.resources.AppResources.Strings;
import com.lorranix.android.resources.R;
import com.lorranix.android.search.SearchBase;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Response;

import java.security.NoSuchAlgorithmException;

/**
 * The pro (agent) login, started by the action "ProAuthenticate". Extras: "from" (where the login
 * was asked for), "message" (why, e.g. an expired pro session) and "opento". The user name goes
 * to the server with a hash of the credentials and a one-time hash; the TGT and ST of the reply
 * are kept in the prefs "tgt" and "st", and this session becomes the authenticated one. A login
 * ends the screen with RESULT_OK.
 */
public class ProAuthenticate extends BaseActivity2 {

	private EditText userField;
	private EditText passwordField;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pro_authenticate);
		userField = (EditText) findViewById(R.id.userName);
		passwordField = (EditText) findViewById(R.id.password);
		String message = getIntent().getStringExtra("message");
		if (message != null) {
			TextView messageView = (TextView) findViewById(R.id.loginMessage);
			messageView.setText(message);
			messageView.setVisibility(View.VISIBLE);
		}
		String from = getIntent().getStringExtra("from");
		Analytics.logEvent("01- Login to User Account", "Where Used", from != null ? from : "");
		findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				login(ProjectUtil.getTrimmedText(userField), passwordField.getText().toString());
			}
		});
	}

	private void login(final String userName, final String password) {
		new SearchBase(this, 1, getString(Strings.loading), false) {

			Response response = null;

			@Override
			protected void performLoad() {
				try {
					response = SearchApi.peekInstance().authenticateMris(
							ProjectUtil.hashCredentials(userName, password), userName,
							ProjectUtil.getTimestampHash());
				} catch (NoSuchAlgorithmException e) {
					Logger.log("Login hash failed: " + e);
				}
			}

			@Override
			protected void performSearch() {
				if (response == null) {
					ProjectUtil.showErrorDialog(getString(Strings.connection_error), ProAuthenticate.this, false);
					return;
				}
				com.lorranix.android.xml.Error error = response.getError();
				if (error != null) {
					DataProvider.authenticatedSession = null;
					Analytics.logEvent("01- Account Login", "Authentication Response", error.getErrorMessage());
					ProjectUtil.showErrorDialog(error.getErrorMessage(), ProAuthenticate.this, false);
					return;
				}
				ProjectUtil.putStringPref(ProAuthenticate.this, "tgt", response.getTgt());
				ProjectUtil.putStringPref(ProAuthenticate.this, "st", response.getSt());
				DataProvider.authenticatedSession = DataProvider.sessionId;
				SearchApi.peekInstance().checkResponseError(response); // the home is rebuilt with the login's menu
				String msg = response.getMessage();
				Analytics.logEvent("01- Account Login", "Authentication Response", msg != null ? msg : "");
				setResult(RESULT_OK);
				ProjectUtil.showErrorDialog(msg != null ? msg : getString(Strings.successful_login), ProAuthenticate.this, true);
			}
		}.start2();
	}
}
