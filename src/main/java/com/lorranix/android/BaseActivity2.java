package com.lorranix.android;

import androidx.fragment.app.FragmentActivity;

import com.lorranix.android.util.PermissionHelper;

/**
 * Base of the app's screens (home screens, search forms, favorites, details and the launcher).
 * A FragmentActivity, so screens can host the map fragment and bottom sheets.
 */
public class BaseActivity2 extends FragmentActivity {

	/**
	 * Whether this screen has started its search.
	 */
	protected boolean searchStarted;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionHelper.deliver(requestCode, permissions, grantResults);
	}
}
