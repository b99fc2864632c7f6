/*
 * Starts each kind of home screen search and checks the searchtype extra on the intent that starts
 * the results screen. It also checks the action and query the stub server recorded. The field
 * before holds how many searches the server had when input began, so searches() returns only those
 * sent since; it must be set before the tap that searches. Results screens may throw in their own
 * onCreate, so search() and results() accept a failure as long as a SearchResults screen was
 * started.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.lorranix.android.AppTest;
import com.lorranix.android.retro.dao.suggester.AddressDatabase;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Searches started from the home screen: the search bar (typed, suggested or spoken), GPS, near
 * me and open houses, zip, listing number and street address.
 * Each ends when the results screen for the search is started and the search reached the server
 * (the results screens themselves are tested apart).
 */
public class SearchBarTest extends AppTest {

    /**
     * Index into the server's search records. It is reset by homeThenInput, by addressScreen and
     * by tests that build a new home.
     */
    private int before;

    /** The searches the server answered since the test's input, as action and query. */
    private List<Map<String, String>> searches() {
        List<Map<String, String>> all = server.records("searches");
        // A view of the records from before onward, so get(0) is the first search this test's
        // input sent.
        return all.subList(before, all.size());
    }

    private boolean resultsStarted() {
        Activity top = device.top();
        // Any activity whose simple name starts with SearchResults counts, so every results screen
        // variant is accepted.
        return top != null && top.getClass().getSimpleName().startsWith("SearchResults");
    }

    /** Waits for the results screen the search starts and returns the intent it was started with. */
    private Intent results() {
        try {
            device.waitUntil(this::resultsStarted, 15000);
        } catch (RuntimeException e) {
            // the results screen's own failure (its issue), once it is started
            assertTrue("the results screen was not started: " + e, resultsStarted());
        }
        // Returns the started screen's own intent, the one that carries searchtype.
        assertTrue(String.valueOf(device.top()), resultsStarted());
        return device.top().getIntent();
    }

    private void homeThenInput() throws Exception {
        home();
        // An empty dialog text means nothing covers the home screen before input begins.
        assertEquals("no dialog over " + device.top(), "", dialogText());
        before = server.records("searches").size();
    }

    /** Runs a command that starts the search, whose results screen may fail in its own onCreate. */
    private void search(String command) throws Exception {
        try {
            device.command(command);
        } catch (RuntimeException e) {
            assertTrue("the results screen was not started: " + e, resultsStarted());
        }
    }

    private String recentSearch() throws Exception {
        // A one-slot array lets the lambda hand back the text, and join makes the read finish
        // before it is returned. get(0) is the newest entry, since getAllRecent lists newest
        // first.
        String[] text = new String[1];
        Thread reader = new Thread(() -> text[0] = AddressDatabase.Companion.getDatabase(device.top())
                .addressDAO().getAllRecent().get(0).getDisplayText());
        reader.start();
        reader.join();
        return text[0];
    }

    @Test
    public void aCityTypedInTheBarIsSearchedByTheServer() throws Exception {
        homeThenInput();
        device.command("type addressField Riverton");
        search("tap search");

        // A typed place is search type 2, sent to properties as an Address search.
        assertEquals(2, results().getIntExtra("searchtype", -1));
        assertEquals("properties", searches().get(0).get("action"));
        assertTrue(searches().get(0).get("query"), searches().get(0).get("query").contains("SearchType=Address&SearchParameter=Riverton"));
    }

    @Test
    public void aPickedSuggestionIsSearchedByItsQueryAndKeptAsRecent() throws Exception {
        homeThenInput();
        device.command("tap addressField");
        assertTrue(device.top() instanceof com.lorranix.android.addons.SAAddressSuggesterActivity);
        device.command("type address Riverton");
        device.waitUntil(this::serverSuggestionsShown, 10000); // in place of the recent searches
        search("pick suggestionList 1"); // the first suggestion of the first group

        // A picked suggestion is type 17 and is searched as a City. It also becomes the newest
        // recent search.
        assertEquals(17, results().getIntExtra("searchtype", -1));
        assertEquals("properties", searches().get(0).get("action"));
        assertTrue(searches().get(0).get("query"), searches().get(0).get("query").contains("SearchType=City&SearchParameter=Riverton"));
        assertEquals("Riverton, OR", recentSearch());
    }

