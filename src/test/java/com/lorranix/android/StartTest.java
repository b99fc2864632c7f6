/*
 * Checks how the app starts: registration with the terms on the first run, a plain login on later
 * starts, the app closing when the terms are declined, and the server's update dialog. Login
 * actions are read from the test server's "logins" records. A new Device stands for a later launch
 * against the same server.
 */
package com.lorranix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lorranix.device.Device;

import java.util.List;

import org.junit.Test;

public class StartTest extends AppTest {

    /**
     * Lists the action of every login record in the order the server stored them, so a test can
     * slice off the ones it caused.
     */
    private List<String> loginActions() {
        return server.records("logins").stream().map(r -> r.get("action")).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void firstRunRegistersWithTermsThenTheNextStartLogsIn() throws Exception {
        // The count taken before the start lets the asserts look only at the records this run
        // adds.
        int before = loginActions().size();
        Activity home = startToHome();

        assertEquals(HomeScreen1.class, home.getClass());
        assertTrue(dialogText().contains("Terms of use"));
        assertEquals(List.of("Register"), loginActions().subList(before, loginActions().size()));
        device.command("dialog Accept"); // accepting logs in again
        device.waitUntil(() -> !loading(), 10000);
        device.find("Homes Near Me"); // the server's menu is on screen
        assertEquals(List.of("Register", "Login"), loginActions().subList(before, loginActions().size()));

        // Only the device is replaced; the server field stays, so its register and login records
        // carry over into the second start.
        device = Device.forTest(null); // the app is started again
        Activity again = startToHome();
        assertEquals(HomeScreen1.class, again.getClass());
        assertEquals("Login", loginActions().get(loginActions().size() - 1));
        assertEquals("", dialogText()); // no terms the second time
    }

    @Test
    public void decliningTheTermsEndsTheApp() throws Exception {
        startToHome();
        device.command("dialog Decline");
        // Declining closes the app, and the wait ends once no activity is on top.
        device.waitUntil(() -> device.top() == null, 5000);
        assertNull(device.top());
    }

    @Test
    public void theServersDialogShowsWithItsButtons() throws Exception {
        // Setting the server's latest version above the app's 1.0 makes the server offer the
        // update; finally sets it back so later tests get no dialog.
        server.setLatestClientVersion("2.0"); // the app (1.0) is offered the update
        try {
            home();
            assertTrue(dialogText().contains("Update available"));
            device.command("dialog Later"); // a button type the app doesn't know only closes the dialog
            assertEquals("", dialogText());

            // Backing out and building a new device shows the dialog again on the next start, so
            // the Update button can be tried as well.
            device.command("back");
            device = Device.forTest(null);
            home();
            device.command("dialog Update"); // opens the store and leaves the app
            device.waitUntil(() -> device.top() == null, 5000);
            assertNull(device.top());
        } finally {
            server.setLatestClientVersion("1.0");
        }
    }
}
