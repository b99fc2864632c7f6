/*
 * Activity that turns a spoken address into a chosen Address. onCreate starts the speech
 * recognizer with request code 0. onActivityResult runs a SearchBase task: performLoad sends the
 * top transcript to Google's geocoding JSON service through parseResults and parseAddress, and
 * performSearch lists the parsed addresses in a dialog. Picking one returns it under "RETPARAM"
 * with RESULT_OK. Failures, an empty list, cancelling or a missing recognizer end in an error
 * dialog or finish the activity.
 */
package com.lorranix.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorranix.android.BaseActivity2;
import com.lorranix.android.resources.AppResources.Strings;
import com.lorranix.android.search.SearchBase;
import com.lorranix.android.xml.Address;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceRecognitionActivity extends BaseActivity2 {

	protected ListView resultList = null;
	/**
	 * Kept as a field so the list's click handler can dismiss the dialog before finishing.
	 */
	protected AlertDialog dialog = null;

	private List<Address> parseResults(Intent intent) throws IOException {
		List<String> results = intent
				.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		// With no recognition results, the geocoder is still queried with an empty address.
		String topResult = "";

		try {
			if (results.size() > 0) {
				topResult = results.get(0);
			}
			return parseAddress(topResult, 5);
		} catch (JSONException e) {
			// Folds JSON and network failures into a single IOException, which onActivityResult
			// reports as a network error.
			throw new IOException("Service Unavailable");
		}
	}
	
	   private List<Address> parseAddress(String address, int limit)
       throws JSONException {
           // The transcript is URL-encoded with URLEncoder.encode(String), which uses the
           // platform's default charset.
           HttpGet httpGet = new HttpGet(
                   "http://maps.google.com/maps/api/geocode/json?address="
                   + URLEncoder.encode(address) + "&ka&sensor=false");
           HttpClient client = new DefaultHttpClient();
           HttpResponse response;
           StringBuilder stringBuilder = new StringBuilder();

           try {
        	   
        	   response = client.execute(httpGet);
        	   HttpEntity entity = response.getEntity();
        	   InputStream stream = entity.getContent();
        	   try {
        		   // Reads the body one character at a time, decoded as UTF-8.
        		   InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
        		   int b;
        		   while ((b = reader.read()) != -1) {
        			   stringBuilder.append((char) b);
        		   }
        	   } finally {
        		   stream.close();
        	   }
           }  catch (Exception e) {
               throw new JSONException(e.getMessage());
           } finally {
               client.getConnectionManager().shutdown();
           }           
           JSONObject jsonObject = new JSONObject();

           jsonObject = new JSONObject(stringBuilder.toString());           

           // Throws a JSONException when the response has no "results" array.
           JSONArray array = jsonObject.getJSONArray("results");

           // An empty results array returns null, not an empty list. showResults handles null.
           if (array != null && array.length()> 0){
        	   
        	   List<Address> addresses = new ArrayList<Address>();               
        	   // limit grows by one for each invalid address, so it caps valid addresses, not
        	   // entries scanned. Example: with limit 5, 8 results and entries 0 and 2 invalid,
        	   // limit becomes 7 and indices 0 to 6 are scanned for five valid addresses.
        	   for (int i = 0; i < array.length() && i < limit; ++i) {                   
        		   JSONObject element = array.getJSONObject(i);
        		   Address parsedAddress = new Address();                   
        		   
        		   JSONArray components = element.getJSONArray("address_components");
        		   String streetNumber = "";
        		   for(int j = 0; j < components.length(); j++)
        		   {
        			   JSONObject c = components.getJSONObject(j);
        			   JSONArray types = c.getJSONArray("types");
        			   // Only the first type of each component is considered.
        			   String component = types.getString(0);
        			   // The street is set to the number and then overwritten by "number route",
        			   // trimmed. For example "12" followed by "Main St" gives "12 Main St", and a
        			   // route without a number gives "Main St". If the number comes after the
        			   // route, it replaces the street with just the number.
        			   if("street_number".equals(component)){
        				   streetNumber = c.getString("short_name");
        				   parsedAddress.setStreet(streetNumber);
        			   }
        			   else if("route".equals(component)){
        				   parsedAddress.setStreet((streetNumber + " " + c.getString("short_name")).trim());
        			   }
        			   else if("locality".equals(component)){
        				   parsedAddress.setCity(c.getString("short_name"));
        			   }
        			   else if("administrative_area_level_1".equals(component)){
        				   parsedAddress.setState(c.getString("short_name"));
        			   }
        			   else if("postal_code".equals(component)){
        				   parsedAddress.setZip(c.getString("short_name"));
        			   }
        		   }
        		   // Set only after every component has been applied, so the display text reflects
        		   // the final fields.
        		   parsedAddress.setDisplayAddress(parsedAddress.toString());
        		   // Invalid addresses don't count toward the limit
        		   if(parsedAddress.isValid())
        			   addresses.add(parsedAddress);
        		   else
        			   limit++;
        	   }
        	   	return addresses;               
           }
           
           return null;
       }

	private void showResults(final List<Address> addresses) {
		List<String> addressText = new ArrayList<String>();
		if (addresses != null)
			for (Address a : addresses) {
				// Addresses whose text is empty are left out of the list.
				if (a.toString().length() > 0)
					addressText.add(a.toString());
			}

		resultList = new ListView(this);
		resultList.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, addressText));
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Address selected = addresses.get(position);
				Intent i = new Intent();
				VoiceRecognitionActivity.this.setResult(RESULT_OK, i);
				i.putExtra("RETPARAM", selected);
				if (dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
				VoiceRecognitionActivity.this.finish();
			}

		});

		// When no address has text, an error dialog is shown and the activity finishes.
		if (resultList.getAdapter().getCount() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setCancelable(false);
			builder.setIcon(com.lorranix.android.resources.AppResources.Drawables.icon);
			builder.setTitle(Strings.select_address);
			builder.setView(resultList);
			// The later setCancelable(true) overrides the false set above. Back therefore cancels
			// the dialog, and the cancel listener finishes the activity without setting a result.
			builder.setCancelable(true);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface d) {
					VoiceRecognitionActivity.this.finish();
				}
			});
			builder.setNegativeButton(Strings.cancel_str,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							Intent i = new Intent();
							// Cancel reports RESULT_CANCELED to the caller.
							VoiceRecognitionActivity.this.setResult(RESULT_CANCELED, i);
							VoiceRecognitionActivity.this.finish();
						}
					});

			dialog = builder.create();
			dialog.show();
		} else
			showError(getString(Strings.address_not_recognized),
					true);

	}

	public void startVoiceInput() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak your address");
		try {
			// Request code 0 is the only code that onActivityResult processes.
			startActivityForResult(intent, 0);
		} catch (ActivityNotFoundException e) {
			// Shown when no installed activity can handle speech recognition.
			ProjectUtil.showErrorDialog(
					getString(Strings.voice_input_not_available),
					this, true);
		}
	}
	
	protected void showError(String msg, final boolean finishActivity) {
		final Context self = this;
		DialogInterface.OnClickListener listener = null;

		listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if (finishActivity) {
					((Activity) self).finish();
				}
			}
		};
		// Not cancelable, so only the OK button closes the dialog. finishActivity decides whether
		// the activity ends as well.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setCancelable(false);
		builder.setIcon(com.lorranix.android.resources.AppResources.Drawables.icon);
		builder.setTitle(getString(Strings.error_title));
		builder.setMessage(msg);
		builder.setNeutralButton(Strings.btn_ok, listener);
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code, or a cancelled or failed recognition, finishes the activity
		// immediately.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			new SearchBase(this, 1,
					getString(Strings.analyzing)) {
				// Set by performLoad after a failure, so performSearch does not also show a list.
				// The error dialog is posted with runOnUiThread so that it is built on the UI
				// thread.
				boolean failed = false;
				List<Address> addresses = null;

				@Override
				protected void performSearch() {
					if (!failed)
						showResults(addresses);
				}

				@Override
				protected void performLoad() {
					try {
						addresses = parseResults(data);
					} catch (IOException e) {
						e.printStackTrace();
						failed = true;
						runOnUiThread(new Runnable() {
							public void run(){
								showError(getString(Strings.network_error), true);
							}
						});
					}
				}
			}.start2();
		} else
			finish();
		// Called for every result, whether or not it was handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// No content view is set: the recognizer starts straight away, and the dialogs are the
		// only visible UI.
		startVoiceInput();
	}
}
