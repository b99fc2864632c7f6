/*
 * Drives the app's launch screen from start-up to the first home screen, chaining permission
 * prompts and network calls through callbacks. onCreate runs setupLaunch, which records screen
 * metrics and deep-link parameters and asks for location. Either answer leads to
 * requestPhoneDetails, then fetchInstallReferrer, then checkStorageAndProceed, which picks a path
 * from the stored guid, session id and terms flag. A known user goes through loginUser to
 * startAppFlow, while a new one goes through fetchGuid, fetchSessionId and registerUser to
 * openHomeScreen. The steps share the guid, sessionId, referrer and launchParams fields and the
 * static screen sizes in ProjectUtil, so an earlier step must set each value before a later step
 * reads it.
 */
package com.lorranix.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lorranix.android.model.DataProvider;
import com.lorranix.android.model.SearchApi;
import com.lorranix.android.model.AppRegistry;
import com.lorranix.android.net.ApiClient;
import com.lorranix.android.net.http.ResponseListener;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.search.SearchBase;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.GpsManager;
import com.lorranix.android.util.LocationCallback;
import com.lorranix.android.util.PermissionHelper;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.RatingManager;
import com.lorranix.android.xml.AppConfig;
import com.lorranix.android.xml.Authenticate;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LocationCallback, but location updates are ignored; location is read only through
 * fetchLastLocation after the location grant in setupLaunch.
 */
public class AppLauncher extends BaseActivity2 implements LocationCallback {
	
	protected static final String TAG = "AppLauncher";
	
	/**
	 * Shared search client. setupLaunch reuses the instance from SearchApi.peekInstance when there
	 * is one, and builds one otherwise. Login, registration, guid fetching and the home-screen
	 * steps all call it.
	 */
	private SearchApi apiClient;	
	/**
	 * Set in setupLaunch from ProjectUtil.getEmptyLabel and sent with the guid, login and
	 * text-broker requests.
	 */
	private String deviceId;	
	/**
	 * User id, taken from storage in checkStorageAndProceed, from a file after a storage grant, or
	 * from the server in fetchGuid. loginUser and registerUser send it, so it must be set before
	 * either one runs.
	 */
	private String guid;
    /**
     * Session id from ProjectUtil.getSuid. A null value sends the flow to fetchSessionId, whose
     * result is written to the suid preference.
     */
    private String sessionId;
	private String appVersion;
	/**
	 * Query parameters of the launch URI. Both login paths rebuild them into a query string that
	 * serves as the deep link, and both read their type entry.
	 */
	private Map<String, String> launchParams;
	/**
	 * Install referrer string, assigned only when the referrer service answers OK. It becomes the
	 * deep link when the launch URI gives none.
	 */
	String referrer;
	private GpsManager locationProvider;
	/**
	 * Phone number and account email, loaded from preferences in requestPhoneDetails and read from
	 * the device when the phone permission is held.
	 */
	private String phone;
	private String email;
	/**
	 * One helper serves every permission request in this class. It is created in setupLaunch and
	 * also receives each result in onRequestPermissionsResult.
	 */
	PermissionHelper permissionHelper;
	
	/**
	 * Resets the launcher badge to zero on every call. When the intent carries extras, it also
	 * lowers the stored notificationcount by one and logs each extra; for example, a stored count
	 * of 3 becomes 2.
	 */
	private void handleIntentExtras(Intent pushIntent) {

		// Clear all badges when the app starts
		ShortcutBadger.applyCount(getApplicationContext(), 0);
		Bundle bundle = null;
		if (pushIntent != null) {
			bundle = pushIntent.getExtras();
		}
		if (bundle != null) {
			int notificationCounter = ProjectUtil
					.getPrefInt(getApplicationContext(), "notificationcount");
			ProjectUtil.putIntPref(getApplicationContext(), "notificationcount",
					--notificationCounter);
			for (String key : bundle.keySet()) {
				Log.i("NotificationService", key + "=" + bundle.get(key) + "\n");
			}
		}
	}

