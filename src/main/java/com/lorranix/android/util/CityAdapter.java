package com.lorranix.android.util;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * City names for a spinner and for the filterable list of the city dialog, which share one
 * adapter. getFilter (from ArrayAdapter) keeps the names of which a word starts with the typed
 * text, in any letter case.
 */
public class CityAdapter extends ArrayAdapter<String> {

    public CityAdapter(Context context, List<String> cities) {
        super(context, android.R.layout.simple_spinner_item, cities);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * Position of the city among the rows shown, or -1.
     */
    public int positionOf(String city) {
        return getPosition(city);
    }

    public int indexOf(String city) {
        return positionOf(city);
    }
}
