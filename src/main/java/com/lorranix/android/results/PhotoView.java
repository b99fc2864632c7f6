package com.lorranix.android.results;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lorranix.android.BaseActivity;
import com.lorranix.android.listing.DetailedListing;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.listing.SimpleListing;
import com.lorranix.android.model.AppConfig2;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.search.SaveSearch;
import com.lorranix.android.search.SearchBase;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Email;
import com.lorranix.android.xml.Response;

import java.util.Hashtable;

/**
 * Photo view of search results: one listing at a time with its photo gallery, price and address,
 * and previous/next buttons. The results and their config are handed over through the static
 * setters before the screen starts; the "position" extra picks the listing shown first and
 * "searchtype" is the search they came from.
 */
public class PhotoView extends BaseActivity {

	private static SimpleListing pendingResults;
	private static AppConfig2 pendingSource;

	/** The results shown. */
	protected SimpleListing searchResults;

	/** Config of the results' source: colours of the screen. */
	protected AppConfig2 source;

	/** Index of the listing shown among the results. */
	protected int currentIndex;

	/** The photo gallery of the listing shown, and its adapter. */
	protected Gallery gallery;
	protected GalleryAdapter adapter;

	/** Photo views of the listing shown, by photo position; dropped when another listing shows. */
	protected Hashtable<Integer, View> itemCache = new Hashtable<>();

	/** Hands the results to the next photo view. */
	public static void setResults(SimpleListing results) {
		pendingResults = results;
	}

	/** Same as setResults. */
	public static void setListing(SimpleListing listing) {
		setResults(listing);
	}

	/** Hands the config of the results' source to the next photo view. */
	public static void setSourceConfig(AppConfig2 config) {
		pendingSource = config;
	}

	/** Same as setSourceConfig. */
	public static void setTheme(AppConfig2 theme) {
		setSourceConfig(theme);
	}

	@Override
	public void loadResults() {
		if (ProjectUtil.restartLoginIfKilled(this)) {
			return;
		}
		searchResults = pendingResults;
		source = pendingSource;
		currentIndex = getIntent().getIntExtra("position", 0);
		refreshView();
	}

	/**
	 * True when there is nothing to show, because no results were handed over.
	 */
	protected boolean shouldSkipDisplay() {
		return searchResults == null;
	}