    @Test
    public void aZipCodeOfFiveDigitsIsSearched() throws Exception {
        homeThenInput();
        device.command("tap Zip Code Search");
        device.command("type SearchZip 9720");
        device.command("tap SubmitButton");
        // Four digits are refused. The positive button dismisses the dialog so the zip can be
        // typed again.
        assertTrue(dialogText().contains("5-digit ZIP"));
        device.command("dialog positive");
        device.command("type SearchZip 97034");
        search("tap SubmitButton");

        // A zip search is type 5, and every listed home must be in Harbor Point.
        assertEquals(5, results().getIntExtra("searchtype", -1));
        device.waitUntil(() -> !loading(), 10000);
        android.widget.ListView list = (android.widget.ListView) device.find("ResultList");
        assertTrue(list.getCount() > 0);
        for (int i = 0; i < list.getCount(); i++) { // the zip's homes alone
            assertEquals("Harbor Point", ((com.lorranix.android.listing.Listing) list.getAdapter().getItem(i)).getCity());
        }
    }

    @Test
    public void aListingNumberIsSearched() throws Exception {
        homeThenInput();
        device.command("tap Listing Number");
        device.command("tap SubmitButton");
        assertTrue(dialogText().contains("Please enter a listing number"));
        device.command("dialog positive");
        device.command("type SearchNumber LX24101");
        search("tap SubmitButton");

        // A listing number search is type 6.
        assertEquals(6, results().getIntExtra("searchtype", -1));
    }

    private void allowIfAsked() throws Exception {
        // Permission is allowed only when a prompt shows and no results screen has started yet.
        // Allowing may itself start the search, which is why it goes through search().
        if (device.top() != null && !resultsStarted() && askingPermission()) {
            search("allow");
        }
    }

    @Test
    public void theGpsButtonSearchesAroundTheDevice() throws Exception {
        device.command("location 45.5261 -122.684");
        homeThenInput();
        search("tap GPSLocator");
        allowIfAsked();

        // A search around the device is type 0, sent as a Map search with the device's longitude
        // in its query.
        assertEquals(0, results().getIntExtra("searchtype", -1));
        String query = searches().get(0).get("query");
        assertTrue(query, query.contains("SearchType=Map") && query.contains("-122.684"));
    }

    @Test
    public void nearMeAndOpenHousesFromTheMenuSearchAroundTheDevice() throws Exception {
        homeThenInput();
        device.command("location 45.5261 -122.684"); // a fix once the app runs: its location updates get it
        search("tap Homes Near Me");
        allowIfAsked();
        assertEquals(0, results().getIntExtra("searchtype", -1));
        // Either action is accepted for the near me search.
        assertTrue(searches().get(0).get("action"), searches().get(0).get("action").equals("GpsSearch")
                || searches().get(0).get("action").equals("properties"));

        device = com.lorranix.device.Device.forTest(null);
        device.command("location 45.5261 -122.684");
        homeThenInput();
        search("tap Open Houses");
        allowIfAsked();
        // Open houses is type 15, sent through ImmediateSearch with OpenHouses=A.
        assertEquals(15, results().getIntExtra("searchtype", -1));
        assertEquals("ImmediateSearch", searches().get(0).get("action"));
        assertTrue(searches().get(0).get("query").contains("OpenHouses=A"));
    }

    @Test
    public void theAdvancedFormWithoutAPlaceAndTheHomesNearbyGallerySearchAroundTheDevice() throws Exception {
        server.config().put("ADVANCED_SEARCH_SCREEN_TEMPLATE", "1"); // the form that searches near the device (type 10)
        try {
            device.command("location 45.5261 -122.684");
            homeThenInput();
            device.command("tap Search Homes");
            device.waitUntil(() -> device.top() instanceof AdvanceFilterSearch && !loading(), 10000);
            search("tap buttonSearch");
            allowIfAsked();
            // With no place given, template 1 searches around the device as type 10.
            assertEquals(10, results().getIntExtra("searchtype", -1));
            String query = searches().get(0).get("query");
            assertTrue(query, query.contains("SearchType=Map") && query.contains("-122.684"));
        } finally {
            // Template 0 is put back even if an assertion fails.
            server.config().put("ADVANCED_SEARCH_SCREEN_TEMPLATE", "0");
        }

        // the HomeScreen8 home fills its gallery with the homes around the device (type 16)
        device = com.lorranix.device.Device.forTest(null).withHomeTemplate("HomeScreen8");
        device.command("location 45.5261 -122.684");
        // before is taken before home() because building this home sends the gallery's own search.
        before = server.records("searches").size();
        home();
        device.waitUntil(() -> !searches().isEmpty() && !loading(), 10000);
        String query = searches().get(0).get("query");
        // The gallery's search goes out as SearchType=Menu with the device's longitude.
        assertTrue(query, query.contains("SearchType=Menu") && query.contains("-122.684"));
        androidx.viewpager.widget.ViewPager gallery = (androidx.viewpager.widget.ViewPager) device.find("propGallery");
        assertTrue(device.waitUntil(() -> gallery.getAdapter() != null && gallery.getAdapter().getCount() > 0, 10000));
    }

