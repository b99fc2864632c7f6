/*
 * Holds a fixed number of properties fetched in pages of ten. loadChildren appends the page after
 * those already added, and loadPreviousChildren fills an earlier page into its fixed slots.
 */
package com.lorranix.android.listing;

import com.lorranix.android.util.ProjectUtil;

public class PagedListing extends Listing {

    public PagedListing(int capacity) {
        setChildCapacity(capacity);
        positionOffset = firstPosition;
    }

    @Override
    public void loadChildren() {
        SimpleListing parent = ProjectUtil.findRootListing(this);
        int rootSearchId = parent != null ? parent.getSearchId() : -1;
        // The page index follows the appended count, so nextIndex 20 asks for page 2.
        DetailedListing[] children = ListingFactory.fetchChildren(this, nextIndex / 10, indexInParent, rootSearchId);
        if (children != null && children.length > 0) {
            for (DetailedListing child : children) {
                addChild(child);
            }
        }
    }

    @Override
    public boolean isEmpty() {
        return getChildCount() == 0;
    }

    @Override
    public void loadPreviousChildren() {
        // pages hold 10 listings; step back past the pages already loaded from the end
        int page = childCapacity / 10;
        if (childCapacity % 10 == 0)
            page--;
        // For capacity 25 the start page is 2; with slots 24 and 14 filled it drops to page 0,
        // whose results fill slots from 0 upward.
        for (int i = childCapacity - 1; i > 0 && getChild(i) != null; i -= 10) {
            page--;
        }
        SimpleListing parent = ProjectUtil.findRootListing(this);
        int rootSearchId = parent != null ? parent.getSearchId() : -1;
        DetailedListing[] children = ListingFactory.fetchChildren(this, page, indexInParent, rootSearchId);
        if (children != null && children.length > 0) {
            int index = page * 10;
            for (DetailedListing child : children) {
                setChild(index, child);
                index++;
            }
        }
    }
}