	/**
	 * Builds the screen for the listing at currentIndex; a listing whose details are not loaded
	 * yet shows the progress while they load. Next at the last loaded listing, while the search
	 * has more, loads the next page instead of moving.
	 */
	public void refreshView() {
		setContentView(AppResources.LayoutIds.enhanced_ui_result_gallery);
		if (shouldSkipDisplay()) {
			return;
		}
		int backgroundColor = source != null ? source.getBackgroundColor()
				: getResources().getColor(AppResources.ColorIds.app_background);
		int textColor = source != null ? source.getTextColor()
				: getResources().getColor(AppResources.ColorIds.app_text_color);
		findViewById(AppResources.Ids.screenArea).setBackgroundColor(backgroundColor);

		final Listing listing = searchResults.getChild(currentIndex);
		if (listing == null) {
			return;
		}
		TextView price = (TextView) findViewById(AppResources.Ids.price);
		TextView street = (TextView) findViewById(AppResources.Ids.street);
		TextView cityState = (TextView) findViewById(AppResources.Ids.cityState);
		price.setTextColor(textColor);
		street.setTextColor(textColor);
		cityState.setTextColor(textColor);
		price.setText(listing.getDisplayPrice());
		street.setText(listing.getStreet());
		cityState.setText(listing.getCity() + ", " + listing.getState());

		adapter = new GalleryAdapter();
		gallery = (Gallery) findViewById(AppResources.Ids.photos);
		gallery.setOnItemClickListener(adapter);
		gallery.setAdapter(adapter);

		View previous = findViewById(AppResources.Ids.preiousPropertyLayout);
		previous.setVisibility(currentIndex > 0 ? View.VISIBLE : View.INVISIBLE);
		previous.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showListing(currentIndex - 1);
			}
		});
		View next = findViewById(AppResources.Ids.nextPropertyLayout);
		next.setVisibility(currentIndex < searchResults.getChildCapacity() - 1 ? View.VISIBLE : View.INVISIBLE);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (searchResults.getChild(currentIndex + 1) == null) {
					loadNextPage();
				} else {
					showListing(currentIndex + 1);
				}
			}
		});

		if (listing.isEmpty()) {
			loadDetails(listing);
		}
	}

	/**
	 * Drops the photo views of the listing shown, before another listing shows.
	 */
	public void resetView() {
		itemCache = new Hashtable<>();
	}

	/**
	 * Shows or hides the progress of a listing being loaded.
	 */
	public void showProgress(boolean showProgress) {
		findViewById(AppResources.Ids.progressXYZ).setVisibility(showProgress ? View.VISIBLE : View.GONE);
	}

	private void showListing(int index) {
		currentIndex = index;
		resetView();
		refreshView();
	}

	/**
	 * Loads the listing's details without a dialog, showing the progress meanwhile, then builds
	 * the screen again when they came.
	 */
	private void loadDetails(final Listing listing) {
		showProgress(true);
		new SearchBase(this, 2, "", false) {
			@Override
			protected void performLoad() {
				listing.loadChildren();
			}

			@Override
			protected void performSearch() {
				showProgress(false);
				if (!listing.isEmpty()) {
					resetView();
					refreshView();
				}
			}
		}.start2();
	}

	/**
	 * Loads the next page of the results with the loading dialog, then builds the screen again.
	 */
	protected void loadNextPage() {
		new SearchBase(this, 1, getString(AppResources.Strings.loading), false) {
			@Override
			protected void performLoad() {
				searchResults.loadChildren();
			}

			@Override
			protected void performSearch() {
				resetView();
				refreshView();
			}
		}.start2();
	}

	/**
	 * Opens the tapped photo of the listing shown full screen.
	 */
	protected void onPhotoClicked(int position) {
		Listing listing = searchResults.getChild(currentIndex);
		if (listing instanceof DetailedListing) {
			PhotoShow.setListing((DetailedListing) listing);
			launchActivity("com.lorranix.android.results.PhotoShow", "position", position);
		}
	}

	/**
	 * Opens the refine screen for the search these results came from.
	 */
	protected void refineSearch() {
		launchActivity("com.lorranix.android.search.AdvancedSearch", "searchtype", searchResults.getSearchId());
	}

	/**
	 * Fills the inflated disclaimer view from the listing: its remarks as HTML (remarks shorter
	 * than 10 characters are left out) and its logo.
	 */
	protected View bindDisclaimer(Listing listing, ViewGroup disclaimer) {
		String remarks = listing.getRemarks();
		TextView textView = (TextView) disclaimer.findViewById(AppResources.Ids.discText);
		ProjectUtil.setHtmlText(textView, remarks != null && remarks.length() >= 10 ? remarks.trim() : "", this);
		Bitmap logo = listing.getBitmap();
		if (logo != null) {
			((ImageView) disclaimer.findViewById(AppResources.Ids.brlogo)).setImageBitmap(logo);
		}
		return disclaimer;
	}

	/**
	 * Shares the listing by e-mail: the server writes the mail for the brand, then the user picks
	 * the e-mail app.
	 */
	protected void shareListing(final Activity activity, final AppConfig2 brand, final DetailedListing listing) {
		new SearchBase(activity, 1, getString(AppResources.Strings.fetch_info)) {
			Email email = null;

			@Override
			protected void performLoad() {
				Response response = PhotoView.this.searchApi.getEmailListingFriend(listing.getListingId(),
						brand != null ? brand.getBrandCode() : null);
				email = response != null ? response.getEmail() : null;
			}

			@Override
			protected void performSearch() {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("application/octet-stream");
				if (email != null) {
					sendIntent.putExtra(Intent.EXTRA_EMAIL, email.getTo());
					sendIntent.putExtra(Intent.EXTRA_TEXT, email.getBody());
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, email.getSubject());
				}
				ProjectUtil.startEmailChooser(activity, sendIntent, false);
			}
		}.start2();
	}

	/**
	 * Menu ids: 1 save, 2 refine, 4 home, 6 back to the list, 7 share, 10 contact.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 10, 1, "Contact").setIcon(AppResources.Drawables.menu_call);
		menu.add(0, 6, 2, "List").setIcon(AppResources.Drawables.menu_list);
		menu.add(0, 2, 3, "Refine").setIcon(AppResources.Drawables.menu_refine);
		menu.add(0, 7, 4, "Share").setIcon(AppResources.Drawables.menu_sms);
		menu.add(0, 1, 5, "Save").setIcon(AppResources.Drawables.menu_save);
		menu.add(0, 4, 6, "Home").setIcon(AppResources.Drawables.menu_home);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return handleMenuItem(item.getItemId());
	}

	/**
	 * Handles the menu ids of onCreateOptionsMenu for the listing shown; unknown ids return false.
	 */
	protected boolean handleMenuItem(int mid) {
		if (searchResults == null) {
			return false;
		}
		Listing listing = searchResults.getChild(currentIndex);
		switch (mid) {
		case 1:
			if (listing instanceof DetailedListing) {
				SaveSearch.updateSaveLabel(null, listing);
				launchActivity("com.lorranix.android.search.SaveSearch", "savetype", 0, "saveid",
						((DetailedListing) listing).getListingId());
			} else {
				SaveSearch.updateSaveLabel(searchResults, null);
				launchActivity("com.lorranix.android.search.SaveSearch", "savetype", 1);
			}
			return true;
		case 2:
			refineSearch();
			return true;
		case 4:
			ProjectUtil.launchHome(this);
			return true;
		case 6:
			launchActivity("com.lorranix.android.results.SearchResults", "searchtype",
					getIntent().getIntExtra("searchtype", 0), "searchpage", currentIndex / 10);
			finish();
			return true;
		case 7:
			if (listing instanceof DetailedListing) {
				shareListing(this, listing.getSource(), (DetailedListing) listing);
			}
			return true;
		case 10:
			ProjectUtil.showContactOptions(this, listing != null ? listing.getSource() : source, listing, "SR");
			return true;
		}
		return false;
	}

	/**
	 * The photos of the listing shown, for the gallery. A tap on a photo calls onPhotoClicked.
	 */
	public class GalleryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		@Override
		public int getCount() {
			return searchResults.getChild(currentIndex).getPhotoCount();
		}

		@Override
		public Object getItem(int position) {
			return searchResults.getChild(currentIndex).getPhoto(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Each photo is fetched once at screen width and kept in itemCache.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = itemCache.get(position);
			if (view == null) {
				ImageView photo = new ImageView(PhotoView.this);
				photo.setLayoutParams(new Gallery.LayoutParams(ProjectUtil.screenWidth, (int) (ProjectUtil.screenWidth * .66)));
				photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
				String url = getItem(position) + "&width=" + ProjectUtil.screenWidth + "&quality=0.5";
				Glide.with(PhotoView.this).load(url).placeholder(AppResources.Drawables.no_photo).into(photo);
				itemCache.put(position, photo);
				view = photo;
			}
			return view;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			onPhotoClicked(position);
		}
	}
}
