/*
 * Contact-lead form. onCreate reads the intent extras, styles the screen from the app
 * configuration, and calls loadContact. loadContact fetches an Email template through a SearchBase
 * and fills the fields from it. onSend validates the fields, then submitForm posts the lead
 * through another SearchBase with a progress dialog. On completion, onCancel rebuilds the body
 * from the fields and forwards to the SendEmail activity, finishing this one. The email field
 * holds the fetched template shared by these steps.
 */
package com.lorranix.android.search.contact;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.flurry.android.FlurryAgent;
import com.lorranix.android.BaseActivity2;
import com.lorranix.android.model.AppConfig2;
import com.lorranix.android.model.SearchApi;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.search.SearchBase;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Email;
import com.lorranix.android.xml.Response;

/**
 * Subclasses can swap the layout through layoutId before onCreate runs. They must keep the same
 * view ids.
 */
public class ContactForm extends BaseActivity2 {

	protected SearchApi api;
	protected Email email;
	protected String propertyId;
	protected String origin;
	protected String leadBrand;
	protected String toAddress;
	protected String requestType;
	protected AppConfig2 brand;
	protected int layoutId = AppResources.LayoutIds.contact_form;
	protected ErrorClearListener touchListener = new ErrorClearListener();

	/**
	 * An origin of "SR" uses getEmailBroker; any other origin uses getEmailListingBrokerWith. Both
	 * are called with "form=true&" plus requestType, so a requestType of "type=info" gives
	 * "form=true&type=info". origin must be non-null. A template already loaded is shown without
	 * another request.
	 */
	private void loadContact() {
		SearchBase search = new SearchBase(this) {

			@Override
			protected void performSearch() {
				fillForm(email);
			}

			@Override
			protected void performLoad() {
				Response response = null;
				if (origin.equals("SR"))
					response = api.getEmailBroker(propertyId, leadBrand,
							"form=true&" + requestType);
				else
					response = api.getEmailListingBrokerWith(propertyId,
							leadBrand, "form=true&" + requestType);
				if (response != null)
					email = response.getEmail();
			}
		};
		if (email == null)
			search.start2();
		else
			fillForm(email);

	}

	/**
	 * The body comes out as "\nName:<name>\nemail:<email>\nPhone:<phone>\n\n<message>". The local
	 * email string shadows the template field, so this.email is used for the template.
	 */
	private void fillEmailBody() {
		EditText emailView = (EditText) findViewById(AppResources.Ids.email);
		EditText nameView = (EditText) findViewById(AppResources.Ids.name);
		EditText phoneView = (EditText) findViewById(AppResources.Ids.phone);
		EditText notesView = (EditText) findViewById(AppResources.Ids.editNotes);

		String name = ProjectUtil.getTrimmedText(nameView);
		String phone = ProjectUtil.getTrimmedText(phoneView);
		String email = ProjectUtil.getTrimmedText(emailView);
		String message = ProjectUtil.getTrimmedText(notesView);

		if (this.email != null)
			this.email.setBody("\nName:" + name + "\nemail:" + email + "\nPhone:"
					+ phone + "\n\n" + message);
	}

	protected void applyBranding() {
		ViewGroup headerBar = (ViewGroup) findViewById(AppResources.Ids.HeaderBar);
		if (headerBar != null) {
			brand = SearchApi.getAppConfig();
			if (brand == null)
				return;

			headerBar.setBackgroundColor(brand.getHeaderColor());
			ImageView logo = (ImageView) headerBar.findViewById(AppResources.Ids.headerimage);
            // The logo is requested at screen width by map width. skipMemoryCache makes Glide
            // bypass its memory cache for this logo.
            String imageUrl =brand.getHeaderImageUrl() + "&width=" + ProjectUtil.screenWidth +"&height="+ ProjectUtil.getMapWidth();
			if (ProjectUtil.urlLogEnabled) Log.i("URL",imageUrl);
		    Glide.with(this)
		    .load(imageUrl)
		    .placeholder(AppResources.Drawables.login_header)
		    .skipMemoryCache(true)
		    .into(logo);
		}
	}

