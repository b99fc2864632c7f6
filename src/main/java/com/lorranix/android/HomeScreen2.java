/*
 * Shows nearby listings in a horizontally scrolling Gallery that advances itself on a timer, once
 * a device location is known. onResume and onLocationChanged call loadNearbyListings, whose
 * SearchBase subclass fills the shared results field in performLoad and then attaches a
 * ListingAdapter in performSearch. The adapter binds each listing to an inflated card, fetches
 * missing photos on a background thread and refreshes itself on the UI thread. Touching the
 * gallery, pressing the map or details button, or pausing cancels the timer; onResume builds a new
 * adapter and restarts it.
 */
package com.lorranix.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorranix.android.listing.DetailedListing;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.listing.SimpleListing;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.resources.AppResources.ColorIds;
import com.lorranix.android.resources.AppResources.Ids;
import com.lorranix.android.resources.AppResources.LayoutIds;
import com.lorranix.android.resources.AppResources.Strings;
import com.lorranix.android.search.SearchBase;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ValueStore;
import com.lorranix.android.xml.DisplayAttributes;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class HomeScreen2 extends HomeScreen1 {

	/**
	 * Set in onResume from branding, or from app colour resources when there is none, and read by
	 * ListingAdapter each time it binds a card.
	 */
	int textColor;
	int backgroundColor;
	/**
	 * Shared by the search task, the adapter, openMap and showDetails. It stays null until a load
	 * runs with a known location, and while it is non-null no new search is started.
	 */
	SimpleListing results = null;
	SearchBase searchTask = null;
	Timer autoAdvanceTimer = null;

	public HomeScreen2() {
		// Sets fields inherited from HomeScreen1: six items per page, the 2x3 menu grid and the
		// second home layout.
		itemsPerPage = 6;
		gridLayoutId = LayoutIds.menu_items2x3;
		homeLayoutId = LayoutIds.home_layout_2;

	}

	private void loadNearbyListings() {
		// The task is built once and reused; it is only started further down, when a location
		// exists and nothing has loaded yet.
		if (searchTask == null) {
			searchTask = new SearchBase(this, 2, "", false) {

				@Override
				protected void performLoad() {

					// Without a location, results stays null, so a later call to
					// loadNearbyListings can start the search again.
					if (location != null) {
						results = new SimpleListing();
						service.searchPageSize(0, 16, 0, results, resultsPerPage);
					}
				}

				@Override
				protected void performSearch() {

					// Leaves the placeholder in place unless at least two unexhausted results came
					// back; a single result is not shown.
					if (results == null || results.isExhausted() || results.getChildCount()<= 1) // Check
																									// if
																									// any
																									// results
																									// have
																									// come
																									// back
						return;


					// Card height is 1.3 times the photo width, so a photo width of 200 gives 260
					// for both containing layouts.
					int width = (int)(1.3 * ProjectUtil.getPhotoWidth());
					ViewGroup propertiesLayout  = (ViewGroup)findViewById(Ids.propertiesLayout);
					ViewGroup propGalleryLayout  = (ViewGroup)findViewById(Ids.propGalleryLayout);
					propertiesLayout.getLayoutParams().height = width;
					propGalleryLayout.getLayoutParams().height = width;
					Gallery gallery = (Gallery) findViewById(Ids.propGallery);
					gallery.setAdapter(new ListingAdapter(results));
					findViewById(Ids.placeHolderLayout).setVisibility(View.GONE);
					startAutoAdvance();
					// Returning false lets the Gallery still handle the touch for scrolling after
					// the timer is stopped.
					gallery.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							stopAutoAdvance();
							return false;
						}
					});

				}

			};
		}

		// Falls back to the provider's last known fix when no update has arrived yet.
		if (location == null && locationProvider != null)
			location = locationProvider.getLastLocation();
		// All three conditions must hold, so a running search or already loaded results stop a
		// second search from starting on resume.
		if (location != null && searchTask != null && !searchTask.isRunning() && results == null) {
			searchTask.start2();
		}
	}

	private void startAutoAdvance() {
		final Runnable advanceGallery = new Runnable() {

			@Override
			public void run() {
				// TimerTask runs on the Timer's own thread, and Gallery must be changed on the UI
				// thread.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						int cachedIndex = 1;
						Gallery gallery = (Gallery) findViewById(Ids.propGallery);
						int galleryPosition = gallery.getSelectedItemPosition();
						final int resultSize = results != null ? results.getChildCount() : 0;
						// With cachedIndex 1 this wraps at the last item: with 5 results, position
						// 4 >= 4 resets the selection to 0 before the simulated right-arrow press.
						// With no results the test is always true.
						if (galleryPosition >= (resultSize - cachedIndex))
							gallery.setSelection(0);
						gallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
					}
				});
			}
		};
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				advanceGallery.run();
			}
		};

		if (autoAdvanceTimer == null) {
			autoAdvanceTimer = new Timer();
			// First advance comes 5000 ms after scheduling, then every 3000 ms. Only one timer
			// exists while autoAdvanceTimer is non-null, so repeated calls do not stack advances.
			autoAdvanceTimer.scheduleAtFixedRate(task, 5000, 3000);
		}

	}

	private void stopAutoAdvance() {
		// A cancelled Timer cannot be scheduled again, so the field is cleared and
		// startAutoAdvance builds a new one.
		if (autoAdvanceTimer != null) {
			autoAdvanceTimer.cancel();
			autoAdvanceTimer = null;
		}
	}

	protected void openMap(int position) {

		// results is only read here after a card was bound, and the tag that supplies position
		// comes from that card.
		Logger.log("Map : Selected Listing:" + results.getChild(position).getFullAddress());

		// The listing set goes through ValueStore rather than the Intent; the "chacheParam" entry
		// names the key the target screen reads it back with.
		ValueStore.getInstance().put("searchresults", results);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("defaultView", 2);
		map.put("searchtype", 0);
		map.put("position", position);
		map.put("chacheParam", "searchresults");
		Intent intentMap = ProjectUtil.createIntent(this, "CombinedResultScreen", map);
		intentMap.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intentMap);
	}

	public void onListingSelected(int position, Listing l) {
		Analytics.trackEvent("01- Dynamic Interactive Window", "Selected", "Details");
		// Detailed listings open the detail screen with the whole result set; any other listing is
		// passed on its own under "locationlist".
		if (l instanceof DetailedListing) {
			ProjectUtil.openListingDetail(this, results, position);
		} else {

			ValueStore.getInstance().put("locationlist", l);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("searchpos", position);
			map.put("chacheParam", "locationlist");
			ProjectUtil.startActivityWithMap(this, "AdvancedUIPropertyList", map, false);

		}
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;

		// Only fixes that arrive before results exists trigger a load; later fixes just update
		// location.
		if (results == null) {
			loadNearbyListings();
		}
	}

	/**
	 * count is fixed when the adapter is built, so later growth of results only shows once
	 * onResume makes a new adapter.
	 */
	class ListingAdapter extends BaseAdapter {

		SimpleListing results = null;
		int count = 0;
		Bitmap placeholderBitmap = null;
		Bitmap noPhotoBitmap = null;

		public ListingAdapter(SimpleListing items) {
			results = items;
			count = results != null ? results.getChildCount() : 0;
		}

		/**
		 * Returns the decoded image if there is one; otherwise it starts a background fetch and
		 * returns null, so the card shows the placeholder. A null listing returns null and starts
		 * no fetch.
		 */
		private Bitmap loadPhoto(Listing l) {
			Bitmap b = null;
			if (l != null)
				b = l.decodeImage();

			if (b == null && l != null)
				fetchPhotoAsync(l);
			else
				return b;
			return null;
		}

		private void bindView(View view, int position) {
			// Text scales with photo width, for example a width of 180 gives size 20.
			float fontSize = ProjectUtil.getPhotoWidth() / 9;
			Listing listing = results.getChild(position);

			TextView titleTextView = (TextView) view.findViewById(Ids.windowTitle);
			TextView addressTextView = (TextView) view.findViewById(Ids.addressText);
			TextView cityStateZipTextView = (TextView) view.findViewById(Ids.cityStateText);
			TextView priceTextView = (TextView) view.findViewById(Ids.priceText);
			TextView metaTextView = (TextView) view.findViewById(Ids.bedsBathSizeText);

			Button goMap = (Button) view.findViewById(Ids.goMap);
			Button goDetail = (Button) view.findViewById(Ids.goDetails);

			goMap.setBackgroundDrawable(ProjectUtil.createListingDrawable(branding));
			goDetail.setBackgroundDrawable(ProjectUtil.createListingDrawable(branding));

			View progressLayout = view.findViewById(Ids.progressLayout);
			ImageView photoImage = (ImageView) view.findViewById(Ids.propImage);

			titleTextView.setTextSize(fontSize);
			addressTextView.setTextSize(fontSize);
			cityStateZipTextView.setTextSize(fontSize);
			priceTextView.setTextSize(fontSize);
			metaTextView.setTextSize(fontSize);
			goMap.setTextSize(fontSize);
			goDetail.setTextSize(fontSize);
			titleTextView.setTextColor(textColor);
			addressTextView.setTextColor(textColor);
			cityStateZipTextView.setTextColor(textColor);
			priceTextView.setTextColor(textColor);
			metaTextView.setTextColor(textColor);

			String address = listing != null ? listing.getStreet() : "N/A";
			// A missing listing shows "N/A" for street and city/state, and later for price.
			String cityStateZip = listing != null ? listing.getCity() + "," + listing.getState() : "N/A";

			DisplayAttributes info = listing != null ? listing.getDisplayAttributes() : null;
			String sqft = info != null ? info.getSqft() : null;
			String price = info != null ? info.getDisplayPrice() : null;
			String bed = info != null ? info.getBeds() : null;
			String bath = info != null ? info.getBaths() : null;

			// Each present value is followed by its localised label, for example beds 3, baths 2,
			// sqft 1500 gives "3 <bedrooms>, 2 <baths>, 1500 <sqft>".
			StringBuilder meta = new StringBuilder();
			if (bed != null)
				meta.append(bed + " " + getString(Strings.bedrooms) + ", ");
			if (bath != null)
				meta.append(bath + " " + getString(Strings.baths) + ", ");
			if (sqft != null)
				meta.append(sqft + " " + getString(Strings.sqft));

			// goMap and goDetails read this position back with view.getTag and cast it to Integer.
			goMap.setTag(position);
			goDetail.setTag(position);

			// Hook for subclasses; it does nothing in this class.
			onListingBound(view, listing);
			Bitmap photo = loadPhoto(listing);
			int width = (int)(1.3 * ProjectUtil.getPhotoWidth());
			int progressVisibility;
			// Both branches size the image to the same square; only the bitmap and the progress
			// indicator differ.
			if (photo != null) {
				progressVisibility = View.GONE;
				photoImage.getLayoutParams().height = width;
				photoImage.getLayoutParams().width = width;
				photoImage.setImageBitmap(photo);
			} else {
				photoImage.getLayoutParams().height = width;
				photoImage.getLayoutParams().width = width;
				progressVisibility = View.VISIBLE;
				photoImage.setImageBitmap(placeholderBitmap);
			}
			progressLayout.setVisibility(progressVisibility);

			addressTextView.setText(address);
			cityStateZipTextView.setText(cityStateZip);
			metaTextView.setText(meta.toString());

			price = price != null ? price : "N/A";
			priceTextView.setText(price);

		}

		/**
		 * Loads bytes sized to twice the card width on a new thread. On success,
		 * notifyDataSetChanged on the UI thread makes getView rebind the card, and loadPhoto can
		 * then decode the image.
		 */
		private void fetchPhotoAsync(final Listing l) {

			new Thread(new Runnable() {
				@Override
				public void run() {
					int width = (int)(1.3 * ProjectUtil.getPhotoWidth());
					if (l.loadImageBytes(width * 2, 0) != null) {

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								notifyDataSetChanged();
							}
						});

					}

				}
			}).start();
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int position) {

			return results != null && count > position ? results.getChild(position) : null;
		}

		@Override
		public long getItemId(int position) {

			// Every item reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view;
			// Reuses a recycled card when the Gallery supplies one, and otherwise inflates a new
			// one.
			if (convertView == null)
				view = View.inflate(parent.getContext(), LayoutIds.home_dynamic_propertyview, null);
			else {
				view = convertView;
			}

			// Built lazily once per adapter at width by 0.75 width, for example 260 by 195.
			if (placeholderBitmap == null) {
				Bitmap b = ProjectUtil.downloadingBitmap;
				int width = (int)(1.3 * ProjectUtil.getPhotoWidth());
				placeholderBitmap = Bitmap
						.createScaledBitmap(b, width, (int) (0.75f * width), false);
			}

			if (noPhotoBitmap == null) {
				Bitmap b = BitmapFactory.decodeResource(parent.getResources(), AppResources.Drawables.no_photo);
				int width = (int)(1.3 * ProjectUtil.getPhotoWidth());
				noPhotoBitmap = Bitmap.createScaledBitmap(b, width, (int) width, false);
			}

			view.setBackgroundColor(backgroundColor);
			// Card width follows the screen width less 10 pixels.
			view.findViewById(Ids.viewLayout).getLayoutParams().width = ProjectUtil.screenWidth - 10;
			bindView(view, position);

			return view;
		}

	}

	protected void onListingBound(View view, Listing l) {

	}

	protected void showDetails(final int position) {

		// Listings still empty load their children in a SearchBase showing the fetch_info message,
		// and are selected once that finishes.
		if (position < results.getChildCount()) {
			final Listing listing = results.getChild(position);
			Logger.log("Details : Selected Listing:" + (listing != null ? listing.getFullAddress() : null));

			if (listing != null && listing.isEmpty()) {
				new SearchBase(HomeScreen2.this, 1, getString(Strings.fetch_info),
						false) {

					@Override
					protected void performLoad() {
						listing.loadChildren();

					}

					@Override
					protected void performSearch() {
						onListingSelected(position, listing);

					}
				}.start2();
			} else if (listing != null) {
				onListingSelected(position, listing);
			}
		}
	}

	public void goDetails(View view) {
		if(view != null){
			// The timer is stopped before leaving the screen so it does not keep moving the
			// gallery behind the next activity.
			stopAutoAdvance();
			showDetails((Integer) view.getTag());
		}
	}

	public void goMap(View view) {
		if(view != null){
			Analytics.trackEvent("01- Dynamic Interactive Window", "Selected", "Map");
			stopAutoAdvance();
			openMap((Integer) view.getTag());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing cancels the timer; onResume starts a new one if results exist.
		stopAutoAdvance();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Colours are resolved before loadNearbyListings and adapter creation so that cards bind
		// with the current branding.
		textColor = branding != null ? branding.getTextColor() : getResources().getColor(ColorIds.app_text_color);
		backgroundColor = branding != null ? branding.getBackgroundColor() : getResources().getColor(ColorIds.app_background);
		loadNearbyListings();
		Gallery gallery = (Gallery) findViewById(Ids.propGallery);
		if (results != null && gallery != null) {

			// A fresh adapter recomputes count from the current results.
			gallery.setAdapter(new ListingAdapter(results));
			gallery.invalidate();

			startAutoAdvance();
		}

	}

}
