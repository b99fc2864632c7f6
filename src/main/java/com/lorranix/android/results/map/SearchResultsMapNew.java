/*
 * Shows a page of property search results as price-label markers on a Google map. From there the
 * user can open a listing's info bubble, draw a freehand area or re-search the visible area to run
 * new searches, load more results, pick a map type and open Street View. loadResults checks Play
 * services, sets the layout and colors and requests the map; onMapReady then wires the shared
 * bubble view and calls refreshMap, which adds markers and moves the camera. The markers list and
 * searchResults share one index, so a tapped marker is mapped back to its listing with
 * markers.indexOf. Each new search runs in a SearchBase task whose performLoad fills a result set
 * that performSearch then applies to the map.
 */
package com.lorranix.android.results.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.google.android.material.snackbar.Snackbar;
import com.lorranix.android.Logger;
import com.lorranix.android.listing.DetailedListing;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.listing.SimpleListing;
import com.lorranix.android.model.AppConfig2;
import com.lorranix.android.model.DataProvider;
import com.lorranix.android.model.SearchApi;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.results.BaseResultsActivity;
import com.lorranix.android.results.MapViewActivity;
import com.lorranix.android.search.SearchBase;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.PermissionHelper;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ValueStore;
import com.lorranix.android.widget.MapWrapperLayout;
import com.lorranix.android.widget.MarkerTouchListener;
import com.lorranix.android.xml.AppConfig;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.ListingId;
import com.lorranix.android.xml.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as both the map and the Street View panorama callback, so getMapAsync in loadResults lands
 * in onMapReady and getStreetViewPanoramaAsync in showStreetView lands in
 * onStreetViewPanoramaReady.
 */
public class SearchResultsMapNew extends BaseResultsActivity implements  OnMapReadyCallback, OnStreetViewPanoramaReadyCallback, MapViewActivity {
    /**
     * Holds the marker for each listing at the listing's own index, because addMarkers appends in
     * result order. clearMap must empty it whenever map.clear removes the markers, or indexOf
     * would map taps to stale positions.
     */
    protected List<Marker> markers = new ArrayList<Marker>();
    /**
     * Null until onMapReady assigns it; clearMap checks for that, while the drawing, camera and
     * research methods expect it to be set.
     */
    public GoogleMap map;
    /**
     * One inflated bubble layout reused for every marker's info window. populateBubble refills it
     * per marker, and its measured height sets how far the camera shifts on selection.
     */
    View bubbleView = null;
    /**
     * Bound to the navigate button inside the bubble; getInfoWindow hands it the current marker so
     * a touch can resolve the listing by marker index.
     */
    MarkerTouchListener navigateTouchListener = null;
    /**
     * Bound to the Street View button inside the bubble and given the current marker the same way.
     */
    MarkerTouchListener streetViewTouchListener = null;
    /**
     * Told by getInfoWindow which marker and bubble are showing; initialised in onMapReady with
     * 35dp converted to pixels.
     */
    MapWrapperLayout mapWrapper = null;
    StreetViewPanoramaFragment streetViewFragment = null;
    /**
     * Camera target used as the panning baseline. It is recorded while a bubble is open or when no
     * baseline exists, cleared by hideResearchButton, and compared with later targets to decide
     * when to show the research button.
     */
    LatLng lastCenter = null;
    /**
     * Red pin placed for point searches (search id 13). It is not in markers, so taps on it fall
     * through to the map's default handling.
     */
    Marker searchMarker = null;
    /**
     * Map coordinates of the freehand shape, rebuilt from screen points during the stroke and
     * again after simplification.
     */
    List<LatLng> drawnPoints = new ArrayList<LatLng>();
    /**
     * Branding header color, used for marker and bubble gradients and for the drawn polygon and
     * stroke.
     */
    int headerColor = 0;
    protected int highlightColor;
    /**
     * Label text color for markers and bubble buttons, taken from the brand or from the app text
     * color.
     */
    @ColorInt
    protected int textColor;
    /**
     * Shared background for every marker label, built once the colors are known and reused by
     * addMarkers.
     */
    private GradientDrawable bubbleDrawable;
    /**
     * Bounds the camera fits to. addMarkers starts a new builder per call, and refreshMap swaps in
     * the polygon points for area searches. build() throws IllegalStateException when nothing was
     * included, so a fit needs at least one point.
     */
    protected LatLngBounds.Builder boundsBuilder;
    /**
     * Created in setupMap, so it is null until the map is ready; it tracks which marker's bubble
     * is showing.
     */
    protected InfoBubbleAdapter infoBubbleAdapter;
    
    /**
     * Marks this screen as view mode 2 and sets the page name that contactRealtor reports to
     * analytics.
     */
    public SearchResultsMapNew() {
        super();
        viewMode = 2;
        pageName = "01-Search Results Map View";
    }

    /**
     * Multiplies by the display density and truncates; 35dp is 70px at density 2.0 and 52px at 1.5
     * (52.5 cut down).
     */
    public static int toPixels(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        int px = (int) (dp * scale);
        return px;
    }    


    /**
     * Runs when a stroke ends: hides the draw overlay, shows the draw button again and simplifies
     * the screen points. Each pass doubles the tolerance until at most 50 points remain, using
     * 0.001, 0.002, 0.004 and so on, and the loop always runs at least once.
     */
    private void onDrawFinished(final View drawView, List<Point> points){
        drawView.setVisibility(View.INVISIBLE);
        findViewById(AppResources.Ids.drawButton).setVisibility(View.VISIBLE);
        double epsilon = 1e-3;
        int maxSize = 0;
        do {
        points = ProjectUtil.simplifyPolyline(points,epsilon);
           // A null simplification result counts as zero points, which leads to the closed-shape
           // error below.
           maxSize = points ==null? 0 :  points.size();
           Log.i("SearchResultsMapNew","Compression Size:" + maxSize + " epsilon:" + epsilon);

           epsilon *= 2;
        } while(maxSize > 50);

        // Three or more points make an area. The first point is appended again to close the ring,
        // so a triangle becomes four points, which lets drawPolygon fill it and makes
        // searchInPolygon choose the polygon search. Two or fewer points only show the error.
        if(maxSize > 2){
            Logger.logInfo("Map Draw");
            points.add(points.get(0));
            drawnPoints = toLatLngs(points);
            redrawDrawn();
        } else { 
             ProjectUtil.showErrorDialog(getString(AppResources.Strings.draw_closed), this,false);
        }
    }

    /**
     * Places the red search pin. It is kept out of markers so marker indexes still match listings.
     */
    private void addSearchMarker(LatLng latlng) {
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(AppResources.Drawables.mark_red);
        MarkerOptions options = new MarkerOptions();
        options.icon(icon);
        options.position(latlng);
        searchMarker = map.addMarker(options);
    }

