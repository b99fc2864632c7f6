package com.lorranix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lorranix.device.Device;

import org.junit.Test;

public class HomeTemplatesTest extends AppTest {

    /** Each build's home_template (-Dhome.template) opens its home screen with the server's menu. */
    @Test
    public void everyHomeTemplateOpensWithTheServersMenu() throws Exception {
        for (String template : new String[] {"HomeScreen2", "HomeScreen8", "HomeScreen9", "HomeScreen10", "MenuListNew"}) {
            device = Device.forTest(null).withHomeTemplate(template);
            Activity home = home();

            assertEquals(template, home.getClass().getSimpleName());
            if (dialogText().contains("Rate this app")) { // the sixth login of this test asks for a rating
                device.command("dialog No, thanks");
            }
            assertTrue(template + dialogText(), device.waitUntil(() -> shows("Homes Near Me"), 10000)); // the server's menu, icons loaded
        }
    }
}
