/*
 * Variant of ContactFormT2 that keeps the parent's contact_form_2 layout, prefilling and
 * validation, and replaces only the submission. A successful submit closes the form through
 * onCancel instead of showing the message_sent dialog. The message is encoded with
 * URLEncoder.encode(String), which uses the platform's default charset, instead of
 * ProjectUtil.encodeUtf8.
 */
package com.lorranix.android.search.contact;

import com.lorranix.android.resources.AppResources.LayoutIds;
import com.lorranix.android.resources.AppResources.Strings;
import com.lorranix.android.search.SearchBase;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Response;

import java.net.URLEncoder;

/**
 * Form to contact / inquire about a listing
 * 
 * 
 */
public class ContactFormT4 extends ContactFormT2 {
	
	public ContactFormT4(){
		super();
		// Same layout as the parent, set again here explicitly.
		layoutId = LayoutIds.contact_form_2;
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

				if (ContactFormT4.this.email != null)
					ContactFormT4.this.email.setBody(message);
				// Success uses the same case-insensitive "Successful" check as the parent. A null
				// response or any other message shows error_sending_message and leaves the form
				// open.
				if (response != null
						&& "Successful".equalsIgnoreCase(response.getMessage()))
					ContactFormT4.this.onCancel(null);
				else
					ProjectUtil.showErrorDialog(
							getString(Strings.error_sending_message),
							ContactFormT4.this, false);

			}

			@Override
			protected void performLoad() {
				// Nine entries, as in the parent. Empty fields become "", and only the message is
				// URL-encoded.
				String[] params = {
						name.length() > 0 ? "name=" + name : "",
						phone.length() > 0 ? "phone=" + phone : "",
						email.length() > 0 ? "email=" + email : "",
						message.length() > 0 ? "message="
								+ URLEncoder.encode(message) : "",
						(propertyId != null && propertyId.length() > 0 ? "propId="
								+ propertyId
								: ""),
						ContactFormT4.this.email != null ? ContactFormT4.this.email.getTrackingParams() : "",
						"origin=" + origin,
						"leadBrand=" + leadBrand };
				response = api.trackLead(params);
			}
		};
		submitTask.start2();
	}
}
