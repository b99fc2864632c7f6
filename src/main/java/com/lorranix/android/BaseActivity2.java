package com.lorranix.android;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the app's screens (home screens, search forms, favorites, details and the launcher).
 * A FragmentActivity, so screens can host the map fragment and bottom sheets.
 */
public class BaseActivity2 extends FragmentActivity {

	/**
	 * Whether this screen has started its search.
	 */
	protected boolean searchStarted;
}
