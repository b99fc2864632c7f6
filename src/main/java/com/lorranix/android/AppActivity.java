/*
 * Base activity for the home-style screens, which turns server-supplied menu items, dialogs and
 * share options into navigation, searches and background requests. onCreate wires the shared
 * helpers (search service, GPS manager, permission helper, image loader) and shows any dialog
 * carried by the last reply. It then reads deep-link parameters and either shows the terms dialog
 * or handles the deep link, and finally checks for crash logs and readies the home. A tap flows
 * from onMenuItemClicked to openMenuItem, then to handleMenuType, which turns the item's type
 * string into a numeric code through menuTypeFor and switches on it. Static fields such as
 * formParams, currentMenu and the DataProvider statics carry state between screens. Network work
 * runs in anonymous SearchBase subclasses, where performLoad stores a reply in a field and
 * performSearch acts on whatever was stored.
 */
package com.lorranix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.lorranix.android.net.ApiClient;
import com.lorranix.android.net.http.ResponseListener;
import com.lorranix.android.model.AppConfig2;
import com.lorranix.android.model.DataProvider;
import com.lorranix.android.model.ResponseHolder;
import com.lorranix.android.model.SearchApi;
import com.lorranix.android.json.JsonResponse;
import com.lorranix.android.json.SavedProperty;
import com.lorranix.android.json.SavedPropertyResponse;
import com.lorranix.android.json.SavedSearch;
import com.lorranix.android.json.SavedSearchResponse;
import com.lorranix.android.receivers.NotificationHub;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.resources.AppResources.Ids;
import com.lorranix.android.resources.AppResources.Strings;
import com.lorranix.android.retro.dao.suggester.Address;
import com.lorranix.android.search.AdvancedSearch;
import com.lorranix.android.search.ErrorAction;
import com.lorranix.android.search.NeighborhoodSearch;
import com.lorranix.android.search.SearchBase;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.GpsManager;
import com.lorranix.android.util.LocationCallback;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.RatingManager;
import com.lorranix.android.util.PermissionHelper;
import com.lorranix.android.util.ValueStore;
import com.lorranix.android.xml.ActionDialog;
import com.lorranix.android.xml.BrandInfoImage;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.ButtonAction;
import com.lorranix.android.xml.Email;
import com.lorranix.android.xml.MainMenu;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.RefineSettings;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.Share;

import io.reactivex.disposables.Disposable;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply onHomeReady. The activity is the GPS manager's LocationCallback between
 * onResume and onPause, and a NotificationHub Observer between onCreate and onDestroy; each hub
 * notification reloads the login reply through update.
 */
public abstract class AppActivity extends BaseActivity2 implements LocationCallback, Observer {
	/**
	 * Past searches read from the 'userdata' preference by setupAddressAutocomplete. They back the
	 * autocomplete adapter and decide whether touching the field opens the drop-down.
	 */
	List<String> recentAddresses;
	/**
	 * Set in onCreate from SearchApi.peekInstance. Most menu, search and share paths call it
	 * directly, so they rely on onCreate having run first.
	 */
	protected SearchApi service;
	/**
	 * Static and shared by every activity. For a non-US country, onGoClicked reads 'city' and the
	 * province key from it and sends every entry, URL-encoded, as a search parameter.
	 */
	public static Map<String, String> formParams = new HashMap<String, String>();
	/**
	 * Suggester choice. onGoClicked searches by this address only while its display text, trimmed,
	 * equals the submitted term.
	 */
	protected Address address;
	/**
	 * Null counts as "US" in onGoClicked and in its analytics. Any other value sends the search
	 * down the province and city form path.
	 */
	protected String country;
    /**
     * When non-null, this is the key under which formParams must hold a non-empty value before a
     * non-US search may go on.
     */
    protected String province;
	/**
	 * Submenu passed to the Home screen through this static field rather than through the intent.
	 * It is cleared on destroy and after a successful login result.
	 */
	public static Menu currentMenu;
	/**
	 * Deep-link parameters parsed in onCreate, and parsed again by the terms-acceptance path after
	 * login.
	 */
	private Map<String, String> params;
	/**
	 * Created in onCreate. onRequestPermissionsResult forwards results here, so the callbacks
	 * registered with request code 102 can run.
	 */
	PermissionHelper permissionHelper;
	protected Resources resources;
	/**
	 * Glide request manager tied to this activity, used for the header image.
	 */
	protected RequestManager imageLoader;
	/**
	 * Attached to the header bar by loadHeaderImage, so repeated touches there can open developer
	 * access.
	 */
	protected TouchCounter touchListener = new TouchCounter();
	/**
	 * Logging tag set to the concrete subclass name, so logs show which screen wrote them.
	 */
	String tag = this.getClass().getSimpleName();
	public static RefineSettings refineSettings;
	/**
	 * Refreshed from SearchApi.getAppConfig in onCreate, onRestart, loadHeaderImage, and in
	 * onStart when the service is set. It feeds the header colour, the autocomplete line colour,
	 * and the contact and support actions.
	 */
	protected AppConfig2 branding = null;
	/**
	 * Disposed in onDestroy when it is set and not already disposed.
	 */
	private Disposable disposable;
	
	/**
	 * Starts as the GPS manager's last known fix when the activity is built. Each location lookup
	 * before a GPS-based search overwrites it.
	 */
	Location location = GpsManager.getLastLocation();

	/**
	 * Built in onCreate from the application's location client. onResume registers this activity
	 * as its callback and starts updates; onPause stops them and drops the callback.
	 */
	GpsManager locationProvider = null;
	/**
	 * Defaults to 10 and is replaced in onCreate by the results_per_page string resource when that
	 * parses as an integer. For example, "25" gives 25, while a non-numeric value keeps 10.
	 */
	protected int resultsPerPage = 10;
	
	/**
	 * Called by readyHomeFor only after it has cleared the main menu's virgin flag.
	 */
	protected abstract void onHomeReady();

