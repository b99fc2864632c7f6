/*
 * Home screen activity. Once onHomeReady has run, it reads the branding and builds the layout: a
 * header image, the agent bar, a side menu and addons, a grid menu with up to six icons, and a
 * host with three tabs. The "closest" tab fetches nearby listings once a location is known. It
 * shows them in a ViewPager that moves forward every 3 seconds after a 5 second delay, and it
 * stops when the pager is touched, a tab changes, an item is opened or the activity pauses. The
 * saved-property and saved-search tabs need an authenticated session. Without one, a dialog either
 * opens login, remembering pendingTab so onResume can load it, or shows a login placeholder. Each
 * load or delete runs on a SearchBase task whose performLoad fetches the data and whose
 * performSearch applies it to the views. Saved data is cached in savedPropertyResponse and
 * savedSearchResponse until a delete or the "fav_updated_flag" preference clears it.
 */
package com.lorranix.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.lorranix.android.addons.AddonsController;
import com.lorranix.android.addons.AddonsManager;
import com.lorranix.android.json.JsonResponse;
import com.lorranix.android.json.MediaInfo;
import com.lorranix.android.json.PropertyInfo;
import com.lorranix.android.json.SavedProperty;
import com.lorranix.android.json.SavedPropertyResponse;
import com.lorranix.android.json.SavedSearch;
import com.lorranix.android.json.SavedSearchResponse;
import com.lorranix.android.listing.DetailedListing;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.listing.SimpleListing;
import com.lorranix.android.model.DataProvider;
import com.lorranix.android.model.ResponseHolder;
import com.lorranix.android.model.SearchApi;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.resources.AppResources.ColorIds;
import com.lorranix.android.resources.AppResources.Drawables;
import com.lorranix.android.resources.AppResources.Ids;
import com.lorranix.android.resources.AppResources.LayoutIds;
import com.lorranix.android.retro.dao.suggester.Address;
import com.lorranix.android.search.SearchBase;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.ImageLoadOptions;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ValueStore;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.IconImage;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.ListingId;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.PriceChange;
import com.lorranix.android.xml.Response;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the AddonsController listener, because createAddons passes this activity as
 * the controller's listener argument.
 */
public class HomeScreen9 extends AppActivity implements AddonsController.AddonsListener {
	/**
	 * Nearby listings for the closest tab. The field stays null until performLoad runs with a
	 * location. Any later run of the same task requests the page after listings.getPageIndex()
	 * into this same object.
	 */
	SimpleListing listings = null;
	/**
	 * Cached saved-search reply. Null means the next showSavedSearches call must fetch. It is
	 * cleared after a delete and in onResume when "fav_updated_flag" is set.
	 */
	JsonResponse savedSearchResponse = null;
	/**
	 * Cached saved-property reply, with the same null-means-refetch rule as savedSearchResponse;
	 * confirmDeleteProperty and onResume clear it.
	 */
	JsonResponse savedPropertyResponse = null;
	
	/**
	 * Built on the first loadNearbyListings call and then reused; it is only started again when it
	 * is not already running.
	 */
	SearchBase listingsTask  = null;
	/**
	 * Non-null only while auto-scroll runs. stopAutoScroll cancels it and sets it back to
	 * null, and startAutoScroll only schedules when it is null, so at most one scroll loop exists.
	 */
	Timer scrollTimer = null;
	/**
	 * Pager of the closest tab. It is looked up again in onResume and lazily in showListings.
	 * showDetails ignores clicks while it is null.
	 */
	private ViewPager galleryPager = null;
	
	/**
	 * Adapter of the closest-tab gallery. The auto-scroll task reads its count, so it must be set
	 * before startAutoScroll fires; showListings sets it first. The saved tabs use local variables
	 * of the same name, which do not touch this field.
	 */
	protected PagerAdapter pagerAdapter;

	/**
	 * Both are created in createAddons during buildScreen; the public delegating handlers below
	 * check for null, so they do nothing before that point.
	 */
	AddonsManager sideMenu = null;
	AddonsController addonsController = null;
	
	// Tab the user wanted to open before being sent to log in.
	private String pendingTab = null; 
	
	@Override
	protected void onHomeReady() {
		// Branding must be assigned before buildScreen, because buildScreen, initHeader,
		// bindGridMenu and updateTabStyles all dereference it.
		branding = SearchApi.getBranding();
		buildScreen();
	}

	/**
	 * Shared by showSavedProperties and showSavedSearches. While one tab's fetch is pending,
	 * opening the other tab starts no fetch of its own; it just redraws from whatever that tab has
	 * cached, which may be the empty state. performSearch clears it so the next request can build
	 * a new task.
	 */
	SearchBase loadTask = null;

	/**
	 * Requests the branded header image, sized to the screen width and to
	 * ProjectUtil.getMapWidth() for the height. For example, widths of 1080 and 600 append
	 * "&width=1080&height=600" to the branding URL. Nothing happens when the header or the
	 * branding is null.
	 */
	protected void loadHeaderImage(ViewGroup header){
		if(header == null || branding == null)
			return;
		
		ImageView headerTargetView = (ImageView)header.findViewById(Ids.headerimage);
		String width = "" + ProjectUtil.screenWidth;
		String height = "" + ProjectUtil.getMapWidth();
				
		String url = branding.getHeaderImageUrl()
					+ "&width=" + width
					+ "&height=" + height;
		if(ProjectUtil.urlLogEnabled)
			Log.i("URL", url);

		// skipMemoryCache(true) keeps the request out of Glide's memory cache, so each call
		// decodes the image again instead of reusing a bitmap held in memory.
		imageLoader.load(url)
		.placeholder(Drawables.login_header)
		.skipMemoryCache(true)
		.into(headerTargetView);
	}
	
	/**
	 * Restyles every tab from the TabHost's current tab, so it must run after the selection
	 * changes. The setupTabs listener calls it on each change and once more after the initial
	 * selection.
	 */
	protected void updateTabStyles(TabHost tabHost){
		int tabCount = tabHost.getTabWidget().getChildCount();		
	    final TabWidget tw = (TabWidget) tabHost.findViewById(android.R.id.tabs);
	              
		for(int i = 0; i < tabCount; i++){
			View v = tw.getChildAt(i);
	        TextView tv = (TextView) v.findViewById(Ids.title);
	        View titleHolder = v.findViewById(Ids.titleLayout);
	        View eachTabIndicator = v.findViewById(Ids.colorIndicator);
	        // The selected tab gets bold black text on white, and its indicator uses the branding
	        // highlight color. Color.parseColor throws IllegalArgumentException if that string is
	        // not a color it recognises.
	        if(i == tabHost.getCurrentTab()){
	    		tv.setTypeface(Typeface.DEFAULT_BOLD);
	        	titleHolder.setBackgroundColor(Color.WHITE);
	        	tv.setTextColor(Color.BLACK);
	        	String highLightColor = branding.getBrandingInfo().getHighlightedColor();
	        	eachTabIndicator.setBackgroundColor(Color.parseColor(highLightColor));
	        }
	        else{
	        	titleHolder.setBackgroundColor(Color.LTGRAY);
	        	tv.setTypeface(Typeface.DEFAULT);
	        	tv.setTextColor(0xFF7F7F7F);
	        	eachTabIndicator.setBackgroundColor(Color.LTGRAY);
	        }
				
		}
		
		
	}
	/**
	 * Auto-scroll is stopped before showDetails reads the pager's current item, so the page cannot
	 * advance between the tap and the lookup.
	 */
	OnClickListener listingClickListener = new OnClickListener(){
		public void onClick(View v) {
			stopAutoScroll();
			showDetails(v);
		}		
	};
	
	/**
	 * Takes the entry from the pager's current page rather than from the clicked view, then opens
	 * it through fetchSavedProperty.
	 */
	OnClickListener savedPropertyClickListener = new OnClickListener(){
		public void onClick(View v) {
		     ViewPager galleryPager = (ViewPager)findViewById(Ids.savedProperties).findViewById(Ids.propGallery);
		     int position =  galleryPager.getCurrentItem();
		     SavedPropertyAdapter adapter = (SavedPropertyAdapter) galleryPager.getAdapter();
		     SavedProperty prop = adapter.getItem(position);
		     fetchSavedProperty(prop);
		}		
	};
	
