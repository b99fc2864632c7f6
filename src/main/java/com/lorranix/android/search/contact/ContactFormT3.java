/*
 * Variant of ContactFormT2 that uses the contact_form_3 layout and requires only a valid email
 * address. Prefilling, submitting and cancelling are all inherited from ContactFormT2.
 */
package com.lorranix.android.search.contact;

import android.widget.EditText;

import com.lorranix.android.resources.AppResources.Ids;
import com.lorranix.android.resources.AppResources.LayoutIds;
import com.lorranix.android.resources.AppResources.Strings;
import com.lorranix.android.util.ProjectUtil;

/**
 * Form to contact / inquire about a listing
 * 
 * 
 */
public class ContactFormT3 extends ContactFormT2 {
	
	public ContactFormT3(){
		super();
		layoutId = LayoutIds.contact_form_3;
	}

	@Override
	protected boolean validateForm() {

		EditText email = (EditText) findViewById(Ids.email);
		EditText name = ((EditText) findViewById(Ids.name));
		EditText phone = ((EditText) findViewById(Ids.phone));
		// Touch listeners are still attached to the name and phone fields, although their values
		// are never checked here.
		email.setOnTouchListener(touchListener);
		name.setOnTouchListener(touchListener);
		phone.setOnTouchListener(touchListener);	
		String emailVal = ProjectUtil.getTrimmedText(email);

		// An empty email gives email_req and a malformed one gives email_invalid. Name and phone
		// can hold anything.
		if (emailVal == null || emailVal.length() < 1) {
			email.requestFocus();
			email.setError(getString(Strings.email_req));
		} else if (!ProjectUtil.isValidEmail(emailVal)) {
			email.requestFocus();
			email.setError(getString(Strings.email_invalid));
		} else
			return true;
		return false;
	}

}
