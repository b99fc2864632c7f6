/*
 * Lets the user name and save either the current search or a single listing to favorites. onCreate
 * reads the save type, listing id and brand code from the intent extras and brands the header. It
 * then prefills the name field with the static label last built by updateSaveLabel. The save
 * button or Enter runs saveSearch, which checks the name and hands the matching searchApi call to
 * a SearchBase loader whose performSearch finishes the activity.
 */
package com.lorranix.android.search;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lorranix.android.BaseActivity;
import com.lorranix.android.listing.DetailedListing;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.listing.SimpleListing;
import com.lorranix.android.model.DataProvider;
import com.lorranix.android.model.SearchApi;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;

/**
 * Activity to save the current search or a single property to favorites.
 */
public class SaveSearch extends BaseActivity implements View.OnClickListener {
	/** save search type */
	// property = 0
	// search = 1
	private static int saveType;
	private static String saveId;
	/**
	 * Static, so it is shared by updateSaveLabel and updateViews and keeps the last label built,
	 * even across activity instances.
	 */
	private static String saveLabel;
	private String queryString = null;
	private String leadParam = null;
	private String brandCode;
	private EditText searchNameField;
	private TextView titleView;
	private Button saveButton;
	/**
	 * Cleared after the first Enter key, so later Enter events are passed on instead of starting
	 * another save.
	 */
	private boolean canSubmit = true;

	public static boolean canSaveSearch = true;
	public static boolean canSaveProperty = true;
	/**
	 * A listing gives street, beds/baths and " Price:" with the price. When results are also
	 * given, they overwrite that label with a prefix chosen by search id: id 3 with first street
	 * "12 Oak St" gives "Neighborhood Search - 12 Oak St". Ids without a case get the bare street,
	 * and zipcode uses the first listing's zip.
	 */
	public static void updateSaveLabel(SimpleListing results, Listing listing) {
		saveLabel = "";
		// build label for a single listing
		if (listing != null) {
			String bedsBaths = "";
			if (listing instanceof DetailedListing) {
				bedsBaths = " " + ((DetailedListing) listing).getBedsBaths();
				// A beds/baths text containing "null" is replaced by a single space, so the word
				// never shows in the label.
				if(bedsBaths.contains("null")) bedsBaths = " ";
			}
			String price = null;
			DisplayAttributes attrs = listing != null ? listing
					.getDisplayAttributes() : null;
			if(attrs != null) {
				price = attrs.getDisplayPrice();
			}
			saveLabel = listing.getStreet() + bedsBaths + (price != null ? (" Price:"
					+ price) : "");
		}
		// build label for search results.
		if (results != null) {
			String searchPara = "";
			if (results.getListing(0) != null) {
				searchPara = results.getListing(0).getStreet();
			}
			int searchID = results.getSearchId();
			// label prefix depends on the search type
			switch (searchID) {
			case 3: saveLabel = "Neighborhood Search - " + searchPara;
			break;
			case 6: saveLabel = "MLS Number for " + searchPara ;
			break;
			case 1:
			case 8: saveLabel = "Map - " + searchPara;
			break;
			case 2:
			case 17:
			case 18: saveLabel = "Address - " + searchPara;
			break;
			case 5: saveLabel =  "Zipcode - " + (results.getListing(0) != null ? results.getListing(0).getZip() : "");
			break;
			case 4: saveLabel = "Hot Pick - " + searchPara;
			break;
			case 0: saveLabel = "GPS - " + searchPara;
			break;
			default: 
				saveLabel = searchPara;
			}
		}
	}

	private void updateViews() {
		if (saveType == 0) {
			saveButton.setText("Save Your Property  ");
		} else {
			saveButton.setText("Save Your Search  ");
		}
		titleView.setText("Save to Favorites");
		searchNameField.setText(saveLabel);
	}

	private void saveSearch() {

		final String name = ProjectUtil.getTrimmedText(searchNameField);
		// An empty or missing name shows an error and returns without sending any request.
		if (name == null || "".equals(name)) {
			showErrorDialog(getString(AppResources.Strings.no_savename_error),
					false);
			return;
		}
		final SaveSearch self = this;
		final SearchBase sbase = new SearchBase(this) {

			protected void performLoad() {
				String resp;
				// SAVESEARCH (1) saves the search; any other type, such as 0 for a property, saves
				// the listing under saveId.
				if (saveType == SaveSearch.SAVESEARCH) {
					resp = searchApi.saveSearch(name, brandCode);
					canSaveProperty = true;
				} else {
					resp = searchApi.saveListing(saveId, name, brandCode);
					canSaveSearch = true;
				}
				String errorMsg = null;
				// A null or empty response falls back to DataProvider's error message; either text
				// is then passed to onError.
				if (resp == null || resp.length() < 1) {
					errorMsg = DataProvider.getErrorMessage();
				} else {
					errorMsg = resp;
				}
				onError(errorMsg, null);
			}

			protected void performSearch() {
				Activity tmp = self;
				tmp.finish();
			}
		};
		sbase.start2();
	}

	protected void applyHeaderBranding() {
		ViewGroup mainLayout = (ViewGroup) findViewById(AppResources.Ids.HeaderBar);
		if (mainLayout != null) {
			branding = SearchApi.getBranding();
			if (branding != null) {
				mainLayout.setBackgroundColor(branding.getHeaderColor());
				ImageView headerImage = (ImageView) mainLayout
						.findViewById(AppResources.Ids.headerimage);
				// Width and height are appended with '&', so they join a query string the header
				// URL already carries. The login header drawable shows until the logo loads, and
				// Glide keeps the image out of its memory cache.
				String logoURL = branding.getHeaderImageUrl() + "&width="
						+ ProjectUtil.screenWidth + "&height="
						+ ProjectUtil.getMapWidth();
				if (ProjectUtil.urlLogEnabled)
					Log.i("URL", logoURL);
				Glide.with(this).load(logoURL).placeholder(AppResources.Drawables.login_header).skipMemoryCache(true)
						.into(headerImage);
			}
		}
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		// The key action is not checked, so the first Enter event, down or up, triggers the save.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && canSubmit) {
			saveSearch();
			canSubmit = false;
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	public void onClick(View view) {
		if (view.equals(saveButton)) {
			saveSearch();
		}
	}

	/** save search options. */
	private static final int SAVESEARCH = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stops here, before any view setup, when restartLoginIfKilled returns true.
		if(ProjectUtil.restartLoginIfKilled(this)) return;

		setContentView(AppResources.LayoutIds.save_search);
		applyHeaderBranding();
		View ll = (findViewById(AppResources.Ids.save_search_template));
		ll.setBackgroundColor(branding.getBackgroundColor());
		// With no savetype extra, the screen defaults to saving a search.
		saveType = getIntent().getIntExtra("savetype", SAVESEARCH);
		saveId = getIntent().getStringExtra("saveid");
		brandCode = getIntent().getStringExtra("brandCode");
		queryString = getIntent().getStringExtra("queryString");
		leadParam = getIntent().getStringExtra("leadParam");
		searchNameField = (EditText) findViewById(AppResources.Ids.EditSearchName);
		titleView = ((TextView) findViewById(AppResources.Ids.TextView01));
		titleView.setTextColor(branding.getTitleColor());
		saveButton = (Button) findViewById(AppResources.Ids.SaveButton);
		saveButton.setOnClickListener(this);
		updateViews();
	}

	@Override
	public void onRestart() {
		// Returning to this screen from another activity closes it instead of showing it again.
		super.onRestart();
		finish();
	}
}
