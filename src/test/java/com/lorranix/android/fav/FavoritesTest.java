/*
 * Tests saved searches and saved properties from end to end. The static helpers log in and call
 * the favourites REST endpoints directly over HttpURLConnection, so a test can seed data on the
 * server, drive the app's screens with device commands, and then read back what the server stored.
 * Every test starts the app with home() before login(), since login writes prefs through
 * ProjectUtil.appContext and clears the user's favourites, and rest sends the ticket that login
 * saved. The two HomeScreen9 tests replace the device with one using that home template before
 * starting.
 */
package com.lorranix.android.fav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorranix.android.AppTest;
import com.lorranix.android.model.DataProvider;
import com.lorranix.android.util.ProjectUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Favourites: listed from the home menu's favourites sheet, edited (PATCH), deleted, saved from a detail. */
public class FavoritesTest extends AppTest {

    /**
     * The alert settings used by every seed (active, daily, by e-mail) are appended after each
     * seed's own fields. One test switches alerts off by replacing the exact text
     * "\"Active\":true", so that text must stay as it is.
     */
    private static final String ALERTS = "\"Active\":true,\"FrequencyInstant\":false,\"FrequencyDaily\":true,\"FrequencyWeekly\":false,"
            + "\"Email\":true,\"Push\":false,\"SMS\":false,\"leadParam\":\"leadBrand=LX\"";

