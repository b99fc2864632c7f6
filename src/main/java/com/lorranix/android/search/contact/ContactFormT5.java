/*
 * Variant of ContactFormT2 that uses the contact_form_5 layout. Its submission matches the
 * parent's: the same nine trackLead parameters, the message encoded with encodeUtf8, and a
 * message_sent or error_sending_message dialog afterwards. Validation differs: name and email are
 * still required, but phone is optional and is checked only against a ten-digit pattern when it is
 * filled in.
 */
package com.lorranix.android.search.contact;

import android.view.View;
import android.widget.EditText;

import com.lorranix.android.resources.AppResources.Ids;
import com.lorranix.android.resources.AppResources.LayoutIds;
import com.lorranix.android.resources.AppResources.Strings;
import com.lorranix.android.search.SearchBase;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Response;

/**
 * Form to contact / inquire about a listing.  This form is designed for auto agents
 * 
 * 
 */
public class ContactFormT5 extends ContactFormT2 {
	
	public ContactFormT5(){
		super();
		layoutId = LayoutIds.contact_form_5;
	}

	@Override
	protected void submitForm(final String name, final String phone,
			final String email, final String message) {
		SearchBase submitTask = new SearchBase(this,
				1,
				getString(Strings.submitting_form)) {
			Response response = null;

			@Override
			protected void performSearch() {

				if (ContactFormT5.this.email != null)
					ContactFormT5.this.email.setBody(message);
				// The same case-insensitive "Successful" test decides between the two dialogs.
				if (response != null
						&& "Successful".equalsIgnoreCase(response.getMessage()))
					ProjectUtil.showErrorDialog(
							getString(Strings.message_sent),
							ContactFormT5.this, true);
				else
					ProjectUtil.showErrorDialog(
							getString(Strings.error_sending_message),
							ContactFormT5.this, false);

			}

			@Override
			protected void performLoad() {
				// Empty fields become "" entries, so trackLead always receives nine strings.
				String[] params = {
						name.length() > 0 ? "name=" + name : "",
						phone.length() > 0 ? "phone=" + phone : "",
						email.length() > 0 ? "email=" + email : "",
						message.length() > 0 ? "message="
								+ ProjectUtil.encodeUtf8(message) : "",
						(propertyId != null && propertyId.length() > 0 ? "propId="
								+ propertyId
								: ""),
						ContactFormT5.this.email != null ? ContactFormT5.this.email.getTrackingParams() : "",
						"origin=" + origin,
						"leadBrand=" + leadBrand };
				response = api.trackLead(params);
			}
		};
		submitTask.start2();
	}
	
	@Override
	protected boolean validateForm() {

		EditText email = (EditText) findViewById(Ids.email);
		EditText name = ((EditText) findViewById(Ids.name));
		EditText phone = ((EditText) findViewById(Ids.phone));
		email.setOnTouchListener(touchListener);
		name.setOnTouchListener(touchListener);
		phone.setOnTouchListener(touchListener);
		String phoneVal = ProjectUtil.getTrimmedText(phone);
		String emailVal = ProjectUtil.getTrimmedText(email);
		String nameVal = ProjectUtil.getTrimmedText(name);

		// The checks run in the order name, email, phone, and only the first failing field gets
		// focus and an error.
		if (nameVal == null || nameVal.length() < 1) {
			name.requestFocus();
			name.setError(getString(Strings.name_not_empty));
		} else if (!ProjectUtil.isValidName(nameVal)) {
			name.requestFocus();
			// Uses the enter_first_last_name message, where the parent uses first_last_name.
			name.setError(getString(Strings.enter_first_last_name));
		} else if (emailVal == null || emailVal.length() < 1) {
			email.requestFocus();
			email.setError(getString(Strings.email_req));
		} else if (!ProjectUtil.isValidEmail(emailVal)) {
			email.requestFocus();
			email.setError(getString(Strings.email_invalid));
		} else if (phoneVal != null && phoneVal.length() > 0 && !ProjectUtil.matchesRegex(phoneVal,"\\d{10}")) {
			phone.requestFocus();
			phone.setError(getString(Strings.enter_valid_number));
		} else
			return true;
		return false;
	}

	@Override
	public void onCancel(View v) {
		// Finishes the activity, the same behaviour as the parent's onCancel.
		finish();
	}
}
