/*
 * Tests the Rentals item, which opens PopupRefineActivity. A place is typed or taken from the
 * suggester, a property type is picked in refinelist, and the search is submitted. Results screens
 * are caught by holdIf, and the held intent's chacheParam key fetches the SimpleListing from
 * ValueStore. Searches with no match or no type show a dialog instead and hold nothing.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lorranix.android.AppTest;
import com.lorranix.android.listing.SimpleListing;
import com.lorranix.android.model.SearchApi;
import com.lorranix.android.util.ValueStore;

import org.junit.Test;

/** Refine from a menu item with refine settings ("Rentals"): a place and the property types. */
public class PopupRefineTest extends AppTest {

    private void openRentals() throws Exception {
        device.holdIf = name -> name.startsWith("com.lorranix.android.results.");
        home();
        device.command("tap Rentals");
        device.waitUntil(() -> device.top() instanceof PopupRefineActivity && !loading(), 10000);
    }

    @Test
    public void rentalsSearchesTheTypedPlaceForThePickedTypes() throws Exception {
        openRentals();
        device.command("type addressField Riverton");
        device.command("pick refinelist 2");
        android.widget.ListView options = (android.widget.ListView) device.find("refinelist");
        // Row 2 of refinelist is Condo, which the search sends as PropertyType=CO.
        assertEquals("Condo", String.valueOf(((android.widget.TextView) options.getChildAt(2)).getText()));
        device.command("tap searchbtn");
        assertEquals(2, rivertonCondoRentals().getIntExtra("searchtype", -1));
        assertEquals("CO", SearchApi.peekInstance().getParam("PropertyType"));
    }

    @Test
    public void rentalsSearchesAPlacePickedInTheSuggesterForRent() throws Exception {
        openRentals();
        device.command("pick refinelist 2");
        device.command("tap addressField");
        device.command("type address Riverton");
        device.waitUntil(this::serverSuggestionsShown, 10000);
        device.command("pick suggestionList 1"); // "Riverton, OR"
        device.command("tap searchbtn");
        rivertonCondoRentals();
    }

    @Test
    public void aPlaceWithNoHomesOfThePickedTypeForRentSaysSo() throws Exception {
        openRentals();
        device.command("type addressField Riverton");
        device.command("pick refinelist 5"); // Land
        device.command("tap searchbtn");
        // waitUntil's result is asserted, with the dialog text as the failure message.
        assertTrue(dialogText(), device.waitUntil(() -> dialogText().contains("No homes match"), 10000));
        assertTrue(device.held.isEmpty());
    }

    /** The results the search hands on: the one Condo for rent in Riverton, none elsewhere or for sale. */
    private Intent rivertonCondoRentals() {
        device.waitUntil(() -> !device.held.isEmpty(), 10000);
        Intent results = device.held.get(0);
        // The listing is fetched from ValueStore by the chacheParam key, not read from the intent
        // itself.
        SimpleListing found = (SimpleListing) ValueStore.getInstance().get(results.getStringExtra("chacheParam"));
        // Exactly one listing, in Riverton, shows that both the place filter and the type filter
        // were applied.
        assertEquals(1, found.getTotalCount());
        assertEquals("415 SW Market St, Riverton", found.getListing(0).getStreet() + ", " + found.getListing(0).getCity());
        return results;
    }

    @Test
    public void withNoTypePickedItAsksForOne() throws Exception {
        openRentals();
        device.command("type addressField Riverton");
        // With no type picked, the search stops at a Property Type prompt and holds no intent.
        device.command("tap searchbtn");
        assertTrue(dialogText(), dialogText().contains("Property Type"));
        assertTrue(device.held.isEmpty());
    }
}