    /** Logs in as jane.porter and keeps the tickets as the app keeps a login (prefs tgt/st, the authenticated session). */
    static void login() throws IOException {
        // The session id goes into the path as a jsessionid segment, and the credentials go as
        // query parameters of a POST.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost/sa/Authenticate.action;jsessionid="
                + DataProvider.sessionId + "?userName=jane.porter&password=listings1").openConnection();
        c.setRequestMethod("POST");
        // The reply body is read to its end and dropped; only the two ticket headers are kept.
        c.getInputStream().readAllBytes();
        ProjectUtil.putStringPref(ProjectUtil.appContext, "tgt", c.getHeaderField("X-LORRANIX-TGT"));
        ProjectUtil.putStringPref(ProjectUtil.appContext, "st", c.getHeaderField("X-LORRANIX-ST"));
        // The session just authenticated is recorded in DataProvider, next to the two ticket prefs
        // that hold the rest of the login.
        DataProvider.authenticatedSession = DataProvider.sessionId;
        for (String kind : new String[] {"searches", "properties"}) { // each test starts with none saved
            // The pattern takes every Id value, quoted or not, up to the first non-word character:
            // "\"Id\":\"abc1\"" gives abc1 and "\"Id\":42," gives 42. Each one is deleted at its
            // own path, with a trailing slash.
            java.util.regex.Matcher id = java.util.regex.Pattern.compile("\"Id\":\"?(\\w+)").matcher(rest("GET", kind, null));
            while (id.find()) {
                rest("DELETE", kind + "/" + id.group(1) + "/", null);
            }
        }
    }

    /** Sends a favourites request of the logged-in user straight to the server; returns the reply body. */
    static String rest(String method, String kind, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost/api/users/favorites/" + kind).openConnection();
        c.setRequestMethod(method);
        // Every request carries the app's API key resource, the value ProjectUtil.getSuid returns
        // and the TGT ticket that login saved, so login must already have run.
        c.setRequestProperty("Api-Key", ProjectUtil.appContext.getString(com.lorranix.android.resources.R.string.sa_api_key));
        c.setRequestProperty("SESSIONID", ProjectUtil.getSuid(ProjectUtil.appContext));
        c.setRequestProperty("X-LORRANIX-TGT", ProjectUtil.getPrefString(ProjectUtil.appContext, "tgt"));
        // With a null body the request is sent without one. With JSON, output is enabled first,
        // since HttpURLConnection refuses getOutputStream unless doOutput is set.
        if (json != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Any status of 300 or more becomes an IOException carrying the code and the error body,
        // so a refused seed or delete fails the test at that very call.
        if (c.getResponseCode() >= 300) {
            throw new IOException(c.getResponseCode() + " " + new String(c.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
        }
        // The reply is decoded as UTF-8; an empty body gives an empty string.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Creates a favourite by POSTing to the collection path of its kind. The reply is dropped, and
     * a refusal surfaces as the IOException thrown by rest.
     */
    static void seed(String kind, String json) throws IOException {
        rest("POST", kind + "/", json);
    }

    /** Opens "My Favorites" on the home screen and picks a row of its sheet (0 searches, 1 properties). */
    private void openFavorites(int row) throws IOException {
        device.command("tap My Favorites");
        device.command("pick favoritesOptions " + row);
        // The wait ends either on the favourites list or on a dialog saying nothing is saved, so
        // an empty list does not run into the full timeout.
        device.waitUntil(() -> device.top() instanceof SavedFavoritesV2 || dialogText().contains("nothing saved"), 10000);
    }

    @Test
    public void listsSavedSearchesAndSavedPropertiesFromTheFavouritesSheet() throws Exception {
        home();
        login();
        seed("searches", "{\"Name\":\"Cedar Hollow condos\",\"QueryString\":\"city=Cedar%20Hollow&state=OR\",\"NotificationMethod\":[]," + ALERTS + "}");
        seed("properties", "{\"Name\":\"Harbor 305\",\"PropertyId\":\"P1002\",\"NotificationMethod\":[\"price_change\"]," + ALERTS + "}");

        openFavorites(0);
        // The line after the name reads "FOR_SALE", which the seed never sent, so that value is
        // filled in after the search is stored.
        assertTrue(screen(), screen().contains("Saved Searches\nCedar Hollow condos\nFOR_SALE"));
        // Back leaves the list so that My Favorites can be tapped again for the properties row.
        device.command("back");
        openFavorites(1);
        assertTrue(screen(), screen().contains("Saved Properties") && screen().contains("Harbor 305"));
    }

    @Test
    public void editsThenDeletesASavedSearch() throws Exception {
        home();
        login();
        seed("searches", "{\"Name\":\"Riverton homes\",\"Description\":\"Riverton, OR\",\"QueryString\":\"city=Riverton&state=OR\",\"NotificationMethod\":[]," + ALERTS + "}");
        openFavorites(0);

        device.command("tap editNotification");
        assertEquals(EditSaveSearchActivity.class, device.top().getClass());
        device.command("type saveName Riverton weekly");
        device.command("tap weeklyCheckBox");
        device.command("tap buttonSave");
        // Saving goes to the server, so the test waits for the confirmation dialog before it reads
        // the stored search.
        device.waitUntil(() -> dialogText().contains("saved"), 10000);
        assertTrue(dialogText().contains("Your changes were saved."));
        // The save also sets fav_updated_flag to true.
        assertTrue(ProjectUtil.getPrefBoolean(ProjectUtil.appContext, "fav_updated_flag"));
        String stored = rest("GET", "searches", null);
        // The description was set only in the seed and never on the edit screen, so finding it
        // unchanged shows the edit keeps fields it does not show.
        assertTrue(stored, stored.contains("\"Name\":\"Riverton weekly\"") && stored.contains("\"FrequencyWeekly\":true")
                && stored.contains("\"Description\":\"Riverton, OR\"")); // the search's own description kept
        device.command("dialog OK");
        assertTrue(screen(), screen().contains("Riverton weekly"));

        // The delete also ends in a dialog; after OK, the row must be gone from both the list and
        // the server.
        device.command("tap Delete");
        device.waitUntil(() -> dialogText().contains("Deleted"), 10000);
        assertTrue(dialogText().contains("Favorite Search Successfully Deleted"));
        device.command("dialog OK");
        assertFalse(screen().contains("Riverton weekly"));
        assertFalse(rest("GET", "searches", null).contains("Riverton weekly"));
    }

    @Test
    public void aSavedSearchWithItsAlertsOffKeepsThemOffWhenRenamed() throws Exception {
        home();
        login();
        seed("searches", "{\"Name\":\"Riverton homes\",\"QueryString\":\"city=Riverton&state=OR\",\"NotificationMethod\":[],"
                + ALERTS.replace("\"Active\":true", "\"Active\":false") + "}");
        openFavorites(0);

        device.command("tap editNotification");
        // The toggle opens off, as seeded, and saving only a new name must leave Active false on
        // the server.
        assertFalse(((android.widget.ToggleButton) device.find("notification_on_off")).isChecked());
        device.command("type saveName Riverton renamed");
        device.command("tap buttonSave");
        device.waitUntil(() -> dialogText().contains("saved"), 10000);
        String stored = rest("GET", "searches", null);
        assertTrue(stored, stored.contains("\"Name\":\"Riverton renamed\"") && stored.contains("\"Active\":false"));
    }

    @Test
    public void editsASavedPropertysAlerts() throws Exception {
        home();
        login();
        seed("properties", "{\"Name\":\"Harbor 212\",\"PropertyId\":\"P1003\",\"NotificationMethod\":[\"price_change\"]," + ALERTS + "}");
        openFavorites(1);

        device.command("tap editNotification");
        assertEquals(EditSavePropertyActivity.class, device.top().getClass());
        // The seed sent only the property id, so the beds and size shown here come with the
        // listing behind that id.
        assertEquals("1", String.valueOf(((android.widget.TextView) device.find("beds")).getText())); // the home's facts
        assertEquals("860", String.valueOf(((android.widget.TextView) device.find("homeSize")).getText()));
        device.command("tap openHouseCheckBox");
        device.command("tap buttonSave");
        device.waitUntil(() -> dialogText().contains("saved"), 10000);
        assertTrue(dialogText().contains("Your changes were saved."));
        String stored = rest("GET", "properties", null);
        // Ticking open house adds "open_house" after the existing "price_change", and the stored
        // list keeps that order.
        assertTrue(stored, stored.contains("\"NotificationMethod\":[\"price_change\",\"open_house\"]"));
    }

    @Test
    public void savesAPropertyFromItsDetailAndTheServerRefusesATwin() throws Exception {
        home();
        login();
        // Saving this property first makes the later save from its detail a duplicate, which the
        // server refuses.
        seed("properties", "{\"Name\":\"Alder house\",\"PropertyId\":\"P1001\",\"NotificationMethod\":[\"price_change\"]," + ALERTS + "}");
        openFavorites(1);
        device.command("tap Alder house");
        // Tapping the row opens the property's detail; the wait ends once the list has left the
        // top and loading is over.
        device.waitUntil(() -> !(device.top() instanceof SavedFavoritesV2) && !loading(), 10000);
        device.command("tap saveButton");
        assertEquals(SavePropertyActivity.class, device.top().getClass());
        device.command("tap buttonSave");
        device.waitUntil(() -> dialogText().contains("favorites"), 10000);
        assertTrue(dialogText(), dialogText().contains("This property is already in your favorites."));
        device.command("dialog OK");

        // The greedy leading ".*" makes the regex keep the last quoted Id in the reply; with one
        // property saved, that is this one. Deleting it lets the next save from the form go
        // through.
        rest("DELETE", "properties/" + rest("GET", "properties", null).replaceAll("(?s).*\"Id\":\"(\\w+)\".*", "$1") + "/", null);
        device.command("type saveName A");
        device.command("tap buttonSave"); // a name under two characters is refused before anything is sent
        // The expected refusal is the app's own string resource, read through the current
        // activity, so the check holds even if the wording changes.
        assertTrue(dialogText(), dialogText().contains(device.top().getString(com.lorranix.android.resources.R.string.alert_save_name_empty)));
        device.command("dialog OK");
        device.command("type saveName Alder craftsman");
        device.command("tap buttonSave");
        device.waitUntil(() -> dialogText().contains("added"), 10000);
        assertTrue(dialogText(), dialogText().contains("\"Alder craftsman\" was added to your favorites."));
        String stored = rest("GET", "properties", null); // the alerts and delivery the config sets by default
        assertTrue(stored, stored.contains("\"NotificationMethod\":[\"price_change\",\"open_house\",\"status_change\"]")
                && stored.contains("\"FrequencyInstant\":true") && stored.contains("\"PropertyId\":\"P1001\""));
    }

    @Test
    public void reRunsASavedSearch() throws Exception {
        home();
        login();
        // The query carries a search type and a URL-encoded "Riverton, OR", which the results
        // screen must show once the search runs again.
        seed("searches", "{\"Name\":\"Riverton city\",\"QueryString\":\"SearchType=City&SearchParameter=Riverton%2C%20OR\",\"NotificationMethod\":[]," + ALERTS + "}");
        openFavorites(0);
        device.command("tap Riverton city");
        // Running the search again can take a while, so the wait allows up to 30 seconds for the
        // results screen with its loading done.
        device.waitUntil(() -> device.top() instanceof com.lorranix.android.results.enhancedui.SearchResultsActivity && !loading(), 30000);
        assertEquals(com.lorranix.android.results.enhancedui.SearchResultsActivity.class, device.top().getClass());
        assertTrue(screen(), screen().contains("Riverton, OR"));
    }

    @Test
    public void savesTheSearchOfTheResultsList() throws Exception {
        home();
        login();
        device.command("type addressField Riverton");
        device.command("tap search");
        device.waitUntil(() -> device.top() instanceof com.lorranix.android.results.enhancedui.SearchResultsActivity && !loading(), 30000);
        device.command("menu Save");
        assertEquals(com.lorranix.android.search.SaveSearch.class, device.top().getClass());
        device.command("type EditSearchName Riverton list");
        device.command("tap SaveButton");
        device.waitUntil(() -> !dialogText().isEmpty() && !loading(), 10000);
        assertTrue(dialogText(), dialogText().contains("Search saved."));
        device.command("dialog OK");
        // Backs out of whatever screens the save left open until the app's main activity is on
        // top, where openFavorites taps My Favorites.
        while (!(device.top() instanceof com.lorranix.android.AppActivity)) {
            device.command("back");
        }
        openFavorites(0);
        assertTrue(screen(), screen().contains("Riverton list"));

        device.command("tap editNotification"); // its alerts, stored as a saved search's are
        assertEquals(EditSaveSearchActivity.class, device.top().getClass());
        // The edit form is filled from the stored favourite, so a search saved from the results
        // opens in the same editor as one seeded on the server.
        assertEquals("Riverton list", String.valueOf(((android.widget.TextView) device.find("saveName")).getText()));
        assertTrue(((android.widget.ToggleButton) device.find("notification_on_off")).isChecked()); // its alerts, on
        device.command("type saveName Riverton list weekly");
        device.command("tap buttonSave");
        device.waitUntil(() -> dialogText().contains("saved"), 10000);
        device.command("dialog OK");
        assertTrue(screen(), screen().contains("Riverton list weekly"));
    }

    @Test
    public void savesTheMapsSearchWithItsQuery() throws Exception {
        home();
        login();
        device.command("type addressField Riverton");
        device.command("tap search");
        device.waitUntil(() -> device.top() instanceof com.lorranix.android.results.enhancedui.SearchResultsActivity && !loading(), 30000);
        // The map shown before the tap is kept, so the wait can tell when the map screen has put
        // up a new one.
        com.lorranix.device.MapsModule.StandInMap earlier = com.lorranix.device.MapsModule.shown();
        device.command("tap mapButton");
        device.waitUntil(() -> com.lorranix.device.MapsModule.shown() != earlier, 10000);
        device.command("tap saveButton");
        // The map screen's save button opens the form for saving a search, not the one for saving
        // a property.
        device.waitUntil(() -> device.top() instanceof SaveSearchActivity, 10000);
        device.command("type saveName Riverton map");
        device.command("tap buttonSave");
        device.waitUntil(() -> dialogText().contains("saved"), 10000);
        assertTrue(dialogText(), dialogText().contains("saved"));
        String stored = rest("GET", "searches", null);
        // The stored query only has to contain the city somewhere, because the test does not fix
        // the map search's exact query string.
        assertTrue(stored, stored.contains("\"Name\":\"Riverton map\"") && stored.matches("(?s).*\"QueryString\":\"[^\"]*Riverton.*"));
    }

    @Test
    public void homeScreen9sSavedTabsListTheUsersFavourites() throws Exception {
        // The device is rebuilt with the HomeScreen9 template before home(), so the app starts on
        // that screen and its saved tabs.
        device = com.lorranix.device.Device.forTest(null).withHomeTemplate("HomeScreen9");
        home();
        login();
        seed("searches", "{\"Name\":\"Cedar Hollow condos\",\"QueryString\":\"city=Cedar%20Hollow&state=OR\",\"NotificationMethod\":[]," + ALERTS + "}");
        seed("properties", "{\"Name\":\"Harbor 305\",\"PropertyId\":\"P1002\",\"NotificationMethod\":[\"price_change\"]," + ALERTS + "}");

        device.command("tap Saved Properties");
        // waitUntil returns whether its condition came true, and that is what the assert checks,
        // with the screen text as its message.
        assertTrue(screen(), device.waitUntil(() -> screen().contains("Harbor 305"), 10000));
        device.command("tap Saved Searches");
        assertTrue(screen(), device.waitUntil(() -> screen().contains("Cedar Hollow condos"), 10000));
    }

    @Test
    public void homeScreen9sSavedTabAsksForTheLoginThenListsTheSearches() throws Exception {
        device = com.lorranix.device.Device.forTest(null).withHomeTemplate("HomeScreen9");
        home();
        login();
        seed("searches", "{\"Name\":\"Riverton homes\",\"QueryString\":\"city=Riverton&state=OR\",\"NotificationMethod\":[]," + ALERTS + "}");
        ProjectUtil.removePref(ProjectUtil.appContext, "tgt"); // saved earlier; on this phone the user is not logged in
        ProjectUtil.removePref(ProjectUtil.appContext, "st");
        // Clearing the authenticated session as well as both tickets undoes everything login() set
        // in the app, while the seeded search stays on the server.
        DataProvider.authenticatedSession = null;

        device.command("tap Saved Searches");
        assertTrue(dialogText(), dialogText().contains("Log in to see your saved items."));
        device.command("dialog neutral");
        assertEquals(com.lorranix.android.login.ProAuthenticate.class, device.top().getClass());
        // This is the two-argument login, not the static helper above; it is called while the
        // login screen is on top.
        login("jane.porter", "listings1");
        device.command("dialog neutral"); // home is rebuilt with the login's menu, on its first tab
        device.waitUntil(() -> device.top() instanceof com.lorranix.android.HomeScreen9 && !loading(), 10000);
        device.command("tap Saved Searches");
        assertTrue(screen(), device.waitUntil(() -> screen().contains("Riverton homes"), 10000));
    }
}