	/**
	 * Prepares the splash screen and shared state, then hands control to the location prompt.
	 * Every later step continues from that prompt's callbacks.
	 */
	private void setupLaunch() {

		// requestWindowFeature has to come before setContentView, because Android rejects it once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(AppResources.LayoutIds.splash);
		deviceId = ProjectUtil.getEmptyLabel(this);
		appVersion = ProjectUtil.getAppVersion(this);
		apiClient = SearchApi.peekInstance();
		permissionHelper = new PermissionHelper();		
		// Falls back to SearchApi.getInstance with the application context only when peekInstance
		// yields null.
		if (apiClient == null) {
            apiClient = SearchApi.getInstance(getApplicationContext());
		}
		
		 Uri uri = getIntent().getData();
		  
		 // The query is split into parameters before each value is decoded; this is null when the
		 // intent has no data URI.
		 String queryString = uri != null ? uri.getEncodedQuery() : null;
		  
		 launchParams = ProjectUtil.parseQueryString(queryString);
		
		
		// Must run before any login or registration, because both send ProjectUtil.screenHeight
		// and screenWidth, which this call fills.
		readDisplayMetrics();
		
		// Handles the launching intent's extras the same way onNewIntent handles later intents.
		handleIntentExtras(getIntent());
		
		List<PermissionHelper.PermissionRequest> permissions = new ArrayList<>();

        permissions.add(
            new PermissionHelper.PermissionRequest(
                getString(AppResources.Strings.location_per_title),
                Manifest.permission.ACCESS_FINE_LOCATION,
                null
            )
        );

        // Request code 102 is also used by the storage requests in checkStorageAndProceed and
        // fetchGuid.
        permissionHelper.requestPermissions(
            this,
            permissions,
            102,
            new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {
                    // Both outcomes continue the launch through requestPhoneDetails. Only a grant
                    // also creates the location tracker, so locationProvider stays null on denial.
                    requestPhoneDetails();
                    locationProvider = new GpsManager(((SAApplication)getApplication()).locationClient);
                    locationProvider.fetchLastLocation();
                }

                @Override
                public void onDenied() {
                    requestPhoneDetails();
                }
            }
        );
	}

	private boolean hasNetwork() {

		return isNetworkAvailable();
	}
	
	/**
	 * Connects to the Play install referrer service. For every setup result, it ends the
	 * connection when the client is ready and then calls checkStorageAndProceed once.
	 */
	private void fetchInstallReferrer() {
		
		final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
		
		referrerClient.startConnection(new InstallReferrerStateListener() {
		    @Override
		    public void onInstallReferrerSetupFinished(int responseCode) {
		        switch (responseCode) {
		            // On OK the referrer field is filled. A RemoteException leaves the field
		            // unchanged, and the finally block still continues the launch.
		            case InstallReferrerClient.InstallReferrerResponse.OK:
		                // Connection established
		                try {
		                    ReferrerDetails response = referrerClient.getInstallReferrer();
		                    referrer =  response.getInstallReferrer();
                            Log.i(TAG, "referrer:" + referrer);
		                } catch (RemoteException e) {
		                    e.printStackTrace();
		                } finally {
		                    if (referrerClient.isReady())
		                        referrerClient.endConnection();
		                    checkStorageAndProceed();
		                }
                        
		                break;
		            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
		                // API not available on the current Play Store app
                        try {
                            Log.i(TAG, "referrer: NOT SPORTED");
                            // ref_read_complete becomes true when the feature is unsupported and
                            // false when the service is unavailable. The OK path leaves it
                            // untouched.
                            ProjectUtil.putBooleanPref(AppLauncher.this, "ref_read_complete", true);
		                } finally {
		                    if (referrerClient.isReady())
		                        referrerClient.endConnection();
		                    checkStorageAndProceed();
		                }
		                break;
		            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
		                // Connection couldn't be established
                        try {
		                    Log.i(TAG, "referrer: UNAVAILABLE");
                            ProjectUtil.putBooleanPref(AppLauncher.this, "ref_read_complete", false);
		                }  finally {
		                    if (referrerClient.isReady())
		                        referrerClient.endConnection();
		                    checkStorageAndProceed();
		                }
		                break;
		            // Any other response code skips the preference and simply continues.
		            default:
		                if (referrerClient.isReady())
		                    referrerClient.endConnection();
		                checkStorageAndProceed();
		                break;
		        }  
		    }
		    @Override
		    public void onInstallReferrerServiceDisconnected() {
		    }
		});
	}
	/**
	 * Picks the next step. If guid and session id exist and terms is true, it calls loginUser.
	 * With no guid it asks for storage access; with a guid but no session id it calls
	 * fetchSessionId; otherwise it calls registerUser. For example, a guid and session id with
	 * terms false lead to registerUser.
	 */
	private void checkStorageAndProceed() {
        
	    // Clears ProjectUtil.ratingPromptChecked before login or registration starts.
	    ProjectUtil.ratingPromptChecked = false;

	    guid = ProjectUtil.getGuid(this);
        sessionId = ProjectUtil.getSuid(this);
        final Boolean terms = ProjectUtil.getPrefBoolean(this, "terms");
        if (guid != null && sessionId != null && terms) {
            loginUser();
        } else if (guid == null) {
            // Ask for storage access to read a previously saved GUID
            List<PermissionHelper.PermissionRequest> permissions = new ArrayList<>();

            permissions.add(
                new PermissionHelper.PermissionRequest(
                    getString(AppResources.Strings.storage_per_title),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    getString(AppResources.Strings.developer_request_file_read_access),
                    null
                )
            );

            permissionHelper.requestPermissions(
                this,
                permissions,
                102,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        // After a grant, the guid is read from the saved file and the same
                        // four-way choice is made again with it.
                        guid = ProjectUtil.readGuidFromFile(AppLauncher.this);
                        sessionId = ProjectUtil.getSuid(AppLauncher.this);

                        if (guid != null && sessionId != null && terms) {
                            loginUser();
                        } else if (guid == null) {
                            fetchGuid();
                        } else if (sessionId == null) {
                            fetchSessionId();
                        } else {
                            registerUser();
                        }
                    }

                    @Override
                    public void onDenied() {
                        // Without storage access no saved guid can be read, so a new one is
                        // fetched from the server.
                        fetchGuid();
                    }
                }
            );
        } else if (sessionId == null) {
            fetchSessionId();
        } else {
            registerUser();
        }
    }
	
	
	/**
	 * Logs a known user in through a SearchBase job. performLoad resolves the deep link and fills
	 * response; showSplash paints the stored splash colour and image. performSearch uses the
	 * response to save branding, track analytics and open the app through startAppFlow.
	 */
	private void loginUser() {
		
		final Activity launcher = this;

		new SearchBase(this, 0, getString(AppResources.Strings.loading)) {
			
			// Written by performLoad and read by performSearch. It stays null when every login
			// attempt returned nothing.
			Response response = null;
			
			@Override
			protected void performSearch() {
				
				ProjectUtil.getPrefString(AppLauncher.this, "REFERRER");

				// A null response means login failed, and control falls through to the maintenance
				// error dialog after this block.
				if (response != null) {
					Log.i(TAG, "Login Successful.. Going to HomeScreen");

					BrandingInfo brInfo = null;

					if (response != null) {
						brInfo = response.getBrinfo();
					}

					String bgColor = null;

					if (brInfo != null) {
						bgColor = brInfo.getSplashBackgroundColor();
					}
					
					// The colour is stored for the next launch, where showSplash parses it with
					// Color.parseColor.
					if (bgColor != null) {
						ProjectUtil.putStringPref(AppLauncher.this, "splashbg", bgColor);
					}
					
					String splashImgURL = this.response.getMainMenu().getLoginSplashImage().getImageURL();
					
					if (splashImgURL != null) {
						
						String timeStamp = this.response.getMainMenu().getLoginSplashImage().getLastModifed();
						// Appending the last-modified value gives a changed image a new URL, so
						// Glide's disk cache, which is keyed by URL, fetches the new file.
						splashImgURL += "&timestamp=" + timeStamp;
						
						ProjectUtil.putStringPref(AppLauncher.this, "splashimg", splashImgURL);
					}
					
					String brName = "";

					if (response.getBrinfo() != null) {
						brName = this.response.getBrinfo().getName();
					}

					Analytics.trackEvent("01-1st Installs & Upgrade", "App Launch", brName);
					Analytics.trackEvent("01-App Sessions", "App Sessions All Users", brName);

					String secureSession = ProjectUtil.getPrefString(AppLauncher.this, "SECURE_SESSION");
				
					// A stored SECURE_SESSION longer than ten characters counts the user as a pro
					// user in the analytics event.
					if (secureSession != null && secureSession.length() > 10) {
						Analytics.trackEvent("01-App Sessions", "App Session Totals -All Pro Users", brName);
					}
					
					
					final Authenticate auth = this.response.getAuthenticate();
					
					// authenticatedSession copies DataProvider.sessionId only while the server
					// reports the user as authenticated. When there is no Authenticate element,
					// the previous value is kept.
					if (auth != null) {
						
						if (auth.isAuthenticated()) {
							DataProvider.authenticatedSession = DataProvider.sessionId;
						} else {
							DataProvider.authenticatedSession = null;
						}
					}
					
					 // startAppFlow checks DataProvider's status code before the app moves on.
					 startAppFlow();
					 
					return; 
				} 
					Log.i(TAG, "Login failed.. Check the error log");
					ProjectUtil.showErrorDialog(AppLauncher.this.getString(AppResources.Strings.maintanance_error), AppLauncher.this, true);
				}

			@Override
			protected void showSplash() {

				launcher.setContentView(AppResources.LayoutIds.splash);

				final String bgColor = ProjectUtil.getPrefString(AppLauncher.this, "splashbg");
				
				// Uses the app_background colour when no splash colour has been stored yet, as on
				// a first launch.
				AppLauncher.this.findViewById(AppResources.Ids.splashviewLayout).setBackgroundColor((bgColor != null) ? Color.parseColor(bgColor) :  AppLauncher.this.getResources().getColor(AppResources.ColorIds.app_background));
				
				final TextView tv = (TextView) AppLauncher.this.findViewById(AppResources.Ids.SplashText);
				
				tv.setText(AppResources.Strings.loading);
				
				final ImageView splashView = (ImageView) AppLauncher.this.findViewById(AppResources.Ids.SplashView);
				
				final String imgSrc = ProjectUtil.getPrefString(AppLauncher.this, "splashimg");
				
				if (splashView != null && imgSrc != null) {

					// The status bar height is subtracted from the requested image height. For
					// example, a 1920 px screen with a 72 px bar requests height=1848.
					final int barHeight = ProjectUtil.getStatusBarHeight(AppLauncher.this.getApplicationContext());	
					
					final int screenHeight = ProjectUtil.screenHeight - barHeight;
					final int screenWidth = ProjectUtil.screenWidth;

					String splashLogo = imgSrc + "&height=" + screenHeight + "&width=" + screenWidth;

					Log.i("Image Download - Login:", splashLogo);

					((RequestBuilder) Glide.with(launcher).load(splashLogo).diskCacheStrategy(DiskCacheStrategy.ALL)).into(splashView);
					
					// The image is requested twice: once directly into the view, and once as a
					// bitmap that is set on the view when it is ready.
					Glide.with(launcher).asBitmap().load(splashLogo).into(new SimpleTarget<Bitmap>() {
						
						@Override
						public void onResourceReady(Bitmap resource, Transition<? super Bitmap> glideAnimation) {
							
							BitmapDrawable drawable = new BitmapDrawable(launcher.getResources(), resource);
					        
							splashView.setImageDrawable(drawable);
							
						}
					});
				}
			}

			@Override
			protected void performLoad() {
				
				int count = 0;
				
				// Extras become a key=value& string, with the browser's application_id extra
				// removed first so it never enters the deep link. For example, extras bcode=AB and
				// x=1 give "bcode=AB&x=1&", in the Bundle's key order.
				Bundle extras = AppLauncher.this.getIntent().getExtras();
				
				StringBuilder builder = null;
				
				if (extras != null) {
					
					builder = new StringBuilder();
					
				    extras.remove("com.android.browser.application_id");
				    
					for (String key: extras.keySet())
					{
						builder.append(key);
						builder.append("=");
						builder.append(extras.get(key));
						builder.append("&");
					}
				}

				// Deep-link priority: intent extras that contain textcode or bcode
				// (case-insensitive) win. Next come the launch URI parameters, then the install
				// referrer.
				String deepLink = ProjectUtil.toQueryString(launchParams);
				
				Log.i(TAG, "referrer from intents: " + builder);
				Log.i(TAG, "referrer from non intents: " + deepLink);
				Log.i(TAG, "referrer from install: " + referrer);
				
				if (builder != null && (builder.toString().toLowerCase().contains("textcode") || builder.toString().toLowerCase().contains("bcode"))) {
					deepLink = builder.toString();
				}
				
				if (deepLink == null) {
					
					if (referrer != null) {
						deepLink = referrer;
					}
				}
				
				String type = null;
				
				if (launchParams != null) {
					type = launchParams.get("type");
				}
			
				String[] typeList = null;
				
				// A type value is a comma-separated list, and each RE_BRAND entry in any case
				// triggers one text-broker call; for example, "promo,re_brand" makes one call. A
				// type that splits into at least one element skips the textcode check in the else
				// branch, even when it has no RE_BRAND.
				if (type != null) {
					typeList = type.split(",");
				}
				
				if (typeList != null && typeList.length > 0) {
					
					for (int i = 0; i < typeList.length; ++i) {
						
						if ("RE_BRAND".equalsIgnoreCase(typeList[i])) {
							
							if (deepLink != null) {
							apiClient.getTextBroker(deepLink, deviceId, guid, ProjectUtil.getSignatureAppId((Context) null));
							}
						}
					}
				} else {
				
					if (deepLink != null && (deepLink.toLowerCase().contains("textcode") || deepLink.toLowerCase().contains("bcode"))) {
						apiClient.getTextBroker(deepLink, deviceId, guid, ProjectUtil.getSignatureAppId((Context) null));
					}
				}
				
				// Makes at most three login calls and stops at the first non-null response. count
				// is 0, 1 and 2 on the passing checks, and 3 ends the loop.
				while (count++ < 3 && response == null) {

					Log.i(TAG, "login user:" + count);

					response = apiClient.login("Login.action", guid, "",appVersion, deviceId, ProjectUtil.screenHeight, ProjectUtil.screenWidth);

				}
			}
		}
		.start2();
	}
	
	/**
	 * Registers a user who now has a guid and session id. It follows loginUser, but takes the deep
	 * link only from the launch URI or referrer, calls Register.action and ends in openHomeScreen.
	 */
	private void registerUser() {
		
		final Activity launcher = this;

		new SearchBase(this, 0, getString(AppResources.Strings.loading)) {

			Response response = null;

			@Override
			protected void performSearch() {

				ProjectUtil.getPrefString(AppLauncher.this, "REFERRER");

				if (response != null) {
					Log.i(TAG, "Registration Successful.. Going to HomeScreen");

					BrandingInfo brInfo = null;

					if (response != null) {
						brInfo = response.getBrinfo();
					}

					String bgColor = null;

					if (brInfo != null) {
						bgColor = brInfo.getSplashBackgroundColor();
					}

					if (bgColor != null) {
						ProjectUtil.putStringPref(AppLauncher.this, "splashbg", bgColor);
					}

					// The splash image URL is stored for later launches and also loaded now with
					// the splash drawable as placeholder. Unlike showSplash, this request uses the
					// full screen height without subtracting the status bar.
					String imgURI = response.getMainMenu().getLoginSplashImage().getImageURL();

					if (imgURI != null) {

						String timeStamp = response.getMainMenu().getLoginSplashImage().getLastModifed();
						imgURI += "&timestamp=" + timeStamp;

						ProjectUtil.putStringPref(AppLauncher.this, "splashimg", imgURI);

						ImageView splashView = (ImageView) AppLauncher.this.findViewById(AppResources.Ids.SplashView);

						String splashLogo = imgURI + "&height=" + ProjectUtil.screenHeight + "&width=" + ProjectUtil.screenWidth;

						((RequestBuilder) ((RequestBuilder) Glide.with(AppLauncher.this).load(splashLogo).placeholder(AppResources.Drawables.splash)).diskCacheStrategy(DiskCacheStrategy.ALL)).into(splashView);
					}

					openHomeScreen();

					return;
				} 
					Log.i(TAG, "Registration failed.. Check the error log");
					ProjectUtil.showErrorDialog(AppLauncher.this.getString(AppResources.Strings.maintanance_error), AppLauncher.this, true);

			}

			@Override
			protected void showSplash() {

				launcher.setContentView(AppResources.LayoutIds.splash);

				final String bgColor = ProjectUtil.getPrefString(AppLauncher.this, "splashbg");

				final String imgURI = ProjectUtil.getPrefString(AppLauncher.this, "splashimg");

				AppLauncher.this.findViewById(AppResources.Ids.splashviewLayout).setBackgroundColor((bgColor != null) ? Color.parseColor(bgColor) : AppLauncher.this.getResources().getColor(AppResources.ColorIds.app_background));

				final ImageView splashView = (ImageView) AppLauncher.this.findViewById(AppResources.Ids.SplashView);

				TextView tv = (TextView) AppLauncher.this.findViewById(AppResources.Ids.SplashText);

				tv.setText(AppResources.Strings.loading);

				if (splashView != null && imgURI != null) {

					int barHeight = ProjectUtil.getStatusBarHeight(AppLauncher.this.getApplicationContext());

					int screenHeight = ProjectUtil.screenHeight - barHeight;

					int screenWidth = ProjectUtil.screenWidth;

					String splashLogo = imgURI + "&height=" + screenHeight + "&width=" + screenWidth;

					Log.i("Image Download - Reg:", splashLogo);

					((RequestBuilder) Glide.with(launcher).load(splashLogo).diskCacheStrategy(DiskCacheStrategy.ALL)).into(splashView);
					
					Glide.with(launcher).asBitmap().load(splashLogo).into(new SimpleTarget<Bitmap>() {
						
						@Override
						public void onResourceReady(Bitmap resource, Transition<? super Bitmap> glideAnimation) {
							
							BitmapDrawable drawable = new BitmapDrawable(launcher.getResources(), resource);
					        
							splashView.setImageDrawable(drawable);
							
						}
					});
				}
			}

			@Override
			protected void performLoad() {

				int count = 0;

				// No intent extras are read here. The deep link comes from launchParams and falls
				// back to the install referrer.
				String deepLink = ProjectUtil.toQueryString(launchParams);
				
				Log.i(TAG, "referrer from non intents: " + deepLink);
				Log.i(TAG, "referrer from install: " + referrer);
				
				if (deepLink == null) {
					
					if (referrer != null) {
						deepLink = referrer;
					}
				}
				
				String type = null;
				
				if (launchParams != null) {
					type = launchParams.get("type");
				}
			
				String[] typeList = null;
				
				if (type != null) {
					typeList = type.split(",");
				}
				
				if (typeList != null && typeList.length > 0) {
					
					for (int i = 0; i < typeList.length; ++i) {
						
						if ("RE_BRAND".equalsIgnoreCase(typeList[i])) {
							
							if (deepLink != null) {
								apiClient.getTextBroker(deepLink, deviceId, guid, ProjectUtil.getSignatureAppId((Context) null));
							}
						}
					}
				} else {
				
					if (deepLink != null && (deepLink.toLowerCase().contains("textcode") || deepLink.toLowerCase().contains("bcode"))) {
						apiClient.getTextBroker(deepLink, deviceId, guid, ProjectUtil.getSignatureAppId((Context) null));
					}
				}
				
				// Uses the same three-attempt limit as loginUser.
				while (count++ < 3 && response == null) {

					Log.i(TAG, "Registering user:" + count);

					response = apiClient.login("Register.action", guid, "",appVersion, deviceId, ProjectUtil.screenHeight, ProjectUtil.screenWidth);

				}
			}
		}
		.start2();
	}
	
	/**
	 * Ends the registration path. After the status check, it stores the last response's AppConfig,
	 * registers this activity, updates the rating counters and opens the launch URI through
	 * ProjectUtil.openDeepLink.
	 */
	private void openHomeScreen() {

		boolean status = hasNoStatusError();

		// The flow continues only when hasNoStatusError returns true; otherwise the error message
		// from DataProvider is shown.
		if (status) {
			
			AppConfig config = apiClient.getLastResponse().getAppConfig();
			
			if (config == null) {
				// An empty AppConfig means this step never leaves ProjectUtil.appConfig null.
				ProjectUtil.appConfig = new AppConfig();
			} else {
				ProjectUtil.appConfig = config;
			}
			
			AppRegistry.getInstance().register(this);
			RatingManager.checkAppVersion(this);
			RatingManager.incrementLoginCount(this);
			ProjectUtil.openDeepLink(this, true, getIntent().getData());
		} else {
			ProjectUtil.showErrorDialog(DataProvider.getErrorMessage(), this, true);
		}
	}
	
	private void fetchGuid() {

		new SearchBase(AppLauncher.this, 1, getString(AppResources.Strings.loading)) {
			
			Response response = null;

			@Override
			protected void performSearch() {

				// A guid of five characters or fewer counts as a failure and shows the
				// unexpected-error dialog.
				if (guid != null && guid.length() > 5) {

					// The guid is saved to preferences before the permission prompt, so it is kept
					// even if storage access is refused.
					ProjectUtil.putStringPref(AppLauncher.this.getApplicationContext(), "guid", guid);

					List<PermissionHelper.PermissionRequest> permissions = new ArrayList<>();

                    permissions.add(
                        new PermissionHelper.PermissionRequest(
                            AppLauncher.this.getString(AppResources.Strings.storage_per_title),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            AppLauncher.this.getString(AppResources.Strings.developer_request_file_access)
                        )
                    );

                    permissionHelper.requestPermissions(
                        AppLauncher.this,
                        permissions,
                        102,
                        new PermissionHelper.PermissionCallback() {
                            @Override
                            public void onGranted() {
                                // With storage access the guid is also written through
                                // saveGuidToFile. Both answers continue to fetchSessionId.
                                ProjectUtil.saveGuidToFile(AppLauncher.this.getApplicationContext(), guid, true);
                                fetchSessionId();
                            }

                            @Override
                            public void onDenied() {
                                fetchSessionId();
                            }
                        }
                    );

				} else {

					ProjectUtil.showErrorDialog(AppLauncher.this.getString(AppResources.Strings.unexpected_error), AppLauncher.this, true);
				}
			}

			@Override
			protected void performLoad() {
				
				// SystemClock.sleep blocks the calling thread for 500 ms before the first request.
				SystemClock.sleep(500);

				int count = 0;

				// Makes up to three getGuid calls and stops once a response carries a guid. A null
				// response counts as a failed attempt.
				while (count++ < 3 && guid == null) {

					response = apiClient.getGuid(deviceId, appVersion, referrer);

					guid = response != null ? response.getGuid(): null;

					Log.i(TAG, "GUID:" + guid);
				}
			}
		}
		.start2();
	}

	/**
	 * A network that is still connecting counts as available, and no active network returns false.
	 */
	private boolean isNetworkAvailable() {

		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		if (activeNetworkInfo == null) {
			return false;
		}

		NetworkInfo.State networkState = activeNetworkInfo.getState();

		return (NetworkInfo.State.CONNECTED == networkState
				|| NetworkInfo.State.CONNECTING == networkState);
	}

	/**
	 * Fills the shared screen size and diagonal in ProjectUtil, and the height, width and model
	 * placeholders in DataProvider.sessionParams.
	 */
	private void readDisplayMetrics() {

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		final DisplayMetrics metrics = new DisplayMetrics();
		
		display.getMetrics(metrics);
		
		ProjectUtil.screenWidth = metrics.widthPixels;
		ProjectUtil.screenHeight = metrics.heightPixels;
		
		float xdpi = metrics.xdpi;
		float ydpi = metrics.ydpi;
		
		float widthInches = (float)ProjectUtil.screenWidth / (float) xdpi;
		float heightInches = (float)ProjectUtil.screenHeight / (float) ydpi;

		// Diagonal in inches from pixels divided by dpi on each axis. For example, 1080 px at 400
		// xdpi is 2.7 in and 1920 px at 400 ydpi is 4.8 in, giving about 5.51 in. It is computed
		// before the swap below, so each axis keeps its own dpi.
		ProjectUtil.screenDiagonalInches = Math.sqrt(widthInches * widthInches + heightInches * heightInches);
		
		// Keep the dimensions in portrait orientation (width is the shorter side)
		if (ProjectUtil.screenWidth > ProjectUtil.screenHeight) {
			// Swaps the two values in one expression, because the left operands are read before
			// the assignment runs. With width 1920 and height 1080, width becomes 1920 ^ 1080 ^
			// 1920 = 1080 and height becomes 1920.
			ProjectUtil.screenWidth = ProjectUtil.screenWidth ^ ProjectUtil.screenHeight ^ (ProjectUtil.screenHeight = ProjectUtil.screenWidth);
		}
		
		// The {height} and {width} placeholders receive the portrait values.
		DataProvider.sessionParams.put("{height}", "" + ProjectUtil.screenHeight);
		DataProvider.sessionParams.put("{width}", "" + ProjectUtil.screenWidth);
		DataProvider.sessionParams.put("{model}", Build.MODEL);
	}
	
	/**
	 * Requests a session id for the guid, stores it under the suid preference and then registers
	 * the user.
	 */
	private void fetchSessionId() {
        
        // The guid comes from ProjectUtil.getGuid, not from the guid field.
        final String url = DataProvider.apiBaseUrl + "sessionid?Platform=MOBILE_APP&guid="
                + ProjectUtil.getGuid(AppLauncher.this);
        
        ApiClient.getJson(getApplicationContext(), url,
                new ResponseListener() {
                    @Override
                    public void onError(String error) {
                        ProjectUtil.showErrorDialog(error, AppLauncher.this, true);
                    }
                    @Override
                    public void onSuccess(JSONObject json, okhttp3.Response httpResponse) {
                        try {

                            // Expects a body shaped like {"session":{"value":...}}. A missing key
                            // throws JSONException, which shows the unexpected-error dialog.
                            JSONObject sessionResponse = json.getJSONObject("session");
                            String sessionId = sessionResponse.getString("value");
                           
                            // Only the preference is written; the local sessionId hides the field,
                            // so the field keeps its old value.
                            ProjectUtil.putStringPref(AppLauncher.this.getApplicationContext(), "suid", sessionId);
                            
                            // registerUser is posted to the UI thread with runOnUiThread instead
                            // of running inside this callback.
                            AppLauncher.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    registerUser();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ProjectUtil.showErrorDialog(AppLauncher.this.getString(AppResources.Strings.unexpected_error), AppLauncher.this, true);
                        }
                    }
                });

        }
	
	
	
	 /**
	  * Stops with the no-connection dialog when offline. Otherwise, until phonenumberstatus is
	  * set, it tries to read and store the phone number and account email, then continues to
	  * fetchInstallReferrer.
	  */
	 public void requestPhoneDetails() {
		 
		boolean status = hasNetwork();
		
		if (status) {
			
			 boolean phoneStatus = ProjectUtil.getPrefBoolean(AppLauncher.this, "phonenumberstatus");
			 
			 phone = ProjectUtil.getPrefString(AppLauncher.this, "phone");

			 email = ProjectUtil.getPrefString(AppLauncher.this, "email");

	         if (! phoneStatus) {

	        	 // A stored phone of five characters or fewer counts as missing; for example,
	        	 // "12345" is looked up again.
	        	 if (phone == null || phone.length() <= 5) {
					if (!PermissionHelper.isPermissionGranted(this, Manifest.permission.READ_PHONE_STATE)) {
						List<PermissionHelper.PermissionRequest> permissions = new ArrayList<>();

						permissions.add(
								new PermissionHelper.PermissionRequest(
										getString(AppResources.Strings.phone_per_title),
										Manifest.permission.READ_PHONE_STATE,
										getString(AppResources.Strings.privacy_note)
								)
						);

						// Uses request code 101 instead of the 102 used elsewhere. Both callbacks
						// continue to fetchInstallReferrer, and the return below stops this method
						// from calling it a second time.
						permissionHelper.requestPermissions(
								this,
								permissions,
								101,
								new PermissionHelper.PermissionCallback() {
									@Override
									public void onGranted() {
										phone = ProjectUtil.getPhoneNumber(AppLauncher.this);

										if (phone == null) {
											// An empty string keeps the length check below from
											// storing a missing number.
											phone = "";
										}

										email = ProjectUtil.getAccountEmail(AppLauncher.this);

										if (email != null && email.length() > 5) {
											ProjectUtil.putStringPref(AppLauncher.this, "email", email);
										}

										if (phone != null && phone.length() > 5) {
											ProjectUtil.putStringPref(AppLauncher.this, "phone", phone);
										}

										// Set even when nothing was stored, so later launches skip
										// this lookup.
										ProjectUtil.putBooleanPref(AppLauncher.this, "phonenumberstatus", true);

										fetchInstallReferrer();
									}

									@Override
									public void onDenied() {
										fetchInstallReferrer();
									}
								}
						);

						return;
					} else {


						// The permission is already held, so the values are read without a prompt
						// and stored under the same length rules as in the callback.
						phone = ProjectUtil.getPhoneNumber(AppLauncher.this);

						if (phone == null) {
							phone = "";
						}

						email = ProjectUtil.getAccountEmail(AppLauncher.this);

						if (email != null && email.length() > 5) {
							ProjectUtil.putStringPref(AppLauncher.this, "email", email);
						}

						if (phone != null && phone.length() > 5) {
							ProjectUtil.putStringPref(AppLauncher.this, "phone", phone);
						}

						ProjectUtil.putBooleanPref(AppLauncher.this, "phonenumberstatus", true);
					}
				}
	         }

			// Reached when no phone prompt was shown.
			fetchInstallReferrer();
		 } else {
			 ProjectUtil.showErrorDialog(getString(AppResources.Strings.no_connection), AppLauncher.this, true);
		 }	
	 }

	 @Override
	 public void onLocationChanged(Location location) {
		 // not implemented
	 }

	 /**
	  * Returns true only when DataProvider's status code is null or shorter than two characters. A
	  * code of two or more characters returns false, and callers then show DataProvider's error
	  * message.
	  */
	 protected boolean hasNoStatusError() {

	 	Boolean expired = false;

		String status = DataProvider.getStatusCode();

		if (status == null || status.length() < 2) {
			expired = true;
		}

		return expired;
	}

	 /**
	  * Ends the login path with the same status check and AppConfig setup as openHomeScreen, but
	  * opens the app through ProjectUtil.launchHome instead of openDeepLink.
	  */
	 protected void startAppFlow() {
		 
		 boolean status = hasNoStatusError();

		if (status) {
			
			AppConfig config = apiClient.getLastResponse().getAppConfig();
			
			if (config == null) {
				ProjectUtil.appConfig = new AppConfig();
			} else {
				ProjectUtil.appConfig = config;
			}
			
			AppRegistry.getInstance().register(this);
			RatingManager.checkAppVersion(this);
			RatingManager.incrementLoginCount(this);
			ProjectUtil.launchHome(this, getIntent().getData());
		} else {
			ProjectUtil.showErrorDialog(DataProvider.getErrorMessage(), this, true);
		}
	}

	/**
	 * Sets DataProvider.launchState to STARTING as soon as the activity object is constructed,
	 * before onCreate runs.
	 */
	public AppLauncher() {
		 DataProvider.launchState = "STARTING";
	 }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ProjectUtil.initializeApp runs before setupLaunch starts the launch chain.
        ProjectUtil.initializeApp(this);
        setupLaunch();
    }
    
    @Override
	public void onDestroy() 
	{
		super.onDestroy();
		finish();
	}
    
    @Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// A new intent only resets the badge and updates the notification count; it does not
		// restart the launch chain.
		handleIntentExtras(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The super call (BaseActivity2) has run the callback already, so this finds nothing
		// pending. Every request here uses code 102 except the phone request, which uses 101.
		permissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void setIntent(Intent i) {

		setupLaunch();
	}
}
