package com.lorranix.android.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityGroup;
import android.widget.ListView;

import com.lorranix.android.AppTest;
import com.lorranix.android.listing.DetailedListing;
import com.lorranix.android.model.DataProvider;
import com.lorranix.android.results.details.ResultDetailV2;
import com.lorranix.android.results.enhancedui.SearchResultsActivity;
import com.lorranix.android.results.enhancedui.SearchResultsGallery;
import com.lorranix.android.search.AddressValidateAndSearch;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.device.Device;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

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
        device.waitUntil(() -> !(device.top() instanceof AddressValidateAndSearch), 30000);
        device.waitUntil(() -> !loading(), 20000);
        return device.top();
    }

    private Activity tab() {
        return ((ActivityGroup) device.top()).getCurrentActivity();
    }

    private String screen() {
        return texts(device.top().getWindow().getDecorView());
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
    public void aCityWithMoreListingsThanAPageLoadsTheNextPageAtTheMoreRow() throws Exception {
        searchCity("Summit Falls"); // 12 listings for sale, 10 a page
        ListView list = (ListView) device.find("ResultList");
        assertEquals(11, list.getCount()); // the first page and the "more" row
        assertEquals(null, list.getAdapter().getItem(10));
        list.setSelection(10); // the user scrolls to the end of the list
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
    public void thePhotoTabShowsTheGalleryAndAPhotoFullScreenTheMapTabNeedsPlayServices() throws Exception {
        searchCity("Riverton");
        device.command("tap photoButton");
        device.waitUntil(() -> !loading(), 20000);
        assertEquals(SearchResultsGallery.class, tab().getClass());
        assertTrue(screen(), screen().contains("Riverton, OR"));
        SearchResultsGallery gallery = (SearchResultsGallery) tab();
        while (!(gallery.searchResults.getChild(gallery.currentIndex) instanceof DetailedListing)) {
            device.command("tap nextPropertyLayout"); // a building's units have no photos of their own here
        }
        android.widget.Gallery photos = (android.widget.Gallery) device.find("photos");
        photos.performItemClick(photos.getChildAt(0), 0, 0);
        device.command("print");
        device.waitUntil(() -> device.top() instanceof PhotoShow, 10000);
        assertEquals(PhotoShow.class, device.top().getClass());
        device.command("back");

        device.command("tap mapButton"); // Robolectric has no Google Play services: the map's own check stops here
        assertTrue(dialogText(), dialogText().contains("Google Play services"));
    }

    @Test
    public void aCityWithoutListingsShowsTheError() throws Exception {
        Activity top = searchCity("Nowhere Springs");
        assertFalse(top instanceof SearchResultsActivity);
        assertFalse(dialogText().isEmpty());
    }
}
