/*
 * Runs an advanced property search form. onCreate binds the views and calls loadOptions.
 * loadOptions runs a SearchBase task that may first fill the location from a GPS reverse geocode
 * or a voice result, then fetches refine options into the static refineOptions. populateFields
 * uses those options to fill the country, state and city, choose a layout mode and build the
 * filter spinners. Entered text, location codes and toggle states are kept in static fields, so
 * they survive when the screen restarts itself by launching a new AdvancedSearch intent and
 * finishing. On submit, getSearchType classifies the inputs, and performSearch rebuilds the shared
 * SearchApi params before calling ProjectUtil.startSearch.
 */
package com.lorranix.android.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.flurry.android.FlurryAgent;
import com.lorranix.android.BaseActivity2;
import com.lorranix.android.Logger;
import com.lorranix.android.SAApplication;
import com.lorranix.android.model.AppConfig2;
import com.lorranix.android.model.SearchApi;
import com.lorranix.android.model.SelectionGroup;
import com.lorranix.android.model.SelectionGroupList;
import com.lorranix.android.resources.AppResources.Drawables;
import com.lorranix.android.resources.AppResources.Ids;
import com.lorranix.android.resources.AppResources.LayoutIds;
import com.lorranix.android.resources.AppResources.Strings;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.GpsManager;
import com.lorranix.android.util.LocationCallback;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Address;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Acts as its own listener for view clicks, spinner selections and GpsManager location updates, so
 * each handler below dispatches on the view or adapter involved.
 */
public class AdvancedSearch extends BaseActivity2 implements OnClickListener, OnItemSelectedListener, LocationCallback {

	/**
	 * Refreshed from SearchApi.getAppConfig in loadHeaderBar, onStart and onRestart; read only
	 * when the header is built.
	 */
	private AppConfig2 headerConfig = null; 
	
	/**
	 * Containers shown or hidden as groups by setLayoutMode and looked up in onCreate;
	 * buttonsLayout and buttonsSegment are both bound to Ids.buttonsegment, so they refer to the
	 * same view.
	 */
	RelativeLayout stateLayout = null;
	RelativeLayout zipLayout = null;
	LinearLayout usAddressLayout = null;
	TableLayout addressTable = null;
	RelativeLayout buttonsLayout = null;
	RelativeLayout countryLayout = null;
	RelativeLayout headerBarLayout = null;
	TableLayout filtersTable = null;
	RelativeLayout submit2Layout = null;
	RelativeLayout buttonsSegment = null;
	RelativeLayout refineLayout = null;

	/**
	 * 0 = single country, 1 = international, 2 = US among several countries; set by populateFields
	 * and read by populateFilterSpinners and performSearch.
	 */
	public int searchMode;

	//GUI Elements
	private static boolean openHouseChecked, priceReductionChecked, newListingChecked;
	/**
	 * Static so the static saveTextFields can read the current text without an instance.
	 */
	private static EditText zipField;
	private static EditText addressField;
	private static EditText listingNumberField;

	// Which filter toggles are enabled
	private boolean openHouseEnabled, newListingEnabled, priceReductionEnabled;

	/**
	 * Set by searchNearby just before the screen restarts; the next instance's performLoad
	 * consumes it once and clears it.
	 */
	private static boolean gpsSearchPending = false;
	/**
	 * Voice counterpart of gpsSearchPending, set in onActivityResult together with voiceAddress.
	 */
	private static boolean voiceSearchPending = false;
	private static Address voiceAddress = null;

	private Spinner searchTypeSpinner;
	private TextView stateSpinner;
	private TextView citySpinner;
	private TextView countrySpinner;
	private Button submitButton;
	private Button submitButton1;
	private Button submitButton2;

	private ImageButton gpsButton;
	private ImageButton voiceButton;

	/**
	 * Set to true when a load is driven by GPS reverse geocoding.
	 */
	public static boolean usingGps = false;

	/**
	 * Shared search service obtained in onCreate; every parameter for the search is written into
	 * it before ProjectUtil.startSearch.
	 */
	protected SearchApi searchService;

	/**
	 * Maps a request parameter name to its chosen value, filled by filter spinners in
	 * onItemSelected and by the toggles in performSearch; created in onCreate.
	 */
	protected Map<String,String> refineParams = null;
	/**
	 * Static cache of the fetched refine groups; null means loadOptions must fetch them again,
	 * which is why every restart path nulls it first.
	 */
	public static SelectionGroupList refineOptions;

	/**
	 * Both indices are reset to 0 by resetFilters; searchTypeIndex is also zeroed when no
	 * data-type spinner is offered.
	 */
	public static int searchTypeIndex;
	public static int refineIndex;

	/**
	 * Static so the values outlive each restart and are written back into the fields by
	 * populateFields.
	 */
	public static String zipCode;
	public static String streetAddress;
	public static String savedAddress;

	/**
	 * Display names shown on the picker views; the matching *Code fields below are the values sent
	 * as search parameters.
	 */
	public static String stateName;
	public static String cityName;
	public static String countryName;

	public static String stateCode;
	public static String cityCode;
	public static String countryCode;

	/**
	 * Starts from GpsManager's last known fix and is replaced by each onLocationChanged callback.
	 */
	private Location currentLocation = GpsManager.getLastLocation();
	private GpsManager locationHelper = null;

	/**
	 * Read from preferences in onCreate; -1 until then, and passed unchanged to every startSearch
	 * call.
	 */
	private int defaultViewType = -1;

	/**
	 * Clears every static location and text value to "" and both indices to 0; toggle states and
	 * refineOptions are not touched.
	 */
	public static void resetFilters(){

		// A chained assignment: every name in the chain receives the same empty string.
		savedAddress = AdvancedSearch.zipCode = AdvancedSearch.streetAddress = 
				AdvancedSearch.countryName = AdvancedSearch.countryCode  = 
				AdvancedSearch.cityName = AdvancedSearch.cityCode = 
				AdvancedSearch.stateName = AdvancedSearch.stateCode = "";

		AdvancedSearch.searchTypeIndex = AdvancedSearch.refineIndex = 0;
	}

