/*
 * Sends push messages and tokens to the app through the device and checks what follows: the
 * notification and its badge count, the intent sent when it is tapped, the token registration the
 * server records, and a rebrand when a message carries a textcode. Preferences are read through
 * the application, so they can be read after the device is replaced or while no activity is on
 * top.
 */
package com.lorranix.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.lorranix.android.model.SearchApi;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.device.Device;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Push messages: notifications, token registration and re-branding messages. */
public class PushTest extends AppTest {

    private static String pref(String name) {
        return ProjectUtil.getPrefString(RuntimeEnvironment.getApplication(), name);
    }

    /**
     * Newest element of the list; an empty list throws IndexOutOfBoundsException, which fails the
     * test.
     */
    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    @Test
    public void aMessageShowsItsTextAndTappingItOpensItsUrl() throws Exception {
        home();
        // message becomes the notification text, and notification_url is the page opened on a tap.
        device.command("push message=Open house Sunday at 12 Oak St&notification_url=http://127.0.0.1/sa/OpenHouse.jsp?id=7");
        List<Notification> shown = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        // The title is fixed; only the text comes from the message.
        assertEquals("Lorranix Homes", shadowOf(shown.get(0)).getContentTitle());
        assertEquals("Open house Sunday at 12 Oak St", shadowOf(shown.get(0)).getContentText());
        // One message raises the badge count kept in notificationcount to 1.
        assertEquals(1, ProjectUtil.getPrefInt(RuntimeEnvironment.getApplication(), "notificationcount")); // the badge

        device.command("notification");
        // The tap sends a VIEW intent for the URL out of the app.
        Intent opened = last(device.outside);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1/sa/OpenHouse.jsp?id=7", opened.getDataString());
    }

    @Test
    public void aNewTokenIsRegisteredAndTheAnswerKept() throws Exception {
        home();
        device.command("token tok-new-1");
        // Registration runs in the background; reg_status turns accepted once the server answers.
        device.waitUntil(() -> "accepted".equals(pref("reg_status")), 10000);
        assertEquals("accepted", pref("reg_status"));
        Map<String, String> registered = last(server.records("push"));
        assertEquals("tok-new-1", registered.get("token"));
        assertEquals(ProjectUtil.getGuid(RuntimeEnvironment.getApplication()), registered.get("guid"));
    }

    @Test
    public void aRefusedRegistrationIsRetriedWithTheCachedTokenAtTheNextStart() throws Exception {
        home();
        // The count taken before the empty token lets the check below show that it added no
        // record.
        int before = server.records("push").size();
        device.command("token"); // an empty token: the server refuses it
        device.waitUntil(() -> pref("reg_status") != null, 10000);
        assertEquals("notaccepted", pref("reg_status"));
        assertEquals(before, server.records("push").size());

        // A token cached under device_token is what the next start registers again after a
        // refusal.
        ProjectUtil.putStringPref(RuntimeEnvironment.getApplication(), "device_token", "tok-cached");
        device = Device.forTest(null); // the app is started again
        startToHome();
        device.waitUntil(() -> "accepted".equals(pref("reg_status")), 10000);
        assertEquals("accepted", pref("reg_status"));
        assertEquals("tok-cached", last(server.records("push")).get("token"));
    }

    @Test
    public void aRebrandMessageRestartsHomeWithTheNewBrand() throws Exception {
        Activity home = home();
        device.command("push textcode=JPORTER&message=Jane Porter is now your agent&notification_url=http://127.0.0.1/sa/About.jsp");
        // The rebrand restarts home as a new activity, so the wait is for a home screen other than
        // the one held before.
        device.waitUntil(() -> device.top() != home && device.top() instanceof AppActivity && !loading(), 10000);
        assertEquals(HomeScreen1.class, device.top().getClass());
        assertEquals("JPORTER", last(server.records("rebrands")).get("brand"));
        // The brand name comes from the branding loaded for the new code after the restart.
        assertEquals("Lorranix Realty Riverton", SearchApi.getBranding().getBrandName());
    }
}
