/*
 * Builds an advanced-search form from a refine-settings JSON document fetched over HTTP, collects
 * the user's choices in refineParams, and starts a search from them. onCreate reads the calling
 * Intent and the stored per-type defaults, then loadRefineOptions fetches the settings.
 * onRefineResponse, back on the UI thread, picks the starting selections into selectedParams, and
 * renderRefineOptions inflates one row per option according to its display type. Each row seeds
 * refineParams from the saved or default selection, and its listeners keep that map current; the
 * address row also drives the country, province and city dialogs, which write into the same map.
 * onSearch copies refineParams into selectedParams, pushes the values as URL-encoded parameters to
 * the shared SearchApi, stores them as defaults when the activity was not started with search
 * params, and picks a search type from the location text and countryCode.
 */
package com.lorranix.android.search;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;
import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.BaseActivity2;
import com.lorranix.android.Logger;
import com.lorranix.android.SAApplication;
import com.lorranix.android.addons.SAAddressSuggesterActivity;
import com.lorranix.android.model.DataProvider;
import com.lorranix.android.model.SearchApi;
import com.lorranix.android.resources.AppResources.Ids;
import com.lorranix.android.resources.AppResources.LayoutIds;
import com.lorranix.android.resources.AppResources.Strings;
import com.lorranix.android.retro.dao.suggester.Address;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.CityAdapter;
import com.lorranix.android.util.GpsManager;
import com.lorranix.android.util.LocationCallback;
import com.lorranix.android.util.PermissionHelper;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Country;
import com.lorranix.android.xml.CountryList;
import com.lorranix.android.xml.ProvienceState;
import com.lorranix.android.xml.ProvinceStateList;
import com.lorranix.android.xml.RefineSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvanceFilterSearchV2 extends BaseActivity2 implements LocationCallback{
	/**
	 * Static, so it is shared by every instance. onCreate replaces it with the localized string,
	 * and the address text is compared against it (ignoring case) to detect a current-location
	 * search.
	 */
	private static String currentLocationLabel = "Current Location";
	private String applicationType;
	/**
	 * Computed once when the class loads. It is the vertical margin placed above and below every
	 * form row.
	 */
	static int itemMargin = ProjectUtil.scaleToDensity(5f);
	/**
	 * When this is null or "US", onSearch treats the search as a domestic address search. Any
	 * other code takes the international branch, which requires a city.
	 */
	protected String countryCode;
	/**
	 * Name of the province parameter list for the chosen country. When it is set, onSearch refuses
	 * to search until refineParams holds a non-empty value under this name.
	 */
	protected String provinceStateName;
	/** Last known GPS location */
	private Location location = GpsManager.getLastLocation();
	/** GPS location manager */
	private GpsManager locationHelper = null;
	/** Search service instance */
	protected SearchApi searchService = null;
	/** Search type of the calling activity */
	private int searchType = -1;
	/** Saved default refine settings, keyed by application type */
	protected Map<String, Map<String, String>> savedDefaults = new HashMap<String, Map<String, String>>();
	/** Current advanced search settings, loaded from the saved defaults or from the calling Intent */
	protected Map<String, String> selectedParams = null;
	/** Used to accumulate all the refine parameters */
	protected Map<String, String> refineParams = null;

	/**
	 * Parsed from a string resource in onCreate. It falls back to 10 when that string is not a
	 * number.
	 */
	private int resultsPerPage = 0;
	/**
	 * Read from the "default_view_new" preference, then overridden by the "defaultView" Intent
	 * extra when one is present.
	 */
	private int defaultView;
	/**
	 * Intent "searchparams" extra. While it is non-null, onSearch does not overwrite the stored
	 * defaults.
	 */
	private Serializable searchParams;
	private Resources resources;
	/**
	 * Holds the same extra as searchParams. When it is a HashMap, buildRefineForm uses it as the
	 * starting selection. When it is non-null, addAddressRow skips the background country lookup.
	 */
	private Serializable savedParams;
	/**
	 * Comes from the "suggestedAddress" Intent extra or from the address suggester result. It
	 * labels search type 18, and onSearch uses it for a payload search when its display text
	 * matches the field.
	 */
	private Address suggestedAddress;


	/**
	 * Assigned only while an INPUT_FIELD row is rendered, so it stays null for a form without one.
	 */
	AutoCompleteTextView addressField;

	PermissionHelper permissionHelper;

	private void onOptionClick(View view)
	{
		TextView textView = (TextView)view;
		ViewParent parent = textView.getParent();
		if (parent instanceof LinearLayout)
		{
			LinearLayout ll = (LinearLayout)parent;
			int count = ll.getChildCount();
			// Every child of a button row is a TextView, because addButtonRow adds only TextViews
			// to it. Only the clicked one gets the selected style.
			for (int index = 0; index < count; ++index)
			{
				TextView btn = (TextView)ll.getChildAt(index);
				setOptionStyle(btn, btn == view);
			}
			Object data = ll.getTag();
			try {
				if (data instanceof JSONObject) {
					JSONObject parentJson = (JSONObject)data;
					JSONObject json = (JSONObject)textView.getTag();

					String type = parentJson.isNull("@type") ? "" : parentJson.getString("@type");
					String name = parentJson.isNull("@name") ? "" : parentJson.getString("@name");

					String newValue = json.getString("key");
					// Choosing a different data type fetches new settings. applicationType itself
					// changes only in onRefineResponse, after that fetch succeeds.
					if ("DATA_TYPE".equalsIgnoreCase(type))
					{
						if (!newValue.equalsIgnoreCase(this.applicationType))
							loadRefineOptions(newValue);
						else
							Log.i("AdvanceFilterSearchV2", "Empty Data type value: " + this.applicationType);
					}
					else
					{
						// A put replaces the previous key for this row, so a button row holds at
						// most one value.
						refineParams.put(name, json.getString("key"));
					}
				}
			} catch (JSONException e) {
				Log.i("AdvanceFilterSearchV2", e.getMessage(), e);
			}
		}
		Log.i("AdvanceFilterSearchV2", textView.getText() + " Clicked");
	}

	private void addToggleRow(ViewGroup container, JSONObject json)
	{
		View layoutView = View.inflate(this, LayoutIds.toggle_layout, null);
		try {
			String label = json.getString("@label");
			final String name = json.getString("@name");

			final JSONObject refineOption = json.getJSONObject("refineOption");

			TextView labelView = (TextView)layoutView.findViewById(Ids.label);
			ToggleButton toggleButton = (ToggleButton)layoutView.findViewById(Ids.toggle);

			labelView.setText(label);
			boolean selected = refineOption.isNull("@selected") ? false :  refineOption.getBoolean("@selected");
			String savedValue = selectedParams.get(name);
			String key = refineOption.getString("key");

			if (!selectedParams.isEmpty() && savedValue != null)
			{
				// use saved Value
				selected = key.equalsIgnoreCase(savedValue);
			}

			// The listener is registered before setChecked, so an initially selected toggle writes
			// its key into refineParams. An unselected toggle fires nothing and leaves the name
			// absent. Unchecking it later removes the name.
			toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					try
					{
						if (isChecked)
						{
							refineParams.put(name, refineOption.getString("key"));
						}
						else

							refineParams.remove(name);
					}
					catch (JSONException e)
					{
						Log.i("AdvanceFilterSearchV2", e.getMessage(), e);
					}
				}
			});
			toggleButton.setChecked(selected);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(0, itemMargin, 0, itemMargin);
			container.addView(layoutView, params);
		}
		catch (JSONException e)
		{
			Log.i("AdvanceFilterSearchV2", e.getMessage(), e);
		}
	}

	/**
	 * Renders a drop-down row whose summary text lists the selected labels. Tapping the row opens
	 * a single- or multi-choice dialog over the "refineOption" array. In multi mode the first
	 * option works as an "all" entry: checking it checks all the others.
	 */
	private void addDropDownRow(ViewGroup container, JSONObject json, boolean multiple)
	{
		View layoutView = View.inflate(this, LayoutIds.drop_down, null);
		try
		{
			String label = json.getString("@label");
			final String name = json.getString("@name");

			TextView titleView = (TextView)layoutView.findViewById(Ids.title);
			final TextView selectionView = (TextView) layoutView.findViewById(Ids.selection);
			View selectionAndarea = layoutView.findViewById(Ids.selectionLayout);

			titleView.setText(label);

			final JSONArray refineOptions = json.getJSONArray("refineOption");
			final int optionCount = refineOptions.length();
			final String[] labels = new String[optionCount];
			final boolean[] checked = new boolean[optionCount];

			StringBuilder value = new StringBuilder();
			StringBuilder keys = new StringBuilder();

			String savedValue = selectedParams.get(name);
			for (int i = 0; i < optionCount; ++i)
			{
				JSONObject option = refineOptions.getJSONObject(i);
				labels[i] = option.getString("value");
				final String key = option.getString("key");

				// Picks the initial selection. An empty selectedParams uses @selected. Otherwise a
				// saved value for @name decides the selection, and without one @selected is used
				// again.
				boolean selected = false;
				if (selectedParams.isEmpty())
				{
					if (!option.isNull("@selected"))
						selected = option.getBoolean("@selected");
				}
				else
				{
					if (savedValue != null)
					{
						if (multiple)
						{
							// A multi-select saved value is a comma-joined key list, so each key is
							// matched as a whole entry. A saved "1,2" selects keys "1" and "2".
							selected = ("," + savedValue + ",").contains("," + key + ",");
						}
						else
						{
							selected = savedValue.equalsIgnoreCase(key);
						}
					}
					else
					{
						if (!option.isNull("@selected"))
							selected = option.getBoolean("@selected");
					}
				}
				// Until the first option is checked, each selected option adds its label and key
				// to the summary. Once checked[0] is true, later options are only marked. With
				// options A, B, C and A and C selected, the summary is "A" and only A's key is
				// stored.
				if (!checked[0])
				{
					checked[i] = selected;
					if (checked[i])
					{
						if (value.length() > 0)
						{
							value.append(',');
							keys.append(',');
						}
						value.append(labels[i]);
						keys.append(option.getString("key"));
					}
				}
				else
				{
					checked[i] = selected;
				}
			}
			final JSONArray options = refineOptions;

			// When the "all" entry starts checked in a multi-select, every other entry is also
			// marked, so the dialog opens with all of them ticked.
			if (checked[0] && multiple)
			{
				for (int i = 1; i < checked.length; ++i)
					checked[i] = true;
			}

			// Only a non-empty key list is stored, so a row with nothing selected leaves its name
			// out of refineParams.
			if (keys.length() > 0)
			{
				refineParams.put(name, keys.toString());
			}
			selectionView.setText(value.toString());

			// The labels and checked arrays are captured and shared by every dialog opened from
			// this row. Changes made in the multi-choice dialog stay in checked even after Cancel,
			// but the summary and refineParams change only on OK.
			selectionAndarea.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(AdvanceFilterSearchV2.this);

					if (multiple)
					{
						builder.setMultiChoiceItems(labels, checked,
								new DialogInterface.OnMultiChoiceClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which, boolean isChecked) {
										checked[which] = isChecked;
										AlertDialog alertDialog = ((AlertDialog)dialog);
										ListView listView = alertDialog.getListView();
										listView.setItemChecked(which, isChecked);
										// the first item ("all") is a special case
										if (which == 0 && isChecked)
										{
											// mark all others as checked as well
											for (int idx = 1; idx < labels.length; ++idx)
											{
												checked[idx] = true;
												listView.setItemChecked(idx, true);
											}
										}
										else
										{
											// Any change other than checking the first entry
											// recomputes the first entry as checked only when
											// entries 1..n are all checked. So unchecking "all"
											// while every other entry is still checked turns it
											// back on.
											boolean selectAll = true;
											for (int idx = 1; idx < labels.length; ++idx)
											{
												selectAll &= listView.isItemChecked(idx);
												if (!selectAll)
													break;
											}
											checked[0] = selectAll;
											listView.setItemChecked(0, selectAll);
										}
									}
								});
						// The dialog cannot be dismissed by back or by an outside touch, only by
						// OK or Cancel.
						builder.setCancelable(false);
						builder.setTitle(getString(Strings.select_str) + " " + label);
						builder.setPositiveButton(Strings.btn_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								StringBuilder value = new StringBuilder();
								StringBuilder keys = new StringBuilder();
								// Rebuilds the keys from checked, stopping after the first entry
								// when it is checked, so "all" yields only its own key. With
								// entries 1 and 3 checked out of four, keys become "k1,k3". Labels
								// here are joined with ", ", while the initial summary uses ",".
								for (int i = 0; i < optionCount; ++i)
								{
									try
									{
										final String key = options.getJSONObject(i).getString("key");
										if (checked[i])
										{
											if (value.length() > 0)
												value.append(", ");
											if (keys.length() > 0)
												keys.append(",");
											keys.append(key);
											value.append(labels[i]);
											if (i == 0)
												break;
										}
									}
									catch (JSONException e)
									{
										Log.i("AdvanceFilterSearchV2", e.getMessage(), e);
									}
								}
								selectionView.setText(value.toString());
								// An empty selection removes the parameter instead of storing an
								// empty string.
								if (keys.length() > 0)
								{
									refineParams.put(name, keys.toString());
								}
								else
									refineParams.remove(name);
							}
						});
						builder.setNegativeButton(Strings.cancel_str, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// User cancelled the dialog
								dialog.cancel();
							}
						});
					}
					else
					{
				    	// Single select: the chosen label becomes the summary text. An option
				    	// whose key is null or empty removes the parameter, so it clears the
				    	// filter.
				    	builder.setItems(labels, new DialogInterface.OnClickListener() {
				    	    public void onClick(DialogInterface dialog, int which) {
				    	    	try
				    	    	{
				    	    		JSONObject json = options.getJSONObject(which);
					    	    	selectionView.setText(json.getString("value"));
					    	    	String keyValue = json.isNull("key") ? "" : json.getString("key");
					    	    	if (keyValue.length() > 0)
					    	    	{
										refineParams.put(name, keyValue);
					    	    	}
							else
					    	    		refineParams.remove(name);
				    	    	}
				    	    	catch (JSONException e)
				    	    	{
				    	    		Log.i("AdvanceFilterSearchV2", e.getMessage(), e);
				    	    	}
				    	    }
				    	});
				    	builder.setTitle(getString(Strings.select_str) + " " + label);
					}

			    	AlertDialog dialog = builder.create();
			    	dialog.show();
				}
			});

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(0, itemMargin, 0, itemMargin);
			container.addView(layoutView, params);
		}
		catch (JSONException e)
		{
			Log.i("AdvanceFilterSearchV2", e.getMessage(), e);
		}
	}

	/**
	 * Selected buttons get a black background and unselected ones get the fixed ARGB gray.
	 * addButtonRow sets the text to white.
	 */
	private void setOptionStyle(TextView btn, Boolean checked) {
		btn.setBackgroundColor(checked ? Color.BLACK: 0xD8D9D9D9);
	}

	/**
	 * Builds the settings URL from DataProvider.baseUrl, the action name and the app signature id,
	 * hides the form and shows the progress view, then enqueues the request through SearchApi.
	 * OkHttp calls back off the UI thread, so each outcome posts onRefineResponse through
	 * runOnUiThread. A null JSON signals a network or parse failure.
	 */
	private void loadRefineOptions(final String type) {

		StringBuilder builder = new StringBuilder(DataProvider.baseUrl);
		builder.append("RefineSettingsFlex.action").
		append("?showJSON=true&sigId=" + ProjectUtil.getSignatureAppId(this));

		okhttp3.Callback callback = new okhttp3.Callback() {
			@Override public void onFailure(Call call, IOException e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onRefineResponse(type, null);
					}
				});
			}

			@Override public void onResponse(Call call, Response response) throws IOException {
				// The body is read and parsed on the callback thread. A JSONException is reported
				// the same way as a network failure, with null.
				final String responseStr = response.body().string();
				try {
					final JSONObject json = new JSONObject(responseStr);
					runOnUiThread(new Runnable() {
									  @Override
									  public void run() {
										  onRefineResponse(type, json);
									  }
								  });

				} catch (JSONException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onRefineResponse(type, null);
						}
					});
				}

			}
		};

		findViewById(Ids.screenArea).setVisibility(View.GONE);
		findViewById(Ids.progress).setVisibility(View.VISIBLE);
		searchService.enqueueOkHttp(type, this, builder, callback);
	}

	/**
	 * The response counts as a success only when it has no "error" member. On either failure path,
	 * progress stays visible and the form stays hidden, so onSearch keeps returning early while an
	 * error dialog is shown.
	 */
	private void onRefineResponse(String type, JSONObject json){
		if (json != null)
		{
			if (json.isNull("error"))
			{
				// applicationType changes only after a successful response. A failed reload keeps
				// the previous type.
				applicationType = type;
				findViewById(Ids.screenArea).setVisibility(View.VISIBLE);
				findViewById(Ids.progress).setVisibility(View.GONE);

				buildRefineForm(json);
				// This runs after buildRefineForm because addressField is assigned only while the
				// rows are rendered.
				setupAddressAutoComplete(addressField);
				return;
			}
			else
			{
				ProjectUtil.showErrorDialog(getString(Strings.trouble_server_response), this, true);
			}
		}
		else
		{
			ProjectUtil.showErrorDialog(getString(Strings.server_communication_error), this, true);
		}
	}

	/**
	 * Chooses the starting selections. Without Intent params it uses the stored defaults for the
	 * current applicationType, or an empty map. A HashMap from the Intent is used as it is, and
	 * any other Serializable gives an empty map. refineParams is reset so each row seeds it anew.
	 * savedParams is never cleared, so a data-type switch still starts from the Intent map.
	 */
	private void buildRefineForm(JSONObject refineSettings)
	{
		Map<String, String>	params = null;

		if (savedParams == null)
		{
			params = savedDefaults.get(applicationType);
			if (params == null)
				params = new HashMap<String, String>();
		} else if (savedParams instanceof HashMap<?, ?>) {
			params = (HashMap<String, String>)savedParams;
		} else
			params = new HashMap<String, String>();

		selectedParams = params;
		refineParams = new HashMap<String, String>();

		renderRefineOptions(refineSettings);
	}

	/**
	 * Fills the address field or city spinner. Search types 10 and 0 show the current-location
	 * label and the flag of the country found from the last location. Types 14, 13, 8 and 7 show
	 * fixed labels, and type 18 shows the suggested address. For any other type, the address,
	 * country and city come from the SearchApi params, falling back to selectedParams when all
	 * three are missing.
	 */
	private void initAddressField(View layout) {
		AutoCompleteTextView view = ((AutoCompleteTextView) layout
				.findViewById(Ids.addressField));
		Spinner cityEntry = (Spinner) layout.findViewById(Ids.citySpinner);
		if (searchType == 10 || searchType == 0) {
			view.setText(currentLocationLabel);
			String countryCode2 = ProjectUtil.getCountryCode2(this,locationHelper.fetchLastLocation());
			ImageView flagPlace = (ImageView) findViewById(Ids.countrySelect);
			if (countryCode2 != null)	{
				String str = countryCode2+".png";
				Bitmap flagBitmap = loadFlagBitmap(str.toLowerCase());
				if (flagBitmap != null) {
					Bitmap bitmap = Bitmap.createScaledBitmap(flagBitmap, ProjectUtil.scaleToDensity(60),ProjectUtil.scaleToDensity(60), true);
					if (flagPlace != null) {
						flagPlace.setImageBitmap(bitmap);
						flagPlace.setVisibility(View.VISIBLE);
					}
				} else if (flagPlace != null) {
					flagPlace.setVisibility(View.GONE);
				}

			} else if (flagPlace != null) {
				flagPlace.setVisibility(View.GONE);
			}
		} else if (searchType == 14) {
			view.setText("Map Draw");
		} else if (searchType == 13) {
			view.setText("Map Point");
		} else if (searchType == 8) {
			view.setText("Map Search");
		} else if (searchType == 7) {
			view.setText("Saved Search");
		} else if (searchType == 18) {
			view.setText(suggestedAddress != null ? suggestedAddress.getDisplayText() : "");
		} else {
			String addressStr = null;
			addressStr = this.searchService.getParam("address");
			if (addressStr != null) {
				// The single-argument URLDecoder.decode uses the platform default charset.
				addressStr = URLDecoder.decode(addressStr);
			}
			String countryCode = this.searchService.getParam("country");
			String cityParam = this.searchService.getParam("city");
			if (addressStr == null && countryCode == null && cityParam == null) {
				countryCode = selectedParams.get("country");
				cityParam = selectedParams.get("city");
			}

			// A non-US country with loaded international settings picks the CountryList whose
			// application type matches, otherwise the first one. It stores the code under that
			// list's name, shows the flag, and then shows either a province-based or a
			// country-level city spinner.
			if (countryCode != null && !"US".equals(countryCode)
					&& AppActivity.refineSettings != null) {
				List<CountryList> countries = AppActivity.refineSettings
						.getCountryList();
				CountryList countryList = null;
				if (countries != null && countries.size() > 0)
					countryList = countries.get(0);
				for (CountryList list : countries != null ? countries : new ArrayList<CountryList>()) {
					if (this.applicationType.equalsIgnoreCase(list
							.getApplicationType())) {
						countryList = list;
						break;
					}
				}
				this.refineParams.put(countryList.getName(), countryCode);
				this.countryCode = countryCode;
				ImageView imgCountry = (ImageView) layout
						.findViewById(Ids.countrySelect);
				Bitmap flagBitmap = loadFlagBitmap(countryCode.toLowerCase() + ".png");
				if (flagBitmap != null) {
					imgCountry.setImageBitmap(Bitmap.createScaledBitmap(flagBitmap, ProjectUtil.scaleToDensity(60),
							ProjectUtil.scaleToDensity(60), true));
					imgCountry.setVisibility(View.VISIBLE);
				} else {
					imgCountry.setVisibility(View.INVISIBLE);
				}

				Country country = countryList.getCountryByCode(countryCode);
				ProvinceStateList pList = null;
				List<String> cityList = null;
				if (country != null) {
					pList = country.getProvinceStateList();
					cityList = country.getCityList();
				}

				// The province comes from the SearchApi params, else from selectedParams, and is
				// stored even when it is null; onSearch skips null values when pushing. Without a
				// matching province, the method returns with the address field hidden and the
				// spinner left as it was.
				if (pList != null) {
					String param = this.searchService.getParam(pList.getName());
					if (param == null) {
						param = selectedParams.get(pList.getName());
					}
					refineParams.put(pList.getName(), param);
					ProvienceState pState = pList.getProvienceByCode(param);
					layout.findViewById(Ids.addressField).setVisibility(View.GONE);
					if (pState == null) {
						return;
					}
					this.refineParams.put("city", cityParam);
					CityAdapter aa = new CityAdapter(this, pState.getCityList());
					cityEntry.setTag(pState.getCityList());
					cityEntry.setVisibility(View.VISIBLE);
					// A selection is stored as "city" unless it is the "Select City" placeholder.
					cityEntry
					.setOnItemSelectedListener(new OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> arg0,
												   View arg1, int arg2, long id) {
							cityEntry.setSelection(arg2);
							if (!"Select City".equals(cityEntry
									.getSelectedItem().toString())) {
								refineParams.put("city", cityEntry
										.getSelectedItem().toString());
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {

						}
					});
					cityEntry.setAdapter(aa);
					// The spinner starts at the adapter's position for cityParam.
					cityEntry.setSelection(aa.positionOf(cityParam));
				} else if (cityList != null) {
					this.refineParams.put("city", cityParam);
					layout.findViewById(Ids.addressField).setVisibility(View.GONE);
					CityAdapter aa = new CityAdapter(this, cityList);
					cityEntry.setAdapter(aa);
					
					cityEntry.setTag(cityList);
					cityEntry.setSelection(aa.positionOf(cityParam));
					cityEntry.setVisibility(View.VISIBLE);

				} else {
					return;
				}

				// The international path returns before the final lines, so the spinner and field
				// visibility set above stay in place.
				return;
			} else if (addressStr != null && addressStr.length() > 0) {

				view.setText(addressStr);

			} else {
				// Builds the address from the number, street, city, state and zip params, each
				// followed by a space. For example "12", "Main St" and "90210" give "12 Main St
				// 90210 ", which is trimmed to "12 Main St 90210".
				view.setVisibility(View.VISIBLE);
				cityEntry.setVisibility(View.GONE);
				String number = this.searchService.getParam("number");
				String street = this.searchService.getParam("street");
				String city = this.searchService.getParam("city");
				String state = this.searchService.getParam("state");
				String zip = this.searchService.getParam("zip");
				StringBuilder builder = new StringBuilder();
				if (number != null) {
					builder.append(number);
					builder.append(" ");
				}
				if (street != null) {
					builder.append(street);
					builder.append(" ");
				}

				if (city != null) {
					builder.append(city);
					builder.append(" ");
				}

				if (state != null) {
					builder.append(state);
					builder.append(" ");
				}

				if (zip != null) {
					builder.append(zip);
					builder.append(" ");
				}

				if (builder.length() > 0) {
					// will still have space at the end trim it out
					builder.setLength(builder.length() - 1);

					view.setText(builder.substring(0, builder.length()));
				}

				return;
			}
		}

		// Reached for the fixed-label search types and for a non-empty address string. It shows
		// the text field and hides the city spinner.
		view.setVisibility(View.VISIBLE);
		cityEntry.setVisibility(View.GONE);
	}

	/**
	 * Stores the whole response as the tag of screenArea so onClear can render it again, removes
	 * the old rows, then walks refineSettings.refineOptions. A bold heading goes in before the
	 * third row when there are more than two rows. Unknown display types add nothing. A
	 * JSONException stops the remaining rows.
	 */
	private void renderRefineOptions(JSONObject refineOptions)
	{
		ViewGroup parent = (ViewGroup)findViewById(Ids.screenArea);
		//clear old data
		parent.setTag(refineOptions);
		parent.removeAllViews();

		try
		{
			refineOptions = refineOptions.getJSONObject("refineSettings");
			JSONArray rows = refineOptions.getJSONArray("refineOptions");
			int count = rows.length();
			for (int row = 0; row < count; ++row) {
				if ((count > 2) & (row == 2))
				{
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					params.setMargins(0, itemMargin, 0, itemMargin);
					TextView addButton = new TextView(this);
					addButton.setTypeface(Typeface.DEFAULT_BOLD);
					addButton.setText(Strings.search_filters_str);
					parent.addView(addButton, params);
				}
				// The parameter variable is reused to hold the current row object.
				refineOptions = rows.getJSONObject(row); // reuse
				String displayType = refineOptions.getString("@displayType");
				if ("LINEAR_BUTTONS".equalsIgnoreCase(displayType)) {
					addButtonRow(parent, refineOptions);
				} else if ("INPUT_FIELD".equalsIgnoreCase(displayType)) {
					addAddressRow(parent, refineOptions);
				} else if ("DOUBLE_SLIDER".equalsIgnoreCase(displayType)) {
					addRangeSliderRow(parent, refineOptions);
				} else if ("SLIDER".equalsIgnoreCase(displayType)) {
					addSliderRow(parent, refineOptions);
				} else if ("MULTI_SELECT_DROPDOWN".equalsIgnoreCase(displayType)) {
					addDropDownRow(parent, refineOptions, true);
				} else if ("SINGLE_SELECT_DROPDOWN".equalsIgnoreCase(displayType)) {
					// add row for single selection
					addDropDownRow(parent, refineOptions, false);
				} else if ("TOGGLE_BUTTON".equalsIgnoreCase(displayType)) {
					addToggleRow(parent, refineOptions);
				}
				Log.i("AdvanceFilterSearchV2", refineOptions.toString());

			}
		}
		catch (JSONException e)
		{
			Log.i("AdvanceFilterSearchV2", e.getMessage(), e);
		}
	}

	/**
	 * True unless the text equals the current-location label or one of the three map labels,
	 * ignoring case. onSearch uses it to decide whether the text is stored as an address.
	 */
	private boolean isAddressSearch(String locationStr) {
		return !currentLocationLabel.equalsIgnoreCase(locationStr) && !"Map Draw".equalsIgnoreCase(locationStr) && !"Map Point".equalsIgnoreCase(locationStr)
				&& !"Map Search".equalsIgnoreCase(locationStr);
	}

	/**
	 * Loads a flag image from the app assets under "flags/". A missing file is logged and gives
	 * null, and each caller hides or blanks the flag in that case. The stream is closed in finally
	 * on both paths.
	 */
	private Bitmap loadFlagBitmap(String flagName) {
		AssetManager manager = getAssets();
		InputStream inStream = null;
		try {
			inStream = manager.open("flags/" + flagName);
			Bitmap bitmap = BitmapFactory.decodeStream(inStream);
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	private void addRangeSliderRow(ViewGroup parent, JSONObject refineOptions) {
		View layoutView = View.inflate(this, LayoutIds.double_slider, null);
		try
		{
			String label = refineOptions.getString("@label");
			final String name = refineOptions.getString("@name");
			final String name2 = refineOptions.getString("@name2");
			TextView title = (TextView) layoutView.findViewById(Ids.title);
			final TextView priceMin = (TextView) layoutView.findViewById(Ids.priceMin);
			final TextView priceMax = (TextView) layoutView.findViewById(Ids.priceMax);

			CrystalRangeSeekbar seekbar = (CrystalRangeSeekbar) layoutView.findViewById(Ids.rangeSeekbar);
			JSONArray refineOption = refineOptions.getJSONArray("refineOption");
			final JSONArray options = refineOption;
			final int optionCountInf = refineOption.length();
			float seekBarMaxValue = (optionCountInf - 1) * 1000;
			seekbar.setMaxValue(seekBarMaxValue);

			title.setText(label);

			seekbar.setOnRangeSeekbarChangeListener(new com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener() {
				@Override
				public void valueChanged(Number minValue, Number maxValue) {
					// The division is integer division done before Math.round, so the value is
					// truncated: 2999 maps to index 2.
					int idx = Math.round(minValue.intValue()/1000);
					int idx2 = Math.round(maxValue.intValue()/1000);
					try {
						JSONObject minObj = options.getJSONObject(idx);
						JSONObject maxObj = options.getJSONObject(idx2);
						String valueStr = minObj.isNull("value") ? "" : minObj.getString("value");
						String valueStr1 = maxObj.isNull("value") ? "" : maxObj.getString("value");
						priceMin.setText(valueStr);
						priceMax.setText(valueStr1);
					} catch (JSONException e) {
						Log.i("AdvanceFilterSearchV2", e.getMessage(), e);
					}
				}
			});

			seekbar.setOnRangeSeekbarFinalValueListener(new com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener() {
				@Override
				public void finalValue(Number minValue, Number maxValue) {
					Log.i("AdvanceFilterSearchV2", minValue +" : " + maxValue);
					int idx = Math.round(minValue.intValue()/1000);
					int idx2 = Math.round(maxValue.intValue()/1000);
					try {
						JSONObject minObj = options.getJSONObject(idx);
						JSONObject maxObj = options.getJSONObject(idx2);
						String value = minObj.isNull("key") ? "" : minObj.getString("key");
						String value1 = maxObj.isNull("key") ? "" : maxObj.getString("key");
						refineParams.put(name, value);
						refineParams.put(name2, value1);
					} catch (JSONException e) {
						Log.i("AdvanceFilterSearchV2", e.getMessage(), e);
					}
				}
			});

			// Both thumbs start at the full range, and the loop then moves them. With saved
			// values, the option whose key equals the saved @name value sets the minimum, and
			// otherwise one equal to the saved @name2 value sets the maximum. Without saved
			// values, @selected and @selected2 do the same. If no option matches, the thumbs stay
			// at the ends and nothing is stored until the user drags.
			String savedValue = this.selectedParams.get(name);
			String savedValue1 = this.selectedParams.get(name2);
			seekbar.setMinStartValue(0);
			seekbar.setMaxStartValue(seekBarMaxValue);

			for (int i = 0; i < optionCountInf; ++i)
			{
				JSONObject rangeOption = options.getJSONObject(i);
				boolean selected = false;
				boolean selected2 = false;
				if (!rangeOption.isNull("@selected"))
					selected = rangeOption.getBoolean("@selected");
				if (!rangeOption.isNull("@selected2"))
					selected2 = rangeOption.getBoolean("@selected2");
				String key = rangeOption.getString("key");

				if (!selectedParams.isEmpty())
				{
					// use saved value to positioning
					if (key.equalsIgnoreCase(savedValue))
					{
						refineParams.put(name, key);
						seekbar.setMinStartValue(i*1000);
					}
					else if (key.equalsIgnoreCase(savedValue1))
					{
						refineParams.put(name2, key);
						seekbar.setMaxStartValue(i*1000);
					}
				}
				else
				{
					if (selected)
					{
						refineParams.put(name, key);
						seekbar.setMinStartValue(i*1000);
					}
					else if (selected2)
					{
						refineParams.put(name2, key);
						seekbar.setMaxStartValue(i*1000);
					}
				}
			}
			// apply() commits the start values set above to the seekbar.
			seekbar.apply();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(0, itemMargin, 0, itemMargin);
			parent.addView(layoutView, params);
		}
		catch (JSONException e)
		{
			Log.i("AdvanceFilterSearchV2", e.getMessage(), e);
		}
	}

	private void addSliderRow(ViewGroup parent, JSONObject refineOptions) {
		View layoutView = View.inflate(this, LayoutIds.sa_seek_layout_v2, null);
		try
		{
			String label = refineOptions.getString("@label");
			final String name = refineOptions.getString("@name");
			TextView addButton = (TextView)layoutView.findViewById(Ids.label);
			final TextView status = (TextView)layoutView.findViewById(Ids.status);
			CrystalSeekbar seekbar = (CrystalSeekbar)layoutView.findViewById(Ids.seekbar);
			JSONArray rangeOptions = refineOptions.getJSONArray("refineOption");
			final JSONArray options = rangeOptions;
			final int optionCount = rangeOptions.length();
			seekbar.setMaxValue((optionCount-1)*1000);

			addButton.setText(label);

			seekbar.setOnSeekbarChangeListener(new com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener() {
				@Override
				public void valueChanged(Number value) {
					try {
						int idx = Math.round(value.intValue()/1000);
						JSONObject obj = options.getJSONObject(idx);
						String valueStr = obj.isNull("value") ? "" : obj.getString("value");
						status.setText(valueStr);
					} catch (JSONException e) {
						Log.i("AdvanceFilterSearchV2", e.getMessage(), e);
					}
				}
			});

			seekbar.setOnSeekbarFinalValueListener(new com.crystal.crystalrangeseekbar.interfaces.OnSeekbarFinalValueListener() {
				@Override
				public void finalValue(Number value) {
					Log.i("AdvanceFilterSearchV2", String.valueOf(value));
					int i = Math.round(value.intValue()/1000);
					try {
						JSONObject obj = options.getJSONObject(i);
						String valueStr = obj.isNull("key") ? "" : obj.getString("key");
						refineParams.put(name, valueStr);
					} catch (JSONException e) {
						Log.i("AdvanceFilterSearchV2", e.getMessage(), e);
					}
				}
			});
			
			String savedValue = this.selectedParams.get(name);
			// Stops at the first selected option, moves the thumb to it and records its key.
			// Without any selected option, the thumb stays at 0 and nothing is stored.
			for (int idx = 0; idx < optionCount; ++idx)
			{
				JSONObject rangeOption = options.getJSONObject(idx);
				String key = rangeOption.getString("key");
				boolean selected = false;
				if (selectedParams.isEmpty())
					selected = rangeOption.isNull("@selected") ? false : rangeOption.getBoolean("@selected");
				else
				{
					if (savedValue != null)
					{
						selected = key.equalsIgnoreCase(savedValue);
					}
					else
					{
						selected = rangeOption.isNull("@selected") ? false : rangeOption.getBoolean("@selected");
					}
				}
				if (selected)
					refineParams.put(name, key);

				if (selected)
				{
					seekbar.setMinStartValue(idx*1000).apply();
					refineParams.put(name, rangeOption.getString("key"));
					break;
				}
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(0, itemMargin, 0, itemMargin);
			parent.addView(layoutView, params);
		}
		catch (JSONException e)
		{
			Log.i("AdvanceFilterSearchV2", e.getMessage(), e);
		}
	}

	private void addButtonRow(ViewGroup parent, JSONObject refineOptions) {

		LinearLayout buttonRow = new LinearLayout(this);
		buttonRow.setOrientation(LinearLayout.HORIZONTAL); //horizontal alignment
		try
		{
			String label = refineOptions.getString("@label");
			final String name = refineOptions.getString("@name");

			TextView addButton = new TextView(this);
			addButton.setText(label);
			addButton.setTextSize(15);
			parent.addView(addButton);

			JSONArray rangeOptions = refineOptions.getJSONArray("refineOption");
			buttonRow.setTag(refineOptions);

			int optionCount = rangeOptions.length();
			int padding = ProjectUtil.scaleToDensity(5f);
			final String type = refineOptions.isNull("@type") ? "" : refineOptions.getString("@type");

			for (int index = 0; index < optionCount; ++index)
			{
				JSONObject item = rangeOptions.getJSONObject(index);
				Log.i("AdvanceFilterSearchV2", item.toString());
				TextView btn = new TextView(this);
				btn.setMinHeight(0);
				btn.setMinWidth(0);
				btn.setGravity(Gravity.CENTER_HORIZONTAL);

				btn.setPadding(padding, padding, padding, padding);
				btn.setText(item.getString("value"));
				btn.setTag(item);
				btn.setTextColor(Color.WHITE);
				btn.setTextSize(15);

				Boolean selected = item.isNull("@selected") ? false : item.getBoolean("@selected");

				String savedValue = this.selectedParams.get(name);
				String key = item.getString("key");

				if (!selectedParams.isEmpty())
				{
					if (!"DATA_TYPE".equalsIgnoreCase(type) && savedValue != null)
					{
						// use saved Value
						selected = savedValue == null ? false : savedValue.equalsIgnoreCase(key);
					}
				}
				if ("DATA_TYPE".equalsIgnoreCase(type) && selected)
				{
					applicationType = key;
				}

				if (selected && !"DATA_TYPE".equalsIgnoreCase(type)) // set default value as well
					refineParams.put(name, key);

				setOptionStyle(btn, selected);
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onOptionClick(v);
					}
				});

				LinearLayout.LayoutParams layoutPrams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Integer division: 4 options get weight 2 each and 3 get 3 each. Equal weights
				// give equal widths, but more than ten options give weight 0.
				layoutPrams.weight = 10/optionCount;
				layoutPrams.gravity = Gravity.CENTER;
				layoutPrams.setMargins(2, 0, 2, 0);
				buttonRow.addView(btn, layoutPrams);
			}

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(0, itemMargin, 0, itemMargin);
			parent.addView(buttonRow, params);
		}
		catch (JSONException e)
		{
			Log.i("AdvanceFilterSearchV2", e.getMessage(), e);
		}
	}

	private void addAddressRow(ViewGroup parent, JSONObject refineOptions) {
		final View layoutView = View.inflate(this, LayoutIds.sa_int_search_bar_v2, null);
		try
		{
			ImageButton countrySelect = (ImageButton) layoutView.findViewById(Ids.countrySelect);
			addressField = (AutoCompleteTextView) layoutView.findViewById(Ids.addressField);
			addressField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// For IME actions the event can be null. Either Enter or the search action
					// just hides the keyboard and consumes the action.
					if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_SEARCH)) {
						ProjectUtil.hideKeyboard(AdvanceFilterSearchV2.this, v);
						return true;
					}
					return false;
				}
			});

			// using SAAddressSuggesterActivity
			addressField.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					Intent intent = new Intent(AdvanceFilterSearchV2.this, SAAddressSuggesterActivity.class);
					startActivityForResult(intent, 250);
				}
			});

			addressField.setTag(refineOptions);

			layoutView.findViewById(Ids.search).setVisibility(View.GONE);
			Boolean international = refineOptions.isNull("@international") ? false : refineOptions.getBoolean("@international");

			countrySelect.setVisibility(international ? View.VISIBLE : View.GONE);

			String hint = refineOptions.isNull("@label") ? "" : refineOptions.getString("@label");
			addressField.setHint(hint);
			// Called after addressField is assigned and tagged, because initAddressField and later
			// onSearch rely on both.
			initAddressField(layoutView);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			// Runs only without Intent params on an international row. performLoad finds the
			// country from the last location and, for a non-US country, loads the international
			// settings once into the shared AppActivity.refineSettings. performSearch reads those
			// values and switches the row to a province or city spinner for that country.
			if (savedParams == null && international) {
				new SearchBase(this, 2, "", false) {
					@Override
					protected void performSearch() {
						if (countryCode != null && !"US".equalsIgnoreCase(countryCode)) {
							if (AppActivity.refineSettings != null) {
								List<CountryList> countryList = AppActivity.refineSettings.getCountryList();
								CountryList selectedCountry = null;
								if (countryList != null && countryList.size() > 0)
									selectedCountry = countryList.get(0);
								for (CountryList country : countryList != null ? countryList : new ArrayList<CountryList>()) {
									// Prefers the country list for the current applicationType and
									// otherwise keeps the first list.
									if (applicationType.equalsIgnoreCase(country.getApplicationType())) {
										selectedCountry = country;
										break;
									}
								}
								Country codeCountry = null;
								if (selectedCountry != null)
									codeCountry = selectedCountry.getCountryByCode(countryCode);

								// Nothing changes unless the detected country appears in the
								// chosen list.
								if (codeCountry != null) {

									refineParams.put(selectedCountry.getName(), countryCode);
									ImageView imgCountry = (ImageView)layoutView.findViewById(Ids.countrySelect);

									String str = countryCode + ".png";
									Bitmap flagBitmap = loadFlagBitmap(str.toLowerCase());

									if (flagBitmap != null)
									{
										imgCountry.setImageBitmap(Bitmap.createScaledBitmap(flagBitmap, ProjectUtil.scaleToDensity(60), ProjectUtil.scaleToDensity(60), true));
										imgCountry.setVisibility(View.VISIBLE);
									}
									else
										imgCountry.setVisibility(View.INVISIBLE);


									layoutView.findViewById(Ids.addressField).setVisibility(View.GONE);
									Spinner spinner = (Spinner) layoutView.findViewById(Ids.citySpinner);
									spinner.setAdapter(new ArrayAdapter<String>(AdvanceFilterSearchV2.this,
											LayoutIds.simple_text_item, new String[]{getString(Strings.tap_select_province_city)}));
									spinner.setVisibility(View.VISIBLE);
									spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

										@Override
										public void onItemSelected(AdapterView<?> arg0,
												View arg1, int arg2, long id) {
											TextView textView = (TextView) arg0.getChildAt(0);

											if (textView != null)
											{
												textView.setTextColor(Color.BLACK);
											}
										}

										@Override
										public void onNothingSelected(AdapterView<?> arg0) {

										}
									});
									spinner.setSelection(0);
									// Recorded so that onSearch can require a province before
									// searching.
									provinceStateName = codeCountry.getProvinceStateList() != null ? codeCountry.getProvinceStateList().getName() : null;

									spinner.setOnTouchListener(new CitySpinnerTouchListener());
									spinner.setTag(codeCountry.getProvinceStateList() != null ? codeCountry.getProvinceStateList() : codeCountry.getCityList());
								}
							}

						}
					}

					@Override
					protected void performLoad() {
						location = locationHelper.fetchLastLocation();
										/* Get our country */
						countryCode = ProjectUtil.getCountryCode2(AdvanceFilterSearchV2.this, location);

						if (countryCode != null && !"US".equalsIgnoreCase(countryCode)) {
							if (AppActivity.refineSettings == null) {
								AppActivity.refineSettings = searchService
										.getInternationalLocations(ProjectUtil
												.getSignatureAppId(AdvanceFilterSearchV2.this))
										.getRefineSettings();
							}
						}

					}
				}.start2();
			}
			
			// Swaps the clear button and the GPS locator button: clear shows while there is text,
			// GPS while the field is empty.
			addressField.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
					Log.d("AdvanceFilterSearchV2", "afterTextChanged: text has changed!");
					if(s.length() > 0) {
						Log.d("AdvanceFilterSearchV2", "afterTextChanged: text length is: " + s.length());
						layoutView.findViewById(Ids.ClearAddr).setVisibility(View.VISIBLE);
						layoutView.findViewById(Ids.GPSLocator).setVisibility(View.GONE);
					}
					else {
						layoutView.findViewById(Ids.ClearAddr).setVisibility(View.GONE);
						layoutView.findViewById(Ids.GPSLocator).setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}});
			params.setMargins(0, itemMargin, 0, itemMargin);
			parent.addView(layoutView, params);
		}
		catch (JSONException e)
		{
			Log.i("AdvanceFilterSearchV2", e.getMessage(), e);
		}
	}

	/**
	 * Reads the "userdata" preference. A null value or one of length 0 or 1 gives an empty list;
	 * otherwise it is split and decoded by ProjectUtil.
	 */
	protected List<String> loadSavedAddresses() {
		String addressStr = ProjectUtil.getPrefString(this, "userdata");
		if (addressStr == null || addressStr.length() <=1) {
			return new ArrayList<String>();
		}

		List<String> list = ProjectUtil.splitAndDecode(addressStr);

		if (!(list instanceof List)) {
			list = new ArrayList<String>(list);
		}

		return list;
	}

	List<String> suggestions;

	/**
	 * Stores each location update from GpsManager while the activity is registered as its
	 * callback.
	 */
	@Override
	public void onLocationChanged(Location loc) {
		this.location = loc;
	}

	/**
	 * Reloads the saved addresses on every call, from onResume and after each form build, and
	 * binds them with threshold 0. Touching the field shows the dropdown when there is any
	 * suggestion. It returns false so the touch still reaches the click listener that opens the
	 * suggester.
	 */
	protected void setupAddressAutoComplete(final AutoCompleteTextView field) {
		if (field == null)
			return;
		
		this.suggestions = this.loadSavedAddresses();

		com.lorranix.android.search.AdvanceFilterSearchV2.SeparatedArrayAdapter<String> adapter = new SeparatedArrayAdapter<String>(
				this, LayoutIds.custom_single_item,
				Ids.autoCompleteItem, this.suggestions);

		if (field != null) {
			field.setAdapter(adapter);
			field.setThreshold(0);
			field.setOnTouchListener(new View.OnTouchListener()	{
				@Override
				public boolean onTouch(View v,
							MotionEvent event) {
					
					if (AdvanceFilterSearchV2.this.suggestions.size() > 0) { 
						field.showDropDown();
					}
					return false;
				}
			});
		}
	}

	/**
	 * Array adapter whose rows color their separator view black when the row layout has one.
	 */
	class SeparatedArrayAdapter<T> extends ArrayAdapter<T> {

		public SeparatedArrayAdapter(AdvanceFilterSearchV2 activity, int resource,
				int textViewResourceId, List<T> objects) {
			super(activity, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent); // We need the view inflated.

			if (SearchApi.peekInstance() != null)
				SearchApi.peekInstance().getSortOptions();

			View child = view != null? view.findViewById(Ids.lineSeperator): null;
			if (child != null)
				child.setBackgroundColor(Color.BLACK);

			return view;
		}
	}

		/**
		 * A null list clears the spinner adapter. Otherwise it shows a non-cancelable list of
		 * province names. A pick stores the province code under the list's name and opens the city
		 * dialog for that province. Cancel re-enables the spinner and resets it to a single
		 * "select province" prompt.
		 */
		protected void showProvinceDialog(final ProvinceStateList provList)
		{
			if (provList == null) {
				((Spinner) findViewById(Ids.citySpinner)).setAdapter(null);
				return;
			}
		      AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);

		      builder.setTitle(getString(Strings.select_str) + " " + provList.getLabel());
		      final Spinner citySpinner = (Spinner) findViewById(Ids.citySpinner);

		      builder.setInverseBackgroundForced(true);
		      builder.setNegativeButton(Strings.cancel_str, new DialogInterface.OnClickListener() {
		          public void onClick(DialogInterface dialog, int id) {
					  citySpinner.setEnabled(true);
					  List<String> temp = new ArrayList<String>();
					temp.add(getString(Strings.select_province));

					CityAdapter aa = new CityAdapter(AdvanceFilterSearchV2.this, temp);
					citySpinner.setAdapter(aa);
		          }
		      });
		      final List<ProvienceState> provinceList = provList.getProvienceList();
		      ArrayAdapter<ProvienceState> adapter = new ArrayAdapter<ProvienceState>(this, android.R.layout.select_dialog_item, android.R.id.text1, provinceList) {

					// Each row shows the province name instead of the object's default string.
					@Override public View getView(int position, View convertView, ViewGroup parent) {
						View view = super.getView(position, convertView, parent);

						TextView tv = (TextView)view.findViewById(android.R.id.text1);
						tv.setText(provinceList.get(position).getName());

						return view;
					}
				};
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			        	String provCode = provinceList.get(which).getCode();
			        	refineParams.put(provList.getName(), provCode);
			            dialog.dismiss();
			            showCityDialog(provinceList.get(which).getCityList());
			            return;
			        }
				});
		     AlertDialog alert = builder.create();
		     alert.show();
		}

	/**
	 * Chooses the country list for the current applicationType, falling back to the first. It
	 * returns when the settings or the country list are null, wires the city spinner, and opens
	 * the country dialog.
	 */
	protected void showCountryPicker(RefineSettings rs) {
		// Assigned here because the country dialog rows read this field for their padding, so this
		// method has to run before showCountryDialog builds them.
		resources = getResources();
		if (rs == null)
			return;

		List<CountryList> countryLists = rs.getCountryList();
		CountryList selectedList = null;
		if (countryLists != null && countryLists.size() > 0)
			selectedList = countryLists.get(0);
		for (CountryList cl : countryLists != null ? countryLists : new ArrayList<CountryList>()) {
			if (applicationType.equalsIgnoreCase(cl.getApplicationType())) {
				selectedList = cl;
				break;
			}
		}
		List<Country> countryList = selectedList == null ? null	: selectedList.getCountryList();

		if (countryList == null)
			return;

		findViewById(Ids.citySpinner).setOnTouchListener(
				new CitySpinnerTouchListener());

		((Spinner) findViewById(Ids.citySpinner))
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0,
							View arg1, int arg2, long id) {
						TextView textView = (TextView) arg0.getChildAt(0);

						if (textView != null) {
							findViewById(Ids.search).setVisibility(
									View.VISIBLE);
							findViewById(Ids.voiceReco).setVisibility(
									View.GONE);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});

		showCountryDialog(
				rs,
				getString(Strings.select_str) + " "	+ selectedList.getLabel()
				,selectedList);
	}


	/**
	 * Lists countries with their name and a flag drawable scaled to 60 density units. A pick sets
	 * countryCode, stores it under the list name and updates the flag. A US pick restores the
	 * plain address field with empty text.
	 */
	public void showCountryDialog(final RefineSettings rs,
			String message, final CountryList selectedList) {

		final List<Country> countryList = selectedList.getCountryList();

		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);

		builder.setTitle(message);

		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(Strings.cancel_str, null);
		ArrayAdapter<Country> adapter = new ArrayAdapter<Country>(this, android.R.layout.select_dialog_item, android.R.id.text1, countryList) {

				@Override public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);

					TextView tv = (TextView)view.findViewById(android.R.id.text1);
					tv.setText(countryList.get(position).getName());
					String str = countryList.get(position).getCode() + ".png";
					Bitmap flagBitmap = loadFlagBitmap(str.toLowerCase());
					if(flagBitmap != null)	{
						BitmapDrawable imgCapture = new BitmapDrawable(getResources(), flagBitmap);
						imgCapture.setBounds(0, 0, ProjectUtil.scaleToDensity(60), ProjectUtil.scaleToDensity(60));

						tv.setCompoundDrawables(imgCapture, null, null, null);
					}	else {
						tv.setCompoundDrawables(null, null, null, null);
					}
					// Converts 25 density units to pixels, rounded: at density 2.0 this gives
					// (int)(50.5) = 50.
					int px = (int) (25 * resources.getDisplayMetrics().density	+ 0.5f);
					tv.setCompoundDrawablePadding(px);
					return view;
				}
			};

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
					countryCode = countryList.get(which).getCode();
					refineParams.put(selectedList.getName(), countryCode);
					ImageView imgCountry = (ImageView)findViewById(Ids.countrySelect);

					String str = countryList.get(which).getCode() + ".png";
					Bitmap flagBitmap = loadFlagBitmap(str.toLowerCase());
					if (flagBitmap != null)	{
						imgCountry.setImageBitmap(Bitmap.createScaledBitmap(flagBitmap, ProjectUtil.scaleToDensity(60), ProjectUtil.scaleToDensity(60), true));
						imgCountry.setVisibility(View.VISIBLE);
					} else {
						imgCountry.setVisibility(View.INVISIBLE);
					}

		        	dialog.dismiss();


					// For a non-US country the typed address is dropped and the province dialog
					// (without provinces, the city dialog) opens. The spinner is tagged with that
					// list so that a later touch reopens that dialog.
					if (countryCode != null && !"US".equals(countryCode)) {
						// The previous selections are dropped before the new ones are made.
						// provinceStateName still holds the old country's list name at this point,
						// so that old province value is removed before the name is replaced.
						refineParams.remove("address");
						refineParams.remove(provinceStateName);
						refineParams.remove("city");
						ProvinceStateList provList = countryList.get(which)
								.getProvinceStateList();
						provinceStateName = provList != null ? provList.getName() : null;
						// With no province list this only clears the spinner adapter, and the
						// country-level city dialog opens next.
						showProvinceDialog(provList);
						if (provList == null)
							showCityDialog(countryList.get(which).getCityList());
						addressField.setVisibility(View.GONE);
						View viewById = findViewById(Ids.citySpinner);
						viewById.setVisibility(View.VISIBLE);
						viewById.setTag(provList != null ? provList : countryList.get(which).getCityList());
						
					} else {
						addressField.setText("");
						findViewById(Ids.search).setVisibility(View.GONE);
						findViewById(Ids.voiceReco).setVisibility(View.VISIBLE);
						addressField.setVisibility(View.VISIBLE);
						findViewById(Ids.citySpinner).setVisibility(View.GONE);
					}
		        }
		    });
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Shows a searchable city list, or returns for null. The search box filters with the
	 * upper-cased text. The same adapter backs both the dialog list and the spinner, so a tapped
	 * position in the filtered list selects the same item in the spinner. That selection is stored
	 * as "city" unless it is the "Select City" placeholder.
	 */
	protected void showCityDialog(final List<String> cityList) {

		if (cityList == null) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);

		View titleView = View.inflate(this, LayoutIds.city_list_dialague, null);
		ListView scrollView = (ListView)titleView.findViewById(Ids.list);
		titleView.findViewById(Ids.titleLayout).setBackgroundColor(Color.BLACK);
		((TextView)titleView.findViewById(Ids.title)).setTextColor(Color.WHITE);
		// The adapter gets its own copy, so the list kept in the spinner tag stays the caller's
		// list.
		List<String> cities = new ArrayList<String>(cityList);

		final CityAdapter  cityAdapter = new CityAdapter(this, cities);

		EditText text = (EditText)titleView.findViewById(Ids.searchBox);
		text.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
									  int arg3) {

				cityAdapter.getFilter().filter(arg0.toString().toUpperCase());
			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});
		text.setSingleLine();
		text.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		final Spinner citySpinner = (Spinner) findViewById(Ids.citySpinner);

		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(Strings.cancel_str, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				citySpinner.setEnabled(true);
			}
		});

		citySpinner.setAdapter(cityAdapter);
		citySpinner.setTag(cityList);

		scrollView.setAdapter(cityAdapter);
		
		builder.setView(titleView);



		final AlertDialog dialog = builder.create();

		scrollView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int item, long rowId) {
				dialog.dismiss();
				citySpinner.setSelection(item);

				if (!"Select City".equals(citySpinner.getSelectedItem().toString())) {
					refineParams.put("city", citySpinner.getSelectedItem().toString());
				}
			}
		});

		dialog.show();

		// Clearing these flags lets the dialog's search box receive the soft keyboard, and the
		// input mode shows the keyboard when the dialog opens.
		dialog.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

	}

	/**
	 * On a touch down, the spinner's tag chooses the dialog: a province list or a city list opens
	 * its dialog, and no tag starts loading countries. Returning true consumes the touch, so the
	 * spinner's own popup does not open in those cases.
	 */
	public class CitySpinnerTouchListener implements OnTouchListener
	{
		@SuppressWarnings("unchecked")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				Object data = v.getTag();
				if (data instanceof ProvinceStateList) {
					showProvinceDialog((ProvinceStateList) data);
					return true;
				} else if (data instanceof List<?>) {
					showCityDialog((List<String>) data);
					return true;
				} else if (data == null) {
					// try to load
					onCountryClick(v);
					return true;
				} else {
					Log.i("AdvanceFilterSearchV2", "Un expected Data " + data);
				}
			}
			return false;
		}
	}

	/**
	 * Emptying the field also swaps the clear button for the GPS button, through the text watcher
	 * set in addAddressRow.
	 */
	public void clearAddress(View v)
	{
		addressField.setText("");
	}

	/**
	 * With location permission, it takes the last known location and, when there is one, clears
	 * countryCode so onSearch uses the domestic path and shows the current-location label. Without
	 * permission it asks with request code 102 and does the same on grant; a denial changes
	 * nothing.
	 */
	public void listenGPS(View v) {
		Log.i("AdvanceFilterSearchV2", "ListenGPS");

		if (!PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
			List<PermissionHelper.PermissionRequest> permissions = new ArrayList<PermissionHelper.PermissionRequest>();
			permissions.add(new PermissionHelper.PermissionRequest(this.getString(Strings.location_per_title),
					Manifest.permission.ACCESS_COARSE_LOCATION, this.getString(Strings.developer_request_gps_access),
					this.getString(Strings.developer_assist_gps_setting)));
			permissionHelper.requestPermissions(this, permissions, 102, new PermissionHelper.PermissionCallback() {
				@Override
				public void onGranted() {
					location = locationHelper.fetchLastLocation();
					if (location != null) {
						countryCode = null;
						addressField.setText(currentLocationLabel);
						addressField.setVisibility(View.VISIBLE);
						findViewById(Ids.citySpinner).setVisibility(View.GONE);
					}
				}

				@Override
				public void onDenied() {
				}
			});
		} else {
			location = locationHelper.fetchLastLocation();

			if (location != null) {
				countryCode = null;
				addressField.setText(AdvanceFilterSearchV2.currentLocationLabel);
				addressField.setVisibility(View.VISIBLE);
				findViewById(Ids.citySpinner).setVisibility(View.GONE);
			}
		}

		Log.i("AdvanceFilterSearchV2", "" + this.countryCode);
	}

	/**
	 * Starts the voice activity by class name with request code 0, and onActivityResult writes its
	 * "RETPARAM" result into the address field.
	 */
	public void listenVoice(View v) {
		Intent intent = new Intent();
		Analytics.trackEvent("01-Advanced Search", "Summary", "Voice input");
		intent.setClassName(this, "com.lorranix.android.util.VoiceRecognitionActivity");
		startActivityForResult(intent, 0);
	}

	/**
	 * Request 0 is the voice result and 250 is the address suggester; other codes are ignored. For
	 * the suggester, the suggestion's display text wins over the raw input, and when both are null
	 * the field is left unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Serializable obj;
		switch (requestCode) {
			case 0:
				if (resultCode == RESULT_OK)
				{

					obj = data.getSerializableExtra("RETPARAM");
					this.addressField.setText(obj != null ? obj.toString() : "");
				}
				break;
			case 250: // address suggester
				if (resultCode == RESULT_OK) {
					this.suggestedAddress = data.getParcelableExtra("suggestion_address");

					String addressString = data.getStringExtra("input_address");

					if (this.suggestedAddress != null)
						addressString = this.suggestedAddress.getDisplayText();

					if (addressString == null)
						return;

					addressField.setText(addressString);
				}
				break;
		}
	}

	public void onClear(View view)	{
		selectedParams = new HashMap<String, String>();
		refineParams = new HashMap<String, String>();
		ViewGroup parent = (ViewGroup)findViewById(Ids.screenArea);
		if (addressField != null)
			addressField.setText("");
		Object data = parent.getTag();
		if (data != null && data instanceof JSONObject)
			renderRefineOptions((JSONObject)data);
	}

	/**
	 * Loads the international settings once into the shared AppActivity.refineSettings, then opens
	 * the country picker with them.
	 */
	public void onCountryClick(View view) {
		// select country
		final SearchBase searcher = new SearchBase(this, 1, getString(Strings.loading_countries)) {
			@Override
			protected void performSearch() {
				showCountryPicker(AppActivity.refineSettings);
			}

			@Override
			protected void performLoad() {
				if (AppActivity.refineSettings == null) {
					AppActivity.refineSettings = searchService
							.getInternationalLocations(ProjectUtil.getSignatureAppId(AdvanceFilterSearchV2.this))
							.getRefineSettings();
				}
			}
		};
		searcher.start2();
	}

	/**
	 * Reads the Intent extras and preferences, creates the location and permission helpers, and
	 * takes the shared SearchApi instance before the first fetch. applicationType falls back to
	 * "FOR_SALE" when the service has none.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(LayoutIds.advanced_search_new_v2);


		Configuration config = getResources().getConfiguration();
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());

		// Set before any row is built, because address labels and comparisons use the localized
		// text.
		currentLocationLabel = getString(Strings.current_location);
		defaultView = ProjectUtil.getPrefInt(this, "default_view_new");

		defaultView = getIntent().getIntExtra("defaultView", defaultView);
		searchType = getIntent().getIntExtra("searchType", -1);
		searchParams = getIntent().getSerializableExtra("searchparams");
		Parcelable suggestionAddressTemp = getIntent().getParcelableExtra("suggestedAddress");

		if( suggestionAddressTemp instanceof Address ) {
			this.suggestedAddress = (Address)suggestionAddressTemp;
		}

		locationHelper = new GpsManager(((SAApplication)getApplication()).locationClient);
		searchService = SearchApi.peekInstance();

		permissionHelper = new PermissionHelper();

		String resultsPerPageStr = getString(Strings.results_per_page);
		try
		{
			resultsPerPage = Integer.parseInt(resultsPerPageStr);
		}
		catch (NumberFormatException e)
		{
			resultsPerPage = 10;
		}

		savedParams = getIntent().getSerializableExtra("searchparams");
		String jsonStr = ProjectUtil.getPrefString(this, "adv_search_defaults");
		if (jsonStr != null)
		{
			// The stored defaults are a JSON object of per-type maps, as written by onSearch. An
			// unparsable value leaves the empty map in place.
			Map<String, Map<String, String>> parsed = ProjectUtil.parseNestedJson(jsonStr);
			if (parsed != null)
				savedDefaults = parsed;
		}

		applicationType = searchService.getApplicationType();
		if (applicationType == null || applicationType.length() < 1)
			applicationType = "FOR_SALE";
		loadRefineOptions(applicationType);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		locationHelper = null;
		finish();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Logger.log("LOW MEMORY CALLED");
	}

	/**
	 * Stops location updates and drops the callback while the activity is paused. onResume
	 * registers it again.
	 */
	@Override
	public void onPause() {
		super.onPause();

		locationHelper.stopLocationUpdates();
		locationHelper.setLocationCallback(null);

	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();

		locationHelper.setLocationCallback(this);
		locationHelper.startLocationUpdates();
		// Refreshes the saved-address suggestions each time the activity comes back.
		setupAddressAutoComplete(addressField);
	}

	public void onSearch(View view) {
		  
		// Returns while the settings are still loading or after a failed load, since the progress
		// view stays visible in both cases.
		if (findViewById(Ids.progress).getVisibility() == View.VISIBLE)
			return;

		searchService.clearParams();

		Log.i("AdvanceFilterSearchV2", "" + this.countryCode);

		String locationStr = ProjectUtil.getTrimmedText(addressField);
		
		// Empty text is treated as a current-location search.
		if (locationStr.length() < 1)
			locationStr = currentLocationLabel;
		
		// For "Saved Search", refineParams keeps its location keys untouched.
		if (addressField != null && !"Saved Search".equalsIgnoreCase(locationStr)) {
			Object addressTag = addressField.getTag();
			if (addressTag instanceof JSONObject) {

				JSONObject jsonAddress = (JSONObject) addressTag;

				try {
					// preset the latitude longitude
					refineParams.remove("latitude");
					refineParams.remove("longitude");
					String name = jsonAddress.getString("@name");
					// In domestic mode the typed address is stored under the row's @name and any
					// country, province or city is dropped. A special label instead removes every
					// location key.
					if (this.countryCode == null || "US".equalsIgnoreCase(this.countryCode)) {
						if (locationStr != null && locationStr.length() > 0 && isAddressSearch(locationStr)) {
							refineParams.put(name, locationStr);
							refineParams.remove("province");
							refineParams.remove("city");
							refineParams.remove("country");
						} else {
							refineParams.remove("province");
							refineParams.remove("city");
							refineParams.remove("country");
							refineParams.remove(name);
						}
					}
				} catch (JSONException e) {
					Log.i("AdvanceFilterSearchV2", e.getMessage(), e);
				}
			}
		}

		// copy the changes from the refine options on advanced search
		selectedParams = new HashMap<String, String>(refineParams);

		// now save the parameters
		for (Map.Entry<String, String> entry : selectedParams.entrySet())
		{
			// Null values are skipped; for example, a province stored as null by initAddressField.
			// Each value is URL-encoded with the platform default charset and also reported to
			// analytics.
			if (entry.getValue() == null)
				continue;
			searchService.putParam(entry.getKey(), URLEncoder.encode(entry.getValue()));
			// A RecentPriceChange of "D" or "true" is replaced by the plain value "true" after the
			// encoded put.
			if (entry.getKey().equals("RecentPriceChange") && (entry.getValue().equals("D") || entry.getValue().equals("true"))) {
				searchService.putParam(entry.getKey(),"true");
			}
			Analytics.trackEvent("01-Advanced Search",
					entry.getKey(),	entry.getValue());
		}

		searchService.trackLead(applicationType);

		if (searchParams == null) { // only store as defaults when not started with search params
			// Defaults are stored per applicationType and read back by onCreate on the next
			// launch.
			savedDefaults.put(applicationType, selectedParams);
			JSONObject json = new JSONObject(savedDefaults);
			ProjectUtil.putStringPref(this, "adv_search_defaults", json.toString());
			Log.i("AdvanceFilterSearchV2", json.toString());
		}

        int newType;

		// A refined saved search starts search type 7 and skips the location checks below.
		if (searchType == 7 && "Saved Search".equalsIgnoreCase(locationStr)) {
			Analytics.trackEvent("01-Advanced Search", "Summary", "Refine Saved Search");
			ProjectUtil.startSearch(
					AdvanceFilterSearchV2.this,
					1,
					7, defaultView,
					resultsPerPage);
			return;
		} else if (currentLocationLabel.equalsIgnoreCase(locationStr) && addressField.getVisibility() == View.VISIBLE) {
			// Without permission, the search starts from onGranted with type 10, and this call
			// returns at once. A denial does nothing.
			if (!PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				List<PermissionHelper.PermissionRequest> permissions = new ArrayList<PermissionHelper.PermissionRequest>();
				permissions.add(new PermissionHelper.PermissionRequest(Manifest.permission.ACCESS_COARSE_LOCATION,
						getString(Strings.developer_request_gps_access), getString(Strings.developer_assist_gps_setting)));
				permissionHelper.requestPermissions(this, permissions, 102, new PermissionHelper.PermissionCallback() {
					@Override
					public void onGranted() {
						location = locationHelper.fetchLastLocation();

						if (location != null) {
							Analytics.trackEvent(
									"01-Advanced Search",
									"Summary",
									"Current Location Search/Refine");
							ProjectUtil.startSearch(AdvanceFilterSearchV2.this, 1,
									10, defaultView,
									resultsPerPage);
						}
					}

					@Override
					public void onDenied() {
					}
				});
				return;
			}

			location = locationHelper.fetchLastLocation();

			// With no location fix, the search is not started and no message is shown.
			if (location == null) {
				return;
			}
			Analytics.trackEvent("01-Advanced Search", "Summary", "Current Location Search/Refine");
			newType = 10;
		} else if ("Map Draw".equalsIgnoreCase(locationStr)	&& addressField.getVisibility() == View.VISIBLE) {
			Analytics.trackEvent("01-Advanced Search", "Summary", "Draw Refine");
			newType = 14;
		} else if ("Map Point".equalsIgnoreCase(locationStr) && addressField.getVisibility() == View.VISIBLE) {
			Analytics.trackEvent("01-Advanced Search", "Summary", "Point Refine");
			newType = 13;
		} else if ("Map Search".equalsIgnoreCase(locationStr) && addressField.getVisibility() == View.VISIBLE) {
			Analytics.trackEvent("01-Advanced Search", "Summary", "Map Search Refine");
			newType = 8;
		} else if (this.countryCode == null || "US".equalsIgnoreCase(this.countryCode)) {

			Analytics.trackEvent("01-Search By Country", "Where Used", "Advance Search");
			Analytics.trackEvent("01-Search By Country", "Selected Country ", "US");

			Analytics.trackEvent("01-Advanced Search", "Search Performed", "Single Line Entry");

			Analytics.trackEvent("01-Single line entry", "Where Used", "Advance Search");

				// The payload search runs only when the suggestion's trimmed display text equals
				// the field text. It passes the suggestion's query string through the static
				// DataProvider.extraParams and starts search type 18.
				if(suggestedAddress != null && suggestedAddress.getDisplayText() != null
						&& suggestedAddress.getDisplayText().trim().equals(locationStr)) {
					// have an address payload
					this.searchService.putParam("PayloadVersion", "3");
					DataProvider.extraParams = this.suggestedAddress.getQueryString();


					ProjectUtil.startAddressSearch(
							AdvanceFilterSearchV2.this,
							1,
							18, defaultView, this.resultsPerPage, this.suggestedAddress);
					return;
				}
				// Otherwise the typed text is sent as an encoded "address" parameter with search
				// type 2.
				this.searchService.putParam("address", URLEncoder.encode(locationStr));
					newType = 2;
		}	else {
				
				// International searches need a province when the country has a province list, and
				// always need a city. Each check shows an error and returns without searching.
				if (this.provinceStateName != null) {
					String param = selectedParams.get(this.provinceStateName);
					if (param == null || param.length() < 1) {
						ProjectUtil.showErrorDialog(
								getString(Strings.select_prov_city),
								AdvanceFilterSearchV2.this, false);
						return;
					}
				}
				
				String city = selectedParams.get("city");
				if (city == null || city.length() < 1) {
					ProjectUtil.showErrorDialog(
							getString(Strings.select_city),
							AdvanceFilterSearchV2.this, false);
					return;
				}
			
				Analytics.trackEvent("01-Search By Country",
						"Where Used", "Advance Search");
				Analytics.trackEvent("01-Search By Country",
						"Selected Country ", countryCode);
				// Pushes the values again, skipping RecentPriceChange, so its "true" override from
				// the first pass stays in place.
				for (Map.Entry<String, String> entry : selectedParams.entrySet()) {
					if (entry.getValue() == null || "RecentPriceChange".equals(entry.getKey()))
						continue;
					searchService.putParam(entry.getKey(),
							URLEncoder.encode(entry.getValue()));
				}
				Analytics.trackEvent("01-Advanced Search", "Summary", "International Search");
				newType = 3;
		}
				
		// Every branch that sets newType ends here with page 1.
		ProjectUtil.startSearch(
					AdvanceFilterSearchV2.this,
					1,
					newType, defaultView,
					resultsPerPage);
	}

	@Override
	public void onStart() {
		super.onStart();
        // Builds the Flurry agent on every start with a continue-session time of 1,800,000 ms,
        // then opens a session that onStop closes.
        new FlurryAgent.Builder().withContinueSessionMillis(1000 * 60 * 30).build(this, getString(Strings.flurry_key)); //interval 30 minutes
        FlurryAgent.onStartSession(this);

	}

	@Override
	public void onStop() {
		super.onStop();
		// end Flurry
        FlurryAgent.onEndSession(this);
	}
}
