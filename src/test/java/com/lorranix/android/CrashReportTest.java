package com.lorranix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lorranix.android.util.ProjectUtil;
import com.lorranix.device.Device;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Logger keeps the report of an uncaught exception; the next start offers to e-mail it. Analytics
 * runs as the app calls it, with none of its servers here.
 */
public class CrashReportTest extends AppTest {

    @Test
    public void aCrashIsKeptAndTheNextStartOffersToMailIt() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            home();
            device.command("type addressField @CRASH");
            try {
                device.command("tap search");
            } catch (RuntimeException crash) { // what Android does with an exception nothing caught
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        String report = ProjectUtil.getPrefString(RuntimeEnvironment.getApplication(), "CRASHREPORT");
        assertTrue(report.contains("You ask me to crash"));
        assertTrue(report.contains("Go button Clicked")); // the recent log

        device = Device.forTest(null); // the app is started again
        startToHome();
        assertTrue(dialogText().contains("App Failure"));
        device.command("dialog Yes");
        Intent mail = lastOutside();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"crash-reports@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(report, mail.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(ProjectUtil.getPrefString(RuntimeEnvironment.getApplication(), "CRASHREPORT"));
    }

    @Test
    public void analyticsRunsFromTheHomeScreenWithoutItsServer() throws Exception {
        home();
        assertTrue(com.flurry.android.FlurryAgent.isSessionActive()); // started by the home screen's onStart
    }
}
