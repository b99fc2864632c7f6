package com.lorranix.android.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityGroup;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;

import com.lorranix.android.AppTest;
import com.lorranix.android.listing.DetailedListing;
import com.lorranix.android.listing.SimpleListing;
import com.lorranix.android.model.DataProvider;
import com.lorranix.android.results.details.ResultDetailV2;
import com.lorranix.android.results.enhancedui.SearchResultsActivity;
import com.lorranix.android.results.enhancedui.SearchResultsGallery;
import com.lorranix.android.results.map.SearchResultsMapNew;
import com.lorranix.android.search.AddressValidateAndSearch;
import com.lorranix.android.search.AdvancedSearch;
import com.lorranix.android.search.SaveSearch;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.device.Device;
import com.lorranix.device.MapsModule;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;

/** The results of a city search typed on the home screen: list, sort, units, photos, map. */
public class ResultsTest extends AppTest {

    private final ByteArrayOutputStream screens = new ByteArrayOutputStream();

    /** From home, searches the city typed into the address field; returns the results screen. */
    private Activity searchCity(String city) throws Exception {
        device = Device.forTest(new PrintStream(screens, true));
        home();
        device.command("type addressField " + city);
        device.command("tap search");
        device.waitUntil(() -> !(device.top() instanceof AddressValidateAndSearch) // the results, or an error
                || !dialogText().isEmpty() && !loading() && !dialogText().contains("Searching"), 30000);
        device.waitUntil(() -> !loading(), 20000);
        return device.top();
    }

    private Activity tab() {
        return ((ActivityGroup) device.top()).getCurrentActivity();
    }

    @Test
    public void theListShowsTheCitysListingsAndSortsByTheServersOptions() throws Exception {
        Activity results = searchCity("Riverton");
        assertEquals(SearchResultsActivity.class, results.getClass());
        assertEquals(SearchResults.class, tab().getClass()); // string default_ui 1, defaultView 0: the List tab
        ListView list = (ListView) device.find("ResultList");
        assertTrue(list.getCount() > 1);
        String rows = screen();
        assertTrue(rows, rows.contains("Riverton, OR") && !rows.contains("Harbor Point"));
        assertTrue(rows, rows.matches("(?s).*\\$[0-9,]+.*\\d Beds.*Baths.*"));

        device.command("menu Sort results"); // the server's sortOptions
        String options = dialogText();
        assertTrue(options, options.contains("Price (Low to High)"));
        ListView sorts = ((android.app.AlertDialog) device.shownDialog()).getListView();
        int row = 0;
        while (!"Price (Low to High)".equals(String.valueOf(sorts.getAdapter().getItem(row)))) {
            row++;
        }
        device.command("dialog " + row);
        device.waitUntil(() -> device.top() != results && device.top() instanceof SearchResultsActivity && !loading(), 30000);
        assertTrue(screen(), screen().contains("Sorted By Price (Low to High)"));
    }

    @Test
    public void theMenusMapSearchShowsTheLastResultsOnTheMap() throws Exception {
        device.command("location 45.523 -122.676");
        searchCity("Riverton");
        SimpleListing found = SearchResultsActivity.currentResults;
        for (int i = 0; i < 3 && !(device.top() instanceof com.lorranix.android.HomeScreen1); i++) {
            device.command("back");
        }
        MapsModule.StandInMap earlier = MapsModule.shown();
        device.command("tap Map Search"); // mapper.SearchMapper, the map screen
        if (askingPermission()) {
            device.command("allow");
        }
        device.waitUntil(() -> MapsModule.shown() != earlier && MapsModule.shown().markers().size() == found.getChildCount(), 10000);
        assertEquals(SearchResultsMapNew.class, device.top().getClass());
        assertEquals(found.getChildCount(), MapsModule.shown().markers().size());
    }

    /** Back until the results screen shows again. */
    private void backToResults() throws Exception {
        for (int i = 0; i < 4 && !(device.top() instanceof SearchResultsActivity && device.shownDialog() == null); i++) {
            device.command("back");
        }
        assertTrue(device.top() instanceof SearchResultsActivity);
    }

