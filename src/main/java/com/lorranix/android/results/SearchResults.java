/*
 * Shows a listing search's results as a list screen and drives its options menu: map, photo view,
 * save, refine, sort, area, contact and home. loadResults reads the page and search type from the
 * intent, then takes results from a static hand-off or from the parent tabbed screen; when it
 * finds none, it runs a background SearchBase whose performLoad fills a fresh SimpleListing and
 * whose performSearch builds the list. setupResultList first lets runSearchOrShowError stop on
 * errors, then binds the ResultsAdapter, scrolls to the page and builds the header bar from the
 * source config. Tapping a row opens its details, first loading the listing's children in the
 * background when the listing is empty.
 */
package com.lorranix.android.results;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.RequestBuilder;
import com.lorranix.android.BaseActivity;
import com.lorranix.android.Logger;
import com.lorranix.android.listing.DetailedListing;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.listing.SimpleListing;
import com.lorranix.android.model.DataProvider;
import com.lorranix.android.model.SearchApi;
import com.lorranix.android.model.SelectionGroupList;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.results.adapter.ResultsAdapter;
import com.lorranix.android.results.enhancedui.SearchResultsActivity;
import com.lorranix.android.search.SaveSearch;
import com.lorranix.android.search.SearchBase;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ValueStore;

import java.io.Serializable;
import java.util.HashMap;

public class SearchResults extends BaseActivity implements AdapterView.OnItemClickListener, HeaderListener {

	/**
	 * This is created empty before a fresh search and then filled in the background by
	 * searchApi.searchPage.
	 */
	protected SimpleListing results = null;
	protected ResultsAdapter adapter = null;
	/**
	 * The list shows ten rows per page, so page 2 scrolls to row 20 and photo view opens at
	 * position 20.
	 */
	protected int searchPage;// which page to search on
	protected int searchType;// what type of search to perform
	/**
	 * A static hand-off consumed once by loadResults and cleared, so the next instance does not
	 * reuse it.
	 */
	private static SimpleListing pendingResults;
	/**
	 * An intent flag; the value 1 turns search type 3 into 4.
	 */
	private int featuredListings;
	/**
	 * Static and overwritten on every loadResults, so the getter reports the type of the most
	 * recently loaded screen.
	 */
	protected static int currentSearchType;
	protected ListView resultList;

	public static int getCurrentSearchType() {
		return currentSearchType;
	}

	/**
	 * The mapper gets the same search type, and this screen finishes so the mapper replaces it.
	 */
	private void openSearchMapper() {
		openActivity("com.lorranix.android.mapper.SearchMapper",
				new Object[] { "searchtype", searchType });
		finish();
	}

	/**
	 * PhotoView receives the results and config through static setters before launch, and opens at
	 * the first item of the current page.
	 */
	private void openPhotoView() {// open photo view
		PhotoView.setResults(results);// put results in the photo view
		PhotoView.setSourceConfig(sourceConfig);
		openActivity("com.lorranix.android.results.PhotoView",
				"searchtype", searchType, "position", searchPage * 10);
		finish();
	}

