/*
 * Walks the listing tree one property at a time across parents, loading missing entries on demand
 * and stepping down into containers. Each move replaces the held listing, which becomes null if
 * the needed slot is still empty after loading.
 */
package com.lorranix.android.listing;

public class ListingCursor {

    private Listing current;

    protected ListingCursor(Listing listing) {
        current = listing;
    }

    public Listing getListing() {
        return current;
    }

    public boolean isFirst() {
        for (Listing listing = current; listing != null; listing = listing.parent) {
            if (listing.indexInParent != 0)
                return false;
        }
        return true;
    }

    /**
     * Checks each level against its parent's capacity rather than its loaded count; a listing with
     * no parent counts as last.
     */
    public boolean isLast() {
        for (Listing listing = current; listing.parent != null; listing = listing.parent) {
            if (listing.indexInParent < listing.parent.childCapacity - 1)
                return false;
        }
        return true;
    }

    /**
     * At the last loaded child, remaining slots make the parent load its next page first. At the
     * last slot overall, the parent itself moves forward and the cursor takes where it lands. The
     * result is loaded if empty, and a container with more than one child is entered at slot 0.
     */
    public void moveNext() {
        if (current.parent == null)
            return;
        if (current.parent.getChildCount() - 1 <= current.indexInParent) {
            if (current.parent.getChildCapacity() - 1 <= current.indexInParent) {
                ListingCursor parentCursor = new ListingCursor(current.parent);
                parentCursor.moveNext();
                current = parentCursor.getListing();
            } else {
                current.parent.loadChildren();
                current = current.parent.getChild(current.indexInParent + 1);
            }
        } else {
            current = current.parent.getChild(current.indexInParent + 1);
        }
        if (current != null && current.isEmpty())
            current.loadChildren();
        if (current != null && current.getChildCount() > 1)
            current = current.getChild(0);
    }

    /**
     * Mirrors moveNext: a missing earlier slot makes the parent load an earlier page, index 0
     * moves the parent back, and a container is entered at its last slot.
     */
    public void movePrevious() {
        if (current.parent == null)
            return;
        if (current.indexInParent > 0) {
            if (current.parent.getChild(current.indexInParent - 1) == null)
                current.parent.loadPreviousChildren();
            current = current.parent.getChild(current.indexInParent - 1);
        } else {
            ListingCursor parentCursor = new ListingCursor(current.parent);
            parentCursor.movePrevious();
            current = parentCursor.getListing();
        }
        if (current != null && current.isEmpty())
            current.loadPreviousChildren();
        if (current != null && current.getChildCount() > 1)
            current = current.getChild(current.getChildCapacity() - 1);
    }
}
