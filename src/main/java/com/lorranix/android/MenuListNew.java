/*
 * Builds the home screen as a list of menu items taken from the static rootMenu or, when that is
 * null, from the last server response, and styles it with branding from SearchApi's app config. A
 * row tap reaches onItemClick, which reads the MenuItem stored in the row's tag and hands it to
 * onMenuItemClicked. That method either sends the user to log in, opens a sub-menu by setting
 * rootMenu and starting a new home screen, or maps the type name through menuTypeFor and acts on
 * it in handleMenuType. rootMenu is static, so it is shared by every instance: a parent sets it
 * before starting the child, and onDestroy and a successful login reset it to null. Network-backed
 * actions use SearchBase subclasses whose performSearch reads the field that performLoad fills
 * from dataManager.
 */
package com.lorranix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Build;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.model.AppConfig2;
import com.lorranix.android.model.DataProvider;
import com.lorranix.android.model.ResponseHolder;
import com.lorranix.android.model.SearchApi;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.search.AdvancedSearch;
import com.lorranix.android.search.ErrorAction;
import com.lorranix.android.search.NeighborhoodSearch;
import com.lorranix.android.search.SearchBase;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.GpsManager;
import com.lorranix.android.util.LocationCallback;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.RatingManager;
import com.lorranix.android.util.ValueStore;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.ContactInfo;
import com.lorranix.android.xml.Email;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.MainMenu;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.MenuImage;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.SavedData;
import com.lorranix.android.json.SavedProperty;
import com.lorranix.android.json.SavedSearch;
import com.lorranix.android.xml.Share;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

@SuppressWarnings("deprecation")
public class MenuListNew extends AppActivity implements AdapterView.OnItemClickListener, LocationCallback {
    
    /**
     * Computed once when the class loads, then passed to setTextSize for every ordinary row in
     * MenuAdapter.getView.
     */
    public static final int textSize = ProjectUtil.getIconWidth();
    /**
     * Menu for the next screen that runs onHomeReady. A sub-menu click sets it just before
     * starting the new activity, and a null value makes onHomeReady rebuild it from the last
     * response.
     */
    public static Menu rootMenu = null;
    protected SearchApi dataManager;

    /**
     * Filled by loadHeaderImage and onStart. While it is null, onHomeReady keeps the layout's own
     * background and the app_background list color and sets no divider.
     */
    private AppConfig2 menuBranding = null;
    /**
     * Seeded from GpsManager's last known location, updated by onLocationChanged while resumed,
     * and overwritten by fetchLastLocation before each location-based search.
     */
    private Location lastFix = GpsManager.getLastLocation();
    
    /**
     * Created by the adapter on its first getView call and reused for every later row.
     */
    private Typeface typeface = null;
    
    private Thread workerThread = null;
    
    /**
     * Concurrent because queueImage offers from the UI thread while the worker thread polls.
     */
    private Queue<Image> imageQueue = new ConcurrentLinkedQueue<Image>();
    
    /**
     * Attached to the header bar in loadHeaderImage; one instance keeps the tap count across
     * touches.
     */
    private MenuListNew.DevTouchListener devTouchListener = new MenuListNew.DevTouchListener();
    