	/**
	 * Copies the current field text into the statics so the next instance shows it again, and
	 * drops the cached options so that instance fetches them afresh.
	 */
	public static void saveTextFields(){

		if(zipField != null)
			zipCode = ProjectUtil.getTrimmedText(zipField);
		if(addressField != null)
			streetAddress = ProjectUtil.getTrimmedText(addressField);

		// refresh refine options
		refineOptions = null;

	}

	/******* Locator ****/
	private void searchNearby(){

		Analytics.trackEvent("01-Advanced Search", "Search Performed ", "location");
		Analytics.trackEvent("01-Advanced Search", "Summary", "Current location");

		// Falls back to the helper's last location only when no fix has arrived through
		// onLocationChanged yet.
		currentLocation = currentLocation == null ? locationHelper.fetchLastLocation() : currentLocation;


		// When location services are off, the user is only sent to settings and no search starts.
		if(!GpsManager.isLocationEnabled(this.getApplicationContext())) {
			GpsManager.promptLocationSettings((Activity)this);
		}
		else if(currentLocation==null){
			// With services on but still no fix, an error is shown and the screen stays open.
			showErrorDialog(getString(Strings.gps_error_text),false); 
		}else{			

			
				// Rather than geocoding here, the flag is set and the screen restarts; the new
				// instance's performLoad does the reverse geocode.
				gpsSearchPending = true;
				
				// refresh refine options
				refineOptions = null;
				
				// Get advanced search template from config, default "0"
				Intent intent = ProjectUtil.createIntent(this, "AdvancedSearch", null);
				// The package name and the configured screen template are added as categories,
				// with "0" used when the config key is absent.
				intent.addCategory(this.getPackageName());
			
				String template = ProjectUtil.appConfig.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
				intent.addCategory(template != null ? template : "0");	
				startActivity(intent);
				// Finishing leaves only the restarted instance on the back stack.
				finish();
				
		
		}
	}


	/******* LOADING *********/

	public void loadOptions(){
		
		loadHeaderBar(false);

		// The caller may pass a custom loading message; otherwise the default refine-settings text
		// is shown.
		String s = getIntent().getStringExtra("loadingString");

		// performLoad does the data work and performSearch fills the views from refineOptions;
		// loadOptions picks which path runs.
		SearchBase sb = new SearchBase(this,1,s != null ? s :  getString(Strings.load_refine_settings)) {

			@Override
			protected void performSearch(){
				
				populateFields();
			}

			@Override
			protected void performLoad() {

				// The geocoder returns one value each for state and city, so each is copied into
				// both the code and the name statics.
				if(gpsSearchPending) { // Reverse geocode

					// Make sure to use gps on search
					usingGps = true;

					if(currentLocation==null)
						currentLocation = GpsManager.getLastLocation();

					// Process address codes	
					Address a = searchService.reverseGeocode(currentLocation.getLatitude(), currentLocation.getLongitude());

					// If geocoding yields no address, the earlier statics stay as they were, but
					// the pending flag is still cleared below.
					if(a != null) {
						AdvancedSearch.streetAddress = a.getStreet();
						AdvancedSearch.zipCode =  a.getZip();

						AdvancedSearch.stateCode = AdvancedSearch.stateName = a.getState();
						AdvancedSearch.cityCode = AdvancedSearch.cityName = a.getCity();

						searchService.putParam("state", a.getState());
						searchService.putParam("city", a.getCity());
					}

					gpsSearchPending = false;
								
				}else if(voiceSearchPending){

					// Same copying as the GPS branch, but from the Address delivered by voice
					// recognition.
					if(voiceAddress != null) {
						AdvancedSearch.streetAddress = voiceAddress.getStreet();
						AdvancedSearch.zipCode =  voiceAddress.getZip();

						AdvancedSearch.stateCode = AdvancedSearch.stateName = voiceAddress.getState();
						AdvancedSearch.cityCode = AdvancedSearch.cityName = voiceAddress.getCity();

						searchService.putParam("state", voiceAddress.getState());
						searchService.putParam("city", voiceAddress.getCity());
					}

					voiceSearchPending = false;
					
				}

				// Query available data
				refineOptions = searchService.getRefineSettingsAll();

			}
		};

		// With cached options, the loading step is skipped and the fields are filled at once.
		if(refineOptions == null) {
			sb.start2();
		} else {
			sb.performSearch();
		}

	}

