/*
 * Represents a named group of choices stored as key/value entries in an OrderedMap, with a label,
 * hint, description and selected position. Lookups by position copy the map's keys or values into
 * a fresh list and index into it, so every index follows the map's iteration order, and indexOfKey
 * agrees with getKeyAt and getValueAt on that order.
 */
package com.lorranix.android.model;

import com.lorranix.android.util.OrderedMap;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SelectionGroup implements Serializable {
    OrderedMap<String, String> entries;
    public String name;
    public String label;
    public String description;
    public String hint;
    public int selectedIndex;

    public SelectionGroup(String name, String label, String hint, boolean naturalOrdering) {
        this.name = name;
        this.label = label;
        this.hint = hint;
        entries = new OrderedMap<String, String>(naturalOrdering);
    }

    public OrderedMap<String, String> getEntries() {
        return entries;
    }

    /**
     * Copies all values on each call, so the cost grows with group size; an index outside
     * 0..size-1 throws IndexOutOfBoundsException.
     */
    public String getValueAt(int index) {
        ArrayList<String> values = new ArrayList<String>(entries.values());
        return values.get(index);
    }

    public void removeEntry(String key) {
        entries.remove(key);
    }

    public void putEntry(String key, String value) {
        entries.put(key, value);
    }

    /**
     * Reports 0 rather than failing when entries is null.
     */
    public int getSize() {
        return entries != null ? entries.size() : 0;
    }

    public String getKeyAt(int i) {
        ArrayList<String> keys = new ArrayList<String>(entries.keySet());
        return keys.get(i);
    }


    public String getValueForKey(String key) {
        return entries.get(key);
    }


    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * A linear scan that returns the first key whose value equals the given one, or an empty
     * string when nothing matches or entries is null; for example, entries {a=Red, b=Blue} with
     * value Blue gives b.
     */
    public String findKeyByValue(String value) {
        Set<String> keys = entries != null ? entries.keySet() : null;
        Iterator<String> itr;
        if (keys != null) {
            itr = keys.iterator();
        } else {
            itr = null;
        }
        if (itr != null) {
            while (itr.hasNext()) {
                String key = itr.next();
                if (value.equals(entries.get(key))) {
                    return key;
                }
            }
        }
        return "";
    }


    /**
     * Counts along entrySet order; with keys a, b, c, passing b returns 1, and an absent key or
     * null entries gives -1.
     */
    public int indexOfKey(String key) {
        if (entries != null) {
            Set<String> keys = entries.keySet();
            if (keys.contains(key)) {
                int i = 0;
                for (Iterator<Map.Entry<String, String>> itr = entries.entrySet().iterator(); itr.hasNext(); i++) {
                    Map.Entry<String, String> pair = itr.next();
                    if (pair.getKey().equals(key.trim())) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    public String getDescription() {
        return description;
    }


    public String getHint() {
        return hint;
    }


    public String getName() {
        return name;
    }

    public ArrayList<String> getValues() {
        return new ArrayList<String>(entries.values());
    }

    public ArrayList<String> getKeys() {
        return new ArrayList<String>(entries.keySet());
    }


    public void clear() {
        entries.reset();
    }
}
