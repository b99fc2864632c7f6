/*
 * Taps the menu's feedback and share items and checks what leaves the app: the intents the device
 * records as sent outside, and the share records the test server keeps. The share test starts from
 * the record count taken before it, so shares made earlier on the same server do not count.
 */
package com.lorranix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/** The menu's FEEDBACK and SHARE_APP items. */
public class ShareAndFeedbackTest extends AppTest {

    @Test
    public void feedbackWritesToSupportWithTheDeviceDetails() throws Exception {
        home();
        device.command("tap Send Feedback");
        Intent mail = lastOutside();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Lorranix Homes app feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String details = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(details, details.contains("GUID: ") && details.contains("App Version: 1.0") && details.contains("Brand Name: Lorranix Homes"));
    }

    @Test
    public void theAppIsSharedByEmailFacebookTwitterAndText() throws Exception {
        home();
        // Records made before this test are skipped by taking the list from this index on.
        int before = server.records("shares").size();
        for (String channel : new String[] {"E-mail", "Facebook", "Twitter", "Text message"}) {
            device.command("tap Share This App");
            device.command("tap " + channel);
            // Each share is reported to the server, and waiting for loading to end lets that
            // request finish before the next channel is tapped.
            device.waitUntil(() -> !loading(), 10000);
        }
        List<String> types = server.records("shares").subList(before, server.records("shares").size()).stream()
                .map(r -> r.get("shareType")).collect(Collectors.toList());
        // Each channel reports a one-letter share type, and the four arrive in tap order.
        assertEquals(List.of("E", "F", "W", "T"), types);

        // The last four outside intents are the four shares, in the same order as the channels.
        List<Intent> sent = device.outside.subList(device.outside.size() - 4, device.outside.size());
        assertEquals(Intent.ACTION_SEND, sent.get(0).getAction());
        assertEquals("Try the Lorranix Homes app", sent.get(0).getStringExtra(Intent.EXTRA_SUBJECT));
        Uri facebook = sent.get(1).getData();
        assertEquals("m.facebook.com", facebook.getHost());
        // The social share link carries the app's about page as its "u" query parameter.
        assertTrue(facebook.getQueryParameter("u").endsWith("About.jsp?b=LRX"));
        assertEquals("Finding homes with Lorranix Homes", Uri.parse(sent.get(2).getDataString()).getQueryParameter("text"));
        assertEquals(Intent.ACTION_SENDTO, sent.get(3).getAction());
        assertTrue(sent.get(3).getStringExtra("sms_body").startsWith("I use the Lorranix Homes app"));
    }
}
