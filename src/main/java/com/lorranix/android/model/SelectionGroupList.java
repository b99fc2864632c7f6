/*
 * Keeps SelectionGroups in insertion order and finds one by its label.
 */
package com.lorranix.android.model;

import java.util.ArrayList;

public class SelectionGroupList {
    private ArrayList<SelectionGroup> items;

    public SelectionGroupList() {
        items = new ArrayList<SelectionGroup>();
    }

    /**
     * A case-insensitive match that returns the first group whose label equals the argument; a
     * null or empty argument, or a group with no label, never matches, which gives null.
     */
    public SelectionGroup findItemByLabel(String label) {
        if (label != null && label.length() > 0) {
            for (SelectionGroup entry : items) {
                if (entry.label != null && entry.label.equalsIgnoreCase(label)) {
                    return entry;
                }
            }
        }
        return null;
    }

    public ArrayList<SelectionGroup> getItems() {
        return items;
    }

    public void addItem(SelectionGroup selectionGroup) {
        items.add(selectionGroup);
    }
}
