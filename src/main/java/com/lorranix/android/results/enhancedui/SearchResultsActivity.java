/*
 * Shows one set of search results in three tabs (list, map and photo) whose content comes from
 * intents built in setupTabs, with the tab strip hidden and the floating image buttons used to
 * switch tabs. onCreate looks up the results by an intent key into the static currentResults,
 * picks a theme, colours the screen, and then either reports an error through handleSearchError or
 * builds the tabs. onTabChanged keeps the button images, tab styles, filter summary and
 * view-change analytics in step with the current tab. A pull-down control slides the header bar in
 * or out through toggleHeaderBar, and onPause brings the header back if it is hidden.
 */
package com.lorranix.android.results.enhancedui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.Logger;
import com.lorranix.android.listing.SimpleListing;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.model.AppConfig2;
import com.lorranix.android.model.DataProvider;
import com.lorranix.android.model.SearchApi;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.search.SearchBase;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ValueStore;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SearchResultsActivity extends TabActivity implements
		View.OnClickListener, OnTabChangeListener {
	private TabHost tabHost;
	private TimerTask hideTimerTask;
	private Timer hideTimer;
	/**
	 * Read in onClick as the index into currentResults for the call button; it is static, so its
	 * value outlives any one instance of this activity.
	 */
	public static int selectedIndex;
	/**
	 * Static results shared across instances; set in onCreate from ValueStore and null when the
	 * lookup yields nothing, which handleSearchError reports as a general error.
	 */
	public static SimpleListing currentResults;
	protected int searchType;
	/**
	 * Selects the starting tab in setupTabs: 2 is map, 1 is photo, and any other value is list; -1
	 * from the intent means fall back to the stored preference.
	 */
	protected int defaultView;
	/**
	 * Read from the intent and forwarded unchanged, with searchType, in the extras map of every
	 * tab intent.
	 */
	private int position;
	protected SearchApi themeManager;
	/**
	 * Name of the view shown before the current tab change; onTabChanged logs analytics events
	 * under this name.
	 */
	private String previousViewName;
	private String currentViewName;
	private AppConfig2 theme;

	/**
	 * Inflates the custom header layout and sets its title view; setupTabs uses it for all three
	 * tab indicators.
	 */
	private View createTabIndicator(String title) {

		View view = View.inflate(this,
				AppResources.LayoutIds.search_results_tabs_header, null);
		TextView text = (TextView) view.findViewById(AppResources.Ids.title);
		text.setText(title);
		return view;
	}

	private void animateView(View view, AnimationListener listener, int anim) {
		Animation animation = AnimationUtils.loadAnimation(this, anim);
		view.startAnimation(animation);
		animation.setAnimationListener(listener);
	}

	/**
	 * Shows the summary from ProjectUtil.buildFilterSummary under the filterText view and hides
	 * the view (GONE) when the summary is null or empty. Callers pass true only for the map view,
	 * both from onCreate (defaultView 2) and from onTabChanged (tab2).
	 */
	private void updateFilterText(boolean listview) {
		TextView filterTextView = (TextView) findViewById(AppResources.Ids.filterText);
		if (filterTextView != null) {
			String filterText = ProjectUtil.buildFilterSummary(themeManager,
					listview);
			int show = View.GONE;
			// The 14-unit size is scaled to screen density on every call, not only once.
			filterTextView.setTextSize(ProjectUtil.scaleToDensity(14));
			if (filterText != null && filterText.length() > 0) {
				filterTextView.setText(filterText);
				show = View.VISIBLE;
			}
			filterTextView.setVisibility(show);
		}
	}

	/**
	 * Builds the list, map and photo intents from one shared extras map and adds them as tab1,
	 * tab2 and tab3. Tab indices 0, 1 and 2 therefore mean list, map and photo, and onClick and
	 * the defaultView check depend on that order.
	 */
	private void setupTabs() {
		tabHost = this.getTabHost();
		tabHost.getTabWidget().setVisibility(View.VISIBLE);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("searchtype", searchType);
		map.put("position", position);
		final Intent listIntent = ProjectUtil.createIntent(this,
				"SearchResultsList", map);
		final Intent photoIntent = ProjectUtil.createIntent(this,
				"SearchResultsGallery", map);
		final Intent mapIntent = ProjectUtil.createIntent(this,
				"SearchResultsMap", map);

		TabSpec tab1 = tabHost.newTabSpec("tab1")
				.setIndicator(createTabIndicator("List")).setContent(listIntent);
		TabSpec tab2 = tabHost.newTabSpec("tab2")
				.setIndicator(createTabIndicator("Map")).setContent(mapIntent);
		TabSpec tab3 = tabHost.newTabSpec("tab3")
				.setIndicator(createTabIndicator("Photo")).setContent(photoIntent);

		TabWidget tabWidget = tabHost.getTabWidget();
		// The tab strip is hidden, so tabs change only through the image buttons or setCurrentTab.
		tabWidget.setVisibility(View.GONE);
		// Add order fixes the tab indices; changing it would break setCurrentTab calls here and in
		// onClick.
		tabHost.addTab(tab1); // List tab
		tabHost.addTab(tab2); // Map tab
		tabHost.addTab(tab3); // Photo tab

		final int childCount = tabWidget.getChildCount();

		// Set height and width of tabs
		for (int tabnum = 0; tabnum < childCount; tabnum++) {
			tabHost.getTabWidget().getChildAt(tabnum).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			tabHost.getTabWidget().getChildAt(tabnum).getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;

			View tabView = tabWidget.getChildAt(tabnum);
			// Each indicator is INVISIBLE as well, so nothing of the strip shows even if the
			// widget is made visible again.
			tabView.setVisibility(View.INVISIBLE);
			// Looked up by the platform title id and guarded because the custom indicator layout
			// may not contain that id.
			TextView textView = (TextView) tabView.findViewById(android.R.id.title);
			if (textView != null) {
				textView.setTypeface(Typeface.DEFAULT_BOLD);
				textView.setTextSize(15);

			}
		}

		// Registered after addTab. Adding the first tab already makes tab 0 current, so
		// setCurrentTab(0) below does not reach onTabChanged, while 1 or 2 does. That is why each
		// branch sets its button image itself and updateTabStyles is then called directly.
		tabHost.setOnTabChangedListener(this);

		ImageView img_btn_list = (ImageView) 
				findViewById(AppResources.Ids.listButton);
		ImageView img_btn_map = (ImageView) 
				findViewById(AppResources.Ids.mapButton);
		ImageView img_btn_gallery = (ImageView) findViewById(AppResources.Ids.photoButton);

		if (defaultView == 2) {
			img_btn_map.setImageResource(AppResources.Drawables.btn_map_on);
			tabHost.setCurrentTab(1);
		} else if (defaultView == 1) {
			tabHost.setCurrentTab(2);
			img_btn_gallery.setImageResource(AppResources.Drawables.btn_photo_on);
		} else {
			img_btn_list.setImageResource(AppResources.Drawables.btn_list_on);
			tabHost.setCurrentTab(0);// Default: list view
		}
		updateTabStyles();
		// The header bar is found once, when the listener object is created, and reused for every
		// tap.
		final View pullDown = findViewById(AppResources.Ids.tabPullDown);
		pullDown.setOnClickListener(new View.OnClickListener() {
			final View headerBar = findViewById(AppResources.Ids.HeaderBar);

			public void onClick(View v) {
				// Passes opening as true when the header is not visible, so each tap flips its
				// state.
				toggleHeaderBar(pullDown, headerBar,
						!(headerBar.getVisibility() == View.VISIBLE));
			}
		});

	}

	/**
	 * Returns early when called before setupTabs has assigned tabHost.
	 */
	private void updateTabStyles() {
		if (tabHost == null) {
			return;
		}
		final int childCount = tabHost.getTabWidget().getChildCount();
		TabWidget tabWidget = tabHost.getTabWidget();
		for (int i = 0; i < childCount; i++) {
			View tabView = tabWidget.getChildAt(i);
			TextView textView = (TextView) tabView
					.findViewById(AppResources.Ids.title);
			if (textView != null) {
				// The current tab gets bold text and the selected background; the others get plain
				// text and the unselected background, and all keep black text.
				if (i == tabHost.getCurrentTab()) {

					textView.setTypeface(Typeface.DEFAULT_BOLD);
					textView.setTextColor(Color.BLACK);

					tabHost.getTabWidget().getChildAt(i)
							.setBackgroundResource(
									AppResources.Drawables.tab_style_select);
				} else {
					textView.setTypeface(Typeface.DEFAULT);
					textView.setTextColor(Color.BLACK);

					tabHost.getTabWidget().getChildAt(i)
							.setBackgroundResource(
									AppResources.Drawables.tab_style_unselect);
				}
			}

		}

	}

	/**
	 * Slides the header bar in or out. The animation resource is chosen from the header's
	 * visibility at call time, while opening decides the final state and the pull-down icon.
	 */
	protected void toggleHeaderBar(final View pullDown,
			final View headerBar, final boolean opening) {

		animateView(headerBar, new AnimationListener() {
			public void onAnimationRepeat(Animation animation) {
				// NOOP
			}

			public void onAnimationStart(Animation animation) {
				// Makes the header visible at the start so the opening animation is drawn; when
				// closing, it is already visible.
				if (headerBar.getVisibility() != View.VISIBLE) {
					headerBar.setVisibility(View.VISIBLE);
				}

			}

			public void onAnimationEnd(Animation animation) {
				ImageView switcher = (ImageView) pullDown
						.findViewById(AppResources.Ids.tabPullDownbtn);

				// On close, the header is set to GONE only after the animation ends and the icon
				// switches to the open image; on open, it switches to the hide image.
				if (!opening) {
					switcher.setBackgroundResource(AppResources.Drawables.open);
					headerBar.setVisibility(View.GONE);
				} else {
					switcher.setBackgroundResource(AppResources.Drawables.hide);
				}

			}
		}, headerBar.getVisibility() != View.VISIBLE ? AppResources.Animations.animate_to_open
				: AppResources.Animations.animate_to_close);
		// Cancels and clears any hide task and timer, so a pending hide cannot act after a manual
		// toggle.
		if (hideTimerTask != null) {
			hideTimerTask.cancel();
		}
		hideTimerTask = null;
		if (hideTimer != null) {
			hideTimer.cancel();
		}
		hideTimer = null;
	}

	/**
	 * Show Error reported from back-end
	 * 
	 * @param message
	 *            Error Message shown to user
	 * @param finish
	 *            flag to indicate if the activity should close after the error
	 */
	protected void showErrorAndExit(String message, boolean finish) {
		// Copied into finals so the anonymous listener can read them.
		final boolean exit = finish;
		final Activity activity = this;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if (exit) {
					activity.finish();
				}
			}
		};
		showAlertDialog(getString(AppResources.Strings.error_title), message, listener);
	}

	/**
	 * Show an AlertDialog with the given text and listener
	 */
	protected void showAlertDialog(String title, String text,
			DialogInterface.OnClickListener listener) {

		// Not cancelable, so only the OK button dismisses the dialog, and with it the finish step
		// in the caller's listener.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setCancelable(false);
		builder.setIcon(AppResources.Drawables.icon);
		builder.setTitle(title);
		builder.setMessage(text);
		builder.setNeutralButton(AppResources.Strings.btn_ok, listener);

		// Create the alert dialog
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	/**
	 * Process the search result. If error is present in the search result,
	 * show the error.
	 *
	 */
	protected boolean handleSearchError() {
		
		/* check for a global search error */
		String errorMessage = DataProvider.getErrorMessage();
		// Returns true when it has shown an error or started another activity; onCreate then stops
		// before building the tabs. A message or code counts only when longer than one character.
		String code = DataProvider.getStatusCodeValue();
		if ((errorMessage != null && errorMessage.length() > 1)
			|| (code != null && code.length() > 1)) {
			// Code "03002" logs an analytics event and opens the login activity with the
			// session-expired text instead of a dialog. "01006" offers a retry, and any other code
			// shows an error and finishes.
			if ("03002".equals(code)) {
				Analytics.trackEvent("01-Pro Login", "Where Used", "Search Results- Restore Session");
				Map<String, Object> mapping = new HashMap<String, Object>();
				String errMessage = this.getString(AppResources.Strings.pro_session_expired);
				mapping.put("message", errMessage);
				ProjectUtil.startActivityWithMap(this, "ProAuthenticate", mapping, true);
				return true;
			} else if ("01006".equals(code)) {
				showErrorWithRetry(errorMessage, true);
			} else {
				showErrorAndExit(errorMessage, true);
			}
			return true;
		}

		// check for zero records
		if (currentResults == null || currentResults.hasError()) {
			showErrorAndExit(getString(AppResources.Strings.general_search_error), true);
			return true;
		} else {
			if (currentResults.hasNoResults()) {
				showErrorAndExit(this.getString(AppResources.Strings.no_results_error), true);
				return true;
			}
		}
		return false;
	}

	/**
	 * Update the title bar layout
	 */
	protected void applyHeaderBackground() {
		// Also reassigns the theme field from currentResults, so after this call it holds the
		// results' theme or null.
		ViewGroup headerBar = (ViewGroup) findViewById(AppResources.Ids.HeaderBar);
		if (headerBar != null) {
			theme = (currentResults != null) ? currentResults.getTheme() : null;
			if (theme != null) {
				headerBar.setBackgroundColor(theme.getHeaderColor()); 
				BitmapDrawable bm = new BitmapDrawable(this.getResources(),
						BitmapFactory.decodeResource(this.getResources(), AppResources.Drawables.login_header));

				if (bm != null) {
					ImageView headerImage = (ImageView) headerBar
							.findViewById(com.lorranix.android.resources.AppResources.Ids.headerimage);
					headerImage.setImageDrawable(bm);
				}
			}
		}
	}

	/**
	 * Show an error with Yes/No choices; Yes starts a new search.
	 * 
	 * @param message
	 *            Error Message shown to user
	 * @param finish
	 *            flag to indicate if the activity should close after the error
	 */
	protected void showErrorWithRetry(String message, boolean finish) {
		// Yes (the neutral button) finishes and starts a new search through
		// ProjectUtil.startSearch with fixed arguments. No only finishes. Both act only when
		// finish is true, and the dialog cannot be cancelled any other way.
		final boolean exit = finish;
		final Activity activity = this;

		DialogInterface.OnClickListener retry = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if (exit) {
					activity.finish();
					ProjectUtil.startSearch(SearchResultsActivity.this, 0, 9, -1);
				}
			}
		};

		DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if (exit) {
					activity.finish();
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setCancelable(false);
		builder.setIcon(AppResources.Drawables.icon);
		builder.setTitle(getString(AppResources.Strings.error_title));
		builder.setMessage(message);
		String ok = getString(AppResources.Strings.dialog_yes);
		String cancel = getString(AppResources.Strings.dialog_no);
		builder.setNeutralButton(ok, retry);
		builder.setNegativeButton(cancel, close);
		// Create the alert dialog
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		// Asks for a 32-bit RGBA surface once the window exists.
		window.setFormat(PixelFormat.RGBA_8888);
	}

	/*
	 * Button action for the floating command buttons: List, Map and Photo
	 * switch tabs, More opens the options menu, Call shows the contact options
	 * for the selected listing.
	 * @see
	 * android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View view) {
		// handle button click
		final int viewId = view.getId();
		// Indices match the tab add order: 0 list, 1 map, 2 photo.
		if (viewId == AppResources.Ids.listButton) {
			tabHost.setCurrentTab(0);
		} else if (viewId == AppResources.Ids.mapButton) {
			tabHost.setCurrentTab(1);
		} else if (viewId == AppResources.Ids.photoButton) {
			tabHost.setCurrentTab(2);
		} else if (viewId == AppResources.Ids.moreButton) {
			// Simulate a MENU key press on a background thread
			new Thread(new Runnable() {
				@Override
				public void run() {
					Instrumentation inst = new Instrumentation();
					inst.sendKeyDownUpSync(KeyEvent.KEYCODE_MENU);
				}   
			}).start();
		} else if (viewId == AppResources.Ids.callButton) {
			// In the list tab, a selected listing that is complete is shown with its own theme.
			// Otherwise the results theme is used with the first listing, or null when there are
			// no results.
			if (tabHost.getCurrentTab() == 0) {
				// show contact numbers for the selected listing
				Listing listing = currentResults.getListing(selectedIndex);
				if ((listing != null) && !listing.isIncomplete()) {
					ProjectUtil.showContactOptions(this, listing.getTheme(),
							listing, "SR");
				} else {
					AppConfig2 theme = currentResults.getTheme();
					ProjectUtil.showContactOptions(this, theme,
							((currentResults == null) || (currentResults.getCount() <= 0)) ? null : 
								currentResults.getListing(0),
							"SR");
				}
			} else {
				// show contact numbers for the selected listing
				final Listing listing = currentResults.getListing(selectedIndex);
				// Do fetch before showing the contacts
				if ((listing != null) && listing.isIncomplete()) {
					SearchBase search = new SearchBase(this,
							1,
							getString(AppResources.Strings.fetch_property)) {
						@Override
						protected void performSearch() {
							// The listing's own theme wins when it is non-null; otherwise the
							// results theme is used.
							AppConfig2 theme = currentResults.getTheme();
							AppConfig2 itemTheme = listing.getTheme();
							theme = itemTheme != null ? itemTheme
									: theme;
							ProjectUtil.showContactOptions(
									SearchResultsActivity.this,
									theme, listing, "SR");
						}


						@Override
						protected void performLoad() {
							// Loads the rest of the incomplete listing's data inside the
							// SearchBase task.
							listing.load();
						}
					};
					search.start2();
				} else {
					// Covers a complete listing or a null one; the contact options get the listing
					// as is, with the same theme preference.
					AppConfig2 theme = currentResults.getTheme();
					AppConfig2 itemTheme = (listing != null) ? listing.getTheme() : null;
					theme = itemTheme != null ? itemTheme : theme;
					ProjectUtil.showContactOptions(this, theme,
							listing, "SR");
				}
			}
		}
	}

	/*
	 * Override the oncreate to set up appearance and tabs as needed
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView for the no-title feature to apply.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// When this returns true, the rest of setup is skipped.
		if (ProjectUtil.restartLoginIfKilled(this)) {
			return;
		}
		// get the saved search results
		themeManager = SearchApi.peekInstance();
		// Key under which the caller stored the results in ValueStore.
		String indx = getIntent().getStringExtra("chacheParam");
		currentResults = (SimpleListing) ValueStore.getInstance().get(indx);
		theme = (currentResults != null) ? currentResults.getTheme() : null;
		if (theme == null) {
			theme = SearchApi.getDefaultTheme();
		}
		searchType = this.getIntent().getIntExtra("searchtype", 0);
		// -1 marks an absent extra, which the next check replaces with the saved default view
		// preference.
		defaultView = this.getIntent().getIntExtra("defaultView", -1);
		if (defaultView == -1) {
			defaultView = ProjectUtil.getPrefInt(this,
					"default_view_new");
		}
		position = this.getIntent().getIntExtra("position", 0);
		this.setContentView(AppResources.LayoutIds.enhanced_search_result_main);

		// Runs after setContentView because it looks up views in that layout.
		applyHeaderBackground();

		int bgColor = theme != null ? theme.getBackgroundColor() : getResources()
				.getColor(AppResources.ColorIds.app_background);
		// set the header footer
		int hfColor = theme != null ? theme.getHeaderColor() : getResources()
				.getColor(AppResources.ColorIds.app_background);
		
        // change the screen background
        findViewById(AppResources.Ids.activityScreen).setBackgroundColor(bgColor);

        // change the command bar color
        int commandBGColor = !ProjectUtil.isDarkColor(hfColor) ?
				Color.BLACK : hfColor;
        findViewById(AppResources.Ids.commandBar).setBackgroundColor(commandBGColor);

		// now handle errors
		if (handleSearchError()) {
			return;
		}
		// Passes true only when the map is the starting view.
		updateFilterText(defaultView == 2);
		setupTabs();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Logger.log("LOW MEMORY CALLED");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		// bring back the header bar if it is hidden
		View pullDown = findViewById(AppResources.Ids.tabPullDown);
		View headerbar = findViewById(AppResources.Ids.HeaderBar);
		if (headerbar != null && headerbar.getVisibility() != View.VISIBLE) {
			toggleHeaderBar(pullDown, headerbar, true);
		}

	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Continues the analytics session if the app returns within 30 * 60 * 1000 = 1,800,000 ms
		// (30 minutes); the session opened here is ended in onStop.
		new FlurryAgent.Builder().withContinueSessionMillis(30 * 60 * 1000).build(this,
				this.getString(AppResources.Strings.flurry_key));
		FlurryAgent.onStartSession(this);
		// Refreshes the theme from the results, falling back to the default theme, only when a
		// SearchApi instance was found in onCreate.
		if (themeManager != null) {
			theme = (currentResults != null) ? currentResults.getTheme() : null;
			if (theme == null) {
				theme = SearchApi.getDefaultTheme();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/*
	 * Tab changed: Reset active tab - Image Update on change in tab - Event
	 * track the change in view
	 * 
	 * @see
	 * android.widget.TabHost.OnTabChangeListener#onTabChanged(java.lang.String)
	 */
	public void onTabChanged(String tabId) {
		updateTabStyles();
		ImageView img_list = (ImageView) findViewById(
				AppResources.Ids.listButton);
		ImageView img_map = (ImageView) findViewById(
				AppResources.Ids.mapButton);
		ImageView img_photo = (ImageView) findViewById(
				AppResources.Ids.photoButton);

		// All three buttons are reset to off before the matching one is turned on.
		img_list.setImageResource(AppResources.Drawables.btn_list_off);
		img_map.setImageResource(AppResources.Drawables.btn_map_off);
		img_photo.setImageResource(AppResources.Drawables.btn_photo_off);
		// Stays empty for a tab id other than the three known ones, and currentViewName then keeps
		// its old value.
		String trackBy = "";
		if ("tab1".equalsIgnoreCase(tabId)) {
			// remember the current view name for tracking the next change
			currentViewName = "01-Search Results List View";
			img_list.setImageResource(AppResources.Drawables.btn_list_on);
			updateFilterText(false);
			trackBy = "List";
		} else if ("tab2".equalsIgnoreCase(tabId)) {
			img_map.setImageResource(AppResources.Drawables.btn_map_on);
			currentViewName = "01-Search Results Map View";
			updateFilterText(true);
			trackBy = "Map";
		} else if ("tab3".equalsIgnoreCase(tabId)) {
			updateFilterText(false);

			currentViewName = "01-Search results Photo/Gallery View";

			img_photo.setImageResource(AppResources.Drawables.btn_photo_on);
			trackBy = "Photo/Gallery";
		}

		// The first change has no previous name, so nothing is logged. For example, going from
		// list to map logs "01-Search Results List View" with "Selected" and with "Change in
		// View"/"Map", then remembers the map view name.
		if (previousViewName != null && previousViewName.length() > 0) {
			Analytics.trackEvent(previousViewName, "Selected",
					"Change in View");
			Analytics.trackEvent(previousViewName,
					"Change in View", trackBy);
		}
		previousViewName = currentViewName;
	}
}
