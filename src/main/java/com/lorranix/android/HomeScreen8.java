/*
 * Builds the home screen: once the home data is ready, onHomeReady calls buildHomeScreen. That
 * themes the header, creates the side menu and fills the icon grid from menu segment "1" of the
 * service's last response, while segment "2" goes to the side menu. Gallery listings are loaded in
 * the background by a SearchBase task, started from onResume or from the first location update,
 * and shown in a ViewPager through the inner ListingPagerAdapter. A Timer turns the gallery page
 * on the UI thread until the user touches the pager, the activity pauses or details are opened.
 * The listings field is shared state: its source config can replace branding for header theming,
 * and openListing and openDetails read its children by gallery position.
 */
package com.lorranix.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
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
import com.bumptech.glide.load.engine.GlideException;
import com.lorranix.android.addons.AddonsManager;
import com.lorranix.android.listing.DetailedListing;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.listing.SimpleListing;
import com.lorranix.android.model.AppConfig2;
import com.lorranix.android.model.DataProvider;
import com.lorranix.android.model.SearchApi;
import com.lorranix.android.model.SelectionGroupList;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.resources.AppResources.Drawables;
import com.lorranix.android.resources.AppResources.Ids;
import com.lorranix.android.resources.AppResources.LayoutIds;
import com.lorranix.android.resources.AppResources.Strings;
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
 * <p>
 * The home screen activity of the application. Shows a gallery of listings that scrolls
 * automatically, the grid of menu items and the side menu.
 * </p>
 */
public class HomeScreen8 extends AppActivity {

    /**
     * Shared by the gallery, the background task and openListing. It stays null until a load runs
     * with a known location, and each later load fetches the next page into this same object.
     */
    SimpleListing listings = null;

    /**
     * Non-null only while auto scroll is scheduled. startAutoScroll checks it so at most one timer
     * exists, and stopAutoScroll resets it to null so a later start can create a new one.
     */
    Timer scrollTimer = null;

    // background process
    SearchBase searchTask = null;

    private SelectionGroupList appConfig = null;

    /**
     * Looked up lazily in showListings and again in every onResume, because setContentView in
     * buildHomeScreen replaces the views.
     */
    private ViewPager galleryPager = null;

    /**
     * Null until buildHomeScreen runs createSideMenu, which is why every method that delegates to
     * it checks for null first.
     */
    AddonsManager sideMenu = null;
    /**
     * Replaced by a new adapter on each showListings call; the scroll task reads its page count to
     * know where to wrap.
     */
    protected PagerAdapter pagerAdapter;