    @Override
    protected void onHomeReady() {
    	this.setContentView(AppResources.LayoutIds.home_screen);
    	
    	//load background color for the screen
    	RelativeLayout screenLayout = (RelativeLayout)this.findViewById(AppResources.Ids.homeScreenLayout);
    	if (menuBranding != null) {
    		screenLayout.setBackgroundColor(menuBranding.getBackgroundColor());
    	}

        // Sets menuBranding from SearchApi's app config, which the divider and list colors further
        // down depend on.
        this.loadHeaderImage();
    	
        // check dataManager availability
    	dataManager = SearchApi.peekInstance();
        // With no cached menu and no data manager there is nothing to show, so only an error alert
        // appears and the list is never built.
        if (rootMenu == null && dataManager == null) {
            showAlert(getString(AppResources.Strings.general_exception_error), false);
            return;
        }

        // load the root menu from the last response
        if (rootMenu == null && dataManager != null ) {
        	Response response = dataManager.getLastResponse();
        	
        	// Each link may be missing; any null along the chain leaves rootMenu null, which the
        	// type check below then treats as an error.
        	MainMenu menu = (response != null) ? response.getMainMenu() : null;
        	rootMenu = (menu != null) ? menu.getMenu() : null;
        	
        	// Menu type 1 is persisted with saveMainMenu and type 0 is shown as is. Any other
        	// type, or no menu at all, opens the error screen with the login class as its next
        	// target and returns before the list is built. Because of these returns, rootMenu is
        	// non-null whenever the adapter is created.
        	if (rootMenu == null || rootMenu.getMenuType() != 1) {
        		if (rootMenu == null || rootMenu.getMenuType() != 0) {
        			ProjectUtil.createIntent(this, "LoginShim", null);
        			String msg = getString(AppResources.Strings.session_error);
        			this.openErrorScreen(msg, ProjectUtil.getLoginClassName(getApplicationContext()));
        			return;
        		} else {
        			// this is a static menu so no action required
        		}
        	} else {
        		ProjectUtil.saveMainMenu(rootMenu);
        	}
        }
        
        // Fill the parent's width and wrap the height; applied to the list at the end of this
        // method.
        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        
        ListView listView = (ListView)findViewById(AppResources.Ids.listView);
        listView.setAdapter(new MenuAdapter(this, rootMenu));
        listView.setOnItemClickListener(this);
        listView.setCacheColorHint(android.graphics.Color.TRANSPARENT);
        
        // Default list color, replaced by the branding's menu background color when one is given.
        int color = this.getResources().getColor(AppResources.ColorIds.app_background);
        if (menuBranding != null) {
        	BrandingInfo info = menuBranding.getBrandingInfo();

        	String bgColor = (info != null) ? info.getMenuBackgroundColor() : null;
        	if (bgColor != null) {
        		color = Color.parseColor(bgColor);
        	}
        	
        	String gridColorStr = (info != null) ? info.getGridBorderColor() : null;
        	// A missing or blank border color gives a transparent divider instead.
        	int gridColor = (gridColorStr!= null && gridColorStr.trim().length() > 0) ? Color.parseColor(gridColorStr) : Color.TRANSPARENT;
	        // Twenty stops: transparent at each end and 18 copies of the grid color between them.
	        // The divider therefore fades in over the first 1/19 of its length along the
	        // bottom-left to top-right diagonal, stays solid, and fades out over the last 1/19.
	        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BL_TR,
	                new int[] {Color.TRANSPARENT, gridColor, gridColor, gridColor, gridColor, gridColor, gridColor, gridColor, gridColor, gridColor,
	        		gridColor, gridColor, gridColor, gridColor, gridColor, gridColor, gridColor, gridColor, gridColor, Color.TRANSPARENT });
	        	        
	        // 112 of 255, so the divider is drawn at about 44% opacity.
	        gd.setAlpha(112);
	        listView.setDivider(gd);
	        listView.setDividerHeight(2);
        }    	
        
        listView.setBackgroundColor(color);
        listView.setLayoutParams(lparams);
        
