package com.lorranix.android.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;

/**
 * The entries of a selection group as a list of key/value pairs in the group's order, to be put
 * in an intent bundle.
 */
public class SerializableList extends ArrayList<Map.Entry<String, String>> {

    public SerializableList(OrderedMap<String, String> entries) {
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            add(new AbstractMap.SimpleEntry<String, String>(entry));
        }
    }
}
