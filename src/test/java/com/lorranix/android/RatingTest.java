/*
 * Drives the rating prompt through the test device and checks both the dialog and the prefs it
 * writes. The first test reaches the prompt by real restarts. The second sets the login count,
 * date and version prefs directly and steps a RatingManager through each answer, so every check
 * depends on the pref values written just before it.
 */
package com.lorranix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.lorranix.android.util.RatingManager;

import org.junit.Test;

/** The rating prompt (prefs "ratingprefs"). */
public class RatingTest extends AppTest {

    @Test
    public void aFrequentUserIsAskedToRateAndYesOpensTheStorePage() throws Exception {
        home();
        // Five restarts after the first home() make six starts in all, and the prompt is expected
        // only on the last of them.
        for (int start = 2; start <= 6; start++) {
            device.command("restart"); // the app started again, a new process
            toHome();
        }
        Activity home = device.top(); // this login is the sixth
        assertTrue(dialogText().contains("Rate this app"));
        device.command("dialog Yes");
        Intent store = lastOutside();
        assertEquals("market://details?id=com.lorranix.android", store.getDataString());
        // A "Yes" answer stores status 1, the same value "No, thanks" leaves in the other test.
        assertEquals(1, RatingManager.getIntPref(home, "ratingstatus"));
    }

    @Test
    public void laterAsksAgainEveryThirdLoginNeverStopsAskingANewVersionStartsOver() throws Exception {
        Activity home = home(); // a first run is not asked
        assertFalse(dialogText().contains("Rate this app"));
        RatingManager rating = new RatingManager(home);
        RatingManager.putRatingPref(home, "logincount", 6);
        rating.maybeShowRating();
        device.command("dialog Not now");
        // "Not now" stores status 2, and the asks then come three logins apart: a count of 7 is
        // not asked, but 9 is.
        assertEquals(2, rating.getRatingStatus(home));
        RatingManager.putRatingPref(home, "logincount", 7);
        assertFalse(rating.shouldShowRating());
        RatingManager.putRatingPref(home, "logincount", 9);
        rating.maybeShowRating();
        device.command("dialog No, thanks");
        assertEquals(1, rating.getRatingStatus(home));
        // Once the status is 1, not even a count of 12, a multiple of three, is asked.
        RatingManager.putRatingPref(home, "logincount", 12);
        assertFalse(rating.shouldShowRating());

        rating.setRatingStatus(0); // ten days after the first login asks too
        RatingManager.putRatingPref(home, "logincount", 1);
        // 86400000 ms is one day, so this puts the first login ten days back while the count stays
        // at 1.
        RatingManager.putRatingPref(home, "logindate", System.currentTimeMillis() - 10 * 86400000L);
        assertTrue(rating.shouldShowRating());
        // A saved version that differs from the running one makes shouldShowRating store "1.0" and
        // a login count of 1 again, as the two asserts after it check.
        RatingManager.putRatingPref(home, "appversion", "0.9"); // another version starts counting again
        assertFalse(rating.shouldShowRating());
        assertEquals("1.0", RatingManager.getSavedAppVersion(home));
        assertEquals(1, RatingManager.getLoginCount(home));
    }
}
