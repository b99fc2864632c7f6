/*
 * Collects a location for an area search, either as a zip code or as a state and city picked in a
 * separate indexed list, and can fill these from GPS or a voice result by reverse geocoding. The
 * address fields, the cached refine data and the pending GPS and voice flags are static, so they
 * outlast a single instance of this activity, for example while SideIndex is open with this class
 * name to return to. loadData is the central step: it applies any value handed back in the intent,
 * refetches searchData when it has been cleared, then fills the state, city, zip and search-type
 * controls. Submitting checks the entry, stores it in the shared search address, asks the
 * repository for a location search, and opens a web page or the stats menu for the chosen search
 * type.
 */
package com.lorranix.android.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.BaseActivity2;
import com.lorranix.android.Logger;
import com.lorranix.android.SAApplication;
import com.lorranix.android.model.AppConfig2;
import com.lorranix.android.model.DataProvider;
import com.lorranix.android.model.SearchApi;
import com.lorranix.android.model.SelectionGroup;
import com.lorranix.android.model.SelectionGroupList;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.util.GpsManager;
import com.lorranix.android.util.LocationCallback;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.WebView;

public class NeighborhoodSearch extends BaseActivity2 implements View.OnClickListener, AdapterView.OnItemSelectedListener, LocationCallback {

	/**
	 * The selected* fields hold the key handed back by the picker, and the plain fields hold the
	 * text shown; an empty selected key means nothing was picked from the list.
	 */
	public static String selectedState, selectedCity, selectedStreet;
    public static String zip, street, city, state;
    /**
     * Each flag is set just before loadData, so the next load reverse-geocodes the GPS location or
     * the voice result, and each is cleared once that load has used it.
     */
    private static boolean gpsPending = false, voicePending = false;
    /**
     * Kept static, so a restart without a searchType extra reuses the last type.
     */
    private static String searchType;
    /**
     * Cached refine data for the state, city and data-type lists; setting it to null makes
     * loadData fetch it again.
     */
    public static SelectionGroupList searchData;
    public static boolean geoRequested = false;

    /**
     * Static so that refreshZip can read the current zip without an instance.
     */
    private static EditText zipEntry;
	private TextView stateSpinner, citySpinner;
	private Spinner searchTypeSpinner;
	private Button submitButton;
	private ImageButton gpsButton, voiceButton;
	protected SearchApi repository;
	private Address voiceAddress;
	private AppConfig2 theme = null;
	/**
	 * Starts with the last known fix, and onLocationChanged replaces it as updates arrive.
	 */
	private Location location = GpsManager.getLastLocation();
	private GpsManager locationProvider = null;
	
	/**
	 * A non-empty zip decides the result on its own: "12345" passes, while "1234" or "12a45" fails
	 * with the zip message even when state and city are chosen. Without a zip, both state and city
	 * must be set and must not be the "Select" placeholder. Any failure shows a dialog that leaves
	 * the screen open.
	 */
	private boolean isValidAddress(String zip, String city, String state) {
		String s = "";
		if (zip != null && zip.trim().length() > 0) {
			if (zip.matches("\\d{5}"))
				return true;
			else
				s = "Please enter valid zip.";
		} else if (state == null || state.trim().length() == 0 || "Select".equals(state)) {
			s = "Please select State and City or enter zip.";
		} else if (city == null || city.trim().length() == 0 || "Select".equals(city)) {
			s = "Please select City or enter zip.";
		} else {
			return true;
		}
		showError(s, false);
		return false;
	}
	
	/**
	 * Clears every static address value, keys and shown text alike; searchData and the pending
	 * flags are left as they are.
	 */
	public static void resetFields() {
		zip = "";
		street = "";
		selectedStreet = "";
		city = "";
		selectedCity = "";
		state = "";
		selectedState = "";
	}
    
	public static void refreshZip() {
		if (zipEntry != null) {
			zip = ProjectUtil.getTrimmedText(zipEntry);
		}
		// Dropping the cache makes the next loadData fetch the refine data again.
		searchData = null;
	}
	
