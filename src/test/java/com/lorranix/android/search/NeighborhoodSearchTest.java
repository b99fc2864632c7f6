/*
 * Runs the neighbourhood menu items against the stub server. Both pickers open the A-Z SideIndex
 * list, and the first state and then the first city are picked. The submitted search ends in a
 * SAWebView, and the test checks the URL it last loaded.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.lorranix.android.AppTest;
import com.lorranix.android.resources.R;
import com.lorranix.android.results.GroupMenu;

import org.junit.Test;

/** Neighbourhood search: state and city from the A-Z picker, then the area's pages. */
public class NeighborhoodSearchTest extends AppTest {

    /** Opens the menu item, picks the first state and city, submits and returns the city. */
    private String searchFirstStateAndCity(String menuItem) throws Exception {
        home();
        device.command("tap " + menuItem);
        device.waitUntil(() -> device.top() instanceof NeighborhoodSearch && !loading(), 10000);
        // The state is picked before the city. After each pick the test waits for the form to be
        // back on top and done loading.
        for (String picker : new String[] { "stateSpinner", "citySpinner" }) {
            device.command("tap " + picker);
            assertEquals(SideIndex.class, device.top().getClass());
            String first = ((android.widget.ListView) device.find("ListView01")).getAdapter().getItem(0).toString();
            // The side index text must begin with the first letter of the list's first row: a list
            // starting with Oregon needs an index starting with O.
            assertTrue(texts(device.find("sideIndex")).startsWith(first.substring(0, 1))); // the A-Z index
            device.command("pick ListView01 0");
            device.waitUntil(() -> device.top() instanceof NeighborhoodSearch && !loading(), 10000);
        }
        String city = ((android.widget.TextView) device.find("citySpinner")).getText().toString();
        device.command("tap submit");
        return city;
    }

    private String pageShown() {
        device.waitUntil(() -> device.top() instanceof SAWebView, 10000);
        // Reads the URL the web view last loaded through Robolectric's shadow, not anything
        // rendered.
        return shadowOf((WebView) device.top().findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void areaInformationShowsTheWikiPageOfThePickedCity() throws Exception {
        String city = searchFirstStateAndCity("Area Information");
        String url = pageShown();
        // Spaces in the city are sent as %20, so Cedar Hollow is matched as city=Cedar%20Hollow.
        assertTrue(url, url.contains("Wiki.jsp") && url.contains("city=" + city.replace(" ", "%20")));
    }

    @Test
    public void areaStatsOpenThePopulationPageOfThePickedCity() throws Exception {
        searchFirstStateAndCity("Area Stats");
        device.waitUntil(() -> device.top() instanceof GroupMenu, 10000);
        device.command("tap Area Overview");
        device.command("tap Population");
        String url = pageShown();
        assertTrue(url, url.contains("StatsPopulation.jsp"));
    }

    @Test
    public void aZipOfOtherThanFiveDigitsIsRefused() throws Exception {
        home();
        device.command("tap Area Information");
        device.waitUntil(() -> device.top() instanceof NeighborhoodSearch && !loading(), 10000);
        // A zip of four digits is refused with a dialog; the form requires five.
        device.command("type ZipEntry 9720");
        device.command("tap submit");
        assertTrue(dialogText().contains("Please enter valid zip."));
    }
}