    @Test
    public void theListsMenuOpensTheContactOptionsSavingRefiningAndThePhotoView() throws Exception {
        searchCity("Riverton");
        device.command("menu Contact");
        assertTrue(dialogText(), dialogText().contains("Call"));
        backToResults();
        device.command("menu Save");
        device.waitUntil(() -> device.top() instanceof SaveSearch && !loading(), 10000);
        assertEquals(SaveSearch.class, device.top().getClass());
        backToResults();
        device.command("menu Refine");
        device.waitUntil(() -> device.top() instanceof AdvancedSearch && !loading(), 10000);
        assertTrue(device.top() instanceof AdvancedSearch);
        backToResults();
        device.command("menu View"); // List or Photo
        device.command("dialog Photo");
        device.waitUntil(() -> device.top() instanceof PhotoView && !loading(), 10000);
        assertEquals(PhotoView.class, device.top().getClass());
        assertTrue(screen(), screen().contains("Riverton, OR"));
    }

    @Test
    public void aCityWithMoreListingsThanAPageLoadsTheNextPageAtTheMoreRow() throws Exception {
        searchCity("Summit Falls"); // 12 listings for sale, 10 a page
        ListView list = (ListView) device.find("ResultList");
        assertEquals(11, list.getCount()); // the first page and the "more" row
        assertEquals(null, list.getAdapter().getItem(10));
        // a row's photo arrives as the user scrolls to the end of the list
        new Handler(Looper.getMainLooper()).post(((BaseAdapter) list.getAdapter())::notifyDataSetChanged);
        device.command("scroll ResultList 10");
        device.waitUntil(() -> list.getCount() == 12 && !loading(), 20000);
        assertEquals(12, list.getCount()); // the second page, and no more row
        assertTrue(server.records("searches").toString().contains("Page=2"));
        assertTrue(screen(), screen().contains("Summit Falls, OR"));
    }

    @Test
    public void aBuildingOpensItsUnitsAndAStaleProSessionAsksForTheLogin() throws Exception {
        searchCity("Riverton");
        ListView list = (ListView) device.find("ResultList");
        int building = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (!(list.getAdapter().getItem(i) instanceof DetailedListing)) {
                building = i;
            }
        }
        assertTrue(building >= 0);
        ProjectUtil.putStringPref(device.top(), "tgt", "lapsed-ticket");
        device.command("pick ResultList " + building);
        device.waitUntil(() -> !loading() && !dialogText().contains("Retrieving"), 20000);
        assertEquals("03002", DataProvider.getStatusCode());
        assertTrue(screens.toString().contains("ProAuthenticate"));
        assertFalse(device.top() instanceof ResultsActivity);
        device.command("back"); // from the login screen back to the results