    private void populateSpinners() {
		// A load error reported by DataProvider replaces the whole form setup with an error
		// dialog.
		String error = DataProvider.getErrorMessage();
		if (error != null && !error.equals("")) {
			ProjectUtil.showErrorDialog(error, this, true);
			return;
		}
    	stateSpinner = (TextView) findViewById(AppResources.Ids.stateSpinner);
    	if (stateSpinner != null) {
    		// The state group's description is looked up as a key in the same group, and the value
    		// found becomes the shown state; when nothing is found, the state falls back to the
    		// "Select" placeholder.
    		SelectionGroup group = searchData.findItemByLabel("STATE");
    		if (group != null) {
        		String stateCode = group.getDescription();
        		if (stateCode != null && stateCode.length() > 0) {
        			state = group.getValueForKey(stateCode);
        		}
        	}
    		if (state == null || "".equals(state)) {
    			state = "Select";
    			selectedState = "";
    		}
        	stateSpinner.setText(state);
            stateSpinner.setOnClickListener(this);
    	}
    	citySpinner = (TextView) findViewById(AppResources.Ids.citySpinner);
    	if (citySpinner != null) {
    		// The city keeps whatever the pick, GPS or voice step left in it; only a missing value
    		// shows the placeholder.
    		if (city == null || "".equals(city)) {
    			city = "Select";
    			selectedCity = "";
    		}
    		citySpinner.setText(city);
        	citySpinner.setOnClickListener(this);
    	}
    	Drawable drawable = getResources().getDrawable(AppResources.Drawables.close);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        if (zipEntry != null) {
            zipEntry.setText(zip);
        }
        // The phone keypad suits the digits-only zip check in isValidAddress.
        zipEntry.setRawInputType(InputType.TYPE_CLASS_PHONE);
        zipEntry.setCompoundDrawables(null, null, drawable, null);
        ImageView iView = new ImageView(this);
        iView.setImageDrawable(drawable);
        iView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				zipEntry.setText("");
			}
        });

        // Tapping the zip field clears it, so a new zip can be typed without deleting the old one.
        zipEntry.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				zipEntry.setText("");
			}
		});
        
        if (gpsButton != null)
            gpsButton.setOnClickListener(this);
        if (voiceButton != null)
        	voiceButton.setOnClickListener(this);
        
        searchTypeSpinner = (Spinner) findViewById(AppResources.Ids.searchTypeSpinner);
        if (searchTypeSpinner != null) {
        	// The search-type list is built only when the refine data holds a DATA_TYPE group, and
        	// the adapter decides which entry starts selected.
        	if (searchData != null) {
        		SelectionGroup group = searchData.findItemByLabel("DATA_TYPE");
	            if (group != null) {
	            	RefineOptionAdapter ntAdapter = new RefineOptionAdapter(this, group);
	            	searchTypeSpinner.setPrompt("Select Search Type");
	            	searchTypeSpinner.setAdapter(ntAdapter);
	            	searchTypeSpinner.setSelection(ntAdapter.getSelectedIndex());
	            	searchTypeSpinner.setOnItemSelectedListener(this);
	            }
        	}
        }
    }

	
	/**
	 * Clearing searchData makes loadData start the load task, whose performLoad sees gpsPending
	 * and geocodes the location before refetching the lists.
	 */
	private void requestGpsLocation() {
    	gpsPending = true;
    	searchData = null;
    	loadData();
	}
	
	/**
	 * Colours the header bar from the app config when both the bar and the config exist, and puts
	 * the header image into it.
	 */
	protected void applyHeaderTheme() {
		ViewGroup headerBar = (ViewGroup) findViewById(AppResources.Ids.HeaderBar);
		if (headerBar != null) {
			theme = SearchApi.getAppConfig();
			if (theme != null) {
				// Change the background color
				headerBar.setBackgroundColor(theme.getHeaderColor());
				BitmapDrawable bd = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), AppResources.Drawables.login_header));
				if (bd != null) {
					ImageView iv = (ImageView) headerBar.findViewById(AppResources.Ids.headerimage);
					iv.setImageDrawable(bd);
				}
			}
		}
	}

	@Override
	public void onLocationChanged(Location loc)
	{
		// Kept for the next GPS request, so performLoad need not ask the provider for a location.
		location = loc;
	}

	/**
	 * The page follows the type, matched ignoring case: "panoramio" gives Panoramio.jsp, STATS
	 * opens the group menu activity instead with no URL, and every other type gives Wiki.jsp. The
	 * URL then carries the session id, the search address as query text and the screen size, and
	 * is escaped before it is handed to the web view activity as a popup.
	 */
	protected void openWebPopup(String searchTypeStr) {
    	StringBuilder builder = new StringBuilder(DataProvider.getBaseUrl());
		ProjectUtil.setSearchTypeFromName(searchTypeStr);
        Intent intent = new Intent();
    	if ("PANORAMIO".equalsIgnoreCase(searchTypeStr)) {
    		builder.append("Panoramio.jsp;jsessionid=");
    	} else if ("STATS".equalsIgnoreCase(searchTypeStr)) {
    		intent.setClassName(this, "com.lorranix.android.results.GroupMenu");
    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		this.startActivity(intent);
    		return;
    	} else {
    		builder.append("Wiki.jsp;jsessionid=");
    	}
    	builder.append(DataProvider.sessionId).append("?")
               .append(ProjectUtil.searchAddress.toURLString())
               .append("&width=").append(ProjectUtil.screenWidth).append("&height=").append(ProjectUtil.screenHeight);
       	
    	intent.setClassName(this, ProjectUtil.getSearchWebViewClass());
    	String searchUrl = ProjectUtil.escapeUrl(builder.toString());
    	intent.putExtra("url", searchUrl);
    	intent.putExtra("popup", "true");
    	intent.putExtra("area", true);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(intent);
	}
	
	/**
	 * The dialog cannot be dismissed with back or a tap outside it; OK closes it and, when
	 * finishActivity is true, also closes this activity.
	 */
	protected void showError(String message, final boolean finishActivity) {
		final Activity self = this;
		final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		         dialog.cancel();
		         if (finishActivity) {
		        	 self.finish();
		         }
		    }
		};

		AlertDialog.Builder errorDialog = new AlertDialog.Builder(this)
            .setCancelable(false);
	    errorDialog.setIcon(AppResources.Drawables.icon);
        errorDialog.setTitle(getString(AppResources.Strings.error_title));
        errorDialog.setMessage(message);
        errorDialog.setNeutralButton("OK", clickListener);
        AlertDialog alert = errorDialog.create();
        alert.show();
	}
	
	// Applies a state or city picked in the indexed list
   	public void readIntentExtras() {
    	// The extras come from the picker started in onClick: ID names the list, KEY the chosen
    	// key and VAL its shown text.
    	final Bundle extras = getIntent().getExtras();
        String id = "";
        String key = "";
        String val = "";
        if (extras != null) {
        	id = extras.getString("ID");
        	key = extras.getString("KEY");
        	val = extras.getString("VAL");
        }
        // A new state clears everything below it: city, zip, street and the cached lists are
        // reset, and the repository keeps only the state parameter, so the next load fetches that
        // state's cities. Picking the same key again, ignoring case, changes nothing.
        if ("STATE".equals(id)) {
            if (!selectedState.equalsIgnoreCase(key)) {
           	selectedState = key;
                state = val;
                selectedCity = "";
                city = "";
                zip = "";
                street = "";
                searchData = null;
                repository.clearParams();
                repository.putParam("state", selectedState);
            }
        } else if ("CITY".equals(id)) {
            // A new city clears only the zip, because a zip entry overrides state and city in
            // isValidAddress.
            if (!selectedCity.equalsIgnoreCase(key)) {
                selectedCity = key;
                city = val;
                zip = "";
            }
        }
    }
    
   	public void loadData() {
   		applyHeaderTheme();
   		readIntentExtras();
	   	// performLoad gathers the data, and performSearch then fills the controls from it.
	   	SearchBase search = new SearchBase(this, 1, "Loading Cities...") {
	        @Override
	        protected void performSearch() {
	        	populateSpinners();
	        }

	        @Override
	        protected void performLoad() {
	        	// GPS is handled before voice; geoRequested is set here and is not reset in this
	        	// class.
	        	if (gpsPending) {
	        		geoRequested = true;
	        		Address address = null;
	        		// Without a stored fix, the provider's last location is tried; if both are
	        		// null, no address is found and the fields stay as they were.
	        		if (location == null) {
	        			location = locationProvider.fetchLastLocation();
	    	        }
	        		if (location != null) {
	        			address = repository.reverseGeocode(location.getLatitude(), location.getLongitude());
	        		}
	        		if (address != null) {
		            	street = address.getStreet();
		            	zip = address.getZip();
		            	// GPS fills the key and the shown value with the same text: a city
		            	// "Springfield" becomes both selectedCity and city.
		            	selectedCity = city = address.getCity();
		            	selectedState = state = address.getState();
		            	repository.putParam("state", address.getState());
	        		}
	            	// Cleared even when geocoding found nothing, so a later load does not try
	            	// again.
	            	gpsPending = false;
	        	} else if (voicePending) {
	        		// The voice result already carries coordinates, so it is geocoded through the
	        		// string variant; unlike the GPS branch, this one also adds the city
	        		// parameter.
	        		Address address = repository.reverseGeocodeStrings(voiceAddress.getLat(), voiceAddress.getLon());
	        		if (address != null) {
	            		street = address.getStreet();
	            		zip = address.getZip();
	            		selectedCity = city = address.getCity();
	            		selectedState = state = address.getState();
	            		repository.putParam("state", address.getState());
	            		repository.putParam("city", address.getCity());
	        		}
	            	voicePending = false;
	        	}
	        	// Runs on every load, after any geocoding has set the state and city parameters,
	        	// so the lists match the new location.
	        	searchData = repository.getRefineSettingsAll();
	        }
	   	};
	   	// With cached data no loading is needed and the controls are filled at once; otherwise the
	   	// non-cancelable task refetches the data.
	   	if (searchData == null) {
	   		search.setCancelable(false);
	   		search.start2();
	   	} else {
	   		search.performSearch();
	   	}
   	}
   	
   	public void searchByAddress() {
	   	final String searchZip = ProjectUtil.getTrimmedText(zipEntry);
	   	// The shown labels are used, so a state that was never picked reads "Select" and fails the
	   	// check; joining with "" turns the CharSequence into a String.
	   	final String searchCity = "" + citySpinner.getText();
	   	final String searchState = "" + stateSpinner.getText();
	   	if (isValidAddress(searchZip, searchCity, searchState)) {
	   		ProjectUtil.clearSearchAddress();
	   		ProjectUtil.searchAddress.setZip(searchZip);
	   		ProjectUtil.searchAddress.setCity(searchCity);
	   		ProjectUtil.searchAddress.setState(searchState);

	   		// When the state group's description is non-empty, it replaces the shown state text in
	   		// the search address.
	   		SelectionGroup group = searchData.findItemByLabel("STATE");
	   		if (group != null) {
				String stateCode = group.getDescription();
				if (stateCode != null && stateCode.length() > 0) {
					ProjectUtil.searchAddress.setState(stateCode);
				}
			}
	   		
	   		SearchBase areaPageTask = new SearchBase(this, 1, "Loading") {
	   			// Stays null unless the response has a web view with a URL; performSearch uses it
	   			// only as a success flag and then opens the page built by openWebPopup.
	   			String url = null;
	   			String errorText = "Invalid address";
	   			
		        @Override
		        protected void performSearch() {
		        	ProjectUtil.setSearchTypeFromName(searchType);
					if (url != null) {
		               	openWebPopup(searchType);
					} else {
						Toast.makeText(NeighborhoodSearch.this, errorText, Toast.LENGTH_LONG).show();
					}
		        }
	
		        @Override
		        protected void performLoad() {
		           	Response response = repository.locationSearch(searchType);
		           	WebView webView = null;
		            if (response != null)
		              	webView = response.getWebView();
					if (webView != null) {
						url = webView.getURL();
					}
		           	com.lorranix.android.xml.Error error = null;
		           	if (response != null) {
		           		error = response.getError();
		           	}
		           	// Falls back to a general message when there is no response or the response
		           	// holds no error.
		           	errorText = error != null ? error.getErrorMessage() : "Couldn't get the wiki page";
				}
	   	    };
	   	    areaPageTask.start2();
	   	}
   	}
	
	public void listenVoice(View view) {
    	Intent intent = new Intent();
    	intent.setClassName(this, "com.lorranix.android.util.VoiceRecognitionActivity");
    	// Request code 0 is the one that onActivityResult checks for.
    	startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
	        if (resultCode == RESULT_OK) {
	        	// Only a successful result is used; it must carry the address under RETPARAM, and
	        	// loading starts again so the address can be geocoded.
	        	voiceAddress = (Address) data.getSerializableExtra("RETPARAM");
	    		voicePending = true;
	    		searchData = null;
	        	loadData();
	        }
		}
	}

	public void onClick(View view) {
		int id = view.getId();
        // Dispatches by view id: the state and city labels open the picker, GPS and voice start a
        // location lookup, and submit runs the address search.
        if (id == AppResources.Ids.stateSpinner) {
    		SelectionGroup group = searchData.findItemByLabel("STATE");
	    	// The list opens only when the group has entries. This class name is passed under
	    	// CLASS, so the A-Z picker (SideIndex) brings the pick back here.
	    	if (group != null && group.getSize() > 0) {
	    		Intent intent = new Intent();
	        	intent.setClassName(this, "com.lorranix.android.search.SideIndex");
	        	Bundle bundle = new Bundle();
	        	bundle.putSerializable("REFINEOPT", group);
		        bundle.putString("ID", group.label);
	        	bundle.putString("CLASS", "com.lorranix.android.search.NeighborhoodSearch");
	        	intent.putExtras(bundle);
	        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	   			startActivity(intent);
        	} else {
        		showError("No state list is available. Please try again" , false);
        	}
        } else if (id == AppResources.Ids.citySpinner) {
	    	SelectionGroup group = searchData.findItemByLabel("CITY");
	    	// The city list exists only after a state has been chosen and its cities loaded, which
	    	// is why the error asks for a state.
	    	if (group != null && group.getSize() > 0) {
	    		Intent intent = new Intent();
	        	intent.setClassName(this, "com.lorranix.android.search.SideIndex");
	        	Bundle bundle = new Bundle();
	        	bundle.putSerializable("REFINEOPT", group);
		        bundle.putString("ID", group.label);
	        	bundle.putString("CLASS", "com.lorranix.android.search.NeighborhoodSearch");
	        	intent.putExtras(bundle);
	        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	   			startActivity(intent);
        	} else {
        		showError("Please select a State before selecting a city" , false);
        	}
        } else if (id == AppResources.Ids.GPSLocator) {
        	requestGpsLocation();
        } else if (id == AppResources.Ids.voiceReco) {
            listenVoice(view);
        } else if (id == AppResources.Ids.submit) {
        	searchByAddress();
        }
	}

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Location updates come from the application's shared location client, and they start and
		// stop in onResume and onPause.
		locationProvider = new GpsManager(((SAApplication) getApplication()).locationClient);
        repository = SearchApi.peekInstance();
        setContentView(AppResources.LayoutIds.neighborhood_search);
        applyHeaderTheme();
        String searchTypeFromIntent = getIntent().getStringExtra("searchType");
        // A missing extra keeps the static type left by an earlier instance.
        searchType = searchTypeFromIntent == null ? searchType : searchTypeFromIntent;
        zipEntry = (EditText) findViewById(AppResources.Ids.ZipEntry);
        gpsButton = (ImageButton) findViewById(AppResources.Ids.GPSLocator);
        voiceButton = (ImageButton) findViewById(AppResources.Ids.voiceReco);
        citySpinner = (TextView) findViewById(AppResources.Ids.citySpinner);
        submitButton = (Button) findViewById(AppResources.Ids.submit);
        submitButton.setOnClickListener(this);
        // Runs after the views are looked up, since populateSpinners uses them.
        loadData();
        
        // Show the voice button only when speech recognition is available
        Intent ri = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Counts the installed activities that can handle the speech recognition intent.
        int speechAvailable = getPackageManager().queryIntentActivities(ri, 0).size();
        if (speechAvailable != 0)
            voiceButton.setVisibility(View.VISIBLE);
        else
            voiceButton.setVisibility(View.GONE);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Another instance may already have stored its own field in the static reference, so only
        // this activity's field is dropped, and it is not held after this activity is destroyed.
        if (zipEntry != null && zipEntry.getContext() == this) {
            zipEntry = null;
        }
        locationProvider = null;
        finish();
    }

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	}

    @Override
    public void onLowMemory() {
    	super.onLowMemory();
        Logger.log("LOW MEMORY CALLED");
    }
    
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override public void onPause() {
    	super.onPause();
    	// Updates and the callback are detached while the screen is paused and attached again in
    	// onResume.
    	locationProvider.stopLocationUpdates();
    	locationProvider.setLocationCallback(null);
    }

    @Override public void onRestart() {
    	super.onRestart();
       	theme = SearchApi.getAppConfig();
    }

    @Override public void onResume() {
		super.onResume();
		locationProvider.setLocationCallback(this);
		locationProvider.startLocationUpdates();
    }

    @Override
    public void onStart() {
		super.onStart();
		new FlurryAgent.Builder().withContinueSessionMillis(1800000L).build(this, getString(AppResources.Strings.flurry_key));
		FlurryAgent.onStartSession(this);
       	// The theme is reloaded only when onCreate obtained a repository.
       	if (repository != null) theme = SearchApi.getAppConfig();
    }

    @Override
    public void onStop() {
		super.onStop();
   		FlurryAgent.onEndSession(this);
	}
}
