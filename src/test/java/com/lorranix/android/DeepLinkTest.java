/*
 * Starts or resumes the app from com.lorranix.android links and checks where each one lands: the
 * login screen, a listing's detail, the office and agent search form, or stored tickets and
 * settings. Links given to home() are handled once the first home screen shows. Links opened by
 * device command reach the running app, and toHome() then answers any permission request before
 * the checks.
 */
package com.lorranix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorranix.android.login.ProAuthenticate;
import com.lorranix.android.model.DataProvider;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ValueStore;

import org.junit.Test;

/** Links that open the app (scheme com.lorranix.android), handled once home shows. */
public class DeepLinkTest extends AppTest {

    /**
     * Links with host open; the type parameter picks what the app does.
     */
    private static final String LINK = "com.lorranix.android://open?";

    private String pref(String name) {
        return ProjectUtil.getPrefString(device.top(), name);
    }

    @Test
    public void loginAndRegisterLinksOpenTheLoginScreen() throws Exception {
        home(LINK + "type=LOGIN");
        device.waitUntil(() -> device.top() instanceof ProAuthenticate, 5000);
        // The from extra tells the login screen that a link opened it.
        assertEquals("Deep Linking", device.top().getIntent().getStringExtra("from"));

        device.command("open " + LINK + "type=REGISTER"); // on the running app: home opens the login at once
        if (askingPermission()) {
            device.command("allow");
        }
        device.waitUntil(() -> device.top() instanceof ProAuthenticate, 15000);
        // opento must be 1; the default of 0 is what getIntExtra returns when the extra is
        // missing, so a missing extra fails.
        assertEquals(1, device.top().getIntent().getIntExtra("opento", 0));
    }

    @Test
    public void aListingLinkOpensTheListing() throws Exception {
        home(LINK + "type=LISTING_DETAILS&propertyid=P1002&LeadBrand=LRX&AgentId=A102");
        // The listing opens after home, so the wait is for any screen but home with loading over.
        // Any class whose name starts with ResultDetail passes, and a failure message names the
        // class found.
        device.waitUntil(() -> !(device.top() instanceof AppActivity) && !loading(), 15000);
        assertTrue(device.top().getClass().getName(), device.top().getClass().getSimpleName().startsWith("ResultDetail"));
    }

    @Test
    public void anOfficeAgentLinkFetchesTheSearchForm() throws Exception {
        home(LINK + "type=SEARCH_OFFICE_AGENT");
        // The form arrives as XML kept in ValueStore under officeagentScreenXML, so its presence
        // shows the fetch finished.
        device.waitUntil(() -> ValueStore.getInstance().get("officeagentScreenXML") != null && !loading(), 10000);
        assertNotNull(ValueStore.getInstance().get("officeagentScreenXML"));
    }

    @Test
    public void profileAndTicketLinksKeepTheirValues() throws Exception {
        // Each query value lands in its own preference: locale in applicationLocale, units in
        // unitofmeasure, currency in currency, and the tickets in tgt and st.
        home(LINK + "type=UPDATE_PROFILE&tgt=TGT-1&st=ST-1&locale=es-US&units=metric&currency=CAD");
        assertEquals("TGT-1", pref("tgt"));
        assertEquals("ST-1", pref("st"));
        assertEquals("es-US", pref("applicationLocale"));
        assertEquals("metric", pref("unitofmeasure"));
        assertEquals("CAD", pref("currency"));
        assertEquals(DataProvider.sessionId, DataProvider.authenticatedSession);

        // A link with host TGT replaces both stored tickets.
        device.command("open com.lorranix.android://TGT?tgt=TGT-2&st=ST-2"); // a link with the TGT action
        toHome();
        assertEquals("TGT-2", pref("tgt"));
        assertEquals("ST-2", pref("st"));

        // %26 and %3D are decoded once, so the stored values hold a literal & and = instead of
        // being split into more parameters.
        device.command("open " + LINK + "type=UPDATE_PROFILE&tgt=TGT%263&st=ST%3D3"); // values holding & and =
        toHome();
        assertEquals("TGT&3", pref("tgt"));
        assertEquals("ST=3", pref("st"));
    }

    @Test
    public void anAuthenticateLinkHandsOverTheLoginAndRestarts() throws Exception {
        home();
        device.command("tap Recently Sold"); // a login gives a ticket, as the web sign-in would
        device.command("type userName sam.buyer");
        device.command("type password homes123");
        device.command("tap loginButton");
        device.waitUntil(() -> device.shownDialog() != null && !loading(), 10000);
        device.command("dialog neutral");
        // The ticket from a real login is kept, then removed together with the authenticated
        // session, so that only the link below can restore them.
        String tgt = pref("tgt");
        ProjectUtil.removePref(device.top(), "tgt");
        DataProvider.authenticatedSession = null;

        // With restart=true the app restarts after authenticating, so the wait is for a home
        // screen that has a session again.
        device.command("open com.lorranix.android://AuthenticateTGT?action=Authenticate.action&tgt=" + tgt + "&st=ST-x&restart=true");
        toHome();
        device.waitUntil(() -> device.top() instanceof AppActivity && DataProvider.authenticatedSession != null && !loading(), 15000);
        assertEquals(tgt, pref("tgt"));
        assertEquals(DataProvider.sessionId, DataProvider.authenticatedSession);
        // The server's newest recorded login must belong to the user whose ticket the link
        // carried.
        assertEquals("sam.buyer", server.records("logins").get(server.records("logins").size() - 1).get("user"));

        // With restart=false and a ticket the server does not know, the app shows the refusal and
        // sets no session.
        ProjectUtil.removePref(device.top(), "tgt"); // an unknown ticket is refused
        device.command("open com.lorranix.android://AuthenticateTGT?action=Authenticate.action&tgt=TGT-none&restart=false");
        toHome();
        device.waitUntil(() -> dialogText().contains("not correct"), 10000);
        assertNull(DataProvider.authenticatedSession);
    }
}
