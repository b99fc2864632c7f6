/*
 * Checks that ProjectUtil.parseResponse turns a server reply's XML into a Response tree. One test
 * feeds a full login reply and reads its menu, branding, config and message back through the
 * getters. The other feeds a bare error reply.
 */
package com.lorranix.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.Response;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginReplyTest {

    /**
     * The root carries a default namespace. The second menuItem nests its own menu, so the parser
     * has to keep the nested items apart from the top-level list.
     */
    private static final String LOGIN_REPLY =
            "<response xmlns=\"http://www.homes-app.example/sa\">"
            + "<brinfo><name>Lakeside Realty</name><brandCode>LAKE</brandCode><headerColor>#1A3C6E</headerColor>"
            + "<splashBackgroundColor>#FFFFFF</splashBackgroundColor></brinfo>"
            + "<mainMenu><loginSplashImage><imageUrl>http://localhost/sa/Image.action?id=splash</imageUrl>"
            + "<lastModified>2024-01-01T00:00:00</lastModified></loginSplashImage>"
            + "<menu><menuItem><name>Search by Address</name><type>ADDRESS_SEARCH</type><segment>1</segment></menuItem>"
            + "<menuItem><name>Market Stats</name><type>MENU_GROUP</type><segment>12</segment>"
            + "<menu><menuItem><name>Population</name><type>WEB_VIEW</type><webView>StatsPopulation.jsp?</webView></menuItem></menu>"
            + "</menuItem></menu></mainMenu>"
            + "<appConfig><properties><property key=\"DETAIL_SCREEN_TEMPLATE\">1</property>"
            + "<property key=\"NOTIFICATIONS_ENABLED\">true</property></properties></appConfig>"
            + "<message>Terms of use</message>"
            + "</response>";

    @Test
    public void loginReplyGivesMenuBrandingAndConfig() {
        Response response = ProjectUtil.parseResponse(LOGIN_REPLY);

        List<MenuItem> items = response.getMainMenu().getMenu().getMenuItems();
        // Two, not three: the Population item sits in the group's inner menu and must not be
        // counted at the top level.
        assertEquals(2, items.size());
        assertEquals("ADDRESS_SEARCH", items.get(0).getMenuType());
        // Reached through items.get(1), the MENU_GROUP entry, then its own menu's first item.
        assertEquals("Population", items.get(1).getMenu().getMenuItems().get(0).getName());
        assertEquals(1, response.getMainMenu().getMenu().getMenuType()); // it holds a menu group
        assertEquals("http://localhost/sa/Image.action?id=splash",
                response.getMainMenu().getLoginSplashImage().getImageURL());
        assertEquals("Lakeside Realty", response.getBrinfo().getName());
        assertEquals("#1A3C6E", response.getBrinfo().getHeaderColor());
        // Config properties are looked up by their key attribute and come back as text, so "1" is
        // compared as a String.
        assertEquals("1", response.getAppConfig().getValue("DETAIL_SCREEN_TEMPLATE"));
        assertEquals("Terms of use", response.getMessage());
        // The reply has no error element, so getError gives null.
        assertNull(response.getError());
    }

    @Test
    public void errorReplyKeepsMessageAndSessionCode() {
        // This reply has no namespace and holds only an error element.
        Response response = ProjectUtil.parseResponse(
                "<response><error><errorMessage>Session expired</errorMessage><statusCode>02001</statusCode></error></response>");

        assertEquals("Session expired", response.getError().getErrorMessage());
        // The code is compared as a String, so its leading zero must survive parsing.
        assertEquals("02001", response.getError().getStatusCode());
    }
}