	/**
	 * A missing phone falls back to the location label, then to "". The reply-to address goes into
	 * both the email and confirm fields, so a prefilled form passes the match check.
	 */
	protected void fillForm(Email email) {
		if (email == null)
			return;

		EditText notesView = (EditText) findViewById(AppResources.Ids.editNotes);
		EditText nameView = (EditText) findViewById(AppResources.Ids.name);
		EditText emailView = (EditText) findViewById(AppResources.Ids.email);
		EditText cemailView = (EditText) findViewById(AppResources.Ids.cemail);
		EditText phoneView = (EditText) findViewById(AppResources.Ids.phone);

		String name = email.getName();
		String phone = email.getPhone();
		String emailAddr = email.getReplyTo();
		if (name == null)
			name = "";
		if (phone == null)
			phone = ProjectUtil.getLocationLabel(this);
		if (emailAddr == null)
			emailAddr = "";

		if (phone == null)
			phone = "";
		phoneView.setText(phone);
		nameView.setText(name);
		notesView.setText(email.getBody());
		emailView.setText(emailAddr);
		cemailView.setText(emailAddr);
	}

	/**
	 * The email parameter shadows the template field; ContactForm.this.email is the template.
	 */
	protected void submitForm(final String name, final String phone,final String email, final String message) {
		// show message processing
		SearchBase submitThread = new SearchBase(ContactForm.this, 1, getString(AppResources.Strings.submitting_form)) {

			Response response = null;

			// The body is set to the message, then onCancel overwrites it again from the current
			// field values before forwarding.
			@Override
			protected void performSearch() {
				if (ContactForm.this.email != null)
					ContactForm.this.email.setBody(message);
				onCancel(null);
			}

			@Override
			protected void performLoad() {
				// Each value is sent only when non-empty, but empty entries still occupy their
				// slot in the array. Only the message is UTF-8 encoded.
				response = api.trackLead(new String[] { 
						name.length()  > 0 ? ("name=" + name) : "",
						phone.length() > 0 ? ("phone=" + phone) : "",
						email.length() > 0 ? ("email=" + email) : "",
						message.length() > 0 ? ("message=" + ProjectUtil.encodeUtf8(message)) : "",
						(propertyId != null && propertyId.length() > 0) ? ("propId=" + propertyId) : "",
						ContactForm.this.email != null ? ContactForm.this.email.getTrackingParams() : "",
						"origin=" + origin,
						"leadBrand=" + leadBrand});
			}
		};
		submitThread.start2();

	}

	/**
	 * Attaching the listener lets a touch clear a shown error. The checks run in order: email
	 * present, email well formed, confirmation equal, phone valid if given. The first failure
	 * focuses its field and returns false.
	 */
	protected boolean validateForm() {
		EditText emailView = (EditText) findViewById(AppResources.Ids.email);
		EditText cemailView = (EditText) findViewById(AppResources.Ids.cemail);
		EditText phoneView = (EditText) findViewById(AppResources.Ids.phone);

		emailView.setOnTouchListener(touchListener);
		cemailView.setOnTouchListener(touchListener);
		phoneView.setOnTouchListener(touchListener);

		String phone = ProjectUtil.getTrimmedText(phoneView);
		String email = ProjectUtil.getTrimmedText(emailView);
		String cemail = ProjectUtil.getTrimmedText(cemailView);

		if (email == null || email.length() < 1) {
			emailView.requestFocus();
			emailView.setError(getString(AppResources.Strings.email_req));
			return false;
		}
		if (!ProjectUtil.isValidEmail(email)) {
			emailView.requestFocus();
			emailView.setError(getString(AppResources.Strings.email_invalid));
			return false;
		}
		if (!email.equals(cemail)) {
			cemailView.requestFocus();
			cemailView.setError(getString(AppResources.Strings.conf_email_invalid));
			return false;
		}
		if (phone != null && phone.length() > 0 && !ProjectUtil.isValidPhone(phone)) {
			phoneView.requestFocus();
			phoneView.setError(getString(AppResources.Strings.phone_invalid));
			return false;
		}

		return true;
	}

