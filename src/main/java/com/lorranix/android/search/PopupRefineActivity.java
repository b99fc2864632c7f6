/*
 * Shows a refine popup for one search menu item and turns the user's choices into a search.
 * onCreate reads the MenuItem from the intent and builds one shared option list (multi- or
 * single-select) plus an optional location bar from its RefineSettings. In international apps,
 * detectCountry and the country, province and city dialogs fill countryCode, provinceName and
 * cityName, with the country data cached in the static AppActivity.refineSettings. searchClick
 * then joins the chosen option values, puts them on the shared SearchApi and starts either an
 * address search or a device-location search, asking for location permission first when needed.
 * onResume registers this activity for location updates, whose first known location can start
 * country detection; onPause unregisters it.
 */
package com.lorranix.android.search;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.BaseActivity2;
import com.lorranix.android.Logger;
import com.lorranix.android.SAApplication;
import com.lorranix.android.addons.SAAddressSuggesterActivity;
import com.lorranix.android.model.AppConfig2;
import com.lorranix.android.model.DataProvider;
import com.lorranix.android.model.SearchApi;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.resources.AppResources.ColorIds;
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
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.ProvienceState;
import com.lorranix.android.xml.ProvinceStateList;
import com.lorranix.android.xml.RefineOption;
import com.lorranix.android.xml.RefineOptions;
import com.lorranix.android.xml.RefineSettings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PopupRefineActivity extends BaseActivity2 implements LocationCallback
{
	private static List<Object> pendingItems;
	/**
	 * Taken from the intent extra "data" in onCreate; its refine settings build the UI, and its
	 * parameters reset DataProvider.extraParams at the start of every search.
	 */
	private MenuItem menuItem;
	/**
	 * The localized "current location" text; when the address field holds exactly this text
	 * (ignoring case), searchClick searches around the device location instead of a typed address.
	 */
	private String currentLocationLabel;
	private SearchApi searchService;
	private AppConfig2 themeSettings;
	private int headerColor;
	private int highlightColor;
	/**
	 * Starts as GpsManager's static last location when the activity is constructed; later replaced
	 * by fetchLastLocation results and by onLocationChanged.
	 */
	private Location location = GpsManager.getLastLocation();
	/**
	 * Keeps the background country detection to one run per activity; it is set only after a run
	 * has actually started with a known location.
	 */
	private boolean countryDetectionStarted;
	PermissionHelper permissionHelper;
	/**
	 * Null or "US" makes searchClick take the US flow; any other code takes the international flow
	 * with country and city parameters.
	 */
	protected String countryCode;
	/**
	 * Holds the province list's name while no province is picked, and the chosen province's code
	 * once one is picked.
	 */
	protected String provinceName;
	/**
	 * Set only from a city pick in the city spinner or dialog; the "select city" placeholder never
	 * overwrites it.
	 */
	protected String cityName;
	/**
	 * Default view preference
	 */
	private int defaultView = -1;
	/**
	 * Created in onCreate before setupRefineOptions, because detectCountry, which that setup can
	 * call, uses it; set to null in onDestroy.
	 */
	private GpsManager locationProvider = null;
	/**
	 * Filled from the address suggester's result (request 250) and cleared by a voice result; when
	 * set, searchClick passes it to the address search instead of setting a city name.
	 */
	private Address suggestedAddress = null;
	/**
	 * Assigned in showCountries just before the country dialog is built, whose rows read it to
	 * convert their icon padding to pixels.
	 */
	private Resources resources;
	
	/**
	 * Load the flag in the bitmap
	 */
	private Bitmap loadFlagBitmap(String code) {
		Bitmap flagBitmap = null;
		AssetManager assetManager  = this.getAssets();
		InputStream is;
		try {
			is = assetManager.open("flags/"+ code);
			flagBitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return flagBitmap;
	}
	
	/**
	 * Builds the option value string sent as the search parameter. In multi-choice mode it joins
	 * the values of checked rows with commas in list order, so checked rows 0 and 2 with values
	 * "a" and "c" give "a,c", and no checked row gives "". In single-choice mode it reads the
	 * adapter's own selectedPosition rather than the list's checked position, so the list must use
	 * a RefineOptionAdapter.
	 */
	private String getSelectedValues(ListView listView)
	{
		int choiceMode = listView.getChoiceMode();
		int count = listView.getCount();
		StringBuilder sb = new StringBuilder();

		if (choiceMode == AbsListView.CHOICE_MODE_MULTIPLE)
		{
			SparseBooleanArray sp = listView.getCheckedItemPositions();

			ListAdapter adapter = listView.getAdapter();

			for (int i = 0; i < count; i++)
			{
				// Positions the user never touched are absent from the array and read as false.
				if (sp.get(i))
				{
					Object item = adapter.getItem(i);
					RefineOption option = (RefineOption) item;

					if (sb.length() > 0)
					{
						sb.append(",");
					}

					sb.append(option.getValue());
				}
			}
		}
		else
		{
			RefineOptionAdapter adapter = (RefineOptionAdapter) listView.getAdapter();
			Object item = adapter.getItem(adapter.selectedPosition);
			RefineOption option = (RefineOption) item;

			// getItem returns null for a position of -1 or out of range, which yields an empty
			// string and makes searchClick show the "select one" alert.
			sb.append(option != null ? option.getValue() : "");
		}

		return sb.toString();
	}

	/**
	 * Wires the search bar's country flag, voice, search and GPS buttons; it is called only from
	 * setupRefineOptions for a LOCATION option in an international app. The voice button is hidden
	 * when no speech recognizer exists and, while the address field is visible, whenever the field
	 * holds text.
	 */
	private void setupLocationViews(final ViewGroup searchBar)
	{
		final View voiceBtn = searchBar.findViewById(Ids.voiceReco);
		Button searchBtn = (Button) searchBar.findViewById(Ids.search);
		final EditText addressField = (EditText) searchBar.findViewById(Ids.addressField);
		View gpsLocator = searchBar.findViewById(Ids.GPSLocator);
		View countrySelect = searchBar.findViewById(Ids.countrySelect);
		// Boolean.parseBoolean gives false for a missing value or anything other than "true" in
		// any case, so the app counts as international only when the config says "true".
		boolean isInternationalAPP = Boolean.parseBoolean(ProjectUtil.appConfig.getValue("INTERNATIONAL_APP"));
		final boolean hasSpeechReco = ProjectUtil.hasSpeechRecognizer(this);

		if (isInternationalAPP)
			countrySelect.setVisibility(View.VISIBLE);
		else
			countrySelect.setVisibility(View.GONE);
		// Country detection runs on every setup; countryDetectionStarted still limits the actual search to
		// one run.
		detectCountry();

		if (hasSpeechReco)
		{
			voiceBtn.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					Logger.debug("Mic button Clicked");
					listenVoice(v);
				}
			});
		}
		else
		{
			voiceBtn.setVisibility(View.GONE);
		}

		searchBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onSearch(v);
			}

		});

		gpsLocator.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				PopupRefineActivity.this.onClick(v);
			}
		});

		TextWatcher textWatcher = new TextWatcher()
		{

			@Override
			public void afterTextChanged(Editable s)
			{

				// Only acts while the address field is shown; the international flow hides it, and
				// then the voice button stays as that flow set it.
				if (addressField.getVisibility() == View.VISIBLE)
				{

					if (s != null && s.length() >= 1)
						voiceBtn.setVisibility(View.GONE);
					else if (hasSpeechReco)
						voiceBtn.setVisibility(View.VISIBLE);
					addressField.requestFocus();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		};

		addressField.addTextChangedListener(textWatcher);
	}

	/**
	 * Sets the popup title and shows the search bar only when some option has input type LOCATION.
	 * Every MULTI-SELECT and SINGLE-SELECT option configures the same refinelist view, so when
	 * several are present the last one processed decides the list's tag, choice mode and adapter.
	 */
	private void setupRefineOptions(RefineSettings refineSettings)
	{

		TextView getTitleView = (TextView) findViewById(Ids.textTitle);
		getTitleView.setText(refineSettings.getTitle());

		findViewById(Ids.searchBar).setVisibility(View.GONE);

		for (RefineOptions refineOptions : refineSettings.getRefineOptions())
		{

			if ("LOCATION".equalsIgnoreCase(refineOptions.getInputType()))
			{
				findViewById(Ids.searchBar).setVisibility(View.VISIBLE);

				findViewById(Ids.GPSLocator).setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						PopupRefineActivity.this.onClick(v);
					}
				});

				// Country selection and location wiring happen only for international apps;
				// otherwise the GPS button is the only location control wired here.
				boolean isInternationalAPP = Boolean.parseBoolean(ProjectUtil.appConfig.getValue("INTERNATIONAL_APP"));

				if (isInternationalAPP)
				{
					findViewById(Ids.countrySelect).setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							onCountryClick(v);
						}
					});

					ViewGroup searchBar = (ViewGroup) findViewById(Ids.searchBar);
					setupLocationViews(searchBar);
				}
			}
			else if ("MULTI-SELECT".equalsIgnoreCase(refineOptions.getInputType()))
			{
				TextView getHeaderView = (TextView) findViewById(Ids.selectionHeader);
				getHeaderView.setText(refineOptions.getLabel());

				ListView refineList = (ListView) findViewById(Ids.refinelist);
				// searchClick reads this tag as the search parameter name for the selected values.
				refineList.setTag(refineOptions.getName());
				refineList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
				// A cache color hint of 0 is transparent, so scrolled rows keep the background
				// behind the list.
				refineList.setCacheColorHint(0);

				RefineOptionAdapter adapter = new RefineOptionAdapter(PopupRefineActivity.this, refineOptions, android.R.layout.simple_list_item_multiple_choice);
				refineList.setAdapter(adapter);
			}
			else if ("SINGLE-SELECT".equalsIgnoreCase(refineOptions.getInputType()))
			{
				TextView getHeaderView = (TextView) findViewById(Ids.selectionHeader);
				getHeaderView.setText(refineOptions.getLabel());

				final ListView refineList = (ListView) findViewById(Ids.refinelist);
				refineList.setTag(refineOptions.getName());
				refineList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
				refineList.setCacheColorHint(0);

				final RefineOptionAdapter adapter = new RefineOptionAdapter(PopupRefineActivity.this, refineOptions, android.R.layout.simple_list_item_single_choice);
				// Selecting row 0 both in the adapter and in the list keeps the value searchClick
				// reads and the visible check mark in step from the start.
				adapter.select(0);
				refineList.setAdapter(adapter);
				refineList.setItemChecked(0, true);

				refineList.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{

					@Override
					public void onItemClick(AdapterView<?> parente, View v, int position, long id)
					{
						// The list updates its own check mark in single-choice mode; this keeps
						// the adapter's selectedPosition, which getSelectedValues uses, matching
						// it.
						adapter.select(position);
					}
				});
			}
		}
	}

	/**
	 * Popup the city to select
	 */
	private void showCityDialog( List<String> cities, boolean onclick)
	{	
		// Returns at once for a null list. A "select city" placeholder is put at index 0, and one
		// adapter is shared by the dialog list and the city spinner, so a position picked in the
		// dialog selects the same entry in the spinner even after filtering. With onclick false
		// the spinner is still given the city adapter and tag, but no dialog is shown.
		if(cities == null)
			return;	
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		View view = View.inflate(this, LayoutIds.city_list_dialague, null);
		ListView list = (ListView) view.findViewById(Ids.list);
		((TextView) view.findViewById(Ids.searchBox)).setHintTextColor(themeSettings.getTextColor());
		view.findViewById(Ids.titleLayout).setBackgroundColor(0xFF9E9E9E);
		((TextView) view.findViewById(Ids.title)).setTextColor(themeSettings.getTitleColor());
		((TextView) view.findViewById(Ids.title)).setTypeface(null, Typeface.BOLD);

		// Copying keeps the placeholder out of the caller's list, which is also stored as the
		// spinner's tag below.
		List<String> cityItems = new ArrayList<String>(cities);
		cityItems.add(0,getString(AppResources.Strings.select_city));

		final CityAdapter adapter = new CityAdapter(this, cityItems);

		EditText editText = (EditText) view.findViewById(Ids.searchBox);
		editText.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// The query is uppercased before it reaches the CityAdapter's filter; filtering
				// the shared adapter also changes what the spinner lists.
				adapter.getFilter().filter(s.toString().toUpperCase());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});

		editText.setSingleLine();
		editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

		final Spinner citySpinner = (Spinner) findViewById(Ids.citySpinner);

		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(Strings.cancel_str, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Cancel only re-enables the spinner; cityName keeps its earlier value.
				citySpinner.setEnabled(true);
			}
		});

		citySpinner.setAdapter(adapter);
		// The tag is the list without the placeholder; SpinnerTouchListener sees it as a List and
		// reopens this dialog on touch.
		citySpinner.setTag(cities);
		citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View arg1, int position, long arg3)
			{
				citySpinner.setSelection(position);
				String item = citySpinner.getSelectedItem().toString();
				// Choosing the placeholder leaves cityName unchanged rather than storing the
				// prompt text.
				if (!getString(AppResources.Strings.select_city).equals(item))
				{
					cityName = citySpinner.getSelectedItem().toString();
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{

			}

		});
		list.setAdapter(adapter);

		builder.setView(view);
		final AlertDialog dialog = builder.create();

		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
			{
				// The dialog is closed first, then the same position is applied to the spinner,
				// which shares the adapter and so shows the picked city.
				dialog.dismiss();

				citySpinner.setSelection(position);
				String item = citySpinner.getSelectedItem().toString();
				if (!getString(AppResources.Strings.select_city).equals(item))
				{
					cityName = citySpinner.getSelectedItem().toString();
				}
			}
		});

		if (onclick)
		{
			dialog.show();
			// Clearing these window flags lets the dialog's search box take focus and input, and
			// the soft keyboard is then asked to appear.
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}

	/**
	 * Uses the cached international settings to pick the country list whose application type is
	 * FOR_SALE, falling back to the first list. It returns without showing anything when the
	 * cache, the lists or their countries are missing, and otherwise installs the touch listener
	 * on the city spinner and opens the country dialog.
	 */
	private void showCountries()
	{
		resources = getResources();
		if(AppActivity.refineSettings != null)
		{
			List<CountryList> countryList = AppActivity.refineSettings.getCountryList();
			CountryList selectedCountry = null;
			if(countryList != null && countryList.size() > 0)
			{
				selectedCountry = countryList.get(0);
			}
			
			if(countryList != null)
			{
				for(CountryList item: countryList)
				{
					// Matched ignoring case, and the first match wins because of the break.
					if("FOR_SALE".equalsIgnoreCase(item.getApplicationType()))
					{
						selectedCountry = item;
						break;
					}
				}
			}
			List<Country> countries = selectedCountry !=null?selectedCountry.getCountryList():null;
			if(countries == null)
				return;
			
			findViewById(Ids.citySpinner).setOnTouchListener(new SpinnerTouchListener());
			
			showCountryDialog(getString(AppResources.Strings.select_str) + " " + selectedCountry.getLabel(), countries, true);
		}
	}
	
	/**
	 * Opens the country picker. When the shared AppActivity.refineSettings cache is empty, a
	 * SearchBase job is started whose performLoad fills the cache from the search service and
	 * whose performSearch shows the countries; with the cache already filled the countries are
	 * shown directly. The view argument is unused, so touch handling passes null.
	 */
	private void onCountryClick(View v)
	{
		SearchBase searchCountryBase = new SearchBase(this, 1, getString(Strings.loading_countries))
		{

			@Override
			protected void performSearch()
			{
				showCountries();
			}

			@Override
			protected void performLoad()
			{
				if(AppActivity.refineSettings == null)
				{
					AppActivity.refineSettings = searchService.getInternationalLocations(ProjectUtil.getSignatureAppId(PopupRefineActivity.this)).getRefineSettings();
				}
			}
		};
		
		if(AppActivity.refineSettings == null)
		{
			searchCountryBase.start2();
		}
		else
		{
			showCountries();
		}
	}
	
	/**
	 * Runs only for international apps. It refreshes the location when permission is held, then
	 * starts a background job at most once and only with a known location. The job's load step
	 * gets a country code from the location and, for any code other than US, loads the
	 * international settings into the shared cache. Its second step resolves a country and, unless
	 * that country is US, shows its flag, hides the address field and voice button, and readies
	 * the city spinner.
	 */
	public void detectCountry()
	{
		boolean isInternationalAPP = Boolean.parseBoolean(ProjectUtil.appConfig.getValue("INTERNATIONAL_APP"));
		if(isInternationalAPP)
		{			
			SearchBase searchBase = new SearchBase(PopupRefineActivity.this, 2, "", false)
			{
				@Override
				protected void performSearch()
				{
					if(AppActivity.refineSettings != null)
					{
						List<CountryList> countryList = AppActivity.refineSettings.getCountryList();
						CountryList selectedCountry = null;
						if(countryList != null && countryList.size() > 0)
						{
							selectedCountry = countryList.get(0);
						}
						
						if(countryList != null)
						{
							for(CountryList item: countryList)
							{
								// Picks the same country list as showCountries: the first one
								// marked FOR_SALE, else the first list.
								if("FOR_SALE".equalsIgnoreCase(item.getApplicationType()))
								{
									selectedCountry = item;
									break;
								}
							}
						}
						Country country = null;
						// The country is chosen by fallbacks: the detected code, then the list's
						// default country, then its first country. A detected "CA" missing from
						// the list therefore gives the default country, or the first one when
						// there is no default.
						if(countryCode != null && selectedCountry !=null)
						{
							country = selectedCountry.getCountryByCode(countryCode);
						}
						
						if(country == null && selectedCountry != null)
						{
							// Check for default country
							country = selectedCountry.getDefaultCountry();
						}
							
						if(country == null)
						{
							List<Country> countries = selectedCountry !=null?selectedCountry.getCountryList():null;
							country = (countries != null && countries.size() > 0)?countries.get(0):null;
						}
							
						// If US then follow default flow
						if(country != null && !"US".equalsIgnoreCase(country.getCode()))
						{
							// countryCode is overwritten with the resolved country's code, so a
							// fallback country rather than the detected one drives searchClick
							// afterwards.
							countryCode = country.getCode(); 
							ImageView countryView = (ImageView) findViewById(Ids.countrySelect);
							String fileName = countryCode + ".png";
							Bitmap bitmap = loadFlagBitmap(fileName.toLowerCase());
							if(bitmap != null)
							{									
								// The flag is scaled to a square whose side is
								// ProjectUtil.scaleToDensity(60) pixels.
								Bitmap scaledBitmap = Bitmap.createScaledBitmap (bitmap, ProjectUtil.scaleToDensity(60.0F), ProjectUtil.scaleToDensity(60.0F), true);
								countryView.setImageBitmap(scaledBitmap);
								countryView.setVisibility(View.VISIBLE);
							}
							else
							{
								// INVISIBLE rather than GONE keeps the flag's space in the search
								// bar layout.
								countryView.setVisibility(View.INVISIBLE);
							}
							
							// Hide the address fields and voice history button
							findViewById(Ids.addressField).setVisibility(View.GONE);
							
							 Spinner citySpinner = (Spinner) findViewById(Ids.citySpinner);
							 
                             // A one-item adapter shows a "tap to select province or city" prompt
                             // until the province or city dialog replaces it.
                             ArrayAdapter<String> adapter = new ArrayAdapter<String>(PopupRefineActivity.this, LayoutIds.simple_text_item,
                                             new String[] { getString(Strings.tap_select_province_city) });
                             citySpinner.setAdapter(adapter);
                             
                             citySpinner.setVisibility(View.VISIBLE);
                             citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                             {

                                             @Override
                                             public void onItemSelected(AdapterView<?> parent, View v, int pos, long id)
                                             {
                                            	 // The spinner's first child is its displayed
                                            	 // selection view; it is recolored black whenever an
                                            	 // item is selected.
                                            	 TextView getSelectedText = (TextView) parent.getChildAt(0);
                                            	 if (getSelectedText != null)
                                            	 {
                                            		 getSelectedText.setTextColor(Color.BLACK);
                                            	 }
                                             }

                                             @Override
                                             public void onNothingSelected(AdapterView<?> arg0)
                                             {
                                             }
                             });
							 citySpinner.setSelection(0);
							 
							 // Provinces take precedence over cities; the spinner's tag records
							 // which one applies so the touch listener opens the right dialog.
							 ProvinceStateList provinceStates = country.getProvinceStateList();
							 List<String> cityList = country.getCityList();
							 if(provinceStates != null  && provinceStates.getProvienceList().size() > 0)
							 {
								 provinceName = provinceStates.getName();
								 // With showDialog false this builds the province dialog without
								 // showing it; touching the spinner later calls it again with
								 // true.
								 showProvinceDialog(provinceStates, false);
								 citySpinner.setVisibility(View.VISIBLE);
								 citySpinner.setTag(provinceStates);
							 }
							 else if(cityList != null && cityList.size() > 0)
							 {
								 // With onclick false the city dialog is not shown, but the
								 // spinner's prompt adapter is replaced by the city list with its
								 // placeholder.
								 showCityDialog(cityList, false);
								 citySpinner.setVisibility(View.VISIBLE);
								 citySpinner.setTag(cityList);
							 }
							 
							 citySpinner.setOnTouchListener(new SpinnerTouchListener());

							 findViewById(Ids.voiceReco).setVisibility(View.GONE);
						}
						
					}
				}
	
				@Override
				protected void performLoad()
				{
					// Runs in the background job's load step, before its second step reads
					// countryCode and the cache.
					countryCode = ProjectUtil.getCountryCode2(PopupRefineActivity.this, location);
					if(countryCode != null && !"US".equalsIgnoreCase(countryCode))
					{
						// Only non-US codes fetch international locations; for US or a null code
						// the cache keeps its earlier value.
						AppActivity.refineSettings = searchService.getInternationalLocations(ProjectUtil.getSignatureAppId(PopupRefineActivity.this)).getRefineSettings();
					}
				}
			};
			
			// locationProvider must already exist here, which onCreate ensures by creating it
			// before setupRefineOptions.
			if (PermissionHelper.hasPermission(PopupRefineActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION))
			{
				// Fetch Latest Location
				location = locationProvider.fetchLastLocation();
			}
			// Start search

			if (location != null && !countryDetectionStarted)
			{
				// The flag is set only after a real start, so a call without a location leaves
				// detection open for onLocationChanged to retry.
				searchBase.start2();
				countryDetectionStarted = true;
			}			
		}
	}
	
	/**
	 * Receives updates once onResume registers this activity; the first non-null location starts
	 * country detection if it has not run yet.
	 */
	@Override
	public void onLocationChanged(Location location)
	{
		this.location = location;

		// Once a location is known, try to detect the country if not started
		if (this.location != null && !countryDetectionStarted)
		{
			detectCountry();
		}
	}

	/**
	 * Replaces the spinner's own dropdown with the matching dialog. On ACTION_DOWN the spinner's
	 * tag decides: a ProvinceStateList opens the province dialog, a List of cities opens the city
	 * dialog, and no tag opens the country picker; these cases return true so the spinner does not
	 * open its dropdown. Other actions, and other tag types, which are only logged, return false.
	 */
	public class SpinnerTouchListener implements View.OnTouchListener
	{

		@Override
		public boolean onTouch(View spinner, MotionEvent eventa)
		{

			if (eventa.getAction() == MotionEvent.ACTION_DOWN)
			{
				Object tag = spinner.getTag();
				if (tag instanceof ProvinceStateList)
				{
					showProvinceDialog((ProvinceStateList) tag, true);
					return true;
				}
				else if (tag instanceof List)
				{
					@SuppressWarnings("unchecked")
					List<String> cityList = (List<String>) tag;
					showCityDialog(cityList,true);
					return true;
				}
				else if (tag == null)
				{
					onCountryClick(null);
					return true;
				}
				else
				{
					Log.i("PopupRefineActivity", "Un expected Data "+tag);
				}
			}
			return false;
		}
	}
	
	/**
	 * A null list clears the city spinner's adapter and returns. Cancel re-enables the spinner and
	 * resets it to a single "select province" entry. Picking a province stores its code in
	 * provinceName and opens that province's city dialog with the same showDialog flag. The dialog
	 * is shown only when showDialog is true.
	 */
	protected void showProvinceDialog(ProvinceStateList provinceList, final boolean showDialog)
	{
		if(provinceList == null)
		{
			Spinner citySpinner = (Spinner) findViewById(Ids.citySpinner);
			citySpinner.setAdapter(null);
			return;
		}


        AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
        builder.setTitle(getString(AppResources.Strings.select_str) + " " + provinceList.getLabel());
        
        final Spinner citySpinner = (Spinner) findViewById(Ids.citySpinner);

        builder.setInverseBackgroundForced(true);
        builder.setNegativeButton(Strings.cancel_str, new DialogInterface.OnClickListener()
        {
                        public void onClick(DialogInterface dialog, int which)
                        {
                                        citySpinner.setEnabled(true);
                 		            	 List<String> cities = new ArrayList<String>();
                        				 cities.add(getString(AppResources.Strings.select_province));
                        				 
                        				 CityAdapter adapter = new CityAdapter(PopupRefineActivity.this, cities);                       				 
                        				 citySpinner.setAdapter(adapter);
                        }
        });
        
        final List<ProvienceState> provienceList = provinceList.getProvienceList();
        
        final ArrayAdapter<ProvienceState> adapter = new ArrayAdapter<ProvienceState>(this, android.R.layout.select_dialog_item, android.R.id.text1, provienceList)
		{

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View adapterView = super.getView(position, convertView, parent);
				TextView cityText = (TextView) adapterView.findViewById(android.R.id.text1);
				// The row text is replaced with the province name because ArrayAdapter would
				// otherwise show each item's toString().
				cityText.setText(provienceList.get(position).getName());

				return adapterView;
			}
		};
        
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int position) {
		    	// From here provinceName holds the picked province's code rather than the list's
		    	// name.
		    	provinceName = provienceList.get(position).getCode();
		        dialog.dismiss();
		        showCityDialog(provienceList.get(position).getCityList(),showDialog);            
		    }
		});
        
		if(showDialog)
		{
			AlertDialog dialog = builder.create();
	        dialog.show();
		}
	}
	
	/**
	 * Lists the countries with their flags and handles a pick. The picked country's code becomes
	 * countryCode and its flag, 80 scaled units square, replaces the selector image. Any code
	 * other than exactly "US" (the compare is case-sensitive) hides the address field and voice
	 * button and readies the province or city picker; "US" restores the address field and voice
	 * button and hides the city spinner.
	 */
	public void showCountryDialog(String label,final List<Country> countries, final boolean showDialog)
	{
        
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
        builder.setTitle(label);
        builder.setInverseBackgroundForced(true);
        builder.setNegativeButton(Strings.cancel_str, null);
        
        final ArrayAdapter<Country> adapter = new ArrayAdapter<Country>(this, android.R.layout.select_dialog_item, android.R.id.text1, countries)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View adapterView = super.getView(position, convertView, parent);
				TextView countryText = (TextView) adapterView.findViewById(android.R.id.text1);
				// Rows show the country name, with the flag as a left drawable when its asset
				// exists.
				countryText.setText(countries.get(position).getName());
									
				String fileName = countries.get(position).getCode() + ".png";
				Bitmap bitmap = loadFlagBitmap(fileName.toLowerCase());
	
				if(bitmap != null)
				{
					Drawable mIcon = new BitmapDrawable(PopupRefineActivity.this.getResources(), bitmap);
					mIcon.setBounds(0, 0, ProjectUtil.scaleToDensity(60.0F), ProjectUtil.scaleToDensity(60.0F));
					countryText.setCompoundDrawables(mIcon, null, null, null);
				}
				else
				{
					// Rows are recycled, so the drawable is cleared explicitly when a country has
					// no flag; otherwise an earlier row's flag could remain.
					countryText.setCompoundDrawables(null, null, null, null);
				}
	
				// Calculate padding programatically
	
				countryText.setCompoundDrawablePadding((int) (25 * resources.getDisplayMetrics().density + 0.5f));
				return adapterView;
			}
		};
	        builder.setAdapter(adapter, new DialogInterface.OnClickListener()
			{
	        	public void onClick(DialogInterface dialog, int which)
				{	        		 	        		
				 	countryCode = countries.get(which).getCode();
				 	ImageView countryView = (ImageView) findViewById(Ids.countrySelect);
					String fileName = countries.get(which).getCode() + ".png";
					Bitmap bitmap = loadFlagBitmap(fileName.toLowerCase());
					if(bitmap != null)
					{									
						Bitmap scaledBitmap = Bitmap.createScaledBitmap (bitmap, ProjectUtil.scaleToDensity(80.0F), ProjectUtil.scaleToDensity(80.0F), true);
						countryView.setImageBitmap(scaledBitmap);
						countryView.setVisibility(View.VISIBLE);
					}
					else
					{
						countryView.setVisibility(View.INVISIBLE);
					}
					
					dialog.dismiss();
					
					if(countryCode != null && !"US".equals(countryCode))
					{					 
						// Hide the address fields and voice history button
						findViewById(Ids.voiceReco).setVisibility(View.GONE);
						findViewById(Ids.addressField).setVisibility(View.GONE);
												
						ProvinceStateList provinceStates = countries.get(which).getProvinceStateList();
						List<String> cityList = countries.get(which).getCityList();
						if(provinceStates != null  && provinceStates.getProvienceList().size() > 0)
						{
							provinceName = provinceStates.getName();
							// When reached from showCountries, showDialog is true, so the province
							// dialog opens right after the country pick.
							showProvinceDialog(provinceStates, showDialog);
							View citySpinner = findViewById(Ids.citySpinner);
							citySpinner.setVisibility(View.VISIBLE);
							citySpinner.setTag(countries.get(which).getProvinceStateList());
						}
						else if(cityList != null && cityList.size() > 0)
						{
							showCityDialog(cityList,showDialog);
							View citySpinner = findViewById(Ids.citySpinner);
							citySpinner.setVisibility(View.VISIBLE);
							citySpinner.setTag(cityList);
						}
					}
					else
					{
						TextView addressField = (TextView) findViewById(Ids.addressField);
						// Emptying the field makes its text watcher show the GPS locator again in
						// place of the clear button.
						addressField.setText("");
						addressField.setVisibility(View.VISIBLE);
						
						findViewById(Ids.citySpinner).setVisibility(View.GONE);
						findViewById(Ids.voiceReco).setVisibility(View.VISIBLE);
					}
				}
	        });        
	        builder.create().show();
	}
	
	/**
	 * Clearing the text also triggers onCreate's text watcher, which hides the clear button and
	 * shows the GPS locator.
	 */
	public void clearAddress(View v)
	{	 
		TextView addressField = (TextView) findViewById(Ids.addressField);
		addressField.setText("");
	}

	/**
	 * Starts the voice recognition screen by class name with request code 0; its answer arrives in
	 * onActivityResult.
	 */
	public void listenVoice(View v)
	{
		Intent intent = new Intent();
		intent.setClassName(this, "com.lorranix.android.util.VoiceRecognitionActivity");
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 0 && resultCode == Activity.RESULT_OK)
		{
			com.lorranix.android.xml.Address adrs = (com.lorranix.android.xml.Address) data.getSerializableExtra("RETPARAM");
			suggestedAddress = null;
			EditText addrTxt = (EditText) findViewById(Ids.addressField);
			addrTxt.setText(adrs.getDisplayAddress());
			
			Analytics.trackEvent("01-Single line entry", "What was Used", "Voice");
		}
		else if (requestCode == 250 &&resultCode == RESULT_OK)
		{
			suggestedAddress = (Address) data.getParcelableExtra("suggestion_address");
			String inputAddress = data.getStringExtra("input_address");
			
			if(suggestedAddress != null)
			{
				inputAddress = suggestedAddress.getDisplayText();
			}
			
			if(inputAddress != null)
			{				
				EditText addressField = (EditText) findViewById(Ids.addressField);
				addressField.setText(inputAddress);
			}
		}
	}
	
	/**
	 * Handles the layout's button clicks by view id. The GPS locator refreshes the location,
	 * asking for coarse location permission first when needed, and puts the current-location label
	 * in the address field, which makes searchClick search by device location. A denied permission
	 * leaves the field unchanged.
	 */
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == Ids.close)
		{
			finish();
		}
		else if (id == Ids.searchbtn)
		{
			searchClick(v);
		}
		else if (id == Ids.GPSLocator)
		{
			if (!PermissionHelper.hasPermission(PopupRefineActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION))
		    {
				List<PermissionHelper.PermissionRequest> permissions = new ArrayList<PermissionHelper.PermissionRequest>();
				permissions.add(new PermissionHelper.PermissionRequest(getString(Strings.location_per_title), Manifest.permission.ACCESS_COARSE_LOCATION,
						getString(Strings.developer_request_gps_access), getString(Strings.developer_assist_gps_setting)));

				// Request code 102 matches the permission requests made in searchClick; only the
				// granted callback acts.
				permissionHelper.requestPermissions(this, permissions, 102, new PermissionHelper.PermissionCallback()
				{
					@Override
					public void onGranted()
					{
						location = locationProvider.fetchLastLocation();

						if (location != null)
						{
							EditText addressField = (EditText) findViewById(Ids.addressField);
							addressField.setText(currentLocationLabel);
						}					
					}
					
					@Override
					public void onDenied()
					{
	
					}
				});		

		    }
			else
			{
				location = locationProvider.fetchLastLocation();

				if (location != null)
				{
					EditText addressField = (EditText) findViewById(Ids.addressField);
					addressField.setText(currentLocationLabel);
				}
			}
		}
	}

	/**
	 * The order of setup matters: the no-title feature is requested before setContentView, as
	 * Android requires. The method returns early when ProjectUtil.restartLoginIfKilled reports a
	 * restart, before any service or view setup. locationProvider is created before
	 * setupRefineOptions because country detection uses it. The intent must carry a MenuItem under
	 * "data", since its refine settings are read at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Hide the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Configuration config = getResources().getConfiguration();
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());

		currentLocationLabel = getString(Strings.current_location);
		// Do not proceed if app kill by back button.
		if (ProjectUtil.restartLoginIfKilled(this))
			return;



		searchService = SearchApi.peekInstance();
		themeSettings = SearchApi.getAppConfig();
		permissionHelper = new PermissionHelper();
		

		locationProvider = new GpsManager(((SAApplication) getApplication()).locationClient);

		headerColor = (themeSettings != null) ? themeSettings.getHeaderColor() : getResources().getColor(ColorIds.app_header_background);
		// Color.parseColor throws IllegalArgumentException for a highlight color string it cannot
		// parse.
		highlightColor = (themeSettings != null) ? Color.parseColor(themeSettings.getBrandingInfo().getHighlightedColor()) : getResources().getColor(ColorIds.app_text_color);

		setContentView(LayoutIds.menu_refine_src);

		Button close = (Button) findViewById(Ids.close);
		Button searchButton = (Button) findViewById(Ids.searchbtn);

		// Without theme settings the layout's own colors stay in place.
		if (themeSettings != null)
		{
			findViewById(Ids.selectionHeader).setBackgroundColor(themeSettings.getHeaderColor());

			close.setBackgroundColor(themeSettings.getHeaderColor());
			close.setTextColor(themeSettings.getHeaderTextColor());

			searchButton.setBackgroundColor(themeSettings.getHeaderColor());
			searchButton.setTextColor(themeSettings.getHeaderTextColor());

			TextView getTitleTextView = (TextView) findViewById(Ids.textTitle);
			getTitleTextView.setTextColor(themeSettings.getTitleColor());
		}

		Intent intent = getIntent();

		menuItem = (MenuItem) intent.getSerializableExtra("data");
		
		setupRefineOptions(menuItem.getRefineSettings());

		EditText editText = (EditText) findViewById(Ids.addressField);
		editText.setTextColor(Color.BLACK);
		editText.setHintTextColor(Color.GRAY);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Either the Enter key or the keyboard's search action starts the search;
				// returning false still lets the editor handle the event itself.
				boolean enterPressed = (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
				if (enterPressed || actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					searchClick(null);
				}

				return false;
			}

		});
		
		// Tapping the address field opens the address suggester with request code 250, whose
		// result onActivityResult writes back into the field.
		editText.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(PopupRefineActivity.this, SAAddressSuggesterActivity.class);
				PopupRefineActivity.this.startActivityForResult(intent, 250);			
			}
		});
		
		editText.addTextChangedListener(new TextWatcher() {

		    public void afterTextChanged(Editable s) {
		        // Any text swaps the GPS locator for the clear button, and empty text swaps them
		        // back.
		        if(s.length() > 0){
		        	findViewById(Ids.ClearAddr).setVisibility(View.VISIBLE);
		        	findViewById(Ids.GPSLocator).setVisibility(View.GONE);
		        }else {
		        	findViewById(Ids.ClearAddr).setVisibility(View.GONE);
		        	findViewById(Ids.GPSLocator).setVisibility(View.VISIBLE);
		        }
		    }

		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }

		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    }
		});

		boolean isInternationalAPP = Boolean.parseBoolean(ProjectUtil.appConfig.getValue("INTERNATIONAL_APP"));
		View countrySelect = findViewById(Ids.countrySelect);
		if (isInternationalAPP)
			countrySelect.setVisibility(View.VISIBLE);
		else
			countrySelect.setVisibility(View.GONE);
   	
	}

	/**
	 * Drops the location provider after the superclass teardown; onPause has already stopped its
	 * updates and cleared its callback.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		finish();
		locationProvider = null;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		Logger.info("LOW MEMORY CALLED");
	}

	/**
	 * Mirrors onResume, so no location callback reaches a paused activity.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		// Stop the location updates
		locationProvider.stopLocationUpdates();
		// Reset the location callback so we don't continue to get the callbacks
		// that would be returned following a pause.
		locationProvider.setLocationCallback(null);
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
	}

	/**
	 * The default view preference is reread on each resume so later searches use its current
	 * value; location updates are then registered and started.
	 */
	@Override
	public void onResume()
	{
		defaultView = ProjectUtil.getPrefInt(this, "default_view_new");
		super.onResume();
		// Register ourselves to receive the location updates
		locationProvider.setLocationCallback(this);
		// Now start the updates
		locationProvider.startLocationUpdates();
		
	}

	public void onSearch(View view)
	{
		searchClick(view);
	}

	/**
	 * 1800000 ms is 30 minutes, the gap within which Flurry continues the same session; onStop
	 * ends the session.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		// Start the analytics session
		new FlurryAgent.Builder().withContinueSessionMillis(1800000L).build(this, getString(Strings.flurry_key));
		FlurryAgent.onStartSession(this);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Close the analytics
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Resets the extra parameters from the menu item, joins the selected option values, and names
	 * them by the list's tag. An empty selection shows an alert instead of searching. The US flow
	 * (countryCode null or "US") treats an empty address as the current-location label and then
	 * runs either an address search or a device-location search. The international flow sends
	 * country and city parameters, or searches around the device location when the field holds the
	 * label. Location searches ask for permission first and run only if a location can be fetched.
	 */
	public void searchClick(View view)
	{
		Analytics.trackEvent("01-Single line entry", "Where Used", "01- Popup Refine");
		// Each search starts from the menu item's own parameters, not an earlier search's.
		DataProvider.extraParams = menuItem.getParameters();

		EditText addressFiled = (EditText) findViewById(Ids.addressField);

		ListView listview = (ListView) findViewById(Ids.refinelist);
		String values = getSelectedValues(listview);
		Map<String, String> paramMapping = new HashMap<String, String>()
		{
			{
				put("openHouses", "OpenHouses");
			}
		};

		// The tag set by setupRefineOptions is the parameter name; "openHouses" is renamed to
		// "OpenHouses" and any other name passes through unchanged.
		String paramName = (String) listview.getTag();
		String mapping = paramMapping.get(paramName);

		if (mapping != null)
		{
			paramName = mapping; // map the old name to new name
		}

		String addressVal = ProjectUtil.getTrimmedText(addressFiled);

		// Check whether the search bar is visible or not.
		if (findViewById(Ids.searchBar).getVisibility() != View.VISIBLE)
		{
			addressVal = currentLocationLabel;
		}
		
		if (values.length() > 0 )
		{
			// A null countryCode, as in non-international apps or before detection, counts as the
			// US flow.
			boolean isUSFlow = "US".equals(countryCode) || countryCode == null; 
			if(isUSFlow)
			{
				// 0. Adjust the label if the address is empty
				if(addressVal == null || addressVal.length() < 1)
					addressVal = currentLocationLabel;				
				
				Analytics.trackEvent("01- Popup Refine", "Menu Items",  "Single Line Entry");
				searchService.trackLead("FOR_SALE");
			
				if (values.length() > 0)
				{
					searchService.putParam(paramName, values);
				}
				// 1. Check if address field is contains current location text.
				if (!currentLocationLabel.equalsIgnoreCase(addressVal))
				{
					// Without a suggestion the typed text is sent as the city name; with one, the
					// suggestion alone is passed to startAddressSearch.
					if(suggestedAddress == null)
					{
						searchService.setCityName(addressVal);
					}
					
					// 2. Search by the entered address
					ProjectUtil.startAddressSearch(this, 1, 2, defaultView, -1, suggestedAddress);					
				}
				else
				{
					// 3. If location permission is granted
					if (PermissionHelper.hasPermission(PopupRefineActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						// 4. Fetch Latest Location
						this.location = locationProvider.fetchLastLocation();
						
						// 5. Check again location exists or not
						if (location != null)
						{
							// 6. Remove key from existing searchType.
							searchService.removeParam("address");
							ProjectUtil.startSearch(this, 1, 0, defaultView);
						}
					}					
					else
					{
			            // The same location search runs in the granted callback; a denial starts
			            // no search.
			            List<PermissionHelper.PermissionRequest> permissions = new ArrayList<PermissionHelper.PermissionRequest>();
			            permissions.add(new PermissionHelper.PermissionRequest(getString(Strings.location_per_title), Manifest.permission.ACCESS_COARSE_LOCATION,
			                            getString(Strings.developer_request_gps_access), getString(Strings.developer_assist_gps_setting)));

			            permissionHelper.requestPermissions(this, permissions, 102, new PermissionHelper.PermissionCallback()
			            {
			                            @Override
			                            public void onGranted()
			                            {
			                        		// 4. Fetch Latest Location
			                        		PopupRefineActivity.this.location = locationProvider.fetchLastLocation();
			                        		
			                        		// 5. Check again location exists or not
			                        		if (location != null)
			                        		{
			                        			// 6. Remove key from existing searchType.
			                        			searchService.removeParam("address");
			                        			ProjectUtil.startSearch(PopupRefineActivity.this, 1, 0, defaultView);
			                        		}                            
			                            }

			                            @Override
			                            public void onDenied()
			                            {

			                            }
			            });
					}
				}
			}
			else // International FLow
			{
				// 1. Check if address field is contains current location text.
				if (!currentLocationLabel.equalsIgnoreCase(addressVal))
				{
					// The field is replaced with the picked city, which may still be null when no
					// city has been chosen.
					addressFiled.setText(cityName);
					Analytics.trackEvent("01- Popup Refine", "County, City",  countryCode+","+cityName);
					searchService.trackLead("FOR_SALE");	
					
					if ((values.length() > 0) )
					{
						searchService.putParam(paramName, values);
					}
					
					// Country and city parameters carry the international choice; the raw address
					// text is not sent in this flow.
					searchService.putParam("country", countryCode); 
					searchService.putParam("city", cityName);
					
					ProjectUtil.startSearch(this, 0, 3, defaultView);	
				}
				else
				{
					// 3. If location permission is granted
					if (PermissionHelper.hasPermission(PopupRefineActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						// 4. Fetch Latest Location
						this.location = locationProvider.fetchLastLocation();
						
						// 5. Check again location exists or not
						if (location != null)
						{
							// 6. Remove key from existing searchType.
							searchService.removeParam("address");
							ProjectUtil.startSearch(this, 0, 0, defaultView);
						}
					}					
					else
					{
						List<PermissionHelper.PermissionRequest> permissions = new ArrayList<PermissionHelper.PermissionRequest>();
						permissions.add(new PermissionHelper.PermissionRequest(getString(Strings.location_per_title), Manifest.permission.ACCESS_COARSE_LOCATION,
								getString(Strings.developer_request_gps_access), getString(Strings.developer_assist_gps_setting)));

						permissionHelper.requestPermissions(this, permissions, 102, new PermissionHelper.PermissionCallback()
						{
							@Override
							public void onGranted()
							{
								// 4. Fetch Latest Location
								PopupRefineActivity.this.location = locationProvider.fetchLastLocation();
								
								// 5. Check again location exists or not
								if (location != null)
								{
									// 6. Remove key from existing searchType.
									searchService.removeParam("address");
									ProjectUtil.startSearch(PopupRefineActivity.this, 0, 0, defaultView);
								}								
							}

							@Override
							public void onDenied()
							{

							}
						});
					}
				}
			}
		}
		else
		{
			int msg;

			// The alert wording depends on the choice mode, and the current header label is
			// inserted between the two message parts.
			if (listview.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE)
			{
				msg = Strings.select_one_str;
			}
			else
			{
				msg = Strings.select_one_of_the_str;
			}
			
			TextView header = (TextView) findViewById(Ids.selectionHeader);

			ProjectUtil.showAlert(getString(msg) + header.getText() + " " + getString(Strings.to_perform_search_str), this, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int msg) { dialog.cancel(); }
			});
		}
	}

	/**
	 * Serves rows straight from the RefineOptions list rather than ArrayAdapter's own storage, so
	 * getCount and getItem must stay consistent with that list. ArrayAdapter's getView shows each
	 * item's toString() through the overridden getItem. selectedPosition tracks the single-choice
	 * pick and starts at -1, meaning nothing is picked.
	 */
	class RefineOptionAdapter extends ArrayAdapter
	{
		RefineOptions options = null;
		int selectedPosition = -1;

		public RefineOptionAdapter(Context context, RefineOptions options, int resource)
		{
			super(context, resource);
			setDropDownViewResource(resource);
			this.options = options;
		}

		public void select(int position)
		{
			selectedPosition = position;
		}

		@Override
		public int getCount()
		{
			return options.getRefineOptionList().size();
		}

		@Override
		public Object getItem(int position)
		{
			// Positions outside the list, including the initial -1, give null instead of an index
			// exception.
			if (options.getRefineOptionList().size() > position && position >= 0)
			{
				return options.getRefineOptionList().get(position);
			}

			return null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View newView = super.getView(position, convertView, parent);

			TextView tv = (TextView) newView.findViewById(android.R.id.text1);
			// Row text is forced black only when theme settings exist; otherwise the platform
			// row's color stays.
			if (themeSettings != null)
			{
				tv.setTextColor(Color.BLACK);
			}

			return newView;
		}
	}

}