        // The static flag on ProjectUtil is set before the prompt. Later home screens in the same
        // process, such as sub-menu screens, therefore skip the rating check.
        if (RatingManager.isMajorRelease(this) && !ProjectUtil.ratingPromptChecked) {
        	ProjectUtil.ratingPromptChecked = true;
        	
        	RatingManager rm = new RatingManager(this);
        	rm.maybeShowRating();
        }
    }

	@Override
	public void onLocationChanged(Location location) {
		lastFix = location;
	}

	@Override
	protected void onMenuItemClicked(MenuItem mi) {
	    Analytics.trackEvent("01-Main Menu", "Menu Items", mi.getName());	    
		// An item that needs authentication goes to login whenever the current session id differs,
		// ignoring case, from the authenticated one. Request code 2 is not handled in
		// onActivityResult, so returning from this login leaves the screen as it was.
		if (mi.isAuthenticate() && !DataProvider.sessionId.equalsIgnoreCase(DataProvider.authenticatedSession)) {
			String intentType = mi.getDataType();
			DataProvider.extraParams = mi.getParameters();
			
	        if (dataManager != null) this.dataManager.trackLead(intentType);
			
			Intent intent = ProjectUtil.createIntent(this, "ProAuthenticate", null);
            Analytics.trackEvent("01-Pro Login", "Where Used", "Menu Option - Home Screen");
			this.startActivityForResult(intent, 2);
			return;
		}
			
		Menu smenu = mi.getMenu();
		// Only a sub-menu with at least one item opens a new home screen. An item whose sub-menu
		// is missing or empty is handled by its menu type instead.
		if (smenu != null && smenu.getMenuItems().size() > 0) {
		    Intent intent = new Intent("Home");
		    
		    // The implicit intent is matched by two categories: the home template string and the
		    // package name.
		    intent.addCategory(this.getString(AppResources.Strings.home_template));
		    intent.addCategory(this.getPackageName());
			
	        // Must be set before startActivity, because the new instance reads it in its own
	        // onHomeReady.
	        rootMenu = smenu;
			this.startActivity(intent);
		} else {
		    this.handleMenuType(mi);
		}
	}

	@Override
	protected void openErrorScreen(String msg, String target) {
		Intent intent = new Intent();
		intent.setClass(this, ErrorAction.class);
		intent.putExtra("message", msg);
		// The next target is optional; without it the error screen receives only the message.
		if (target != null)
		    intent.putExtra("next", target);
		this.startActivity(intent);
	}
	
	/**
	 * Shows a non-cancelable dialog with one OK button. With exit true, the activity also finishes
	 * after the dialog is dismissed.
	 */
	protected void showAlert(String msg, final boolean exit) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int buttonId) {
				dialog.cancel();
				if (exit)
				    ((Activity)MenuListNew.this).finish();
			}
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		builder.setIcon(AppResources.Drawables.icon);
	    builder.setTitle(this.getString(AppResources.Strings.error_title));
		builder.setMessage(msg);
		builder.setNeutralButton(this.getString(AppResources.Strings.btn_ok), listener);
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}	
	
	@Override
	protected void handleMenuType(MenuItem mi) {
	    String dataType = mi.getDataType();
	    DataProvider.extraParams = mi.getParameters();
	    // Unknown names map to 0. For example, "SETTINGS" maps to 6, and no case handles 6, so the
	    // search state is cleared and the default branch returns without any action.
	    int menuType = this.menuTypeFor(mi.getMenuType());
	    
		String phone = null;
		
		String message = null;
		
		// every menu type except AUTHENTICATE clears the previous search first
		if (menuType != 17) {
		    if (dataManager != null) {
		        this.dataManager.trackLead(dataType);
		        this.dataManager.resetFields();
		        this.dataManager.clearParams();
		    }
		    AdvancedSearch.resetFilters();
		}
		
		switch(menuType) {
		case 17: // AUTHENTICATE
		    if (dataManager != null) this.dataManager.trackLead(dataType);
		    Intent intent = ProjectUtil.createIntent(this, "ProAuthenticate", null);
            Analytics.trackEvent("01-Pro Login", "Where Used", "All Status request- Home Screen");
		    // Request code 1 ties this login to onActivityResult: on success rootMenu is cleared
		    // and the home screen is relaunched.
		    this.startActivityForResult(intent, 1);
		    return;
		case 1: // GPS_SEARCH
            // With location off, the user is sent to the settings prompt and no alert is shown.
            if (!GpsManager.isLocationEnabled(getApplicationContext())) {
                GpsManager.promptLocationSettings(this);
                return;
            }
		    
		    // The labeled block lets a missing fix break out with message set. The switch then
		    // ends, and the alert at the bottom of the method shows the message. Every successful
		    // path returns inside the block.
		    info:
		        {
                lastFix = locationProvider.fetchLastLocation();

                if (lastFix == null) {
                    message = getString(AppResources.Strings.gps_error_text);
                    break info;
                }
                
                int radius = 0;
                // The third argument here is 0; IMMEDIATE_SEARCH passes 15 instead, and HOT_PICKS
                // passes 0 as well. The last argument is the saved "default_view_new" preference.
                ProjectUtil.startSearch(this, 0, radius, ProjectUtil.getPrefInt(this, "default_view_new"));
                return;
		    }
		    break;
		case 10: // ZIP_SEARCH
            ProjectUtil.startActivityWithExtras(this, "com.lorranix.android.search.ZipSearch", new Object[0]);
            return;
		case 11: // LISTING_NUMBER_SEARCH
            ProjectUtil.startActivityWithExtras(this, "com.lorranix.android.search.ListingSearch", new Object[0]);
            return;
		case 9: // COMMUNITY_SEARCH
            // Opens the advanced search screen with "searchtype" set to 1.
            ProjectUtil.startActivityWithExtras(this, "com.lorranix.android.search.AdvancedSearch", new Object[]{"searchtype", 1});
            return;
		case 7: // MAP_SEARCH
            info:
                {
                    // Same location-off check as GPS_SEARCH, placed inside the labeled block but
                    // still returning before any alert.
                    if (!GpsManager.isLocationEnabled(getApplicationContext())) {
                        GpsManager.promptLocationSettings(this);
                        return;
                    }
                    lastFix = locationProvider.fetchLastLocation();

                    if (lastFix == null) {
                        message = getString(AppResources.Strings.gps_error_text);
                        break info;
                    }

                    ProjectUtil.startActivityWithExtras(this, "com.lorranix.android.mapper.SearchMapper", new Object[]{"searchtype", 1});
                    return;
                }
                break;
		case 3: // WEB_VIEW
		case 23: // WEB_VIEW_NO_HEADER
			// area is always false. header is true only for WEB_VIEW (3), so WEB_VIEW_NO_HEADER
			// (23) opens the same screen without its header.
			boolean area = false;
			boolean header = (menuType == 3);
			String url = mi.getWebView();
		    
			info:{
	            // A null or blank URL falls through to the general error alert.
	            if (url == null || url.trim().length() <= 0) {
	                message = getString(AppResources.Strings.general_exception_error);
	                break info;
	            }
	            	
				Intent webViewIntent = new Intent();
				webViewIntent.setClassName(this, ProjectUtil.getSearchWebViewClass());
				webViewIntent.putExtra("url", url);
				// popup goes in as the string "true", while area and header go in as booleans.
				webViewIntent.putExtra("popup", "true");
				webViewIntent.putExtra("area", area);
				webViewIntent.putExtra("header", header);
				
			    // If the web view activity is already in the task, the activities above it are
			    // cleared and that activity is brought to the top.
			    webViewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    
			    MenuListNew.this.startActivity(webViewIntent);			
				return;
			}		
			break;
		case 22: // IMMEDIATE_SEARCH
			info:{
                if (!GpsManager.isLocationEnabled(getApplicationContext())) {
                    GpsManager.promptLocationSettings(this);
                    return;
                }
                
                lastFix = locationProvider.fetchLastLocation();
            
                if (lastFix == null) {
                    message = getString(AppResources.Strings.gps_error_text);
                    break info;
                }

                // Same flow as GPS_SEARCH, but 15 is passed as the third argument instead of 0.
                ProjectUtil.startSearch(this, 0, 15, ProjectUtil.getPrefInt(this, "default_view_new"));
                return;
			}
		    break;
		case 5: // CALL
		    // The phone number comes from DataProvider's callback config. If there is no config,
		    // contact or number, nothing happens, and since message stays null no alert appears
		    // either.
		    AppConfig2 brandConfig = DataProvider.getCallback();
		    ContactInfo contact = (brandConfig != null) ? brandConfig.getContactInfo(): null;
		    
		    phone = (contact != null) ? contact.getPhone(): null;	    
			if (phone != null)
			    this.showPhoneCallDialog(phone);
		    
			break;
		case 2: // ADVANCED_SEARCH
		case 8: // ADDRESS_SEARCH
            AdvancedSearch.resetFilters();
            // Categories for the implicit start: the package name plus the configured screen
            // template, which defaults to "0" when the key is absent.
            List<String> cats = new ArrayList<String>();
            cats.add(getPackageName());
            
            String templateKey = "ADVANCED_SEARCH_SCREEN_TEMPLATE";

            String template = ProjectUtil.appConfig.getValue(templateKey);
            cats.add(template == null ? "0" : template);

            ProjectUtil.startActivityWithCategories(this, "AdvancedSearch", null, null, cats, false);
            return;
        case 12: // HOT_PICKS
            if (!GpsManager.isLocationEnabled(getApplicationContext())) {
                GpsManager.promptLocationSettings(this);
                return;
            }
		    
		    info:
		        {
        		    lastFix = locationProvider.fetchLastLocation();
        		    // No fix means the GPS error alert below; otherwise the search starts with 0
        		    // as its third argument, as GPS_SEARCH does.
        		    if (lastFix == null) {
        				message = getString(AppResources.Strings.gps_error_text);
        				break info;
        			}
        			
        			ProjectUtil.startSearch(this, 0, 0,  ProjectUtil.getPrefInt(this, "default_view_new"));
        			return;
		        }
		    break;
		case 13: // FEEDBACK
			// The branding config goes along with the support email.
			ProjectUtil.sendSupportEmail(this, menuBranding);
			return;			
		case 4: // FAVORITES
			showSavedFavorites();
			return;
		case 15: // LOCATION_SEARCH
            // Resets the neighborhood screen's static fields and refreshes its zip before opening
            // it. The lead is tracked here with an empty string, in addition to the dataType
            // tracked above.
            NeighborhoodSearch.resetFields();
            NeighborhoodSearch.refreshZip();
		    if (dataManager != null) dataManager.trackLead("");
		    ProjectUtil.startActivityWithExtras(this, "com.lorranix.android.search.NeighborhoodSearch", new Object[]{"searchType", dataType});
		    return;
        case 16: // OFFICE_SEARCH
        case 18: // OFFICE_ONLY_SEARCH
        case 19: // AGENT_ONLY_SEARCH
            // mode is 1 only for OFFICE_ONLY_SEARCH; OFFICE_SEARCH and AGENT_ONLY_SEARCH both send
            // 0.
            Map<String, Object> localParams = new HashMap<String, Object>();
            if (menuType == 18) {
                localParams.put("mode", 1);
            } else {
                localParams.put("mode", 0);
            }
            this.fetchOfficeAgentScreen(localParams);
            return;
		case 20: // BROWSER
			info:{
	            String urlStr = mi.getWebView();
	            // A blank URL shows the general error alert instead of opening a browser.
	            if (urlStr == null || urlStr.trim().length() <= 0) {
	                message = getString(AppResources.Strings.general_exception_error);
	                break info;
	            }
			    
			    ProjectUtil.openUrlDirect(this, urlStr);
			    return;
			}
			break;
		case 21: // REBRAND
            Map<String, Object> params = new HashMap<String, Object>();
            // Tags the rebrand screen with where it was opened from.
            params.put("from", "From Home");
            ProjectUtil.startActivityWithMap(MenuListNew.this, "BrandUser", params, false);
            return;
        case 24: // SHARE_APP
        	this.showShareDialog();
        	return;
        default: return;
		}
		
		// Reached only by breaking out of the switch. CALL breaks with message still null, so
		// nothing is shown for it.
		if (message != null) {
	        showAlert(message, false);		    
		}
	}
	
	@Override
	protected int menuTypeFor(String name) {
		if ("AUTHENTICATE".equalsIgnoreCase(name))
		    return 17;
		else if ("GPS_SEARCH".equalsIgnoreCase(name))
			return 1;
		else if ("ADVANCED_SEARCH".equalsIgnoreCase(name))
			return 2;
		else if ("LOCATION_SEARCH".equalsIgnoreCase(name))
			return 15;
		else if ("WEB_VIEW".equalsIgnoreCase(name))
			return 3;
		else if ("FAVORITES".equalsIgnoreCase(name))
			return 4;
		else if ("CALL".equalsIgnoreCase(name))
			return 5;
		else if ("SETTINGS".equalsIgnoreCase(name))
			return 6;
		else if ("MAP_SEARCH".equalsIgnoreCase(name))
			return 7;
		else if ("ADDRESS_SEARCH".equalsIgnoreCase(name))
			return 8;
		else if ("COMMUNITY_SEARCH".equalsIgnoreCase(name))
			return 9;
		else if ("ZIP_SEARCH".equalsIgnoreCase(name))
			return 10;
		else if ("LISTING_NUMBER_SEARCH".equalsIgnoreCase(name))
			return 11;
		else if ("HOT_PICKS".equalsIgnoreCase(name))
			return 12;
		else if ("FEEDBACK".equalsIgnoreCase(name))
			return 13;
        else if ("OFFICE_SEARCH".equalsIgnoreCase(name))
            return 16;
        else if ("AGENT_ONLY_SEARCH".equalsIgnoreCase(name))
            return 19;
        else if ("OFFICE_ONLY_SEARCH".equalsIgnoreCase(name))
            return 18;
        else if ("BROWSER".equalsIgnoreCase(name))
            return 20;
        else if ("REBRAND".equalsIgnoreCase(name))
            return 21;
        else if ("IMMEDIATE_SEARCH".equalsIgnoreCase(name))
            return 22;
        else if ("WEB_VIEW_NO_HEADER".equalsIgnoreCase(name))
            return 23;
        else if ("SHARE_APP".equalsIgnoreCase(name))
        	return 24;
		else
			return 0;
	}
	
	protected void showPhoneCallDialog(String phoneNumber) {
		// Passes the branding config and the "M" tag through to the shared call dialog.
		ProjectUtil.showCallDialog(phoneNumber, null, this, menuBranding, "M");
	}
	
	@Override
	protected void loadHeaderImage() {
		ViewGroup header = (ViewGroup)this.findViewById(AppResources.Ids.HeaderBar);
		// Every touch on the header reaches the developer tap counter.
		header.setOnTouchListener(devTouchListener);
		if (header != null) {
			// The config is fetched again on each call. When it is null, the header keeps its
			// default color and image.
			this.menuBranding = SearchApi.getAppConfig();
			if (menuBranding == null)
			    return;
			
			header.setBackgroundColor(menuBranding.getHeaderColor());
			
			// The header image is always the login_header drawable, whatever the branding says.
			BitmapDrawable bd = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), AppResources.Drawables.login_header));
			if (bd != null) {
				ImageView headerImageView = (ImageView)header.findViewById(AppResources.Ids.headerimage);
				headerImageView.setImageDrawable(bd);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
	    // Acts only on a successful login started by an AUTHENTICATE item (request code 1).
	    // rootMenu is cleared so the relaunched home screen rebuilds it from the new response, and
	    // this screen closes.
	    if ((resultCode == Activity.RESULT_OK) && (requestCode == 1)) {
	        rootMenu = null;
	        ProjectUtil.launchHome(this);
	        finish();
		}
	}

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Item ids 1 and 2 are matched in onOptionsItemSelected. The order values put Settings (1)
        // above Exit (2).
        menu.add(0, 1, 2, "Exit").setIcon(AppResources.Drawables.exit);
        menu.add(0, 2, 1, "Settings").setIcon(AppResources.Drawables.settings);
        
        return true;
    }

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    this.finish();
	    
	    // clear the rootmenu
	    rootMenu = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getView sets the row's LinearLayout tag to its MenuItem, and that layout is the view
        // passed here.
        MenuItem item = (MenuItem)view.getTag();
        this.onMenuItemClicked(item);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();	
		Logger.log("LOW MEMORY CALLED");
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
	    switch(item.getItemId()) {
	    // Id 1 closes the screen; id 2 opens the settings activity by class name.
	    case 1:
	    	finish();
	    	return true;
	    case 2:
	    	Intent intent = new Intent();
	    	intent.setClassName(this, "com.lorranix.android.login.SettingsActivity");
	    	startActivity(intent);
	    	return true;
	    default: return false;
	    }
	}

	@Override
	public void onPause() {
		super.onPause();
		// Updates stop and the callback is dropped while paused. onResume registers again, so
		// lastFix changes only in the foreground.
		locationProvider.stopLocationUpdates();
		locationProvider.setLocationCallback((LocationCallback) null);
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The callback is registered before updates start, so the first fix already reaches
		// onLocationChanged.
		locationProvider.setLocationCallback((LocationCallback) this);
		locationProvider.startLocationUpdates();
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// 1800000 ms is 30 minutes. The builder runs on each onStart with the key from string
		// resources, and each session started here is ended in onStop.
		new FlurryAgent.Builder().withContinueSessionMillis(1800000L).build(this, this.getString(AppResources.Strings.flurry_key));
		FlurryAgent.onStartSession(this);
		
		// Refreshes branding only once dataManager has been set, which onHomeReady does.
		if (dataManager != null)
			(this.menuBranding) = SearchApi.getAppConfig();
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
			
	/**
	 * Adapter over the menu's item list. Each call builds a new row and ignores the view offered
	 * for reuse.
	 */
	class MenuAdapter extends BaseAdapter {
		private MenuListNew context;
		private Menu menu;
		/**
		 * Positions whose image has already been queued, so that scrolling a row back into view
		 * does not queue it again.
		 */
		private Set<Integer> loadedImages = null;
		
		public MenuAdapter(MenuListNew context, Menu menu) {
			this.context = context;		
			this.menu = menu;
			this.loadedImages = new HashSet<Integer>();
		}

		@Override
		public int getCount() {
			// onHomeReady only builds this adapter after its early returns, so menu is non-null
			// here.
			return menu.getMenuItems().size();
		}

		@Override
		public Object getItem(int index) {
			return menu.getMenuItems().get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}
		
		@Override
		public View getView(int position, View reusedItem, ViewGroup viewRoot) {
			// The font is loaded from assets once and stored on the activity for all later rows.
			if (context.typeface == null) {
				context.typeface = Typeface.createFromAsset(context.getAssets(),"fonts/mainmenu_font.otf");
			}

			LinearLayout layout = new LinearLayout(context);
			TextView textView = new TextView(context);
			ImageView imgView = new ImageView(context);

			layout.setGravity(Gravity.CENTER_VERTICAL);
			FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);

			imgView.setLayoutParams(lps);

			imgView.setPadding(10, 0, 0, 0);
			
			MenuItem mi = menu.getMenuItems().get(position);
			textView.setText(mi.getName());
			
			MenuImage menuImage = (mi != null) ? mi.getImage() : null;

			// queue the image if the position of image is already not loaded
			if (!loadedImages.contains(position) && menuImage != null) {
                loadedImages.add(position);
                MenuListNew.this.queueImage(this, menuImage);
			}

			// Row background and text colors come from DataProvider's callback config on every
			// call.
			layout.setBackgroundColor(DataProvider.getCallback().getBackgroundColor());
			textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 16.0f));
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setPadding(10, 11, 0, 11);
			textView.setTextSize(textSize);
			
			// Build.VERSION.SDK is the API level as a string; the custom font is applied only
			// above level 3.
			if (context.typeface != null && (Integer.parseInt(Build.VERSION.SDK) > 3)) {
				textView.setTypeface(context.typeface);
			}
			textView.setTextColor(DataProvider.getCallback().getTextColor());
			
			// Group header rows get bold 18 text that cannot take focus, bottom gravity and the
			// branding colors, replacing the ordinary row styling set just above.
			if("MENU_GROUP".equalsIgnoreCase(mi.getMenuType())){
			    textView.setClickable(false);
			    textView.setFocusable(false);
			    textView.setFocusableInTouchMode(false);
			    textView.setTextSize(18);
				// Inserting "70" after the "#" adds an alpha byte, for example "#336699" becomes
				// "#70336699", giving 0x70 (112 of 255), the same opacity as the list divider.
				textView.setTextColor(android.graphics.Color.parseColor(DataProvider.getCallback().getBrandingInfo().getMenuTextColor().replace("#", "#70")));
				textView.setBackgroundColor(android.graphics.Color.parseColor(DataProvider.getCallback().getBrandingInfo().getMenuBackgroundColor()));
				textView.setPadding(10, 0, 0, 0);
				textView.setGravity(Gravity.BOTTOM);
				textView.setTypeface(Typeface.DEFAULT_BOLD);				
			}
			
			layout.addView(textView);
			
			// Read back by onItemClick to find which item was tapped.
			layout.setTag(mi);
			return layout; 
		}
	}
	
	private void showShareDialog()	{
		ProjectUtil util = new ProjectUtil();
		boolean isNetworkAvailable = util.isNetworkAvailable(getApplicationContext());
		
		// The option list also backs the dialog, so the index the click handler receives points
		// back into this same list. "Text Message" is offered only while the network is available.
		final List<String> options = new ArrayList<String>();
		options.add("Facebook");
		options.add("Twitter");
		if(isNetworkAvailable)
			options.add("Text Message");
		options.add("Email");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(MenuListNew.this).setCancelable(false);
		builder.setTitle("Share This App");
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton("Cancel", null);
		builder.setItems(options.toArray(new String[0]), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				String optionChosen = options.get(which);
				shareVia(optionChosen);
			}
		});
		AlertDialog dialog = builder.create();
        dialog.show();		
	}
	
	private void shareVia(String sharingOption)
	{
	    // Copied into a final local so the anonymous SearchBase can read it.
	    final String sharingOption1 = sharingOption;
		final String guid = ProjectUtil.getGuid(this);		
		SearchBase base = new SearchBase(MenuListNew.this, 1, getString(AppResources.Strings.loading), false) {

	            Email email = null;
	            Share share = null;

			@Override
			protected void performSearch() {
				// If the server returned neither an email nor a share payload, the error message
				// from SearchApi is shown. If only one came back, the shareBy method that needs
				// the other does nothing, because each checks for null.
				if (email == null && share == null) {
					ProjectUtil.showErrorDialog(SearchApi.getErrorMessage(), MenuListNew.this, false);
				} else {
					if ("Text Message".equals(sharingOption1)) {
						Analytics.trackEvent("01- Share App", "Share", "Text Message");
						shareByText(share);
					} else if("Email".equals(sharingOption1)) {
						Analytics.trackEvent("01- Share App", "Share", "Email");
						shareByEmail(email);
					} else if("Facebook".equals(sharingOption1)) {
						Analytics.trackEvent("01- Share App", "Share", "Facebook");
						shareByFacebook(share);
					} else if("Twitter".equals(sharingOption1)) {
						Analytics.trackEvent("01- Share App", "Share", "Twitter");
						shareByTwitter(share);
					}
				}
			}

			@Override
			protected void performLoad() {
				
				// Maps the chosen option to a one-letter code: T, E, F or W. Any other option
				// sends an empty string.
				String option = "Text Message".equals(sharingOption1) ? "T": "Email".equals(sharingOption1) ? "E": "Facebook".equals(sharingOption1) ? "F": "Twitter".equals(sharingOption1) ? "W":""; 
	            Response resp = dataManager.shareApp(guid, option);
	            email = resp != null ? resp.getEmail() : null;
	            share = resp != null ? resp.getShare() : null;
			}
		};
		// Starts the SearchBase run that uses performLoad and performSearch above.
		base.start2();
	}
	
	private void showSavedFavorites() {
	    SearchBase search = new SearchBase(this, 1, getString(AppResources.Strings.fetch_fav), false) {
	        Response response = null;
	        
	        @Override
	        protected void performSearch() {
	            // No saved properties and no saved searches shows the no-saves alert instead of
	            // opening the list.
	            if (countSavedItems(response) < 1) {
	                showAlert(getString(AppResources.Strings.no_saves_error), false);
	                return;
	            }
	            
	            // The response is handed over through ValueStore: "chacheParam" carries the key
	            // under which the next screen can find it.
	            ValueStore.getInstance().put("favResults", response);
	            
	            Map<String, Object> params = new HashMap<String, Object>();
	            params.put("chacheParam", "favResults");
	            
	            Intent saved = ProjectUtil.createIntent(MenuListNew.this, "SavedSearchList", params);
	            startActivity(saved);
	        }

	        @Override
	        protected void performLoad() {
	            // Fetches the saved favorites, passing 0 as the argument. A null holder leaves
	            // response null, which counts as zero saves.
	            ResponseHolder holder = dataManager.getSavedFavorites(0);
	            response = (holder != null) ? holder.getResponse() : null;
	        }
	    };
	    search.start2();
	}
	
    /**
     * Adds the saved property count and the saved search count, treating any missing level as 0.
     * For example, 3 properties and no search list give 3.
     */
    private int countSavedItems(Response response) {
        SavedData data = (response != null) ? response.getSaveddata() : null;

        List<SavedProperty> properties = (data != null) ? data.getPropertiesList() : null;
        List<SavedSearch> searches = (data != null) ? data.getSearchList() : null;

        int count = (properties != null) ? properties.size() : 0;
        count += (searches != null) ? searches.size() : 0;
        return count;
    }	

	private void fetchOfficeAgentScreen(final Map<String, Object> params) {
	    (new SearchBase(this, 1, this.getString(AppResources.Strings.retreving_search_settings), false) {
            Response response = null;

            @Override
            protected void performSearch() {
                // A response that carries an error still opens the screen, but without the cached
                // response or the chacheParam key. Only a null response shows the server-issue
                // alert.
                if (response != null) {
                    if (response.getError() == null) {
                        ValueStore.getInstance().put("officeagentScreenXML", response);
                        // params is the map built in handleMenuType, so the mode it holds travels
                        // alongside the cache key.
                        params.put("chacheParam", "officeagentScreenXML");
                    }
                    ProjectUtil.startActivityWithMap(MenuListNew.this, "OfficeAgentSearch", params, false);
                } else {
                    showAlert(getString(AppResources.Strings.server_issue), false);
                }
            }

            @Override
            protected void performLoad() {
                String clientGuid = ProjectUtil.getGuid(MenuListNew.this);
                int appId = ProjectUtil.getSignatureAppId(MenuListNew.this);
                // Asks the server for office and agent search settings, identified by the client
                // guid and the app id from the signature.
                response = dataManager.refineOfficeAgent(clientGuid, appId);
            }
        }).start2();
	}
	
	private void shareByEmail(Email email){
		if(email!=null)
		{
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			// Sent as a generic octet-stream so that the chooser offers email apps. A null email
			// sends nothing.
			emailIntent.setType("application/octet-stream");
			
			emailIntent.putExtra(Intent.EXTRA_EMAIL, email.getTo());
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, email.getBody());
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, email.getSubject());
			ProjectUtil.startEmailChooser(this, emailIntent, false);
		}	
	}
	
	private void shareByText(Share share){
		if (share != null) {
			String message = share.getMessage();
			// A missing or empty message sends nothing.
			if (message != null && message.length() > 0) {
				ProjectUtil.sendEmptySms(this, message);
			}
		}
	}
	private void shareByTwitter(Share share) {
		if (share != null) {
		String message  = share.getMessage();
		if (message != null && message.length() > 0)
			ProjectUtil.shareOnTwitter(this, message);
		}
	}
	private void shareByFacebook(Share share) {
		if (share != null) {
		String message  = share.getMessage();
		// Facebook sharing also passes the share URL; Twitter sends only the message.
		if (message != null && message.length() > 0)
			ProjectUtil.shareOnFacebook(this, message, share.getUrl());
		}
	}
	
   	/**
   	 * Counts taps on the header bar and opens the developer password dialog on every tenth one.
   	 */
   	class DevTouchListener implements View.OnTouchListener {
        int tapCount = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only ACTION_DOWN counts, so each tap adds exactly one to the count.
            if (event.getAction() != MotionEvent.ACTION_DOWN)
                return false;

            ++tapCount;
            
            // The count is never reset, so the dialog appears at taps 10, 20, 30 and so on.
            if (tapCount % 10 == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MenuListNew.this).setCancelable(false);
                builder.setTitle("Developer Access");
                
                final EditText passwordField = new EditText(MenuListNew.this);
                passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                passwordField.setHint("Password");
                builder.setView(passwordField);
                
                DialogInterface.OnClickListener successfulCallback = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int buttonId) {
                        String password = ProjectUtil.getTrimmedText(passwordField);
                        dialog.cancel();

                        // The typed text is trimmed and compared, ignoring case, with the
                        // devPassword string resource; on a match the developer activity opens,
                        // and on a mismatch the dialog just closes.
                        if (password.equalsIgnoreCase(MenuListNew.this.getString(AppResources.Strings.devPassword))) {
                            ProjectUtil.startActivityWithExtras(MenuListNew.this, "com.lorranix.android.DevHackActivity", new Object[0]);                        
                        }
                    }
                };
                
                DialogInterface.OnClickListener cancelCallback = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int buttonId) {
                        dialog.cancel();
                    }
                };
                
                builder.setNeutralButton("Enter", successfulCallback);
                builder.setNegativeButton("Cancel", cancelCallback);
                builder.show();
            }
            
            // Returning false leaves the touch unconsumed, so the header still handles it as
            // usual.
            return false;
        }	    
	}
	
	/**
	 * Synchronized with startImageWorker, so the check for a live worker and the start of a new
	 * one cannot interleave with another call. A new worker starts when there was never one or the
	 * last one has finished.
	 */
	private synchronized void queueImage(MenuAdapter adapter, Image image) {
	    if (workerThread == null || !workerThread.isAlive()) {
	        imageQueue.offer(image);
	        
	        this.startImageWorker(adapter);
	    } else {
	        imageQueue.offer(image);
	    }
	}
	   
	private synchronized void startImageWorker(final MenuAdapter adapter) {
	    workerThread = new Thread(new Runnable() {
            public void run() {          
                // Polls until the queue is empty and then lets the thread end; a later queueImage
                // call starts a new worker.
                while (imageQueue.size() > 0) {
                    Image image = imageQueue.poll();
                }
            }
        });
	    
	    workerThread.start();
	}
}
