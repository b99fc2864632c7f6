/*
 * Drives the advanced search forms end to end against the stub server. The server config picks
 * which form class a menu item opens, and each test fills in and submits that form. It then checks
 * the search type handed to the results screen, the parameters recorded by SearchApi and the
 * listing found. Results screens are caught by the device's holdIf predicate, so openForm and
 * searched read their intent from device.held. The Cedar Hollow helpers instead let the results
 * screen run and read the queries the server recorded.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.lorranix.android.AppTest;
import com.lorranix.android.listing.SimpleListing;
import com.lorranix.android.results.details.ResultDetailV2;
import com.lorranix.android.results.enhancedui.SearchResultsActivity;
import com.lorranix.android.model.SearchApi;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ValueStore;

import org.junit.Test;

/**
 * Advanced search in each template the server's ADVANCED_SEARCH_SCREEN_TEMPLATE chooses. The
 * tests stop where the results screen is started with what the server found.
 */
public class AdvancedSearchTest extends AppTest {

    /** Opens "Search Homes" with the server's config choosing the template. */
    private Activity openForm(String template) throws Exception {
        return openForm(template, "Search Homes");
    }

    private Activity openForm(String template, String menuItem) throws Exception {
        // Set before the home screen opens the menu item, so the template applies to the form
        // opened next.
        server.config().put("ADVANCED_SEARCH_SCREEN_TEMPLATE", template);
        // Any screen under the results package matches this predicate, and searched() reads its
        // intent from device.held.
        device.holdIf = name -> name.startsWith("com.lorranix.android.results.");
        AdvancedSearch.resetFilters(); // the form's static fields, empty in a newly started app
        home();
        device.command("tap " + menuItem);
        // The form is ready once the AppActivity has left the top and loading has stopped. The top
        // activity is returned so callers can assert which form class the template chose.
        device.waitUntil(() -> !(device.top() instanceof com.lorranix.android.AppActivity) && !loading(), 10000);
        return device.top();
    }

    /** Waits for the results screen the search starts and returns what the server found. */
    private SimpleListing searched(int searchType) {
        device.waitUntil(() -> !device.held.isEmpty(), 10000);
        // waitUntil is followed by its own assert, so a timeout fails with whatever dialog text is
        // showing.
        assertFalse("no results screen: " + dialogText(), device.held.isEmpty());
        // Only the first held intent is used. Its searchtype must match the caller's value: 5 for
        // a template 0 zip, 2 for a city in templates 1 and 2, and 3 for a neighbourhood or
        // country search.
        Intent results = device.held.get(0);
        assertEquals(searchType, results.getIntExtra("searchtype", -1));
        // The intent carries only a key under chacheParam. The listing itself is taken from
        // ValueStore under that key and cast to SimpleListing.
        return (SimpleListing) ValueStore.getInstance().get(results.getStringExtra("chacheParam"));
    }

    /** Waits for the form template 2 builds from the server's RefineSettingsFlex. */
    private void formShown() {
        // Template 2 fills in its fields after the activity starts, so the appearance of
        // addressField is the sign that the form can take input.
        device.waitUntil(() -> device.top().findViewById(com.lorranix.android.resources.R.id.addressField) != null, 10000);
    }