	/**
	 * Modes 0 and 2 differ only in showing countryLayout; mode 1 hides all US address and filter
	 * parts and leaves just the country picker; any other value changes nothing.
	 */
	public void setLayoutMode(int searchMode){

		switch(searchMode){

		case 0: // Single country

			this.stateLayout.setVisibility(View.VISIBLE);
			this.zipLayout.setVisibility(View.VISIBLE);
			this.usAddressLayout.setVisibility(View.VISIBLE);
			this.addressTable.setVisibility(View.VISIBLE);
			buttonsLayout.setVisibility(View.VISIBLE);
			countryLayout.setVisibility(View.GONE);

			// Ready
			this.filtersTable.setVisibility(View.VISIBLE);
			this.submit2Layout.setVisibility(View.VISIBLE);
			this.buttonsSegment.setVisibility(View.VISIBLE);
			this.refineLayout.setVisibility(View.VISIBLE);

			break;
		case 1: // For International

			this.stateLayout.setVisibility(View.GONE);
			this.zipLayout.setVisibility(View.GONE);
			this.usAddressLayout.setVisibility(View.GONE);
			this.addressTable.setVisibility(View.GONE);
			buttonsLayout.setVisibility(View.GONE);
			countryLayout.setVisibility(View.VISIBLE);

			// Ready
			this.filtersTable.setVisibility(View.GONE);
			this.submit2Layout.setVisibility(View.GONE);
			this.buttonsSegment.setVisibility(View.GONE);
			this.refineLayout.setVisibility(View.GONE);

			break;
		case 2: // US with country selection

			this.stateLayout.setVisibility(View.VISIBLE);
			this.zipLayout.setVisibility(View.VISIBLE);
			this.usAddressLayout.setVisibility(View.VISIBLE);
			this.addressTable.setVisibility(View.VISIBLE);
			buttonsLayout.setVisibility(View.VISIBLE);
			countryLayout.setVisibility(View.VISIBLE);

			// Ready
			this.filtersTable.setVisibility(View.VISIBLE);
			this.submit2Layout.setVisibility(View.VISIBLE);
			this.buttonsSegment.setVisibility(View.VISIBLE);
			this.refineLayout.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Only stores the fix; it is used the next time searchNearby runs.
	 */
	@Override
	public void onLocationChanged(Location location) {

		currentLocation = location;
	}

	/**
	 * The dialog cannot be dismissed by back or an outside tap; OK closes it and, when
	 * closeActivity is true, also finishes the screen.
	 */
	protected void showErrorDialog(String errorMessageTxt,boolean closeActivity) {

		// Copied into finals so the anonymous click listener can capture them.
		final boolean errorFinish = closeActivity;
		final AdvancedSearch activity = this;
		DialogInterface.OnClickListener diclstnr = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				if(errorFinish == true){
					activity.finish();
				}
			}

		};

		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
				.setCancelable(false);
		dialog.setIcon(Drawables.icon);
		dialog.setTitle(getString(Strings.error_title));
		dialog.setMessage(errorMessageTxt);
		dialog.setNeutralButton("OK", diclstnr);
		AlertDialog alert = dialog.create();
		alert.show();
	}

