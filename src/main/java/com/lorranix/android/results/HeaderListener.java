package com.lorranix.android.results;

/**
 * Marks the search results list screens (ProjectUtil names them in analytics by it).
 */
public interface HeaderListener {
}
