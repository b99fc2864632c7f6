/*
 * Shows a SelectionGroup's options as a list with a tappable letter index beside it, and routes a
 * pick back to the advanced search. onCreate reads the group from the REFINEOPT extra and drops
 * its "Select" entry. When the window gains focus, the letter sections and index labels are built
 * from the list values. Touching or dragging the index updates the shared position, which
 * scrollToSection maps to a list row. A tapped row either returns to the CLASS caller or updates
 * AdvancedSearch and the searchApi parameters.
 */
package com.lorranix.android.search;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorranix.android.BaseActivity;
import com.lorranix.android.model.AppConfig2;
import com.lorranix.android.model.DataProvider;
import com.lorranix.android.model.SelectionGroup;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.util.ProjectUtil;

import java.util.ArrayList;

@SuppressWarnings("rawtypes")
public class SideIndex extends BaseActivity implements AdapterView.OnItemClickListener {

	/* onfly listner to know scrolltop. */
	class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener {

		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			scrollX -= distanceX;
			scrollY -= distanceY;

			/* Ignore erroneous scroll actions. */
			if (scrollX < 0 || scrollY < 0)
				return super.onScroll(e1, e2, distanceX, distanceY);

			// call scroll to perform scrolling to respective alphabet
			scrollToSection();
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	private int bgColor;
	private int textColor;
	private ArrayList<Object[]> sections = null;
	private String[] items = null;
	private int sectionCount;
	private int layoutHeight;
	private SelectionGroup refineOptions;
	private String refineType = null;
	/**
	 * Static touch position in pixels, written by both the index touch listener and the gesture
	 * listener and read by scrollToSection.
	 */
	private static float scrollX;
	private static float scrollY;

	private GestureDetector gestureDetector;

	/**
	 * Groups consecutive items by first character into {letter, first index, last index}; for
	 * example, Alabama, Alaska, Boston gives A[0,1] and B[2,2]. The first entry added is a
	 * placeholder for the empty start letter and is removed, so no items yields an empty list.
	 * Items must be non-empty, and a letter that reappears later starts a new section.
	 */
	private ArrayList<Object[]> buildSections(String[] items) {

		ArrayList<Object[]> data = new ArrayList<Object[]>();

		String currLetter = "";
		int i = 0;
		int start = 0;
		for (; i < items.length; i++) {
			String letter = items[i].substring(0, 1);
			if (!letter.equals(currLetter)) {
				Object[] section = new Object[3];
				section[0] = currLetter;
				section[1] = start - 1;
				section[2] = i - 1;
				data.add(section);
				start = i + 1;
				currLetter = letter;
			}
		}
		Object[] section = new Object[3];
		section[0] = currLetter;
		section[1] = start - 1;
		section[2] = items.length - 1;
		data.add(section);
		if(data.size() > 0)data.remove(0);
		return data;
	}