    @Test
    public void anInternationalAppSearchesThePickedCountrysProvinceAndCity() throws Exception {
        // INTERNATIONAL_APP is set back to false in finally, even if an assertion fails.
        server.config().put("INTERNATIONAL_APP", "true");
        try {
            homeThenInput();
            device.command("tap countrySelect");
            device.waitUntil(() -> dialogText().contains("Canada"), 10000);
            device.command("dialog 1"); // Canada
            device.command("dialog 0"); // its one province, British Columbia
            device.command("pick list 0"); // the list's prompt, not a city
            device.command("tap search");
            // Searching with only the list's prompt picked asks for a city.
            assertTrue(dialogText(), dialogText().contains("Select City"));
            device.command("dialog positive");
            android.view.View cities = device.find("citySpinner"); // a touch opens the city list again
            long t = android.os.SystemClock.uptimeMillis();
            cities.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
            device.command("pick list 1"); // Port Alder
            search("tap search");

            // A country's city is type 3. Its query carries country, province and the city, with
            // the space sent as +.
            assertEquals(3, results().getIntExtra("searchtype", -1));
            String query = searches().get(0).get("query");
            assertTrue(query, query.contains("country=CA") && query.contains("province=BC") && query.contains("SearchType=City&SearchParameter=Port+Alder"));
        } finally {
            server.config().put("INTERNATIONAL_APP", "false");
        }
    }

    /** The street address screen, which no menu item opens: it is started as its subclasses are. */
    private void addressScreen() throws Exception {
        Activity home = home();
        before = server.records("searches").size();
        // The screen is started by class name from the home activity, and before is already set so
        // its search is counted.
        home.startActivity(new Intent().setClassName(home, "com.lorranix.android.search.AddressSearch"));
        device.command("print");
    }

    @Test
    public void aStreetAddressIsStandardizedThenSearched() throws Exception {
        addressScreen();
        device.command("tap SubmitButton");
        assertTrue(dialogText().contains("Please enter an address"));
        device.command("dialog positive");
        device.command("type SearchAddress 1420 NW Alder St");
        search("tap SubmitButton");

        // the server's one match is taken at once
        assertEquals(12, results().getIntExtra("searchtype", -1));
    }

    @Test
    public void aStreetOfSeveralAddressesListsThemAndThePickedOneIsSearched() throws Exception {
        addressScreen();
        device.command("type SearchAddress Lakeshore Rd");
        device.command("tap SubmitButton");
        device.waitUntil(() -> device.top() instanceof AddressList && !loading(), 10000);
        android.widget.ListView list = (android.widget.ListView) device.find("StateListView");
        assertEquals(2, list.getCount()); // 22 and 5 Lakeshore Rd (sold)
        String picked = String.valueOf(list.getAdapter().getItem(0));
        // Each row reads as number and street, city, state and zip.
        assertEquals("22 Lakeshore Rd, Harbor Point, OR, 97034", picked);
        search("pick StateListView 0");

        assertEquals(12, results().getIntExtra("searchtype", -1));
        device.waitUntil(() -> !loading(), 10000);
        String query = searches().get(0).get("query");
        // The picked row's parts are sent as separate fields, with spaces encoded as +.
        assertTrue(query, query.contains("number=22&street=Lakeshore+Rd&state=OR&city=Harbor+Point&"));
        assertEquals("", dialogText());
        // No dialog is left, and the search finds exactly one home.
        assertEquals(1, ((android.widget.ListView) device.find("ResultList")).getCount());
    }