        ProjectUtil.putStringPref(device.top(), "tgt", null);
        device.command("pick ResultList " + building);
        device.waitUntil(() -> device.top() instanceof ResultsActivity, 20000);
        assertEquals(ResultsActivity.class, device.top().getClass()); // the units screen of that location
        device.waitUntil(() -> !loading() && !dialogText().contains("Retrieving"), 20000);
        ListView units = (ListView) device.find("ResultList");
        assertEquals(3, units.getCount()); // 100 Harbor Way's three units, from Location.action
        assertTrue(screen(), screen().contains("100 Harbor Way") && screen().contains("$389,000"));
        device.command("pick ResultList 1");
        device.waitUntil(() -> device.top() instanceof ResultDetailV2 && !loading(), 20000);
        assertEquals("$389,000", String.valueOf(((android.widget.TextView) device.find("price")).getText()));
    }

    @Test
    public void thePhotoTabShowsTheGalleryItsComparableSalesAndAPhotoFullScreen() throws Exception {
        searchCity("Riverton");
        device.command("tap photoButton");
        device.waitUntil(() -> !loading(), 20000);
        assertEquals(SearchResultsGallery.class, tab().getClass());
        assertTrue(screen(), screen().contains("Riverton, OR"));
        SearchResultsGallery gallery = (SearchResultsGallery) tab();
        while (!"1420 NW Alder St".equals(gallery.searchResults.getChild(gallery.currentIndex).getStreet())) {
            device.command("tap nextPropertyLayout"); // a house, which has a sold house nearby
        }
        // its status section (the last one: the facts above show the status too) opens the comparable
        // sales (GetCompsForProperty), each with its address and facts
        String status = ((DetailedListing) gallery.searchResults.getChild(gallery.currentIndex)).getStatus();
        ArrayList<View> shown = new ArrayList<>();
        device.waitUntil(() -> { // the listing's facts come with its detail
            shown.clear();
            gallery.getWindow().getDecorView().findViewsWithText(shown, status, View.FIND_VIEWS_WITH_TEXT);
            return !shown.isEmpty();
        }, 10000);
        // the pre-approval section unfolds; its one open house offers to be added to the calendar
        ArrayList<View> headers = new ArrayList<>();
        gallery.getWindow().getDecorView().findViewsWithText(headers, "Get Pre-Approved", View.FIND_VIEWS_WITH_TEXT);
        ((View) headers.get(0).getParent()).performClick();
        assertSame(gallery, tab());
        headers.clear();
        gallery.getWindow().getDecorView().findViewsWithText(headers, "Open house", View.FIND_VIEWS_WITH_TEXT);
        headers.removeIf(header -> !"Open house".contentEquals(((android.widget.TextView) header).getText()));
        ((View) headers.get(0).getParent()).performClick();
        assertTrue(dialogText(), dialogText().contains("Add to calendar"));
        device.command("dialog Cancel");

        ((View) shown.get(shown.size() - 1).getParent()).performClick(); // its header bar
        device.waitUntil(() -> !dialogText().contains("Searching"), 10000);
        assertTrue(screen(), screen().contains("2270 NW Overton St") && screen().contains("For Sale - Sold"));

        android.widget.Gallery photos = (android.widget.Gallery) device.find("photos");
        photos.performItemClick(photos.getChildAt(0), 0, 0);
        device.waitUntil(() -> device.top() instanceof PhotoShow, 10000);
        assertEquals(PhotoShow.class, device.top().getClass());
    }

    /** The server's last search, decoded, and the GeoJSON polygon it was sent: [lon, lat] pairs. */
    private double[][] lastSearchedPolygon() throws Exception {
        List<Map<String, String>> searches = server.records("searches");
        String query = Uri.decode(searches.get(searches.size() - 1).get("query"));
        assertTrue(query, query.contains("SearchType=Map"));
        JSONArray ring = new JSONObject(query.substring(query.indexOf("SearchParameter=") + "SearchParameter=".length()).split("&")[0])
                .getJSONArray("features").getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(0);
        double[][] points = new double[ring.length()][];
        for (int i = 0; i < points.length; i++) {
            points[i] = new double[] {ring.getJSONArray(i).getDouble(0), ring.getJSONArray(i).getDouble(1)};
        }
        return points;
    }

    @Test
    public void theMapTabShowsAMarkerPerListingAndSearchesTheAreaShownOrDrawn() throws Exception {
        searchCity("Riverton");
        SimpleListing found = SearchResultsActivity.currentResults;
        MapsModule.StandInMap earlier = MapsModule.shown();
        device.command("tap mapButton");
        device.waitUntil(() -> MapsModule.shown() != earlier && !MapsModule.shown().markers().isEmpty(), 10000);
        MapsModule.StandInMap map = MapsModule.shown();
        assertEquals(found.getChildCount(), map.markers().size()); // one a location, a building's units in one
        for (int i = 0; i < found.getChildCount(); i++) {
            assertEquals(found.getChild(i).getLatitude(), map.markers().get(i).getPosition().latitude, 1e-9);
            assertEquals(found.getChild(i).getLongitude(), map.markers().get(i).getPosition().longitude, 1e-9);
        }
        // at its first showing the map fits the markers, then centres the selected listing
        double selected = found.getChild(SearchResultsActivity.selectedIndex).getLongitude();
        assertTrue(device.waitUntil(() -> Math.abs(map.camera().getCenter().longitude - selected) < 1e-4, 5000)); // to a pixel
        assertTrue(screen(), screen().contains("Showing " + found.getChildCount() + " of " + found.getChildCount()));

        // with its bubble open; a tap on the map away from the markers closes it
        assertTrue(texts(map.infoWindow()).contains(found.getChild(SearchResultsActivity.selectedIndex).getStreet()));
        device.command("stroke mapView 5,5 5,5");
        assertTrue(device.waitUntil(() -> map.infoWindow() == null, 5000));
        // the camera stands a bubble's height above the selected listing, which on this small screen
        // leaves the listings below the map: the user drags the map up to them
        device.command("stroke mapView 160,210 160,110 160,10");
        device.waitUntil(() -> shows("Search this area"), 5000);
        LatLngBounds shown = map.camera();
        device.command("tap research");
        device.waitUntil(() -> !dialogText().contains("Searching"), 20000);
        double[][] area = lastSearchedPolygon(); // search type 8: the corners of the map shown
        assertEquals(5, area.length);
        assertEquals(shown.northeast.longitude, area[0][0], 1e-6);
        assertEquals(shown.northeast.latitude, area[0][1], 1e-6);
        assertEquals(shown.southwest.longitude, area[2][0], 1e-6);
        assertEquals(shown.southwest.latitude, area[2][1], 1e-3); // the map view's bottom edge
        int inside = 0;
        for (int i = 0; i < found.getChildCount(); i++) {
            inside += shown.contains(new com.google.android.gms.maps.model.LatLng(found.getChild(i).getLatitude(), found.getChild(i).getLongitude())) ? 1 : 0;
        }
        assertTrue(inside > 0);
        assertEquals(inside, map.markers().size()); // what that area holds

        device.command("tap drawButton"); // the user draws a shape around a part of the map
        device.command("stroke drawView 50,50 100,52 150,55 200,57 250,60 248,110 245,160 242,210 240,250 190,248"
                + " 140,245 90,242 60,240 57,180 55,120 53,70");
        device.waitUntil(() -> !dialogText().contains("Searching"), 20000);
        double[][] drawn = lastSearchedPolygon(); // search type 14: the drawn shape, closed
        assertTrue(drawn.length > 5);
        assertEquals(drawn[0][0], drawn[drawn.length - 1][0], 0);
        assertTrue(map.shapes().stream().anyMatch(shape -> shape instanceof PolygonOptions)); // shown on the map

        // a tap on a marker shows the listing's bubble; a tap on the bubble opens the listing
        android.graphics.Point marker = map.toScreen(map.markers().get(0).getPosition());
        device.command("stroke mapView " + marker.x + "," + marker.y + " " + marker.x + "," + marker.y);
        View bubble = map.infoWindow();
        String street = texts(bubble).split("\n")[1].trim(); // price, street, MLS#, ...
        assertTrue(texts(bubble), street.matches("\\d+ .+"));
        marker = map.toScreen(map.markers().get(0).getPosition()); // the map has moved the bubble into view
        int onBubble = marker.y - 35 - bubble.getHeight() + 10;
        device.command("stroke mapView " + marker.x + "," + onBubble + " " + marker.x + "," + onBubble);
        assertTrue(screen(), device.waitUntil(() -> (device.top() instanceof ResultDetailV2 || device.top() instanceof ResultsActivity) && !loading(), 15000));
        String opened = screen();
        assertTrue(opened, opened.contains(street)); // the listing (or building) the bubble showed
    }

    @Test
    public void aCityWithoutListingsShowsTheError() throws Exception {
        Activity top = searchCity("Nowhere Springs");
        assertFalse(top instanceof SearchResultsActivity);
        assertFalse(dialogText().isEmpty());
    }
}
