package com.lorranix.android.addons;

import android.location.Location;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorranix.android.AppActivity;
import com.lorranix.android.model.SearchApi;
import com.lorranix.android.resources.AppResources.Ids;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The side menu of the home screens: the left drawer (leftDrawerScreen) with the main menu's
 * segment "2" items below its own close and contact buttons, headed by the address of the latest
 * location fix. A row opens its item the way the grid does. While the drawer is open, Back closes
 * it instead of leaving the screen.
 */
public class AddonsManager {
	private final AppActivity activity;
	private final SearchApi service;
	/** The latest fix the home screen passed on. */
	private Location location;
	/** The fix whose address the location row shows or is being looked up for. */
	private Location shownLocation;
	private List<MenuItem> menuItems;
	/** The rows initMenu added to the drawer, removed again when it rebuilds them. */
	private final List<View> rows = new ArrayList<View>();
	/** The first row: the server's address for the latest fix, hidden until one is known. */
	private TextView locationRow;

	public AddonsManager(AppActivity activity, SearchApi service, Location location) {
		this.activity = activity;
		this.service = service;
		this.location = location;
	}

	/**
	 * A null list leaves the drawer without item rows. The rows are built by initMenu, or on the
	 * first openMenu.
	 */
	public void setMenuItems(List<MenuItem> menuItems) {
		this.menuItems = menuItems;
	}

	/**
	 * Adds the location row and one row per menu item to the drawer, replacing the rows of an
	 * earlier call.
	 */
	public void initMenu() {
		ViewGroup drawer = (ViewGroup) activity.findViewById(Ids.leftDrawerScreen);
		if (drawer == null)
			return;
		for (View row : rows)
			drawer.removeView(row);
		rows.clear();
		int padding = ProjectUtil.scaleToDensity(12f);
		locationRow = new TextView(activity);
		locationRow.setPadding(padding, padding, padding, padding);
		locationRow.setVisibility(View.GONE);
		drawer.addView(locationRow);
		rows.add(locationRow);
		shownLocation = null;
		if (menuItems == null)
			return;
		for (final MenuItem item : menuItems) {
			TextView row = new TextView(activity);
			row.setText(item.getName());
			row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			row.setPadding(padding, padding, padding, padding);
			row.setContentDescription(item.getName());
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeMenu(v);
					String name = item.getName();
					Analytics.logEvent("01-Side Menu", "Menu Items", name);
					activity.openMenuItem(item, name);
				}
			});
			drawer.addView(row);
			rows.add(row);
		}
	}

	/**
	 * Rebuilds the rows once they exist, so the drawer shows the current items and the address of
	 * the latest fix.
	 */
	public void refresh() {
		if (!rows.isEmpty()) {
			initMenu();
			showLocation();
		}
	}

	/**
	 * An open drawer looks up the new fix's address at once; a closed one when it next opens.
	 */
	public void onLocationChanged(Location location) {
		this.location = location;
		View drawer = activity.findViewById(Ids.leftDrawerScreen);
		if (drawer != null && drawer.getVisibility() == View.VISIBLE)
			showLocation();
	}

	public void openMenu(View view) {
		if (rows.isEmpty())
			initMenu();
		View drawer = activity.findViewById(Ids.leftDrawerScreen);
		if (drawer != null)
			drawer.setVisibility(View.VISIBLE);
		showLocation();
	}

	/**
	 * Asks the server, off the main thread, for the address of the latest fix and puts it in the
	 * location row. A fix already shown or being looked up is not asked for again; without an
	 * address the row stays as it was.
	 */
	private void showLocation() {
		final Location fix = location;
		final TextView row = locationRow;
		if (fix == null || fix == shownLocation || row == null)
			return;
		shownLocation = fix;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Address address = service.reverseGeocode(fix.getLatitude(), fix.getLongitude());
				final String text = address != null ? address.getDisplayAddress() : null;
				if (text == null || text.length() < 1)
					return;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (fix != shownLocation)
							return;
						row.setText(text);
						row.setVisibility(View.VISIBLE);
					}
				});
			}
		}).start();
	}

	public void closeMenu(View view) {
		View drawer = activity.findViewById(Ids.leftDrawerScreen);
		if (drawer != null)
			drawer.setVisibility(View.GONE);
	}

	/**
	 * True when Back was used up closing the open drawer.
	 */
	public boolean handleBackPressed() {
		View drawer = activity.findViewById(Ids.leftDrawerScreen);
		if (drawer == null || drawer.getVisibility() != View.VISIBLE)
			return false;
		closeMenu(drawer);
		return true;
	}

	/**
	 * Offers the brand's contact options (call, e-mail, text, chat); no listing is involved, so
	 * the request is sent for property 0.
	 */
	public void onContact(View view) {
		closeMenu(view);
		ProjectUtil.showContactOptions(activity, SearchApi.getBranding(), null, "H");
	}
}
