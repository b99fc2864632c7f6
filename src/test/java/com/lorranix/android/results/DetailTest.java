/*
 * Tests the property detail screen. openProperty reaches it through a city search and then opens
 * the matching row itself, and each test starts from there: paging, sorting, sharing, calling,
 * texting, lead forms, the open house, photos and saving. Outgoing intents are read from the
 * device's outside list, and effects on the server from the test server's "calls" and "leads"
 * records. Tests that change the server config put the value back in a finally block, and leadForm
 * replaces the device so that a new start picks up the config.
 */
package com.lorranix.android.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.lorranix.android.AppActivity;
import com.lorranix.android.AppTest;
import com.lorranix.android.ChatActivity;
import com.lorranix.android.listing.SimpleListing;
import com.lorranix.android.results.details.ResultDetailV2;
import com.lorranix.android.search.contact.ContactForm;
import com.lorranix.android.search.contact.ContactFormT2;
import com.lorranix.android.search.contact.ContactFormT3;
import com.lorranix.android.search.contact.ContactFormT4;
import com.lorranix.android.search.contact.ContactFormT5;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ValueStore;
import com.lorranix.device.Device;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Property detail, sharing it and contacting the agent. */
public class DetailTest extends AppTest {

    /** Home, a city search, the row of 22 Lakeshore Rd in its results: that property's detail screen. */
    protected ResultDetailV2 openProperty() throws Exception {
        home();
        device.command("type addressField Harbor Point");
        device.command("tap search");
        // Any top activity whose simple class name contains "Result" ends the wait, so it does not
        // depend on which results class the search opens.
        device.waitUntil(() -> !loading() && device.top() != null && device.top().getClass().getSimpleName().contains("Result"), 15000);
        // The results screen hosts its list in a tab (LocalActivityManager), which Robolectric does not
        // start: the first row is opened as the list's openResult does, loaded then shown.
        Activity results = device.top();
        // The results intent's chacheParam extra is the ValueStore key of the listing that screen
        // shows.
        SimpleListing found = (SimpleListing) ValueStore.getInstance().get(results.getIntent().getStringExtra("chacheParam"));
        // Rows are scanned from 0 for the first street that contains "Lakeshore Rd".
        // String.valueOf turns a null street into "null", which does not match, so such a row is
        // skipped.
        int row = 0;
        while (!String.valueOf(found.getChild(row).getStreet()).contains("Lakeshore Rd")) {
            row++;
        }
        found.getChild(row).loadChildren();
        ProjectUtil.openListingDetail(results, found, row);
        device.waitUntil(() -> device.top() instanceof ResultDetailV2 && !loading(), 15000);
        return (ResultDetailV2) device.top();
    }

    /**
     * Reads a TextView's text by view id; String.valueOf gives "null" instead of throwing when
     * there is no text.
     */
    private String text(String id) {
        return String.valueOf(((TextView) device.find(id)).getText());
    }

    @Test
    public void aRowOfTheResultsShowsThePropertyThenTheNextOneAndDirections() throws Exception {
        openProperty();
        assertEquals("$1,495,000", text("price"));
        assertTrue(text("address").startsWith("22 Lakeshore Rd"));
        String screen = screen();
        assertTrue(screen.contains("Grace Kim")); // a content block of the server's detail
        assertTrue(screen.contains("Open Houses"));
        device.command("tap nextPropertyLayout");
        // The next property loads behind a progress dialog, and its dialog text becoming empty
        // marks the end of the load.
        device.waitUntil(() -> dialogText().isEmpty(), 15000); // "Retrieving next property"
        assertNotEquals("$1,495,000", text("price"));
        // The position label reads like "2 of 14": digits, then " of ", with the total left
        // unchecked.
        assertTrue(text("curPossition").matches("\\d+ of .*"));
        // a phone with a maps app: the directions go to it
        android.content.ComponentName maps = new android.content.ComponentName("com.example.maps", "com.example.maps.Maps");
        org.robolectric.shadows.ShadowPackageManager pm = org.robolectric.Shadows.shadowOf(device.top().getPackageManager());
        pm.addActivityIfNotPresent(maps);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        pm.addIntentFilterForActivity(maps, filter);
        device.command("tap navigationButton");
        assertEquals(Intent.ACTION_VIEW, lastOutside().getAction());
        // The directions leave the app as a maps query URL.
        assertTrue(lastOutside().getDataString().startsWith("http://maps.google.com/maps?q="));
    }

