/*
 * Drives pro login, logout, the user-profile fetch and rebranding through device commands and the
 * requests the server recorded. Each test starts from home(), so it begins on a home screen with
 * the terms accepted. Login state is checked where the app keeps it: the tgt and st preferences
 * and the session fields of DataProvider. Rebranding is checked by the code the server recorded,
 * then by the app config and the stored splash colour after the restart.
 */
package com.lorranix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lorranix.android.login.BrandUser;
import com.lorranix.android.login.ProAuthenticate;
import com.lorranix.android.model.SearchApi;
import com.lorranix.android.search.AddressValidateAndSearch;
import com.lorranix.android.model.DataProvider;
import com.lorranix.android.retro.api1.service.UserProfileAPIClient;
import com.lorranix.android.retro.api1.service.UserProfileAPIService;
import com.lorranix.android.retro.dao.UserProfile;
import com.lorranix.android.util.ProjectUtil;

import org.junit.Test;

/** Pro login and logout, rebranding. */
public class AccountTest extends AppTest {

    /**
     * Reads through the activity on top, so a screen must be showing; the tests treat null as a
     * preference that was never set or was removed.
     */
    private String pref(String name) {
        return ProjectUtil.getPrefString(device.top(), name);
    }

    @Test
    public void anItemNeedingLoginOpensAfterTheProLogin() throws Exception {
        home();
        device.command("tap Recently Sold"); // a menu item that asks for a login
        // Before any login the item stops at the login screen instead of opening.
        assertEquals(ProAuthenticate.class, device.top().getClass());
        login("jane.porter", "listings1");
        assertTrue(dialogText().contains("Welcome, Jane Porter."));
        device.command("dialog neutral");
        device.waitUntil(() -> device.top() instanceof AppActivity, 5000);
        assertTrue(pref("tgt").startsWith("TGT-"));
        assertTrue(pref("st").startsWith("ST-"));
        // A successful login makes the current session the authenticated one; after logout this
        // field is null again.
        assertEquals(DataProvider.sessionId, DataProvider.authenticatedSession);

        // Writing the private static lastLocation field of GpsManager by reflection gives the app
        // a last fix near the listings without a location provider. The null target in set works
        // because the field is static.
        android.location.Location fix = new android.location.Location("gps"); // a fix near the listings
        fix.setLatitude(45.5261);
        fix.setLongitude(-122.684);
        java.lang.reflect.Field last = com.lorranix.android.util.GpsManager.class.getDeclaredField("lastLocation");
        last.setAccessible(true);
        last.set(null, fix);
        device.command("tap Recently Sold"); // now it opens: sold listings, which need the login
        // A location search may first ask for the location permission, which the device then
        // grants.
        if (askingPermission()) {
            device.command("allow");
        }
        device.waitUntil(() -> device.top() instanceof AddressValidateAndSearch, 10000);
        // The extra is read with -1 as its default, so a missing search type fails instead of
        // matching.
        assertEquals(15, device.top().getIntent().getIntExtra("searchtype", -1)); // its search runs
    }

    @Test
    public void theUserProfileClientAnswersTheLoggedInUser() throws Exception {
        home();
        device.command("tap Recently Sold");
        login("jane.porter", "listings1");
        device.command("dialog neutral");
        // The top activity is the Context the client is built from. The call then waits on this
        // thread for the one answer about the user logged in above.
        android.content.Context context = device.top();

        // the README's example
        UserProfile profile = UserProfileAPIClient.getClient(context)
                .create(UserProfileAPIService.class)
                .getUserProfile()
                .blockingGet();

        // Each field must match the account used in the login above.
        assertEquals("Jane", profile.getProfile_first_name());
        assertEquals("Porter", profile.getProfile_last_name());
        assertEquals("jane.porter@lorranix.test", profile.getEmail());
        assertEquals("LRX", profile.getBrand_code());
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        home();
        device.command("tap Recently Sold");
        login("jane.porter", "wrong");
        assertTrue(dialogText().contains("not correct"));
        device.command("dialog neutral");
        // After the refusal the app stays on the login screen.
        assertEquals(ProAuthenticate.class, device.top().getClass());
        // No ticket is stored for a refused login.
        assertNull(pref("tgt"));
    }

    @Test
    public void theLogoutLinkEndsTheLoginAndClearsTheTickets() throws Exception {
        home();
        device.command("tap Recently Sold");
        login("grace.kim", "listings2");
        device.command("dialog neutral");
        assertTrue(pref("tgt") != null);

        // The link reaches the running app, so toHome answers any permission request before the
        // logout dialog is awaited.
        device.command("open com.lorranix.android://open?type=LOGOUT"); // a link opens the running app
        toHome();
        device.waitUntil(() -> dialogText().contains("logged out"), 10000);
        assertTrue(dialogText().contains("You have been logged out."));
        device.command("dialog neutral"); // clears the tickets and restarts the app
        // The restart brings up a new home screen; waiting until loading ends lets the checks
        // below see the cleared state.
        device.waitUntil(() -> device.top() instanceof AppActivity && !loading(), 15000);
        assertNull(pref("tgt"));
        assertNull(pref("st"));
        assertNull(DataProvider.authenticatedSession);
    }

    @Test
    public void aCodeRebrandsAndHomeRestartsWithTheNewBrand() throws Exception {
        home();
        device.command("tap Change My Agent");
        assertEquals(BrandUser.class, device.top().getClass());
        // An unknown code is refused in a dialog, and the form stays usable for a second try.
        device.command("type brandCode NOPE");
        device.command("tap brandButton");
        device.waitUntil(() -> dialogText().contains("NOPE"), 10000);
        assertTrue(dialogText().contains("No agent or office uses the code NOPE."));
        device.command("dialog neutral");

        device.command("type brandCode LAKESIDE");
        device.command("tap brandButton");
        device.waitUntil(() -> dialogText().contains("connected"), 10000);
        assertTrue(dialogText().contains("You are now connected with Lakeside Homes Group."));
        device.command("dialog neutral"); // the app restarts
        device.waitUntil(() -> device.top() instanceof AppActivity && !loading(), 15000);
        // The newest rebrand request on the server must carry the code just typed.
        assertEquals("LAKESIDE", server.records("rebrands").get(server.records("rebrands").size() - 1).get("brand"));
        assertEquals("Lakeside Homes Group", SearchApi.getAppConfig().getBrandingInfo().getName());
        // The new brand's values reach both the app config and the stored splashbg preference.
        assertEquals("#8E3B46", pref("splashbg"));
        // find throws when nothing matches, so this line fails unless the new brand's menu shows
        // the item.
        device.find("Recently Sold"); // the brand's menu
    }

    @Test
    public void aRebrandLinkGivesTheBrandAtTheFirstStart() throws Exception {
        // The code comes from the link the app first starts with, and the server records that the
        // request came through GetTextBroker.
        home("com.lorranix.android://open?type=RE_BRAND&textcode=JPORTER");
        assertEquals("GetTextBroker", server.records("rebrands").get(server.records("rebrands").size() - 1).get("via"));
        assertEquals("JPORTER", server.records("rebrands").get(server.records("rebrands").size() - 1).get("brand"));
        assertEquals("JPORTER", SearchApi.getAppConfig().getBrandingInfo().getBrandCode());
    }
}