    /**
     * Wires one grid cell to a menu item: a click records an analytics event and opens the item,
     * and the icon is sized to a square a quarter of the screen width and loaded with Glide. A
     * null item, or an item without an icon URL, leaves the cell INVISIBLE rather than GONE, so it
     * still keeps its space in the layout.
     */
    private void bindMenuItem(final View menuItem, final MenuItem item) {
        if (item != null) {
            menuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String title = item.getName();
                    Analytics.trackEvent("01-Grid Menu", "Menu Items", title);

                    Logger.log("Menu Icon:" + title + " pressed.");
                    openMenuItem(item, title);
                }

            });

            ImageView menuImage = (ImageView) menuItem.findViewById(Ids.menuImage);
            // Example: on a 1080 pixel wide screen each icon is 270 by 270 pixels, and the same
            // value is sent as the height and width query parameters of the icon URL.
            int imageDia = ProjectUtil.screenWidth / 4;
            menuImage.getLayoutParams().width = imageDia;
            menuImage.getLayoutParams().height = imageDia;

            menuImage.setContentDescription(item.getName());

            // The spinner is shown before the request and hidden by both listener callbacks, so it
            // goes away whether the image loads or fails.
            menuItem.findViewById(Ids.progressBarLayout).setVisibility(View.VISIBLE);

            IconImage icon = item.getIcon();
            String iconUrl = icon != null ? icon.getImageURL() : null;
            if (iconUrl != null) {
                // Adding the last modified value makes the URL differ whenever the icon changes,
                // so Glide does not reuse an image cached under the old URL.
                iconUrl += "&height=" + imageDia + "&width=" + imageDia + "&t=" + icon.getLastModifed();
            }
            Log.i("Image Download", "" + iconUrl);
            if (iconUrl != null) {
                imageLoader.load(iconUrl)
                        .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                            @Override
                            public boolean onResourceReady(Drawable d, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                menuItem.findViewById(Ids.progressBarLayout).setVisibility(View.GONE);
                                // Returning false lets Glide go on and deliver the result to the
                                // ImageView itself; the listener only hides the spinner.
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                menuItem.findViewById(Ids.progressBarLayout).setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .into(menuImage);
                menuItem.setVisibility(View.VISIBLE);
            } else {
                menuItem.setVisibility(View.INVISIBLE);
            }
        } else {
            menuItem.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds a fresh adapter for the result while keeping the page the user was on. It then
     * re-themes the header, schedules auto scroll after 5000 ms and stops the scrolling on the
     * first touch.
     */
    private void showListings(SimpleListing result) {
        if (galleryPager == null) {
            galleryPager = (ViewPager) findViewById(Ids.propGallery);
        }
        // Read before the new adapter is set, because a ViewPager given a new adapter starts again
        // at page zero; a position of zero needs no restore.
        int nextPos = 0;
        if (galleryPager != null) {
            nextPos = galleryPager.getCurrentItem();
        }

        // A new adapter on each call lets the pager pick up the pages added by the latest load.
        pagerAdapter = new ListingPagerAdapter(this, result);

        findViewById(Ids.progressBar).setVisibility(View.GONE);
        galleryPager.setVisibility(View.VISIBLE);
        View contianer = findViewById(Ids.propGalleryLayout);
        contianer.setBackgroundResource(android.R.color.transparent);
        galleryPager.setAdapter(pagerAdapter);
        galleryPager.invalidate();
        if (nextPos > 0) {
            galleryPager.setCurrentItem(nextPos);
        }
        loadHeaderImage();
        // startAutoScroll only schedules when no timer exists, so calling this again while
        // scrolling keeps the running timer.
        startAutoScroll(5000);
        galleryPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false after stopping leaves the touch to the pager, so swiping still
                // works. Scrolling stays off until the next showListings, for example from
                // onResume.
                stopAutoScroll();
                return false;
            }
        });

    }

    /**
     * Clears the grid and inflates one cell per item; a null list just leaves the grid empty. A
     * null entry inside the list still gets a cell, which bindMenuItem makes invisible.
     */
    private void showMenuItems(List<MenuItem> items) {
        ViewGroup menuContainer = (ViewGroup) findViewById(Ids.menuItems);
        findViewById(Ids.menuItemsLayout).setBackgroundColor(Color.WHITE);
        menuContainer.removeAllViews();
        if (items == null) {
            return;
        }
        for (final MenuItem item : items) {
            View menuItem = View.inflate(this, LayoutIds.home_menu_item_v2, null);
            menuItem.findViewById(Ids.lineSeparator).setBackgroundColor(0x22000000);
            bindMenuItem(menuItem, item);
            menuContainer.addView(menuItem);
        }
    }

    /**
     * Start scroll listing images
     *
     * @param start delay before the first scroll, in milliseconds
     */
    private void startAutoScroll(final int start) {

        Logger.log("Start scrolling images:");
        TimerTask scrollTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the page change is posted to the UI
                // thread, where views must be changed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int max = pagerAdapter.getCount();
                        int nextPage = galleryPager.getCurrentItem();
                        nextPage++;
                        // Wraps to the first page after the last. With 4 pages, current item 3
                        // gives nextPage 4, which is reset to 0; with no pages, nextPage 1 is also
                        // reset to 0.
                        if (nextPage >= max) {
                            nextPage = 0;
                        }
                        galleryPager.setCurrentItem(nextPage);
                    }
                });
            }
        };
        if (scrollTimer == null) {
            scrollTimer = new Timer();
            // The first run comes after the start delay in milliseconds, then one every 3000 ms at
            // a fixed rate.
            scrollTimer.scheduleAtFixedRate(scrollTask, start, 3000L);
        }
    }

    private void createSideMenu() {
        // The location may still be null here; later fixes reach the side menu through
        // onLocationChanged.
        sideMenu = new AddonsManager(this, service, location);
    }

    /**
     * Requests the banner from the "Wedge" path under DataProvider.baseUrl for the current brand.
     * It is the full screen width wide and a tenth of getMapWidth high; for example, a map width
     * of 1000 gives a height of 100.
     */
    private void loadBannerImage() {

        AppConfig2 config = null;

        // When getSignatureAppId returns 1 and listings are loaded, the brand comes from the
        // listings' source config; otherwise the app's branding is used. applyHeaderTheme uses the
        // same rule.
        if (ProjectUtil.getSignatureAppId((Context) null) == 1) {
            if (listings != null) {
                config = listings.getSource();
            }
        }
        if (config == null) {
            config = branding;
        }
        StringBuilder bannerUrl = new StringBuilder(DataProvider.baseUrl);
        bannerUrl.append("Wedge?")
                .append("b=").append(config.getBrandId())
                .append("&width=").append(ProjectUtil.screenWidth)
                .append("&height=").append((int) (ProjectUtil.getMapWidth() * 0.1));

        ImageView bannerView = (ImageView) findViewById(Ids.topAngleImage);
        imageLoader
                .load(bannerUrl.toString())
                .into(bannerView);
        if (ProjectUtil.urlLogEnabled) {
            Log.i("URL", bannerUrl.toString());
        }

    }

    /**
     * Stop listings slide show.
     */
    private void stopAutoScroll() {
        // A cancelled Timer cannot be scheduled again, so the field is cleared to let
        // startAutoScroll create a new one.
        if (scrollTimer != null) {
            scrollTimer.cancel();
            scrollTimer = null;
        }

    }

    /**
     * Loads the listings for the gallery in the background.
     */
    private void loadNearbyListings() {

        // The task is created once and kept. Later calls start it only when isRunning is false, so
        // overlapping calls from onResume and onLocationChanged do not start a second run.
        if (searchTask == null) {
            // background task that loads the first or the next page of listings
            searchTask = new SearchBase(this, 2, "", false) {

                // Refreshes the side menu, then shows the gallery. If there is no listings object,
                // or the listings are exhausted or have no capacity, it instead hides the spinner
                // and leaves the gallery invisible.
                @Override
                protected void performSearch() {
                    if (sideMenu != null) {
                        sideMenu.refresh();
                    }
                    // The null check comes first so the other two calls are never made on a null
                    // listings.
                    if (listings == null || listings.isExhausted() || listings.getChildCapacity() < 1) {
                        findViewById(Ids.progressBar).setVisibility(View.GONE);
                        findViewById(Ids.propGallery).setVisibility(View.INVISIBLE);
                    } else {
                        showListings(listings);
                    }
                }

                @Override
                protected void performLoad() {
                    // find current page number
                    int curPage = 0;
                    // Without a location nothing is requested and listings stays null, so the next
                    // onLocationChanged starts another load.
                    if (location == null && locationProvider != null) {
                        location = locationProvider.getLastLocation();
                    }
                    if (location != null) {
                        // The first load creates the listings and asks for page 0. Each later load
                        // asks for the page after getCurrentPage into the same object, so a
                        // current page of 2 requests page 3.
                        if (listings == null) {
                            listings = new SimpleListing();
                            curPage = 0;
                        } else {
                            curPage = listings.getCurrentPage() + 1;
                        }
                        service.searchPageSize(
                                1,
                                16,
                                curPage,
                                listings,
                                resultsPerPage);

                    }

                }
            };
        }
        if (searchTask != null && !searchTask.isRunning()) {
            searchTask.start();
        }

    }



    @Override
    protected void onHomeReady() {
        // Branding must be set before buildHomeScreen, which reads its background and menu bar
        // colors.
        branding = SearchApi.getAppConfig();

        buildHomeScreen();

    }

    /**
     * Open the listing selected by the user.
     *
     * @param pos position of the listing in the gallery
     */
    protected void openListing(final int pos) {

        // Positions at or past getChildCapacity are ignored. A listing whose isEmpty is true first
        // has its children loaded by a SearchBase task showing the fetch_info message, and details
        // open when it completes; any other listing opens at once.
        if (pos < listings.getChildCapacity()) {
            final Listing listing = listings.getChild(pos);
            Logger.log("Details : Selected Listing:"
                    + listing.getFullAddress());
            if (listing != null && listing.isEmpty()) {
                new SearchBase(this, 1,
                        getString(Strings.fetch_info)) {
                    @Override
                    protected void performSearch() {
                        openDetails(pos, listing);
                    }

                    @Override
                    protected void performLoad() {
                        listing.loadChildren();
                    }
                }.start();
            } else if (listing != null) {
                openDetails(pos, listing);
            }
        }
    }

    /**
     * A DetailedListing opens the detail screen for the whole listings at the selected position.
     * Any other listing is put into ValueStore under "locationlist", and only that key (as
     * "chacheParam") and the position (as "searchpos") are passed to the AdvancedUIPropertyList
     * screen.
     */
    public void openDetails(final int selectedPosition, Listing listing){

        Analytics.trackEvent("01- Dynamic Interactive Window", "Selected", "Details");

        if (listing instanceof DetailedListing) {
            ProjectUtil.openListingDetail(HomeScreen8.this, listings, selectedPosition);
        } else {
            ValueStore.getInstance().put("locationlist",
                    listing);

            Map<String, Object> params = new HashMap<>();
            params.put("searchpos", selectedPosition);
            params.put("chacheParam", "locationlist");

            ProjectUtil.startActivityWithMap(HomeScreen8.this, "AdvancedUIPropertyList", params, false);
        }
    }


    @Override
    public void onLocationChanged(Location loc) {
        // Stored before the load starts so performLoad can use it. Only a fix that arrives while
        // listings is still null triggers a load; later location changes do not reload the
        // gallery.
        location = loc;
        if (sideMenu != null) {
            sideMenu.onLocationChanged(loc);
        }
        if (listings == null) {
            loadNearbyListings();
        }
    }


    /**
     * Colors the header with the theme color and picks icon variants that contrast with it: a
     * light theme color gets the dark menu and search icons, a dark one gets the light ones. The
     * header image comes from the branding master image, then the plain branding image, then the
     * config's header URL, with login_header shown while it loads.
     */
    protected void applyHeaderTheme(ViewGroup headerLayout) {
        if (headerLayout != null) {

            AppConfig2 config = null;

            if (ProjectUtil.getSignatureAppId((Context) null) == 1) {
                if (listings != null) {
                    config = listings.getSource();
                }
            }

            if (config == null) {
                config = branding;
            }
            // config is still null when branding is null too, and then the header is left
            // unthemed.
            if (config != null) {
                headerLayout.setBackgroundColor(config.getThemeColor());
                //Change menu button color for light color
                if (!ProjectUtil.isDarkColor(config.getThemeColor())) {
                    ((ImageView) findViewById(Ids.menu_open)).setImageResource(AppResources.Drawables.draw_indicator_v2_dark);
                    //For changing colour of search icon
                    ((ImageView) findViewById(Ids.searchIcon)).setImageResource(AppResources.Drawables.search_mirror);
                } else {
                    ((ImageView) findViewById(Ids.menu_open)).setImageResource(AppResources.Drawables.draw_indicator_v2_light);
                    //For changing colour of search icon
                    ((ImageView) findViewById(Ids.searchIcon)).setImageResource(AppResources.Drawables.search_mirror_white);
                }

                // This local shadows the activity's branding field; it holds the config's
                // BrandingInfo.
                BrandingInfo branding = config.getBrandingInfo();

                BrandInfoImage bannerImage = null;
                if (branding != null) {
                    bannerImage = branding.getMasterImage();
                }

                if (bannerImage == null && branding != null) {
                    bannerImage = branding.getImage();
                }
                ImageView headerImage = (ImageView) findViewById(Ids.headerimage);
                String imageUrl = null;
                if (bannerImage != null) {
                    // The timestamp gives the URL a new value whenever the image is modified, so a
                    // stale cached copy is not shown.
                    imageUrl = bannerImage.getImageURLWithHeightAndWidth() + "&timestamp=" + bannerImage.getLastModifed();
                }
                if (imageUrl == null) {
                    imageUrl = config.getHeaderUrl();
                }
                if (ProjectUtil.urlLogEnabled) {
                    Log.i("URL", "" + imageUrl);
                }
                imageLoader
                        .load(imageUrl)
                        .placeholder(AppResources.Drawables.login_header)
                        .into(headerImage);
            }
        }

    }

    /**
     * Does nothing until buildHomeScreen has created the side menu.
     */
    public void closeMenu(View view) {
        if (sideMenu != null) {
            sideMenu.closeMenu(view);
        }
    }

    @Override
    protected void loadHeaderImage() {

        ViewGroup header = (ViewGroup) findViewById(Ids.homeHeader);
        applyHeaderTheme(header);
        header.findViewById(Ids.searchIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdvancedSearch.resetFilters();
                List<String> filterKeys = new ArrayList<>();
                filterKeys.add(getPackageName());


                // When the config has no ADVANCED_SEARCH_SCREEN_TEMPLATE value, template "0" is
                // used.
                String defTemplate = ProjectUtil.appConfig.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
                if (defTemplate == null) {
                    defTemplate = "0";
                }

                filterKeys.add(defTemplate);

                ProjectUtil.startActivityWithCategories(HomeScreen8.this, "AdvancedSearch", null, null, filterKeys, false);
            }
        });
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               onContact(view);

            }
        });
        loadBannerImage();
    }

    /**
     * Builds the home layout, its header and the menus.
     */
    public void buildHomeScreen() {

        // Every view lookup in this class depends on this layout, so it must be set before the
        // header, side menu and grid are built.
        setContentView(LayoutIds.home_layout_8);

        // The same derived color is used for the screen area and the left drawer.
        int primaryAreaColor = ProjectUtil.applyAlpha(branding.getBackgroundColor(), 34.0f);
        ProjectUtil.applyAlpha(branding.getMenuBarColor(), 221.0f);
        findViewById(Ids.screenArea).setBackgroundColor(primaryAreaColor);

        findViewById(Ids.leftDrawerScreen).setBackgroundColor(primaryAreaColor);

        loadHeaderImage();

        createSideMenu();

        // With no last response, or no menu in it, both item lists are null: the side menu gets
        // null and the grid is only cleared.
        Response brandResponse = service.getLastResponse();
        Menu menu = brandResponse != null ? brandResponse.getMainMenu().getMenu() : null;
        List<MenuItem> menuItems2 = menu != null ? menu.getMenuItemsBySegment("2") : null;


        List<MenuItem> menuItems1 = menu != null ? menu.getMenuItemsBySegment("1") : null;

        // sideMenu is used without a null check here because createSideMenu has just run.
        sideMenu.setMenuItems(menuItems2);

        showMenuItems(menuItems1);

    }

    @Override
    public void onBackPressed() {
        // The side menu gets the back press first, and the default behaviour runs only when
        // handleBackPressed returns false. Before the menu exists the activity simply finishes.
        if (sideMenu != null) {
            if (!sideMenu.handleBackPressed()) {
                super.onBackPressed();
            }
        } else {
            finish();
        }
    }

    public void onContact(View view) {
        if (sideMenu != null) {
            sideMenu.onContact(view);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopped while paused; onResume restarts it through showListings when listings already
        // have pages.
        stopAutoScroll();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Looked up again because buildHomeScreen may have replaced the content view since the
        // last lookup.
        galleryPager = (ViewPager) findViewById(Ids.propGallery);
        // Three cases: no listings yet starts a load; listings with a capacity under 1 show the
        // placeholder background and hide the spinner; otherwise the gallery is shown again, which
        // also restarts auto scroll.
        if (listings == null) {
            loadNearbyListings();
        } else if (listings.getChildCapacity() < 1) {
            findViewById(Ids.background_image_view).setBackgroundResource(
                    Drawables.home_listings_placeholder);
            findViewById(Ids.progressBar).setVisibility(View.GONE);
        } else if (galleryPager != null) {
            showListings(listings);
        }


    }

    public void openMenu(View view) {
        if (sideMenu != null) {
            sideMenu.openMenu(view);
        }
    }

    /**
     * Stops the slide show and opens the listing shown in the gallery.
     *
     * @param view the clicked view
     */
    public void showDetails(View view) {
        // The pager position is used as the listing index, because the adapter maps each page
        // position to the child at the same position.
        if (galleryPager != null) {
            stopAutoScroll();
            int pos = galleryPager.getCurrentItem();
            openListing(pos);
        }

    }

    /**
     * The page count is the listing's child count, or 0 without data. Each page is a newly
     * inflated view that is added to the container and returned as its own key, which
     * isViewFromObject compares by identity.
     */
    class ListingPagerAdapter extends PagerAdapter {

        private Activity activity;
        private SimpleListing listingData;
        private LayoutInflater inflater;

        public ListingPagerAdapter(Activity activity,
                                   SimpleListing listingData) {
            this.activity = activity;
            this.listingData = listingData;
        }

        @Override
        public int getCount() {
            return listingData != null ? listingData.getChildCount() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((RelativeLayout) object);

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Fills a page with the street, "city, state" and display price. It loads the
            // thumbnail at half the screen width with quality 0.5, the label-based image options
            // and the no_photo placeholder.
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(LayoutIds.home_location_item_v4,
                    container, false);

            // Get data for currently selected
            Listing listing = listingData.getChild(position);

            // Example: on a 1080 pixel wide screen the photo URL asks for width=540.
            final String photoUrl = listing.getImageUrl()
                    + "&width=" + ProjectUtil.screenWidth / 2
                    + "&quality=0.5";
            Log.i("Image Download", photoUrl.toString());
            TextView street = (TextView) itemView.findViewById(Ids.street);
            TextView cityState = (TextView) itemView
                    .findViewById(Ids.cityState);

            TextView price = (TextView) itemView
                    .findViewById(Ids.price);
            final ImageView thumbnail = (ImageView) itemView
                    .findViewById(Ids.ResultThumbnail);

            TextView listingProviderIndicator = (TextView) itemView
                    .findViewById(Ids.listingProviderIndicator);
            // Hidden first so that pages without an indicator of type "WLL" (compared ignoring
            // case) never show it. If several match, the last one's message is shown.
            if (listingProviderIndicator != null) {
                listingProviderIndicator.setVisibility(View.GONE);
            }
            Indicators primaryIndicators = listing.getPrimaryIndicators();
            Collection<Indicator> indicators = primaryIndicators != null ? primaryIndicators.getIndicators() : null;
            if (indicators != null && indicators.size() > 0) {
                for (Indicator indicator : indicators) {
                    String type = indicator.getType();
                    if ("WLL".equalsIgnoreCase(type)
                            && listingProviderIndicator != null) {
                        listingProviderIndicator.setText(indicator.getMessage());
                        listingProviderIndicator.setVisibility(View.VISIBLE);
                    }
                }
            }

            street.setText(listing.getStreet());
            cityState
                    .setText(listing.getCity() + ", " + listing.getState());
            price.setText(listing.getDisplayPrice());

            ImageLoadOptions options =
                    ProjectUtil.createImageOptions(activity, listing.getLabel());

            imageLoader
                    .load(photoUrl)
                    .placeholder(Drawables.no_photo)
                    .apply(options)
                    .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable d, Object model, Target<Drawable> f1, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                            itemView.findViewById(Ids.progressBarLayout).setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> f, boolean isFirstResource) {
                            itemView.findViewById(Ids.progressBarLayout).setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(thumbnail);

            ((ViewPager) container).addView(itemView);

            // The page view itself is the key that the pager later passes to isViewFromObject and
            // destroyItem.
            return itemView;
        }
    }
}