	/**
	 * Inflates a header bar into the HeaderBar container only when that container exists and an
	 * app config is available; otherwise the inflated view is discarded.
	 */
	protected void loadHeaderBar(boolean showMenuButton) {

		RelativeLayout headerLayout = (RelativeLayout)findViewById(Ids.HeaderBar);
		
		if(headerLayout!=null){
			RelativeLayout headerBar =  (RelativeLayout) View.inflate(this, LayoutIds.header_bar,null);
			headerBar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			headerConfig = SearchApi.getAppConfig();
			if(headerConfig != null && headerBar!=null){
				
				headerBar.setBackgroundColor(headerConfig.getHeaderColor());
				ImageView headerImage = (ImageView)headerBar.findViewById(Ids.headerimage);

				// The header image URL is the configured one plus width and height query
				// parameters taken from ProjectUtil sizes.
				String header_url = headerConfig.getHeaderUrl() +
						"&width=" + ProjectUtil.screenWidth + 
						"&height=" + ProjectUtil.getMapWidth();
				
				if(ProjectUtil.urlLogEnabled){
					Log.i("URL", header_url);
				}

				// Glide shows the login_header placeholder until the image loads, and
				// skipMemoryCache(true) makes each load bypass Glide's memory cache.
				Glide.
				with(this).
				load(header_url).
				placeholder(Drawables.login_header).
				skipMemoryCache(true).
				into(headerImage);

				headerLayout.addView(headerBar, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			}
		}
	}

	protected void populateFields(){

		int ct = 0; //0 for single country, 1 for international, 2 for US among several countries
		
		SelectionGroup sg;
		// fetch country first
		if(refineOptions != null) {

			// The COUNTRY group's description holds the selected code; without the group, the
			// screen assumes US / United States.
			sg = refineOptions.findItemByLabel("COUNTRY");

			AdvancedSearch.countryCode = sg != null ? sg.getDescription() : "US";
			AdvancedSearch.countryName = sg != null ? sg.getValueForKey(AdvancedSearch.countryCode) : "United States";

			// Example: a COUNTRY group with 3 entries and code "us" gives mode 2, the same group
			// with "CA" gives 1, and a group with one entry, or none, gives 0.
			ct = sg != null && sg.getSize() > 1 ? ("US".equalsIgnoreCase(AdvancedSearch.countryCode) ? 2 : 1): 0;	
			// A selected state also goes straight into the service params so later lookups are
			// scoped to it.
			sg = refineOptions.findItemByLabel("STATE");
			if(sg != null){
				AdvancedSearch.stateCode = sg.getDescription();
				AdvancedSearch.stateName = sg.getValueForKey(sg.getDescription());
				this.searchService.putParam("state", sg.getDescription());
			}
			// In international mode the city statics are not overwritten from the group, so a city
			// already held there is the one sent as the parameter.
			sg = refineOptions.findItemByLabel("CITY");
			if(sg != null){
				if(ct != 1){
					AdvancedSearch.cityCode = sg.getDescription();
					AdvancedSearch.cityName = sg.getValueForKey(sg.getDescription());
				}
				this.searchService.putParam("city", AdvancedSearch.cityCode);
			}

		}
		/**** country spinner must be visible***/
		if(countrySpinner != null){

			// The country picker's text is always set when the view exists, whatever the mode.
			countrySpinner.setText(AdvancedSearch.countryName);
			countrySpinner.setOnClickListener(AdvancedSearch.this);
		}
		/***********************/
		this.searchMode = ct;

		// Case 0 has no break and runs the same setup as case 2.
		switch(ct){

		case 0: // Single country

		case 2: // US among several countries

			/*** setting zipcode ****/
			if(zipField != null){

				zipField.setText(AdvancedSearch.zipCode);

			}
			// The phone keypad makes digit entry easy for zip codes.
			zipField.setRawInputType(InputType.TYPE_CLASS_PHONE); // phone keypad

			/*** setting address ****/
			if(addressField != null && AdvancedSearch.streetAddress != null){
				addressField.setText(AdvancedSearch.streetAddress);
			}

			/*** setting gps ****/
			if(gpsButton != null){
				gpsButton.setOnClickListener(AdvancedSearch.this);
			};
			/*** setting voice ****/
			if(voiceButton != null){
				voiceButton.setOnClickListener(AdvancedSearch.this);
			}

			/*** setting readymade portion ****/

			setupStateCitySpinners(refineIndex);


			break;
		case 1: // For International

			// A blank or "Select" city becomes "Any" for both code and name, so the international
			// search sends "Any" as its city.
			if(citySpinner != null) {
				// When city is none.
				if(AdvancedSearch.cityName == null || "".equals(AdvancedSearch.cityName) || "Select".equals(AdvancedSearch.cityName)) {
					AdvancedSearch.cityName = AdvancedSearch.cityCode = "Any";
				}
				citySpinner.setText(AdvancedSearch.cityName);
				citySpinner.setOnClickListener(AdvancedSearch.this);
			}


			break;


		}
		// Visibility is applied only after the field values are set.
		setLayoutMode(ct);
		populateFilterSpinners();
		
		if(submitButton1 != null){
			submitButton1.setOnClickListener(AdvancedSearch.this);
		}
		if(submitButton2 != null){
			submitButton2.setOnClickListener(AdvancedSearch.this);
		}
		if(submitButton != null){
			submitButton.setOnClickListener(AdvancedSearch.this);
		}
		// Each toggle feature is turned on by a string resource; Boolean.parseBoolean treats only
		// "true", ignoring case, as enabled, and anything else as disabled.
		Resources res = getResources();
		//Setting checkboxes and placing thems
		openHouseEnabled = Boolean.parseBoolean(res.getString(Strings.open_house));
		newListingEnabled = Boolean.parseBoolean(res.getString(Strings.new_listing));
		priceReductionEnabled = Boolean.parseBoolean(res.getString(Strings.price_reductions));

		ToggleButton openHouseToggle = (ToggleButton)findViewById(Ids.openHouseToggle);
		ToggleButton priceReductionToggle = (ToggleButton)findViewById(Ids.priceReductionToggle);
		ToggleButton newinMarketToggle = (ToggleButton)findViewById(Ids.newinMarketToggle);

		// When none of the three features is enabled, the whole filters block is hidden; otherwise
		// each toggle is shown and set to its saved static state.
		if(openHouseEnabled || newListingEnabled || priceReductionEnabled){

			findViewById(Ids.filters).setVisibility(View.VISIBLE);

			if(openHouseEnabled){

				openHouseToggle.setVisibility(View.VISIBLE);
				openHouseToggle.setChecked(openHouseChecked);
			}else{
				openHouseToggle.setVisibility(View.GONE);
			}

			if(priceReductionEnabled){

				priceReductionToggle.setChecked(priceReductionChecked);
				priceReductionToggle.setVisibility(View.VISIBLE);

			}else{
				priceReductionToggle.setVisibility(View.GONE);
			}

			if(newListingEnabled){

				newinMarketToggle.setChecked(newListingChecked);
				newinMarketToggle.setVisibility(View.VISIBLE);
			}else{
				newinMarketToggle.setVisibility(View.GONE);
			}

		}else{
			findViewById(Ids.filters).setVisibility(View.GONE);
		}

	}

	/**
	 * The argument is not read. This method expects refineOptions to be loaded whenever the state
	 * or city views exist, because it queries it without a null check.
	 */
	public void setupStateCitySpinners(int index){

		stateSpinner = (TextView) findViewById(Ids.stateSpinner);

		if(stateSpinner != null) {

			// fetch the previously selected state

			SelectionGroup sg = refineOptions.findItemByLabel("STATE");
			String code;
			if(sg != null){

				code = sg.getDescription();

				// Only a non-empty selected code replaces the stored state name with the group's
				// label for that code.
				if(code != null && code.length() > 0) {
					AdvancedSearch.stateName = sg.getValueForKey(code);
				}						
			}
			// When state is none.
			if(AdvancedSearch.stateName == null || "".equals(AdvancedSearch.stateName)) {
				AdvancedSearch.stateName = "Select";
				AdvancedSearch.stateCode = "";
			}

			//Just show the rest

			stateSpinner.setText(AdvancedSearch.stateName);
			stateSpinner.setOnClickListener(AdvancedSearch.this);

		}

		// City options

		citySpinner = (TextView) findViewById(Ids.citySpinner);

		if(citySpinner != null) {

			SelectionGroup sg = refineOptions.findItemByLabel("CITY");
			String code;
			if(sg != null){

				code = sg.getDescription();

				if(code != null && code.length() > 0) {
					AdvancedSearch.cityName = sg.getValueForKey(code);

				}				
			}
			// When city is none.
			if(AdvancedSearch.cityName == null || "".equals(AdvancedSearch.cityName)) {
				// Same placeholder rule for the city: shown as "Select" with an empty code.
				AdvancedSearch.cityName = "Select";
				AdvancedSearch.cityCode = "";
			}

			citySpinner.setText(AdvancedSearch.cityName);
			citySpinner.setOnClickListener(AdvancedSearch.this);
		}

	}

	public void populateFilterSpinners(){

		//SETTING Datatype Spinner
		searchTypeSpinner = (Spinner) findViewById(Ids.searchTypeSpinner);

		// The data-type spinner is set up only when the view exists and options have loaded.
		if(searchTypeSpinner != null && refineOptions != null ) {

			findViewById(Ids.refinesegment).setVisibility(View.VISIBLE);

			SelectionGroup sg = refineOptions.findItemByLabel("DATA_TYPE");

			// International mode, or a missing DATA_TYPE group, hides the segment and resets the
			// stored index to 0.
			if(sg != null && this.searchMode != 1){

				RefineOptionAdapter rc = new RefineOptionAdapter(this, sg);
				searchTypeSpinner.setPrompt(getString(Strings.select_search_type));

				searchTypeSpinner.setAdapter(rc);
				// Preselecting the adapter's current index means the first selection callback
				// arrives at the same position, so onItemSelected does not restart.
				searchTypeSpinner.setSelection(rc.getSelectedIndex());
				searchTypeSpinner.setOnItemSelectedListener(this);

			}else{

				AdvancedSearch.searchTypeIndex = 0;
				findViewById(Ids.refinesegment).setVisibility(View.GONE);
			}
		}


		// Setting Dynamic Table
		TableLayout filtersTable = (TableLayout) findViewById(Ids.filterssegment);

		// Every group other than COUNTRY, DATA_TYPE, CITY and STATE (matched ignoring case) gets a
		// dynamically built row: a caption and a spinner that fills the remaining width.
		if(refineOptions != null) {

			Iterator<SelectionGroup> it = refineOptions.getItems().iterator();

			while(it.hasNext()) {

				SelectionGroup sg = it.next();

				if(sg == null || sg.label.equalsIgnoreCase("COUNTRY") ||
						sg.label.equalsIgnoreCase("DATA_TYPE") ||
						sg.label.equalsIgnoreCase("CITY") ||
						sg.label.equalsIgnoreCase("STATE")) continue;

				Spinner sp = new Spinner(this);

				// Create adapter
				RefineOptionAdapter rc = new RefineOptionAdapter(this, sg);

				sp.setPrompt(getString(Strings.select_str) +  sg.name);
				sp.setAdapter(rc);
				// The group's own selectedIndex preselects the current value so the spinner
				// reflects earlier choices.
				sp.setSelection(sg.selectedIndex);
				
				// Selections go to the else branch of onItemSelected, which records them in
				// refineParams.
				sp.setOnItemSelectedListener(this);

				TableLayout.LayoutParams lp=new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
				TableRow row = new TableRow(this);

				// Notify data set changes
				rc.notifyDataSetChanged();

				TextView spcaption = new TextView(this);
				spcaption.setText(sg.getName());

				spcaption.setTextSize(18);
				spcaption.setTextColor(Color.BLACK);
				spcaption.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

				// Set layout
				row.addView(spcaption);
				row.addView(sp, new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1));

				filtersTable.addView(row,lp);

			}
		}
	}

