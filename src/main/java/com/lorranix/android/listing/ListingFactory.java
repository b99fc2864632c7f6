/*
 * Routes listing fetches to a single SearchApi stored statically; setProvider must be called
 * before any fetch.
 */
package com.lorranix.android.listing;

import com.lorranix.android.model.DataProvider;
import com.lorranix.android.model.SearchApi;

public class ListingFactory {

    private static SearchApi provider;

    protected static DetailedListing fetchListing(String detailUrl, int searchId, String queryString) {
        return provider.getPropertyDetail(detailUrl, searchId, queryString);
    }

    public static void setProvider(SearchApi provider) {
        ListingFactory.provider = provider;
    }

    /**
     * Any message other than the empty string, null included, counts as an error.
     */
    protected static boolean hasErrorMessage() {
        return !"".equals(DataProvider.getErrorMessage());
    }

    protected static DetailedListing[] fetchChildren(Listing listing, int page, int position, int searchId) {
        return provider.getLocationProperties(listing, position, page, searchId);
    }

    /**
     * Asks for page currentPage + 1 only while pages remain; at the last page it does nothing.
     */
    protected static void requestNextPage(SimpleListing listing) {
        if (listing.getCurrentPage() < listing.getTotalPages()) {
            provider.searchPage(1, listing.getSearchId(), listing.getCurrentPage() + 1, listing);
        }
    }
}
