package com.lorranix.android.results;

/**
 * Marks the property detail screen: ProjectUtil names it in analytics by it and tags its call
 * requests as property ("P") rather than listing requests.
 */
public interface PropertyDetailActivity {
}