	/**
	 * searchType comes from getSearchType: 1 address, 2 city, 3 zip, 4 listing number; in modes 0
	 * and 2 any other value only shows an error.
	 */
	public void performSearch(int searchType){

		ToggleButton openHouseToggle = (ToggleButton)findViewById(Ids.openHouseToggle);
		ToggleButton priceReductionToggle = (ToggleButton)findViewById(Ids.priceReductionToggle);
		ToggleButton newinMarketToggle = (ToggleButton)findViewById(Ids.newinMarketToggle);

		Object refineType = null;

		if(searchTypeSpinner != null) {
			refineType = searchTypeSpinner.getSelectedItem();

		}
		Analytics.trackEvent("01-Advanced Search", "Summary", "Search Type Value");
		// "For Sale" is the label tracked when no data type can be read from the spinner.
		Analytics.trackEvent("01-Advanced Search", "Search Type Value ", refineType != null ? refineType.toString() : "For Sale");
		//Setting checkboxes values
		openHouseChecked = openHouseToggle.isChecked();
		priceReductionChecked = priceReductionToggle.isChecked();
		newListingChecked = newinMarketToggle.isChecked();

		// Each checked toggle maps to a fixed parameter value; an unchecked toggle removes its key
		// so a value from an earlier submit is not carried over.
		if(openHouseChecked){
			refineParams.put("openHouses", "A");
			Analytics.trackEvent("01-Advanced Search", "Summary", "Open House");
		}else{
			refineParams.remove("openHouses");
		}

		if(priceReductionChecked){
			Analytics.trackEvent("01-Advanced Search", "Summary", "Price Reduction");
			refineParams.put("priceChanges", "D");
		}else{
			refineParams.remove("priceChanges");
		}

		if(newListingChecked){
			Analytics.trackEvent("01-Advanced Search", "Summary", "New to Market");
			refineParams.put("newListings", "true");
		}else{
			refineParams.remove("newListings");
		}

		// Service params are wiped first, so only what is put below reaches the search.
		searchService.clearParams();	

		Iterator<String> it = refineParams.keySet().iterator();
		String key, data;
		
		// Let us include all refine options
		while(it.hasNext()){
			
			key = it.next();
			data = refineParams.get(key);
			
			
			// Placeholder values such as "Any", or the "99999999" upper bound that validatePrice
			// also uses as its default, mean no restriction, so the key is dropped instead of
			// sent.
			if("0".endsWith(data) || "Any".equals(data) || "99999999".equals(data)) {
				searchService.removeParam(key);	
			} else {
				searchService.putParam(key, data);
				Analytics.trackEvent("01-Advanced Search Refine Values", key, data);
				Analytics.trackEvent("01-Advanced Search Refine Values", "Summary", key);
			}

		}

		// Case 0 has no break and shares case 2's handling; the extra country step applies only in
		// mode 2.
		switch(searchMode){

		case 0:

		case 2:

			if(this.searchMode == 2){

				if(AdvancedSearch.countryCode != null && AdvancedSearch.countryCode.trim().length()>0)
					searchService.putParam("country", AdvancedSearch.countryCode );
			}

			// Read before the branches because the listing search needs it after the params are
			// cleared.
			String listingNumber = ProjectUtil.getTrimmedText(listingNumberField);

			// A min price above the max price stops the whole search after showing the dialog.
			if(!validatePrice()) return;

			if(AdvancedSearch.countryCode != null && AdvancedSearch.countryCode.trim().length()>0)
				searchService.putParam("country", AdvancedSearch.countryCode );

			String streetAddress = ProjectUtil.getTrimmedText(addressField);
			String zip = ProjectUtil.getTrimmedText(zipField);

			// Address search
			if(searchType == 1){

				// State and city are sent only when non-blank, so an address search can run on the
				// street and zip alone.
				if(AdvancedSearch.stateCode != null && AdvancedSearch.stateCode.trim().length()>0)
					searchService.putParam("state",AdvancedSearch.stateCode );

				if(AdvancedSearch.cityCode != null && AdvancedSearch.cityCode.trim().length()>0)
					searchService.putParam("city",AdvancedSearch.cityCode );

				String number, street = null;

				// Splits a leading house number from the rest of the address.
				if(streetAddress != null && streetAddress.trim().length()>0){

					if(streetAddress != null && streetAddress.trim().length()>0) {
						String[] s = streetAddress.split(" ");

						if(s != null && s.length > 0) {
							// Example: "123 Main St" gives number "123" and street "Main St";
							// "Main St" gives number "0" and keeps the whole text as the street.
							number = s[0].matches("^\\d+$") ? s[0] : "0";
							street = s[0].matches("^\\d+$") ? streetAddress.substring(s[0].length()) : streetAddress;
						} else {
							number = "";
							street = "";
						}

						street = street.trim();

					} else {
						number = street = "";
					}

					searchService.putParam("number", number);
					searchService.putParam("street", street);

				}else{

					// With no address, empty street and number values are still sent explicitly.
					searchService.putParam("street", "");
					searchService.putParam("number", "");
				}

				if(zip != null && zip.trim().length()>0){

					searchService.putParam("zip", zip);

				}else{

					// An empty zip is sent as an empty value rather than left out.
					searchService.putParam("zip", "");
				}

				Analytics.trackEvent("01-Advanced Search", "Search Performed ", "Address Search"); 

				// Each search kind passes its own mode code to ProjectUtil.startSearch together
				// with the preferred view type.
				ProjectUtil.startSearch(this, 0, 2, defaultViewType);
			}
			//City search
			else if(searchType == 2){

				// The city search sends state and city even when empty, and also sets them as the
				// service's location.
				searchService.putParam("state",AdvancedSearch.stateCode);
				searchService.putParam("city",AdvancedSearch.cityCode);
				searchService.setLocation(AdvancedSearch.stateCode, AdvancedSearch.cityCode, null, null);
				Analytics.trackEvent("01-Advanced Search", "Search Performed ", "City Search");
				ProjectUtil.startSearch(this, 0, 3, defaultViewType);
			}
			//Zip search
			else if(searchType == 3){

				searchService.putParam("zip",zip);	

				// track lead
				searchService.trackLead(null, null, null, null,zip, null);

				Analytics.trackEvent("01-Advanced Search", "Search Performed ", "Zip Search"); 

				ProjectUtil.startSearch(this, 0, 5, defaultViewType);

			}
			//Listing search
			else if(searchType ==4){

				// Clearing here drops the refine filters and country set above, so only the
				// listing id drives this search.
				searchService.clearParams();

				searchService.setListingId(listingNumber);	
				Analytics.trackEvent("01-Advanced Search", "Search Performed ", "Listing Number Search"); 
				ProjectUtil.startSearch(this, 0, 6, defaultViewType);							
			}
			else{
				// Reached, for example, with type 5 (international fallback) while the form is in
				// a US mode.
				this.showErrorDialog(getString(Strings.address_or_listingNUmber), false);
			}

			break;

		// International mode ignores searchType and always searches by country and city with the
		// data type forced to FOR_SALE.
		case 1:

			if(AdvancedSearch.countryCode != null && AdvancedSearch.countryCode.trim().length()>0)
				searchService.putParam("country", AdvancedSearch.countryCode );
			searchService.putParam("city",AdvancedSearch.cityCode);
			searchService.setDataType("FOR_SALE");
			Analytics.trackEvent("01-Advanced Search", "Search Performed ", "International");
			ProjectUtil.startSearch(this, 0, 3, defaultViewType);
			break;
		}
	}
	
