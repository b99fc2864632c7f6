package com.lorranix.android;

import static org.junit.Assert.assertEquals;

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
            device.find("Homes Near Me"); // the server's first menu item is on screen
        }
    }
}