	/**
	 * Dismisses the dialog first, then matches the button type without regard to case. UPDATE
	 * opens the URL through a browser chooser and finishes this activity. BROWSER opens the URL
	 * the same way but stays open. WEB_VIEW opens the in-app web view screen with the URL. Any
	 * other type only dismisses.
	 */
	protected void handleButtonAction(DialogInterface di, ButtonAction button) {
		String type = button.getType();
		di.dismiss();
		if ("UPDATE".equalsIgnoreCase(type)) {
			Intent market = new Intent(Intent.ACTION_VIEW);  
            market.setData(Uri.parse(button.getUrl())); 
			ProjectUtil.startWithChooser(this, getString(Strings.chose_browser_title),
					market, true);
			finish();
        }else if ("BROWSER".equalsIgnoreCase(type)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(button.getUrl()));
			ProjectUtil.startWithChooser(this, getString(Strings.chose_browser_title),
					intent, false);
        }else if ("WEB_VIEW".equalsIgnoreCase(type)) {
            ProjectUtil.startActivityWithExtras(this, "com.lorranix.android.search.SAWebView", new Object[]{"url", button.getUrl()});
        }
	}
	
	/**
	 * Logs the tap to analytics and the local log, then passes the item name as the "where used"
	 * label to openMenuItem.
	 */
	protected void onMenuItemClicked(MenuItem item) {
		String menuName = item.getName();
		Analytics.logEvent("01-Main Menu", "Menu Items", menuName);
		Logger.log("Menu Icon:" + menuName + " pressed.");
		openMenuItem(item, menuName);
	}

	/**
	 * Has three outcomes. An item needing authentication opens ProAuthenticate when there is no
	 * session id or it differs, ignoring case, from the authenticated one. An item with a
	 * non-empty submenu reopens Home and publishes the submenu in currentMenu. Anything else goes
	 * to handleMenuType, which starts its own screens, so this method returns early there.
	 */
	public void openMenuItem(MenuItem item, String whereUsed){
		Intent intent = null;
		if (item.isAuthenticate()
			&& (DataProvider.sessionId == null 	|| !DataProvider.sessionId.equalsIgnoreCase(DataProvider.authenticatedSession))) {
			String dataType = item.getDataType();
			// Leaves the item's parameters in the static DataProvider.extraParams. onResume resets
			// that field to an empty string.
			DataProvider.extraParams = item.getParameters();
			if (service != null)
				service.trackLead(dataType);
			Map<String, Object> map = new HashMap<>();
			map.put("from", item.getName());
			intent = ProjectUtil.createIntent(this, "ProAuthenticate", map);
			Analytics.logEvent("01- Login to User Account", "Where Used",
					whereUsed);
			Logger.log("Authenticating.");
		} else {
			Menu menu = item.getMenu();
			// A submenu with no items is treated as a leaf and handled by its type.
			if (menu != null && menu.getMenuItems().size() > 0) {
				intent = ProjectUtil.createIntent(this, "Home",
						(Map) null);
				currentMenu = menu;
			} else {
				handleMenuType(item);
				return;
			}
		}

		startActivity(intent);		
	}
	
	/**
	 * Offers to email a stored crash log. Yes clears the CRASHREPORT preference and opens an email
	 * chooser with the log as body text. No clears the preference without sending. Later keeps it,
	 * so checkCrashReport shows this dialog again the next time it runs.
	 */
	protected void showCrashDialog(final String log) {
		// Not cancelable, so the user has to pick one of the three buttons.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this).setCancelable(false);
		dialog.setTitle("App Failure");
		TextView message = new TextView(this);
		message.setText("There was a app failure. Do you want to send the log to a trained monkey?.");
		dialog.setView(message);
		
		dialog.setPositiveButton(getString(Strings.dialog_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The preference is cleared before the chooser opens, so the log is
						// offered only once even if sending is abandoned.
						ProjectUtil.putStringPref(
								getApplicationContext(),
								"CRASHREPORT", null);
						Intent email = new Intent(
								Intent.ACTION_SEND);
						email.setType("application/octet-stream");
						String emailIds[] = { "crash-reports@mail.example" };

						email.putExtra(Intent.EXTRA_EMAIL,
								emailIds);
						email.putExtra(Intent.EXTRA_TEXT,
								log);
						email.putExtra(Intent.EXTRA_SUBJECT,
								"Device CrashReport");
						ProjectUtil.startEmailChooser(	AppActivity.this,
										email,
										false);

					}
				});

		dialog.setNeutralButton("Later",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		dialog.setNegativeButton(getString(Strings.dialog_no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						ProjectUtil.putStringPref(
								getApplicationContext(),
								"CRASHREPORT", null);
					}
				});
		dialog.show();
	}

	/**
	 * Opens ErrorAction with the message. The 'next' extra is added only when a web view value is
	 * given.
	 */
	protected void openErrorScreen(String errorMessage, String webView) {
		Intent i = new Intent();
        Log.d("AppActivity", "Error in HomeActivity");
		i.setClass(this, ErrorAction.class);
		i.putExtra("message", errorMessage);
		if (webView != null) {
			i.putExtra("next", webView);
		}
		startActivity(i);

	}
	
	/**
	 * Stores whether the server accepted the push registration.
	 */
	public void onPushRegistered(JSONObject response, okhttp3.Response aResponse) {
		Log.d("NotificationService", "" + "processing push registration response");
		// Only an HTTP 200 with a non-null JSON body records 'accepted'. A 200 without a body, or
		// any other status, records 'notaccepted', which lets registerNotifications try again on a
		// later call.
		if (aResponse.code() == 200) {
            if(response != null){
            Log.i("NotificationService", "push registration accepted");
            Log.i("NotificationService", "" + response.toString());
            ProjectUtil.putStringPref(AppActivity.this
                    .getApplicationContext(),
                    "reg_status",
                    "accepted");

            }else{
                Log.i("NotificationService", "push registration NOT accepted");
                ProjectUtil.putStringPref(AppActivity.this
                        .getApplicationContext(),
                        "reg_status",
                    "notaccepted");
            }
		} else {
			String reason = aResponse.message();
			Log.i("NotificationService"                    ,"push registration NOT accepted Http status code:" + aResponse.code() + " Error message: " + reason);
            ProjectUtil.putStringPref(AppActivity.this
                    .getApplicationContext(),
                    "reg_status",
                    "notaccepted");
		}
	}

    /**
     * Shows the dialog carried by the last server response, with up to three buttons.
     */
    protected void showActionDialog() {
        // Reads the dialog from the service's last reply. Nothing is shown when the service, the
        // reply or its dialog is null.
        Response response = null;
        if (service != null) {
            response = service.getLastResponse();
        }
        ActionDialog dialog = null;
        if (response != null)
            dialog = response.getDialog();
        if (dialog != null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setCancelable(false);
            dialogBuilder.setTitle(dialog.getTitle());
            dialogBuilder.setMessage(dialog.getMessage());
            List<ButtonAction> buttonList = dialog.getButtonList();
            int buttonSize = buttonList.size();
            ButtonAction button1 = null;
            ButtonAction button2 = null;
            ButtonAction button3 = null;

            // Only the first three buttons are used, mapped in list order to positive, negative
            // and neutral; any further buttons are ignored. For example, a list of Update and
            // Later gives Update as positive and Later as negative, with no neutral button.
            if (buttonSize > 0) {
                button1 = buttonList.get(0);
            }
            if (buttonSize > 1) {
                button2 = buttonList.get(1);
            }
            if (buttonSize > 2) {
                button3 = buttonList.get(2);
            }
            if (button1 != null) {
                // Each listener captures its own final copy, so a click acts on the button it was
                // made for.
                final ButtonAction button = button1;
                dialogBuilder.setPositiveButton(button.getText(), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        handleButtonAction(dialog, button);
                    }
                });
            }
            if (button2 != null) {
                final ButtonAction button = button2;
                dialogBuilder.setNegativeButton(button.getText(), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        handleButtonAction(dialog, button);
                    }
                });

            }
            if (button3 != null) {
                final ButtonAction button = button3;
                dialogBuilder.setNeutralButton(button.getText(), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        handleButtonAction(dialog, button);
                    }
                });

            }
            dialogBuilder.show();
        }
    }

    /**
     * Turns the item's type string into a code with menuTypeFor and acts on it. Code 17 opens
     * login for a result. An item with refine settings opens PopupRefineActivity, whatever its
     * code. Otherwise the search service is reset and the switch picks the action. Unknown types
     * map to 0 and reach the default, which does nothing after the reset.
     */
    protected void handleMenuType(MenuItem menu) {
		Intent intent = null;
		int menuType = menuTypeFor(menu.getMenuType());
		String dataType = menu.getDataType();
		String menutitle = menu.getName();
		// Every item's parameters are stored in the shared static before any branch runs.
		DataProvider.extraParams = menu.getParameters();
		if (menuType == 17) {
			Logger.log("Authentication.");
			DataProvider.extraParams = menu.getParameters();
			if (service != null)
				service.trackLead(dataType);
			Map<String, Object> data = new HashMap<>();		
			data.put("from", menu.getName());
			intent = ProjectUtil.createIntent(this, "ProAuthenticate", data);
			Analytics.logEvent("01-Pro Login", "Where Used", "All Status request- Home Screen"); 
			// Request code 1. A RESULT_OK answer is handled in onActivityResult, which relaunches
			// home and finishes this activity.
			this.startActivityForResult(intent, 1);
		} else {
			RefineSettings refine = menu.getRefineSettings();
			if (refine != null) {
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("data", menu);
				ProjectUtil.startActivityWithMap(this, "PopupRefineActivity", data, false);
			} else {
				Analytics.logEvent("01-Main Menu", "Menu Items", menutitle);
				if (service != null)
					service.trackLead(dataType);
				// Parameters, fields and advanced-search text are reset for every item without
				// refine settings, including items that do not search, such as share or feedback.
				service.clearParams();
				service.resetFields();
                AdvancedSearch.saveTextFields();
				List<PermissionHelper.PermissionRequest> permissionRequests;
				switch (menuType) {
				// GPS and hot-picks items share this path. Without coarse location permission they
				// ask for it with request code 102 and search only after it is granted; a denial
				// does nothing. The granted path first passes the fix to onLocationChanged, while
				// the already-permitted path goes straight to startSearch.
				case 1:
				case 12:
					if(!PermissionHelper.hasPermission(this, "android.permission.ACCESS_COARSE_LOCATION"))
						{
					permissionRequests = new ArrayList<PermissionHelper.PermissionRequest>();
					permissionRequests.add(new PermissionHelper.PermissionRequest(getString(Strings.location_per_title), "android.permission.ACCESS_COARSE_LOCATION"
							, getString(Strings.developer_request_gps_access), getString(Strings.developer_assist_gps_setting)));
					this.permissionHelper.requestPermissions(this, permissionRequests, 102, new PermissionHelper.PermissionCallback() {

						@Override
						public void onGranted() {
							location = locationProvider.fetchLastLocation();

							// When there is no last fix, the GPS error dialog is shown and no
							// search starts.
							if (location == null) {
								ProjectUtil.showErrorDialog(getString(Strings.gps_error_text), AppActivity.this, false);
							} else {
								onLocationChanged(location);
								int searchView = ProjectUtil.getPrefInt(AppActivity.this, "default_view_new");
								ProjectUtil.startSearch(AppActivity.this, 0,
										0, searchView, resultsPerPage);
							}


						}

						@Override
						public void onDenied() {

						}
					});
					}else {
						int searchView = ProjectUtil.getPrefInt(this, "default_view_new");
						location = locationProvider.fetchLastLocation();

						if (location == null) {
							ProjectUtil.showErrorDialog(getString(Strings.gps_error_text), this, false);
						} else {
							ProjectUtil.startSearch(this, 1,
									0, searchView);
						}
					}
					break;
				case 2:
				case 8:
					// Address and advanced searches clear the filters and open AdvancedSearch. The
					// categories passed are the package name and the configured template, or "0"
					// when ADVANCED_SEARCH_SCREEN_TEMPLATE is unset.
					AdvancedSearch.resetFilters();
					List<String> params = new ArrayList<String>();
					String packageName = getPackageName();

					String template = ProjectUtil.appConfig.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
					params.add(packageName);
					params.add(template != null ? template : "0");

					ProjectUtil.startActivityWithCategories(this,
							"AdvancedSearch", null, null, params, false);
					return;

				// Both codes open the search web view as a popup with 'area' false. The header
				// flag is true only for WEB_VIEW (3), so WEB_VIEW_NO_HEADER (26) gets false. A
				// null or blank URL shows the general error instead.
				case 3:
				case 26:
					String webviewUrl = menu.getWebView();
					if (webviewUrl != null && webviewUrl.trim().length() > 0) {
						intent = new Intent();
						intent.setClassName(this,
								ProjectUtil.getSearchWebViewClass());
						intent.putExtra(
								"url",
								webviewUrl);
						intent.putExtra("popup", "true");
						intent.putExtra(
								"area",
								false);
						intent.putExtra(
								"header",
								menuType == 3);
						// CLEAR_TOP makes Android remove any activities above an existing instance
						// of the web view screen in the task.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						this.startActivity(intent);
					} else {
						ProjectUtil.showErrorDialog(
								getString(Strings.general_exception_error),
								this, false);
					}

					break;
				// The parameters choose what to fetch. Exactly 'favType=S' loads saved searches
				// and exactly 'favType=P' loads saved properties. Any other non-null value does
				// nothing, and null shows the sheet that lets the user choose.
				case 4:
                    if(menu.getParameters() != null) {
                        if(menu.getParameters().equals("favType=S")) {
                            this.showSavedSearches();
                        }
                        else if(menu.getParameters().equals("favType=P")) {
                            this.showSavedProperties();
                        }
                    }
                    else {
                        this.showFavoritesSheet();
                    }
					break;
				// Opens the contact dialog with the current branding and fixed contact parameters.
				case 5:
					ProjectUtil.showContactDialog(this, branding, null, "etype=I", "M");
					break;
				// Settings also goes through ProAuthenticate with the item name, but starts it
				// normally, not for a result as code 17 does.
				case 6:
					dataType = menu.getDataType();
					DataProvider.extraParams = menu.getParameters();
					if (service != null)
						service.trackLead(dataType);
					service.trackLead(dataType);
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("from", menu.getName());
					intent = ProjectUtil.createIntent(this,
							"ProAuthenticate", data);
					this.startActivity(intent);
					break;
				// Map search uses the same permission and last-fix pattern as the GPS search, but
				// opens SearchMapper with searchtype 1 instead of starting a list search.
				case 7:
					if(!PermissionHelper.hasPermission(this, "android.permission.ACCESS_COARSE_LOCATION"))
					{
						permissionRequests = new ArrayList<PermissionHelper.PermissionRequest>();
						permissionRequests.add(new PermissionHelper.PermissionRequest(getString(Strings.location_per_title), "android.permission.ACCESS_COARSE_LOCATION"
								, getString(Strings.developer_request_gps_access), getString(Strings.developer_assist_gps_setting)));
						this.permissionHelper.requestPermissions(this, permissionRequests, 102, new PermissionHelper.PermissionCallback() {

							@Override
							public void onGranted() {
								location = locationProvider.fetchLastLocation();

								if (location == null) {
									ProjectUtil.showErrorDialog(getString(Strings.gps_error_text), AppActivity.this, false);
								} else {
									onLocationChanged(location);
									ProjectUtil.startActivityWithExtras(AppActivity.this,
											"com.lorranix.android.mapper.SearchMapper", new Object[]{"searchtype", Integer.valueOf(1)});
								}


							}

							@Override
							public void onDenied() {

							}
						});
					}else {
						location = locationProvider.fetchLastLocation();
						if (location == null) {
							ProjectUtil.showErrorDialog(getString(Strings.gps_error_text), this, false);
						} else {
							ProjectUtil.startActivityWithExtras(this,
									"com.lorranix.android.mapper.SearchMapper", new Object[]{"searchtype", Integer.valueOf(1)});
						}
					}
					break;
				// Community search opens AdvancedSearch with searchtype 1, without the filter
				// reset that codes 2 and 8 do.
				case 9:
					ProjectUtil.startActivityWithExtras(this,
							"com.lorranix.android.search.AdvancedSearch", new Object[]{"searchtype", Integer.valueOf(1)});
					break;
				case 10:
					ProjectUtil.startActivityWithExtras(this,
							"com.lorranix.android.search.ZipSearch", new Object[0]);
					break;
				case 11:
					ProjectUtil.startActivityWithExtras(this,
							"com.lorranix.android.search.ListingSearch", new Object[0]);
					break;
				case 13:
					ProjectUtil.sendSupportEmail(this, branding);
					break;
				// Location search resets the neighborhood fields and ZIP and records an empty lead
				// type. It then passes the item's data type as 'searchType'.
				case 15:
					NeighborhoodSearch.resetFields();
					NeighborhoodSearch.refreshZip();
					this.service.trackLead("");
					ProjectUtil.startActivityWithExtras(this,
							"com.lorranix.android.search.NeighborhoodSearch", new Object[]{"searchType", dataType});
					break;
				// Office and agent searches pass their own code as 'mode' to
				// fetchOfficeAgentScreen, which loads the settings before the screen opens.
				case 16:
				case 18:
				case 19:
					Map<String, Object> fetchMap = new HashMap<>();
					fetchMap.put("mode", menuType);
					fetchOfficeAgentScreen(fetchMap);
					break;
				// Browser items have their placeholders replaced, the URL logged when URL logging
				// is on, and are then opened directly. A null or blank URL shows the general
				// error.
				case 23:
					webviewUrl = menu.getWebView();
					if (webviewUrl != null && webviewUrl.trim().length() > 0) {
						webviewUrl = ProjectUtil.replacePlaceholders(webviewUrl);
						if (ProjectUtil.urlLogEnabled)
							Log.i("URL", "" + webviewUrl);
						ProjectUtil.openUrlDirect(this, webviewUrl);
					} else {
						ProjectUtil.showErrorDialog(
								getString(Strings.general_exception_error),
								this, false);
					}
					break;
				// Rebrand opens BrandUser, marked as coming from home and with 'restartapp' true.
				case 24:
					Map<String, Object> brandData = new HashMap<>();
					brandData.put("from", "From Home");
					brandData.put("restartapp", true);
					ProjectUtil.startActivityWithMap(this, "BrandUser", brandData, false);
					break;
				// Immediate search follows the GPS permission and last-fix pattern and calls
				// startSearch with 0 and 15 and no page size.
				case 25:
					if(!PermissionHelper.hasPermission(this, "android.permission.ACCESS_COARSE_LOCATION"))
					{
						permissionRequests = new ArrayList<PermissionHelper.PermissionRequest>();
						permissionRequests.add(new PermissionHelper.PermissionRequest(getString(Strings.location_per_title), "android.permission.ACCESS_COARSE_LOCATION"
								, getString(Strings.developer_request_gps_access), getString(Strings.developer_assist_gps_setting)));
						this.permissionHelper.requestPermissions(this, permissionRequests, 102, new PermissionHelper.PermissionCallback() {

							@Override
							public void onGranted() {
								location = locationProvider.fetchLastLocation();

								if (location == null) {
									ProjectUtil.showErrorDialog(getString(Strings.gps_error_text), AppActivity.this, false);
								} else {
									onLocationChanged(location);
									int searchView = ProjectUtil.getPrefInt(AppActivity.this, "default_view_new");
									ProjectUtil.startSearch(AppActivity.this, 0, 15, searchView);
								}
							}

							@Override
							public void onDenied() {

							}
						});
					} else {
						int searchView = ProjectUtil.getPrefInt(this, "default_view_new");
						location = locationProvider.fetchLastLocation();
						if (location == null) {
							ProjectUtil.showErrorDialog(
									getString(Strings.gps_error_text), this,
									false);
						} else {
							ProjectUtil.startSearch(this,
									0,
									15,
									searchView);
						}
					}
					// Here return ends the method the same way as break, since nothing follows the
					// switch.
					return;
                case 27:
                    showShareSheet();
                    break;
                case 28:
                    openChatAgent();
					break;
				default:
					return;
				}
			}
		}
	}
	
	/**
	 * Maps the server's menu type to a code, ignoring case; null or unknown types give 0. The
	 * codes are not in name order (for example LOCATION_SEARCH is 15, OFFICE_ONLY_SEARCH 18,
	 * AGENT_ONLY_SEARCH 19), and 14 and 20 to 22 are never returned. handleMenuType switches on
	 * the same numbers, so both methods have to change together.
	 */
	protected int menuTypeFor(String requestType) {
		if ("AUTHENTICATE".equalsIgnoreCase(requestType))
			return 17;
		if ("GPS_SEARCH".equalsIgnoreCase(requestType))
			return 1;
		if ("ADVANCED_SEARCH".equalsIgnoreCase(requestType))
			return 2;
		if ("LOCATION_SEARCH".equalsIgnoreCase(requestType))
			return 15;
		if ("WEB_VIEW".equalsIgnoreCase(requestType))
			return 3;
		if ("FAVORITES".equalsIgnoreCase(requestType))
			return 4;
		if ("CALL".equalsIgnoreCase(requestType))
			return 5;
		if ("SETTINGS".equalsIgnoreCase(requestType))
			return 6;
		if ("MAP_SEARCH".equalsIgnoreCase(requestType))
			return 7;
		if ("ADDRESS_SEARCH".equalsIgnoreCase(requestType))
			return 8;
		if ("COMMUNITY_SEARCH".equalsIgnoreCase(requestType))
			return 9;
		if ("ZIP_SEARCH".equalsIgnoreCase(requestType))
			return 10;
		if ("LISTING_NUMBER_SEARCH".equalsIgnoreCase(requestType))
			return 11;
		if ("HOT_PICKS".equalsIgnoreCase(requestType))
			return 12;
		if ("FEEDBACK".equalsIgnoreCase(requestType))
			return 13;
		if ("OFFICE_SEARCH".equalsIgnoreCase(requestType))
			return 16;
		if ("AGENT_ONLY_SEARCH".equalsIgnoreCase(requestType))
			return 19;
		if ("OFFICE_ONLY_SEARCH".equalsIgnoreCase(requestType))
			return 18;
		if ("BROWSER".equalsIgnoreCase(requestType))
			return 23;
		if ("REBRAND".equalsIgnoreCase(requestType))
			return 24;
		if ("IMMEDIATE_SEARCH".equalsIgnoreCase(requestType))
			return 25;
		if ("WEB_VIEW_NO_HEADER".equalsIgnoreCase(requestType))
			return 26;
        if ("CHAT_LOGIN".equalsIgnoreCase(requestType))
            return 28;
        if ("SHARE_APP".equalsIgnoreCase(requestType))
            return 27;
		return 0;
	}
	
	/**
	 * Password dialog. Input that, once trimmed, matches the devPassword resource ignoring case
	 * opens DevHackActivity. Any other input just closes the dialog without a message.
	 */
	protected void showDeveloperAccess() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this).setCancelable(false);

		dialog.setTitle("Developer Access");
		final EditText input = new EditText(this);
		// Masks the typed characters like a password field.
		input.setTransformationMethod(PasswordTransformationMethod
				.getInstance());
		input.setHint("Password");
		dialog.setView(input);


		dialog.setNeutralButton("Enter",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String password = ProjectUtil.getTrimmedText(input);
						dialog.cancel();
						if (password.equalsIgnoreCase(getString(Strings.devPassword))) {
							ProjectUtil.startActivityWithExtras(AppActivity.this,
									"com.lorranix.android.DevHackActivity", new Object[0]);
						}

					}
				});

		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		dialog.show();
	}

	/**
	 * onClick handler for a view. It clears the text only when both the search bar and its address
	 * field exist.
	 */
	public void clearAddress(View button) {
		EditText tx = null;
		if (findViewById(AppResources.Ids.searchBarLayout) != null)
			tx = (EditText) findViewById(AppResources.Ids.searchBarLayout).findViewById(AppResources.Ids.addressField);

		if (tx != null)
			tx.setText("");
	}
	
	/**
	 * Starts fetching the device token when notifications or agent chat are on. A stored crash log
	 * takes priority over the rating prompt. The prompt is considered only without a log and on a
	 * major release, and the static flag is set before it shows, so later calls skip it.
	 */
	protected void checkCrashReport() {

        // The device token is only fetched when notifications or chat are enabled
        if("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATIONS_ENABLED")) || "true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("AGENT_CONTACT_CHAT"))){
            fetchDeviceToken();
        }
		String previousCrashLog = ProjectUtil.getPrefString(this.getApplicationContext(),	"CRASHREPORT");
		if (previousCrashLog != null && previousCrashLog.length() > 0){
			showCrashDialog(previousCrashLog);
		} else if(RatingManager.isMajorRelease(this) && !ProjectUtil.ratingPromptChecked){
		    ProjectUtil.ratingPromptChecked = true;
            new RatingManager(this).maybeShowRating();
        }
	}
	
	// Opens the developer access dialog on every tenth touch
	class TouchCounter implements View.OnTouchListener {

		int pressCount = 0;
		public boolean onTouch(View v, MotionEvent event) {

			// Counts only ACTION_DOWN, so each tap counts once even with move events. For example,
			// the 10th and the 20th presses each open the dialog.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				pressCount++;
				if (pressCount % 10 == 0)
					showDeveloperAccess();
			}
			// Returns false so the header's other touch handling still gets the event.
			return false;
		}

	}
	
	/**
	 * Builds a SearchBase whose performLoad reads the fix again and whose performSearch searches
	 * only when that fix is non-null. It starts the task only when a last location exists, asking
	 * for permission first (request code 102) if needed. When no fix is known, nothing starts and
	 * no error is shown.
	 */
	public void onGpsClicked() {
		Logger.log("GPS button Clicked");
		final int searchView = ProjectUtil.getPrefInt(this, "default_view_new");
		final SearchBase locating = new SearchBase(this, 1,
				"Locating...", false) {
			protected void performLoad() {
				location = locationProvider.fetchLastLocation();
			}

			protected void performSearch() {
				if (location != null) {
					Analytics.logEvent("01-Main Menu", "Menu Items", "GPS Search");
					Analytics.logEvent("01-Single line entry", "What was Used", "Location");
					// Clears earlier search parameters and records a FOR_SALE lead before the
					// location search.
					service.clearParams();
					service.trackLead("FOR_SALE");
					ProjectUtil.startSearch(AppActivity.this,
							1, 0,
							searchView, resultsPerPage);
				}
			}
		};
		if (!PermissionHelper.hasPermission(this, "android.permission.ACCESS_COARSE_LOCATION")) {
			List<PermissionHelper.PermissionRequest> permissionRequests = new ArrayList<PermissionHelper.PermissionRequest>();
			permissionRequests.add(new PermissionHelper.PermissionRequest(getString(Strings.location_per_title), "android.permission.ACCESS_COARSE_LOCATION"
					, getString(Strings.developer_request_gps_access), getString(Strings.developer_assist_gps_setting)));
			this.permissionHelper.requestPermissions(this, permissionRequests, 102, new PermissionHelper.PermissionCallback() {

				@Override
				public void onGranted() {
					// After the grant, the static last location from GpsManager, not
					// locationProvider, decides whether the task starts.
					location = GpsManager.getLastLocation();

					if (location != null) {
						onLocationChanged(location);
						locating.start2();
					}
				}

				@Override
				public void onDenied() {

				}
			});
		} else {
			location = GpsManager.getLastLocation();
			if (location != null) {
				locating.start2();
			}
		}


	}
	
	/**
	 * Needs the HeaderBar view. It attaches the touch counter and, when app config exists, paints
	 * the header colour and loads the header image. The master image is preferred over the plain
	 * one. The URL gets '&timestamp=' plus the last-modified value, so a changed image gives a new
	 * URL; with no image the URL stays null.
	 */
	protected void loadHeaderImage() {
		ViewGroup header = (ViewGroup) findViewById(AppResources.Ids.HeaderBar);
		if (header != null)
			header.setOnTouchListener(touchListener);
		if (header != null) {
			// The header's tag is read only for logging.
			String headerId = (String)header.getTag();
			Log.i(tag, "Tag" + headerId);
			branding = SearchApi.getAppConfig();
			if (branding != null) {
				header.setBackgroundColor(branding.getHeaderColor());
				BrandingInfo info = branding.getBrandingInfo();
				BrandInfoImage headerImage = null;
				if(info != null)
					headerImage = info.getMasterImage();
				if(headerImage  == null && info != null)
					headerImage = info.getImage();
				ImageView imageLayout = (ImageView) header.findViewById(AppResources.Ids.headerimage);
				String url = headerImage != null? (headerImage.getImageURLWithHeightAndWidth() + "&timestamp=" + headerImage.getLastModifed()) : null;
				if(ProjectUtil.urlLogEnabled)
					Log.i("URL", "" + url);
				imageLoader.load(url)
						.placeholder(AppResources.Drawables.login_header).into(imageLayout);
			}
		}

	}
	
	/**
	 * Reads the 'userdata' preference and decodes it into a list. Values of length 0 or 1 count as
	 * empty. The result is never null.
	 */
	protected List<String> loadUserSearches() {
		String addresses = ProjectUtil.getPrefString(this, "userdata");
		if (addresses != null && addresses.length() > 1) {
			List<String> list = ProjectUtil.splitAndDecode(addresses);
			return list != null ? list : new ArrayList<String>();
		}
		return new ArrayList<String>();
	}

    /**
     * Runs on every onResume, so searches saved since then appear. Picking a suggestion submits
     * the search at once through onSearchSubmitted.
     */
    protected void setupAddressAutocomplete() {
        recentAddresses = loadUserSearches();
        // The list is loaded before the view check, so recentAddresses is non-null even on screens
        // without the field.
        if (findViewById(AppResources.Ids.addressField) == null) return;
        final AutoCompleteTextView addressView = (AutoCompleteTextView) findViewById(AppResources.Ids.addressField);
        HighlightedArrayAdapter adapter = new HighlightedArrayAdapter(this, AppResources.LayoutIds.custom_single_item, AppResources.Ids.autoCompleteItem, recentAddresses);
        if (addressView != null) {
            addressView.setAdapter(adapter);
            addressView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onSearchSubmitted();
                }
            });
            // A threshold of 0 plus the touch handler below shows the whole history before any
            // typing, as long as it has entries.
            addressView.setThreshold(0);
            addressView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (recentAddresses.size() > 0)
                        addressView.showDropDown();
                    return false;
                }
            });
        }
    }

    /**
     * Layout onClick handler that starts the GPS search.
     */
    public void listenGPS(View view) {
        onGpsClicked();
    }

    /**
     * Starts voice recognition with request code 0; the recognised address comes back in
     * onActivityResult.
     */
    public void listenVoice(View view) {
        Intent i = new Intent();
        i.setClassName(this, "com.lorranix.android.util.VoiceRecognitionActivity");
        startActivityForResult(i, 0);
    }

    /**
     * Request 0 with RESULT_OK puts the voice result's display address into the address field.
     * Request 1 with RESULT_OK means login finished: the submenu is cleared, home is relaunched
     * and this activity finishes. Other codes and cancellations are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            com.lorranix.android.xml.Address voiceAddress = (com.lorranix.android.xml.Address) data
                    .getSerializableExtra("RETPARAM");

            EditText address = (EditText) findViewById(AppResources.Ids.addressField);

            address.setText(voiceAddress.getDisplayAddress());
            Analytics.logEvent("01-Main Menu", "Menu Items", "Voice Search");
            Analytics.logEvent("01-Single line entry", "What was Used", "Voice");
        } else if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            AppActivity.currentMenu = null;
            ProjectUtil.launchHome(this);
            finish();
        }
    }

    public void onGoClicked(String term) {
        Logger.log("Go button Clicked");
        Analytics.logEvent("01-Single line entry", "Where Used", "Home Screen");

        Analytics.logEvent("01-Search By Country", "Where Used", "Home Screen");
        Analytics.logEvent("01-Search By Country", "Selected Country ", country == null ? "US" : country);

        int searchView = ProjectUtil.getPrefInt(this, "default_view_new");
        if (country != null && !"US".equalsIgnoreCase(country)) {

            service.clearParams();
            // Set to the string resource of whichever validation message is shown.
            int alertID = -1;
            if(province != null) {
                String prov = formParams.get(province);

                if (prov == null || prov.length() < 1) {
                    alertID = Strings.select_province_city;
                    ProjectUtil.showErrorDialog(getString(alertID), this, false);
                    return;

                }
            }

            String city = formParams.get("city");
            if (city == null || city.length() < 1) {
                alertID = Strings.select_city;
                ProjectUtil.showErrorDialog(getString(alertID), this, false);
                return;
            }
            Map<String, String> paramKeys = new HashMap<String, String>() {
                {
                    put("province", "CoverageState");
                    put("city", "CoverageCity");
                }
            };
            Set<Map.Entry<String, String>> entries = formParams.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                // Each value is URL-encoded before it goes to the service; keys are sent as they
                // are.
                service.putParam(entry.getKey(),URLEncoder.encode(entry.getValue()));
            }
            service.setCityName(city);
            ProjectUtil.startSearch(this, 1,
                    3, searchView, resultsPerPage);
            return;

        }
        // An empty or null term means a location search rather than a text search.
        if (term == null || term.length() < 1) {
            onGpsClicked();
            return;
        }
        if ("@CRASH".equals(term)) {
            throw new RuntimeException("You ask me to crash");
        }
        if (term.equalsIgnoreCase("@debug")) {
            showDeveloperAccess();
            return;
        }
        Analytics.logEvent("01-Main Menu", "Menu Items", "Single Line Entry");
        Analytics.logEvent("01-Single line entry", "What was Used", "Keyboard");
        service.clearParams();
        service.trackLead("FOR_SALE");

        // A suggestion chosen from the suggester takes precedence over the raw text while the field
        // still shows it. Without one, the typed term is searched as a city name.
        if (address != null && address.getDisplayText() != null && address.getDisplayText().trim().equals(term)) {
            ProjectUtil.startAddressSearch(this,
                    1, 17,
                    searchView, resultsPerPage, address);
        } else {
            service.setCityName(term);
            ProjectUtil.startSearch(this, 1,
                    2, searchView, resultsPerPage);
        }


    }

    /**
     * Reads the trimmed text of the address field inside the search bar, hides the keyboard and
     * hands the text to onGoClicked. The screen must contain both views.
     */
    public void onSearchSubmitted() {
        EditText addressView = (EditText) findViewById(AppResources.Ids.searchBarLayout).findViewById(AppResources.Ids.addressField);
        String address = ProjectUtil.getTrimmedText(addressView);
        ProjectUtil.hideKeyboard(AppActivity.this, addressView);
        onGoClicked(address);
    }

    public void onSearch(View view) {
        onSearchSubmitted();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before any content view is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Subscribes to NotificationHub; onDestroy removes the subscription.
        NotificationHub.getInstance().addObserver(this);
        service = SearchApi.peekInstance();
        locationProvider = new GpsManager(((SAApplication)this.getApplication()).locationClient);
        permissionHelper = new PermissionHelper();
        imageLoader = Glide.with(this);

        // Page size comes from a string resource, so a non-numeric value keeps the default of 10.
        String resultsCount = this.getString(Strings.results_per_page);
        try {
            resultsPerPage = Integer.parseInt(resultsCount);
        } catch (NumberFormatException e) {
            resultsPerPage = 10;
        }

        // Must come after service is set above, since the dialog is read from the service's last
        // reply.
        showActionDialog();
        boolean termsFlag = getIntent()
                .getBooleanExtra("termsflag", false);
        String qString = null;
        String url = null;

        // The query comes from the launching URI first, then from the 'deeplinkparams' extra. With
        // neither, null is parsed.
        Uri data = this.getIntent().getData();
        if (data != null) {
            qString = data.getEncodedQuery();
        }

        if (qString == null) {
            qString = this.getIntent()
                    .getStringExtra("deeplinkparams");
        }
        url = this.getIntent().getStringExtra("url");
        params = ProjectUtil.parseQueryString(qString);
        branding = SearchApi.getAppConfig();
        // With 'termsflag', the terms dialog comes first and the deep link waits until login after
        // acceptance. Otherwise the deep link is handled now, with the 'url' extra.
        if (termsFlag) {
            showTermsDialog();
        } else {
            ProjectUtil.handleDeepLink(url, params, this);
        }
        checkCrashReport();
        // Readies the home when the reply already in hand carries a new main menu.
        readyHomeFor(service.getLastResponse());
    }

    /**
     * Readies the home for the reply's main menu when it is new: isVirgin makes onHomeReady run
     * once per main menu, the flag cleared as it runs, so a later check does not fire it again.
     */
    private void readyHomeFor(Response response) {
        // A null reply or a reply without a main menu leaves the home as it is.
        MainMenu menu = response != null ? response.getMainMenu() : null;
        if (menu != null && menu.isVirgin()) {
            menu.setVirgin(false);
            onHomeReady();
        }
    }

    /**
     * Clears the static submenu, unsubscribes from NotificationHub and disposes any active
     * subscription, so nothing reaches a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
        AppActivity.currentMenu = null;
        NotificationHub.getInstance().deleteObserver(this);
        if(disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * Stops location updates and removes this activity as callback; onResume restores both.
     */
    @Override
    public void onPause() {
        super.onPause();
        locationProvider.stopLocationUpdates();
        locationProvider.setLocationCallback((LocationCallback) null);
    }

    /**
     * Forwards the result so PermissionHelper can run the callback that matches request code 102.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(permissionHelper != null)
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public void onRestart() {
        super.onRestart();
        // Reloads branding on return from the stopped state, since another screen may have changed
        // it.
        branding = SearchApi.getAppConfig();
    }

    /**
     * Registers for location updates and resets DataProvider.extraParams, so a previous item's
     * parameters are not carried into the next request.
     */
    @Override
    public void onResume() {
        super.onResume();
        locationProvider.setLocationCallback(this);
        locationProvider.startLocationUpdates();
        DataProvider.extraParams = "";
        // a menu that came while the home was away (a later login)
        readyHomeFor(service.getLastResponse());
        // Rebuilds the autocomplete list so searches saved on other screens appear.
        setupAddressAutocomplete();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Builds the analytics session with the key from resources; the start here is paired with
        // the end of session in onStop.
        new FlurryAgent.Builder().withContinueSessionMillis(1800000L).build(this,
                getString(AppResources.Strings.flurry_key)); // 30mins
        FlurryAgent.onStartSession(this);
        // Branding is refreshed only when the search service exists.
        if(service != null) {
            branding = SearchApi.getAppConfig();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Label for the favourites sheet. Clicks are matched by comparing this title with the resource
     * strings.
     */
    class FavoriteOption {
        String title;
        public FavoriteOption (String title) {
            this.title = title;
        }
        
        public String getTitle() {
            return title;
        }
    }
    
    /**
     * Returns 0 for a null response or a null list, so callers treat both as "no saved searches".
     */
    private int countSavedSearches(JsonResponse resp) {
        List<SavedSearch> searches = null;
        if(resp != null)
            searches = resp.getSavedSearches();
        return searches != null ? searches.size() : 0;
    }
    
    private int countSavedProperties(JsonResponse resp) {
        List<SavedProperty> properties = null;
        if(resp != null)
            properties = resp.getSavedProperties();
        return properties != null ? properties.size() : 0;
    }

    /**
     * performLoad asks the service for office and agent settings with the GUID and signature app
     * id. A reply without an error is cached in ValueStore under 'officeagentScreenXML', and that
     * key is passed as 'chacheParam'. A reply with an error still opens OfficeAgentSearch, but
     * without the cache key. No reply shows the server issue dialog.
     */
    private void fetchOfficeAgentScreen(final Map<String, Object> data) {
        new SearchBase(this, 1, getString(Strings.retreving_search_settings), false) {
            Response response = null;

            @Override
            protected void performSearch() {
                if (response != null) {
                    if (response.getError() == null) {
                        ValueStore.getInstance().put("officeagentScreenXML", response);
                        data.put("chacheParam", "officeagentScreenXML");
                    }
                    ProjectUtil.startActivityWithMap(AppActivity.this, "OfficeAgentSearch", data, false);
                } else {
                    ProjectUtil.showErrorDialog(AppActivity.this.getString(Strings.server_issue), AppActivity.this, false);
                }
            }

            @Override
            protected void performLoad() {
                String guid = ProjectUtil.getGuid(AppActivity.this);
                int signatureId = ProjectUtil.getSignatureAppId(AppActivity.this);
                response = service.refineOfficeAgent(guid, signatureId);
            }
        }.start2();
    }

    /**
     * performLoad fetches favourites of type 1, parses the reply text with Gson into
     * SavedSearchResponse, stores the list on the response and marks it as response type 1.
     * performSearch opens SavedSearchList through the 'favResults' cache key when there is at
     * least one search, and shows the no-saves error otherwise.
     */
    private void showSavedSearches() {
        new SearchBase(this, 1, getString(Strings.fetch_fav), false) {
            JsonResponse resp = null;

            @Override
            protected void performSearch() {
                int searchCount = countSavedSearches(resp);
                if(searchCount < 1){
                    ProjectUtil.showErrorDialog(getString(Strings.no_saves_error), AppActivity.this, false);
                }else{
                    ValueStore.getInstance().put("favResults",resp);
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("chacheParam", "favResults");
                    Intent i = ProjectUtil.createIntent(AppActivity.this, "SavedSearchList", data);
                    startActivity(i);
                }               
            }

            @Override
            protected void performLoad() {
                ResponseHolder holder = service.getSavedFavorites(1);
                if(holder != null) {
                    resp = holder.getJsonResponse();
                    SavedSearchResponse savedSearches = (new Gson()).fromJson(resp.getResponse(),SavedSearchResponse.class);
                    resp.setSavedSearches(savedSearches.getValue());
                    resp.setResponseType(1);
                }                
            }
        }.start2();
    }
    
    /**
     * Same flow as showSavedSearches, but for properties: the reply is parsed as
     * SavedPropertyResponse and marked as response type 2, under the same 'favResults' key and
     * list screen.
     */
    private void showSavedProperties() {
        new SearchBase(this, 1, getString(Strings.fetch_fav), false) {
            JsonResponse resp = null;

            @Override
            protected void performSearch() {
                int searchCount = countSavedProperties(resp);
                if(searchCount < 1){
                    ProjectUtil.showErrorDialog(getString(Strings.no_saves_error), AppActivity.this, false);
                }else{
                    ValueStore.getInstance().put("favResults",resp);
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("chacheParam", "favResults");
                    Intent i = ProjectUtil.createIntent(AppActivity.this, "SavedSearchList", data);
                    startActivity(i);
                }               
            }

            @Override
            protected void performLoad() {
                ResponseHolder holder = service.getSavedProperties();
                if(holder != null) {
                    resp = holder.getJsonResponse();
                    SavedPropertyResponse savedProperties = (new Gson()).fromJson(resp.getResponse(),SavedPropertyResponse.class);
                    resp.setSavedProperties(savedProperties.getValue());
                    resp.setResponseType(2);
                }                
            }
        }.start2();
    }
    
    /**
     * Paints each suggestion row's separator line with the branding highlight colour, or black
     * when no branding info exists.
     */
    class HighlightedArrayAdapter<T> extends ArrayAdapter<T> {
        public HighlightedArrayAdapter(AppActivity context, int resource,
                                       int textViewResourceId, List<T> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            BrandingInfo info = null;
            if (branding != null) {
                info = branding.getBrandingInfo();
            }
            // The highlight value must be in a form Color.parseColor accepts, such as "#RRGGBB",
            // or parsing throws.
            String colorCode = info == null ? "#000000" : info.getHighlightedColor();
            int textColor = Color.parseColor(colorCode);
            View line = view == null ? null : view.findViewById(Ids.lineSeperator);
            if (line != null) {
                line.setBackgroundColor(textColor);
            }
            return view;
        }
    }
    
    /**
     * Bottom sheet with two choices, saved searches and saved properties. A tap closes the sheet
     * first, then starts the matching background fetch.
     */
    private void showFavoritesSheet() {
        final List<FavoriteOption> options = new ArrayList<FavoriteOption>();
        options.add(new FavoriteOption(getString(Strings.saved_sear_str)));
        options.add(new FavoriteOption(getString(Strings.saved_prop_str)));
        View sheetView = View.inflate(this, AppResources.LayoutIds.saved_favorites_view, null);
        {
            TextView message = (TextView) sheetView.findViewById(Ids.titleMessage);
            // setText with an int takes a string resource id, so the localised title is shown.
            message.setText(Strings.saved_favorites_str);
            final BottomSheetDialog bottomSheet = new BottomSheetDialog(this);
            ListView optionsView = (ListView) sheetView.findViewById(Ids.favoritesOptions);
            optionsView.setAdapter(new ArrayAdapter<FavoriteOption>(this, AppResources.LayoutIds.favorite_text_item, options) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);

                    FavoriteOption option = options.get(position);
                    TextView itemTitle = (TextView)view.findViewById(Ids.itemTitle);
                    itemTitle.setSingleLine();
                    itemTitle.setEllipsize(TextUtils.TruncateAt.END);


                    itemTitle.setText(option.getTitle());
                    return view;
                }
            });
            optionsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    bottomSheet.cancel();
                    FavoriteOption opt = options.get(position);
                    String title = opt.getTitle();

                    // Matching is by label text, so the labels here have to equal the ones added
                    // to options above.
                    if(title.equals(getString(Strings.saved_sear_str))){
                        showSavedSearches();

                    }else if(title.equals(getString(Strings.saved_prop_str))) {
                        showSavedProperties();
                    }

                }
            });
            sheetView.findViewById(Ids.cancelFavorites).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    bottomSheet.cancel();
                }
            });

            bottomSheet.setContentView(sheetView);
            // The sheet view has a parent only after setContentView, so this must follow it. The
            // 2000-pixel peek height opens the sheet expanded instead of partly visible.
            BottomSheetBehavior.from((View) sheetView.getParent()).setPeekHeight(2000);
            bottomSheet.show();
        }
    }

    /**
     * Label and icon resource for a row in the share sheet.
     */
    class ContactOption {
        String label;
        int iconRes;

        public ContactOption(String label, int iconRes) {
            this.label = label;
            this.iconRes = iconRes;
        }

        public String getLabel() {
            return label;
        }

        public int getIconRes() {
            return iconRes;
        }
    }

    /**
     * performLoad turns the channel label into a one-letter type (T, E, F or W; empty for any
     * other label) and asks the service for share content. performSearch shows SearchApi's error
     * message when neither email nor share content came back. Otherwise it logs the channel and
     * sends through the matching method.
     */
    private void shareVia(final String channel) {
        Logger.log("Share app via " + channel);
        final String guid = ProjectUtil.getGuid(this);
        new SearchBase(this, 1, getString(Strings.loading), false) {
            Email email = null;
            Share share = null;
            @Override
            protected void performSearch() {
                if(email == null && share == null) {
                    ProjectUtil.showErrorDialog(SearchApi.getErrorMessage(), AppActivity.this, false);
                } else {
                    // The channel is compared with the same resource strings used as sheet labels,
                    // so renaming a label changes which branch runs.
                    if(getString(Strings.text_message).equals(channel)) {
                        Analytics.logEvent("01- Share App", "Share", "Text Message");
                        shareByText(share);
                    } else if(getString(Strings.email_str).equals(channel)) {
                        Analytics.logEvent("01- Share App", "Share", "Email");
                        shareByEmail(email);
                    } else if(getString(Strings.facebook_str).equals(channel)) {
                        Analytics.logEvent("01- Share App", "Share", "Facebook");
                        shareByFacebook(share);
                    } else if(getString(Strings.twitter_str).equals(channel)) {
                        Analytics.logEvent("01- Share App", "Share", "Twitter");
                        shareByTwitter(share);
                    }
                }

            }

            @Override
            protected void performLoad() {
                String type = "";
                if(getString(Strings.text_message).equals(channel)) 
                    type = "T";
                else if(getString(Strings.email_str).equals(channel)) 
                    type = "E";
                else if(getString(Strings.facebook_str).equals(channel)) 
                    type = "F";
                else if(getString(Strings.twitter_str).equals(channel)) 
                    type = "W";

                Response resp = service.shareApp(guid, type);
                email = resp != null ? resp.getEmail() : null;
                share = resp != null ? resp.getShare() : null;   
            }

        }.start2();
    }
    
    /**
     * Sends nothing when there is no share content or its message is empty.
     */
    private void shareByText(Share shareText) {
        Logger.log("Share app via Text");
        String message = shareText != null ? shareText.getMessage() : null;
        if (message != null && message.length() > 0) {
            ProjectUtil.sendEmptySms(this, message);
        }
    }
    
    /**
     * Needs a non-empty message; the share URL is taken from the same Share object.
     */
    private void shareByFacebook(Share shareFacebook) {
        Logger.log("Share app via facebook");
        String message = shareFacebook != null ? shareFacebook.getMessage() : null;
        if (message != null && message.length() > 0) {
            String url = shareFacebook.getUrl();
            ProjectUtil.shareOnFacebook(this, message, url);
        }
    }
    
    private void shareByTwitter(Share shareTwitter) {
        Logger.log("Share app via Twitter");
        String message = shareTwitter != null ? shareTwitter.getMessage() : null;
        if (message != null && message.length() > 0) {
            ProjectUtil.shareOnTwitter(this, message);
        }
    }

    /**
     * Recipients, body and subject all come from the server's Email object; nothing is sent when
     * it is null.
     */
    private void shareByEmail(Email email) {
        Logger.log("Share app via Email");
        if (email != null) {
            Intent emailFromServer = new Intent(
                    Intent.ACTION_SEND);
            emailFromServer.setType("application/octet-stream");
            emailFromServer.putExtra(Intent.EXTRA_EMAIL, email.getTo());
            emailFromServer.putExtra(Intent.EXTRA_TEXT,
                    email.getBody());
            emailFromServer.putExtra(Intent.EXTRA_SUBJECT,
                    email.getSubject());
            ProjectUtil.startEmailChooser(AppActivity.this,
                    emailFromServer, false);

        }
    }
    
    /**
     * Text message is offered only when the network is reachable. Email, Facebook and Twitter are
     * always listed. Picking a row closes the sheet and calls shareVia with the row's label.
     */
    private void showShareSheet() {
        ProjectUtil utils = new ProjectUtil();
        boolean networkEnabled = ProjectUtil.isNetworkAvailable(this.getApplicationContext());
        final List<ContactOption> options = new ArrayList<AppActivity.ContactOption>();
        if(networkEnabled){
            options.add( new ContactOption(getString(Strings.text_message),AppResources.Drawables.text_broker_v2));
        }
        options.add(new ContactOption(getString(Strings.email_str),AppResources.Drawables.email_broker_v2));
        options.add( new ContactOption(getString(Strings.facebook_str),AppResources.Drawables.popup_facebook));
        options.add( new ContactOption(getString(Strings.twitter_str),AppResources.Drawables.popup_twitter));
        View share_view = View.inflate(this, AppResources.LayoutIds.contact_title_view_v2, null);

        // Init fields after inflating contact_view
        {
            TextView message = (TextView) share_view.findViewById(Ids.titleMessage);
            message.setText(Strings.share_app_str);
            final BottomSheetDialog bottomSheet = new BottomSheetDialog(this);
            ListView optionsView = (ListView) share_view.findViewById(Ids.contactOptions);
            optionsView.setAdapter(new ArrayAdapter<ContactOption>(this, AppResources.LayoutIds.simple_image_text_item, AppResources.Ids.textView1, options) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);

                    ContactOption option = options.get(position);
                    TextView itemTitle = (TextView) view
                            .findViewById(Ids.textView1);
                    ImageView itemIcon = (ImageView) view
                            .findViewById(Ids.imageView1);
                    itemTitle.setSingleLine();
                    itemTitle.setEllipsize(TextUtils.TruncateAt.END);


                    itemTitle.setText(option.getLabel());
                    itemIcon.setImageResource(option.getIconRes());
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemIcon.getLayoutParams();
                    // Pushes each icon right by a third of the screen width. For example, a width
                    // of 1080 gives a left margin of 360 pixels.
                    params.setMargins(ProjectUtil.screenWidth/3, 0, 0, 0);
                    return view;
                }
            });
            optionsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    bottomSheet.cancel();
                    ContactOption opt = options.get(position);
                    String channel = opt.getLabel();
                    shareVia(channel);
                }
            });
            share_view.findViewById(Ids.cancelContact).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    bottomSheet.cancel();
                }
            });

            bottomSheet.setContentView(share_view);
            // As in the favourites sheet, this comes after setContentView so the parent exists.
            BottomSheetBehavior.from((View) share_view.getParent()).setPeekHeight(2000);
            bottomSheet.show();
        }
    }

    /**
     * Does nothing once 'reg_status' is 'accepted'. With a token, it sends push registration only
     * when NOTIFICATIONS_ENABLED is "true"; the chat flag only writes a log entry. A null token
     * just logs.
     */
    private void registerNotifications(String token) {
        String registrationStatus = ProjectUtil.getPrefString(getApplicationContext(),
                "reg_status");
        if (!"accepted"
                .equals(registrationStatus)) {
            if (token != null) {
                Log.i("NotificationService",
                        "Registering to notification service");
                if("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATIONS_ENABLED")))
                    sendPushRegistration(token);
                if("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("AGENT_CONTACT_CHAT")))
                    Log.i("NotificationService","Chat was here");
            } else {
                Log.i("NotificationService",                        "Device token is null exiting Register notification service");
            }

        } else {
            Log.i("NotificationService",
                    "Already registered to notification service");
        }

    }

    /**
     * Posts AppId, DeviceToken, GUID and SignatureId as JSON to the app identifier plus the push
     * registration path. JSONObject.putOpt leaves out any key whose value is null. Success goes to
     * onPushRegistered. The error callback does nothing, so 'reg_status' stays unchanged and a
     * later call tries again.
     */
    private void sendPushRegistration(String tokenId){
        String aUrl = ProjectUtil.getAppIdentifier(getApplicationContext()) + "notifications/push/register/";
        JSONObject params = new JSONObject();
        try {
            params.putOpt("AppId",	AppActivity.this.getString(AppResources.Strings.app_id));
            params.putOpt("DeviceToken",tokenId);
            params.putOpt("GUID",ProjectUtil.getGuid(this));
            params.putOpt("SignatureId", ProjectUtil.getSignatureAppId(null));
            if (ProjectUtil.urlLogEnabled)
                Log.i("NotificationService",
                        "URL:" + aUrl + "\nParams:" + params.toString());
            ApiClient.send(this, "POST", aUrl,
                    params.toString(), new ResponseListener() {
                        @Override
                        public void onSuccess(JSONObject resp,
                                              okhttp3.Response response) {
                            onPushRegistered(resp, response);
                        }

                        @Override
                        public void onError(String message) {
                        }
                    });
        }catch(JSONException e) {
            Log.i("NotificationService",
                    "Exception while subscribing ",e);
        }
    }

    /**
     * A cached 'device_token' is put into the session parameters and registered right away.
     * Without one, the token is fetched from Firebase, cached and put into the session parameters,
     * but registration waits until a later call finds it cached. The listener is tied to this
     * activity, so it is removed when the activity stops.
     */
    private void fetchDeviceToken() {
        String token = ProjectUtil.getPrefString(getApplicationContext(), "device_token");
        if(token == null) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult result) {
                    String token = result.getToken();
                    Log.e("Device Token: ", token);
                    if(token != null){
                        Log.i("NotificationService",token);
                        ProjectUtil.putStringPref(getApplicationContext(),"device_token", token);
                        // The key is kept as "{device_token}", the placeholder form that session
                        // parameters use.
                        DataProvider.sessionParams.put("{device_token}", token);
                    }else 
                        Log.i("NotificationService","Failed to get the device token for push notification"); 
                }
            });
            
        } else{
            DataProvider.sessionParams.put("{device_token}", token);
            registerNotifications(token);
        }
    }

    /**
     * Starts the token fetch and opens the chat screen at once, without waiting for the token.
     */
    private void openChatAgent(){
        fetchDeviceToken();
        ProjectUtil.startActivityWithMap(this, "AgentChatActivity", new HashMap<>(), false);
    }

    /**
     * Shows the last reply's message as terms. Accepting logs in in the background. On success it
     * stores the 'terms' preference, readies the home from the login reply and handles the deep
     * link with no URL. On failure it shows the maintenance error. Declining finishes the
     * activity. Nothing is shown when there is no reply.
     */
    private void showTermsDialog(){
        @SuppressWarnings("unused")
        Response response = null;
        if (service != null) {
            response = service.getLastResponse();
        }
        if (response != null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this).setCancelable(false);
            dialog.setTitle(getString(Strings.terms_header));
            dialog.setMessage(service.getLastResponse().getMessage());
            dialog.setPositiveButton(getString(Strings.btn_accept),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            new SearchBase(AppActivity.this) {

                                Response response = null;

                                @Override
                                protected void performSearch() {
                                    Log.i(tag, "continue after terms of use");
                                    if (response != null) {
                                        ProjectUtil.putBooleanPref(AppActivity.this,
                                                "terms", true);
                                        // The login's new menu readies the home now, not at the
                                        // next return to it, which would wipe what was put in.
                                        readyHomeFor(response);
                                        ProjectUtil.handleDeepLink(null, params, AppActivity.this);
                                    }else{
                                        ProjectUtil.showErrorDialog(
                                                getString(Strings.maintanance_error), AppActivity.this,
                                                true);
                                    }
                                }

                                @Override
                                protected void performLoad() {
                                    Log.i(tag, "login after terms of use");
                                    String guid = ProjectUtil
                                            .getGuid(AppActivity.this);
                                    ProjectUtil.getPrefString(
                                            AppActivity.this,
                                            "email");
                                    String appVersion = ProjectUtil
                                            .getAppVersion(AppActivity.this);
                                    String userType = ProjectUtil
                                            .getEmptyLabel(AppActivity.this);

                                    // Logs in with the device GUID, an empty second identifier,
                                    // the app version, the empty-label user type and the screen
                                    // size.
                                    response = service.login("Login.action",
                                            guid, "", appVersion,
                                            userType, ProjectUtil.screenHeight, ProjectUtil.screenWidth);

                                }

                            }.start2();
                        }
                    });
            dialog.setNegativeButton(getString(Strings.btn_decline),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            finish();
                        }

                    });
            dialog.show();


        }
    }

    /**
     * Runs when NotificationHub notifies. The notification data's text goes to getTextBroker along
     * with the empty label, GUID and signature id. When applyLoginResponse accepts the reply, this
     * activity's own intent is started again so the screen shows the new state.
     */
    @Override
    public void update(Observable observable, Object data) {
        new SearchBase(this, 1, getString(Strings.msg_branding)) {

            Response response = null;

            @Override
            protected void performSearch() {
                if (ProjectUtil.applyLoginResponse(response, AppActivity.this)) {
                    startActivity(getIntent());
                }

            }

            @Override
            protected void performLoad() {
                response = service.getTextBroker(data.toString(), ProjectUtil.getEmptyLabel(AppActivity.this), ProjectUtil.getGuid(AppActivity.this), ProjectUtil.getSignatureAppId(AppActivity.this));

            }
        }.start2();
    }

}
