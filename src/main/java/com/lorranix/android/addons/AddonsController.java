package com.lorranix.android.addons;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lorranix.android.Logger;
import com.lorranix.android.model.SearchApi;
import com.lorranix.android.resources.AppResources.Ids;
import com.lorranix.android.util.ProjectUtil;

import java.util.Map;

/**
 * Wires the home screen's search bar (searchBarLayout) to its add-ons: a tap on the address field
 * opens the address suggester (request 250, answered in the screen's onActivityResult), the mic
 * starts voice search, the GPS button a search near the device and the search button or the
 * keyboard's search action submits the typed address. The mic shows while the field is empty and
 * voice recognition is available; otherwise the search button shows. The bar has no country
 * mode, so the service and the form values it is given are not needed here.
 */
public class AddonsController {

	/**
	 * What the search bar asks of its screen; AppActivity's methods of the same names do it.
	 */
	public interface AddonsListener {
		void onSearchSubmitted();

		void listenVoice(View view);

		void listenGPS(View view);
	}

	private final Activity activity;
	private final AddonsListener listener;

	public AddonsController(Activity activity, SearchApi service, Map<String, String> formParams,
			AddonsListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	/**
	 * Does nothing when the screen has no search bar.
	 */
	public void init() {
		View searchBar = activity.findViewById(Ids.searchBarLayout);
		if (searchBar == null)
			return;
		final View voiceButton = searchBar.findViewById(Ids.voiceReco);
		final View searchButton = searchBar.findViewById(Ids.search);
		final EditText addressField = (EditText) searchBar.findViewById(Ids.addressField);
		View gpsButton = searchBar.findViewById(Ids.GPSLocator);
		final boolean voiceAvailable = ProjectUtil.isVoiceRecognitionAvailable(activity);

		voiceButton.setVisibility(voiceAvailable ? View.VISIBLE : View.GONE);
		searchButton.setVisibility(voiceAvailable ? View.GONE : View.VISIBLE);
		voiceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.log("Mic button Clicked");
				listener.listenVoice(v);
			}
		});
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onSearchSubmitted();
			}
		});
		gpsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.listenGPS(v);
			}
		});
		addressField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				boolean empty = s == null || s.length() < 1;
				voiceButton.setVisibility(empty && voiceAvailable ? View.VISIBLE : View.GONE);
				searchButton.setVisibility(empty && voiceAvailable ? View.GONE : View.VISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		addressField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId != EditorInfo.IME_ACTION_SEARCH)
					return false;
				listener.onSearchSubmitted();
				return true;
			}
		});
		addressField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent suggesterIntent = new Intent(activity, SAAddressSuggesterActivity.class);
				activity.startActivityForResult(suggesterIntent, 250);
			}
		});
	}
}
