/*
 * An advanced property-search form. At creation it loads refine settings for the current
 * application type through a SearchBase task, and refreshViews then builds the search-type
 * spinner, the location area, seven seek bars, the property-type and status checkboxes and the
 * toggles from them. Filter choices go into the shared SearchApi session through putParam.
 * Country, province and city picks are held in searchParams and copied into the session only by
 * the international branch of onSearch. onSearch clears the session, reads every control and
 * starts one route: listing number, current location, a map mode, international, a suggested
 * address or free text. GpsManager location updates run between onResume and onPause.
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
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils.TruncateAt;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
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
import com.lorranix.android.resources.R;
import com.lorranix.android.retro.dao.suggester.Address;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.CityAdapter;
import com.lorranix.android.util.GpsManager;
import com.lorranix.android.util.LocationCallback;
import com.lorranix.android.util.PermissionHelper;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.Country;
import com.lorranix.android.xml.CountryList;
import com.lorranix.android.xml.ProvienceState;
import com.lorranix.android.xml.ProvinceStateList;
import com.lorranix.android.xml.RefineOption;
import com.lorranix.android.xml.RefineOptions;
import com.lorranix.android.xml.RefineSettings;
import com.lorranix.android.xml.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class AdvanceFilterSearch extends BaseActivity2 implements LocationCallback {

	/**
	 * Label shown in the address field for current-location searches. onCreate replaces it with
	 * the localized string, and onSearch compares the field text against it to pick the
	 * current-location route. It is static, so every instance shares the last value written.
	 */
	private static String currentLocationLabel = "Current Location";
    /**
     * Assigned by showCountryPicker just before it opens the country dialog. The dialog's row
     * views read it to compute icon padding.
     */
    private Resources resources;
	/**
	 * Null or "US" sends onSearch down the domestic routes, and any other code sends it down the
	 * international branch. It is set by a country pick or by restoring session params, and
	 * listenGPS clears it.
	 */
	protected String countryCode ;
	private String applicationType;
	/**
	 * Starts from the "default_view_new" preference and is overridden by the "defaultView" intent
	 * extra. It is passed to every startSearch call.
	 */
	private int defaultView;
	/**
	 * Parsed from a string resource. It falls back to 10 when that text is not an integer.
	 */
	private int resultsPerPage;
	EditText addressField;
	PermissionHelper permissionHelper;
	/**
	 * Reloaded from preferences on every onResume. onAddressTouch opens the dropdown only when
	 * this list is non-empty.
	 */
	List<String>  addressSuggestions;
	/**
	 * Seeded with GpsManager's last known location. onLocationChanged and the GPS and search
	 * handlers overwrite it.
	 */
	private Location currentLocation = GpsManager.getLastLocation();
	private GpsManager locationProvider = null;
	/**
	 * Null while a load is in progress, because loadRefineSettings resets it before starting. The
	 * setup methods dereference it and must run after a successful load.
	 */
	private RefineSettings refineSettings = null;
	protected SearchApi searchSession = null;
	/**
	 * Comes from the "searchType" intent extra and is -1 when absent. Only -1 starts the
	 * location-based country detection. The values 0, 10, 13, 14 and 8 prefill the address field
	 * with a fixed label.
	 */
	private int searchType = -1;
	/**
	 * Index 0 is the "All" box (checkBoxAll). onCheck and onSearch depend on that position.
	 */
	CheckBox [] propertyTypeBoxes = null;
	/**
	 * Index 0 (checkBox1) acts as the select-all box in onStatusCheckBoxClicked.
	 */
	CheckBox [] statusBoxes = null;
	/**
	 * International location choices. The keys are CountryList and ProvinceStateList names plus
	 * "city". onSearch URL-encodes the values into the session only for non-US searches.
	 */
	protected Map<String, String> searchParams = new HashMap<String, String>();
	/**
	 * Set when the chosen country has provinces. onSearch then refuses to search until
	 * searchParams holds a value under this key. A new country pick clears it.
	 */
	protected String provinceStateKey;
	/**
	 * Result of the address suggester. onSearch uses it only while the address field still shows
	 * its exact display text.
	 */
	private Address selectedAddress;

	/**
	 * Chooses a picker from the city spinner's tag: a ProvinceStateList opens the province dialog,
	 * a List opens the city dialog, and no tag opens the country picker. Returning true on
	 * ACTION_DOWN consumes the touch, so the spinner's own dropdown does not open. Other tags and
	 * actions return false and are left to the spinner.
	 */
	public class CityTouchListener implements OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent pMotionEvent) {
			if(pMotionEvent.getAction() == MotionEvent.ACTION_DOWN){
				Object data = view.getTag() ; 
				if(data instanceof ProvinceStateList){
					showProvinceDialog((ProvinceStateList)data);
					return true;
				}else if(data instanceof List<?>){
					// The tag is treated as a list of city names, which is what every setTag call
					// with a List in this class stores.
					showCityDialog((List<String>)data);
					return true;
				}else if (data == null) {
					showCountryPicker();
					return true;
				}else{
					Log.i("AdvanceFilterSearch", "Un expected Data " + data);
				}

			}
			return false;
		}
	}

	/**
	 * Maps the seek position back to an option: index = progress / 1000, so progress 3000 gives
	 * option 3. It returns null when the layout has no tag, which setupSeekBar leaves when the
	 * option set is missing. The value is returned even when it is not stored, so onSearch can
	 * compare the two price values.
	 */
	private String readSeekValue(ViewGroup viewGroup) {

		RefineOptions refineOptions = (RefineOptions) viewGroup.getTag();

		if(refineOptions == null)
			return  null;

		SeekBar seek = (SeekBar) viewGroup.findViewById(R.id.seek);
		int index = seek.getProgress() / 1000 ;

		if(index > refineOptions.getRefineOptionList().size())
			return null;

		RefineOption opt = refineOptions.getRefineOptionList().get(index);
		String value =  opt.getValue();

		// The values "0", "Any" and the two all-nines strings are neither logged nor put into the
		// session. Every other value is stored under the option set's name.
		if(!"0".equals(value) && !"Any".equals(value) && !"999999999".equals(value) && !"99999999".equals(value)){
			Analytics.logEvent("01-Advanced Search", "Summary", refineOptions.getName());
			Analytics.logEvent("01-Advanced Search", refineOptions.getName() , value);
			searchSession.putParam(refineOptions.getName(), value);
		}
		return value ;
	}

	/**
	 * Builds the summary text for a checkbox group, considering only boxes that are visible and
	 * checked. A checked "All" box (any case) returns "All" at once. Otherwise the labels are
	 * joined with ", " and the trailing separator is cut, so "Condo" and "Land" give "Condo,
	 * Land". No checked box gives an empty string.
	 */
	private String joinCheckedLabels(CheckBox[] boxes) {
		StringBuffer buff = new StringBuffer();
		for(CheckBox box: boxes){
			if(box.isChecked() && box.getVisibility() == View.VISIBLE){
				String text = "" + box.getText(); 
				if("All".equalsIgnoreCase(text)){
					text = "All" ;
					return text; 
				}
				buff.append(box.getText().toString());
				buff.append(", ");
			}
		}
		String text = "" ;
		if(buff.length() > 0)
			text = buff.substring(0, buff.length() -2);
		return text ;
	}

	/**
	 * Returns false so the touch still goes on to the field's normal focus and click handling
	 * after the dropdown is shown.
	 */
	private boolean onAddressTouch(AutoCompleteTextView view, View pView,
			MotionEvent pMotionEvent) {
		if (addressSuggestions.size() > 0) {
			view.showDropDown();
		}
		return false;
	}

	/**
	 * Opens "flags/" plus the given asset name from the app assets. Callers pass the lowercased
	 * code with ".png", so code "FR" reads "flags/fr.png". A missing asset returns null, and the
	 * stream is closed in every case.
	 */
	private Bitmap loadFlag(String countryCode) {
		// get input stream
		AssetManager assetManager = getAssets();
		InputStream ims = null;
		Bitmap bmp = null ;
		try {
			ims = assetManager.open("flags/" + countryCode);
			bmp = BitmapFactory.decodeStream(ims);
		} catch(IOException ex) {
			ex.printStackTrace();
			return null;
		} finally {
			if (ims != null) {
				try {
					ims.close();
				} catch (IOException ignored) {
				}
			}
		}


		return bmp ;

	}

	private void setupAddressListeners() {
		// Focusing the address field empties both it and the listing-number field, so the two
		// kinds of search are never filled at once.
		addressField.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				if (hasFocus) {
					AdvanceFilterSearch.this.clearMlsText();
					AdvanceFilterSearch.this.clearAddressText();
				}
			}
		});

		// Enter or the IME search action only hides the keyboard here. It does not start a search.
		addressField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						|| (actionId == EditorInfo.IME_ACTION_SEARCH)) {
					ProjectUtil.hideKeyboard(AdvanceFilterSearch.this, v);
					return true;
				}
				return false;
			}
		});

		addressField.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//Launch the address input field
				Intent intent = new Intent(AdvanceFilterSearch.this, SAAddressSuggesterActivity.class);
				// Request code 250 is matched in onActivityResult, which writes the chosen
				// suggestion into the field.
				startActivityForResult(intent, 250);
			}
		});
	}

	/**
	 * Unchecks the three search toggles. Their visibility is left as setupSearchToggles set it.
	 */
	private void clearToggles() {
		CheckBox openHouseToggle = (CheckBox)findViewById(R.id.openHouseToggle);
		CheckBox priceReductionToggle = (CheckBox)findViewById(R.id.priceReductionToggle);
		CheckBox newInMarketToggle = (CheckBox)findViewById(R.id.newinMarketToggle);

		openHouseToggle.setChecked(false);
		priceReductionToggle.setChecked(false);
		newInMarketToggle.setChecked(false);							
	}

	/**
	 * Unchecks every box, hidden ones included, and empties the summary label.
	 */
	private void clearPropertyTypes() {

		for(CheckBox box: propertyTypeBoxes){
			box.setChecked(false);
		}

		TextView tv = ((TextView)findViewById(R.id.propertyType));
		tv.setText("");
	}


	/**
	 * Rebuilds the status section from the STATUS option set and hides the whole section when that
	 * set is missing. onClear calls it to restore the state derived from the session and the
	 * option defaults.
	 */
	private void setupStatusBoxes() {

		String selectedStatuses = searchSession.getParam("statuses");
		RefineOptions refineObj = refineSettings.getRefineOption("STATUS");

		if(refineObj == null)
		{
			findViewById(R.id.propertyStatusLayout_ref).setVisibility(View.GONE);
			return;
		}
		else
		{
			findViewById(R.id.propertyStatusLayout_ref).setVisibility(View.VISIBLE);
			for(CheckBox box: statusBoxes){
				box.setChecked(false);
			}

			List<RefineOption> optionsList = null;
			if(refineObj != null)
			{
				optionsList = refineObj.getRefineOptionList();
			}
			int count = optionsList != null ? optionsList.size() : 0;
			if(count > 0){

				// Fills at most as many boxes as there are options, capped at the eight status
				// boxes. Each box is tagged with its RefineOption so onSearch can read the value
				// back.
				for(int i=0;(i<count) && (i < statusBoxes.length); i++){
					RefineOption opt = optionsList.get(i);

					statusBoxes[i].setText(opt.getDisplayValue());					
					// A saved "statuses" param wins over the option default, using a substring
					// match. For example, saved "Active,Pending" checks the option whose value is
					// "Active".
					statusBoxes[i].setChecked((selectedStatuses != null && selectedStatuses.length() > 0)?(selectedStatuses.contains(opt.getValue())): opt.isSelected() );
					statusBoxes[i].setTag(opt);
					statusBoxes[i].setVisibility(View.VISIBLE);
				}

				TextView tv = (TextView)findViewById(R.id.statusType);
				tv.setText(joinCheckedLabels(statusBoxes));
			}
		}
	}

	private void clearAddressText() {
		addressField.setText("");
	}

	private void clearMlsText() {
		EditText editText = (EditText) findViewById(R.id.mlsNumber);
		editText.setText("");
	}

	/**
	 * Reloads the refine settings and rebuilds the form. performLoad fetches the settings and
	 * performSearch then applies the result. The screen area stays hidden until refreshViews shows
	 * it again.
	 */
	private void loadRefineSettings() {
		SearchBase loadTask = new SearchBase(this, 1, 
				this.getString(R.string.loading)) {

			Response response = null;
			int attempts  = 0 ;

			@Override
			protected void performSearch() {
				// Settings loaded by performLoad are used straight away. Otherwise a server error
				// message wins over the generic error, and both close the screen.
				if(AdvanceFilterSearch.this.refineSettings == null){
					com.lorranix.android.xml.Error error = response != null ? response.getError() : null;
					if(error != null){
						showMessage(error.getErrorMessage(),true);
						return;
					}else if(response == null || (error == null && response == null)){
						showMessage(getString(R.string.general_exception_error), true);
						return;
					}else {
						AdvanceFilterSearch.this.refineSettings = response.getRefineSettings();
						if(AdvanceFilterSearch.this.refineSettings == null){
							showMessage(getString(R.string.general_exception_error), true);
							return;
						}
					}
				}
				AdvanceFilterSearch.this.refreshViews();
			}

			@Override
			protected void performLoad() {
				// Each failed fetch increments attempts and retries. Calls run with attempts 0, 1
				// and 2, and the fourth call returns at once, so at most three fetches are made.
				if(attempts > 2)
					return;
				try {
					applicationType = searchSession.getApplicationType();
					// A missing or empty application type in the session is loaded as "FOR_SALE".
					if(applicationType != null && applicationType.length() > 0){
						response = searchSession.fetchRefineSettings("applicationType=" +applicationType);
						refineSettings = response.getRefineSettings();
					}else {
						applicationType = "FOR_SALE";
						response = searchSession.fetchRefineSettings("applicationType=" +applicationType);
						refineSettings = response.getRefineSettings();
					}
				} catch (Exception pE) {
				}
				// Any exception leaves refineSettings null, which leads to the retry below.
				if(refineSettings == null){
					attempts ++;
					performLoad();
				}
			}
		};
		// Cleared first so performSearch only sees settings produced by this load.
		refineSettings = null;
		findViewById(R.id.screenArea).setVisibility(View.GONE);
		loadTask.start2();
	}

	/**
	 * Wires the listing-number field. Enter or the IME search action runs the listing search
	 * directly.
	 */
	private void setupMlsField() {
		View mlsField = findViewById(R.id.mlsNumberLayout);
		TextView mlsTitle = (TextView) mlsField.findViewById(R.id.mlsTitle);
		EditText editText = (EditText) mlsField.findViewById(R.id.mlsNumber);

		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				// Same mutual clearing as the address field: focusing here wipes both fields.
				if (hasFocus) {
					AdvanceFilterSearch.this.clearAddressText();
					AdvanceFilterSearch.this.clearMlsText();
				}
			}
		});

		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_SEARCH)) {
					ProjectUtil.hideKeyboard(AdvanceFilterSearch.this, v);
					AdvanceFilterSearch.this.onSearchMLS(v);
					return true;
				}
				return false;
			}
		});

	}

	private void setupCountrySpinner() {

		findViewById(R.id.search).setVisibility(View.GONE);
		// The INTERNATIONAL_APP config value, parsed as a boolean, decides whether the country
		// flag button is shown.
		boolean internationalApp = Boolean.parseBoolean(ProjectUtil.appConfig.getValue("INTERNATIONAL_APP"));
		View countrySelect =  findViewById(R.id.countrySelect);

		if (internationalApp) {
			countrySelect.setVisibility(View.VISIBLE);
		} else {
			countrySelect.setVisibility(View.GONE);
		}		
		

		addressField.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				if (hasFocus) {
					AdvanceFilterSearch.this.clearMlsText();
					AdvanceFilterSearch.this.clearAddressText();
				}
			}
		});

		addressField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_SEARCH)) {
					ProjectUtil.hideKeyboard(AdvanceFilterSearch.this, v);
					return true;
				}
				return false;
			}
		});
		
		// Without the shared international settings, nothing below runs. That includes the field
		// prefill and the text watcher that swaps the clear and GPS buttons.
		if(AppActivity.refineSettings == null) 
			return ;

		List<CountryList> countryLists = AppActivity.refineSettings.getCountryList();
		// Uses the country list whose application type matches the current one, or the first list
		// when none matches.
		CountryList countryList = countryLists != null && countryLists.size() > 0 ? countryLists.get(0) : null;
		
		if(countryLists != null){
			for(CountryList list  : countryLists ){
				if(applicationType.equalsIgnoreCase(list.getApplicationType() )){
					countryList = list ;
					break;
				}
			}	
		}
		
		
		final List<Country> countries = countryList != null ? countryList.getCountryList() : null;
		final Spinner citySpinner = (Spinner) findViewById(R.id.citySpinner);
		// The selected-item view is restyled on each selection. The chosen city is recorded unless
		// it is the "Select City" placeholder.
		citySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {				
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}				
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				TextView selectedText = (TextView) parent.getChildAt(0);
				if (selectedText != null) {
					selectedText.setEllipsize(TruncateAt.END);
					selectedText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
					selectedText.setTextColor(Color.BLACK);
				}
				citySpinner.setSelection(pos);
				if (!"Select City".equals(citySpinner.getSelectedItem().toString()))
					searchParams.put("city", citySpinner.getSelectedItem().toString());
			}
		});
		
		// The city touch listener, the flag button and location-based country detection are only
		// set up when a country list exists.
		if(countries != null) {
			citySpinner.setOnTouchListener(new CityTouchListener());
			
			boolean isInternationalApp = Boolean.parseBoolean(ProjectUtil.appConfig.getValue("INTERNATIONAL_APP"));
			View country =  findViewById(R.id.countrySelect);
			if(isInternationalApp) {
				country.setVisibility(View.VISIBLE);
				country.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						showCountryPicker();
					}
				});

			} else {
				country.setVisibility(View.GONE);			
			}	
			

			SearchBase searchTask = new SearchBase(this, 2, "", false) {
				
				// Filled in performLoad from the device location, then resolved against the
				// country list in performSearch.
				String selectedCountry = null;
				@Override
				protected void performSearch() {

					if (AppActivity.refineSettings == null) return; 

					List<CountryList> countryLists = AppActivity.refineSettings.getCountryList();
					CountryList countryList = countryLists != null && countryLists.size() > 0 ? countryLists.get(0) : null;
					// In this branch the FOR_SALE list is preferred, whatever the current
					// application type is.
					for(CountryList list  : countryLists != null ? countryLists : new ArrayList<CountryList>()){
						if("FOR_SALE".equalsIgnoreCase(list.getApplicationType())){
							countryList = list ;
							break;
						}
					}
					
					// Country resolution falls back in order: the detected code, then the list's
					// default country, then the first country.
					Country fnd = null ;
					if(selectedCountry != null && countryList != null){
						fnd = countryList.getCountryByCode(selectedCountry);	
					}
					
					// Fall back to the default country
					if (fnd == null && countryList != null) {
						fnd = countryList.getDefaultCountry();
					}

					if (fnd == null) {
						List<Country> countries = countryList != null ? countryList.getCountryList() : null;
						fnd = countries != null && countries.size() >0 ? countries.get(0): null;
					}

					//No further work of international search is needed for US searches
					if(fnd == null || "US".equalsIgnoreCase(fnd.getCode()))
						return;

					selectedCountry = fnd.getCode();
					
					// Records the country under the country list's name so the international
					// branch of onSearch sends it.
					searchParams.put(countryList.getName(), selectedCountry);
					
					ImageView flag = (ImageView)findViewById(R.id.countrySelect);
					// For example, a code of "FR" loads the asset "fr.png".
					String ctextCode = selectedCountry+".png";
					Bitmap bmp = loadFlag(ctextCode.toLowerCase());

					if(bmp != null){
						flag.setImageBitmap(Bitmap.createScaledBitmap(bmp,
										ProjectUtil.scaleToDensity(60f), ProjectUtil.scaleToDensity(60f), true));
						flag.setVisibility(View.VISIBLE);
					}else {
						flag.setVisibility(View.INVISIBLE);
					}

					Log.i("AdvanceFilterSearch", "SearchType:" +AdvanceFilterSearch.this.searchType + " countryCode:" +selectedCountry);
					// When the screen was opened with a search type, detection stops after setting
					// the flag and the param. Only the plain case switches the form to the city
					// picker.
					if(AdvanceFilterSearch.this.searchType != -1) {
						return;
					}

					AdvanceFilterSearch.this.countryCode =   selectedCountry ;

					AdvanceFilterSearch.this.addressField.setVisibility(View.GONE);
					citySpinner.setVisibility(View.VISIBLE);
					// Shows a single prompt entry until a city is chosen through the dialogs.
					citySpinner.setAdapter(new ArrayAdapter<String>(AdvanceFilterSearch.this, R.layout.simple_text_item, new String[] {getString(R.string.tap_select_province_city)}));
					citySpinner.setSelection(0);
					citySpinner.setEnabled(true);
					citySpinner.setOnTouchListener(new CityTouchListener());
					// The tag is the country's city list, so CityTouchListener opens the city
					// dialog on the next touch.
					citySpinner.setTag(fnd.getCityList());
				}

				@Override
				protected void performLoad() {
					
					// Looks up the country of the last known location and loads the shared
					// international settings if they are still missing.
					currentLocation  = locationProvider.fetchLastLocation() ;
					selectedCountry = ProjectUtil.getCountryCode2(AdvanceFilterSearch.this, currentLocation);

					if(AppActivity.refineSettings == null){
						AppActivity.refineSettings = 
								AdvanceFilterSearch.this.searchSession.
								getInternationalLocations(ProjectUtil.getSignatureAppId(AdvanceFilterSearch.this)).getRefineSettings();
					}
				}				
			};
			
			if(searchType == -1)
				searchTask.start2();
		}else{
			findViewById(R.id.countrySelect).setVisibility(View.GONE);
		}
		
		
		// Populate the location field according to the search type this screen was opened with

		if(searchType == 10 || searchType == 0){

			// Types 10 and 0 show the current-location label. The flag shown is for the country of
			// the last known location, and it is hidden when no country or flag asset is found.
			addressField.setText(currentLocationLabel);

			String cCode = ProjectUtil.getCountryCode2(this, locationProvider.fetchLastLocation());
			ImageView flag = (ImageView)findViewById(R.id.countrySelect);

			if(cCode != null){
				String ctextCode = cCode+".png";
				Bitmap bmp = loadFlag(ctextCode.toLowerCase());
				if(bmp != null){
					 flag.setImageBitmap(Bitmap.createScaledBitmap(bmp,
							 ProjectUtil.scaleToDensity(60f), ProjectUtil.scaleToDensity(60f), true));
					 flag.setVisibility(View.VISIBLE);
				}else {
					flag.setVisibility(View.GONE);
				}
			}else {
				flag.setVisibility(View.GONE);
			}
			addressField.setVisibility(View.VISIBLE);
			citySpinner.setVisibility(View.GONE);

		}else if(searchType == 14){

			// onSearch matches these fixed labels and restarts the same map search with type 14,
			// 13 or 8.
			addressField.setText("Map Draw");
			addressField.setVisibility(View.VISIBLE);
			citySpinner.setVisibility(View.GONE);

		}else if(searchType == 13){

			addressField.setText("Map Point");
			addressField.setVisibility(View.VISIBLE);
			citySpinner.setVisibility(View.GONE);

		}else if(searchType == 8){

			addressField.setText("Map Search");
			addressField.setVisibility(View.VISIBLE);
			citySpinner.setVisibility(View.GONE);

		}else{

			// No preset type: restore the location from the session's params.
			String location = searchSession.getParam("address");
			if(location != null){
				// The stored address param is URL-decoded before display.
				location = URLDecoder.decode(location) ;
			}
			String country = searchSession.getParam("country");
			String city = searchSession.getParam("city");

			// Fall back to the shared form parameters
			if(location == null && country == null && city == null){
				// The shared form params are used only when the session has none of address,
				// country or city.
				country = AppActivity.formParams.get("country");
				city = AppActivity.formParams.get("city");
			}

			// A non-US country rebuilds the international state: the country param, the flag, and
			// the province or city spinner.
			if(country != null && !"US".equals(country)){
				searchParams.put(countryList.getName(), country);
				countryCode = country;

				ImageView flag = (ImageView)findViewById(R.id.countrySelect);
				String ctextCode = country+".png";
				Bitmap bmp = loadFlag(ctextCode.toLowerCase());
				if(bmp != null){
					flag.setImageBitmap(Bitmap.createScaledBitmap(bmp,
							ProjectUtil.scaleToDensity(60f), ProjectUtil.scaleToDensity(60f), true));
					flag.setVisibility(View.VISIBLE);
				}else {
					flag.setVisibility(View.INVISIBLE);
				}

				// Same fallback as above: the matching code, then the default country, then the
				// first country.
				Country fndCountry = countryList.getCountryByCode(country);
				if(fndCountry == null)
					fndCountry = countryList.getDefaultCountry();

				if(fndCountry == null){
					List<Country> countryOptions = countryList != null ? countryList.getCountryList():null;
					fndCountry = countryOptions != null && countryOptions.size() > 0 ? countryOptions.get(0): null;
				}

				ProvinceStateList provinceStates = fndCountry != null ? fndCountry.getProvinceStateList():null;
				List<String> cityList = fndCountry != null ?fndCountry.getCityList() : null;

				if(provinceStates != null ){

					// The selected province comes from the session, or failing that from the
					// shared form params.
					String selProvience = searchSession.getParam(provinceStates.getName());
					if(selProvience == null)
						selProvience =  AppActivity.formParams.get(provinceStates.getName());

					searchParams.put(provinceStates.getName(), selProvience);
					ProvienceState selState = provinceStates.getProvienceByCode(selProvience);
					addressField.setVisibility(View.GONE);
					// The city spinner is filled only when the province code matches a known
					// province.
					if(selState != null){
						searchParams.put("city", city);
						CityAdapter cAdapter = new CityAdapter(this, selState.getCityList());
						citySpinner.setTag(selState.getCityList());
						citySpinner.setVisibility(View.VISIBLE);
						citySpinner.setAdapter(cAdapter);
						// Reselects the previously chosen city in the new adapter.
						int pos = cAdapter.indexOf(city);
						citySpinner.setSelection(pos);
					}
				}else if(cityList != null){
					searchParams.put("city", city);
					addressField.setVisibility(View.GONE);
					CityAdapter cAdapter = new CityAdapter(this, cityList);
					citySpinner.setTag(cityList);
					citySpinner.setVisibility(View.VISIBLE);
					citySpinner.setAdapter(cAdapter);	
					int pos = cAdapter.indexOf(city);
					citySpinner.setSelection(pos);		
				}

			}else if(location != null && location.length() > 0){
				addressField.setText(location);
				addressField.setVisibility(View.VISIBLE);
				citySpinner.setVisibility(View.GONE);
			}else {
				// Domestic restore: joins the saved address parts in the field with spaces. For
				// example, number "12", street "Main St" and zip "10001" give "12 Main St 10001"
				// once the trailing space is cut.
				addressField.setVisibility(View.VISIBLE);
				citySpinner.setVisibility(View.GONE);

				String number  = searchSession.getParam("number");
				String street = searchSession.getParam("street");
				String cityv = searchSession.getParam("city");
				String state = searchSession.getParam("state");
				String zip =searchSession.getParam("zip");
				StringBuilder buff = new StringBuilder();
				if(number !=null) {
					buff.append(number).append(" ");
				}

				if(street !=null) {
					buff.append(street).append(" ");
				}

				if(cityv !=null) {
					buff.append(cityv).append(" ");
				}

				if(state !=null) {
					buff.append(state).append(" ");
				}

				if(zip !=null) {
					buff.append(zip).append(" ");
				}

				if(buff.length() > 0){
					addressField.setText(buff.substring(0, buff.length() -1));
				}

			}
		}

		addressField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// A non-empty field shows the clear button in place of the GPS button, and an
				// empty one swaps them back.
				if(s.length() > 0){
					findViewById(R.id.ClearAddr).setVisibility(View.VISIBLE);
					findViewById(R.id.GPSLocator).setVisibility(View.GONE);
				}else {
					findViewById(R.id.ClearAddr).setVisibility(View.GONE);
					findViewById(R.id.GPSLocator).setVisibility(View.VISIBLE);
				}
			}
		});
		Log.i("AdvanceFilterSearch", countryCode+"");
	}


	/**
	 * Fills the property-type boxes from the PROPERTY_TYPE options, up to the eight boxes. Each
	 * box is tagged with a Properties object mapping its label to its value, which onSearch uses
	 * to recover the value. Boxes beyond the option count are hidden and untagged. The panel ends
	 * collapsed.
	 */
	private void setupPropertyTypes() {
		RefineOptions refineObj = refineSettings.getRefineOption("PROPERTY_TYPE");
		View  viewGroup = findViewById(R.id.propertyTypesLayout_ref);

		if(refineObj == null)
			viewGroup.setVisibility(View.GONE);
		else
			viewGroup.setVisibility(View.VISIBLE);

		String propertyTypes = searchSession.getParam("propertyType");
		TextView labelView, textView;
		labelView = (TextView) viewGroup.findViewById(R.id.propertyTypeLabel);
		textView = (TextView) viewGroup.findViewById(R.id.propertyType);

		if(refineObj != null) {
			int optionListSize = refineObj.getRefineOptionList().size();

			int size = propertyTypeBoxes.length;
			for(int i=0;i < size; i++) {

				if(i < optionListSize){

					Properties props = new Properties();
					RefineOption option = refineObj.getRefineOptionList().get(i);
					String label = option.getDisplayValue();
					String value = option.getValue();
					
					propertyTypeBoxes[i].setText(label);

					// Substring match against the saved "propertyType" param. onCheck then keeps
					// the "All" box and the summary label consistent with the new check.
					if(propertyTypes != null && propertyTypes.contains(value)){
						propertyTypeBoxes[i].setChecked(true);
						onCheck(propertyTypeBoxes[i]);
					}
					
					props.put(label, value);
					propertyTypeBoxes[i].setTag(props);
					propertyTypeBoxes[i].setVisibility(View.VISIBLE);


				} else {
					propertyTypeBoxes[i].setVisibility(View.GONE);
					propertyTypeBoxes[i].setTag(null);
				}

			}
		}
		hidePropertyTypes();
	}

	/**
	 * The default visibility of each toggle comes from a boolean string resource. All three are
	 * hidden when the selected search type is RECENTLY_SOLD.
	 */
	private void setupSearchToggles() {
		boolean  showNewlyListed = Boolean.parseBoolean(this.getString(R.string.new_listing));
		boolean showOpenHouse = Boolean.parseBoolean(this.getString(R.string.open_house));
		boolean showPriceReduction = Boolean.parseBoolean(this.getString(R.string.price_reductions));
		Spinner searchType = (Spinner)findViewById(R.id.searchTypeSpinner);
		
		// Needs the adapter set by setupSearchTypeSpinner, which is why refreshViews runs that
		// method first.
		RefineOption selOption = ((RefineOptionAdapter2)searchType.getAdapter()).getSelectedOption();

		String selVal = selOption != null ? selOption.getValue() : null ;
		
		if("RECENTLY_SOLD".equalsIgnoreCase(selVal)){
			showNewlyListed = false ;
			showOpenHouse = false ;
			showPriceReduction = false ;
		}
		CheckBox openHouseToggle = (CheckBox)findViewById(R.id.openHouseToggle);
		CheckBox priceReductionToggle = (CheckBox)findViewById(R.id.priceReductionToggle);
		CheckBox newInMarketToggle = (CheckBox)findViewById(R.id.newinMarketToggle);

		String openHouse = searchSession.getParam("openHouses");
		String priceChanges = searchSession.getParam("priceChanges");
		String showNewlyListedActual = searchSession.getParam("newListings");

		// Checks each toggle whose saved session param holds the matching value.
		if("A".equalsIgnoreCase(openHouse)) {openHouseToggle.setChecked(true);}
		if("D".equalsIgnoreCase(priceChanges)) {priceReductionToggle.setChecked(true);}
		if("true".equalsIgnoreCase(showNewlyListedActual)) {newInMarketToggle.setChecked(true);}

		openHouseToggle.setVisibility(showOpenHouse ? View.VISIBLE : View.GONE);
		priceReductionToggle.setVisibility(showPriceReduction ? View.VISIBLE : View.GONE);
		newInMarketToggle.setVisibility(showNewlyListed ? View.VISIBLE : View.GONE);
	}

	/**
	 * Binds each of the seven seek layouts to its option set. A missing option set hides its
	 * layout.
	 */
	private void setupSeekBars() {
		ViewGroup minSeekLayout = (ViewGroup) findViewById(R.id.minSeekLayout);
		ViewGroup maxSeekLayout = (ViewGroup) findViewById(R.id.maxSeekLayout);
		ViewGroup bedSeekLayout = (ViewGroup) findViewById(R.id.bedSeekLayout);
		ViewGroup bathSeekLayout = (ViewGroup) findViewById(R.id.bathSeekLayout);
		ViewGroup homeSeekLayout = (ViewGroup) findViewById(R.id.homeSeekLayout);
		ViewGroup lotSeekLayout = (ViewGroup) findViewById(R.id.lotSeekLayout);
		ViewGroup radiusSeekLayout = (ViewGroup) findViewById(R.id.radiusSeekLayout);

		RefineOptions sMinPrice = refineSettings.getRefineOption("MIN_PRICE");
		RefineOptions sMaxPrice	= refineSettings.getRefineOption("MAX_PRICE");
		RefineOptions sBed = refineSettings.getRefineOption("BEDS");
		RefineOptions sBaths = refineSettings.getRefineOption("BATHS");
		RefineOptions sHomeSize = refineSettings.getRefineOption("HOME_SIZE");
		RefineOptions sLotSize = refineSettings.getRefineOption("LOT_SIZE");
		RefineOptions sRadius = refineSettings.getRefineOption("SEARCH_DISTANCE");

		setupSeekBar(minSeekLayout,sMinPrice);
		setupSeekBar(maxSeekLayout,sMaxPrice);
		setupSeekBar(bedSeekLayout,sBed);
		setupSeekBar(bathSeekLayout,sBaths);
		setupSeekBar(homeSeekLayout,sHomeSize);
		setupSeekBar(lotSeekLayout,sLotSize);
		setupSeekBar(radiusSeekLayout,sRadius);
	}

	/**
	 * Builds the search-type spinner from the DATA_TYPE options and selects the option set's
	 * selected index.
	 */
	private void setupSearchTypeSpinner() {
		if(refineSettings == null) 
			return;
		TextView label = (TextView)findViewById(R.id.searchTypeLabel);
		RefineOptions refineObj = refineSettings.getRefineOption("DATA_TYPE");
		final Spinner spinner = (Spinner)findViewById(R.id.searchTypeSpinner);

		Log.i("AdvanceFilterSearch", "Selected Index:" + refineObj.getSelectedIndex());
		RefineOptionAdapter2 adapter = new RefineOptionAdapter2(this,refineObj);

		spinner.setPrompt(getString(R.string.select_search_type));
		spinner.setAdapter(adapter);
		spinner.setSelection(refineObj.getSelectedIndex());

		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				RefineOptionAdapter2 adp = (RefineOptionAdapter2) arg0.getAdapter();
				RefineOption option  =(RefineOption) adp.getItem(arg2);

				// Choosing a type other than the session's application type tracks it and reloads
				// the refine settings, and that reload rebuilds every section.
				if(!option.getValue().equalsIgnoreCase(searchSession.getApplicationType())){
					applicationType = option.getValue();
					searchSession.trackLead(option.getValue());
					Analytics.logEvent("01-Advanced Search", "Summary", "Search Type Value");
					loadRefineSettings();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

	}

	/**
	 * The voice button is shown only when a speech recognizer is available. The GPS button calls
	 * listenGPS and the heading toggles the property-type panel.
	 */
	private void setupViewListeners() {
		findViewById(R.id.voiceReco).setVisibility(ProjectUtil.hasSpeechRecognizer(this) ? View.VISIBLE : View.GONE);
		findViewById(R.id.GPSLocator).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listenGPS(v);
			}
		});

		findViewById(R.id.layoutHeadding).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				togglePropertyTypes();
			}
		});
	}

	/**
	 * Collapses the property-type panel and turns the indicator arrow to point right.
	 */
	private void hidePropertyTypes(){
		findViewById(R.id.propertyTypesLayout).setVisibility(View.GONE);
		ImageView ivIndicator = ((ImageView)findViewById(R.id.indicationImage));
		ivIndicator.setImageResource(R.drawable.point_right);
	}

	private void showPropertyTypes(){
		findViewById(R.id.propertyTypesLayout).setVisibility(View.VISIBLE);
		ImageView ivIndicator = ((ImageView)findViewById(R.id.indicationImage));
		ivIndicator.setImageResource(R.drawable.point_down);
	}

	/**
	 * Decides from the panel's current visibility, so each tap flips it.
	 */
	private void togglePropertyTypes(){
		if (findViewById(R.id.propertyTypesLayout).getVisibility() == View.VISIBLE)
			hidePropertyTypes();
		else
			showPropertyTypes();
	}

	/**
	 * Runs on every onResume, so suggestions saved elsewhere appear when the screen returns.
	 */
	protected void setupAddressSuggestions() {
		addressSuggestions = loadSavedSuggestions();
		final AutoCompleteTextView view = (AutoCompleteTextView)findViewById(R.id.addressField);
		BrandedAdapter<String> adapter = new BrandedAdapter<String>(this, R.layout.custom_single_item, 
				R.id.autoCompleteItem, addressSuggestions);

		if (view != null) {
			view.setAdapter(adapter);
			view.setThreshold(0);
			view.setOnTouchListener((v, m) -> onAddressTouch(view, v, m));
		}
	}

	/**
	 * Receives updates while the screen is resumed, since onResume registers it and onPause
	 * removes it.
	 */
	@Override
	public void onLocationChanged(Location location) {
		currentLocation = location;
	}

	/**
	 * Moves the bar back to option 0 and shows that option's label. Session params are not
	 * touched. Nothing happens when either argument is null.
	 */
	protected void resetSeekBar(ViewGroup layout, RefineOptions refineObj){

		if(layout == null || refineObj == null)
			return;

		TextView label = (TextView) layout.findViewById(R.id.label);
		TextView status = (TextView) layout.findViewById(R.id.status);
		SeekBar seek = (SeekBar) layout.findViewById(R.id.seek);

		seek.setProgress(0);
		label.setText(refineObj.getLabel());

		RefineOption ref = refineObj.getRefineOptionList().get( seek.getProgress() / 1000 );

		String val2 = ref.getValue();
		status.setTypeface(Typeface.DEFAULT);
		status.setText(ref.getDisplayValue() + " " );
		if(val2 == null){
			ref = refineObj.getRefineOptionList().get( 0 );
			val2 = ref.getValue();
			status.setText(ref.getDisplayValue() + " " );
		}
	}

	/**
	 * Lists the provinces in a dialog that is not cancelable. A null list clears the city
	 * spinner's adapter instead. Picking a province stores its code under the list's name and
	 * opens the city dialog for that province.
	 */
	protected void  showProvinceDialog(final ProvinceStateList provinceList){
		if(provinceList == null){
			((Spinner)findViewById(R.id.citySpinner)).setAdapter(null);
			return ;
		}


		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		builder.setTitle(getString(R.string.select_str)+ provinceList.getLabel());
		final Spinner citySpinner = (Spinner) findViewById(R.id.citySpinner);

		builder.setInverseBackgroundForced(true);
		// Cancel puts a one-entry prompt adapter on the spinner and keeps the spinner enabled.
		builder.setNegativeButton(R.string.cancel_str, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				citySpinner.setEnabled(true);
				List<String> strs = new ArrayList<String>();
				strs.add(getString(R.string.select_prov));
				CityAdapter adapter = new CityAdapter(AdvanceFilterSearch.this, strs);
				citySpinner.setAdapter(adapter);
			}
		});

		final List<ProvienceState> provienceList =  provinceList.getProvienceList();
		
		ArrayAdapter<ProvienceState> adapter = new ArrayAdapter<ProvienceState>(this, 
				android.R.layout.select_dialog_item, android.R.id.text1, provienceList) {
			@Override
			public View getView(int position, View convertView,
					android.view.ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView tv = (TextView) view.findViewById(android.R.id.text1);
				tv.setText(provienceList.get(position).getName());
				return view;
			};
		};

		builder.setAdapter(adapter,
				new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String code =  provienceList.get(which).getCode();
						searchParams.put(provinceList.getName(), code);

						dialog.dismiss();
						showCityDialog(provienceList.get(which).getCityList());
					}
				});
		builder.create().show();
	}

	/**
	 * A non-empty listing number replaces all session params with the listing id and starts search
	 * type 6. An empty or null one shows an error without closing the screen.
	 */
	public void searchMls(String listingId){
		if(listingId != null && listingId.length() > 0){
			searchSession.clearParams();
			searchSession.setListingId(listingId);
			Analytics.logEvent("01-Advanced Search", "Search Performed ", "Listing Number Search");
			ProjectUtil.startSearch(this, 1, 6, defaultView);
		} else {
			ProjectUtil.showErrorDialog( getString(R.string.invalid_mls_number), AdvanceFilterSearch.this,false);
		}
	}

	/**
	 * Lists the countries with flag icons sized by ProjectUtil.scaleToDensity(60f). A pick resets
	 * searchParams and provinceStateKey so earlier province and city choices are dropped, then
	 * records the new code under the list's name.
	 */
	public void showCountryDialog(String title, final CountryList countryList){

		final List<Country> countries = countryList.getCountryList();
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);

		builder.setTitle(title);
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(R.string.cancel_str, null);
		
		ArrayAdapter<Country> adapter = new ArrayAdapter<Country>(this, 
		android.R.layout.select_dialog_item, android.R.id.text1, countries) {

			@Override
			public View getView(int position, View convertView,
					android.view.ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView tv = (TextView) view.findViewById(android.R.id.text1);
				tv.setText(countries.get(position).getName());

				String ctextCode = countries.get(position).getCode() + ".png";
				Bitmap bmp = loadFlag(ctextCode.toLowerCase());

				if (bmp != null) {
					Drawable d = new BitmapDrawable(getResources(), bmp);
					d.setBounds(0, 0, ProjectUtil.scaleToDensity(60f), ProjectUtil.scaleToDensity(60f));
					tv.setCompoundDrawables(d, null, null, null);
				}
				else {
					tv.setCompoundDrawables(null, null, null, null);
				}
				
				// Converts 5dp to pixels with rounding. At density 2.0, 5 × 2 + 0.5 = 10.5
				// truncates to 10.
				tv.setCompoundDrawablePadding((int) (resources.getDisplayMetrics().density * 5 + 0.5f));
				return view;
			};
		};

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						countryCode = countries.get(which).getCode();
						searchParams.clear();
						provinceStateKey = null;
						searchParams.put(countryList.getName(), countryCode);
						ImageView flag = (ImageView)findViewById(R.id.countrySelect);
						String ctextCode = countries.get(which).getCode()+".png";
						Bitmap bmp = loadFlag(ctextCode.toLowerCase());
						if(bmp != null){
							flag.setImageBitmap(Bitmap.createScaledBitmap(bmp,ProjectUtil.scaleToDensity(60f), ProjectUtil.scaleToDensity(60f), true));
							flag.setVisibility(View.VISIBLE);
						}else {
							flag.setVisibility(View.INVISIBLE);
						}
						dialog.dismiss();

						// US or no code returns to the free-text address field and hides the city
						// spinner.
						if(countryCode == null || "US".equals(countryCode)){
							TextView tv = (TextView)findViewById(R.id.addressField);
							tv.setText("");
							tv.setVisibility(View.VISIBLE);
							findViewById(R.id.citySpinner).setVisibility(View.GONE);
						}else {
							ProvinceStateList provinceList =  countries.get(which).getProvinceStateList();
							List<String> cityList = countries.get(which).getCityList();

							// A country with provinces opens the province dialog and tags the
							// spinner with the province list. A country with only cities opens the
							// city dialog. A country with neither leaves the views as they were.
							if(provinceList != null && provinceList.getProvienceList().size() > 0){
								provinceStateKey =  provinceList.getName();
								showProvinceDialog(provinceList);
								TextView tv = (TextView)findViewById(R.id.addressField);
								tv.setVisibility(View.GONE);
								View cities = findViewById(R.id.citySpinner);
								cities.setVisibility(View.VISIBLE);
								cities.setTag(countries.get(which).getProvinceStateList());

							}else if(cityList != null && cityList.size() > 0){

								showCityDialog(cityList);
								View spinner = findViewById(R.id.citySpinner);
								spinner.setVisibility(View.VISIBLE);
								findViewById(R.id.addressField).setVisibility(View.GONE);
								spinner.setTag(cityList);
							}
						}

					}
				});
		builder.create().show();
	}


	/**
	 * When close is true, the error dialog is told to close the screen. loadRefineSettings passes
	 * true when settings cannot be loaded.
	 */
	protected void showMessage(String message, boolean close) {
		ProjectUtil.showErrorDialog(message, AdvanceFilterSearch.this, close);
	}

	/**
	 * Opens a searchable city list. A null list does nothing. The dialog list and the city spinner
	 * share one adapter, so a position picked in the dialog is applied to the spinner directly.
	 */
	protected void showCityDialog(List<String> cityList){
		if(cityList == null)
			return ;

		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);

		View inflater = View.inflate(this, R.layout.city_list_dialague, null);
		final ListView listView = (ListView) inflater.findViewById(R.id.list);
		inflater.findViewById(R.id.titleLayout).
			setBackgroundColor(SearchApi.getAppConfig().getBackgroundColor());
		((TextView) inflater.findViewById(R.id.title)).
			setTextColor(SearchApi.getAppConfig().getTextColor());
		
		// The adapter gets a copy, so whatever it does to its list never reaches cityList, which
		// also becomes the spinner's tag.
		List<String> list1 = new ArrayList<String > (cityList);
		final CityAdapter adapter =  new CityAdapter(this, list1);
		EditText searchBox = (EditText) inflater.findViewById(R.id.searchBox);
		
		searchBox.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The filter text is uppercased before filtering the adapter.
				adapter.getFilter().filter(s.toString().toUpperCase());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		searchBox.setSingleLine();
		searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		
		final Spinner citySpinner = (Spinner) findViewById(R.id.citySpinner);

		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(R.string.cancel_str, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				citySpinner.setEnabled(true);
			}
		});

		citySpinner.setAdapter(adapter);
		citySpinner.setTag(cityList);
		listView.setAdapter(adapter);
		builder.setView(inflater);
		
		AlertDialog dialog = builder.create();
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3) {
				dialog.dismiss();
				// A pick selects the same position on the spinner and records the city unless it
				// is the "Select City" placeholder.
				citySpinner.setSelection(pos);

				if (!"Select City".equals(citySpinner.getSelectedItem().toString()))
					searchParams.put("city", citySpinner.getSelectedItem().toString());
			}
		});
		dialog.show();
		// Clearing these flags after show lets the dialog's search box take keyboard input, and
		// the soft input mode opens the keyboard at once.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * Reads the "userdata" preference and decodes it with ProjectUtil.splitAndDecode. A stored
	 * value of one character or less, or a failed decode, gives an empty list, so callers never
	 * receive null.
	 */
	protected List<String> loadSavedSuggestions() {
		String stored = ProjectUtil.getPrefString(this, "userdata");
		List<String> list = null;
		if (stored != null && stored.length() > 1) {
			list = ProjectUtil.splitAndDecode(stored);
			if (list == null) {
				list = new ArrayList<String>();
			}
		} else {
			list = new ArrayList<String>();
		}
		
		return list;
	}

	protected void setupSeekBar(ViewGroup layout, RefineOptions refineObj) {
		
		if(layout == null)
			return;
		
		if(refineObj == null){
			layout.setVisibility(View.GONE);
			layout.setTag(null);
			return;
		}else{
			// The tag is what readSeekValue and resetSeekBar read back. A null tag means the bar
			// takes no part in the search.
			layout.setTag(refineObj);
			layout.setVisibility(View.VISIBLE);
		}
		
		TextView label = (TextView) layout.findViewById(R.id.label);
		TextView status = (TextView) layout.findViewById(R.id.status);
		SeekBar seek = (SeekBar) layout.findViewById(R.id.seek);
		
		// Each option occupies 1000 progress units. With 5 options the max is 4000 and option i
		// sits at i*1000. readSeekValue and resetSeekBar divide by 1000 to get the index back.
		seek.setMax( (refineObj.getRefineOptionList().size() - 1) * 1000);

		String mVal = refineObj.getName();
		String selectedVal = searchSession.getParam(mVal);
		if (selectedVal != null) {

			// A saved value not found in the options (index -1) puts the bar at 0. The bold status
			// text marks that a saved value exists.
			int selIndex = refineObj.getIndexForKey(selectedVal);
			seek.setProgress(selIndex >= 0 ? (selIndex * 1000): 0);
			status.setTypeface(Typeface.DEFAULT_BOLD);

		}else {
			seek.setProgress(0);
			status.setTypeface(Typeface.DEFAULT);
		}

		label.setText(refineObj.getLabel());
		RefineOption ref = refineObj.getRefineOptionList().get( seek.getProgress() / 1000 );
		// Falls back to the first option if the list holds null at that index.
		RefineOption val2 = (ref==null) ? (refineObj.getRefineOptionList().get(0)) : ref ;
		status.setText(val2.getDisplayValue() + " " );

		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				// Snap to the nearest option step
				int progress = Math.round((arg0.getProgress() + 500) / 1000) * 1000 ;
				arg0.setProgress(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {

			}

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				// Truncating division means that while dragging, 2700 still shows option 2 until
				// release snaps the bar to 3000. Option 0 is drawn in the normal typeface and all
				// others in bold.
				int progress = Math.round(arg1 / 1000);
				RefineOption ref = refineObj.getRefineOptionList().get( progress );
				status.setText(ref.getDisplayValue() + " " );

				if(progress > 0)
					status.setTypeface(Typeface.DEFAULT_BOLD);
				else
					status.setTypeface(Typeface.DEFAULT);

			}
		} );

	}

	/**
	 * Same seven layouts and option keys as setupSeekBars, but each bar is moved to option 0
	 * instead of its saved value.
	 */
	protected void resetSeekBars() {
		ViewGroup minSeekLayout = (ViewGroup) findViewById(R.id.minSeekLayout);
		ViewGroup maxSeekLayout = (ViewGroup) findViewById(R.id.maxSeekLayout);
		ViewGroup bedSeekLayout = (ViewGroup) findViewById(R.id.bedSeekLayout);
		ViewGroup bathSeekLayout = (ViewGroup) findViewById(R.id.bathSeekLayout);
		ViewGroup homeSeekLayout = (ViewGroup) findViewById(R.id.homeSeekLayout);
		ViewGroup lotSeekLayout = (ViewGroup) findViewById(R.id.lotSeekLayout);
		ViewGroup radiusSeekLayout = (ViewGroup) findViewById(R.id.radiusSeekLayout);

		RefineOptions sMinPrice = refineSettings.getRefineOption("MIN_PRICE");
		RefineOptions sMaxPrice	= refineSettings.getRefineOption("MAX_PRICE");
		RefineOptions sBed = refineSettings.getRefineOption("BEDS");
		RefineOptions sBaths = refineSettings.getRefineOption("BATHS");
		RefineOptions sHomeSize = refineSettings.getRefineOption("HOME_SIZE");
		RefineOptions sLotSize = refineSettings.getRefineOption("LOT_SIZE");
		RefineOptions sRadius = refineSettings.getRefineOption("SEARCH_DISTANCE");

		resetSeekBar(minSeekLayout, sMinPrice);
		resetSeekBar(maxSeekLayout, sMaxPrice);
		resetSeekBar(bedSeekLayout, sBed);
		resetSeekBar(bathSeekLayout, sBaths);
		resetSeekBar(homeSeekLayout, sHomeSize);
		resetSeekBar(lotSeekLayout, sLotSize);
		resetSeekBar(radiusSeekLayout, sRadius);
	}

	/**
	 * View-taking entry point that empties the address field.
	 */
	public void clearAddress(View view){
		clearAddressText();
	}

	/**
	 * Shows a masked text dialog. When the trimmed input equals the devPassword string resource,
	 * ignoring case, it starts the named developer activity.
	 */
	protected void showDeveloperLogin(){
		AlertDialog.Builder alert = new AlertDialog.Builder(AdvanceFilterSearch.this).
				setCancelable(false);;
		alert.setTitle("Developer Access");
		final EditText passwordField = new EditText(AdvanceFilterSearch.this);
		passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		passwordField.setHint("Password");

		alert.setView(passwordField);
		alert.setNeutralButton("Enter",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						String value = ProjectUtil
								.getTrimmedText(passwordField);
						dialog.cancel();
						if (value.equalsIgnoreCase(AdvanceFilterSearch.this.getString(R.string.devPassword))) {
							ProjectUtil.startActivityWithExtras(AdvanceFilterSearch.this, "com.lorranix.android.DevHackActivity", new Object[0]);
						}
					}
				});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						dialog.cancel();
					}
				});
		alert.show();
	}

	/**
	 * The order matters: setupSearchToggles reads the adapter installed by setupSearchTypeSpinner.
	 * The screen area is shown only after every section is built.
	 */
	protected void refreshViews() {
		setupSearchTypeSpinner();
		setupCountrySpinner();
		setupSeekBars();
		setupPropertyTypes();
		setupStatusBoxes();
		setupSearchToggles();
		setupMlsField();
		findViewById(R.id.screenArea).setVisibility(View.VISIBLE);
	}

	/**
	 * When the shared international settings are missing, it loads them and calls itself again. If
	 * the load leaves them null, nothing is shown. With no countries in the chosen list, it
	 * returns without a dialog.
	 */
	protected void showCountryPicker() {
        resources = getResources();
		if(AppActivity.refineSettings == null){

			new SearchBase(this, 1) {

				@Override
				protected void performSearch() {
					if(AppActivity.refineSettings != null)
						showCountryPicker();
				}

				@Override
				protected void performLoad() {
					AppActivity.refineSettings = AdvanceFilterSearch.this.searchSession.getInternationalLocations(
							ProjectUtil.getSignatureAppId(AdvanceFilterSearch.this)).getRefineSettings();
				}
			}.start2();
			return ;
		}

		List<CountryList> countryLists = AppActivity.refineSettings.getCountryList();
		CountryList countryList = countryLists != null && countryLists.size() > 0 ? countryLists.get(0) : null;

		if(countryLists != null){
			for(CountryList countryList1  : countryLists ){
				if( applicationType.equalsIgnoreCase(countryList1.getApplicationType())){
					countryList = countryList1;
					break;
				}
			}
		}

		List<Country> countries = countryList != null ? countryList.getCountryList() : null;
		if(countries == null)
			return ;
		showCountryDialog(getString(R.string.select_str)+ countryList.getLabel(), countryList);
	}


	/**
	 * Colors the header from the app config. The back icon variant depends on whether the
	 * background color is dark. Without a header bar nothing happens, and without a config the bar
	 * is only made visible.
	 */
	protected void applyHeaderTheme() {		
		ViewGroup hBar = (ViewGroup) findViewById(R.id.HeaderBar);
		if (hBar == null) return;
		
		AppConfig2 appConfig = SearchApi.getAppConfig();
		if (appConfig != null) {
			View actionBack = findViewById(R.id.headerBackAction);
			if (actionBack != null && actionBack instanceof ImageView) {
				((ImageView) actionBack).setImageResource(
						ProjectUtil.isDarkColor(appConfig.getBackgroundColor()) ? 
								R.drawable.header_back : R.drawable.header_back_dark);
			}
			hBar.setBackgroundColor(appConfig.getBackgroundColor());		
			((TextView)hBar.findViewById(R.id.title)).setTextColor(appConfig.getTextColor());
			((TextView)hBar.findViewById(R.id.buttonSearch)).setTextColor(appConfig.getTextColor());
		}
		
		hBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Array adapter that paints each row's separator in the branding highlight color, or black
	 * when branding info is missing.
	 */
	class BrandedAdapter<T> extends ArrayAdapter<T> {
		
		public BrandedAdapter(BaseActivity2 context, int xmlLayout, int itemResourceId, List<T> itemValues) {
			super(context, xmlLayout, itemResourceId, itemValues);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = super.getView(position, convertView, parent);
			BrandingInfo info = SearchApi.getAppConfig() != null ? 
					SearchApi.getAppConfig().getBrandingInfo() :null;
			int highlightColor = Color.parseColor(info != null ? info.getHighlightedColor() : "#000000");
			View view = rowView != null ? rowView.findViewById(R.id.lineSeperator) : null;
			if(view != null)
				view.setBackgroundColor(highlightColor);
			return rowView;
		}
	}

	/**
	 * Switches the form to current-location mode. Without coarse location permission it asks
	 * first, using request code 102. On grant, or when permission already exists, a known location
	 * clears countryCode and shows the current-location label in place of the city spinner. Denial
	 * changes nothing.
	 */
	public void listenGPS(View view) {
		Log.i("AdvanceFilterSearch", "ListenGPS");
		if (!PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
			List<PermissionHelper.PermissionRequest> permissionRequests = new ArrayList<>();
			permissionRequests.add(new PermissionHelper.PermissionRequest(
					getString(R.string.location_per_title),
					Manifest.permission.ACCESS_COARSE_LOCATION,
					getString(R.string.developer_request_gps_access),
					getString(R.string.developer_assist_gps_setting)
			));
			permissionHelper.requestPermissions(this, permissionRequests, 102, new PermissionHelper.PermissionCallback() {
				@Override
				public void onGranted() {
					currentLocation = locationProvider.fetchLastLocation();
					if (currentLocation != null) {
						countryCode = null ;
						addressField.setText(currentLocationLabel);
						addressField.setVisibility(View.VISIBLE);
						findViewById(R.id.citySpinner).setVisibility(View.GONE);
					}
				}

				@Override
				public void onDenied() {

				}
			});
		} else {
			currentLocation = locationProvider.fetchLastLocation();
			if (currentLocation != null) {
				countryCode = null ;
				addressField.setText(currentLocationLabel);
				addressField.setVisibility(View.VISIBLE);
				findViewById(R.id.citySpinner).setVisibility(View.GONE);
			}
		}

		// A request still in progress returns here right away, so this tries the last known
		// location once more.
		if(currentLocation == null){
			currentLocation = locationProvider.fetchLastLocation() ;
		}
		Log.i("AdvanceFilterSearch", countryCode+"");
	}

	/**
	 * Request code 0 pairs with onActivityResult, which puts the recognized "RETPARAM" text into
	 * the address field.
	 */
	public void listenVoice(View view) {
		Intent i = new Intent();
		Analytics.logEvent("01-Advanced Search", "Summary", "Voice input");
		i.setClassName(this, "com.lorranix.android.util.VoiceRecognitionActivity");
		startActivityForResult(i, 0);
	}

	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		// Code 0 is voice input and code 250 is the address suggester. Other codes and non-OK
		// results are ignored.
		if (reqCode == 0 && resCode == RESULT_OK) {
			Serializable value = data.getSerializableExtra("RETPARAM");
			addressField.setText((value != null)? value.toString() : "");
		} else if (reqCode == 250 && resCode == RESULT_OK) {
			// The suggestion's display text wins over the raw typed input. If both are null, the
			// field is left unchanged, while selectedAddress still holds the new, possibly null,
			// value.
			selectedAddress = data.getParcelableExtra("suggestion_address");
			String address = data.getStringExtra("input_address");
			if (selectedAddress != null) {
				address = selectedAddress.getDisplayText();
			}

			if (address == null) {
				return;
			}
			addressField.setText(address);
		}
	}

	/**
	 * The "All" box sets every visible property-type box to its own state. Any other box unchecks
	 * "All". The summary label is rebuilt either way.
	 */
	public void onCheck(View view) {
		CheckBox checkBox = (CheckBox)view;

		if(view.getId() == R.id.checkBoxAll){

			for(CheckBox box: propertyTypeBoxes){
				if(box.getVisibility() == View.VISIBLE)
					box.setChecked(checkBox.isChecked());
			}

		}else {
			propertyTypeBoxes[0].setChecked(false);
		}

		String label = "";
		label = joinCheckedLabels(propertyTypeBoxes);
		TextView tv = ((TextView)findViewById(R.id.propertyType));
		tv.setText(label );

	}

	/**
	 * Resets the visible form controls. Session params, the listing-number field and searchParams
	 * are left untouched. The status boxes are rebuilt from the saved session params and option
	 * defaults rather than simply cleared.
	 */
	public void onClear(View view) {

		clearAddressText();
		resetSeekBars();
		clearPropertyTypes();
		setupStatusBoxes();
		clearToggles();
	}
	
	public void onCountryClick(View v) {
		showCountryPicker();
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.advanced_search_new);
		Configuration configuration = getResources().getConfiguration();
		// Reapplies the current configuration to the resources.
		getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());

		// Must run after the activity has resources, so the label is localized before any field
		// shows it.
		currentLocationLabel = getString(R.string.current_location);
		
		propertyTypeBoxes = new CheckBox[]{
				(CheckBox)findViewById(R.id.checkBoxAll),
				(CheckBox)findViewById(R.id.checkBoxSingle),
				(CheckBox)findViewById(R.id.checkBoxtownHouse),
				(CheckBox)findViewById(R.id.checkBoxMulti),
				(CheckBox)findViewById(R.id.checkBoxcoop),
				(CheckBox)findViewById(R.id.checkBoxComm),
				(CheckBox)findViewById(R.id.checkBoxlot),
				(CheckBox)findViewById(R.id.checkBoxFarmsRanch),				
		};

		statusBoxes = new CheckBox[]{
				(CheckBox)findViewById(R.id.checkBox1),
				(CheckBox)findViewById(R.id.checkBox2),
				(CheckBox)findViewById(R.id.checkBox3),
				(CheckBox)findViewById(R.id.checkBox4),
				(CheckBox)findViewById(R.id.checkBox5),
				(CheckBox)findViewById(R.id.checkBox6),
				(CheckBox)findViewById(R.id.checkBox7),
				(CheckBox)findViewById(R.id.checkBox8),

		};

		String resultsPerPageStr = getString(R.string.results_per_page);
		try {
			this.resultsPerPage = Integer.parseInt(resultsPerPageStr);
		} catch (NumberFormatException except) {
			resultsPerPage = 10;
		}


		defaultView = ProjectUtil.getPrefInt(this, "default_view_new");
		defaultView = getIntent().getIntExtra("defaultView", defaultView);
		// -1 when the intent carries no search type. See the searchType field.
		searchType = getIntent().getIntExtra("searchType", -1);

		locationProvider = new GpsManager(((SAApplication)getApplication()).locationClient);

		// The shared search session that every putParam and getParam in this class reads and
		// writes.
		searchSession = SearchApi.peekInstance();
		permissionHelper = new PermissionHelper();
		addressField = (EditText)findViewById(R.id.addressField);

		// Listeners are wired before loadRefineSettings starts, and refreshViews later fills the
		// controls when the settings arrive.
		setupAddressListeners();
		setupViewListeners();
		loadRefineSettings();
		applyHeaderTheme();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		locationProvider = null;
		// Location callbacks are already removed in onPause.
		this.finish();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Logger.logMessage("LOW MEMORY CALLED");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with onResume: updates stop and the callback is detached while the screen is not
		// in front.
		locationProvider.stopLocationUpdates();
		locationProvider.setLocationCallback((LocationCallback)null);
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		locationProvider.setLocationCallback(this);
		locationProvider.startLocationUpdates();
		setupAddressSuggestions();
	}

	/**
	 * Builds a search from the form and starts it. The listing-number field, when filled, takes
	 * priority over every other route.
	 */
	public void onSearch(View view)	{
		// Session params are cleared first so values from an earlier search do not leak in. Every
		// filter below is put again from the controls.
		searchSession.clearParams();
		EditText mlsField = (EditText)findViewById(R.id.mlsNumber);

		Log.i("AdvanceFilterSearch", countryCode+"");
		RefineOptionAdapter2 adapter2 = (RefineOptionAdapter2)((Spinner)findViewById(R.id.searchTypeSpinner)).getAdapter();
		RefineOption option =  adapter2.getSelectedOption() ;
		String searchTypeText = option.getValue();

		ProjectUtil.hideKeyboard(this, addressField);

		// A search-type option with no value shows a prompt instead of searching.
		if (searchTypeText == null) {
			showMessage(getString(R.string.select_search_type),false);
			return;
		}
		applicationType = searchTypeText ;
		String address = ProjectUtil.getTrimmedText(addressField);
		String mlsNumber = ProjectUtil.getTrimmedText( mlsField);

		if(mlsNumber == null || mlsNumber.length() <= 0){

			if(countryCode == null || "US".equalsIgnoreCase(countryCode)){
				// For example, "NY" or "Main" (under five characters) is treated as the
				// current-location label.
				if(address.length() < 5){//short input falls back to the current location
					address = currentLocationLabel;
				}

			}

			ViewGroup minSeekLayout = (ViewGroup) findViewById(R.id.minSeekLayout);
			ViewGroup maxSeekLayout = (ViewGroup) findViewById(R.id.maxSeekLayout);
			ViewGroup bedSeekLayout = (ViewGroup) findViewById(R.id.bedSeekLayout);
			ViewGroup bathSeekLayout = (ViewGroup) findViewById(R.id.bathSeekLayout);
			ViewGroup homeSeekLayout = (ViewGroup) findViewById(R.id.homeSeekLayout);
			ViewGroup lotSeekLayout = (ViewGroup) findViewById(R.id.lotSeekLayout);
			ViewGroup radiusSeekLayout = (ViewGroup) findViewById(R.id.radiusSeekLayout);

			String seekValue = readSeekValue(minSeekLayout);
			double minPrice = seekValue != null ? Double.parseDouble(seekValue) : 0;

			seekValue = readSeekValue(maxSeekLayout);
			double maxPrice = seekValue != null ? Double.parseDouble(seekValue) : 0;

			// For example, a minimum of 300000 with a maximum of 200000 stops with an error. A bar
			// without an option set counts as 0.
			if((minPrice > maxPrice)){
				showMessage(this.getString(R.string.max_price_error),false);
				return ;
			}

			// The return values are discarded. These calls run only so readSeekValue stores each
			// bar's param.
			seekValue = readSeekValue(bedSeekLayout);
			seekValue = readSeekValue(bathSeekLayout);
			seekValue = readSeekValue(homeSeekLayout);
			seekValue = readSeekValue(lotSeekLayout);
			seekValue = readSeekValue(radiusSeekLayout);

			Analytics.logEvent("01-Advanced Search", "Search Type", searchTypeText);
			searchSession.trackLead(searchTypeText);

			CheckBox openHouseToggle = (CheckBox)findViewById(R.id.openHouseToggle);
			CheckBox priceReductionToggle = (CheckBox)findViewById(R.id.priceReductionToggle);
			CheckBox newInMarketToggle = (CheckBox)findViewById(R.id.newinMarketToggle);

			if(openHouseToggle.getVisibility() == View.VISIBLE && openHouseToggle.isChecked()) {
				Analytics.logEvent("01-Advanced Search", "Summary", "OpenHouse");
				searchSession.putParam("OpenHouses", "A");
			}
			
			if(priceReductionToggle.getVisibility() == View.VISIBLE && priceReductionToggle.isChecked()) {
				Analytics.logEvent("01-Advanced Search", "Summary", "Price Reduction");
				searchSession.putParam("RecentPriceChange", "true");
			}
			
			if(newInMarketToggle.getVisibility() == View.VISIBLE && newInMarketToggle.isChecked()) {
				Analytics.logEvent("01-Advanced Search", "Summary", "New to Market");
				searchSession.putParam("NewListing", "true");
			}

			// Joins the values of checked property types with commas. "All" sits first in the
			// array, so when it is checked the builder restarts with only its value and the loop
			// stops. For example, values "SF" and "CO" give "SF,CO" once the trailing comma is
			// cut.
			StringBuilder builder  = new StringBuilder();
			for (CheckBox box: propertyTypeBoxes){
				if(box.isChecked()){
					String optionValue = null ;
					Properties labelToValue = (Properties) box.getTag();
					if(labelToValue != null ){
						CharSequence key =  box.getText();
						optionValue = labelToValue.getProperty("" + key);
					}
					builder.append(optionValue != null ? optionValue +"," : "");
					Analytics.logEvent("01-Advanced Search", "Property Type", "" + box.getText().toString());
					if(box.getId() == R.id.checkBoxAll){
						builder  = new StringBuilder();
						builder.append(optionValue != null ? optionValue +"," : "");
						Analytics.logEvent("01-Advanced Search", "Property Type", "" + box.getText().toString());
						break;
					}
				}
			}

			if(builder.length() > 1){//Trailing Comma
				String statuses = builder.substring(0,builder.length()-1);
				searchSession.putParam("PropertyType",statuses);
			}

			// builder collects status labels for analytics, and builder2 collects the non-empty
			// option values sent as ListingStatus.
			builder  = new StringBuilder();
			StringBuilder builder2  = new StringBuilder();
			for (CheckBox box: statusBoxes){
				if(box.isChecked()){
					String optionValue = null ;
					RefineOption opt = (RefineOption) box.getTag();
					if(opt != null ){
						optionValue = opt.getValue();
					}
					builder.append(box.getText()+",");
					if(optionValue != null && optionValue.length() > 0)
						builder2.append(optionValue != null ? optionValue +"," : "");
				}
			}
			
			if(builder.length() > 1){//Trailing Comma
				String statuses =  builder.substring(0,builder.length()-1);
				Analytics.logEvent("01-Advanced Search", "Property Status", "" + statuses);
			}

			if(builder2.length() > 1){//Trailing Comma
				String statuses =  builder2.substring(0,builder2.length()-1);
				searchSession.putParam("ListingStatus",statuses);
			}

			// Routes are tried in order: the current-location label, the three map labels, a
			// non-US country, the two special literals, then the typed address. The label routes
			// apply only while the address field is visible.
			if(currentLocationLabel.equalsIgnoreCase(address) && addressField.getVisibility() == View.VISIBLE) {

				//Check Permissions
				if (!PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					List<PermissionHelper.PermissionRequest> permissionRequests = new ArrayList<>();
					permissionRequests.add(new PermissionHelper.PermissionRequest(
							getString(R.string.location_per_title),
							Manifest.permission.ACCESS_COARSE_LOCATION,
							getString(R.string.developer_request_gps_access),
							getString(R.string.developer_assist_gps_setting)
					));
					// Same permission flow as listenGPS. The search starts only once a location is
					// known, and denial leaves the form as it is.
					permissionHelper.requestPermissions(this, permissionRequests, 102, new PermissionHelper.PermissionCallback() {
						@Override
						public void onGranted() {
							currentLocation = locationProvider.fetchLastLocation();
							if (currentLocation != null) {
								Analytics.logEvent("01-Advanced Search", "Summary", "Current Location Search/Refine");
								ProjectUtil.startSearch(AdvanceFilterSearch.this, 1, 10, defaultView, resultsPerPage);
							}
						}

						@Override
						public void onDenied() {

						}
					});
				} else {
					currentLocation = locationProvider.fetchLastLocation();
					if (currentLocation != null) {
						Analytics.logEvent("01-Advanced Search", "Summary", "Current Location Search/Refine");
						ProjectUtil.startSearch(this, 1, 10, defaultView, resultsPerPage);
					}
				}
			}
			else if ("Map Draw".equalsIgnoreCase(address) && addressField.getVisibility() == View.VISIBLE) {
				Analytics.logEvent("01-Advanced Search", "Summary", "Draw Refine");
				ProjectUtil.startSearch(this, 0, 14, defaultView, resultsPerPage);
			} 
			else if ("Map Point".equalsIgnoreCase(address) && addressField.getVisibility() == View.VISIBLE) {
				Analytics.logEvent("01-Advanced Search", "Summary", "Point Refine");
				ProjectUtil.startSearch(this, 0, 13, defaultView, resultsPerPage);
			} 
			else if ("Map Search".equalsIgnoreCase(address) && addressField.getVisibility() == View.VISIBLE) {
				Analytics.logEvent("01-Advanced Search", "Summary", "Map Search Refine");
				ProjectUtil.startSearch(this, 0, 8, defaultView, resultsPerPage);
			} 
			else if(countryCode != null && !"US".equalsIgnoreCase(countryCode)) {

				// International searches require a province when the chosen country has one, and a
				// city in every case.
				if(provinceStateKey != null){
					String value =  searchParams.get(provinceStateKey);
					if(value == null || value.length() < 1 ){
						showMessage(getString(R.string.select_prov_city),  false);
						return;
					}
				}
				String city = searchParams.get("city");
				if(city == null || city.length() < 1 ){
					showMessage(getString(R.string.select_city),  false);
					return;
				}

				//For International version
				Analytics.logEvent("01-Search By Country", "Where Used", "Advance Search");
				Analytics.logEvent("01-Search By Country", "Selected Country ", countryCode);
				// Entries with null values are skipped. Every other value is URL-encoded into the
				// session.
				for (Map.Entry<String, String> entry : searchParams.entrySet())
				{
					if (entry.getValue() == null)
						continue;
					String value = URLEncoder.encode(entry.getValue());
					searchSession.putParam(entry.getKey(), value);
				}

				Analytics.logEvent("01-Advanced Search", "Summary", "International Search");
				ProjectUtil.startSearch(this, 0, 3, defaultView, resultsPerPage);
			}
			else if ("@CRASH".equals(address)){
				// Typing this exact text throws a RuntimeException.
				throw new RuntimeException("You ask me to crash");
			}
			else if(address.equalsIgnoreCase("@debug")) {
				showDeveloperLogin();
			}
			else {
				Analytics.logEvent("01-Search By Country", "Where Used", "Advance Search");
				Analytics.logEvent("01-Search By Country", "Selected Country ", "US");
				Analytics.logEvent("01-Advanced Search", "Search Performed", "Single Line Entry");
				Analytics.logEvent("01-Single line entry", "Where Used", "Advance Search");
                // An address picked from the suggester, while the field still shows it, is searched as
                // a structured address using its query string. Free text is sent as an encoded
                // city name with search type 2.
                if (selectedAddress != null && selectedAddress.getDisplayText() != null
						&& selectedAddress.getDisplayText().trim().equals(address)) {
					// The structured route passes the suggestion itself and sets
					// DataProvider.extraParams to its query string.
					searchSession.putParam("PayloadVersion", "3");
					DataProvider.extraParams =  selectedAddress.getQueryString();
                    ProjectUtil.startAddressSearch(this, 1, 17,
							defaultView, resultsPerPage, selectedAddress);
                } else {
					searchSession.setCityName(URLEncoder.encode(address));
					ProjectUtil.startSearch(this, 1, 2, defaultView, resultsPerPage);
                }
			}

		} else {
			searchMls(mlsNumber);
		}
	}

	/**
	 * Runs the listing search with the trimmed text of the listing-number field.
	 */
	public void onSearchMLS(View v){
		searchMls(ProjectUtil.getTrimmedText((EditText)findViewById(R.id.mlsNumber)));
	}

	@Override
	public void onStart() {
		super.onStart();
		// Starts a Flurry session that continues across gaps of up to 30 × 60 × 1000 = 1,800,000
		// ms. It is ended in onStop.
		new FlurryAgent.Builder().withContinueSessionMillis(30*60*1000).build(this, getString(R.string.flurry_key));
		FlurryAgent.onStartSession(this);
	}

	/**
	 * Same pattern as onCheck for the status group: checkBox1 sets every visible status box to its
	 * own state, any other box unchecks it, and the summary is rebuilt.
	 */
	public void onStatusCheckBoxClicked(View view) {
		CheckBox checkBox = (CheckBox)view;

		if(view.getId() == R.id.checkBox1){
			for(CheckBox box: statusBoxes){
				if(box.getVisibility() == View.VISIBLE)
					box.setChecked(checkBox.isChecked());
			}
		}else {
			statusBoxes[0].setChecked(false);
		}

		String label = joinCheckedLabels(statusBoxes);
		TextView tv = ((TextView)findViewById(R.id.statusType));
		tv.setText(label );
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Flips the status panel and sets the arrow from the new visibility: down when open, right
	 * when closed.
	 */
	public void togglePropertyStatus(View view) {
		View status = findViewById(R.id.propertyStatusLayout);
		status.setVisibility(status.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		ImageView statusImage =  ((ImageView)findViewById(R.id.statusLayoutIndicationImage));
		statusImage.setImageResource(status.getVisibility()==View.VISIBLE ?
				R.drawable.point_down : R.drawable.point_right);
	}
}
