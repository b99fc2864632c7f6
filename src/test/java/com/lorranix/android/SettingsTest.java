/*
 * Covers the settings screen and the hidden developer screen through device commands, then reads
 * back the prefs they write through ProjectUtil. The first test also runs a search, to check that
 * the chosen default view reaches the results screen's intent. The second restarts the process, to
 * check that the language comes from the stored pref. The third opens the developer screen through
 * the "@debug" address and the dialog's password.
 */
package com.lorranix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorranix.android.login.SettingsActivity;
import com.lorranix.android.util.ProjectUtil;

import org.junit.Test;

/** The settings screen and the developer screen. */
public class SettingsTest extends AppTest {

    @Test
    public void settingsAreKeptAndResultsOpenInTheChosenView() throws Exception {
        home();
        device.command("menu Settings");
        assertEquals(SettingsActivity.class, device.top().getClass());
        // Each pick is an index into the spinner's list. The asserts below show what these choices
        // give: language 1 gives a US Spanish locale, units 1 gives metric and currency 2 gives
        // EUR.
        device.command("pick settingsLanguage 1");
        device.command("pick settingsUnits 1");
        device.command("pick settingsCurrency 2");
        device.command("pick settingsDefaultView 1");
        device.command("pick settingsMapLayer 2");
        device.command("tap settingsSave");
        assertTrue(device.top() instanceof AppActivity);
        assertEquals("es-US", ProjectUtil.getPrefString(device.top(), "applicationLocale"));
        // The locale tag is sent in lower case, while the stored pref keeps "es-US".
        assertEquals("es-us", ProjectUtil.getLocaleTag()); // sent as Accept-Language
        assertEquals("metric", ProjectUtil.getPrefString(device.top(), "unitofmeasure"));
        assertEquals("EUR", ProjectUtil.getPrefString(device.top(), "currency"));
        assertEquals(2, ProjectUtil.getPrefInt(device.top(), "maplayer"));

        device.command("type addressField Riverton");
        device.command("tap search");
        // The search runs asynchronously, so the test waits up to ten seconds for the validation
        // screen before it reads that screen's intent.
        device.waitUntil(() -> device.top() instanceof com.lorranix.android.search.AddressValidateAndSearch, 10000);
        assertEquals(1, ProjectUtil.getPrefInt(device.top(), "default_view_new"));
        // The top screen's class name is the assert's message, so a failure shows which screen was
        // open.
        assertEquals(device.top().getClass().getName(), 1, device.top().getIntent().getIntExtra("defaultView", -1)); // the search opens its results on photos
    }

    @Test
    public void theChosenLanguageIsAppliedAtTheNextStart() throws Exception {
        home();
        device.command("menu Settings");
        device.command("pick settingsLanguage 1");
        device.command("tap settingsSave"); // kept encrypted, as every pref once the app is set up

        // Both asserts read values set in the new process, a static locale tag and the
        // application's resources, so they show the language taken from what was saved rather than
        // kept in memory.
        device.command("restart"); // a new process: the system's language, no encryption key made yet
        assertEquals("es-us", ProjectUtil.getLocaleTag()); // sent as Accept-Language
        assertEquals(new java.util.Locale("es", "US"), org.robolectric.RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0));
    }

    private void developerAccess(String password) throws Exception {
        device.command("type addressField @debug");
        device.command("tap search");
        assertTrue(dialogText().contains("Developer Access"));
        device.command("type - " + password);
        device.command("dialog neutral");
    }

    @Test
    public void theDeveloperScreenNeedsThePasswordAndSetsTheServerPrefs() throws Exception {
        home();
        developerAccess("guess");
        // A wrong password leaves the app on its main activity instead of opening DevHackActivity.
        assertTrue(device.top() instanceof AppActivity); // refused

        // The accepted password is the app's own string resource, read through the current
        // activity.
        developerAccess(device.top().getString(com.lorranix.android.resources.R.string.devPassword));
        assertEquals(DevHackActivity.class, device.top().getClass());
        device.command("type devApiBaseUrl http://localhost/api2/");
        device.command("tap devUrlLog");
        device.command("tap devSave"); // the app restarts
        // Saving restarts the app, so the wait covers both the new main activity and the end of
        // its loading, for up to 15 seconds.
        device.waitUntil(() -> device.top() instanceof AppActivity && !loading(), 15000);
        assertEquals("http://localhost/api2/", ProjectUtil.getPrefString(device.top(), "api_base_url"));
        // Only the API URL was typed, yet base_url is checked as well, so the save writes that
        // pref too.
        assertEquals("http://localhost/sa/", ProjectUtil.getPrefString(device.top(), "base_url"));
        assertTrue(ProjectUtil.getPrefBoolean(device.top(), "URL_LOG_PARAM"));
        assertTrue(ProjectUtil.urlLogEnabled);
    }
}
