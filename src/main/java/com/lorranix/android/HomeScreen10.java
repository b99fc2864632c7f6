/*
 * An Android home screen that shows a swipeable gallery of nearby listings, a grid of menu tiles
 * and a themed header. onHomeReady fetches branding and calls buildHomeScreen, which sets the
 * layout, header, side-menu addons and menu grid. onResume or onLocationChanged starts
 * loadNearbyListings, whose search task fills the shared listings field and then calls
 * showListings to bind it to the pager and start a timer that advances pages. The timer stops on
 * touch, pause, destroy and when details open. onBackPressed relies on buildHomeScreen having
 * already created addons.
 */
package com.lorranix.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.GlideException;
import com.lorranix.android.addons.AddonsManager;
import com.lorranix.android.listing.DetailedListing;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.listing.SimpleListing;
import com.lorranix.android.model.AppConfig2;
import com.lorranix.android.model.SearchApi;
import com.lorranix.android.model.SelectionGroupList;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.search.AdvancedSearch;
import com.lorranix.android.search.SearchBase;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.ImageLoadOptions;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ValueStore;
import com.lorranix.android.xml.BrandInfoImage;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.IconImage;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity whose fields are shared between lifecycle callbacks, the search task's callbacks and
 * the timer task.
 */
public class HomeScreen10 extends AppActivity {

	/**
	 * Replaced on every showListings call; the auto-scroll task reads its page count on each tick.
	 */
	protected PagerAdapter adapter;
	/**
	 * Single listing container reused across searches; null means no search has filled it yet,
	 * which is what onResume and onLocationChanged test.
	 */
	SimpleListing listings = null;
	/**
	 * Built once by loadNearbyListings and restarted on later calls, so every page load goes into
	 * the same listings object.
	 */
	SearchBase searchTask = null;
	/**
	 * Non-null only while auto-scroll is active; startAutoScroll does nothing if a timer already
	 * exists, so at most one runs.
	 */
	Timer autoScrollTimer = null;
	private SelectionGroupList configHolder = null;
	/**
	 * Looked up lazily in showListings and again on every onResume.
	 */
	private ViewPager pager = null;
	AddonsManager addons = null;

