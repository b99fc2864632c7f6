/*
 * Collects a name and notification choices for the current search and posts them to the server as
 * a saved favorite search. On every resume, populateForm fills the name from saveSearchName or the
 * cache and shows the cache's filter summary, while initViews sets each notification control from
 * app config. saveSubscription reads the form back and builds a JSON body with the name,
 * notification flags, lead parameter and a query string. It POSTs that body to the app's
 * favorites/searches endpoint behind a progress dialog. On success the body goes to
 * handleSaveResponse on the UI thread; on error a dialog shows the message.
 */
package com.lorranix.android.fav;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorranix.android.Logger;
import com.lorranix.android.net.ApiClient;
import com.lorranix.android.net.http.ResponseListener;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.util.ProjectUtil;

import java.util.Map;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveSearchActivity extends SaveSearchNotificationActivity
{
	
	/**
	 * Log tag for JSON failures in saveSubscription; getName gives the fully qualified class name.
	 */
	private static final String TAG = SaveSearchActivity.class.getName();
	
	public SaveSearchActivity()
	{
		super(AppResources.LayoutIds.save_search_screen);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// A true result ends onCreate before setupUi, so the screen's UI is not built in that
		// case.
		if (ProjectUtil.restartLoginIfKilled(this)) return;
		
		setupUi();
	}	

	@Override
	public void onResume()
	{
		super.onResume();
		// This runs on every resume, not only the first, so the name field is reset from
		// saveSearchName or the cache each time and replaces anything the user typed.
		refreshSearchForm();
	}

	/**
	 * Returns null when there is no cache; populateForm treats null and empty the same and hides
	 * the filter summary.
	 */
	private String getFilterDisplayText()
	{
		if (this.cache != null)
		{
			return this.cache.getFilterDescription();
		}
		return null;
	}

	/**
	 * Null without a cache; populateForm falls back to this only when saveSearchName is null.
	 */
	private String getDefaultSaveName()
	{
		if (this.cache != null)
		{
			return this.cache.getSearchName();
		}
		
		return null;
		
	}

	/**
	 * A config flag counts only when it equals "true" ignoring case, so a missing key or any other
	 * value means hidden or unchecked. Visibility and initial check state come from separate keys,
	 * so a hidden box can still start checked, and saveSubscription reads it unless notifications are disabled.
	 */
	@Override
	protected void initViews()
	{		
		ToggleButton notificationOnOffButton = (ToggleButton) findViewById(AppResources.Ids.notification_on_off);
		// Only the text true, in any case, turns the master toggle on; saveSubscription still
		// treats it as off unless NOTIFICATIONS_ENABLED is also true.
		boolean defaultValue = ("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATIONS_DEFAULT_SEARCH")));
		notificationOnOffButton.setChecked(defaultValue);		
		
		// frequency
		CheckBox instantCheckBox = (CheckBox) findViewById(AppResources.Ids.instantCheckBox);
		CheckBox dailyCheckBox = (CheckBox) findViewById(AppResources.Ids.dailyCheckBox);
		CheckBox weeklyCheckBox = (CheckBox) findViewById(AppResources.Ids.weeklyCheckBox);
		instantCheckBox.setVisibility(("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_ALLOW_FREQUENCY_INSTANT_SEARCH")) ? View.VISIBLE : View.GONE));
		dailyCheckBox.setVisibility(("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_ALLOW_FREQUENCY_DAILY_SEARCH")) ? View.VISIBLE : View.GONE));
		weeklyCheckBox.setVisibility(("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_ALLOW_FREQUENCY_WEEKLY_SEARCH")) ? View.VISIBLE : View.GONE));
		instantCheckBox.setChecked("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_FREQUENCY_INSTANT_SEARCH")));
		dailyCheckBox.setChecked("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_FREQUENCY_DAILY_SEARCH")));
		weeklyCheckBox.setChecked("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_FREQUENCY_WEEKLY_SEARCH")));		
		
		// delivery
		CheckBox emailCheckBox = (CheckBox) findViewById(AppResources.Ids.emailCheckBox);
		CheckBox pushCheckBox = (CheckBox) findViewById(AppResources.Ids.pushCheckBox);
		CheckBox textCheckBox = (CheckBox) findViewById(AppResources.Ids.textCheckBox);
		emailCheckBox.setVisibility(("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_ALLOW_DELIVERY_EMAIL_SEARCH")) ? View.VISIBLE : View.GONE));
		pushCheckBox.setVisibility(("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_ALLOW_DELIVERY_PUSH_SEARCH")) ? View.VISIBLE : View.GONE));
		textCheckBox.setVisibility(("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_ALLOW_DELIVERY_TEXT_SEARCH")) ? View.VISIBLE : View.GONE));
		emailCheckBox.setChecked("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_DELIVERY_EMAIL_SEARCH")));
		pushCheckBox.setChecked("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_DELIVERY_PUSH_SEARCH")));
		textCheckBox.setChecked("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_DELIVERY_TEXT_SEARCH")));


		// Runs only after all six boxes have their config state, so it sees the final defaults.
		updateCheckBoxColors();

	}

	protected void refreshSearchForm()
	{
		// The form is filled before notification visibility is updated.
		populateForm();
		updateNotificationVisibility();
	}

	@Override
	protected void saveSubscription()
	{
		TextView txtSaveName = (TextView) findViewById(AppResources.Ids.saveName);
		ToggleButton notificationOnOffButton = (ToggleButton) findViewById(AppResources.Ids.notification_on_off);
		// Flags count only when config enables notifications and the toggle is on; otherwise all
		// six stay false and the body reports Active false with every option false.
		boolean isNotificationEnabled = "true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATIONS_ENABLED"));
		boolean isNotificationChecked = isNotificationEnabled && notificationOnOffButton.isChecked();

		// Appending an empty string turns the CharSequence into a String; an empty field gives an
		// empty string and is rejected below.
		String saveNameValue = txtSaveName.getText() + "";
		final JSONObject params = new JSONObject();

		boolean instantFrequencyChecked = false;
		boolean dailyFrequencyChecked = false;
		boolean weeklyFrequencyChecked = false;
		boolean emailDeliveryChecked = false;
		boolean pushDeliveryChecked = false;
		boolean textDeliveryChecked = false;

		if (saveNameValue == null || saveNameValue.length() < 1)
		{
			// Validation stops here, before the progress dialog is shown and before any request is
			// sent.
			ProjectUtil.showErrorDialog(getString(AppResources.Strings.no_savename_error), this, false);
			return;
		}

		if (isNotificationChecked)
		{
			CheckBox instantCheckBox = (CheckBox) findViewById(AppResources.Ids.instantCheckBox);
			instantFrequencyChecked = instantCheckBox.isChecked();
			CheckBox dailyCheckBox = (CheckBox) findViewById(AppResources.Ids.dailyCheckBox);
			dailyFrequencyChecked = dailyCheckBox.isChecked();
			CheckBox weeklyCheckBox = (CheckBox) findViewById(AppResources.Ids.weeklyCheckBox);
			weeklyFrequencyChecked = weeklyCheckBox.isChecked();
			CheckBox emailCheckBox = (CheckBox) findViewById(AppResources.Ids.emailCheckBox);
			emailDeliveryChecked = emailCheckBox.isChecked();
			CheckBox pushCheckBox = (CheckBox) findViewById(AppResources.Ids.pushCheckBox);
			pushDeliveryChecked = pushCheckBox.isChecked();
			CheckBox textCheckBox = (CheckBox) findViewById(AppResources.Ids.textCheckBox);
			textDeliveryChecked = textCheckBox.isChecked();
		}

		try
		{
			JSONArray notificationMethods = new JSONArray();

			// NotificationMethod is always an empty array here; delivery choices travel as the
			// separate Email, Push and SMS booleans.
			params.putOpt("Active", isNotificationChecked);
			params.putOpt("NotificationMethod", notificationMethods);
			params.putOpt("FrequencyInstant", instantFrequencyChecked);
			params.putOpt("FrequencyDaily", dailyFrequencyChecked);
			params.putOpt("FrequencyWeekly", weeklyFrequencyChecked);
			params.putOpt("Email", emailDeliveryChecked);
			params.putOpt("Push", pushDeliveryChecked);
			params.putOpt("SMS", textDeliveryChecked);
		}
		catch (JSONException e)
		{
			// A failure is only logged, and the request still goes out with whatever keys were
			// added before it.
			Log.i(TAG, " JSON Exception ", e);
		}
		try
		{
			params.putOpt("Name", saveNameValue);
			params.putOpt("Description", "Any Bed, Any Bath, Any Square Feet");

			//Lead param
			params.putOpt("leadParam", this.leadParam);

			// putOpt skips null values, so a null leadParam leaves that key out. A non-empty
			// queryString is sent unchanged; otherwise one is built from the cache's search
			// parameters.
			if (queryString == null || queryString.equals(""))
			{
				Map<String, String> cacheMap = null;
				if(this.cache != null)
				{
					cacheMap = this.cache.getSearchParameters();
				}
				
				if (cacheMap != null && cacheMap.size() > 0)
				{
					// Entries are joined with & in the map's iteration order, with keys and values
					// appended as they are; for example {beds=3, city=Austin} gives
					// beds=3&city=Austin. With no cache or an empty map, QueryString is left out
					// of the body.
					StringBuilder queryStringBuilder = new StringBuilder("");
					for (Map.Entry<String, String> entry : cacheMap.entrySet())
					{
						if (queryStringBuilder.length() > 0)
						{
							queryStringBuilder.append("&");
						}
						queryStringBuilder.append(entry.getKey());
						queryStringBuilder.append("=");
						queryStringBuilder.append(entry.getValue());
					}

					params.putOpt("QueryString", queryStringBuilder);
				}
			}
			else
			{
				params.putOpt("QueryString", queryString);
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		// Back and outside touches cannot close it, so it stays until one of the listener
		// callbacks dismisses it.
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setInverseBackgroundForced(false);
		progressDialog.setCanceledOnTouchOutside(false);
		StringBuilder builder = new StringBuilder();
		// The final URL is the app identifier followed by
		// /users/favorites/searches/?PayloadVersion=4.
		builder.append(ProjectUtil.getAppIdentifier(this) + "/users/favorites/searches/");

		builder.append("?PayloadVersion=4");

		// URL and body are logged only when urlLogEnabled is set; the body holds the search name
		// and query string.
		if (ProjectUtil.urlLogEnabled)
		{
			Log.i("URL", builder.toString());
			Log.i("URL parameters", params.toString());
		}
		ResponseListener rl = new ResponseListener()
		{
			@Override
			public void onError(final String str)
			{
				// Errors close the dialog and show the message. The form stays filled so
				// the user can try again.
				progressDialog.dismiss();
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						ProjectUtil.showErrorDialog(str, SaveSearchActivity.this, false);
					}
				});
			}

			@Override
			public void onSuccess(final JSONObject obj, final Response response)
			{
				// The dialog is dismissed before the UI work is posted; handleSaveResponse gets
				// both the parsed JSON and the raw response.
				progressDialog.dismiss();
				runOnUiThread(new Runnable() // start actions in UI thread
				{
					public void run()
					{
						try
						{
							handleSaveResponse(obj, response);
						}
						catch(JSONException e)
						{
							// A JSONException from handleSaveResponse is written to the stack
							// trace, the app Logger and logcat, but is not shown to the user.
							e.printStackTrace();
							Logger.log("exception in Save Search Activity: " + Logger.stackTraceToString(e));
							Log.e("SaveSearchActivity", e.getMessage(), e);
						}
					}
				});
			}

		};
		
		// Shown before sending so that a dismiss from either callback always comes after it.
		progressDialog.show();
		// The body is turned into a string here, so later changes to params are not sent.
		ApiClient.sendWithTgt(this, "POST", builder.toString(), params.toString(), rl); // Use the POST.
	}

	protected void populateForm()
	{		
		TextView txtSaveName = ((TextView) findViewById(AppResources.Ids.saveName));
		TextView txtFilterDisplay = ((TextView) findViewById(AppResources.Ids.filtersDisplay));
		String defaultSaveNameValue = getDefaultSaveName();
		String filterText = getFilterDisplayText();

		// A non-null saveSearchName wins even when it is empty; only null falls back to the
		// cache's name.
		txtSaveName.setText((saveSearchName != null) ? saveSearchName : defaultSaveNameValue);
		
		// The static display block is shown only with a non-empty summary, so with no cache it is
		// hidden.
		if (filterText != null && filterText.length() > 0)
		{
			txtFilterDisplay.setText(filterText);
			((View) findViewById(AppResources.Ids.staticDisplay)).setVisibility(View.VISIBLE);
		}
		else
		{
			((View) findViewById(AppResources.Ids.staticDisplay)).setVisibility(View.GONE);
		}

		// The notification section follows the same NOTIFICATIONS_ENABLED key that
		// saveSubscription checks, so when it is hidden the request carries no notification flags.
		if (!"true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATIONS_ENABLED")))
		{
			(findViewById(AppResources.Ids.notificationConfigLayout)).setVisibility(View.GONE);
		}
		else
		{
			(findViewById(AppResources.Ids.notificationConfigLayout)).setVisibility(View.VISIBLE);
		}

	}
		
	
	
	
}