	/**
	 * Checks run in priority order: listing number, then state+city with address, then
	 * state+city+zip, then address+zip, then state+city, then zip alone. Example: state "CA", city
	 * "LA", zip "90001" and no address gives 3; a zip alone also gives 3.
	 */
	public int getSearchType(){
		
		// 0 means the inputs are not enough for any search, and onClick shows an error.
		int searchType=0; // undefined
		
		String streetAddress = ProjectUtil.getTrimmedText(addressField);
		String zip = ProjectUtil.getTrimmedText(zipField);
		
		String listingNumber = ProjectUtil.getTrimmedText(listingNumberField);

		if(listingNumber!=null && listingNumber.trim().length()>0 ){
			//Listing:
			searchType = 4;
		}else if (AdvancedSearch.stateCode!=null && AdvancedSearch.stateCode.trim().length()>0
				&& AdvancedSearch.cityCode!=null && AdvancedSearch.cityCode.trim().length()>0
				&& streetAddress!=null && streetAddress.trim().length()>0
				&& zip!=null && zip.trim().length()>0 ){
			
			//Addr:
			searchType = 1;
		} else if (AdvancedSearch.stateCode!=null && AdvancedSearch.stateCode.trim().length()>0
				&& AdvancedSearch.cityCode!=null && AdvancedSearch.cityCode.trim().length()>0
				&& streetAddress!=null && streetAddress.trim().length()>0){
			
			//Addr:
			searchType = 1;
		
		} else if (AdvancedSearch.stateCode!=null && AdvancedSearch.stateCode.trim().length()>0
				&& AdvancedSearch.cityCode!=null && AdvancedSearch.cityCode.trim().length()>0
				&& zip!=null && zip.trim().length()>0){
			
			//Zip:
			searchType = 3;
		
		} else if (streetAddress!=null && streetAddress.trim().length()>0
				&& zip!=null && zip.trim().length()>0 ){
			
			//Addr:
			searchType = 1;
		
		} else if (AdvancedSearch.stateCode!=null && AdvancedSearch.stateCode.trim().length()>0
				&& AdvancedSearch.cityCode!=null && AdvancedSearch.cityCode.trim().length()>0){
		
			//City:
			searchType = 2;
		} else if (zip != null && zip.trim().length() > 0){ // Zip case
		
			//Zip:
			searchType = 3;
		
		
		} else {
			
			// we need also to check if international country search...
			searchType = (AdvancedSearch.countryCode != null && !"US".equals(AdvancedSearch.countryCode.trim()) ? 
					5 : 0);
			
		}

		// The else branch returns 5 when a country code is set and differs from "US", and 0
		// otherwise.
		return searchType;
		
	}