	/**
	 * Maps scrollY to a row by splitting the index height evenly among sections, then spreading
	 * the offset inside a section over its rows. For example, 520 px with 26 sections gives 20 px
	 * each, and y 65 lands in section 3, which starts at 60. If that section spans rows 10 to 14,
	 * it has 5 px per row, so the selection goes to row 11.
	 */
	public void scrollToSection() {
		if (sectionCount < 1)
			return;
		double pixelPerSection = (double) layoutHeight / sectionCount;
		int section = (int) (scrollY / pixelPerSection);
		int startInPixels = (int) (pixelPerSection * section);
		if (section > sectionCount - 1)
			section = sectionCount - 1;
		Object[] data = sections.get(section);
		int start = Integer.parseInt(data[1].toString());
		int end = Integer.parseInt(data[2].toString());
		// At least 1, so a section with one row does not divide by zero.
		int alphaMovement = Math.max(1, end - start);
		double pixelMovement = scrollY - startInPixels;
		double pixelPerAlpha = (double) pixelPerSection / alphaMovement;
		double endLoc = start + (pixelMovement / pixelPerAlpha);
		ListView l = ((ListView) findViewById(AppResources.Ids.ListView01));
		l.setSelection((int) endLoc);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(AppResources.LayoutIds.index_layout);
		Intent i = getIntent();
		AppConfig2 brandConfig = DataProvider.getCallback();
		bgColor = brandConfig != null ? brandConfig.getBackgroundColor() : getResources()
				.getColor(AppResources.ColorIds.app_background);
		textColor = brandConfig != null ? brandConfig.getTextColor() : getResources()
				.getColor(AppResources.ColorIds.app_text_color);

		// get refine options and set data

		refineOptions = (SelectionGroup) i.getSerializableExtra("REFINEOPT");
		refineType = refineOptions.label;

		// Removing the placeholder keeps list positions aligned with the group's keys and values,
		// which onItemClick reads by position.
		String firstKey = refineOptions.findKeyByValue("Select");
		refineOptions.removeEntry(firstKey);

		ArrayList<String> values = refineOptions.getValues();
		items = (String[]) values.toArray(new String[values.size()]);

		ListView l = (ListView) findViewById(AppResources.Ids.ListView01);
		l.setCacheColorHint(Color.TRANSPARENT);
		l.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, items));
		l.setOnItemClickListener(this);
		gestureDetector = new GestureDetector(this,
				new SideIndexGestureListener());
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent newActivity = null;
		int progressString;
		// Each level clears the search parameters except its parents: country keeps none, state
		// keeps country, city keeps country and state. Picking the current value again changes
		// nothing.
		// A caller named under CLASS (the neighbourhood search) gets the pick back as ID, KEY and
		// VAL.
		String caller = getIntent().getStringExtra("CLASS");
		if (caller != null) {
			newActivity = new Intent();
			newActivity.setClassName(this, caller);
			newActivity.putExtra("ID", refineType);
			newActivity.putExtra("KEY", refineOptions.getKeyAt(position));
			newActivity.putExtra("VAL", refineOptions.getValueAt(position));
		} else if ("COUNTRY".equals(refineType)) {
			if (!AdvancedSearch.countryName.equalsIgnoreCase(refineOptions
					.getValueAt(position))) {
				searchApi.clearParams();

				AdvancedSearch.countryName = refineOptions.getValueAt(position);
				AdvancedSearch.countryCode = refineOptions.getKeyAt(position);
				AdvancedSearch.stateName = "Select";
				AdvancedSearch.stateCode = "";
				AdvancedSearch.cityName = "Select";
				AdvancedSearch.cityCode = "";
				AdvancedSearch.saveTextFields();
				// The new country is stored under the group's hint as the parameter name, after
				// every other parameter was cleared.
				searchApi.putParam(refineOptions.getHint(), refineOptions.getKeyAt(position));
			}
			String advScreenHook = "ADVANCED_SEARCH_SCREEN_TEMPLATE";

			newActivity = ProjectUtil.createIntent(this, "AdvancedSearch",
					null);
			newActivity.addCategory(this.getPackageName());

			// The screen template from the app config is added as an intent category, or "0" when
			// it is unset.
			String template = ProjectUtil.appConfig.getValue(advScreenHook);

			newActivity.addCategory(template == null ? "0" : template);
		} else if ("STATE".equals(refineType)) {
			if (!AdvancedSearch.stateName.equalsIgnoreCase(refineOptions
					.getValueAt(position))) {
				String countryParam = searchApi.getParam("country");
				searchApi.clearParams();

				if (countryParam != null)
					searchApi.putParam("country", countryParam);

				AdvancedSearch.stateName = refineOptions.getValueAt(position);
				AdvancedSearch.stateCode = refineOptions.getKeyAt(position);
				AdvancedSearch.cityName = "Select";
				AdvancedSearch.cityCode = "";
				// After a GPS search, the zip and street are blanked and the GPS flag is dropped;
				// otherwise the typed fields are saved.
				if (AdvancedSearch.usingGps) {
					AdvancedSearch.zipCode = "";
					AdvancedSearch.streetAddress = "";
					AdvancedSearch.usingGps = false;
				} else {
					AdvancedSearch.saveTextFields();
				}
				AdvancedSearch.refineOptions = null;
			
				searchApi.putParam(refineOptions.getHint(), refineOptions.getKeyAt(position));
			}

			// prepare for go back.
			String advScreenHook = "ADVANCED_SEARCH_SCREEN_TEMPLATE";

			newActivity = ProjectUtil.createIntent(this, "AdvancedSearch",
					null);
			newActivity.addCategory(this.getPackageName());

			String template = ProjectUtil.appConfig.getValue(advScreenHook);

			newActivity.addCategory(template == null ? "0" : template);			
			progressString = AppResources.Strings.loading_cities;
			// The loading text handed to AdvancedSearch names cities for a state pick and refine
			// settings for a city pick.
			newActivity.putExtra("loadingString", getString(progressString));
			
		} else if ("CITY".equals(refineType)) {

			if (!AdvancedSearch.cityName.equalsIgnoreCase(refineOptions
					.getValueAt(position))) {
				String countryParam = searchApi.getParam("country");
				String stateParam = searchApi.getParam("state");

				searchApi.clearParams();

				if (countryParam != null)
					searchApi.putParam("country", countryParam);

				if (stateParam != null)
					searchApi.putParam("state", stateParam);

				AdvancedSearch.cityName = refineOptions.getValueAt(position);
				AdvancedSearch.cityCode = refineOptions.getKeyAt(position);
				
				// text fields are saved only for US
				if("US".equalsIgnoreCase(AdvancedSearch.countryCode))
					AdvancedSearch.saveTextFields();
				searchApi.putParam(refineOptions.getHint(), refineOptions.getKeyAt(position));
			}
							
			String advScreenHook = "ADVANCED_SEARCH_SCREEN_TEMPLATE";

			newActivity = ProjectUtil.createIntent(this, "AdvancedSearch",
					null);
			newActivity.addCategory(this.getPackageName());

			String template = ProjectUtil.appConfig.getValue(advScreenHook);

			newActivity.addCategory(template == null ? "0" : template);			
			progressString = AppResources.Strings.load_refine_settings;
			newActivity.putExtra("loadingString", getString(progressString));
		} else {
			// Any other refine type with no CLASS caller does nothing, and this screen stays open.
			return;
		}

