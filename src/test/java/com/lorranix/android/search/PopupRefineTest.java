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
        assertEquals("Condo", String.valueOf(((android.widget.TextView) options.getChildAt(2)).getText()));
        device.command("tap searchbtn");
        device.waitUntil(() -> !device.held.isEmpty(), 10000);
        Intent results = device.held.get(0);
        assertEquals(2, results.getIntExtra("searchtype", -1));
        assertEquals("CO", SearchApi.peekInstance().getParam("PropertyType"));
        SimpleListing found = (SimpleListing) ValueStore.getInstance().get(results.getStringExtra("chacheParam"));
        assertTrue(found.getTotalCount() > 0);
    }

    @Test
    public void withNoTypePickedItAsksForOne() throws Exception {
        openRentals();
        device.command("type addressField Riverton");
        device.command("tap searchbtn");
        assertTrue(dialogText(), dialogText().contains("Property Type"));
        assertTrue(device.held.isEmpty());
    }
}