    /** A finger on the bar from one fraction of its width to another. */
    private static void drag(android.view.View bar, float from, float to) {
        // All three events share the down time t. The move and the up are stamped 50 and 100 ms
        // later, at mid-height, with x as a fraction of the width: from 0 to 2.4/7 of a 700 px bar
        // is 0 to 240 px.
        long t = android.os.SystemClock.uptimeMillis();
        int y = bar.getHeight() / 2;
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, from * bar.getWidth(), y, 0));
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, to * bar.getWidth(), y, 0));
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, to * bar.getWidth(), y, 0));
    }

    private static String param(String name) {
        // Reads a named parameter from the SearchApi instance that peekInstance returns, which is
        // where the assertions below look for the submitted filters.
        return SearchApi.peekInstance().getParam(name);
    }

    @Test
    public void template0SearchesAZipWithOpenHouses() throws Exception {
        assertEquals(AdvancedSearch.class, openForm("0").getClass());
        device.command("type ZipEntry 97201");
        device.command("tap openHouseToggle");
        device.command("tap submit");
        SimpleListing found = searched(5);
        // Template 0 sends the zip as lower-case zip and open houses as A. Template 1 below uses
        // OpenHouses instead, so each template has its own parameter names.
        assertEquals("97201", param("zip"));
        assertEquals("A", param("openHouses"));
        assertTrue(found.getTotalCount() > 0);
    }

    @Test
    public void template1SearchesACityWithOpenHousesAndPriceReduced() throws Exception {
        assertEquals(AdvanceFilterSearch.class, openForm("1").getClass());
        device.command("type addressField Riverton");
        device.command("tap openHouseToggle");
        device.command("tap priceReductionToggle");
        device.command("tap buttonSearch");
        SimpleListing found = searched(2);
        assertEquals("A", param("OpenHouses"));
        // The price-reduced toggle shows up as RecentPriceChange=true.
        assertEquals("true", param("RecentPriceChange"));
        assertTrue(found.getTotalCount() > 0);
    }

    @Test
    public void template2SearchesWithTheServersFormAndKeepsItsDefaults() throws Exception {
        assertEquals(AdvanceFilterSearchV2.class, openForm("2").getClass());
        formShown();
        device.command("type addressField Riverton");
        device.command("tap 3+");
        drag(device.find("rangeSeekbar"), 0f, 2.4f / 7); // the price's minimum to its third option
        device.command("tap Search");
        SimpleListing found = searched(2);
        assertEquals("Riverton", param("address"));
        assertEquals("300000", param("minPrice"));
        assertEquals("3", param("beds"));
        assertTrue(found.getTotalCount() > 0);
        // The chosen beds must also appear in the adv_search_defaults preference, stored there as
        // JSON.
        assertTrue(ProjectUtil.getPrefString(device.top(), "adv_search_defaults").contains("\"beds\":\"3\""));
    }

    @Test
    public void neighborhoodsSearchesTheCityPickedFromTheAToZList() throws Exception {
        assertEquals(AdvancedSearch.class, openForm("0", "Neighborhoods").getClass());
        device.command("type ZipEntry"); // the form keeps the zip of an earlier test's search
        device.command("tap citySpinner"); // the server's one US state is already chosen
        assertEquals(SideIndex.class, device.top().getClass());
        android.widget.ListAdapter rows = ((android.widget.ListView) device.find("ListView01")).getAdapter();
        // Each row must sort strictly before the next one. A list of zero or one rows passes
        // without any comparison.
        for (int i = 1; i < rows.getCount(); i++) { // A-Z, as its letter index expects
            assertTrue(rows.getItem(i - 1) + ", " + rows.getItem(i), String.valueOf(rows.getItem(i - 1)).compareTo(String.valueOf(rows.getItem(i))) < 0);
        }
        device.command("pick ListView01 0");
        device.waitUntil(() -> device.top() instanceof AdvancedSearch && !loading(), 10000);
        assertEquals("Cedar Hollow", ((android.widget.TextView) device.find("citySpinner")).getText().toString());
        // Counting the recorded searches first makes index before point at the search this submit
        // sends.
        int before = server.records("searches").size();
        device.command("tap submit");
        assertTrue(searched(3).getTotalCount() > 0);
        java.util.List<java.util.Map<String, String>> searches = server.records("searches");
        assertEquals(before + 1, searches.size());
        assertEquals("CommunitySearch", searches.get(before).get("action"));
        String query = searches.get(before).get("query");
        // The neighbourhood search goes to CommunitySearch with state and city in its query.
        // Matching only city=Cedar leaves the encoding of the space in Cedar Hollow unchecked.
        assertTrue(query, query.contains("state=OR") && query.contains("city=Cedar"));
    }

    @Test
    public void aCountryOtherThanTheUsSearchesAnyOfItsCitiesForSale() throws Exception {
        openForm("0");
        device.command("tap CountrySpinner");
        device.command("pick ListView01 1"); // Canada: the form keeps the country and the city
        device.waitUntil(() -> device.top() instanceof AdvancedSearch && !loading(), 10000);
        assertFalse(shows("stateSpinner"));
        assertEquals("Any", ((android.widget.TextView) device.find("citySpinner")).getText().toString());
        // The toggle is tapped only if it is off, so open houses are on whatever state the form
        // started in.
        if (!((android.widget.ToggleButton) device.find("openHouseToggle")).isChecked()) {
            device.command("tap openHouseToggle");
        }
        device.command("tap submit"); // no open houses there: the server's message
        device.waitUntil(() -> dialogText().contains("No homes match"), 10000);
        // No results screen is held when the server reports no match.
        assertTrue(device.held.isEmpty());
        device.command("dialog OK");
        device.waitUntil(() -> device.top() instanceof AdvancedSearch && !loading(), 10000);

        // A second tap turns open houses off, and the same search then finds Port Alder's homes.
        device.command("tap openHouseToggle");
        device.command("tap submit");
        SimpleListing found = searched(3);
        assertEquals("CA", param("country"));
        assertEquals("Any", param("city"));
        assertTrue(found.getTotalCount() > 0);
        assertEquals("Port Alder", found.getChild(0).getCity());
    }

    /** Neighborhoods, with Cedar Hollow picked and searched: the results screen. */
    private void searchCedarHollow() throws Exception {
        openForm("0", "Neighborhoods");
        // Clearing holdIf lets the results screen run, and resultsShown waits for it to be the top
        // activity.
        device.holdIf = null;
        device.command("type ZipEntry"); // the form keeps the zip of an earlier test's search
        device.command("tap citySpinner");
        device.command("pick ListView01 0");
        device.waitUntil(() -> device.top() instanceof AdvancedSearch && !loading(), 10000);
        device.command("tap submit");
        resultsShown();
    }

    private void resultsShown() {
        // Waits up to 20000, twice the other waits, for SearchResultsActivity to be on top and
        // done loading.
        device.waitUntil(() -> device.top() instanceof SearchResultsActivity && !loading(), 20000);
    }

    /** The refine form, with the place searched: returns whether it has open houses on. */
    private boolean refineFormOfCedarHollow() {
        device.waitUntil(() -> device.top() instanceof AdvancedSearch && !loading(), 10000);
        // Refine must bring back the place that was searched, Oregon and Cedar Hollow, whether it
        // is opened from the results or from a detail.
        assertEquals("Oregon", ((android.widget.TextView) device.find("stateSpinner")).getText().toString());
        assertEquals("Cedar Hollow", ((android.widget.TextView) device.find("citySpinner")).getText().toString());
        return ((android.widget.ToggleButton) device.find("openHouseToggle")).isChecked();
    }

    /** Submits the form; returns the query of the search that reached the server. */
    private String submitToResults() throws Exception {
        int before = server.records("searches").size();
        device.command("tap submit");
        resultsShown();
        // The first search recorded after before is the one this submit sent. get throws if the
        // server recorded none.
        java.util.Map<String, String> search = server.records("searches").get(before);
        assertEquals("CommunitySearch", search.get("action"));
        return search.get("query");
    }

    @Test
    public void template2OpenedToRefineASearchAroundTheDeviceShowsItsForm() throws Exception {
        server.config().put("ADVANCED_SEARCH_SCREEN_TEMPLATE", "2");
        home();
        // as the map's and the gallery's Refine open it for the homes near the device (search type 0)
        device.open(new Intent().setClassName(device.top(), AdvanceFilterSearchV2.class.getName()).putExtra("searchType", 0));
        // With searchType 0 no place comes with the intent, yet the form must still show its
        // address field.
        formShown();
        assertTrue(device.find("addressField").isShown());
    }

    @Test
    public void refineFromTheResultsAndFromADetailSearchesThePlaceAgainWithTheFormsFilters() throws Exception {
        searchCedarHollow();
        device.command("menu Refine");
        if (!refineFormOfCedarHollow()) { // the form keeps the toggles of an earlier test's search
            device.command("tap openHouseToggle");
        }
        String query = submitToResults();
        // The refined search keeps the city and adds open houses as openHouses=A.
        assertTrue(query, query.contains("city=Cedar") && query.contains("openHouses=A"));

        android.widget.ListView list = (android.widget.ListView) device.find("ResultList");
        int row = 0;
        // Rows that are not a DetailedListing are skipped, so row ends at the first detailed
        // listing in the adapter.
        while (!(list.getAdapter().getItem(row) instanceof com.lorranix.android.listing.DetailedListing)) {
            row++;
        }
        device.command("pick ResultList " + row);
        device.waitUntil(() -> device.top() instanceof ResultDetailV2 && !loading(), 15000);
        device.command("tap refineButton");
        assertTrue(refineFormOfCedarHollow()); // with the open houses of the search shown
        // Turning the toggle off here must drop the filter from the next query.
        device.command("tap openHouseToggle");
        query = submitToResults();
        assertTrue(query, query.contains("city=Cedar") && !query.contains("openHouses"));
    }

    @Test
    public void template0WithoutAPlaceAsksForOne() throws Exception {
        openForm("0");
        device.command("tap submit");
        // With neither a place nor a listing number, the form stops at its prompt and nothing is
        // held.
        assertTrue(dialogText().contains("Please enter an address or a listing number."));
        assertTrue(device.held.isEmpty());
    }

    @Test
    public void template2ClearResetsTheCriteria() throws Exception {
        openForm("2");
        formShown();
        device.command("tap 3+");
        // Clear must undo the 3+ tap, so the search sent afterwards carries a beds value other
        // than 3.
        device.command("tap Clear");
        device.command("type addressField Riverton");
        device.command("tap Search");
        searched(2);
        assertNotEquals("3", param("beds"));
    }
}
