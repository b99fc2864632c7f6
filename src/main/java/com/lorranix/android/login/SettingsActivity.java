/*
 * Builds five spinners, each filled from a label array and preselected from its stored pref, and
 * on save turns each selected position back into a pref value. The language, units and currency
 * prefs store the entry of a value array at the selected position, so each label array must match
 * its value array in length and order. The default view and map layer prefs store the position
 * itself. Saving writes all five prefs, applies the locale and finishes the screen.
 */
package com.lorranix.android.login;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.lorranix.android.BaseActivity2;
import com.lorranix.android.resources.R;
import com.lorranix.android.util.ProjectUtil;

/**
 * The user's settings, opened from the home screen's options menu. Writes the prefs the app
 * reads: "applicationLocale" (applied at once and by SAApplication at start), "unitofmeasure",
 * "currency", "default_view_new" (0 list, 1 photos, 2 map: how results open) and "maplayer".
 */
public class SettingsActivity extends BaseActivity2 {

	private Spinner language;
	private Spinner units;
	private Spinner currency;
	private Spinner defaultView;
	private Spinner mapLayer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		String locale = ProjectUtil.getPrefString(this, "applicationLocale");
		// With no stored locale the current locale tag is matched instead; a tag missing from
		// localeValues selects the first entry.
		language = choices(R.id.settingsLanguage, R.array.localeLabels,
				indexOf(R.array.localeValues, locale != null ? locale : ProjectUtil.getLocaleTag()));
		units = choices(R.id.settingsUnits, R.array.unitLabels,
				indexOf(R.array.unitValues, ProjectUtil.getPrefString(this, "unitofmeasure")));
		currency = choices(R.id.settingsCurrency, R.array.currencyValues,
				indexOf(R.array.currencyValues, ProjectUtil.getPrefString(this, "currency")));
		defaultView = choices(R.id.settingsDefaultView, R.array.defaultViewLabels,
				ProjectUtil.getPrefInt(this, "default_view_new"));
		mapLayer = choices(R.id.settingsMapLayer, R.array.mapModeLabels,
				ProjectUtil.getPrefInt(this, "maplayer", 0));
		findViewById(R.id.settingsSave).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
	}

	private Spinner choices(int id, int labels, int selected) {
		Spinner spinner = (Spinner) findViewById(id);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_spinner_item, getResources().getTextArray(labels));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// A stored position outside the label array, such as a negative pref, is not applied, so
		// the spinner keeps its first item instead of throwing.
		if (selected >= 0 && selected < adapter.getCount()) {
			spinner.setSelection(selected);
		}
		return spinner;
	}

	/** The position of value in the array, ignoring case, or 0. */
	private int indexOf(int array, String value) {
		String[] values = getResources().getStringArray(array);
		for (int i = 0; i < values.length; i++) {
			// A null value matches no entry, so a missing pref selects position 0.
			if (values[i].equalsIgnoreCase(value)) {
				return i;
			}
		}
		return 0;
	}

	private void save() {
		String locale = getResources().getStringArray(R.array.localeValues)[language.getSelectedItemPosition()];
		ProjectUtil.putStringPref(this, "applicationLocale", locale);
		ProjectUtil.setLocale(locale, getApplicationContext());
		ProjectUtil.putStringPref(this, "unitofmeasure",
				getResources().getStringArray(R.array.unitValues)[units.getSelectedItemPosition()]);
		ProjectUtil.putStringPref(this, "currency",
				getResources().getStringArray(R.array.currencyValues)[currency.getSelectedItemPosition()]);
		// The raw position is stored, so reordering defaultViewLabels or mapModeLabels changes
		// what prefs already saved mean.
		ProjectUtil.putIntPref(this, "default_view_new", defaultView.getSelectedItemPosition());
		ProjectUtil.putIntPref(this, "maplayer", mapLayer.getSelectedItemPosition());
		finish();
	}
}