	private void showSortDialog() {
		// show list of sort options

		String[] sortKeys = searchApi.getSortKeys();
		// Being non-cancelable, the dialog closes only by choosing a sort key or pressing Cancel.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		builder.setTitle("Sort results");

		builder.setItems(sortKeys, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The chosen key is applied to searchApi, then a new search starts at page 0 using
				// the current result set's search id.
				searchApi.selectSortOption(sortKeys[item]);// select the
															// corresponding
															// option
				Analytics.trackEvent("01-Search Results List View", "Selected", "Sort");
				Analytics.trackEvent("01-Search Results List View", "Sort", sortKeys[item]);
				ProjectUtil.startSearch(SearchResults.this, 0,
						results.getSearchId(), 0);// start new search
			}
		});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();// show the dialog
	}

	@Override
	public void loadResults() {
		// start logged in activity
		if (ProjectUtil.restartLoginIfKilled(this)) {
			// After a login restart, nothing is loaded here.
			return;
		}
		searchPage = Integer.valueOf(getIntent().getIntExtra("searchpage", 0));// get
																				// 0
																				// as
																				// default
		searchType = getIntent().getIntExtra("searchtype", 0);// get
																// 0
																// as
																// default
        currentSearchType = searchType;
		// performLoad runs the page query into the results field, and performSearch then builds
		// the list and shows the help prompt.
		SearchBase searcher = new SearchBase(this) {
			@Override
			protected void performSearch() {
				setupResultList();// fill in result list
				showMenuPrompt();// show the first time menu help prompt
			}

			@Override
			protected void performLoad() {
				searchApi.searchPage(0,
						searchType, searchPage, results);
			}
		};

		// In the List tab of the combined screen, the results are those of that screen.
		if (pendingResults == null && getParent() instanceof SearchResultsActivity) {
			pendingResults = SearchResultsActivity.currentResults;
		}
		// Any pending set, whether from the hand-off or the parent screen, skips the network
		// search and builds the list directly.
		if (pendingResults != null) {
			// if there are pending results
			results = pendingResults;
			pendingResults = null;
		}
		if (results == null) {
			featuredListings = Integer.valueOf(getIntent().getIntExtra(
					"featuredListings", 0));// get 0 as default
			if (featuredListings == 1) {
				if (searchType == 3) {
					searchType = 4;
				}

			}
			// performLoad reads this field when it runs, so it must be assigned before start2.
			results = new SimpleListing();
			searcher.start2();
		} else {
			setupResultList();// fill in result list
			showMenuPrompt();// show the first time menu help prompt
		}
	}

	/**
	 * A DetailedListing opens the detail screen with the whole result set and its position. Any
	 * other listing is put in ValueStore under "locationlist", and the screen it launches is told
	 * that key through the "chacheParam" extra.
	 */
	public void openItemDetails(int pos, Listing selectedItem) {
		Analytics.trackEvent("01-Search Results List View", "Selected", "Details");
		if (selectedItem instanceof DetailedListing) {
			ProjectUtil.openListingDetail(this, results, pos);
		} else {
			ValueStore.getInstance().put("locationlist", selectedItem);
			HashMap<String, Object> extras = new HashMap<String, Object>();
			extras.put("searchpos", pos);
			extras.put("chacheParam", "locationlist");
			ProjectUtil.startActivityWithMap(this, "AdvancedUIPropertyList", extras, false);
		}
	}

	/**
	 * wires the call button of the header bar to the contact options
	 * 
	 * @param activity
	 */
	protected void setupTopBarCall(final Activity activity) {

		// headerBar stays null until setupHeaderBar runs; without a call button no listener is
		// attached.
		View callbutton = headerBar != null ? headerBar.findViewById(AppResources.Ids.TopBarCall)
				: null;
		if (null == callbutton)
			return;
		callbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The first result, or null for an empty list, serves as the context listing for
				// the contact options.
				Listing listing = null;
				if (results != null && results.getChildCount() > 0) {
					listing = results.getChild(0);
				}
				ProjectUtil.showContactOptions(activity, SearchResults.this.results.getSourceConfig(), listing, "SR");
			}

		});

	}

	@Override
	public void setupHeaderBar(boolean visible) {
		// When the layout has no header container, nothing changes, including headerVisible.
		RelativeLayout container = (RelativeLayout) findViewById(AppResources.Ids.HeaderBar);
		if (container == null)
			return;
		headerVisible = visible;
		// A fresh header is inflated on each call and replaces the headerBar reference that
		// setupTopBarCall reads.
		headerBar = (RelativeLayout) View.inflate(this,
				AppResources.LayoutIds.header_bar, null);
		headerBar.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));

		// The config comes from the results, falling back to SearchApi's default.
		sourceConfig = results != null ? results.getSourceConfig() : null;
		if (sourceConfig == null) {
			sourceConfig = SearchApi.getDefaultConfig();
		}
		if (sourceConfig == null) {
			sourceConfig = SearchApi.getDefaultConfig();
		}
		RequestBuilder img = null;
		ImageView imgview = (ImageView) headerBar.findViewById(AppResources.Ids.headerimage);
		if (sourceConfig != null) {

			if (headerBar != null) {
				headerBar.setBackgroundColor(sourceConfig.getHeaderColor());
				// The header image URL gets width and height appended, for example
				// "&width=1080&height=" followed by the map width.
				String url = sourceConfig.getHeaderImageUrl() + "&width="
						+ ProjectUtil.screenWidth + "&height="
						+ ProjectUtil.getMapWidth();
				if(ProjectUtil.urlLogEnabled)
				Log.i("URL", url);
				// Only the memory cache is skipped; the login_header placeholder shows until the
				// image loads.
				img = (RequestBuilder) com.bumptech.glide.Glide.with(this)
						.load(url)
						.placeholder(AppResources.Drawables.login_header);
				((RequestBuilder) img.skipMemoryCache(true)).into(imgview);

				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);

				container.addView(headerBar, p);
			}
		}

		View base = headerBar.findViewById(AppResources.Ids.TopBarCall);
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// When visible, the call button shows and the header image is pinned right; otherwise the
		// button is INVISIBLE but still holds its space.
		if (base != null) {
			if (visible == true) {
				base.setVisibility(View.VISIBLE);
				((RelativeLayout.LayoutParams) imgview.getLayoutParams())
						.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			} else {
				base.setVisibility(View.INVISIBLE);
			}
		}
	}

	protected boolean handleMenuItem(int itemId) {
		// The ids match those added in onCreateOptionsMenu; ids 0 and 6 are not in the menu and
		// are reached through the View dialog of case 7.
		switch (itemId) {// what menu item was chosen
		case 0:// map search
			openSearchMapper();// open the mapper search
			return true;
		case 8:// contact
			// The row selected in SearchResultsActivity is used, and when that listing is empty
			// the result set's config and first result are used instead.
			Listing selectedItem = results.getChild(SearchResultsActivity.selectedIndex);
				Analytics.trackEvent("01-Search Results List View", "Selected", "Contact");
				if(!selectedItem.isEmpty())
					ProjectUtil.showContactOptions(this,selectedItem.getSourceConfig(), selectedItem, "SR");
				else {
					Listing listing = null;
					if(results != null && results.getChildCount() > 0)
						listing = results.getChild(0); 
					ProjectUtil.showContactOptions(this,results.getSourceConfig(), listing,"SR");
				}
				return true;
			
		case 1:// save
			Analytics.trackEvent("01-Search Results List View","Selected", "Save");
			Analytics.trackEvent("01-Saved Favorites by Screen","Save Search", "Search Results List");
			// The brand is tracked only when a source config is present.
			String configName=sourceConfig!=null?sourceConfig.getBrandName():null;
			if(configName!=null) {
				Analytics.trackEvent("01-Saved Favorites by Summary","Saved Search", configName);
			}
			SaveSearch.updateSaveLabel(results, null);
			// savedConfig keeps the current source config before the save screen opens with save
			// type 1.
			savedConfig= sourceConfig;
			openActivity("com.lorranix.android.search.SaveSearch",
					new Object[] { "savetype", 1 });
			return true;
		case 2:// refine search
			refineSearch();// refine search
			return true;
		case 3:// sort
			showSortDialog();// show sort dialog
			return true;
		case 4:// home
			ProjectUtil.launchHome(this);// launch home activity
			Analytics.trackEvent("01-Search Results List View", "Selected", "Home");
			return true;

		case 5:// location area search
			// The search address is filled from the first result and the search type from the
			// current search name before the area dialog opens.
			fillLocationFromFirstResult();
			ProjectUtil.setSearchTypeFromName(searchApi
					.getCurrentSearchName());
			Analytics.trackEvent("01-Search Results List View", "Selected", "Area");
			ProjectUtil.showAreaDialog(this, ProjectUtil.getSearchType(), 0);
			return true;

		case 6:// photo view
			openPhotoView();
			return true;

		case 7: {// view as => two options list view or photo view
			ProjectUtil.showOptionsDialog("Search Result View As", 0, this,
					new String[] { "List", "Photo" }, new int[] {
							AppResources.Drawables.menu_list,
							AppResources.Drawables.photo_view,
							AppResources.Drawables.menu_map }, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Choice 0 ("List") does nothing, because this screen already is the
							// list; 1 reroutes to photo view (id 6) and 2 to the map (id 0).
							switch (which) {
							case 1:
								handleMenuItem(6);
								break;
							case 2:
								handleMenuItem(0);
								break;
							}
						}
					});
			return true;
		}
		}
		return false;
	}

	/**
	 * Returns true when an error was shown and the caller must stop, and false when results can be
	 * displayed. A non-exhausted result, or a missing or one-character message, sends the decision
	 * to the results field: null or exhausted gives the general error, results present give false,
	 * and anything else gives the no-results error. For example, an exhausted result with the
	 * message "Timeout" shows that message instead, with a retry offered only for status code
	 * "01006".
	 */
	protected boolean runSearchOrShowError(SimpleListing result) {
		String message = DataProvider.getErrorMessage();

		// If there is an error message that tells us what went wrong so
		// display that.
		String code = DataProvider.getStatusCodeValue();
		if ((result != null && !result.isExhausted())
				|| (null == message || message.length() <= 1)) {
			//
			// Without an error message show a general or no results error.
			//
			if (results == null || results.isExhausted()) {
				showErrorAndExit(this
						.getString(AppResources.Strings.general_search_error), true);
				return true;
			} else if (results.hasResults()) {
				return false;
			} else {
				showErrorAndExit(this
						.getString(AppResources.Strings.no_results_error), true);
				return true;
			}
		} else {
			if ("01006".equals(code)) {
				showErrorWithRetry(message, true);
			} else {
				showErrorAndExit(message, true);
			}
			// Display error message.
			return true;
		}
	}

	/**
	 * An index at or beyond the child count is ignored.
	 */
	protected void openResult(final int index) {
		// create message to write out to error log
		if (index < results.getChildCount()) {
			final Listing listing = results.getChild(index);

			Logger.log("selected item " + listing.getStreet());
			// An empty listing has its children loaded in the background behind a progress message
			// before details open; status "03002" sends the user to the Pro login screen instead.
			if (listing != null && listing.isEmpty()) {
				new SearchBase(this, 1,
						"Retrieving information...") {

					@Override
					protected void performSearch() {
						// an expired pro session needs a new login first
						if ("03002".equals(DataProvider.getStatusCode())) {
							Analytics.trackEvent("01-Pro Login","Where Used", "SearchResultList- Restore Session");
							HashMap params = new HashMap();
							params.put("message", "Your Pro login session is expired. Please login to continue search");
							ProjectUtil.startActivityWithMap(SearchResults.this, "ProAuthenticate", params, false);
						} else
							openItemDetails(index, listing);// show details of
																	// item

					}

					@Override
					protected void performLoad() {
						listing.loadChildren();
					}
				}.start2();
			} else if (listing != null) {
				openItemDetails(index, listing);// show details of item
			}
		}
	}

	protected void setupResultList() {
		// setup the title bar and the list view

		setContentView(AppResources.LayoutIds.results);
		// The layout is set first so that an error dialog shows over it; on error the adapter is
		// never bound.
		if (runSearchOrShowError(results)) {
			return;
		}


		sourceConfig = results != null ? results.getSourceConfig() : null;
		if (sourceConfig == null) {
			sourceConfig = SearchApi.getDefaultConfig();
		}
		// The adapter is kept across calls, and later calls only swap in the new results.
		if (adapter == null) {
			adapter = new ResultsAdapter(this, results,
					sourceConfig);
		} else {
			adapter.setResults(results);
		}
		// find the list view
		resultList = (ListView) findViewById(AppResources.Ids.ResultList);
		resultList.setOnItemClickListener(this);
		resultList.setVerticalScrollBarEnabled(false);
		resultList.setVerticalFadingEdgeEnabled(false);
		resultList.setAdapter(adapter);// set the data source
		// set some basic data about the list
		resultList.setSelection(searchPage * 10);// make sure to display the
													// correct page
		resultList.setCacheColorHint(0);// don't show this color in the list

		// The header must exist before setupTopBarCall, which looks up the call button inside
		// headerBar.
		setupHeaderBar(true);
		resultList
				.setBackgroundColor(sourceConfig.getBackgroundColor());
		setupTopBarCall(this);
		setupTitleBar();

	}

	protected void showMenuPrompt() {
		// show the first time menu help prompt if needed
		if (getLaunchCount() < 3) {
			Toast toast = Toast
					.makeText(this, this.getResources()
							.getString(AppResources.Strings.menu_prompt),
							Toast.LENGTH_LONG);
			toast.show();
		}
	}

	protected void refineSearch() {
		// show the refine view
		Analytics.trackEvent("01-Search Results List View", "Selected", "Refine");

		SearchBase searcher = new SearchBase(this) {
			// performLoad sets this field in the background and performSearch reads it afterwards,
			// passing it on through ValueStore under "refineParams".
			SelectionGroupList refineSettings = null;

			@Override
			protected void performSearch() {
				Intent intent = new Intent();
				intent.setClassName(SearchResults.this,
						"com.lorranix.android.search.AdvancedSearch");

				intent.putExtra("searchtype", results.getSearchId());
				intent.putExtra("defaultView", 0);
				intent.putExtra("searchparams", (Serializable) results.getFilters());
				intent.putExtra("chacheParam", "refineParams");
				ValueStore.getInstance().put("refineParams", refineSettings);
				// AdvancedSearch is started for request code 101, with the current filters passed
				// as a Serializable extra.
				SearchResults.this.startActivityForResult(intent, 101);
			}

			@Override
			protected void performLoad() {
				refineSettings = searchApi.getRefineSettings();
			};
		};
		searcher.start2();

	}

	public void fillLocationFromFirstResult() {
		// fill in the search location from the first result in this list
		Listing Listing = results != null ? results.getChild(0) : null;// check
																					// if
																					// there
																					// is
																					// a
																					// result
																					// in
																					// the
																					// list
		if (Listing != null) {
			// The shared search address is cleared before the first result's street, zip, city and
			// state are copied in.
			ProjectUtil.clearSearchAddress();
			ProjectUtil.searchAddress.setStreet(Listing.getStreet());
			ProjectUtil.searchAddress.setZip(Listing.getZip());
			ProjectUtil.searchAddress.setCity(Listing.getCity());
			ProjectUtil.searchAddress.setState(Listing.getState());
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Analytics.trackEvent("01-Search Results List View", "Selected", "Back");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// setup the option menu
		if(SearchBase.searchRunning)
			return false;
		// The Area item exists only when the is_c21_build string resource parses as true; the
		// third argument of each add sets the menu order.
		if (Boolean.parseBoolean(getString(AppResources.Strings.is_c21_build))) {
			menu.add(0, 5, 1, "Area").setIcon(AppResources.Drawables.area);
			if (this.getLaunchCount() < 3) {
				Toast tust = Toast
						.makeText(
								this,
								this.getResources().getString(
										AppResources.Strings.area_toast_prompt),
								Toast.LENGTH_LONG);
				tust.setGravity(Gravity.CENTER, 0, 0);
				tust.show();
			}
		}

		menu.add(0, 8, 1, "Contact").setIcon(AppResources.Drawables.menu_call);
		menu.add(0, 2, 3, "Refine").setIcon(AppResources.Drawables.menu_refine);
		// Save is offered only when the current search name passes ProjectUtil.isAcceptable.
		if (ProjectUtil.isAcceptable(SearchApi
				.peekInstance()
				.getCurrentSearchName())) {

			menu.add(0, 1, 4, "Save").setIcon(AppResources.Drawables.menu_save);
		}
		menu.add(0, 7, 2, "View").setIcon(AppResources.Drawables.menu_view);
		menu.add(0, 3, 5, "Sort results").setIcon(AppResources.Drawables.menu_sort);
		menu.add(0, 4, 6, "Home").setIcon(AppResources.Drawables.menu_home);

		return true;

	}

	/**
	 * Override onItemClick to handle taps on an item
	 */
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		openResult(position);
	}

	/**
	 * Override onOptionsItemSelected to handle menu item choices
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return handleMenuItem(item.getItemId());
	}

	@Override
	public void onPause() {
		super.onPause();
		// The adapter releases its resources on every pause, and onRestart only notifies it of
		// data changes.
		if (adapter != null) {
			adapter.releaseResources();
		}
	}

	@Override
	public void onRestart() {
		// On restart the search type and the call button are re-synced and the list is refreshed;
		// any exception is logged and swallowed.
		try {
			super.onRestart();
			ProjectUtil.setSearchTypeFromName(searchApi
					.getCurrentSearchName());
			setupTopBarCall(this);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} catch (Exception ex) {
			Logger.log("Exception in Search Result" + Logger.getStackTrace(ex));
		}
	}

}