	/**
	 * A null item is made INVISIBLE, not GONE, so its slot still takes space in the grid.
	 * Otherwise the tile is shown only when the icon yields an image URL.
	 */
	private void bindMenuItem(final View view, final MenuItem menuItem) {

		if ((menuItem == null)) {
			view.setVisibility(View.INVISIBLE);
			return;
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String menuName = menuItem.getName();
				Analytics.trackEvent("01-Grid Menu", "Menu Items", menuName);
				Logger.log("Menu Icon:" + menuName + " pressed.");
				HomeScreen10.this.openMenuItem(menuItem, menuName);
			}
		});

		String imageURL = null;
		ImageView propImage = (ImageView) view
				.findViewById(AppResources.Ids.menuImage);

		// Tiles are square at a quarter of the screen width, e.g. 1080 px wide gives 270 × 270 px.
		int imageSize = ProjectUtil.screenWidth / 4;
		propImage.getLayoutParams().width = imageSize;
		propImage.getLayoutParams().height = imageSize;
		int paddingValue = ProjectUtil.scaleToDensity(10.0F);
		view.findViewById(AppResources.Ids.menuImage).setPadding(paddingValue,
				paddingValue, paddingValue, paddingValue);
		propImage.setContentDescription(menuItem.getName());
		IconImage icon = menuItem.getIcon();
		if (icon != null) {
			imageURL = icon.getImageURL();
		}
		// The size and the icon's last-modified value go into the query, e.g.
		// "&height=270&width=270&t=<lastModified>", so a changed icon produces a new URL.
		if (imageURL != null) {
			imageURL = imageURL + "&height=" + imageSize + "&width=" + imageSize
					+ "&t=" + icon.getLastModifed();
		}
		Log.i("Image Download", "" + imageURL);
		if (imageURL != null) {

			// Both listeners hide the tile's spinner whether the load succeeds or fails. Returning
			// false lets Glide go on to set the drawable or handle the failure itself.
			imageLoader
			.load(imageURL)
			.listener(new com.bumptech.glide.request.RequestListener<Drawable>() {


						@Override
						public boolean onResourceReady(Drawable resource, Object model,
								Target<Drawable> target,
								com.bumptech.glide.load.DataSource dataSource,
								boolean isFirstResource) {
							view.findViewById(
									AppResources.Ids.progressBarLayout)
									.setVisibility(View.GONE);
				return false;
			}

			@Override
			public boolean onLoadFailed(@Nullable GlideException e, Object model,
					Target<Drawable> target, boolean isFirstResource) {
				view.findViewById(
						AppResources.Ids.progressBarLayout)
						.setVisibility(View.GONE);
				return false;
			}
		}).into(propImage);
			
			view.setVisibility(View.VISIBLE);

		} else {
			view.setVisibility(View.INVISIBLE);
		}
	}



	/**
	 * Replacing the adapter resets the pager to page 0, so the page that was showing is read first
	 * and restored afterwards when it was beyond the first page.
	 */
	private void showListings(SimpleListing simpleListing) {

		if (pager == null) {
			pager = (ViewPager) findViewById(AppResources.Ids.propGallery);
		}
		int lastSelectedIndex = pager.getCurrentItem();
		adapter = new LocationPagerAdapter(this, simpleListing);
		findViewById(AppResources.Ids.progressBar).setVisibility(View.GONE);
		pager.setVisibility(View.VISIBLE);
		findViewById(AppResources.Ids.propGalleryLayout).setBackgroundResource(
				android.R.color.transparent);
		findViewById(AppResources.Ids.background_image_view).setVisibility(
				View.GONE);
		pager.setAdapter(adapter);
		pager.invalidate();
		if (lastSelectedIndex > 0)
			pager.setCurrentItem(lastSelectedIndex);
		loadHeaderImage();
		// The first advance comes after 5000 ms, then one every 3000 ms.
		startAutoScroll(5000);

		// Any touch stops auto-scroll for good until the next showListings. Returning false leaves
		// the event to the pager, so swiping still works.
		pager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				stopAutoScroll();

				return false;
			}
		});

	}

	/**
	 * Clears the container first so repeated calls do not stack duplicate tiles. A null list
	 * leaves an empty grid that still gets the menu bar colour.
	 */
	private void populateMenu(List<MenuItem> menuItemsBySegment) {
		ViewGroup container = (ViewGroup) findViewById(AppResources.Ids.menuItems);

		findViewById(AppResources.Ids.menuItemsLayout).setBackgroundColor(
				branding.getMenuBarColor());
		container.removeAllViews();
		if (menuItemsBySegment == null) {
			return;
		}
		for (MenuItem item : menuItemsBySegment) {
			View view = View.inflate(HomeScreen10.this,
					AppResources.LayoutIds.home_menu_item_v3, null);
			bindMenuItem(view, item);
			container.addView(view);
		}
	}

	/**
	 * Each page is inflated on demand in instantiateItem and removed in destroyItem. The inflated
	 * view itself is the page key, which is why isViewFromObject compares by identity.
	 */
	class LocationPagerAdapter extends PagerAdapter {

		private Activity activity;
		private LayoutInflater inflater;
		private SimpleListing listings;

		public LocationPagerAdapter(Activity activity, SimpleListing listings) {
			this.activity = activity;
			this.listings = listings;

		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((RelativeLayout) object);
		}

		@Override
		public int getCount() {
			// The page count uses getChildCount, while openListing checks positions against
			// getChildCapacity.
			return (listings != null ? listings.getChildCount() : 0);
		}

		@Override
		public Object instantiateItem(final ViewGroup container, int position) {
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View itemView = inflater
					.inflate(
							AppResources.LayoutIds.home_location_item_v6,
							container, false);

			final Listing propListing = listings.getChild(position);

			String imageURL = propListing.getImageUrl();
			// Asks for an image half the screen wide at reduced quality, e.g. on a 1080 px screen
			// the URL gets "&width=540&quality=0.5" appended.
			imageURL = imageURL
					+ "&width="
					+ (ProjectUtil.screenWidth / 2)
					+ "&quality=0.5";
			Log.i("Image Download", "" + imageURL.toString());
			final TextView street = (TextView) itemView.findViewById(AppResources.Ids.street);
			final TextView cityState = (TextView) itemView.findViewById(AppResources.Ids.cityState);
			final TextView price = (TextView) itemView.findViewById(AppResources.Ids.price);

			ImageView image = (ImageView) itemView.findViewById(AppResources.Ids.ResultThumbnail);
			final TextView providerIndicator = (TextView) itemView.findViewById(AppResources.Ids.listingProviderIndicator);
			if (providerIndicator != null) {
				providerIndicator.setVisibility(View.GONE);
			}
			Indicators indicators = propListing.getPrimaryIndicators();
			Collection<Indicator> list = null;
			if (indicators != null) {
				list = indicators.getIndicators();
			}
			// The provider label stays hidden unless an indicator of type "WLL" is present. If
			// several are present, the last one's message is the one shown.
			if ((list != null) && (list.size() > 0))
			{

				for (Indicator indicator : list) {
					if ("WLL".equalsIgnoreCase(indicator.getType())) {
						if (providerIndicator != null) {
							providerIndicator.setText(indicator.getMessage());
							providerIndicator.setVisibility(View.VISIBLE);
						}
							}
						}
			}

			street.setText(propListing.getStreet());

			cityState.setText(propListing.getCity() + ", "
					+ propListing.getState());
			price.setText(propListing.getDisplayPrice());
			// The crop is built from the listing's label and applied together with the no_photo
			// placeholder shown while loading.
			ImageLoadOptions imageOptions = ProjectUtil.createAnchoredCrop(
					activity, propListing.getLabel());
				com.bumptech.glide.Glide.with(activity).load(imageURL).placeholder(AppResources.Drawables.no_photo).apply(imageOptions).listener(new com.bumptech.glide.request.RequestListener<Drawable>() {

						@Override
						public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
								com.bumptech.glide.load.DataSource dataSource,
								boolean isFirstResource) {
							itemView.findViewById(AppResources.Ids.progressBarLayout).setVisibility(View.GONE);
							return false;
						}

						@Override
						public boolean onLoadFailed(@Nullable GlideException e, Object model,
								Target<Drawable> target, boolean isFirstResource) {
							itemView.findViewById(AppResources.Ids.progressBarLayout).setVisibility(View.GONE);
							return false;
						}
					})
					.into(image);
		

			((ViewPager) container).addView(itemView);

			return itemView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * The timer runs its task on its own thread, so each tick posts the page change to the UI
	 * thread. The index wraps to the start, e.g. with 4 pages it goes 0→1→2→3→0. With no pages,
	 * 0+1 ≥ 0 selects 0.
	 */
	private void startAutoScroll(int initialDelay) {
		Logger.log("Start scrolling images:");
		TimerTask task = new TimerTask() {
			@Override
			public void run() {

				runOnUiThread(new Runnable() {
					public void run() {
						int numPages = adapter.getCount();
						int currentItem = pager.getCurrentItem();
						pager.setCurrentItem((currentItem + 1) >= numPages ? 0
								: currentItem + 1);
					}
				});
			}
		};
		// A cancelled java.util.Timer cannot be scheduled again. stopAutoScroll therefore clears
		// the field so a fresh Timer is made here.
		if (autoScrollTimer == null) {
			autoScrollTimer = new Timer();
			autoScrollTimer.scheduleAtFixedRate(task, initialDelay, 3 * 1000);
		}
	}

	 /**
	  * Uses the service and location held by the base activity; buildHomeScreen calls this before
	  * handing menu items to addons.
	  */
	 private void createSideMenu() {
			addons = new AddonsManager(this, service, location);
	 }
	
	/**
	 * Safe to call repeatedly; clearing the field lets startAutoScroll create a new timer later.
	 */
	private void stopAutoScroll() {
		if (autoScrollTimer != null) {
			autoScrollTimer.cancel();
			autoScrollTimer = null;
		}
	}

	/**
	 * The task is started only when it is not already running, so repeated calls while a search is
	 * in flight do not overlap.
	 */
	private void loadNearbyListings() {

		if (searchTask == null) {
			searchTask = new SearchBase(this, 2, "",
					false) {

				@Override
				protected void performSearch() {

					
					 // Addons are refreshed on every finished search, whether or not listings were
					 // found.
					 if (addons != null) {
						 addons.refresh();
					 }
					 
					// The gallery is shown only for a non-exhausted result with capacity;
					// otherwise the spinner is hidden, the background image shown and the gallery
					// made invisible.
					if (listings != null	&& !listings.isExhausted()
							&& listings.getChildCapacity() > 0) {
						showListings(listings);
					} else {
						findViewById(AppResources.Ids.progressBar)
								.setVisibility(View.GONE);
						findViewById(AppResources.Ids.background_image_view)
								.setVisibility(View.VISIBLE);
						findViewById(AppResources.Ids.propGallery)
								.setVisibility(View.INVISIBLE);
					}
				}

				@Override
				protected void performLoad() {

					// Falls back to the provider's last location. With no location at all, nothing
					// is loaded and listings stays null.
					if (location == null && locationProvider != null) {
						location = locationProvider.getLastLocation();
					}
					if (location != null) {
						// The first load creates the container and requests page 0; each later
						// load requests the page after the current one, e.g. current page 2 loads
						// page 3.
						int pageIndex = 0;
						if (listings == null) {
							listings = new SimpleListing();
						} else {
							pageIndex = listings.getCurrentPage() + 1;
						}
						service.searchPageSize(1, 16, pageIndex, listings,
								resultsPerPage);
					}

				}
			};
		}
		if (searchTask != null && !searchTask.isRunning()) {
			searchTask.start2();
		}
	}

	/**
	 * Branding must be fetched first, because buildHomeScreen reads its colours right away.
	 */
	@Override
	protected void onHomeReady() {

		branding = SearchApi.getBranding();
		buildHomeScreen();

	}

	/**
	 * Positions are checked against the capacity. A listing reporting isEmpty has its children
	 * loaded in a search task showing "Retrieving information..." before details open; otherwise
	 * details open directly.
	 */
	protected void openListing(int position) {

		if (position < listings.getChildCapacity()) {
			final Listing listing = listings.getChild(position);
			Logger.log("Details : Selected Listing:" + listing.getFullAddress());

			if (listing != null && listing.isEmpty()) {

				new SearchBase(this, 1,
						"Retrieving information...") {
					@Override
					protected void performSearch() {
						openListingDetails(position, listing);
					}

					@Override
					protected void performLoad() {
						listing.loadChildren();
					}
				}.start2();
			} else if (listing != null) {
				openListingDetails(position, listing);
			}

		}

	}

	/**
	 * A DetailedListing opens from the whole listings set at its position. Any other listing is
	 * stored in ValueStore under "locationlist", and that key plus the position go in the
	 * parameter map so the list screen can fetch it.
	 */
	public void openListingDetails(int position, final Listing listing) {

		Analytics.trackEvent("01- Dynamic Interactive Window", "Selected", "Details");
		if (listing instanceof DetailedListing) {
			ProjectUtil.openListingDetail(this, listings, position);
		} else {
			ValueStore.getInstance().put("locationlist", listing);
			Map<String, Object> paramsMap = new HashMap<String, Object>();
			paramsMap.put("searchpos", position);
			paramsMap.put("chacheParam", "locationlist");

			ProjectUtil.startActivityWithMap(HomeScreen10.this,
					"AdvancedUIPropertyList", paramsMap, false);
		}

	}

	/**
	 * Only the first fix starts a search; later fixes just update location and the addons.
	 */
	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
		if (addons != null) {
			addons.onLocationChanged(location);
		}
		if (listings == null) {
			loadNearbyListings();
		}

	}

	/**
	 * On signature app id 1 with listings loaded, the listings' source config wins; otherwise
	 * branding is used. Light header colours get the dark menu and search icons, dark ones the
	 * light icons.
	 */
	protected void applyTheme(ViewGroup header) {

		if (null == header) {
			return;
		}

		AppConfig2 config = null;
		if (ProjectUtil.getSignatureAppId(null) == 1 && listings != null) {
			config = listings.getSource();
		}
		if (config == null) {
			config = branding;
		}
		if (config != null) {
			header.setBackgroundColor(config.getHeaderColor());
			if (!ProjectUtil.isDarkColor(config.getHeaderColor())) {
				((ImageView) findViewById(AppResources.Ids.menu_open))
						.setImageResource(AppResources.Drawables.draw_indicator_v2_dark);
				((ImageView) findViewById(AppResources.Ids.searchIcon))
						.setImageResource(AppResources.Drawables.search_mirror);
			} else {
				((ImageView) findViewById(AppResources.Ids.menu_open))
						.setImageResource(AppResources.Drawables.draw_indicator_v2_light);
				((ImageView) findViewById(AppResources.Ids.searchIcon))
						.setImageResource(AppResources.Drawables.search_mirror_white);

			}

			// The header image is chosen in order: branding master image, then branding image,
			// then the config's header URL. A timestamp is appended in each case.
			BrandingInfo brandingInfo = config.getBrandingInfo();
			BrandInfoImage headerImage = null;

			if (brandingInfo != null) {
				headerImage = brandingInfo.getMasterImage();
			}
			if (headerImage == null && brandingInfo != null) {
				headerImage = brandingInfo.getImage();
			}

			ImageView headerImageView = (ImageView) findViewById(AppResources.Ids.headerimage);
			String headerImageURL = null;
			if (headerImage != null) {
				headerImageURL = headerImage.getImageURLWithHeightAndWidth()
						+ "&timestamp=" + headerImage.getLastModifed();
			}
			if (headerImageURL == null && config.getHeaderImageUrl() != null) {
				headerImageURL = config.getHeaderImageUrl() + "&timestamp="
						+ config.getHeaderImageTimestamp();
			}

			if (headerImageURL != null) {
				if (ProjectUtil.urlLogEnabled) {
					Log.i("URL", headerImageURL);
				}
				((RequestBuilder) imageLoader.load(headerImageURL)
						.placeholder(AppResources.Drawables.login_header))
						.into((ImageView) headerImageView);
			}
		}
	}

	/**
	 * Called from the layout with the tapped view; does nothing before addons exist.
	 */
	public void closeMenu(View view) {
		if (addons != null) {
			addons.closeMenu(view);
		}
	}

	/**
	 * Called from buildHomeScreen and again from showListings, so the header can switch to the
	 * listings' source config once results arrive.
	 */
	@Override
	protected void loadHeaderImage() {
		ViewGroup header = (ViewGroup) findViewById(AppResources.Ids.
				homeHeader);
		applyTheme(header);
		header.findViewById(AppResources.Ids.searchIcon)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Filters are reset before opening search. The categories passed are the
						// package name and the configured template, or "0" when none is set.
						AdvancedSearch.resetFilters();
						final List<String> categories = new ArrayList<String>();
						categories.add(HomeScreen10.this.getPackageName());
						String templateSelected = ProjectUtil.appConfig
								.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
						categories.add(templateSelected == null ? "0"
								: templateSelected);

						ProjectUtil.startActivityWithCategories(
								HomeScreen10.this, "AdvancedSearch", null, null,
								categories, false);

					}
				});
		// A tap on the header background goes to onContact.
		header.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				onContact(v);
			}
		});
	}

	/**
	 * Sets the layout, then tints the screen area and the left drawer with the background colour
	 * at alpha 34. createSideMenu must run before setMenuItems because it creates addons.
	 */
	public void buildHomeScreen() {

		setContentView(AppResources.LayoutIds.home_layout_10);
		int screenTransperancy = ProjectUtil.applyAlpha(
				branding.getBackgroundColor(), 34.0F);
		ProjectUtil.applyAlpha(branding.getMenuBarColor(),
				221.0F);
		final View screenArea = findViewById(AppResources.Ids.screenArea);
		screenArea.setBackgroundColor(screenTransperancy);
		findViewById(AppResources.Ids.leftDrawerScreen).setBackgroundColor(
				screenTransperancy);
		loadHeaderImage();
		createSideMenu();
		Response response = service.getLastResponse();

		Menu menu = null;

		if (response != null) {
			menu = response.getMainMenu().getMenu();
		}
		List<MenuItem> menuitems2 = null;
		List<MenuItem> menuitems1 = null;
		// Segment "2" items go to the side menu and segment "1" items to the home grid.
		if (menu != null) {
			menuitems2 = menu.getMenuItemsBySegment("2");
			menuitems1 = menu.getMenuItemsBySegment("1");

		}
		addons.setMenuItems(menuitems2);
		populateMenu(menuitems1);
	}

	/**
	 * Addons get the first chance at Back; the activity handles Back only when they report it
	 * unhandled.
	 */
	@Override
	public void onBackPressed() {
		if (!this.addons.handleBackPressed()) {
			super.onBackPressed();
		}
	}

	public void onContact(View view) {

		if (addons != null) {
			addons.onContact(view);
		}
	}

	/**
	 * Stopping the timer here keeps it from posting page changes after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		stopAutoScroll();
		super.onDestroy();
	}

	/**
	 * Pausing cancels auto-scroll; onResume restarts it through showListings when listings exist.
	 */
	@Override
	public void onPause() {

		super.onPause();
		stopAutoScroll();
	}

	/**
	 * Three cases: no search yet starts one; an empty result shows the placeholder background;
	 * otherwise the gallery is rebuilt.
	 */
	@Override
	public void onResume() {
		super.onResume();
		pager = (ViewPager) findViewById(AppResources.Ids.propGallery);
		if (listings == null) {
			loadNearbyListings();
		} else if (listings.getChildCapacity() < 1) {

			findViewById(AppResources.Ids.background_image_view).setVisibility(
					View.VISIBLE);
			findViewById(AppResources.Ids.background_image_view)
					.setBackgroundResource(
							AppResources.Drawables.home_listings_placeholder);
			findViewById(AppResources.Ids.progressBar).setVisibility(View.GONE);
		} else if (pager != null) {
			showListings(listings);
		}

	}

	public void openMenu(View view) {
		if (addons != null) {
			addons.openMenu(view);
		}
	}

	/**
	 * Scrolling stops first so the page cannot change between reading the current index and
	 * opening it.
	 */
	public void showDetails(View view) {
		if (pager == null) {
			return;
		}

		stopAutoScroll();

		int currentPostion = pager.getCurrentItem();
		openListing(currentPostion);

	}

}