		// CLEAR_TOP removes activities above an existing instance of the target instead of
		// stacking a new one; this screen then finishes.
		newActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(newActivity);
		this.finish();

	}

	public boolean onTouchEvent(MotionEvent event) {
		// Touches not consumed by a view reach the gesture detector, which drives scrolling
		// through SideIndexGestureListener.
		return gestureDetector.onTouchEvent(event) ? true : false;
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		LinearLayout rootView = (LinearLayout) findViewById(AppResources.Ids.sideIndex);

		// The height is read here, once layout is done, because scrollToSection divides it among
		// the sections.
		layoutHeight = rootView.getHeight();

		rootView.removeAllViews();
		sections = buildSections(items);
		sectionCount = sections.size();
		double actualSectors = 1.0;
		// One label needs 20 px, so the shown count is halved until it fits. For example, 200 px
		// allows 10 labels, and 26 sections halve to 13 and then 6. The step is then 26 / 6 = 4,
		// so sections 1, 5, 9 and so on up to 25 are labelled, seven labels in all.
		int sectcount = (int) Math.floor(rootView.getHeight() / 20);
		// halve the number of labels until they fit in the side index
		int shownSections = sectionCount;
		while (shownSections > sectcount) {
			shownSections /= 2;
		}
		// With no sections the step is 0, but the loop starts at 1, so no labels are added; when
		// none fit, the step equals the section count and only the first section is labelled.
		int sectorSize = shownSections < 1 ? 1 : shownSections;
		int diff = this.sectionCount / sectorSize;
		for (; actualSectors <= this.sectionCount; actualSectors += diff) {
			String sectName = this.sections.get((int) actualSectors - 1)[0]
					.toString();
			TextView sectText = new TextView(this);
			sectText.setText(sectName);
			sectText.setGravity(Gravity.CENTER);
			sectText.setTextSize(15);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			sectText.setLayoutParams(lp);
			rootView.addView(sectText);
		}
		rootView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Sets the shared position to the touch point and jumps at once; returning false
				// leaves the event unconsumed.
				scrollX = event.getX();
				scrollY = event.getY();
				scrollToSection();
				return false;
			}
		});

	}
}
