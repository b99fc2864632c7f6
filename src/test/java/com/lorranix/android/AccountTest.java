package com.lorranix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lorranix.android.login.ProAuthenticate;
import com.lorranix.android.model.DataProvider;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.device.Device;

import org.junit.Test;

/** Pro login and logout, rebranding. */
public class AccountTest extends AppTest {

    private String pref(String name) {
        return ProjectUtil.getPrefString(device.top(), name);
    }

    private void login(String user, String password) throws Exception {
        device.command("type userName " + user);
        device.command("type password " + password);
        device.command("tap loginButton");
        device.waitUntil(() -> device.shownDialog() != null && !loading(), 10000);
    }

    @Test
    public void anItemNeedingLoginOpensAfterTheProLogin() throws Exception {
        home();
        device.command("tap Recently Sold"); // a menu item that asks for a login
        assertEquals(ProAuthenticate.class, device.top().getClass());
        login("jane.porter", "listings1");
        assertTrue(dialogText().contains("Welcome, Jane Porter."));
        device.command("dialog neutral");
        device.waitUntil(() -> device.top() instanceof AppActivity, 5000);
        assertTrue(pref("tgt").startsWith("TGT-"));
        assertTrue(pref("st").startsWith("ST-"));
        assertEquals(DataProvider.sessionId, DataProvider.authenticatedSession);

        device.command("tap Recently Sold"); // now it opens: sold listings, which need the login
        device.waitUntil(() -> !(device.top() instanceof AppActivity) && !loading(), 15000);
        assertTrue(device.top().getClass().getName().contains("results"));
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        home();
        device.command("tap Recently Sold");
        login("jane.porter", "wrong");
        assertTrue(dialogText().contains("not correct"));
        device.command("dialog neutral");
        assertEquals(ProAuthenticate.class, device.top().getClass());
        assertNull(pref("tgt"));
    }

    @Test
    public void theLogoutLinkEndsTheLoginAndClearsTheTickets() throws Exception {
        home();
        device.command("tap Recently Sold");
        login("grace.kim", "listings2");
        device.command("dialog neutral");
        assertTrue(pref("tgt") != null);

        device = Device.forTest(null); // the app is opened again by a link
        startToHome("com.lorranix.android://open?type=LOGOUT");
        device.waitUntil(() -> dialogText().contains("logged out"), 10000);
        assertTrue(dialogText().contains("You have been logged out."));
        device.command("dialog neutral"); // clears the tickets and restarts the app
        device.waitUntil(() -> device.top() instanceof AppActivity && !loading(), 15000);
        assertNull(pref("tgt"));
        assertNull(pref("st"));
        assertNull(DataProvider.authenticatedSession);
    }
}