	/**
	 * Like the saved-property listener, it reads the pager's current page and runs that saved
	 * search.
	 */
	OnClickListener savedSearchClickListener = new OnClickListener(){
		public void onClick(View v) {
		     ViewPager galleryPager = (ViewPager)findViewById(Ids.savedSearches).findViewById(Ids.propGallery);
		     int position =  galleryPager.getCurrentItem();
		     SavedSearchAdapter adapter = (SavedSearchAdapter) galleryPager.getAdapter();
		     SavedSearch entry = adapter.getItem(position);
		     runSavedSearch(entry);
		}		
	};
	
	/**
	 * Pages over the user's saved properties. A null list yields zero pages, and getItem returns
	 * null for it.
	 */
	class SavedPropertyAdapter extends BasePagerAdapter {
	
		private Activity activity = null;
		private List<SavedProperty> properties = null;
		private LayoutInflater inflater = null;
		
		public SavedPropertyAdapter(Activity act, List<SavedProperty> propsToShow){
			activity = act;
			properties = propsToShow;
		}
		
		@Override
		public int getCount() {
			return properties != null ? properties.size() : 0;
		}

		/**
		 * A position outside the list throws IndexOutOfBoundsException from List.get; callers pass
		 * the pager's current item.
		 */
		public SavedProperty getItem(int pos){
			return properties != null ? properties.get(pos) : null;
		}
		/**
		 * Fills one saved-property page. The entry is stored as the view's tag, and
		 * editSaveListing and deleteListing read it back from the parent of the tapped button.
		 * Those buttons must therefore be direct children of this item view.
		 */
		protected void bindPropertyView(View entryView, SavedProperty propListing){
			
			entryView.setTag(propListing);
			TextView propPrice = (TextView)entryView.findViewById(Ids.price);
			TextView propPricePercentage = (TextView)entryView.findViewById(Ids.pricePercentage);
			View propPricePercentageLayout = (View)entryView.findViewById(Ids.pricePercentageLayout);
			TextView propStreet = (TextView)entryView.findViewById(Ids.street);
			TextView propCityState = (TextView)entryView.findViewById(Ids.cityState);
			TextView propListingId = (TextView)entryView.findViewById(Ids.listingId);
			TextView propHomeSize = (TextView)entryView.findViewById(Ids.homeSize);
			TextView propBeds = (TextView)entryView.findViewById(Ids.beds);
			TextView propBaths = (TextView)entryView.findViewById(Ids.baths);
			TextView propLotSize = (TextView)entryView.findViewById(Ids.lotSize);
			TextView propComment = (TextView)entryView.findViewById(Ids.userNotes);
			View propLotSizeLayout = (View)entryView.findViewById(Ids.lotSizeLayout);			
			TextView propDistance = (TextView)entryView.findViewById(Ids.distance);
			TextView propStatus = (TextView)entryView.findViewById(Ids.propertyStatus);
			View propDistLayout = (View)entryView.findViewById(Ids.distanceLayout);
			View openHouseLayout = (View)entryView.findViewById(Ids.openHouseLayout);
			TextView openHouseText = (TextView)entryView.findViewById(Ids.openHouseText);
			TextView newListingText = (TextView)entryView.findViewById(Ids.newListingText);
			View propCourteousyLayout = (View)entryView.findViewById(Ids.courtesyLayout);
			TextView propLister = (TextView)entryView.findViewById(Ids.ResultLister);
			ImageView propBRLogo = (ImageView)entryView.findViewById(Ids.ResultBRLogo);
			ImageView entryPhoto = (ImageView)entryView.findViewById(Ids.ResultThumbnail);
			
			//Do not show unrelated sections.
			newListingText.setVisibility(View.GONE);
			openHouseLayout.setVisibility(View.GONE);
			propPricePercentageLayout.setVisibility(View.GONE);
			
			// Without PropertyInfo, binding stops here. The tag, the name-independent hidden
			// sections and the notification icon are then left as the layout inflated them.
			PropertyInfo prop = propListing.getProperty();
			if(prop == null)
				return;

			propComment.setText(propListing.getName());
			List<MediaInfo> media = prop.getMedia();
			// Only the first media entry is used. With no media, no image request is made and the
			// placeholder logic in the listener never runs.
			if(media != null && !media.isEmpty()){				
				int width = ProjectUtil.screenWidth /2 ;							
			
				// Only the first media entry is used. The thumbnail is requested at half the
				// screen width and quality 0.5. Worked
				// example: screenWidth 1080 gives "&width=540&quality=0.5".
				String imgUrl =  media.get(0).getMediaURL() + "&width=" + width + "&quality=0.5";
				
				Log.i("Image Download", imgUrl);
								
						
				// DiskCacheStrategy.NONE keeps these thumbnails out of Glide's disk cache. Both
				// listener callbacks hide the progress layout and return false, so Glide still
				// sets the image or the placeholder itself.
				Glide.with(activity)
					.load(imgUrl)		
					.placeholder(Drawables.no_photo)
					.diskCacheStrategy(DiskCacheStrategy.NONE)					
					.listener(new RequestListener<Drawable>(){
						@Override
						public boolean onLoadFailed(@Nullable GlideException e,
								Object model,
								Target<Drawable> target,
								boolean isFirstResource) {
									entryView.findViewById(Ids.progressBarLayout).setVisibility(View.GONE);
									return false;
						}

						@Override
						public boolean onResourceReady(Drawable resource,
											Object model,
											Target<Drawable> target,
											DataSource dataSource,
											boolean isFirstResource) {
							entryView.findViewById(Ids.progressBarLayout).setVisibility(View.GONE);
							return false;
						}
					})		
									
						.into(entryPhoto);
			}
			
			String price = prop.getListPrice();
			String beds = prop.getBedroomsTotal();
			String baths = prop.getBathroomsTotal();
			String sqft = prop.getLivingArea();
			String status = prop.getListingStatus();
			String street = prop.getStreetName();
			// City and state are shown only when both are present, as "City, ST"; if either is
			// null the whole line is hidden.
			String cityState = prop.getCity() != null && prop.getStateOrProvince() != null ? prop.getCity() + ", " + prop.getStateOrProvince() : null;
			String mlsId = prop.getListingId();
			
			if(street != null){
				propStreet.setText(street);
				propStreet.setVisibility(View.VISIBLE);
			}				
			else
				propStreet.setVisibility(View.GONE);
			
			if(cityState != null){
				propCityState.setText(cityState);
				propCityState.setVisibility(View.VISIBLE);
			}				
			else
				propCityState.setVisibility(View.GONE);
			
			if(price != null){
				propPrice.setText(price);
				propPrice.setVisibility(View.VISIBLE);
			}				
			else
				propPrice.setVisibility(View.GONE);
			
			if(mlsId != null){
				propListingId.setText(mlsId);
				propListingId.setVisibility(View.VISIBLE);
			}
			else
				propListingId.setVisibility(View.GONE);
			
			// Missing beds, baths or living area show "--" instead of hiding the view, so the row
			// of stats keeps its layout.
			if(beds != null)
				propBeds.setText(beds);
			else
				propBeds.setText("--");
			
			if(baths != null)
				propBaths.setText(baths);
			else
				propBaths.setText("--");
			
			if(sqft != null)
				propHomeSize.setText(sqft);
			else
				propHomeSize.setText("--");
			
			// Saved properties never show the lot size, distance, courtesy or broker-logo
			// sections; they are hidden unconditionally below.
			propLotSizeLayout.setVisibility(View.GONE);
			
			// The status view only becomes visible when a status exists; with no status it keeps
			// the visibility set by the layout.
			if(status != null){
				propStatus.setText(status);
				propStatus.setVisibility(View.VISIBLE);
			}						
			
			propDistLayout.setVisibility(View.GONE);
			propDistLayout.setVisibility(View.GONE);
			propCourteousyLayout.setVisibility(View.GONE);
			propBRLogo.setVisibility(View.GONE);
			
			
			// The notification icon appears only when the app config value NOTIFICATIONS_ENABLED
			// equals "true", ignoring case. When shown, its image reflects whether the saved entry
			// is active.
			if(!"true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATIONS_ENABLED")))
				entryView.findViewById(Ids.editNotification).setVisibility(View.GONE);
			else{
				ImageView editIndicator = ((ImageView)entryView.findViewById(Ids.editNotification)); 
				int imageId = propListing.getActive() ? Drawables.notify : Drawables.notify_off;
				editIndicator.setImageResource(imageId);
				editIndicator.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * The inflater is created once and reused. The view is added to the container and returned
		 * as the page key, which BasePagerAdapter.isViewFromObject compares by identity.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			
			if(inflater == null)
				inflater = (LayoutInflater) activity.getSystemService("layout_inflater");			
			View itemView = inflater.inflate(LayoutIds.location_item_v2_for_saved_list, container, false);
			itemView.setOnClickListener(savedPropertyClickListener);
			SavedProperty entry = properties.get(position);			
			bindPropertyView(itemView, entry);
			container.addView(itemView); 
		    return itemView;
		}
	}
	
    /**
     * Takes a View so it can act as a click handler. It routes through onTabSelected, so the login
     * check still applies, but it does not change the TabHost's current tab.
     */
    public void openSavedSearchesTab(View view){
    	onTabSelected("savedSearch");     	
    }
    
    public void openSavedListingsTab(View view){
    	onTabSelected("savedProp");
    }

	/**
	 * Loads nearby listings for the closest tab. Without a location, even after falling back to
	 * the provider's last known one, nothing is fetched. listings then stays null and
	 * performSearch shows the empty gallery.
	 */
	private void loadNearbyListings(){
		if(listingsTask == null){
			listingsTask = new SearchBase(HomeScreen9.this, 2, "", false){

			@Override
				protected void performSearch() {
					// An error or zero results counts as empty. The spinner is hidden and the
					// pager is made INVISIBLE rather than GONE, so it keeps its space in the
					// layout.
					if(listings == null || listings.hasError() || listings.getResultCount() < 1){
						findViewById(Ids.dynamicListingsLayout).findViewById(Ids.progressBar).setVisibility(View.GONE);
						findViewById(Ids.dynamicListingsLayout).findViewById(Ids.propGallery).setVisibility(View.INVISIBLE);
					}
					else
						showListings(listings);
						
				}

				@Override
				protected void performLoad() {
					
					// If no location update has arrived yet, the provider's last known location is
					// used instead.
					if(location == null && locationProvider != null)
						location = locationProvider.getLastLocation();
					
					if(location != null){
						// The first run creates the listing holder and asks for page 0. A rerun
						// with existing listings asks for the next page into the same holder; for
						// example, a holder at page 0 requests page 1.
						int pageIndex = 0;
						 if(listings == null)
							 listings = new SimpleListing();
						 else{
							 pageIndex = listings.getPageIndex() + 1;
						 }
						 service.searchPageSize(1, 16, pageIndex, listings, resultsPerPage);
					}
					
					
				} 
			};
		}
		
		// Starting only when the task is not running keeps repeated location updates or resumes
		// from launching overlapping loads.
		if(listingsTask != null && !listingsTask.isRunning())
			listingsTask.start();
		
	}	
	
	
	
	/**
	 * Rebuilds the closest-tab gallery with a new adapter while keeping the page the user was on.
	 * For example, a pager on page 3 gets setCurrentItem(3) after the adapter is replaced. Page 0
	 * needs no call, because a new adapter already starts there.
	 */
	private void showListings(SimpleListing listings){		
		if(galleryPager == null)
			galleryPager = (ViewPager)findViewById(Ids.propGallery);
		
		
		int currentPos =  galleryPager.getCurrentItem();
		pagerAdapter = new ListingAdapter(this, listings);
		findViewById(Ids.dynamicListingsLayout).findViewById(Ids.progressBar).setVisibility(View.GONE);
		galleryPager.setVisibility(View.VISIBLE);
		findViewById(Ids.dynamicListingsLayout).findViewById(Ids.propGalleryLayout).setBackgroundResource(android.R.color.transparent);
		galleryPager.setAdapter(pagerAdapter);
		galleryPager.invalidate();
		
		if(currentPos > 0)
			galleryPager.setCurrentItem(currentPos);
		
		
		// startAutoScroll schedules nothing while a timer exists, so repeated calls to
		// showListings do not stack scroll loops.
		startAutoScroll(5*1000);
		
		// Any touch stops auto-scroll for good until showListings runs again. Returning false
		// leaves the pager free to handle the swipe itself.
		galleryPager.setOnTouchListener(new OnTouchListener() {			
										@Override
										public boolean onTouch(View arg0, MotionEvent arg1) {
											stopAutoScroll();
											return false;
										}
									});
	}
	
	/**
	 * Pages over the nearby listings. Its count comes from getListingCount, while
	 * onListingSelected bounds the index by getResultCount.
	 */
	class ListingAdapter extends BasePagerAdapter {
	
		private Activity activity = null;
		private SimpleListing listings = null;
		private LayoutInflater inflater = null;
		
		public ListingAdapter(Activity act, SimpleListing listingsToShow){
			activity = act;
			listings = listingsToShow;
		}
		
		@Override
		public int getCount() {
			return listings != null ? listings.getListingCount() : 0;
		}

		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			
			inflater = (LayoutInflater) activity.getSystemService("layout_inflater");			
			View itemView = inflater.inflate(LayoutIds.location_item_v2, container, false);
			itemView.setOnClickListener(listingClickListener);
			Listing entry = listings.getListing(position);
			String url = entry.getPhotoUrl();
			
					
			url += "&width=" + ProjectUtil.screenWidth / 2 + "&quality=0.5";
			
			
			Log.i("Image Download", url.toString());
			
			TextView propPrice = (TextView)itemView.findViewById(Ids.price);
			TextView propPricePercentage = (TextView)itemView.findViewById(Ids.pricePercentage);
			View propPricePercentageLayout = (View)itemView.findViewById(Ids.pricePercentageLayout);
			TextView propStreet = (TextView)itemView.findViewById(Ids.street);
			TextView propCityState = (TextView)itemView.findViewById(Ids.cityState);
			TextView propListingId = (TextView)itemView.findViewById(Ids.listingId);
			TextView propHomeSize = (TextView)itemView.findViewById(Ids.homeSize);
			TextView propBeds = (TextView)itemView.findViewById(Ids.beds);
			TextView propBaths = (TextView)itemView.findViewById(Ids.baths);
			TextView propLotSize = (TextView)itemView.findViewById(Ids.lotSize);
			View propLotSizeLayout = (View)itemView.findViewById(Ids.lotSizeLayout);			
			TextView propDistance = (TextView)itemView.findViewById(Ids.distance);
			TextView propStatus = (TextView)itemView.findViewById(Ids.propertyStatus);
			View propDistLayout = (View)itemView.findViewById(Ids.distanceLayout);
			View openHouseLayout = (View)itemView.findViewById(Ids.openHouseLayout);
			TextView openHouseText = (TextView)itemView.findViewById(Ids.openHouseText);			
			View propCourteousyLayout = (View)itemView.findViewById(Ids.courtesyLayout);
			TextView propLister = (TextView)itemView.findViewById(Ids.ResultLister);
			ImageView propBRLogo = (ImageView)itemView.findViewById(Ids.ResultBRLogo);
			ImageView entryPhoto = (ImageView)itemView.findViewById(Ids.ResultThumbnail);
			TextView newListingText = (TextView)itemView.findViewById(Ids.newListingText);																						
			// The new-listing badge uses the app header color at alpha 112 of 255. For example,
			// 0xFF336699 becomes 0x70336699.
			int color = activity.getResources().getColor(ColorIds.app_header_background);
			newListingText.setBackgroundColor(Color.argb(112, Color.red(color), Color.green(color),  Color.blue(color)));
			
			//Do not show unrelated sections.
			newListingText.setVisibility(View.GONE);
			openHouseLayout.setVisibility(View.GONE);
			propPricePercentageLayout.setVisibility(View.GONE);
			
			String imgUrl =  entry.getPhotoUrl() + "&width=" + ProjectUtil.screenWidth / 2 + "&quality=0.5";
			
			Log.i("Image Download", imgUrl);
			
			// Unlike saved properties, this request keeps Glide's default disk caching and applies
			// a crop anchored on the listing's photo anchor.
			ImageLoadOptions imgOpts = ProjectUtil.createAnchoredCrop(activity, entry.getPhotoAnchor());
			Glide.with(activity)
						.load(imgUrl)		
						.apply(imgOpts)
						.placeholder(Drawables.no_photo)							
						.listener(new RequestListener<Drawable>(){
							@Override
							public boolean onLoadFailed(@Nullable GlideException e,
									Object model,
									Target<Drawable> target,
									boolean isFirstResource) {
										itemView.findViewById(Ids.progressBarLayout).setVisibility(View.GONE);
										return false;
							}

							@Override
							public boolean onResourceReady(Drawable resource,
												Object model,
												Target<Drawable> target,
												DataSource dataSource,
												boolean isFirstResource) {
								itemView.findViewById(Ids.progressBarLayout).setVisibility(View.GONE);
								return false;
							}						
							
						})
						.into(entryPhoto);
			//note: openHouse, newListing, priceChange indicators are part of indicator section, so handle separately in code.
			DisplayAttributes displayAttr = entry.getDisplayAttributes();
			// Without display attributes, every stat below is null, so it falls back to "--" or is
			// hidden.
			String price = displayAttr != null ? displayAttr.getDisplayPrice() : null;
			String beds = displayAttr != null ? displayAttr.getBeds() : null;
			String baths = displayAttr != null ? displayAttr.getBaths() : null;
			String sqft = displayAttr != null ? displayAttr.getSqft() : null;
			String lotSize = displayAttr != null ? displayAttr.getAcres() : null;
			String status = displayAttr != null ? displayAttr.getListingstatus() : null;
			ListingId listingId = displayAttr != null ? displayAttr.getListingid() : null;
			
			String distance = entry.getDistance();
			String street = entry.getStreet();
			String cityState = entry.getCity() != null && entry.getState() != null ? entry.getCity() + ", " + entry.getState() : null;
			String mlsId = null;
			// The listing id text is built as "label value " with a trailing space. For example,
			// label "MLS#" and value "12345" give "MLS# 12345 ".
			if(listingId != null){
				mlsId = listingId.getLabel() + " " + listingId.getValue() + " " ;				
			}
			
			if(street != null){
				propStreet.setText(street);
				propStreet.setVisibility(View.VISIBLE);
			}				
			else
				propStreet.setVisibility(View.GONE);
			
			if(cityState != null){
				propCityState.setText(cityState);
				propCityState.setVisibility(View.VISIBLE);
			}				
			else
				propCityState.setVisibility(View.GONE);
			
			if(price != null){
				propPrice.setText(price);
				propPrice.setVisibility(View.VISIBLE);
			}				
			else
				propPrice.setVisibility(View.GONE);
			
			if(mlsId != null){
				propListingId.setText(mlsId);
				propListingId.setVisibility(View.VISIBLE);
			}
			else{
				// With no listing id, the same view shows the unit count instead. For example, 4
				// units gives "4 " followed by the units string; 0 units hides the view.
				int totalUnits = entry != null ?  entry.getUnitCount() : 0;
				if(totalUnits > 0){
					propListingId.setText(totalUnits + " " + getString(AppResources.Strings.units_str));
					propListingId.setVisibility(View.VISIBLE);
				}
				else
					propListingId.setVisibility(View.GONE);
			}
			
			if(beds != null)
				propBeds.setText(beds);
			else
				propBeds.setText("--");
			
			if(baths != null)
				propBaths.setText(baths);
			else
				propBaths.setText("--");
			
			if(sqft != null)
				propHomeSize.setText(sqft);
			else
				propHomeSize.setText("--");
			
			// Lot size gets an " ac" suffix, so "0.25" shows as "0.25 ac".
			if(lotSize != null){
				propLotSize.setText(lotSize + " ac");
				propLotSizeLayout.setVisibility(View.VISIBLE);
				
			}
			else
				propLotSizeLayout.setVisibility(View.GONE);
			
			if(status  != null){
				propStatus.setText(status);
				propStatus.setVisibility(View.VISIBLE);
			}
			else
				propStatus.setVisibility(View.GONE);
			
			
			
			// The distance row appears only for a non-empty string.
			if(distance != null && distance.length() > 0 ){
				propDistance.setText(distance);
				propDistLayout.setVisibility(View.VISIBLE);
			}
			else
				propDistLayout.setVisibility(View.GONE);
			
			
			// The courtesy section is shown for a non-empty lister name. The broker-logo check
			// after it can show the section again when a logo bitmap exists, even without a name,
			// so this order matters.
			String lister = entry.getListerName();
			if(lister != null && lister.length() > 0){
				propLister.setText(lister);						
				propCourteousyLayout.setVisibility(View.VISIBLE);
			}
			else{
				propLister.setText("");
				propCourteousyLayout.setVisibility(View.GONE);
			}
			
			
			if(entry.hasBrokerLogo()){
				Bitmap logoImg = entry.getBrokerLogo();
				if(logoImg != null){																		
				    propBRLogo.setImageBitmap(logoImg);
				    propBRLogo.setVisibility(View.VISIBLE);
				    propCourteousyLayout.setVisibility(View.VISIBLE);
				}
				else
					propBRLogo.setVisibility(View.GONE);
			}
			else
				propBRLogo.setVisibility(View.GONE);
			
			// An indicator collection that is null or empty is reduced to null, so the loop runs
			// only when there is at least one indicator.
			Indicators indicators = entry.getIndicators();
			Collection<Indicator> eachIndicator = indicators != null ? indicators.getIndicators() : null;
			eachIndicator = eachIndicator != null && eachIndicator.size() > 0 ?  eachIndicator : null;
			if(eachIndicator != null  && eachIndicator.size() > 0){
				// Indicator types are matched ignoring case. "NL" shows the new-listing badge,
				// "PR" shows the price change, and "OH" shows the open house text; any other type
				// is ignored. Each one re-shows a section hidden near the top of this method.
				for(Indicator indEntry : eachIndicator){
					String  type = indEntry.getType();
					if("NL".equalsIgnoreCase(type)){
						newListingText.setText(indEntry.getMessage());
						newListingText.setVisibility(View.VISIBLE);
					}
					else if("PR".equalsIgnoreCase(type)){
						propPricePercentageLayout.setVisibility(View.VISIBLE);
						PriceChange pchange = indEntry.getPchange();
						
						pchange.getPreviousPrice();
						
						// The percentage is shown with a "%" appended, so "3.5" becomes "3.5%".
						// The arrow points down only for direction "D"; every other direction
						// shows the up arrow.
						propPricePercentage.setText(pchange.getPercentChange() + "%");
												
						ImageView priceArrow = (ImageView)propPricePercentageLayout.findViewById(Ids.priceChangeIndicatorImage);
						int idsImg = ("D".equalsIgnoreCase(pchange.getChangeDirection())) ? Drawables.price_down : Drawables.price_up;
						priceArrow.setImageResource(idsImg);
						propPricePercentageLayout.invalidate();
					}
					else if("OH".equalsIgnoreCase(type)){
						openHouseText.setText(indEntry.getMessage());
						openHouseLayout.setVisibility(View.VISIBLE);
					}
				}
			}
			
		
			container.addView(itemView); 
		    return itemView;
		}
	}
	
	/**
	 * Create the content for the tab header - single tab.
	 */
	private View createTabHeader(String label){
		
		View layout = View.inflate(this, LayoutIds.home_screen_9_tab_headding, null);
		TextView title = (TextView)layout.findViewById(Ids.title);		
		title.setText(label);
		return layout;
	}

	/**
	 * Builds the three tabs. Their tags "closest", "savedProp" and "savedSearch" are the ids that
	 * onTabSelected and loadSavedTab match on. setup() must run before addTab for
	 * a TabHost found by id.
	 */
	private void setupTabs() {				
		// The tag strings below are what the tab-change listener passes to onTabSelected. The
		// "closest" tab is index 0, which setCurrentTab(0) selects.
		TabHost tabHost = (TabHost)findViewById(AppResources.Ids.listingDisplayTabs);
		tabHost.setup();
		String titleText = HomeScreen9.this.getString(AppResources.Strings.closest_prop_str);		
		String savedPropStr = getString(AppResources.Strings.saved_prop_str);
		String saveSearchStr = getString(AppResources.Strings.saved_sear_str);
		
		
		TabHost.TabSpec spec = tabHost.newTabSpec("closest");
		 spec.setContent(Ids.closest);
		 spec.setIndicator(createTabHeader(titleText));
		tabHost.addTab(spec);
	 
		TabHost.TabSpec spec3 = tabHost.newTabSpec("savedProp");
		spec3.setContent(Ids.savedProperties);
		spec3.setIndicator(createTabHeader(savedPropStr));
		tabHost.addTab(spec3);
		
		TabHost.TabSpec spec6 = tabHost.newTabSpec("savedSearch");
		spec6.setContent(Ids.savedSearches);
		spec6.setIndicator(createTabHeader(saveSearchStr));
		tabHost.addTab(spec6);
		
		// On every tab change, auto-scroll is stopped before the tabs are restyled and the saved
		// tab's data is loaded. Switching back to "closest" does not restart the scroll; only
		// showListings does.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			@Override
		    public void onTabChanged(String tabId) {		
		       stopAutoScroll();
		       updateTabStyles(tabHost);
		       onTabSelected(tabId);
			}
		});		
		// updateTabStyles is also called directly, so the initial selection is styled without
		// relying on the change listener firing.
		tabHost.setCurrentTab(0);
		updateTabStyles(tabHost);
			
	}

	// Stops the automatic scrolling of the listings gallery.
	private void stopAutoScroll(){
		if(scrollTimer != null){
			scrollTimer.cancel();
			scrollTimer = null;
		}
	}
	
	/**
	 * Synchronized with showSavedSearches because both read and write the shared loadTask.
	 * Clearing pendingTab marks the tab as handled, so onResume will not load it again.
	 */
	private synchronized void showSavedProperties(){
		pendingTab = null;
		View savedPropertyScreen = findViewById(Ids.savedProperties);												
		// A new fetch is built only when nothing is cached and no task of either tab is pending.
		// Otherwise the view is redrawn from the cache, which can show the empty state while the
		// other tab's fetch runs.
		if(savedPropertyResponse == null && loadTask == null){
			loadTask = new SearchBase(HomeScreen9.this, 2, "", false){
			
				@Override
				protected void performSearch() {
					// Clearing loadTask after the view is updated lets the next request from
					// either tab build its own task.
					updateSavedPropertiesView(savedPropertyScreen);	
					loadTask = null;
				}
				
				@Override
				protected void performLoad(){
					// A null reply leaves the cache null, so the view shows the empty state and
					// the next visit fetches again. Otherwise the response body is parsed with
					// Gson, and its value list is stored on the same JsonResponse tagged with type
					// 2.
					ResponseHolder response = service.getSavedProperties();
					if(response != null){
						savedPropertyResponse = response.getJsonResponse();
						SavedPropertyResponse obj = new Gson().fromJson(savedPropertyResponse.getResponse(), SavedPropertyResponse.class);
						savedPropertyResponse.setSavedProperties(obj.getValue());
						savedPropertyResponse.setResponseType(2);
					}
				}
			};
		}
		
		// The spinner is shown only when a fetch actually starts; in every other case the view is
		// drawn at once from what is cached.
		if(loadTask != null && !loadTask.isRunning()){
			loadTask.start();	
			savedPropertyScreen.findViewById(Ids.progressBarSpinner).setVisibility(View.VISIBLE);				
		}
		else
			updateSavedPropertiesView(savedPropertyScreen);			
	}	
	
	
	private synchronized void showSavedSearches(){																														
		pendingTab = null;
		View savedSearchScreen = findViewById(Ids.savedSearches);
		if(savedSearchResponse == null && loadTask == null){
			loadTask = new SearchBase(HomeScreen9.this, 2, "", false){
			
				@Override
				protected void performSearch() {
					updateSavedSearchesView(savedSearchScreen);
					loadTask = null;
				}
				
				@Override
				protected void performLoad(){			
					// Same flow as the saved properties. The parsed list is stored on the reply,
					// which is tagged with type 1.
					ResponseHolder response = service.getSavedFavorites(1);
					if(response != null){
						savedSearchResponse = response.getJsonResponse();
						SavedSearchResponse obj = new Gson().fromJson(savedSearchResponse.getResponse(), SavedSearchResponse.class);
						savedSearchResponse.setSavedSearches(obj.getValue());
						savedSearchResponse.setResponseType(1);
					}
				}
			};
		}
		
		if(loadTask != null && !loadTask.isRunning()){
			loadTask.start();	
			savedSearchScreen.findViewById(Ids.progressBarSpinner).setVisibility(View.VISIBLE);				
		}
		else								
			updateSavedSearchesView(savedSearchScreen);		
	}
	
	/**
	 * A non-empty list fills the gallery. A null reply or an empty list hides the spinner, makes
	 * the pager INVISIBLE and shows the no-saved-searches image.
	 */
	private void updateSavedSearchesView(View tabScreen) {
		List<SavedSearch> searches =  savedSearchResponse != null ? savedSearchResponse.getSavedSearches() : null;
		if(searches != null && searches.size() > 0){
			
			showSavedSearches(searches);
		}							
		else{													
			tabScreen.findViewById(Ids.progressBarSpinner).setVisibility(View.GONE);
			tabScreen.findViewById(Ids.propGallery).setVisibility(View.INVISIBLE);
			ImageView noListings = (ImageView)tabScreen.findViewById(Ids.background_image_view);
			noListings.setVisibility(View.VISIBLE);
			noListings.setImageResource(Drawables.home_nosave_searches);
		}
	}
	
	/**
	 * Same empty-state rule as saved searches, but with the no-saved-listings image.
	 */
	private void updateSavedPropertiesView(View tabScreen){
		List<SavedProperty> favorites = savedPropertyResponse != null ? savedPropertyResponse.getSavedProperties() : null;
		if(favorites != null && favorites.size() > 0){
			
			showSavedProperties(favorites);
		}
		else{													
			tabScreen.findViewById(Ids.progressBarSpinner).setVisibility(View.GONE);
			tabScreen.findViewById(Ids.propGallery).setVisibility(View.INVISIBLE);
			ImageView noListings = (ImageView)tabScreen.findViewById(Ids.background_image_view);
			noListings.setVisibility(View.VISIBLE);
			noListings.setImageResource(Drawables.home_nosave_listings);
		}
	}
	
	private void runSavedSearch(SavedSearch proSearch){
				
		// Service parameters are cleared before the saved query string is set, so criteria from an
		// earlier search do not carry over. The search opens in the view stored under the
		// preference "default_view_new".
		service.clearParams();
		service.setSavedSearchName(proSearch.getQueryString());
		ProjectUtil.startSearch(this, 1, 7, ProjectUtil.getPrefInt(this, "default_view_new"));		
	}
		
	  /**
	   * Schedules the gallery to advance every 3000 ms after initialDelay, and only when no timer
	   * exists yet. The Timer runs its task on its own thread, so the page change is posted with
	   * runOnUiThread because ViewPager must be changed on the main thread.
	   */
	  private void startAutoScroll(int initialDelay){    	  
    	  Logger.log("Start scrolling images:");
    	  
    	  // Moves the listings gallery one page forward, wrapping to the first page.
    	  TimerTask scrollPhotos = new TimerTask(){
    		  @Override
    		  public void run() {			
    			  runOnUiThread(new Runnable(){
    				  @Override
    				  public void run() {
    					  int numPages = pagerAdapter.getCount();
    					  int curPos = galleryPager.getCurrentItem();
    					  // The page wraps after the last one: with 5 pages, page 4 goes to 0 and
    					  // page 2 goes to 3. With 0 pages the computed position is 0.
    					  int newPos = curPos + 1 < numPages ? curPos + 1 : 0;
    					  galleryPager.setCurrentItem(newPos);   		            
    				  }
    			  });
    		  }
    	  };
    	  
    	  if(scrollTimer == null){
    		  scrollTimer = new Timer();
    		  scrollTimer.scheduleAtFixedRate(scrollPhotos,initialDelay, 3000);
    	  }
      }
	
	/**
	 * The search object is handed over through the ValueStore singleton under the key
	 * "savesearch". The "chacheParam" extra tells the editor which key to read. The service's
	 * application type is set from the search first.
	 */
	private void openSavedSearchEditor(SavedSearch search){
		search.getName();
		service.setApplicationType(search.getApplicationType());
		ValueStore.getInstance().put("savesearch", search);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("chacheParam", "savesearch");		
		ProjectUtil.startActivityWithMap(this, "EditSaveSearch", map, false);
	}
	
	/**
	 * Same hand-over as the search editor, but under the key "saveprop".
	 */
	private void openSavedPropertyEditor(SavedProperty entry){
		ValueStore.getInstance().put("saveprop", entry);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("chacheParam", "saveprop");		
		ProjectUtil.startActivityWithMap(this, "EditSaveProperty", map, false);			
		
	}

	/**
	 * Deletes at once on a task without asking first. performLoad deletes by id and clears the
	 * cache, and performSearch shows the returned text in a dialog. Dismissing the dialog resets
	 * the tab to its loading look and calls showSavedSearches, which fetches again unless another
	 * load is pending.
	 */
	private void confirmDeleteSearch(SavedSearch entry){
		View savedSearchScreen = findViewById(Ids.savedSearches);
		SearchBase task = new SearchBase(this, 1, getString(AppResources.Strings.delete_str)) {
			
			String result = null;
			
			@Override
			protected void performSearch() {
				ProjectUtil.showErrorDialog(result, HomeScreen9.this, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();															
									savedSearchScreen.findViewById(Ids.background_image_view).setVisibility(View.VISIBLE);
									savedSearchScreen.findViewById(Ids.propGallery).setVisibility(View.INVISIBLE);
									savedSearchScreen.findViewById(Ids.progressBarSpinner).setVisibility(View.VISIBLE);
									showSavedSearches();
								}
						});
				
			}
			
			@Override
			protected void performLoad() {
				
				result = service.deleteSavedSearch(entry.getId());
				savedSearchResponse = null;
			}
		}; 
		
		
		task.start();
	}
	
	/**
	 * Same flow as confirmDeleteSearch, but for a saved property and the saved-properties tab.
	 */
	private void confirmDeleteProperty(SavedProperty entry){
		
		
		View savedPropertyScreen = findViewById(Ids.savedProperties);		
		
		SearchBase task = new SearchBase(this, 1, getString(AppResources.Strings.delete_str)) {
			
			String result = null;
			
			@Override
			protected void performSearch() {
				ProjectUtil.showErrorDialog(result, HomeScreen9.this, 
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int id) {
																dialog.cancel();															
																savedPropertyScreen.findViewById(Ids.background_image_view).setVisibility(View.VISIBLE);
																savedPropertyScreen.findViewById(Ids.propGallery).setVisibility(View.INVISIBLE);
																savedPropertyScreen.findViewById(Ids.progressBarSpinner).setVisibility(View.VISIBLE);
																showSavedProperties();
										                    }
														});
			}
			
			@Override
			protected void performLoad() {
				
				result = service.deleteSavedProperty(entry.getId());
				savedPropertyResponse = null;
			}
		}; 
		
		
		task.start();
	}	
	
	/**
	 * The entry comes from the tag of the tapped view's parent, which bindSearchView sets. A null
	 * view or tag does nothing, and a tag of another type throws ClassCastException.
	 */
	public void deleteSearch(View view){		
		if(view != null){
			Object tagObj = ((View)view.getParent()).getTag();
			SavedSearch entry = tagObj != null ? (SavedSearch)tagObj : null;
			if(entry != null)
				confirmDeleteSearch(entry);
		}			
	}
	
	/**
	 * Same parent-tag lookup as deleteSearch, but it opens the editor instead of deleting.
	 */
	public void editSavedSearch(View view){		
		if(view != null){
			Object tagObj = ((View)view.getParent()).getTag();
			SavedSearch entry = tagObj != null ? (SavedSearch)tagObj : null;
			if(entry != null)
				openSavedSearchEditor(entry);
		}			
	}
	
	/**
	 * Same parent-tag lookup, but for a SavedProperty set by bindPropertyView.
	 */
	public void editSaveListing(View view){		
		if(view != null){
			Object tagObj = ((View)view.getParent()).getTag();
			SavedProperty entry = tagObj != null ? (SavedProperty)tagObj : null;
			if(entry != null)
				openSavedPropertyEditor(entry);
		}			
	}
	
	/**
	 * Same parent-tag lookup, but the saved property is deleted.
	 */
	public void deleteListing(View view){
		if(view != null){
			Object tagObj = ((View)view.getParent()).getTag();
			SavedProperty entry =  tagObj != null ? (SavedProperty)tagObj : null;
			if(entry != null)
				confirmDeleteProperty(entry);
		}			
	}
	
	
	/**
	 * Pages over saved searches. A null list yields zero pages, and getItem returns null for it.
	 */
	class SavedSearchAdapter extends BasePagerAdapter {
	
		private Activity activity = null;
		private List<SavedSearch> searches = null;
		private LayoutInflater inflater = null;
		
		public SavedSearchAdapter(Activity act, List<SavedSearch> searchesToshow){
			activity = act;
			searches = searchesToshow;
		}
		
		@Override
		public int getCount() {
			return searches != null ? searches.size() : 0;
		}
		public SavedSearch getItem(int pos){
			return searches != null ? searches.get(pos) : null;
		}
		
		/**
		 * Tags the view with its entry so the edit and delete handlers can find it. The summary
		 * text is always blank but visible. The filters line and its title2 label are shown or
		 * hidden together, depending on whether a description exists.
		 */
		public void bindSearchView(View searchView, SavedSearch entry){
			
			searchView.setTag(entry);
			TextView nameView = (TextView)searchView.findViewById(Ids.searchName);
			TextView filtersView = (TextView)searchView.findViewById(Ids.searchFilters);
			TextView summaryView = (TextView)searchView.findViewById(Ids.searchSummary);
			
					
			String title = entry.getName();
			String description = entry.getDescription();
			if(title != null){
				nameView.setText(title);
				nameView.setVisibility(View.VISIBLE);
			}				
			else
				nameView.setVisibility(View.GONE);
			
			summaryView.setText("");
			summaryView.setVisibility(View.VISIBLE);
			
			if(description != null){
				filtersView.setText(description);
				filtersView.setVisibility(View.VISIBLE);
				searchView.findViewById(Ids.title2).setVisibility(View.VISIBLE);
			}
			else{
				filtersView.setVisibility(View.GONE);
				searchView.findViewById(Ids.title2).setVisibility(View.GONE);
			}
			
			if(!"true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATIONS_ENABLED")))
				searchView.findViewById(Ids.editNotification).setVisibility(View.GONE);
			else{
				ImageView editIndicator = ((ImageView)searchView.findViewById(Ids.editNotification)); 
				int imageId = entry.getActive() ? Drawables.notify : Drawables.notify_off;
				editIndicator.setImageResource(imageId);
				editIndicator.setVisibility(View.VISIBLE);
			}
			
			
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			
			if(inflater == null)
				inflater = (LayoutInflater) activity.getSystemService("layout_inflater");			
			View itemView = inflater.inflate(LayoutIds.home_saved_searches_item, container, false);
			itemView.setOnClickListener(savedSearchClickListener);
			SavedSearch entry = searches.get(position);
			bindSearchView(itemView, entry);
			container.addView(itemView); 
		    return itemView;
		}

		
	}
	
	/**
	 * Shared page handling for the three adapters. destroyItem casts each page to RelativeLayout,
	 * so each item layout's root must be a RelativeLayout. isViewFromObject uses identity because
	 * instantiateItem returns the page view itself.
	 */
	abstract class BasePagerAdapter extends PagerAdapter {
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((RelativeLayout) object);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
	
	/**
	 * Builds a new adapter on each call, so the pager starts again at the first saved search. The
	 * spinner and the empty-state image are hidden. The overload without arguments decides whether
	 * to fetch.
	 */
	private void showSavedSearches(List<SavedSearch> searches){
		
		View savedSearchScreen = findViewById(Ids.savedSearches);
		ViewPager galleryPager = (ViewPager)savedSearchScreen.findViewById(Ids.propGallery);		
		SavedSearchAdapter pagerAdapter = new SavedSearchAdapter(this, searches);
		galleryPager.setAdapter(pagerAdapter);		
		
		savedSearchScreen.findViewById(Ids.propGallery).setVisibility(View.VISIBLE);
		savedSearchScreen.findViewById(Ids.progressBarSpinner).setVisibility(View.GONE);
		savedSearchScreen.findViewById(Ids.background_image_view).setVisibility(View.GONE);
	}
	
	
	/**
	 * Same as the saved-search overload, but for the saved-properties tab.
	 */
	private void showSavedProperties(List<SavedProperty> savedProperties){
		View savedPropertyScreen = findViewById(Ids.savedProperties);
		ViewPager galleryPager = (ViewPager)savedPropertyScreen.findViewById(Ids.propGallery);
		SavedPropertyAdapter pagerAdapter = new SavedPropertyAdapter(this, savedProperties);
		galleryPager.setAdapter(pagerAdapter);		
		
		savedPropertyScreen.findViewById(Ids.propGallery).setVisibility(View.VISIBLE);
		savedPropertyScreen.findViewById(Ids.progressBarSpinner).setVisibility(View.GONE);
		savedPropertyScreen.findViewById(Ids.background_image_view).setVisibility(View.GONE);
	}
	
	/**
	 * Opens one saved property in the detail screen. Its id comes from the saved entry, or from
	 * its embedded PropertyInfo when that id is null or empty.
	 */
	protected void fetchSavedProperty(SavedProperty saveProperty){
		DetailedListing item = new DetailedListing(false);		
		String listingId = saveProperty.getPropertyId();
		
		if(listingId == null || listingId.equals("")){
			PropertyInfo prop = saveProperty.getProperty();
			if(prop != null)
				listingId =	prop.getPropertyId();
					
		}
		
		item.setPropertyId(listingId);
		
		String leadParams = saveProperty.getLeadParam();
		item.setLeadParam(leadParams);
		
		SearchBase task = new SearchBase(this, 1, getString(AppResources.Strings.fetch_property)) {
			
			SimpleListing result = null;
			
			@Override
			protected void performSearch() {
				if(result != null)
					ProjectUtil.openListingDetail(HomeScreen9.this, result, 0);				
			}
			
			@Override
			protected void performLoad() {
											
				// Details are fetched in performLoad and wrapped in a one-page, one-listing
				// result. The primary photo is the first photo, or null when there are none.
				// performSearch opens the detail at index 0 only when a result was built.
				item.fetchDetails();
				result = new SimpleListing();
				result.setSearchInfo(1, 1, 7, 1);
				result.setPageCount(1);
				
				int numOfPhotos = item.getPhotoCount();
				item.setPrimaryPhoto(numOfPhotos > 0 ? item.getPhoto(0) : null);
				result.setSearchContext(item.getSearchContext());
				result.addListing(item);		
			}
		}; 
		
		task.start();
	}
	
	/**
	 * Uses the pager's current page as the selected index, not the clicked view.
	 */
	public void showDetails(View view){
		if(galleryPager != null){
			stopAutoScroll();
			int position =  galleryPager.getCurrentItem();
			onListingSelected(position);
		}
	}
	
	protected void onListingSelected(final int resultIndex){
		// The index must be below the result count; listings must be non-null, which holds because
		// the gallery only exists after listings load.
		if(resultIndex < listings.getResultCount()){
			final Listing listing = listings.getListing(resultIndex);
			
			Logger.log("Details : Selected Listing:" + listing.getListingKey());
			
			// A listing that needs details is fetched on a task first and then opened. Any other
			// listing opens at once.
			if(listing != null && listing.needsDetails()){
					SearchBase task = new SearchBase(HomeScreen9.this, 1, getString(AppResources.Strings.fetch_info)){

						@Override
						protected void performSearch() {
							openListingDetail(resultIndex, listing);
						}

						@Override
						protected void performLoad() {
							listing.fetchDetails();							
						} 						
					};
					task.start();					
			}
			else if(listing != null)
				openListingDetail(resultIndex, listing);
				
		}
	}
	
	/**
	 * Logs the analytics event, then chooses the target screen. A DetailedListing opens the detail
	 * screen over the whole result set at searchIndex. Any other listing is stored in ValueStore
	 * under "locationlist" and opened in "AdvancedUIPropertyList", with its position in the
	 * "searchpos" extra.
	 */
	public void openListingDetail(int searchIndex, Listing listing){
		
		Analytics.logEvent("01- Dynamic Interactive Window", "Selected", "Details");
		
		if((listing instanceof DetailedListing)){
			ProjectUtil.openListingDetail(HomeScreen9.this, listings, searchIndex);
		}
		else{
			ValueStore.getInstance().put("locationlist", listing);
	    	Map<String, Object> extras = new HashMap<String, Object>();
	    	extras.put("searchpos", searchIndex);
	    	extras.put("chacheParam", "locationlist");
	    	ProjectUtil.startActivityWithMap(HomeScreen9.this, "AdvancedUIPropertyList", extras, false);	
		}		
	}
	
	/**
	 * Stores the location that performLoad reads and forwards it to the side menu. A load starts
	 * only while no listings exist, so later moves do not refresh the gallery.
	 */
	@Override
	public void onLocationChanged(Location loc) {
		
		location = loc;
		
		if(sideMenu != null)
			sideMenu.onLocationChanged(loc);
		
		if(listings == null)
			loadNearbyListings();
	}
		
	/**
	 * Fills up to six buttons in row order, r1c1 to r2c3, from the start of the list. Items past
	 * the sixth are ignored. With 4 items, the last two buttons are hidden; a null list hides all
	 * six.
	 */
	private void bindGridMenu(List<MenuItem> menuList){
		int themeColor = branding.getThemeColor();
		int backGroundColor = themeColor;
		View gridContainer = findViewById(Ids.gridMenuLayout);
		gridContainer.setBackgroundColor(backGroundColor);
		
		View button1 = findViewById(Ids.r1c1);
		View button2 = findViewById(Ids.r1c2);
		View button3 = findViewById(Ids.r1c3);
		View button4 = findViewById(Ids.r2c1);
		View button5 = findViewById(Ids.r2c2);
		View button6 = findViewById(Ids.r2c3);
		
		
		int itemCount = menuList != null ? menuList.size() : 0;
		int itemIndex = 0;
		
		MenuItem item1  = itemIndex < itemCount ? menuList.get(itemIndex++) : null;
		MenuItem item2  = itemIndex < itemCount ? menuList.get(itemIndex++) : null;
		MenuItem item3  = itemIndex < itemCount ? menuList.get(itemIndex++) : null;
		MenuItem item4  = itemIndex < itemCount ? menuList.get(itemIndex++) : null;
		MenuItem item5  = itemIndex < itemCount ? menuList.get(itemIndex++) : null;
		MenuItem item6  = itemIndex < itemCount ? menuList.get(itemIndex++) : null;
													
		bindMenuItem(button1, item1);
		bindMenuItem(button2, item2);
		bindMenuItem(button3, item3);
		bindMenuItem(button4, item4);
		bindMenuItem(button5, item5);
		bindMenuItem(button6, item6);
				
	}
	
	/**
	 * A missing item makes the button INVISIBLE, not GONE, so the grid keeps its cell spacing.
	 */
	private void bindMenuItem(View menuButton, MenuItem item ){
		
		if(item == null){
			menuButton.setVisibility(View.INVISIBLE);
			return;
		}
					
		menuButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {				
				String name = item.getName();
				Analytics.logEvent("01-Grid Menu", "Menu Items", name);
				Logger.log("Menu Icon:" + name + " pressed.");
				openMenuItem(item, name);						
			}
		});
		
		ImageView menuImageView = ((ImageView)menuButton.findViewById(Ids.menuImage));
		// Icons are square at a quarter of the screen width: 1080 gives 270 by 270.
		int width = ProjectUtil.screenWidth / 4;
		menuImageView.getLayoutParams().width = width;
		menuImageView.getLayoutParams().height = width;
		
		menuImageView.setContentDescription(item.getName());
		IconImage menuIcon = item.getIcon();
		String imageURL = menuIcon != null ? menuIcon.getImageURL() : null;
		
		// The icon's last-modified value is added as "t", so a changed icon gets a new URL and is
		// not served from an older cache entry.
		if(imageURL != null)
			imageURL = imageURL + "&height=" + width + "&width=" + width + "&t=" + menuIcon.getLastModifed();
		
		Log.i("Image Download", "" + imageURL);
		
		if(imageURL != null){
			imageLoader.load(imageURL)			
			.listener(new RequestListener<Drawable>(){
				@Override
				public boolean onLoadFailed(@Nullable GlideException e,
						Object model,
						Target<Drawable> target,
						boolean isFirstResource) {
					menuButton.findViewById(Ids.progressBarLayout).setVisibility(View.GONE);
					return false;
				}

				@Override
				public boolean onResourceReady(Drawable resource,
									Object model,
									Target<Drawable> target,
									DataSource dataSource,
									boolean isFirstResource) {
					menuButton.findViewById(Ids.progressBarLayout).setVisibility(View.GONE);
					return false;
				}
			})
			.into(menuImageView);
			menuButton.setVisibility(View.VISIBLE);
		}
		else
			menuButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * The view's tag must be a MenuItem; any other tag throws ClassCastException.
	 */
	public void handleAction(View view){
		onMenuItemClicked((MenuItem) view.getTag());
	}
	
	public void openMenu(View view){
		if(sideMenu != null)
			sideMenu.openMenu(view);
	}
	
	public void closeMenu(View view){
		if(sideMenu != null)
			sideMenu.closeMenu(view);
	}
	
	public void onContact(View view){
		if(sideMenu != null)
			sideMenu.onContact(view);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 250 carries an address pick. A suggestion's display text takes priority
		// over the typed input. If the field is an EditText and some text results, the field is
		// filled and the search is submitted. A non-OK result for this code does nothing.
		if(requestCode == 250){			
			if(resultCode == RESULT_OK){
				
				address =  (Address) data.getParcelableExtra("suggestion_address");
				String fullAddress = data.getStringExtra("input_address");
				
				View searchBar = findViewById(Ids.searchBarLayout);
				View addressField = searchBar.findViewById(Ids.addressField);
				if(addressField != null && addressField instanceof EditText){
					if(address != null)
						fullAddress = address.getDisplayText();
					
					if(fullAddress != null){
						((EditText)addressField).setText(fullAddress);
						onSearchSubmitted();
					}
				}
			}
		}	
		else{
			super.onActivityResult(requestCode, resultCode, data);
		}			
	}
	
	@Override
	public void onBackPressed() {
		// The side menu gets the first chance to consume Back, for example to close itself; only
		// otherwise does the activity handle it.
		if(sideMenu != null && sideMenu.handleBackPressed())
			return;
				
		super.onBackPressed();
	}

	private void onTabSelected(String tabId){
		// Only the two saved tabs need work here. The check compares DataProvider.sessionId with
		// the authenticated session ignoring case, so sessionId must be non-null.
		if("savedProp".equalsIgnoreCase(tabId) || "savedSearch".equalsIgnoreCase(tabId)){
			
			ProjectUtil.hasAuthenticatedFavorites(SearchApi.peekInstance().getLastResponse());
			if(!DataProvider.sessionId.equalsIgnoreCase(DataProvider.authenticatedSession)){
				// Confirming opens login and remembers the tab, so onResume loads it once the
				// session matches.
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
																		@Override
																		public void onClick(DialogInterface dialog, int id) {
																			dialog.cancel();																			
																			ProjectUtil.startActivityWithMap(HomeScreen9.this, "ProAuthenticate", null, false);	
																			pendingTab  = tabId;
																			}
																	}; 
				// Declining leaves the tab on a login placeholder image instead of data.
				DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();	
						
						int imgId = 0;
						View view = null;
						if("savedProp".equalsIgnoreCase(tabId)){
							view = findViewById(Ids.savedProperties);
							imgId = Drawables.home_nosave_listings_login;																
						}
						else if("savedSearch".equalsIgnoreCase(tabId)){
							view = findViewById(Ids.savedSearches);
							imgId = Drawables.home_nosave_searches_login;
						}
						view.findViewById(Ids.progressBarSpinner).setVisibility(View.GONE);
						view.findViewById(Ids.propGallery).setVisibility(View.INVISIBLE);
						ImageView noListings = (ImageView)view.findViewById(Ids.background_image_view);
						noListings.setVisibility(View.VISIBLE);
						noListings.setImageResource(imgId);						
						
	                }
				};
				ProjectUtil.showConfirmAlert(getString(AppResources.Strings.login_to_view), getString(AppResources.Strings.message_str), this, positiveListener, negativeListener);
			}
			else
				loadSavedTab(tabId);
		}
	}
	
	/**
	 * Tags are matched ignoring case; any other tag does nothing.
	 */
	private void loadSavedTab(String mainType){
		if("savedProp".equalsIgnoreCase(mainType))
			showSavedProperties();														
		else if("savedSearch".equalsIgnoreCase(mainType))
			showSavedSearches();	
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// The pager is looked up again, and the listing state decides the path. With no listings,
		// a load starts. With zero results, the placeholder is shown and the spinner hidden.
		// Otherwise the gallery is rebuilt, which also restarts the auto-scroll stopped in
		// onPause.
		galleryPager =  (ViewPager)findViewById(Ids.propGallery);
		
		if(listings == null)
			loadNearbyListings();
		else if(listings.getResultCount() < 1){
			findViewById(Ids.closest).findViewById(Ids.background_image_view).setBackgroundResource(Drawables.home_listings_placeholder);
			findViewById(Ids.progressBarSpinner).setVisibility(View.GONE);
		}
		else if(galleryPager != null)
			showListings(listings);
		
		// When the preference flag is set, both caches are dropped so the next tab visit fetches
		// again. The flag itself is not reset here.
		if(ProjectUtil.getPrefBoolean(getApplication(), "fav_updated_flag")){
			savedSearchResponse = null;
			savedPropertyResponse = null;			
		}
		
		//for unauthenticated calls, re-fetch after login.
		if(pendingTab != null && DataProvider.sessionId.equalsIgnoreCase(DataProvider.authenticatedSession)){
			loadSavedTab(pendingTab);			
		}
	}



	@Override
	public void onPause() {
		// Cancelling the timer stops page changes while the activity is not visible; onResume
		// restarts it through showListings.
		super.onPause();
		stopAutoScroll();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Must run before buildScreen uses sideMenu. It receives the current location, which may still
	 * be null; later fixes reach it through onLocationChanged.
	 */
	private void createAddons(){
		sideMenu = new AddonsManager(this, service, location);
		addonsController = new AddonsController(this, service, formParams, this);		
	}
	
	public void buildScreen() {
		// The layout must be set first so every later findViewById call finds its views. The
		// screen area and the left drawer share one color, tinted through ProjectUtil.applyAlpha.
		setContentView(LayoutIds.home_layout_9);
		int screenCAreColor = ProjectUtil.applyAlpha(branding.getBackgroundColor(),34);
		ProjectUtil.applyAlpha(branding.getMenuBarColor(),221);

		View screenArea = findViewById(Ids.screenArea);
		screenArea.setBackgroundColor(screenCAreColor);
		View container = findViewById(Ids.leftDrawerScreen);
		container.setBackgroundColor(screenCAreColor);

		initHeader();
		ProjectUtil.bindAgentBar(findViewById(Ids.broker_bar_ref), this, SearchApi.getBranding(), 
				new OnClickListener(){
				@Override
				public void onClick(View v) {
					ProjectUtil.openBrandingLink(HomeScreen9.this, branding, null, "etype=I");
				}
		});
		
		createAddons();
		// Segment "2" of the main menu feeds the side menu and segment "1" feeds the grid. Without
		// a last response both lists are null, which leaves the grid empty. Tabs are set up last,
		// once the rest of the layout is bound.
		Response response = service.getLastResponse();
		Menu mainMenuXml = response != null ? response.getMainMenu().getMenu() : null;
		List<MenuItem> rightSideMenu = mainMenuXml != null ? mainMenuXml.getMenuItemsBySegment("2") : null;
		List<MenuItem> menuList = mainMenuXml != null ? mainMenuXml.getMenuItemsBySegment("1") : null;		
		sideMenu.setMenuItems(rightSideMenu);
		sideMenu.initMenu();
		addonsController.init();		
		bindGridMenu(menuList);
		setupTabs();	
	}


	
	/**
	 * Colors the header, loads its image, and makes a tap on the header open the side menu's
	 * contact action through onContact.
	 */
	protected void initHeader(){
		ViewGroup header = ((ViewGroup)findViewById(Ids.homeHeader));
		header.setBackgroundColor(branding.getHeaderColor());
		
		loadHeaderImage(header);
		header.setOnClickListener(new OnClickListener() {
										public void onClick(View v) {
											onContact(v);
										}
									});
	}
	
}
