/*
 * Checks that the recent-search table keeps only the five newest addresses, newest first, when
 * entries are saved the way the search screen saves them. All saves and reads run on one
 * background executor, and the test blocks on that executor's future to get the list of keys.
 */
package com.lorranix.android.retro.dao.suggester;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecentSearchesTest {

    /**
     * Builds an address whose texts all come from the key, so rows differ only by key and by
     * lastModified, which is the field the order rests on.
     */
    private static Address address(String key, long lastModified) {
        return new Address(key, null, "Springfield", "39.78", "-89.65", "IL", "62701",
                key + " Main St", "Springfield, IL", key + " Main St, Springfield", "q=" + key, null, "17",
                lastModified);
    }

    /** Saves as AddressValidateAndSearch.saveToDatabase does: update a known key, else insert and trim. */
    private static void save(AddressDAO dao, Address address) {
        if (dao.getAddressByCacheKey(address.getCacheKey()) != null) {
            dao.updateRecentSearch(address);
        } else {
            // A new key is inserted and then the oldest entry is trimmed. A known key is only
            // updated, which is why refreshing k4 below drops nothing.
            dao.insertRecentSearch(address);
            dao.deleteOldestRecentSearch();
        }
    }

    @Test
    public void keepsOnlyTheNewestFiveNewestFirst() throws Exception {
        AddressDAO dao = AddressDatabase.Companion.getDatabase(RuntimeEnvironment.getApplication()).addressDAO();
        ExecutorService io = Executors.newSingleThreadExecutor(); // Room refuses the main thread
        List<String> keys = io.submit(() -> {
            for (int i = 1; i <= 7; i++) {
                save(dao, address("k" + i, 1000L * i));
            }
            save(dao, address("k4", 9000L)); // a known key is refreshed, nothing is dropped
            List<String> result = new ArrayList<>();
            for (Address a : dao.getAllRecent()) {
                result.add(a.getCacheKey());
            }
            return result;
        }).get();
        io.shutdown();
        // Worked through: k1 to k7 get 1000 to 7000, and the trims leave k3 to k7. k4 then becomes
        // 9000 and leads, followed by k7, k6, k5 and k3.
        assertEquals(List.of("k4", "k7", "k6", "k5", "k3"), keys);
    }
}