    @Test
    public void theMortgageAndBrokerScreensStandardizeAndSearchTheirAddress() throws Exception {
        for (String screen : new String[] { "MortgageSearch", "BrokerSearch" }) {
            // Each screen gets a new device and home, and before is reset, so get(0) is that
            // screen's own search.
            device = com.lorranix.device.Device.forTest(null);
            Activity home = home();
            before = server.records("searches").size();
            home.startActivity(new Intent().setClassName(home, "com.lorranix.android.search.ancillary." + screen));
            device.command("print");
            device.command("tap SearchAddress"); // clears the prompt shown in the field
            device.command("tap SubmitButton");
            assertTrue(dialogText().contains("Please enter an address"));
            device.command("dialog positive");
            device.command("type SearchAddress 1420 NW Alder St");
            search("tap SubmitButton");
            assertEquals(12, results().getIntExtra("searchtype", -1));
            device.waitUntil(() -> !searches().isEmpty(), 10000);
            // Both screens search as type 12 through the AddressSearch action.
            assertEquals("AddressSearch", searches().get(0).get("action"));
        }
    }

    @Test
    public void aTermTheServerCannotPlaceOffersItsCandidatesOrItsError() throws Exception {
        homeThenInput();
        device.command("type addressField Rivert");
        device.command("tap search");
        device.waitUntil(() -> dialogText().contains("Select an address"), 10000);
        assertTrue(dialogText(), dialogText().contains("Riverton"));
        search("pick addressList 0"); // picking a candidate searches again by its parts, to its homes
        assertEquals(2, results().getIntExtra("searchtype", -1));
        // get(1) is the second search: the first one offered candidates, and the second searches
        // the picked candidate by its city.
        assertTrue(searches().get(1).get("query"), searches().get(1).get("query").contains("city=Riverton"));
        device.waitUntil(() -> !loading(), 10000);
        assertTrue(((android.widget.ListView) device.find("ResultList")).getCount() > 0);

        device = com.lorranix.device.Device.forTest(null);
        homeThenInput();
        device.command("type addressField Zzyzx");
        device.command("tap search");
        device.waitUntil(() -> dialogText().contains("No homes found"), 10000);
        assertTrue(dialogText(), dialogText().contains("No homes found for \"Zzyzx\""));
    }

    @Test
    public void aSpokenPlaceIsGeocodedAndFillsTheSearchBar() throws Exception {
        home(); // the first start: the login after the terms brings a new menu, the home is built for it then
        device.command("tap voiceReco");
        assertTrue(device.top() instanceof com.lorranix.android.util.VoiceRecognitionActivity);
        device.command("say Harbor Point Oregon"); // what the speech recognizer heard
        device.waitUntil(() -> dialogText().contains("Select an address"), 10000);
        // Picks the first candidate of the dialog, whose address then fills the search bar.
        device.command("pick - 0");
        assertEquals("Harbor Point, OR, 97034", ((android.widget.TextView) device.find("addressField")).getText().toString());

        device.command("type addressField");
        device.command("tap voiceReco");
        device.command("say 1420 NW Alder St"); // a street address keeps its street's name
        device.waitUntil(() -> dialogText().contains("Select an address"), 10000);
        device.command("pick - 0");
        assertEquals("1420 NW Alder St, Riverton, OR, 97201", ((android.widget.TextView) device.find("addressField")).getText().toString());

        device.command("type addressField");
        device.command("tap voiceReco");
        device.command("say Zzyzx");
        device.waitUntil(() -> dialogText().contains("not recognized"), 10000);
        assertTrue(dialogText(), dialogText().contains("The address was not recognized"));
    }

    @Test
    public void theListingNumberPanelSearchesThroughTheActionServer() throws Exception {
        Activity home = home();
        before = server.records("searches").size();
        // no menu item opens this panel: it is started by its name
        home.startActivity(new Intent().setClassName(home, "com.lorranix.android.search.ListingNumberSearch"));
        device.command("print");
        // Submitting with an empty field shows the required-number prompt.
        device.command("tap listingSearchGo");
        assertTrue(dialogText().contains("A listing number is required"));
        device.command("dialog positive");
        device.command("type listingNumberField LX24101");
        search("tap listingSearchGo");

        // Type 6, like the Listing Number item, but sent through the ListingNumberSearch action
        // with listingNumber in the query.
        assertEquals(6, results().getIntExtra("searchtype", -1));
        assertEquals("ListingNumberSearch", searches().get(0).get("action"));
        assertTrue(searches().get(0).get("query").contains("listingNumber=LX24101"));
    }
}
