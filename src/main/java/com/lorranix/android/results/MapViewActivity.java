package com.lorranix.android.results;

/**
 * Marks the search results map screen (ProjectUtil names it in analytics by it).
 */
public interface MapViewActivity {
}
