/*
 * Exercises the office and agent search. One OfficeAgentSearch form is opened from three menu
 * items and a deep link, and each entry shows a different set of fields. The form is submitted to
 * the stub server and checked through its result list, paging footer, sort dialog and the
 * SAWebView opened for a match. Location is injected by writing GpsManager's static lastLocation
 * through reflection, and it is cleared after every test.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Location;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorranix.android.AppTest;
import com.lorranix.android.model.DataProvider;
import com.lorranix.android.results.OfficeAgentSearchResult;
import com.lorranix.android.util.GpsManager;
import com.lorranix.device.Device;

import org.junit.After;
import org.junit.Test;

/** Office and agent search: the form from the menu or a link, the results, paging, sorting, opening a page. */
public class OfficeAgentSearchTest extends AppTest {

    private void openForm(String item) throws Exception {
        device.command("tap " + item);
        // waitUntil returns whether the condition held, so a form that never opens fails here.
        assertTrue(device.waitUntil(() -> device.top() instanceof OfficeAgentSearch && !loading(), 10000));
    }

    private void search() throws Exception {
        device.command("tap SubmitButton");
        // Both conditions must hold: the form has left the top, and no dialog says Retrieving.
        device.waitUntil(() -> !(device.top() instanceof OfficeAgentSearch) && !dialogText().contains("Retrieving"), 10000);
    }

