/*
 * Activity that hands an email to a system chooser with an ACTION_SEND intent. When the starting
 * intent carries a serialized "email" extra, the chooser opens at once. Otherwise a SearchBase
 * task fetches the Email from SearchApi and opens the chooser afterwards, using the "propid",
 * "requestType" and "origin" extras to pick the request. The "to" extra serves as a fallback
 * recipient.
 */
package com.lorranix.android.util;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.lorranix.android.BaseActivity2;
import com.lorranix.android.model.SearchApi;
import com.lorranix.android.search.SearchBase;
import com.lorranix.android.xml.Email;
import com.lorranix.android.xml.Response;

/**
 * Sends an email
 * 
 * 
 */
public class SendEmail extends BaseActivity2 {

	private Email email;
	private SearchApi apiClient;

	/**
	 * The recipient falls back to the "to" extra only when the Email has no To address, and CC is
	 * added only when present. With a null Email, the chooser gets an intent with nothing set but
	 * the type.
	 */
	private void launchShareIntent(Email email, String to) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("application/octet-stream");
		if (email != null) {
			if (email.getTo() != null)
				i.putExtra(Intent.EXTRA_EMAIL,
						new String[] { email.getTo() });
			else
				i.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
			if (email.getCc() != null)
				i.putExtra(Intent.EXTRA_CC, new String[] { email.getCc() });
			i.putExtra(Intent.EXTRA_TEXT, email.getBody());
			i.putExtra(Intent.EXTRA_SUBJECT, email.getSubject());
		}
		ProjectUtil.startEmailChooser(this, i, true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		String propId = getIntent().getStringExtra("propid");
		String to = getIntent().getStringExtra("to");
		String requestType = getIntent().getStringExtra("requestType");
		String origin = getIntent().getStringExtra("origin");
		email = (Email) getIntent().getSerializableExtra("email");
		// Uses the existing SearchApi instance through peekInstance and does not create one.
		apiClient = SearchApi.peekInstance();
		SearchBase submitTask = new SearchBase(this) {

			@Override
			protected void performLoad() {
				Response response = null;
				// origin must be present, because equals is called on it. "SR" asks getEmailBroker
				// with the request type, and any other origin asks getEmailListingBroker.
				if (origin.equals("SR"))
					response = apiClient.getEmailBroker(propId, null,
							requestType);
				else
					response = apiClient.getEmailListingBroker(propId, "");
				// A null response keeps the current email, which is null on this path, so the
				// chooser opens empty.
				if (response != null)
					email = response.getEmail();
			}

			@Override
			protected void performSearch() {
				launchShareIntent(email, to);

			}
		};
		// The network fetch happens only when the caller did not supply an Email.
		if (email == null)
			submitTask.start2();
		else
			launchShareIntent(email, to);
	}
}
