/*
 * Taps the web menu items and checks where each one opens. Pages open inside the app in SAWebView,
 * with or without the header bar, and browser links leave the app as ACTION_VIEW intents. Whether
 * the header is shown is judged by the HeaderBar view's child count.
 */
package com.lorranix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lorranix.android.model.DataProvider;
import com.lorranix.android.search.SAWebView;

import org.junit.Test;

/** The menu's WEB_VIEW, WEB_VIEW_NO_HEADER and BROWSER items. */
public class WebMenuTest extends AppTest {

    /**
     * The header counts as shown when the HeaderBar group holds at least one child view, so an
     * empty bar means no header.
     */
    private boolean headerShown() {
        return ((ViewGroup) device.top().findViewById(com.lorranix.android.resources.R.id.HeaderBar)).getChildCount() > 0;
    }

    @Test
    public void webPagesOpenInTheAppWithOrWithoutTheHeader() throws Exception {
        home();
        device.command("tap About Us");
        assertEquals(SAWebView.class, device.top().getClass());
        assertTrue(((WebView) device.find("webView")).getUrl().endsWith("About.jsp?b=LRX"));
        assertTrue(headerShown());
        device.command("back");
        device.command("tap Market Report");
        assertTrue(((WebView) device.find("webView")).getUrl().endsWith("Market.jsp?b=LRX"));
        assertFalse(headerShown());
    }

    @Test
    public void browserLinksLeaveTheAppWithTheirPlaceholdersFilled() throws Exception {
        home();
        device.command("tap Our Website");
        Intent browser = lastOutside();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The link's session placeholder must be replaced by DataProvider's current sessionId,
        // appended as jsessionid.
        assertTrue(browser.getDataString(), browser.getDataString().endsWith("About.jsp?b=LRX&jsessionid=" + DataProvider.sessionId));
    }
}