	/**
	 * Bounds come from the service params written by performSearch; an absent bound counts as 0 or
	 * 99999999. Example: min "500000" with max "300000" shows the error and returns false. Both
	 * values must parse as int.
	 */
	public boolean validatePrice() {
		String minPrice = searchService.getParam("minPrice");
		String maxPrice = searchService.getParam("maxPrice");

		if(maxPrice == null) maxPrice = "99999999";
		if(minPrice == null) minPrice = "0";

		int min = Integer.parseInt(minPrice);
		int max = Integer.parseInt(maxPrice);

		if(min > max) {
			showErrorDialog(getString(Strings.max_price_error), false);
			return false;
		}

		return true;
	}

	/**
	 * Starts the voice screen with request code 0; its result comes back in onActivityResult.
	 */
	public void listenVoice(View v) {

		Intent i = new Intent();
		Analytics.trackEvent("01-Advanced Search", "Summary", "Voice input");
		i.setClassName(this, "com.lorranix.android.util.VoiceRecognitionActivity");
		startActivityForResult(i, 0);
	}

	/** Process voice*/

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		// Only request code 0 with RESULT_OK is handled; the RETPARAM extra is cast to Address,
		// stored, and the screen restarts so performLoad applies it.
		if(request==0 && result==RESULT_OK){

			this.voiceAddress = (Address)data.getSerializableExtra("RETPARAM");

			// auto submit form to fill these data

			voiceSearchPending = true;

			// refresh refine options
			refineOptions = null;

			// Get advanced search template from config, default "0"
			Intent intent = ProjectUtil.createIntent(this, "AdvancedSearch", null);
			intent.addCategory(this.getPackageName());
			String template = ProjectUtil.appConfig.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
			intent.addCategory(template != null ? template : "0");	
			startActivity(intent);
			finish();			
		}

	}

	/** OnClick ***/
	@Override
	public void onClick(View v){ 

		// Each branch below ends with return, so one click triggers at most one action.
		int vid = v.getId();
		SelectionGroup sg;

		// The SideIndex picker opens only when there is more than one state to choose from; the
		// group travels as the REFINEOPT extra.
		if(vid == Ids.stateSpinner) {

			sg = refineOptions.findItemByLabel("STATE");

			if(sg != null && sg.getSize() > 1){

				Intent i = new Intent();
				i.setClassName(this, "com.lorranix.android.search.SideIndex");
				i.putExtra("REFINEOPT", sg);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);

			}else{

				// With no state list, the message depends on the country: an empty country
				// selection asks the user to pick a country first.
				sg = refineOptions.findItemByLabel("COUNTRY");

				String msg;

				if(sg != null && sg.getSize() >= 1) {
					String description = sg.getDescription();
					if(description == null || description.length() < 1){
						msg = getString(Strings.select_country);
					} else {
						msg = getString(Strings.not_state_list);
					}
				} else {
					msg = getString(Strings.not_state_list);
				}

				showErrorDialog(msg, false);

			}

			return;
		} 
		
		// The country picker opens whenever a country name is held, passing the COUNTRY group,
		// which may be null.
		if(vid == Ids.CountrySpinner) {

			if(AdvancedSearch.countryName != null){

				Intent m = new Intent();
				m.setClassName(this, "com.lorranix.android.search.SideIndex");
				m.putExtra("REFINEOPT", refineOptions.findItemByLabel("COUNTRY"));
				m.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(m);

			}else{

				showErrorDialog(getString(Strings.no_data),false);

			}

			return;
		} 
		
		if(vid == Ids.citySpinner) {

			sg = refineOptions.findItemByLabel("CITY");

			// As with states, the city picker needs more than one entry; otherwise a US search is
			// told to choose a state first.
			if(sg != null && sg.getSize() > 1){
				Intent i = new Intent();
				i.setClassName(this, "com.lorranix.android.search.SideIndex");
				i.putExtra("REFINEOPT", refineOptions.findItemByLabel("CITY"));
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);

			}else{

				String msg = "US".equalsIgnoreCase(AdvancedSearch.countryCode) ? 
						getString(Strings.select_state) : getString(Strings.no_city_list);
				showErrorDialog(msg, false);

			}

			return;
		} 
		
		if(vid == Ids.GPSLocator) {
			searchNearby();
			return;
		} 
		
		if(vid == Ids.voiceReco) {
			listenVoice(v);
			return;
		} 
		
		// All three submit buttons share one path; an unclassifiable input shows the
		// address-or-listing error.
		if (vid == Ids.submit ||
				vid == Ids.submit1 || vid == Ids.submit2) {

			int searchType = getSearchType();

			if (searchType != 0) {
				performSearch(searchType);
			} else {
				this.showErrorDialog(getString(Strings.address_or_listingNUmber), false);
			}
		}		
	}

	/** Event Handling ****/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The shared service must be in place before loadOptions runs, since performLoad and
		// populateFields write params into it.
		searchService = SearchApi.peekInstance();

		defaultViewType = ProjectUtil.getPrefInt(this,"default_view_new");

		// Display the loading layout
		setContentView(LayoutIds.advanced_search);
		
		// setContentView must come before this and every findViewById below.
		loadHeaderBar(false);	
		
		// GpsManager wraps the location client held by the application object.
		locationHelper = new GpsManager(((SAApplication)getApplication()).locationClient);

		// Created before loadOptions because filter selections write into this map.
		refineParams = new HashMap<String, String>();

		countrySpinner = (TextView)findViewById(Ids.CountrySpinner);

		listingNumberField  = (EditText)findViewById(Ids.listingNumberField);	
		zipField = (EditText)findViewById(Ids.ZipEntry);
		addressField = (EditText)findViewById(Ids.AddrField);
		gpsButton = (ImageButton) findViewById(Ids.GPSLocator);
		voiceButton = (ImageButton)findViewById(Ids.voiceReco);
		citySpinner = (TextView)findViewById(Ids.citySpinner);
		
		submitButton1 = (Button)findViewById(Ids.submit1);
		submitButton2 = (Button)findViewById(Ids.submit2);
		submitButton = (Button)findViewById(Ids.submit);

		// setHint accepts a string resource id directly.
		addressField.setHint(Strings.address_hint);

		// Initialize layouts
		stateLayout = (RelativeLayout) findViewById(Ids.statelayout);
		zipLayout = (RelativeLayout) findViewById(Ids.ziplayout);
		usAddressLayout = (LinearLayout) findViewById(Ids.usaddrlayout);
		addressTable = (TableLayout) findViewById(Ids.tab3layout);
		buttonsLayout = (RelativeLayout) findViewById(Ids.buttonsegment);
		countryLayout = (RelativeLayout) findViewById(Ids.countrysegment);
		headerBarLayout = (RelativeLayout) findViewById(Ids.HeaderBar);

		filtersTable = (TableLayout) findViewById(Ids.filterssegment);
		submit2Layout = (RelativeLayout) findViewById(Ids.submit2layout);
		buttonsSegment = (RelativeLayout) findViewById(Ids.buttonsegment);
		refineLayout = (RelativeLayout) findViewById(Ids.refinesegment);

		// The voice button is shown only when the device offers speech recognition.
		if (ProjectUtil.hasSpeechRecognizer(this)) {
			voiceButton.setVisibility(View.VISIBLE);
		} else {
			voiceButton.setVisibility(View.GONE);
		}
		
		ToggleButton openHouseToggle = (ToggleButton)findViewById(Ids.openHouseToggle);
		ToggleButton priceReductionToggle = (ToggleButton)findViewById(Ids.priceReductionToggle);
		ToggleButton newinMarketToggle = (ToggleButton)findViewById(Ids.newinMarketToggle);

		// Each toggle mirrors its state into a static right away, so a restart (GPS, voice, data
		// type change) keeps it.
		openHouseToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				openHouseChecked = isChecked;

			}
		});

		priceReductionToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				priceReductionChecked = isChecked;

			}
		});
		
		newinMarketToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				newListingChecked = isChecked;

			}
		});

		// Runs last, because populateFields needs every view and refineParams to be in place.
		loadOptions();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the helper reference once the activity is destroyed.
		locationHelper = null;
		this.finish();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

		// Distinguishes the data-type spinner from the dynamically built filter spinners.
		if(parent.equals(searchTypeSpinner)){

			RefineOptionAdapter rp = (RefineOptionAdapter)parent.getAdapter();

			boolean restart = false;

			// only when there's a change
			if(rp != null) {
				// A position different from the adapter's selected index counts as a real change
				// and triggers a restart; re-selecting position 0 sets the data type without
				// restarting.
				if(rp.getSelectedIndex() != position) {
					restart = true;
					AdvancedSearch.searchTypeIndex = rp.getSelectedIndex();
					searchService.setDataType(rp.getValueAt(position));
				} else if(position == 0) {
					searchService.setDataType(rp.getValueAt(position));
				}

			}

			if(restart) {

				// Saves the typed text like saveTextFields does, so the restarted screen shows it
				// again.
				if(zipField != null)
					zipCode = ProjectUtil.getTrimmedText(zipField);
				if(addressField != null)
					streetAddress = ProjectUtil.getTrimmedText(addressField);

				// refresh refine options
				refineOptions = null;

				// Get advanced search template from config, default "0"
				Intent intent = ProjectUtil.createIntent(this, "AdvancedSearch", null);
				intent.addCategory(this.getPackageName());
				String template = ProjectUtil.appConfig.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
				intent.addCategory(template != null ? template : "0");	
				startActivity(intent);
				finish();

			}

		} else{

			// Filter spinner choices are stored under the adapter's parameter name and applied
			// only on submit.
			RefineOptionAdapter rp = (RefineOptionAdapter)parent.getAdapter();

			String d = rp.getValueAt(position);

			refineParams.put(rp.getParamName(), d);

		}

	}

	@Override
	public void onLowMemory(){
		super.onLowMemory();
		Logger.log("LOW MEMORY CALLED");
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with onResume: updates stop and the callback is detached while the screen is not
		// in front.
		locationHelper.stopLocationUpdates();
		locationHelper.setLocationCallback(null);
	}   

	@Override
	public void onRestart() {
		super.onRestart();
		// Re-reads the app config when the activity returns from being stopped.
		headerConfig = SearchApi.getAppConfig();
	}   

	@Override
	public void onResume() {
		super.onResume();
		// Registers this activity before starting updates so the first fix reaches
		// onLocationChanged.
		locationHelper.setLocationCallback(this);

		locationHelper.startLocationUpdates();		
		
	}    

	@Override
	public void onStart() {
		super.onStart();
        new FlurryAgent.Builder().withContinueSessionMillis(1000*60*30).build(this, getString(Strings.flurry_key)); //30 mins
        // A Flurry session is opened on every start and closed in onStop.
        FlurryAgent.onStartSession(this);

		// The config is refreshed only when a search service was found in onCreate.
		if(searchService != null) {
			headerConfig = SearchApi.getAppConfig();
		}
		
	}    

	@Override
	public void onStop(){
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
