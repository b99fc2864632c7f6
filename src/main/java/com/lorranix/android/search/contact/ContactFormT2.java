/*
 * Contact form that uses the contact_form_2 layout. fillForm copies an Email's name, phone,
 * reply-to address and body into the edit fields. validateForm checks name, then email, then
 * phone, and marks the first field that fails. submitForm sends the values to api.trackLead in a
 * SearchBase task: performLoad builds the request and keeps the Response, and performSearch turns
 * that Response into a success or failure dialog. The email, propertyId, origin, leadBrand, api
 * and touchListener members are inherited from ContactForm and shared with the subclasses.
 */
package com.lorranix.android.search.contact;

import android.view.View;
import android.widget.EditText;

import com.lorranix.android.resources.AppResources.Ids;
import com.lorranix.android.resources.AppResources.LayoutIds;
import com.lorranix.android.resources.AppResources.Strings;
import com.lorranix.android.search.SearchBase;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Email;
import com.lorranix.android.xml.Response;

/**
 * Form to contact / inquire about a listing
 * 
 * 
 */
public class ContactFormT2 extends ContactForm {

	public ContactFormT2() {
		super();
		// Assigned after super() so this layout replaces any layoutId the ContactForm constructor
		// set.
		layoutId = LayoutIds.contact_form_2;
	}

	@Override
	protected void fillForm(Email email) {
		// A null Email leaves every field as the layout created it.
		if (email == null)
			return;

		EditText notes = (EditText) findViewById(Ids.editNotes);
		String tempName, tempPhone, tempEmail;
		EditText name = ((EditText) findViewById(Ids.name));
		EditText email_ = ((EditText) findViewById(Ids.email));
		EditText phone = ((EditText) findViewById(Ids.phone));
		if ((tempName = email.getName()) == null)
			tempName = "";
		// A missing phone is not left blank: the field is prefilled with
		// ProjectUtil.getLocationLabel(this), and the null check below covers that call also
		// returning nothing.
		if ((tempPhone = email.getPhone()) == null) {
			tempPhone = ProjectUtil.getLocationLabel(this);
		}
		if ((tempEmail = email.getReplyTo()) == null)
			tempEmail = "";

		if(tempPhone == null)
			tempPhone = "";
		
		phone.setText(tempPhone);
		
		if (tempName == null)
			tempName = "";

		name.setText(tempName);
		// The body is passed through as it is and gets no empty-string default, unlike the other
		// three fields.
		notes.setText(email.getBody());

		if (tempEmail == null)
			tempEmail = "";

		email_.setText(tempEmail);
	}

	@Override
	protected boolean validateForm() {

		EditText email = (EditText) findViewById(Ids.email);
		EditText name = ((EditText) findViewById(Ids.name));
		EditText phone = ((EditText) findViewById(Ids.phone));
		email.setOnTouchListener(touchListener);
		name.setOnTouchListener(touchListener);
		phone.setOnTouchListener(touchListener);
		// All three values are trimmed before checking, so an input of only spaces counts as
		// empty.
		String phoneVal = ProjectUtil.getTrimmedText(phone);
		String emailVal = ProjectUtil.getTrimmedText(email);
		String nameVal = ProjectUtil.getTrimmedText(name);

		// Only the first failing field gets focus and an error, in the order name, email, phone.
		// For example, a bad name together with a bad email reports only the name. The method
		// returns true only when every check passes.
		if (nameVal == null || nameVal.length() < 1) {
			name.requestFocus();
			name.setError(getString(Strings.name_not_empty));
		} else if (!ProjectUtil.isValidName(nameVal)) {
			name.requestFocus();
			name.setError(getString(Strings.first_last_name));
		} else if (emailVal == null || emailVal.length() < 1) {
			email.requestFocus();
			email.setError(getString(Strings.email_req));
		} else if (!ProjectUtil.isValidEmail(emailVal)) {
			email.requestFocus();
			email.setError(getString(Strings.email_invalid));
		} else if (phoneVal == null || phoneVal.length() < 1) {
			phone.requestFocus();
			phone.setError(getString(Strings.phone_not_empty));
		} else if (!ProjectUtil.isValidPhone(phoneVal)) {
			phone.requestFocus();
			phone.setError(getString(Strings.phone_invalid));

		} else
			return true;
		return false;
	}

	@Override
	protected void submitForm(final String name, final String phone,
			final String email, final String message) {
		SearchBase submitTask = new SearchBase(this,
				1,
				getString(Strings.submitting_form)) {
			// Written by performLoad and read by performSearch. While it is still null, the
			// failure dialog is shown.
			Response response = null;

			@Override
			protected void performSearch() {

				// Keeps the submitted message in the shared Email's body.
				if (ContactFormT2.this.email != null)
					ContactFormT2.this.email.setBody(message);
				// Success means the response message equals "Successful", ignoring case. Any other
				// message, or no response at all, shows error_sending_message.
				if (response != null
						&& "Successful".equalsIgnoreCase(response.getMessage()))
					ProjectUtil.showErrorDialog(
							getString(Strings.message_sent),
							ContactFormT2.this, true);
				else
					ProjectUtil.showErrorDialog(
							getString(Strings.error_sending_message),
							ContactFormT2.this, false);

			}

			@Override
			protected void performLoad() {
				// Empty fields become "" entries rather than being dropped, so the array always
				// has nine slots. Of the user fields, only message is encoded. Example: name "Ann"
				// with an empty phone gives {"name=Ann", "", ...}. A null origin or leadBrand is
				// concatenated as the text "null".
				String[] params = {
						name.length() > 0 ? "name=" + name : "",
						phone.length() > 0 ? "phone=" + phone : "",
						email.length() > 0 ? "email=" + email : "",
						message.length() > 0 ? "message="
								+ ProjectUtil.encodeUtf8(message) : "",
						(propertyId != null && propertyId.length() > 0 ? "propId="
								+ propertyId
								: ""),
						ContactFormT2.this.email != null ? ContactFormT2.this.email.getTrackingParams() : "",
						"origin=" + origin,
						"leadBrand=" + leadBrand };
				// The returned Response is kept in the field so performSearch can decide which
				// dialog to show.
				response = api.trackLead(params);
			}
		};
		submitTask.start2();
	}

	@Override
	public void onCancel(View v) {
		// Closes the activity without submitting anything.
		finish();
	}
}
