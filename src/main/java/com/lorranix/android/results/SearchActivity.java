package com.lorranix.android.results;

import com.lorranix.android.BaseActivity2;

/**
 * Base of the search results screens (list, map and gallery of the tabbed results).
 */
public abstract class SearchActivity extends BaseActivity2 {
}