    /**
     * The listing is looked up by marker index. A listing that needs a login, without an authenticated
     * session (case-insensitive compare), asks for login instead of showing details.
     */
    private void showMarkerInfo(Marker marker) {
        int pos = markers.indexOf(marker);
        final Listing listing = searchResults.getListing(pos);
        if (listing == null)
            return;

        if (listing.isLoginRequired()
                && !DataProvider.sessionId.equalsIgnoreCase(DataProvider.authenticatedSession)) {

            // ask user to login
            DialogInterface.OnClickListener dlgOK = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    // After closing the dialog, opens the authentication screen with no extra
                    // parameters.
                    ProjectUtil.startActivityWithMap((Activity) SearchResultsMapNew.this, "ProAuthenticate",
                            (Map<String, Object>) null, false);
                }
            };
            DialogInterface.OnClickListener dlgCancel = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            };
            ProjectUtil.showConfirmAlert(getString(AppResources.Strings.login_to_view_listing),  getString(AppResources.Strings.message_str), this, dlgOK,
                    dlgCancel);
        } else {
            // showInfoWindow makes the map call InfoBubbleAdapter.getInfoWindow, which fills the
            // shared bubble for this marker. loadThumbnail calls back here to redraw once an image
            // arrives.
            if (pos >= 0) {
                marker.showInfoWindow();
            }
        }
    }

    /**
     * A null location, or one whose position is null, returns to the map and shows a snackbar.
     */
    private void onStreetViewLocation(StreetViewPanoramaLocation location) {
        if (location == null || location.position == null) {
            // Same swap back to the map as closeStreetView and onBackPressed.
            findViewById(AppResources.Ids.mapView).setVisibility(View.VISIBLE);
            findViewById(AppResources.Ids.streetViewMapLayout).setVisibility(View.GONE);
            Snackbar.make(findViewById(AppResources.Ids.coordinatorLayout), "No StreetView Available", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Expects a non-null listing, since its address is logged first; ProjectUtil.openListingMap
     * opens the directions screen.
     */
    private void navigateTo(Listing listing) {
        Logger.logInfo("Navigate to: " + listing.getFullAddress());
        Analytics.trackEvent("01-Search Results Map View", "Selected", "Directions/Navigation");
        ProjectUtil.openListingMap(this, listing);
    }

    /**
     * Searches within the drawn shape. The background step stores the shape in the session, drops
     * the address parameter and extra API params, and requests page 1 with search id 14 for more
     * than three points or 13 otherwise. A closed drawn triangle has four points and so uses 14.
     * An empty or null shape skips the request and leaves an empty result set.
     */
    private void searchInPolygon( List<LatLng> polygon) {
        SearchBase task = new SearchBase(this, 1, "Searching...") {
            SimpleListing results = null;

            @Override
            protected void performSearch() {
                // An empty result shows an error and leaves the current results and markers
                // untouched.
                if (handleEmptyResults(results))
                    return;
                searchResults = results;
                // center false with showAll true fits the camera at once; for id 14, refreshMap
                // fits it to the polygon rather than to the markers.
                refreshMap(false,true);          
            }

            @Override
            protected void performLoad() {
                session.setPolygon(polygon);
                results = new SimpleListing();
                int size =  polygon !=null?  polygon.size():0;
                session.removeParam("address"); 
                if(size > 0){
                    SearchApi.extraParams = null;
                    session.searchPageSize(1, size > 3?14:13, 0, results, resultsPerPage);
                }
            }

        };
        task.start2();

    }

    /**
     * Treats a missing listing as locked, as well as one needing a login without an authenticated
     * session. Locked listings get no bubble content and no camera move.
     */
    private boolean isLocked(Listing listing) {
        return listing == null
                || (listing.isLoginRequired() && !DataProvider.sessionId
                        .equalsIgnoreCase(DataProvider.authenticatedSession));
    }

    /**
     * Shows the bubble for the listing at position and pans so the bubble fits on screen. A null
     * markers list gives a count of -1, so the range test fails and nothing happens; the same
     * holds for position -1.
     */
    private void centerOnSelected() {
        int markerCount = markers != null ? markers.size() : -1;
        if (position != -1 && position < markerCount) {
            Listing listing = searchResults.getListing(position);
            if (listing.isLoginRequired()
                    && !DataProvider.sessionId
                            .equalsIgnoreCase(DataProvider.authenticatedSession)) {

                // ask user to login
                DialogInterface.OnClickListener dlgOK = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        ProjectUtil.startActivityWithMap((Activity) SearchResultsMapNew.this,
                                "ProAuthenticate", (Map<String, Object>) null, false);
                    }
                };
                DialogInterface.OnClickListener dlgCancel = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                };
                ProjectUtil.showConfirmAlert(getString(AppResources.Strings.login_to_view_listing), getString(AppResources.Strings.message_str),
                        this, dlgOK, dlgCancel);
            } else {
                Logger.logInfo("Marker Selected");
                Marker marker = markers.get(position);
                showMarkerInfo(marker);

                // The new camera center is the point one bubble height above the marker on screen,
                // so the marker sits that far below the center. A marker at (400, 900) with a
                // 300px bubble centers on (400, 600).
                LatLng markerLatLng = marker.getPosition();
                Projection proj = map.getProjection();
                Point markerPoint = proj.toScreenLocation(markerLatLng);
                Point mapCenterPoint = new Point(markerPoint.x, markerPoint.y
                        - bubbleView.getMeasuredHeight());
                LatLng tmpLatLng = proj.fromScreenLocation(mapCenterPoint);
                if (!isLocked(listing))
                    map.animateCamera(CameraUpdateFactory.newLatLng(tmpLatLng));
            }
        }
    }
    /**
     * The lint suppression pairs with the runtime check below: the my-location layer is turned on
     * only when coarse location permission is granted.
     */
    @SuppressLint("MissingPermission")
    private void setupMap() {

        map.getUiSettings().setZoomGesturesEnabled(true);
        map.getUiSettings().setRotateGesturesEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setScrollGesturesEnabled(true);
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        // Rotation is set twice and this later call wins, so rotate gestures end up off.
        map.getUiSettings().setRotateGesturesEnabled(false);
        if (PermissionHelper.checkPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION))
            map.setMyLocationEnabled(true);
        // Tapping the bubble opens the listing whose index matches the marker's index.
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker marker) {
                Integer index = markers.indexOf(marker);
                openListing(index);
            }
        });

        // Marker taps go to MarkerClickListener and bubble rendering goes to InfoBubbleAdapter,
        // which is created here and so stays null until the map is ready.
        map.setOnMarkerClickListener(new MarkerClickListener()); 
        infoBubbleAdapter = new InfoBubbleAdapter(this);
        map.setInfoWindowAdapter(infoBubbleAdapter);
    }

    /**
     * Hides the draw overlay and shows the draw button; the overlay's touch listener stays
     * attached for the next drawing.
     */
    private void resetDrawing(){
                findViewById(AppResources.Ids.drawView).setVisibility(View.INVISIBLE);
                findViewById(AppResources.Ids.drawButton).setVisibility(View.VISIBLE);
    }
    /**
     * Shows the draw overlay and collects the finger's path in screen pixels. The listener returns
     * true for every event, so the map below does not pan while drawing.
     */
    private void startDrawing() {
        final View drawView = findViewById(AppResources.Ids.drawView);
        drawView.setVisibility(View.VISIBLE);
        drawView.setOnTouchListener(new View.OnTouchListener() {

             // One point list per startDrawing call; ACTION_DOWN empties it so each stroke starts
             // fresh.
             List<Point> points = new  ArrayList<Point>();
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                points.clear();
                }
                
                // Coordinates are truncated to whole pixels, and a point equal to the previous one
                // is skipped, so holding still adds nothing.
                Point point = new Point((int)event.getX(),(int)event.getY());
                // size is the count before this event's point is added. After a down and two moves
                // there are three points, but size was 2 on the last move, so the live polyline
                // first appears on the fourth event.
                int size = points.size();
                if(size == 0 || !points.get(size-1).equals(point)){
                    points.add(point);
                }

                // Lifting the finger ends the stroke when at least one earlier point exists; an up
                // event with no earlier point only records that point.
                if(event.getAction() == MotionEvent.ACTION_UP && size > 0){
                   onDrawFinished(drawView,points); 
                } else if(size > 2){
                    drawnPoints = toLatLngs(points);
                    drawPolyline();
                }
                return true;
            }
        });
    }

    /**
     * Straight-line distance in screen pixels; (0,0) to (3,4) gives 5.
     */
    public double distance(Point p1, Point p2) {
        double deltaX = p1.x - p2.x;
        double deltaY = p1.y - p2.y;
        return Math.sqrt((deltaX * deltaX + deltaY * deltaY));
    }

    /**
     * Renders the inflated marker layout to a bitmap icon. The label shows the short price plus a
     * space, or " ? " for a listing needing login without an authenticated session. The listing
     * and its display attributes are dereferenced, so both must be present; a null layout returns
     * null.
     */
    public BitmapDescriptor createMarkerIcon(Listing listing, ViewGroup markerView,
            GradientDrawable bubbleDrawable2) {

        if (markerView == null)
            return null;
        TextView textView = (TextView) markerView.findViewById(AppResources.Ids.text);

        textView.setTextColor(textColor);

        if (bubbleDrawable2 != null) {
            textView.setBackgroundDrawable(bubbleDrawable2);
        }

        DisplayAttributes da = listing != null ? listing.getDisplayAttributes() : null;
        String price = da != null ? da.getDisplayPriceShort() + " " : "";
        if (listing.isLoginRequired()
                && !DataProvider.sessionId.equalsIgnoreCase(DataProvider.authenticatedSession))
            price = " ? ";

        textView.setText(price);

        // Status colors come from the app config of the last API response. With no response, or
        // with a status lacking a matching color pair, the label keeps the bubble background and
        // textColor.
        Response response = SearchApi.peekInstance().getLastResponse();
        AppConfig appC = null;
        if(response != null) {
            appC = response.getAppConfig();
        }

        // Each rule needs the status text to contain the phrase and both the background and text
        // keys to be set. Color.parseColor throws IllegalArgumentException for a value it cannot
        // parse. The checks are not exclusive, so a status matching several phrases gets the last
        // matching pair.
        if(da.getListingstatus().contains("For Sale - Active") && appC != null && appC.getValue("ACTIVE_LISTINGS_SALE_COLOR") != null
        && appC.getValue("ACTIVE_LISTINGS_SALE_TEXT_COLOR") != null) {
            textView.setBackgroundColor(Color.parseColor(appC.getValue("ACTIVE_LISTINGS_SALE_COLOR")));
            textView.setTextColor(Color.parseColor(appC.getValue("ACTIVE_LISTINGS_SALE_TEXT_COLOR")));
        }
        if(da.getListingstatus().contains("For Sale - Pending") && appC != null && appC.getValue("PENDING_LISTINGS_SALE_COLOR") != null
        && appC.getValue("PENDING_LISTINGS_SALE_TEXT_COLOR") != null) {
            textView.setBackgroundColor(Color.parseColor(appC.getValue("PENDING_LISTINGS_SALE_COLOR")));
            textView.setTextColor(Color.parseColor(appC.getValue("PENDING_LISTINGS_SALE_TEXT_COLOR")));
        }
        if(da.getListingstatus().contains("For Sale - Sold") && appC != null && appC.getValue("SOLD_LISTINGS_SALE_COLOR") != null
                && appC.getValue("SOLD_LISTINGS_SALE_TEXT_COLOR") != null) {
            textView.setBackgroundColor(Color.parseColor(appC.getValue("SOLD_LISTINGS_SALE_COLOR")));
            textView.setTextColor(Color.parseColor(appC.getValue("SOLD_LISTINGS_SALE_TEXT_COLOR")));
        }

        if(da.getListingstatus().contains("For Rent - Active") && appC != null && appC.getValue("ACTIVE_LISTINGS_RENT_COLOR") != null
        && appC.getValue("ACTIVE_LISTINGS_RENT_TEXT_COLOR") != null) {
            textView.setBackgroundColor(Color.parseColor(appC.getValue("ACTIVE_LISTINGS_RENT_COLOR")));
            textView.setTextColor(Color.parseColor(appC.getValue("ACTIVE_LISTINGS_RENT_TEXT_COLOR")));
        }
        if(da.getListingstatus().contains("For Rent - Pending") && appC != null && appC.getValue("PENDING_LISTINGS_RENT_COLOR") != null
        && appC.getValue("PENDING_LISTINGS_RENT_TEXT_COLOR") != null) {
            textView.setBackgroundColor(Color.parseColor(appC.getValue("PENDING_LISTINGS_RENT_COLOR")));
            textView.setTextColor(Color.parseColor(appC.getValue("PENDING_LISTINGS_RENT_TEXT_COLOR")));
        }
        
        // Measures with no size limit so the view takes its natural size, then lays it out at that
        // size and snapshots its drawing cache.
        markerView.setDrawingCacheEnabled(true);
        markerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        markerView.measure(
                View.MeasureSpec.makeMeasureSpec(0 /* any */, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0 /* any */, View.MeasureSpec.UNSPECIFIED));
        markerView.layout(0, 0, markerView.getMeasuredWidth(), markerView.getMeasuredHeight());
        markerView.buildDrawingCache(true);
        Bitmap markerBitmap = null;
        BitmapDrawable markerIcon;
        try {
        if(markerView.getDrawingCache() != null){
        // The cache bitmap is copied because disabling the cache in the finally block releases it.
        // If no cache was built, the drawable wraps a null bitmap.
        markerBitmap =  Bitmap.createBitmap(markerView.getDrawingCache());
        }
        markerIcon = new BitmapDrawable(getResources(), markerBitmap);
        } finally {
            markerView.setDrawingCacheEnabled(false);
        }
        markerIcon.setBounds(-markerIcon.getIntrinsicWidth()/2, -markerIcon.getIntrinsicHeight(),
                markerIcon.getIntrinsicWidth()/2, 0);

        // The returned icon uses only the bitmap; addMarkers sets the bottom-center anchor on the
        // marker itself.
        return BitmapDescriptorFactory.fromBitmap(markerIcon.getBitmap());
    }

    /**
     * Converts screen points to map coordinates with the current projection, so it must run while
     * the camera is where the stroke was drawn; null input gives null.
     */
    protected List<LatLng> toLatLngs(List<Point> points) {
        List<LatLng> polygon = null;
        if(points != null){
            polygon = new ArrayList<LatLng>();

            for(Point p:points ){
                polygon.add(map.getProjection().fromScreenLocation(p));
            }
        }

        return polygon ;
    }




    /**
     * Stops before setting the layout when Play services are missing; checkPlayServices then
     * finishes the activity once its dialog is dismissed. Colors must be set before
     * createBubbleDrawable, which reads headerColor and highlightColor. The map arrives later in
     * onMapReady.
     */
    @Override
    protected void loadResults() {
        if (!checkPlayServices())
            return;

        setContentView(AppResources.LayoutIds.new_search_map);

        // With no results, the layout is shown but no map is requested.
        if (searchResults == null)
            return;

        brand = searchResults != null ? searchResults.getAppConfig() : null;

        if (brand == null)
            brand = SearchApi.getAppConfig();

        headerColor = brand != null ? brand.getHeaderColor() : getResources().getColor(
                AppResources.ColorIds.app_header_background);
        // The highlight color comes from the branding info's color string, and Color.parseColor
        // throws if that string cannot be parsed. Without branding, the app text color is used.
        highlightColor = brand != null && brand.getBrandingInfo() != null ? Color.parseColor(brand.getBrandingInfo().getHighlightedColor()) : getResources().getColor(
            AppResources.ColorIds.app_text_color);

        textColor = brand != null ? brand.getTextColor() : getResources().getColor(AppResources.ColorIds.app_text_color);

        findViewById(AppResources.Ids.sortButton).setVisibility(View.GONE);
        findViewById(AppResources.Ids.navigationButton).setVisibility(View.VISIBLE);

        createBubbleDrawable();

        mapWrapper = (MapWrapperLayout) findViewById(AppResources.Ids.mapView);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(AppResources.Ids.map);

        mapFragment.getMapAsync(this);

    }

    /**
     * A detailed listing opens its detail screen with the whole result set and the index. Any
     * other listing is put in ValueStore under "locationlist", and that key is passed as
     * "chacheParam" with the index so the property list screen can fetch it.
     */
    public void onListingSelected(int index, Listing listing) {
        Logger.logInfo("Select Listing: " + listing.getFullAddress());
        Analytics.trackEvent("01-Search Results Map View", "Selected", "Details");
        if (listing instanceof DetailedListing)
            ProjectUtil.openListingDetail(this, searchResults, index);
        else {
            ValueStore.getInstance().put("locationlist", listing);
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("searchpos", index);
            params.put("chacheParam", "locationlist");
            ProjectUtil.startActivityWithMap(this, "AdvancedUIPropertyList", params, false);
        }
    }

    /**
     * Both indicators are hidden first because the bubble view is reused between markers. NL shows
     * the new-listing badge. OH and WLL share one image view, and WLL wins whatever the order: OH
     * then WLL replaces the image, while WLL then OH skips OH because showOHIndicator is false.
     */
    public void applyIndicators(View markerView, Indicators indicators) {
        View newListingIndicator = markerView.findViewById(AppResources.Ids.newlisting);
        ImageView openHouseIndicator = (ImageView)markerView.findViewById(AppResources.Ids.openHouse);


        newListingIndicator.setVisibility(View.GONE);
        openHouseIndicator.setVisibility(View.GONE);

        boolean showOHIndicator = true;
        Collection<Indicator> listingIndicators = indicators != null?  indicators.getIndicators() : null;
        if(listingIndicators != null && listingIndicators.size() > 0) {
            for(Indicator indicator : listingIndicators) {
                if("NL".equalsIgnoreCase(indicator.getType())){
                    newListingIndicator.setVisibility(View.VISIBLE);
                }
                else if("OH".equalsIgnoreCase(indicator.getType()) && showOHIndicator){
                    openHouseIndicator.setVisibility(View.VISIBLE);
                    openHouseIndicator.setImageResource(AppResources.Drawables.oh_diagnal);
                } else if("WLL".equalsIgnoreCase(indicator.getType())){
                    openHouseIndicator.setVisibility(View.VISIBLE);
                    showOHIndicator = false;
                    openHouseIndicator.setImageResource(AppResources.Drawables.wll_diagnal);
                }
            }
        }
    }

    /**
     * Sets up everything that needs the map: the wrapper, the shared bubble and its button
     * listeners, the research button, the header and the map settings. setupMap runs before
     * refreshMap, so the markers added there already have their click listener and info window
     * adapter.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        if (map == null) {
            // A null map shows an error dialog and skips all setup.
            ProjectUtil.showErrorDialog("Failed to initialize the Map", this,true);
            return;
        }
        
        mapWrapper.init(map, toPixels(this, 35));

        // Inflated without a parent, because the map's info window takes it as a standalone view.
        bubbleView = (ViewGroup) getLayoutInflater()
                .inflate(AppResources.LayoutIds.map_prop_bubble_new_v2, null);

        Button streetViewButton = (Button) bubbleView.findViewById(AppResources.Ids.streetView);
        Button navigateButton = (Button) bubbleView.findViewById(AppResources.Ids.navigateBtn);
        navigateButton.setTextColor(textColor);
        streetViewButton.setTextColor(textColor);

        findViewById(AppResources.Ids.commandBar).setBackgroundColor(Color.BLACK);

        navigateTouchListener = new MarkerTouchListener(navigateButton) {
            @Override
            protected void onMarkerTouch(View v, Marker m) {
                int pos = markers.indexOf(m);
                navigateTo(searchResults.getListing(pos));
            }
        };
        streetViewTouchListener = new MarkerTouchListener(streetViewButton) {
            @Override
            protected void onMarkerTouch(View v, Marker m) {
                int pos = markers.indexOf(m);
            }
        };

        navigateButton.setOnTouchListener(navigateTouchListener);
        streetViewButton.setOnTouchListener(streetViewTouchListener);

        setupResearchButton();
        setupHeader();
        setupMap();
        refreshMap(true,true);
    }

    /**
     * Places the panorama at the listing at position, which MarkerClickListener sets on each tap,
     * then swaps the map for the Street View layout. If the panorama reports no location, the
     * change listener swaps back.
     */
    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
        Listing listing = searchResults.getListing(position);
        panorama.setPosition(new LatLng(listing.getLatitude(), listing.getLongitude()));
        findViewById(AppResources.Ids.mapView).setVisibility(View.GONE);
        findViewById(AppResources.Ids.streetViewMapLayout).setVisibility(View.VISIBLE);

        panorama.setOnStreetViewPanoramaChangeListener(location -> onStreetViewLocation(location));
    }

    /**
     * Does nothing when checkSearchError reports an error. Otherwise it inflates a fresh marker
     * layout per listing, because createMarkerIcon changes the layout's text and colors. Each
     * marker is appended in result order, so markers.get(i) belongs to listing i, and the anchor
     * (0.5, 1.0) puts the label's bottom center on the coordinate.
     */
    protected void addMarkers(SimpleListing searchResults) {
        
        if (checkSearchError())
        return;
        boundsBuilder = new LatLngBounds.Builder();
        int count = searchResults.getCount();
        for (int i = 0; i < count; i++) {
            ViewGroup markerView = (ViewGroup) getLayoutInflater().inflate(
                    AppResources.LayoutIds.map_marker, null);

            Listing listing = searchResults.getListing(i);
            BitmapDescriptor icon = createMarkerIcon(listing, markerView, bubbleDrawable);

            MarkerOptions options = new MarkerOptions();
            options.icon(icon);
            LatLng latLng = new LatLng(listing.getLatitude(), listing.getLongitude());
            options.position(latLng);
            options.anchor(0.5f, 1.0f);
            boundsBuilder.include(latLng);

            Marker marker = map.addMarker(options);

            markers.add(marker);
       }
    }
    
    /**
     * Adds markers for the current results, then positions the camera. center is used on first
     * load, showAll after a page load or a drawn search, and neither after researchArea, so the
     * user's view stays put. Unless the results are empty, it ends by updating the count text and
     * the next-page button.
     */
    protected void refreshMap(boolean center, boolean showAll) {
        if (handleEmptyResults(searchResults))
            return;

        hideResearchButton();
        addMarkers(searchResults);
        // Search id 14 is the drawn-area search: the shape from the session is outlined and the
        // bounds are rebuilt from its points, so the camera fits the drawn area. Id 13 marks the
        // first stored point with the red pin.
        if(searchResults.getSearchId() == 14){
           List<LatLng> polygon = session.getPolygon();
           drawPolygon(polygon);
           boundsBuilder = new LatLngBounds.Builder();
           for(LatLng latlng:polygon){
            boundsBuilder.include(latlng);
           }
        } else if(searchResults.getSearchId() == 13){
           addSearchMarker(session.getPolygon().get(0)); 
        }
        // The fit waits for the first camera change, when the map has a size, because
        // newLatLngBounds without dimensions needs a laid-out map. That first handler fits with
        // 30px padding, centers the selected listing, then replaces itself with a pan watcher.
        if (center)
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition arg0) {
                    // Move camera.
                    map.moveCamera(CameraUpdateFactory
                            .newLatLngBounds(boundsBuilder.build(), 30));

                    centerOnSelected();

                    map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition arg0) {
                            // While a bubble is open, or before a baseline exists, each change
                            // only records the target. Otherwise a move of more than 20% of the
                            // screen width from the baseline shows the research button; on a
                            // 1080px screen that is 216px.
                            if (infoBubbleAdapter != null && !infoBubbleAdapter.hasVisibleMarker()
                                    && lastCenter != null) {
                                Projection proj = map.getProjection();
                                Point trans1 = proj.toScreenLocation(lastCenter);
                                Point trans2 = proj.toScreenLocation(arg0.target);
                                if (distance(trans1, trans2) > (ProjectUtil.screenWidth * 0.20f)) {
                                    showResearchButton();
                                    Analytics.trackEvent("01-Search Results Map View", "Selected", "Map Panning");
                                }
                            } else {
                                lastCenter = arg0.target;
                            }
                        }
                    });
                }
            });
        else if (showAll) {
            // Fits all markers, or the drawn polygon, with 30px padding.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(),
                    30));
        }
        updateCount();
    }

    /**
     * Item 6 opens the layers dialog and returns true. Any other item is passed on, but false is
     * returned whatever the parent did.
     */
    @Override
    protected boolean handleMenuItem(int itemId) {
        switch (itemId) {
            case 6:
                showLayersDialog();
                return true;
            default:
                super.handleMenuItem(itemId);
        }
        return false;
    }
    
    /**
     * The list icon gets its dark variant when the header color is not dark, so it stays visible.
     */
    @Override
    protected void setupHeader() {
        super.setupHeader();
        ViewGroup header = (ViewGroup) findViewById(AppResources.Ids.HeaderBar);
        if(header!=null){
            ImageView view= (ImageView)header.findViewById(AppResources.Ids.headerAction);
            view.setImageResource(AppResources.Drawables.list);
            AppConfig2 cfg= searchResults!=null? searchResults.getAppConfig(): null;
            if(cfg!=null && !ProjectUtil.isDarkColor(cfg.getHeaderColor())){
                view.setImageResource(AppResources.Drawables.list_dark);
            }
        }
    }

    /**
     * Sharing needs an open bubble; otherwise the user is asked to select a property.
     */
    @Override
    public void shareResults(int position) {
        if (infoBubbleAdapter.hasVisibleMarker()) {
            super.shareResults(position);
        } else {
            ProjectUtil.showErrorDialog(getString(AppResources.Strings.select_property_first), this,false);
        }
    }

    /**
     * Uses the header color, or black when that color is light. Only a closed ring of more than
     * two points (first equals last) is filled; an open line gets just the 5px stroke.
     */
    protected void drawPolygon(List<LatLng> polygon){
        int color = headerColor;
        if(!ProjectUtil.isDarkColor(color))
             color = Color.BLACK;

        PolygonOptions polyOptions = new PolygonOptions();
        polyOptions.geodesic(true);
        polyOptions.addAll(polygon);

       if(polygon.size() > 2 &&  polygon.get(0).equals(polygon.get(polygon.size() -1)))
        polyOptions.fillColor(ProjectUtil.applyAlpha(color,170));
        polyOptions.strokeColor(ProjectUtil.applyAlpha(color,119));
        polyOptions.strokeWidth(5.0f);
        map.addPolygon(polyOptions);
    }

    /**
     * Null, exhausted or empty results show the provider's error message, or the default
     * no-results text when that message is null or empty. It then returns true so the caller
     * stops.
     */
    public boolean handleEmptyResults(SimpleListing searchResults) {
        if (searchResults == null || searchResults.isExhausted() || searchResults.isNoResults()) {
            String error = DataProvider.getErrorMessage();
            if (error == null || error.length() <= 0)
                error = getString(AppResources.Strings.no_results_error);
            ProjectUtil.showErrorDialog(error, this,false);
            return true;
        }
        return false;
    }


    /**
     * Navigates to the selected listing, or to the first one when position is -1, but only while a
     * bubble is open.
     */
    @Override
    protected void onNavigate() {
        if (infoBubbleAdapter.hasVisibleMarker()) {
            navigateTo(searchResults.getListing(position > -1 ? position : 0));
        } else {
            ProjectUtil.showErrorDialog(getString(AppResources.Strings.select_property_first), this,false);
        }
    }

    /**
     * Needs the selected marker's bubble to be open. An empty listing has its children loaded in
     * the background first. The contact options then use the first child when there is one, with
     * that listing's source brand, falling back to the results' brand.
     */
    @Override
    protected void contactRealtor(int position) {
        Logger.logInfo("Contact Realter");
        Analytics.trackEvent(pageName, "Selected", "Contact");

        if (searchResults == null)
            return;
        int markerCount = markers != null ? markers.size() : -1;
        if (position != -1 && position < markerCount && markers.get(position).isInfoWindowShown()) {
            final Listing listing = searchResults.getListing(position);
            if (listing != null && listing.isEmpty()) {
                SearchBase task = new SearchBase(this, 1,
                        getString(AppResources.Strings.fetch_property)) {
                    @Override
                    protected void performSearch() {
                        Listing l = listing.getChildCount() > 0 ? listing.getChild(0)
                                : listing;
                        AppConfig2 brand1 = searchResults.getAppConfig();
                        AppConfig2 brand2 = l.getSource();

                        if (brand2 == null)
                            brand2 = brand1;

                        ProjectUtil.showContactOptions(SearchResultsMapNew.this, brand2, l, "SR");
                    }

                    @Override
                    protected void performLoad() {
                        listing.loadChildren();
                    }
                };
                task.start2();
            } else {
                AppConfig2 brand1 = searchResults.getAppConfig();
                AppConfig2 brand2 = listing != null ? listing.getSource() : null;
                ProjectUtil
                        .showContactOptions(this, brand2 != null ? brand2 : brand1, listing, "SR");
            }
        } else {
            ProjectUtil.showErrorDialog(getString(AppResources.Strings.select_property_first), this,false);
        }
    }

    /**
     * Returns from Street View to the map.
     */
    public void closeStreetView(View v) {
        findViewById(AppResources.Ids.mapView).setVisibility(View.VISIBLE);
        findViewById(AppResources.Ids.streetViewMapLayout).setVisibility(View.GONE);
    }

    /**
     * An empty listing loads its children in a background task before being selected, while a
     * filled one is selected at once. Indexes at or past the result count are ignored.
     */
    protected void openListing( int index) {
        Logger.logInfo("Select Listing Index:" + index);

        if (index < searchResults.getCount()) {
            final Listing listing = searchResults != null ? searchResults
                    .getListing(index) : null;

            if (listing != null && listing.isEmpty()) {
                Logger.logDebug("selected item " + listing.getStreet());
                SearchBase task = new SearchBase(this, 1,
                        getString(AppResources.Strings.fetch_info),false) {
                    @Override
                    protected void performSearch() {
                        onListingSelected(index, listing);
                    }

                    @Override
                    protected void performLoad() {
                        listing.loadChildren();
                    }
                };
                task.start2();

            } else if(listing != null) {
                Logger.logDebug("selected item " + listing.getStreet());
                onListingSelected(index, listing);
            }
        }
    }

    /**
     * Returns true when Play services are available. Otherwise it shows the library's
     * non-cancelable error dialog, whose dismissal finishes the activity, and returns false.
     */
    public boolean checkPlayServices() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (status != ConnectionResult.SUCCESS) {
            Dialog errorDlg = GooglePlayServicesUtil.getErrorDialog(status, this, 69);
            errorDlg.setCancelable(false);
            errorDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface v) {
                    finish();
                }
            });
            errorDlg.show();
            Logger.logInfo(getString(AppResources.Strings.google_play_service));
            return false;
        } else
            Log.d("GooglePlayServices", "Result is: " + status);

        return true;
    }

    /**
     * A bottom-to-top gradient of the header color at two alpha levels, with a 1px highlight-color
     * border and 5px corners. It reads the colors set in loadResults, so it must run after them.
     */
    protected void createBubbleDrawable() {
        bubbleDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {
                ProjectUtil.applyAlpha(headerColor,17), ProjectUtil.applyAlpha(headerColor,85)});
        bubbleDrawable.setStroke(1, highlightColor);
        bubbleDrawable.setShape(GradientDrawable.RECTANGLE);
        bubbleDrawable.setCornerRadius(5);
    }

    /**
     * The saved "maplayer" value, defaulting to MAP_TYPE_NONE, is the checked row, and the picked
     * row index is saved as the map type. Row i therefore stands for GoogleMap constant i: NONE 0,
     * NORMAL 1, SATELLITE 2, TERRAIN 3, HYBRID 4.
     */
    protected void showLayersDialog() {
        Logger.logInfo("Map Layers");
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this)
                .setCancelable(false);
        builder1.setTitle(getString(AppResources.Strings.layers_str));
        builder1.setInverseBackgroundForced(true);

        int mapMode = ProjectUtil.getPrefInt(this, "maplayer", GoogleMap.MAP_TYPE_NONE);

        builder1.setSingleChoiceItems(getResources().getTextArray(AppResources.ResourceArrays.mapModeLabels), mapMode,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ProjectUtil.putIntPref(SearchResultsMapNew.this, "maplayer", which);
                        applyMapType();
                        dialog.cancel();
                    }
                });
        builder1.setNegativeButton(AppResources.Strings.cancel_str, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }
        });
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * Applies the saved map type and reports its name to analytics. A value outside the five known
     * types changes nothing and reports nothing.
     */
    protected void applyMapType() {
        int mapMode = ProjectUtil.getPrefInt(this, "maplayer", GoogleMap.MAP_TYPE_NONE);
        String layerName = null;

        switch (mapMode) {
            case GoogleMap.MAP_TYPE_NONE:
                map.setMapType(GoogleMap.MAP_TYPE_NONE);
                layerName = "None";
                break;
            case GoogleMap.MAP_TYPE_NORMAL:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                layerName = "Normal";
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                layerName = "Satellite";
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                layerName = "Terrain";
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                layerName = "Hybrid";
                break;
            default:
                return;
        }
        Analytics.trackEvent("01-Search Results Map View", "Layers", layerName);
    }

    /**
     * The research button searches the area currently in view.
     */
    protected void setupResearchButton() {
        findViewById(AppResources.Ids.research).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                researchArea();
            }
        });
    }

    /**
     * Clearing lastCenter makes the pan watcher take the next camera target as its new baseline.
     */
    protected void hideResearchButton() {
        lastCenter = null;
        View researchButton = findViewById(AppResources.Ids.research);
        if (researchButton != null)
            researchButton.setVisibility(View.GONE);
    }

    protected void showResearchButton() {
        View researchButton = findViewById(AppResources.Ids.research);
        if (researchButton != null)
            researchButton.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the map and markers first, because refreshMap appends a marker for every listing in
     * searchResults. It then loads the next page in a non-cancelable background task and fits the
     * camera to all results.
     */
    public void nextPage(View v) {
        Logger.logInfo("Load more results");

        clearMap();
        resetDrawing();
        Analytics.trackEvent("01-Search Results Map View", "Selected", "More Results");
        SearchBase task = new SearchBase(this, 1, "Loading more....") {
            @Override
            protected void performSearch() {
                 refreshMap(false,true);
            }

            @Override
            protected void performLoad() {
                 searchResults.loadNextPage();
            }
        };

        task.setCancelable(false);
        task.start2();
    }

    /**
     * Shows the loaded and total counts, e.g. "20 of 57" after the showing text. The next-page
     * button appears only while fewer results are loaded than exist: 20 of 57 shows it, 57 of 57
     * hides it.
     */
    public void updateCount() {
        TextView countView = (TextView) findViewById(AppResources.Ids.count);
        View nextPgBtn = findViewById(AppResources.Ids.nextPage);
        countView.setText(getString(AppResources.Strings.showing_str) + " " + searchResults.getCount() + " of "
                + searchResults.getTotalCount() + " ");
        nextPgBtn.setVisibility(searchResults != null
                && searchResults.getCount() < searchResults.getTotalCount() ? View.VISIBLE
                : View.GONE);
    }

    /**
     * Back first leaves Street View, then closes an open bubble, and only then leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(AppResources.Ids.streetViewMapLayout).getVisibility() == View.VISIBLE) {
            findViewById(AppResources.Ids.mapView).setVisibility(View.VISIBLE);
            findViewById(AppResources.Ids.streetViewMapLayout).setVisibility(View.GONE);
        } else if (infoBubbleAdapter != null && infoBubbleAdapter.hasVisibleMarker()) {
            infoBubbleAdapter.hideInfoWindow();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Every click first removes any map click listener. The draw button clears the map and
     * markers, hides itself and starts a drawing; resetDrawing or onDrawFinished brings it back.
     */
    @Override
    public void onClick(View v) {
        map.setOnMapClickListener((GoogleMap.OnMapClickListener) null);
        int id = v.getId();
        if (id == AppResources.Ids.headerAction) {
            switchToList();
        } else if (id == AppResources.Ids.drawButton) {
            clearMap();
            Analytics.trackEvent("01-Search Results Map View", "Selected", "Draw");
            findViewById(AppResources.Ids.drawButton).setVisibility(View.GONE);
            startDrawing();
        } else if (id == AppResources.Ids.mapLayers) {
            Analytics.trackEvent("01-Search Results Map View", "Selected", "Layers");
            showLayersDialog();
        } else {
            super.onClick(v);
        }
    }

    /**
     * No menu is offered while a search is running, and the layers item is added only if the
     * parent menu lacks it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (SearchBase.searchRunning)
            return false;
        super.onCreateOptionsMenu(menu);
        // menu item 6 opens the map layers dialog
        if (menu.findItem(6) == null) {
            menu.add(0, 6, 6, "").setIcon(AppResources.Drawables.menu_layers);
        }
        return true;
    }

    /**
     * Sets up bubble info
     *
     */
    class InfoBubbleAdapter implements GoogleMap.InfoWindowAdapter {
        /**
         * The last marker rendered, so hasVisibleMarker and hideInfoWindow can act on it.
         */
        Activity activity = null;
        Marker marker = null;
        private Bitmap placeholderBitmap;

        /**
         * Decodes the shared downloading image once into ProjectUtil, then scales a placeholder
         * from it to 1.3 times the photo width by 0.75 of that; a 200px photo width gives 260 by
         * 195.
         */
        public InfoBubbleAdapter(Activity activity) {
            super();
            this.activity = activity;
            double sqroot3 = 1.3;

            double size = ProjectUtil.getPhotoWidth() * sqroot3;

            if (ProjectUtil.downloadingBitmap == null) {
                ProjectUtil.downloadingBitmap = BitmapFactory.decodeResource(SearchResultsMapNew.this.getResources(),
                AppResources.Drawables.downloading_new);
            }
            if(ProjectUtil.downloadingBitmap != null){
            placeholderBitmap = Bitmap.createScaledBitmap(ProjectUtil.downloadingBitmap, (int) size,
                    (int) (size * 0.75), true);
            }
        }

        /**
         * Fills the shared bubble for one listing. A locked listing hides the bubble and pointer
         * layouts, leaving an empty window. Analytics is recorded before the null check, so even a
         * missing listing counts as a bubble view.
         */
        private void populateBubble(Marker marker, final int index, final Listing listing) {
            Analytics.trackEvent("01-Search Results Map View", "Selected", "View Basic Info Bubble");
            if (listing == null)
                return;

            if (isLocked(listing)) {
                bubbleView.findViewById(AppResources.Ids.bubbleLayout).setVisibility(View.GONE);
                bubbleView.findViewById(AppResources.Ids.pointerLayout).setVisibility(View.GONE);
                return;
            }

            bubbleView.findViewById(AppResources.Ids.bubbleLayout).setVisibility(View.VISIBLE);
            bubbleView.findViewById(AppResources.Ids.pointerLayout).setVisibility(View.VISIBLE);

            TextView priceView = (TextView) bubbleView.findViewById(AppResources.Ids.price);
            TextView addressView = (TextView) bubbleView.findViewById(AppResources.Ids.street);
            TextView listingId = (TextView) bubbleView.findViewById(AppResources.Ids.listingId);
            TextView bedsView = (TextView) bubbleView.findViewById(AppResources.Ids.beds);
            TextView bathsView = (TextView) bubbleView.findViewById(AppResources.Ids.baths);
            TextView sqftView = (TextView) bubbleView.findViewById(AppResources.Ids.sqft);
            TextView listerView = (TextView) bubbleView.findViewById(AppResources.Ids.ResultLister);
            ImageView listerLogo = (ImageView) bubbleView.findViewById(AppResources.Ids.ResultBRLogo);
            Button navigateButton = (Button) bubbleView.findViewById(AppResources.Ids.navigateBtn);
            Button streetViewButton = (Button) bubbleView.findViewById(AppResources.Ids.streetView);

            addressView.setText(listing.getStreet() + " ");
            // Both buttons share one flat gradient, with the same alpha at both ends, built anew
            // for each bubble.
            GradientDrawable bubbleDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                    new int[] {ProjectUtil.applyAlpha(headerColor,17), ProjectUtil.applyAlpha(headerColor,17)});
            bubbleDrawable.setStroke(1, highlightColor);
            bubbleDrawable.setShape(GradientDrawable.RECTANGLE);
            bubbleDrawable.setCornerRadius(5);

            navigateButton.setBackgroundDrawable(bubbleDrawable);
            streetViewButton.setBackgroundDrawable(bubbleDrawable);

            Indicators indicators= listing.getPrimaryIndicators();
            applyIndicators(bubbleView,indicators);

            DisplayAttributes da = listing.getDisplayAttributes();
            String price = da != null ? da.getDisplayPrice() + "  " : "";
            priceView.setText(price);

            ListingId lId = da != null ? da.getListingid() : null;
            String beds = da != null ? da.getBeds() : null;
            String baths = da != null ? da.getBaths() : null;
            String sqft = da != null ? da.getSqft() : null;
            // The detail URL is cut before "Listing" and then before "MLS #" to get a short type
            // label; "Condo MLS # 5" becomes "Condo ". This label replaces the beds text when beds
            // and baths are both missing.
            String type2 =  listing != null? listing.getDetailUrl():null ;
            if(type2 != null){
                int pos = type2.indexOf("Listing");
                if(pos > -1)
                    type2 = type2.substring(0,pos);
                pos = type2.indexOf("MLS #");
                if(pos > -1)
                   type2 = type2.substring(0,pos);
            }
            int visibility;

            // A listing ID uses its own label plus a space, or "Listing ID: " when the label is
            // null or empty.
            if(lId != null){
                String id = lId.getLabel();
                id = id != null && id.length()>0 ? id + " ":"Listing ID: ";
                listingId.setText(id + lId.getValue() + "  ");
            } else {
                listingId.setText("");
            }

            listingId.setVisibility(View.VISIBLE);



            if (beds != null) {
                bedsView.setText(beds != null ?  beds + getString(AppResources.Strings.beds_str) + " . " : "");
                visibility = View.VISIBLE;
            } else
                visibility = View.GONE;
            bedsView.setVisibility(visibility);

            if (baths != null) {
                bathsView.setText(baths + " " + getString(AppResources.Strings.baths_str) + ". ");
                visibility = View.VISIBLE;
            } else
                visibility = View.GONE;
            bathsView.setVisibility(visibility);

            if (sqft != null) {
                sqftView.setText(sqft + " " + getString(AppResources.Strings.sqft));
                visibility = View.VISIBLE;
            } else
                visibility = View.GONE;
            sqftView.setVisibility(visibility);

            if (beds == null  && baths == null && type2 != null && type2.length() > 0) {
                bedsView.setText(type2 + " ");
                bedsView.setVisibility(View.VISIBLE);
            }

            // A status line, the status label plus the listing status, takes the place of the
            // phone number; the phone shows only when there is no status.
            String lStatus = listing != null ? listing.getDisplayAttributes() != null ? listing.getDisplayAttributes().getListingstatus(): null : null;

            String statusStr = lStatus!=null?getString(AppResources.Strings.status_str)+": "+lStatus:null;
            
            String broker = statusStr==null?listing.getPhone():statusStr;

            if (broker != null) {
                listerView.setText(broker + " ");
                visibility = View.VISIBLE;
            } else
                visibility = View.GONE;
            listerView.setVisibility(visibility);

            // The lister logo shows only for favorites that have a bitmap.
            if (listing.isFavorite() && listing.getBitmap() != null) {
                listerLogo.setImageBitmap(listing.getBitmap());
                listerLogo.setVisibility(View.VISIBLE);
            } else {
                listerLogo.setVisibility(View.GONE);
            }

            streetViewButton.setVisibility(View.VISIBLE);

            if (ProjectUtil.canOpenMaps((Activity) SearchResultsMapNew.this)) {
                visibility = View.VISIBLE;
            } else
                visibility = View.GONE;
            navigateButton.setVisibility(visibility);



            ImageView imageView = (ImageView) bubbleView.findViewById(AppResources.Ids.thumb);
            ViewGroup progressBarLayout = (ViewGroup) bubbleView.findViewById(AppResources.Ids.progressBarLayout);

            
            // The thumbnail is sized square at 1.4 times the photo width. With no decoded image
            // yet, the placeholder and progress layout show and loadThumbnail fetches the image.
            Bitmap bitmap = listing.decodeImage();
            double size = ProjectUtil.getPhotoWidth() * 1.4;
            int width = (int)size;
            if (bitmap != null) {
                visibility = View.VISIBLE;
                imageView.setVisibility(visibility);
                imageView.getLayoutParams().width = width;
                imageView.getLayoutParams().height = width;
                progressBarLayout.setVisibility(View.GONE);
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.getLayoutParams().width = width;
                imageView.getLayoutParams().height = width;
                imageView.setImageBitmap(placeholderBitmap);

                progressBarLayout.setVisibility(View.VISIBLE);
                loadThumbnail(marker, listing);
            }
        }

        /**
         * This is only consulted when getInfoWindow returns null, and returning null here leaves
         * the map's default window.
         */
        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }

        /**
         * Markers not in the list get no custom window. For a listing marker it records the
         * marker, tells both button listeners and the map wrapper, and fills the bubble for the
         * listing at the marker's index.
         */
        @Override
        public View getInfoWindow(Marker marker) {
            int pos = markers.indexOf(marker);
            if (pos < 0)
                return null;
            this.marker = marker;
            navigateTouchListener.setMarker(marker);
            streetViewTouchListener.setMarker(marker);
            populateBubble(marker, pos, searchResults.getListing(pos));
            mapWrapper.setMarkerWithInfoWindow(marker, bubbleView);

            return bubbleView;
        }
        
        /**
         * Loads image bytes on a new thread at twice the displayed width, truncated first: 1.4 ×
         * 200 = 280, so 560. Once an image decodes, showMarkerInfo runs on the UI thread to redraw
         * the window, which then finds the decoded image.
         */
        protected void loadThumbnail(final Marker marker, final Listing listing) {
            Thread load = new Thread() {
                @Override
                public void run() {
                    if (listing != null) {
                        double size = ProjectUtil.getPhotoWidth() * 1.4;
                        listing.loadImageBytes((int) size * 2,0);

                        Bitmap bitmap1 = listing.decodeImage();
                        if (bitmap1 != null) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    showMarkerInfo(marker);
                                }
                            });
                        }

                    }
                }
            };
            load.start();
        }

        /**
         * True only when a bubble has been rendered and its marker still shows it.
         */
        public boolean hasVisibleMarker() {
            return this.marker != null && this.marker.isInfoWindowShown();
        }

        public void hideInfoWindow() {
            if (this.marker != null) {
                this.marker.hideInfoWindow();
            }
        }
    }

    /**
     * Returning true for listing markers skips the map's default centering and window. This class
     * instead shows the bubble, pans it into view unless the listing is locked, and records the
     * tapped index as position. Other markers return false and get the default behavior.
     */
    class MarkerClickListener implements GoogleMap.OnMarkerClickListener {
        @Override
        public boolean onMarkerClick(Marker marker) {
            int pos = markers.indexOf(marker);
            if (pos >= 0) {
                showMarkerInfo(marker);

                Listing listing = searchResults.getListing(pos);

                LatLng markerLatLng = marker.getPosition();
                Projection proj = map.getProjection();
                Point markerPoint = proj.toScreenLocation(markerLatLng);
                Point mapCenterPoint = new Point(markerPoint.x, markerPoint.y
                        - bubbleView.getMeasuredHeight());
                LatLng tmpLatLng = proj.fromScreenLocation(mapCenterPoint);

                if (!isLocked(listing))
                    map.animateCamera(CameraUpdateFactory.newLatLng(tmpLatLng));

                position = pos;
                return true;
            }
            return false;
        }
    }

    /**
     * map.clear removes markers, shapes and lines, so the marker list is emptied with it to keep
     * indexes aligned.
     */
    protected void clearMap() {
        if (map != null) {
            map.clear();
            markers.clear();
        }
    }

    /**
     * Turns the top-right and bottom-left screen corners, from the screen width and the map view's
     * measured height, into map bounds. The background step drops the address, zip, city and state
     * parameters so only the bounds apply, and requests page 1 with search id 8. The camera is
     * left where it is afterwards.
     */
    protected synchronized void researchArea() {
        Logger.logInfo("Map Research");
        Analytics.trackEvent("01-Search Results Map View", "Selected", "Research");
        resetDrawing();
        Projection proj = map.getProjection();
        LatLng topRight = proj.fromScreenLocation(new Point(ProjectUtil.screenWidth, 0));
        final double lat1 = topRight.latitude;
        final double lon1 = topRight.longitude;

        LatLng bottomLeft = proj.fromScreenLocation(new Point(0, findViewById(AppResources.Ids.mapView)
                .getMeasuredHeight()));
        final double lat2 = bottomLeft.latitude;
        final double lon2 = bottomLeft.longitude;
        SearchBase task = new SearchBase(this, 1, "Searching...") {
            SimpleListing results = null;

            @Override
            protected void performSearch() {
                if (handleEmptyResults(results))
                    return;
                searchResults = results;

                refreshMap(false,false);
            }

            @Override
            protected void performLoad() {
                results = new SimpleListing();
                session.removeParam("address");
                session.removeParam("zip");
                session.removeParam("city");
                session.removeParam("state");
                session.setMapBounds(lat1, lon1, lat2, lon2);
                session.searchPageSize(1, 8, 0, results, resultsPerPage);

            }
        };

        // The map is cleared before the task starts, so old markers vanish while the search runs.
        clearMap();
        map.clear();

        task.start2();
    }
    /**
     * Clears the whole map and draws the current stroke as an open polyline. It uses the header
     * color, or black when that is light, with the same stroke alpha and width as drawPolygon.
     */
    protected void drawPolyline(){
        map.clear();
        int color = headerColor;
        if(!ProjectUtil.isDarkColor(color))
             color = Color.BLACK;
       
        PolylineOptions options = new PolylineOptions();
        options.addAll(drawnPoints);
        options.color(ProjectUtil.applyAlpha(color,119));
        options.width(5.0f);
        map.addPolyline(options);
    }

    /**
     * Replaces the stroke with the closed, filled shape and starts the search inside it.
     */
    protected void redrawDrawn(){
        map.clear();
        drawPolygon(drawnPoints);
        searchInPolygon(drawnPoints);
    }

    /**
     * Needs the selected marker's bubble to be open. The panorama fragment is looked up through
     * the platform fragment manager, unlike the map's support fragment, and
     * onStreetViewPanoramaReady then shows it.
     */
    public void showStreetView(View v) {
        int markerCount = markers != null ? markers.size() : -1;
        if (position != -1 && position < markerCount && this.markers.get(position).isInfoWindowShown()) {
            streetViewFragment = (StreetViewPanoramaFragment) getFragmentManager()
                    .findFragmentById(AppResources.Ids.streetViewMap);
            streetViewFragment.getStreetViewPanoramaAsync(this);
        } else {
            ProjectUtil.showErrorDialog(getString(AppResources.Strings.select_property_first), this,false);
        }

    }

    /**
     * Hands the results to the list screen through ValueStore under "searchresults", along with
     * default view 0, the search id and the selected position. It clears activities above that
     * screen and finishes this one; without results it does nothing.
     */
    protected void switchToList() {
        if (searchResults != null) {
            Logger.logInfo("Switching to List");
            Analytics.trackEvent("01-Search Results Map View", "Selected", "List");
            Analytics.trackEvent("01-Search Results Map View", "Change in View", "List");
            ValueStore.getInstance().put("searchresults", searchResults);
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("defaultView", 0);
            params.put("searchtype", searchResults.getSearchId());
            params.put("position", position);
            params.put("chacheParam", "searchresults");
            Intent intent = ProjectUtil.createIntent(this, "CombinedResultScreen", params);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            this.finish();
        }
    }

}