    private boolean shown(String id) {
        // An id that device.find rejects with IllegalArgumentException counts as not shown, as
        // does a view that exists but is hidden.
        try {
            return device.find(id).isShown();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private ListView results() {
        // Looked up on each call because the top activity changes between searches.
        return (ListView) device.top().findViewById(com.lorranix.android.resources.R.id.resultList);
    }

    private String row(int i) {
        // Builds a fresh row view with no recycled view and joins its texts, so any row of the
        // adapter can be read.
        return texts(results().getAdapter().getView(i, null, results()));
    }

    /** The office's or agent's page was opened in the web view screen. */
    private boolean opened(String url) {
        Activity top = device.top();
        // Both the web view screen and the exact url extra must match.
        return top instanceof com.lorranix.android.search.SAWebView && url.equals(top.getIntent().getStringExtra("url"));
    }

    private void setLocation(Double lat, Double lon) throws Exception {
        // lastLocation is static, which is why the field is set with a null target.
        java.lang.reflect.Field last = GpsManager.class.getDeclaredField("lastLocation");
        last.setAccessible(true);
        Location location = null;
        // A null lat clears the location. When lat is given, lon must be non-null too, or unboxing
        // throws.
        if (lat != null) {
            location = new Location("gps");
            location.setLatitude(lat);
            location.setLongitude(lon);
        }
        last.set(null, location);
    }

    @After
    public void noLocation() throws Exception {
        // Runs after each test, so no later test sees a stored location.
        setLocation(null, null);
    }

    @Test
    public void theMenuItemsAndTheLinkOpenTheFormWithTheServersOptions() throws Exception {
        home();
        openForm("Agents");
        assertEquals("Find an Agent or Office", ((TextView) device.find("title")).getText().toString());
        assertTrue(shown("firstName") && shown("lastName") && shown("state") && shown("city"));
        // Agents shows the name fields without officeName or the type switch, and Offices shows
        // officeName without the names. The combined item shows the type switch with the office
        // fields until Agents is picked.
        assertFalse(shown("officeName") || shown("searchType"));
        device.command("back");
        openForm("Offices");
        assertTrue(shown("officeName"));
        assertFalse(shown("firstName") || shown("searchType"));
        device.command("back");
        openForm("Find an Agent or Office");
        assertTrue(shown("searchType") && shown("officeName"));
        device.command("tap Agents"); // the radio button
        assertTrue(shown("firstName"));
        assertFalse(shown("officeName"));

        // A new device opens the form through the deep link. Up to five rounds allow any
        // permission prompt before the form must be on top.
        device = Device.forTest(null);
        device.launch("com.lorranix.android://open?type=SEARCH_OFFICE_AGENT");
        for (int i = 0; i < 5 && !(device.top() instanceof OfficeAgentSearch); i++) {
            device.waitUntil(() -> device.top() instanceof OfficeAgentSearch || askingPermission(), 10000);
            if (askingPermission()) {
                device.command("allow");
            }
        }
        assertTrue(device.top() instanceof OfficeAgentSearch);
        assertTrue(shown("searchType") && shown("state"));
    }

    @Test
    public void agentsAreListedPagedSortedAndOpened() throws Exception {
        device = Device.forTest(null);
        home();
        openForm("Agents");
        search();
        assertTrue(device.top() instanceof OfficeAgentSearchResult);
        // Eleven adapter items are ten agents plus the paging footer.
        assertEquals(10, results().getAdapter().getCount() - 1); // and the footer
        assertTrue(row(0).contains("Tom Alvarez") && row(0).contains("Lorranix Realty Cedar Hollow"));
        results().setSelection(10); // the user scrolls to the end of the list
        device.command("print");
        // Ten of twelve agents are shown, so the footer offers the remaining 12 - 10 = 2.
        assertTrue(((TextView) device.find("countText")).getText().toString().contains("Viewing 10  of 12"));
        assertEquals("Load 2 more", ((TextView) device.find("nextPageButton")).getText().toString().trim());

        device.command("tap nextPageButton");
        // After the second page the adapter holds 12 agents and the footer, which makes 13 items.
        device.waitUntil(() -> results().getAdapter().getCount() == 13, 10000);
        assertTrue(row(11).contains("Victor Young"));
        // With all twelve agents loaded, the next-page button is hidden.
        assertFalse(shown("nextPageButton"));

        device.command("menu Sort results");
        device.command("dialog 1"); // last name Z-A
        // The sorted first page starts with Victor Young, who came last in the default order.
        device.waitUntil(() -> row(0).contains("Victor Young"), 10000);
        assertTrue(row(1).contains("Elena Vasquez"));
        results().setSelection(10);
        device.command("print");
        device.command("tap nextPageButton"); // the next page of the new order
        device.waitUntil(() -> results().getAdapter().getCount() == 13, 10000);
        assertTrue(row(11).contains("Tom Alvarez"));
        assertTrue(device.waitUntil(() -> results().getAdapter().getView(0, null, results())
                .findViewById(com.lorranix.android.resources.R.id.progressBarLayout).getVisibility() == View.GONE, 10000)); // its photo came

        results().setSelection(0);
        device.command("print");
        // Tapping a name opens that agent's page, and its url ends with b=EVASQUEZ.
        device.command("tap Elena Vasquez");
        assertTrue(opened("http://localhost/sa/About.jsp?b=EVASQUEZ"));
    }

    @Test
    public void officesNearMeByStateShowTheirDistanceAndOneMatchOpensItsPage() throws Exception {
        device = Device.forTest(null);
        home();
        setLocation(45.5201, -122.6745); // at the Riverton office
        openForm("Offices");
        ((android.widget.Spinner) ((android.view.ViewGroup) device.find("refineOptionsLayout")).getChildAt(1)).setSelection(1); // State: Oregon
        device.command("tap nearMe");
        search();
        // Three offices plus the footer.
        assertEquals(3, results().getAdapter().getCount() - 1);
        // The device sits at the Riverton office, so that office's distance is 0.0 mi.
        assertTrue(row(0).contains("Lorranix Realty Riverton") && row(0).contains("0.0 mi"));
        assertTrue(row(2).contains("Lakeside Homes Group"));
        device.command("menu Sort results");
        device.command("dialog 2"); // distance is offered near me
        device.waitUntil(() -> !dialogText().contains("Retrieving"), 10000);
        assertTrue(row(0).contains("Lorranix Realty Riverton"));

        device.command("back");
        // Two backs leave the results and the form before the Offices item is tapped again.
        device.command("back");
        openForm("Offices");
        device.command("type officeName lakeside");
        search();
        // A single match skips the list and opens the office's page directly.
        assertTrue(opened("http://localhost/sa/About.jsp?b=LAKESIDE"));
    }

    @Test
    public void theFormChecksTheZipAndTheLocationAndTheResultsShowNothingFoundAndServerErrors() throws Exception {
        home();
        openForm("Agents");
        device.command("type SearchZip 972");
        device.command("tap SubmitButton");
        // Three digits fail the 5-digit check before any search is sent.
        assertTrue(dialogText().contains("5-digit ZIP code"));
        device.command("dialog neutral");
        device.command("type SearchZip ");
        device.command("tap nearMe");
        device.command("tap SubmitButton");
        // Near me with no stored location is refused with a message.
        assertTrue(dialogText().contains("location is not available"));
        device.command("dialog neutral");
        // Tapping nearMe again turns it off, so the name search below is not restricted to near
        // me.
        device.command("tap nearMe");

        device.command("type lastName Zed");
        search();
        assertTrue(dialogText().contains("No results"));
        device.command("dialog neutral");
        device.waitUntil(() -> device.top() instanceof OfficeAgentSearch, 5000);

        int logins = server.records("logins").size();
        DataProvider.sessionId = "lapsed"; // the server no longer knows the session: it is renewed
        device.command("type lastName ");
        search();
        // Exactly one login is recorded for the renewal, and the search still returns Tom Alvarez.
        assertEquals(logins + 1, server.records("logins").size());
        assertTrue(row(0).contains("Tom Alvarez"));

        device.command("back");
        server.stop(); // no server: the error shows instead of an empty list
        try {
            search();
            assertTrue(dialogText().contains("Could not reach the server"));
        } finally {
            // The server is started again on port 80 even if the assertion fails, so later tests
            // have one.
            server = com.lorranix.stubserver.StubServer.start(80);
        }
    }
}
