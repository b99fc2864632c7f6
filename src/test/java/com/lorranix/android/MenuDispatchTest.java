/*
 * Taps each home menu item and waits for the screen, dialog or outgoing intent it should lead to.
 * Before the next tap it works back to the home screen, so each item starts from the same state.
 */
package com.lorranix.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/** Tapping a home menu item reaches the screen its type names (AppActivity.handleMenuType). */
public class MenuDispatchTest extends AppTest {

    /**
     * A screen that matches by simple class name but still shows its loading dialog does not count
     * as reached yet.
     */
    private boolean on(String screen) {
        Activity top = device.top();
        return top != null && top.getClass().getSimpleName().equals(screen) && !loading();
    }

    /**
     * Only the newest intent the app sent out is compared, by its action.
     */
    private boolean sent(String action) {
        return !device.outside.isEmpty() && action.equals(device.outside.get(device.outside.size() - 1).getAction());
    }

    /**
     * Fails with the item's name if the expected result does not appear within 15 seconds.
     */
    private void tapAndExpect(String item, BooleanSupplier reached) throws Exception {
        device.command("tap " + item);
        assertTrue(item, device.waitUntil(reached, 15000));
        // At most six steps back to HomeScreen1 with no dialog open. A dialog is dismissed and
        // given 100 ms to close; otherwise the back key leaves the screen. The cap ends the loop
        // even if that state never comes.
        for (int i = 0; i < 6 && !(device.top() instanceof HomeScreen1 && device.shownDialog() == null); i++) {
            if (device.shownDialog() != null) {
                device.shownDialog().dismiss();
                device.command("wait 100");
            } else {
                device.command("back");
            }
        }
    }

    @Test
    public void eachMenuTypeOpensItsScreen() throws Exception {
        home();
        tapAndExpect("Search Homes", () -> on("AdvancedSearch"));               // ADVANCED_SEARCH
        tapAndExpect("Address Search", () -> on("AdvancedSearch"));             // ADDRESS_SEARCH
        tapAndExpect("Rentals", () -> on("PopupRefineActivity"));               // an item with refine settings
        tapAndExpect("Zip Code Search", () -> on("ZipSearch"));                 // ZIP_SEARCH
        tapAndExpect("Listing Number", () -> on("ListingSearch"));              // LISTING_NUMBER_SEARCH
        tapAndExpect("Area Information", () -> on("NeighborhoodSearch"));       // LOCATION_SEARCH
        tapAndExpect("Offices", () -> on("OfficeAgentSearch"));                 // OFFICE_ONLY_SEARCH
        tapAndExpect("About Us", () -> on("SAWebView"));                        // WEB_VIEW
        tapAndExpect("Market Report", () -> on("SAWebView"));                   // WEB_VIEW_NO_HEADER
        tapAndExpect("Change My Agent", () -> on("BrandUser"));                 // REBRAND
        tapAndExpect("Agent Login", () -> on("ProAuthenticate"));               // AUTHENTICATE
        // This test never logs in, so items that need a login stop at the login screen.
        tapAndExpect("Recently Sold", () -> on("ProAuthenticate"));             // an item that needs the login
        tapAndExpect("My Favorites", () -> on("ProAuthenticate"));              // FAVORITES, which need the login
        tapAndExpect("Call Us", () -> dialogText().contains("Call"));          // CALL: the contact options
        tapAndExpect("Share This App", () -> dialogText().contains("Share this app")); // SHARE_APP
        tapAndExpect("Our Website", () -> sent("android.intent.action.VIEW"));  // BROWSER
        tapAndExpect("Send Feedback", () -> sent("android.intent.action.SEND")); // FEEDBACK
    }
}