    @Test
    public void sortOnThePropertyBringsItsSearchBackInThePickedOrder() throws Exception {
        openProperty();
        device.command("tap sortButton");
        device.command("dialog Price (Low to High)");
        device.waitUntil(() -> device.top() instanceof com.lorranix.android.results.enhancedui.SearchResultsActivity && !loading(), 30000);
        assertEquals("", dialogText());
        SimpleListing found = (SimpleListing) ValueStore.getInstance().get(device.top().getIntent().getStringExtra("chacheParam"));
        assertTrue(found.getChildCount() > 1);
        // Starting at 0 lets the first price pass, and each later price must be at least the one
        // before it.
        long last = 0;
        for (int i = 0; i < found.getChildCount(); i++) {
            assertEquals("Harbor Point", found.getChild(i).getCity());
            // Every non-digit is stripped from the shown price, so "$1,495,000" becomes 1495000
            // and prices compare as numbers.
            long price = Long.parseLong(found.getChild(i).getDisplayPrice().replaceAll("\\D", ""));
            assertTrue(price >= last);
            last = price;
        }
    }

    @Test
    public void sharingOpensEachPlatformWithTheServersBody() throws Exception {
        openProperty();
        // The expected action for each channel, in the same order as the names: a text is SENDTO,
        // an e-mail is SEND, and the two social links are VIEW.
        List<String> actions = List.of(Intent.ACTION_SENDTO, Intent.ACTION_SEND, Intent.ACTION_VIEW, Intent.ACTION_VIEW);
        List<String> how = List.of("Text message", "E-mail", "Facebook", "Twitter");
        for (int i = 0; i < how.size(); i++) {
            device.command("tap shareButton");
            device.command("tap " + how.get(i));
            device.waitUntil(() -> !loading(), 10000);
            // The size check at i = 0 shows the list starts empty, and each channel adds exactly
            // one intent, so after channel i there are i + 1.
            assertEquals(i + 1, device.outside.size());
            assertEquals(actions.get(i), lastOutside().getAction());
        }
        Intent sms = device.outside.get(0), mail = device.outside.get(1);
        assertTrue(sms.getStringExtra("sms_body").startsWith("22 Lakeshore Rd, Harbor Point, OR 97034: $1,495,000"));
        assertEquals("Check out 22 Lakeshore Rd, Harbor Point", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(device.outside.get(2).getDataString().startsWith("http://m.facebook.com/sharer.php"));
        assertTrue(device.outside.get(3).getDataString().startsWith("https://twitter.com/intent/tweet"));
    }

    @Test
    public void callingIsTrackedThenDialledAndATextGoesToTheAgentsPhone() throws Exception {
        ResultDetailV2 detail = openProperty();
        device.command("tap callButton");
        device.command("tap Call to see this home");
        // The call is reported to the server before the dialler opens, so the test waits for the
        // first "calls" record.
        device.waitUntil(() -> !server.records("calls").isEmpty(), 5000);
        Map<String, String> call = server.records("calls").get(0);
        assertEquals("TrackPropertyCall.action", call.get("action"));
        assertEquals("P3001", call.get("propId"));
        assertEquals("503-555-0100", call.get("phoneNumber"));
        assertEquals(Intent.ACTION_DIAL, lastOutside().getAction());
        assertEquals("tel:503-555-0100", lastOutside().getDataString());

        // the sheet's Text option (offered for agent brands) asks the server for the message
        ProjectUtil.requestTextMessage(detail, "P3001", ((SimpleListing) ValueStore.getInstance().get("searchresults")).getChild(0).getSource(), "P");
        // The dial intent is already in the list, so a second entry means the server's message
        // came back and the SMS intent went out.
        device.waitUntil(() -> device.outside.size() > 1, 10000);
        assertEquals("sms:503-555-0100", lastOutside().getDataString());
        assertTrue(lastOutside().getStringExtra("sms_body").contains("22 Lakeshore Rd"));
    }

    @Test
    public void theEmailLeadFormChecksTheFieldsSendsTheLeadThenTheEmail() throws Exception {
        openProperty();
        device.command("tap callButton");
        device.command("tap E-mail for more information");
        device.waitUntil(() -> device.top() instanceof ContactForm && !loading(), 10000);
        assertTrue(text("editNotes").contains("22 Lakeshore Rd")); // the server's listing-broker e-mail
        // Joining the three fields checks with a single assert that all of them are empty.
        assertEquals("", text("name") + text("phone") + text("email")); // the user's, who has not logged in
        device.command("type email not-an-address");
        device.command("tap send");
        // A bad e-mail is reported as an error on the field itself, read through getError, not in
        // a dialog.
        assertEquals("Please enter a valid e-mail address.", String.valueOf(((TextView) device.find("email")).getError()));
        device.command("type email ann@example.test");
        device.command("tap send");
        assertTrue(String.valueOf(((TextView) device.find("cemail")).getError()).length() > 0); // confirmation differs
        device.command("type name Ann Lee");
        device.command("type cemail ann@example.test");
        device.command("type phone 503-555-0123");
        device.command("tap send");
        // Sending first posts the lead to the server, and the test looks it up by name among all
        // the leads the server holds.
        device.waitUntil(() -> server.records("leads").stream().anyMatch(r -> "Ann Lee".equals(r.get("name"))) && !loading(), 10000);
        Map<String, String> lead = server.records("leads").stream().filter(r -> "Ann Lee".equals(r.get("name"))).findFirst().get();
        assertEquals("ann@example.test", lead.get("email"));
        assertEquals("P3001", lead.get("propId"));
        // The e-mail leaves the app after the lead is sent, so the wait is for an outside SEND and
        // not for just any intent.
        device.waitUntil(() -> !device.outside.isEmpty() && Intent.ACTION_SEND.equals(lastOutside().getAction()), 10000);
        Intent mail = lastOutside();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("grace.kim@lakeside.test", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Name:Ann Lee"));
    }

    /** Opens the e-mail lead form of 22 Lakeshore Rd on an app started with the server's LEAD_FORM_TYPE. */
    private Activity leadForm(String type) throws Exception {
        // Writes the form type into the server config; the test that calls this puts "1" back in
        // its finally block.
        server.config().put("LEAD_FORM_TYPE", type);
        device = Device.forTest(null); // the form type comes with the login
        openProperty();
        device.command("tap callButton");
        device.command("tap E-mail for more information");
        device.waitUntil(() -> device.top() instanceof ContactForm && !loading(), 10000);
        return device.top();
    }

    /**
     * Returns a field's validation error as text, or "null" when none is set.
     */
    private String error(String id) {
        return String.valueOf(((TextView) device.find(id)).getError());
    }

    /** Types the fields and sends the form. */
    private void send(String name, String email, String phone) throws IOException {
        device.command("type name " + name);
        device.command("type email " + email);
        device.command("type phone " + phone);
        device.command("tap send");
    }

    /** The lead the server recorded under that name, once the form has sent it. */
    private Map<String, String> leadOf(String name) {
        // Waits until a lead with this name is recorded and no "Sending" dialog is left, so the
        // result dialog can be read next.
        device.waitUntil(() -> server.records("leads").stream().anyMatch(r -> name.equals(r.get("name"))) && !dialogText().contains("Sending"), 10000);
        // If several leads share a name, the first one recorded is returned.
        return server.records("leads").stream().filter(r -> name.equals(r.get("name"))).findFirst().get();
    }

    @Test
    public void eachLeadFormTypeChecksItsFieldsAndSendsTheLead() throws Exception {
        try {
            // 2: name (first and last), e-mail and phone all required
            assertEquals(ContactFormT2.class, leadForm("2").getClass());
            assertTrue(text("editNotes").contains("22 Lakeshore Rd"));
            send("Eve", "eve@example.test", "503-555-0123");
            // A lone first name fails form 2's name check. Each retry then changes a single field,
            // so each message can be tied to one rule.
            assertEquals("Please enter your first and last name.", error("name"));
            send("Eve Hart", "eve@example", "503-555-0123");
            assertEquals("Please enter a valid e-mail address.", error("email"));
            send("Eve Hart", "eve@example.test", "555-01");
            assertEquals("Please enter a valid phone number.", error("phone"));
            // None of the three refused sends reached the server.
            assertTrue(server.records("leads").stream().noneMatch(r -> "eve@example.test".equals(r.get("email"))));
            send("Eve Hart", "eve hart@example.test", "503-555-0123"); // passes the app's check, the server refuses it
            device.waitUntil(() -> dialogText().contains("could not be sent"), 10000);
            assertTrue(dialogText().contains("Your message could not be sent."));
            device.command("dialog OK");
            // After the server refuses, the form stays open so the user can send again.
            assertTrue(device.top() instanceof ContactFormT2);
            send("Eve Hart", "eve@example.test", "503-555-0123");
            Map<String, String> lead = leadOf("Eve Hart");
            assertEquals("P3001", lead.get("propId"));
            assertEquals("503-555-0123", lead.get("phone"));
            assertTrue(dialogText().contains("Your message was sent."));
            device.command("dialog OK");
            // After OK on the success dialog, form 2 returns to the detail screen.
            assertTrue(device.top() instanceof ResultDetailV2);

            // 3: only the e-mail is checked
            assertEquals(ContactFormT3.class, leadForm("3").getClass());
            // Form 3 accepts a one-letter name and a one-digit phone; only the bad e-mail address
            // is refused.
            send("B", "bo@example", "1");
            assertEquals("Please enter a valid e-mail address.", error("email"));
            send("B", "bo@example.test", "1");
            assertEquals("1", leadOf("B").get("phone"));
            assertTrue(dialogText().contains("Your message was sent."));

            // 4: as 2, the form closes once the lead is sent
            assertEquals(ContactFormT4.class, leadForm("4").getClass());
            // Form 4 refuses an empty phone but accepts "(503) 555-0124", with brackets and a
            // space.
            send("Cy Park", "cy@example.test", "");
            assertEquals("Please enter your phone number.", error("phone"));
            send("Cy Park", "cy@example.test", "(503) 555-0124");
            leadOf("Cy Park");
            device.waitUntil(() -> device.top() instanceof ResultDetailV2, 5000);
            assertTrue(device.top() instanceof ResultDetailV2);

            // 5: the phone may be left out, else it is ten digits
            assertEquals(ContactFormT5.class, leadForm("5").getClass());
            // Form 5 refuses the dashed number with its ten-digit message, while an empty phone is
            // sent with no phone value at all, which reads as null in the record.
            send("Di Ross", "di@example.test", "503-555-0125");
            assertEquals("Please enter a 10-digit phone number.", error("phone"));
            send("Di Ross", "di@example.test", "");
            assertEquals(null, leadOf("Di Ross").get("phone"));
            assertTrue(dialogText().contains("Your message was sent."));
        } finally {
            // The type is reset even when an assert fails, so the next test does not get the last
            // form type set here.
            server.config().put("LEAD_FORM_TYPE", "1");
        }
    }

    @Test
    public void anAgentsChatOpensFromTheMenuAndFromTheContactSheet() throws Exception {
        // Chat is turned on in the server config for this test only, and the finally block turns
        // it off again.
        server.config().put("AGENT_CONTACT_CHAT", "true");
        try {
            Activity home = home("com.lorranix.android://open?type=RE_BRAND&textcode=JPORTER"); // an agent's app
            // With chat on, the menu has a chat item, and the Call Us sheet offers chat too; both
            // paths open the same agent.
            device.command("tap Chat with an Agent");
            assertEquals(ChatActivity.class, device.top().getClass());
            assertEquals("Jane Porter", text("agentName"));
            device.command("back");
            device.command("tap Call Us");
            device.command("tap Chat with an agent");
            assertEquals(ChatActivity.class, device.top().getClass());
            assertEquals("Jane Porter", text("agentName"));
            assertTrue(text("subText").length() > 0); // her office

            device.command("back"); // the sheet's Text, about no listing: the brand's text
            device.command("tap Call Us");
            device.command("tap Text for more information");
            device.waitUntil(() -> !device.outside.isEmpty(), 10000);
            // Without a listing, the text goes to the brand's own number.
            assertEquals("sms:503-555-0111", lastOutside().getDataString());
            assertTrue(lastOutside().getStringExtra("sms_body").startsWith("Hello Jane Porter, I found you in the Lorranix Homes app"));
            // The text leaves the app without opening a screen of its own, so the same home
            // activity is still on top.
            assertEquals(home, device.top());
        } finally {
            server.config().put("AGENT_CONTACT_CHAT", "false");
        }
    }

    @Test
    public void anOpenHouseGoesToTheCalendarAPhotoOpensFullScreenThePreApprovalUnfoldsAndOpensItsPage() throws Exception {
        openProperty();
        device.command("tap openHouselayout");
        assertTrue(dialogText().contains("Add to calendar"));
        // The first choice of the dialog (index 0) is picked, and the event leaves the app as an
        // EDIT intent of the calendar event type.
        device.command("dialog 0");
        device.waitUntil(() -> !device.outside.isEmpty(), 10000);
        Intent event = lastOutside();
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("vnd.android.cursor.item/event", event.getType());
        assertTrue(event.getStringExtra("eventLocation").startsWith("22 Lakeshore Rd"));
        assertTrue(event.getStringExtra("title").startsWith("Open "));
        String description = event.getStringExtra("description"); // the server's share of the open house, then its remarks
        assertTrue(description, description.contains("22 Lakeshore Rd") && description.endsWith("\n\nNote: Open house, all welcome."));
        // The end time must be later than the begin time, so the event has a positive length.
        assertTrue(event.getLongExtra("endTime", 0) > event.getLongExtra("beginTime", 0));

        device.command("tap listingPhoto");
        // Tapping the photo opens PhotoShow, and back returns to the detail for the checks that
        // follow.
        assertEquals(PhotoShow.class, device.top().getClass());
        device.command("back");

        assertTrue(text("text1").startsWith("Estimated payment $"));
        device.command("tap layout1"); // unfolds the server's text
        // Tapping the block both fills the long text and makes its view visible.
        assertTrue(text("longText").startsWith("A pre-approval tells sellers"));
        assertEquals(android.view.View.VISIBLE, device.find("longText").getVisibility());
        device.command("tap actionButton"); // "Get Pre-Approved"
        assertEquals("SAWebView", device.top().getClass().getSimpleName());
        // The page gets the listing price as a plain number: "$1,495,000" appears in the URL as
        // 1495000.
        assertTrue(device.top().getIntent().getStringExtra("url").contains("Mortgage.jsp?price=1495000"));
    }

    @Test
    public void aLoggedOutSaveAsksForTheLoginThenSavesTheProperty() throws Exception {
        openProperty();
        device.command("tap saveButton"); // the favourites need the login's ticket
        assertEquals(com.lorranix.android.login.ProAuthenticate.class, device.top().getClass());
        login("jane.porter", "listings1");
        // Closing the login dialog returns to the detail, where a second save tap now opens the
        // save form instead of the login screen.
        device.command("dialog neutral");
        device.waitUntil(() -> device.top() instanceof ResultDetailV2 && !loading(), 10000);
        device.command("tap saveButton");
        assertEquals(com.lorranix.android.fav.SavePropertyActivity.class, device.top().getClass());
        device.command("tap buttonSave");
        device.waitUntil(() -> dialogText().contains("added"), 10000);
        assertTrue(dialogText(), dialogText().contains("was added to your favorites."));
    }

    @Test
    public void theMenusContactSheetSendsALeadAboutNoListingThenMailsTheBrand() throws Exception {
        home();
        device.command("tap Agent Login");
        login("jane.porter", "listings1");
        device.command("dialog neutral");
        // The agent login from home leaves that user logged in, which is why the contact form
        // below comes filled with the user's own details.
        device.waitUntil(() -> device.top() instanceof AppActivity && !loading(), 10000);
        device.command("tap Call Us");
        device.command("tap E-mail for more information");
        device.waitUntil(() -> device.top() instanceof ContactForm && !loading(), 10000);
        assertEquals("Jane Porter", text("name")); // the logged-in user's details
        assertEquals("503-555-0111", text("phone"));
        assertEquals("jane.porter@lorranix.test", text("email"));
        device.command("type name Flo Grant");
        device.command("type email flo@example.test");
        device.command("type cemail flo@example.test");
        device.command("type phone 503-555-0126");
        device.command("tap send");
        Map<String, String> lead = leadOf("Flo Grant");
        assertEquals("M", lead.get("origin")); // the menu
        assertEquals("0", lead.get("propId")); // no listing
        device.waitUntil(() -> !device.outside.isEmpty(), 10000);
        // With no listing, the mail goes to the brand's address and not to an agent's.
        assertEquals("info@lorranix.test", lastOutside().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