	// Method to handle button event
	public void onCancel(View v) {
		// save form contents to detail

		fillEmailBody();

		// go directly back to the same Activity
		Intent intent = new Intent();
		intent.setClassName(this,"com.lorranix.android.util.SendEmail");
		intent.putExtra("to", toAddress);
		intent.putExtra("requestType", requestType);
		intent.putExtra("email", email);
		intent.putExtra("origin", origin);
		if (propertyId != null)
			intent.putExtra("propid", propertyId);
		// CLEAR_TOP removes activities above an existing SendEmail instance in the task.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both early returns leave api, the extras and the template unset, so loadContact never
		// runs on those paths.
		super.onCreate(savedInstanceState);

		if (ProjectUtil.restartLoginIfKilled(this))
			return;

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(layoutId);

		brand = SearchApi.getAppConfig();
		if (brand == null)
			return;

		applyBranding();

		Button send = (Button) findViewById(AppResources.Ids.send);
		Button cancel = (Button) findViewById(AppResources.Ids.cancel);

		TextView tv = (TextView) findViewById(AppResources.Ids.textView1);
		TextView label = (TextView) findViewById(AppResources.Ids.textLabel);

		View screen = findViewById(AppResources.Ids.screen);
		screen.setBackgroundColor(brand.getBackgroundColor());
		tv.setTextColor(brand.getTextColor());
		label.setTextColor(brand.getTextColor());

		// Color.parseColor throws IllegalArgumentException on a malformed color string.
		int c1 = Color.parseColor(brand.getBrandingInfo().getHeaderColor());
		int c2 = Color.parseColor(brand.getBrandingInfo().getHeaderTextColor());

		send.setTextColor(c2);
		cancel.setTextColor(c2);

		GradientDrawable drawable = new GradientDrawable();
		GradientDrawable drawable2 = new GradientDrawable();
		drawable.setColor(c1);
		drawable2.setColor(c1);
		// Each button gets a 10-pixel border in the header text color around a fill in the header
		// color.
		drawable.setStroke(10, c2);
		drawable2.setStroke(10, c2);

		cancel.setBackgroundDrawable(drawable);
		send.setBackgroundDrawable(drawable2);

		// Reuses the existing API instance and creates one only when none exists.
		api = SearchApi.peekInstance();
		if (api == null)
			api = SearchApi.getInstance(getApplicationContext());

		propertyId = getIntent().getStringExtra("propid");
		origin = getIntent().getStringExtra("origin");
		leadBrand = getIntent().getStringExtra("brandCode");
		toAddress = getIntent().getStringExtra("to");
		requestType = getIntent().getStringExtra("requestType");
		// Defaulting to "" keeps the literal "null" out of the "form=true&" query.
		if (requestType == null)
			requestType = "";
		loadContact();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	public void onSend(View v) {
		if (validateForm()) {

			EditText emailView = (EditText) findViewById(AppResources.Ids.email);
			EditText nameView = (EditText) findViewById(AppResources.Ids.name);
			EditText phoneView = (EditText) findViewById(AppResources.Ids.phone);
			EditText notesView = (EditText) findViewById(AppResources.Ids.editNotes);

			submitForm(ProjectUtil.getTrimmedText(nameView),
					ProjectUtil.getTrimmedText(phoneView),
					ProjectUtil.getTrimmedText(emailView),
					ProjectUtil.getTrimmedText(notesView));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// 30 * 60 * 1000 = 1800000 ms, the gap within which Flurry continues the same session.
		new FlurryAgent.Builder().withContinueSessionMillis(30 * 60 * 1000).build(this,
				this.getString(AppResources.Strings.flurry_key)); // 30mins
		FlurryAgent.onStartSession(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Returning false lets the touch go on to the view, so focus and typing work normally after
	 * the error is cleared.
	 */
	class ErrorClearListener implements View.OnTouchListener {
		public boolean onTouch(View v, MotionEvent event) {
			if (v instanceof TextView) {
				TextView tv = (TextView) v;
				tv.setError(null);
			}
			return false;
		}
	}

}
