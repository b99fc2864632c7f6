/*
 * Base screen for picking one value from a list of search results. onCreate takes the results
 * extra: with none it runs a SearchBase loader, with one entry it selects it directly, and
 * otherwise it shows the list. Subclasses supply the title styling, the row text and what a pick
 * does. onItemClick calls onResultSelected, copies the static state, city and neighborhood into
 * searchApi, sets refreshing from the featuredListings extra and then calls afterSelection.
 */
package com.lorranix.android.search;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorranix.android.BaseActivity;
import com.lorranix.android.Logger;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.xml.BrandingInfo;

public abstract class SearchListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * Renders results as plain TextViews, building a new one for each row rather than reusing
	 * convertView.
	 */
	public class ResultListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if(results == null)
				return 0;
			return results.length;
		}

		@Override
		public Object getItem(int position) {
			return results[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String opt = SearchListActivity.this.formatResult(results[position]);
			TextView opView = new TextView(parent.getContext());
			opView.setText(opt);
			opView.setTextSize(20);
			opView.setPadding(10, 11, 0, 11);
			opView.setWidth(420);
			opView.setBackgroundColor(branding != null ? branding.getBackgroundColor() : getResources().getColor(AppResources.ColorIds.app_background));
			// Texts under 22 characters get a fixed height of 55 pixels; longer ones keep the
			// TextView's own height.
			if(opt.length() < 22 ) {
				opView.setHeight(55);
			}
			return opView;
		}

	}

	protected ListView stateListView;

	/**
	 * Static, so a value set by one subclass screen is still present when any screen's onItemClick
	 * passes it to searchApi.
	 */
	protected static String selectedNeighborhood;

	protected static String searchParamB;

	protected static String selectedState;

	protected static String selectedCity;

	protected String[] results;

	protected abstract void onTitleStyled(TextView titleView);

	protected abstract void onResultSelected(String value);

	protected abstract void afterSelection();

	protected abstract String formatResult(String value);
	
	protected void prepareLayout(){
		
	}

	protected void searchAndRoute() {

		final SearchBase base = new SearchBase(this) {

			protected void performSearch() {
				// A lone entry is auto-selected only when it is non-empty and not "-1"; those two
				// values show the no-results error. Any other count, including zero or null, goes
				// to showResultList, which reports the empty case itself.
				if ((results != null) && (results.length == 1)) {
					if (results[0].length() != 0 && !results[0].equals("-1")) {
						selectSingleResult();
					} else {
						showErrorDialog(getString(AppResources.Strings.no_results_error), true);
					}
				} else {
					showResultList();
				}
			}

			@Override
			protected void performLoad() {
				SearchListActivity.this.getIntent().getIntExtra("searchtype", 0);
				int featuredListings = SearchListActivity.this.getIntent().getIntExtra("featuredListings", 0);
				// A featuredListings extra of 1 turns refreshing on; any other value, or a missing
				// extra, turns it off.
				searchApi.setRefreshing((featuredListings == 1)? true : false);
			}
		};

		base.start2();
	}

	protected void showResultList() {
		setContentView(AppResources.LayoutIds.community_search_state);
		loadHeaderBar(false);
		if (this.results == null || this.results.length == 0) {
			showErrorDialog(getString(AppResources.Strings.no_results_error),true);
			return;
		}
		RelativeLayout ll = (RelativeLayout) findViewById(AppResources.Ids.mainScreen);
		ll.setBackgroundColor(branding != null ? branding.getBackgroundColor() : getResources().getColor(AppResources.ColorIds.app_background));
		prepareLayout();
		ListView lv = (ListView) findViewById(AppResources.Ids.StateListView);
		lv.setAdapter(new ResultListAdapter());
		lv.setOnItemClickListener(this);
		this.stateListView = ((ListView) findViewById(AppResources.Ids.StateListView));
		this.stateListView.setOnItemClickListener(this);
		this.stateListView.setCacheColorHint(0);
		// The list background defaults to a fixed colour and is replaced by the brand's menu
		// background colour when the branding info sets one.
		int menuBackgroundColor = Color.parseColor("#202F87");
		if(this.branding != null) {
			BrandingInfo brand = branding.getBrandingInfo();
			String webbkgc = brand != null ? brand.getMenuBackgroundColor() : null;
			if(webbkgc!= null) {
				menuBackgroundColor = Color.parseColor(webbkgc);
			}
		}

		this.stateListView.setBackgroundColor(menuBackgroundColor);
		TextView titleView = (TextView) findViewById(AppResources.Ids.TextView01);
		titleView.setTextSize(20);
		titleView.setPadding(10, 0, 0, 0);
		titleView.setTextColor(branding != null ? branding.getTextColor() : getResources().getColor(AppResources.ColorIds.app_text_color)); 
		titleView.setBackgroundColor(branding != null ? branding.getBackgroundColor() : getResources().getColor(AppResources.ColorIds.app_background));
		// Hooks run in this order: prepareLayout before the list is filled, then onTitleStyled
		// after the default title styling so it can override it, then onListReady last.
		onTitleStyled(titleView);
		onListReady();
	}

	protected void onListReady() {
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.results = getIntent().getStringArrayExtra("results");
		if (this.results == null) {
			searchAndRoute();
		} else {
			// Results passed in through the extra skip the empty and "-1" check that
			// searchAndRoute applies to a single entry.
			if (results.length == 1) {
				selectSingleResult();
			} else {
				showResultList();
			}
		}
	}

	public void onItemClick(AdapterView<?> adapterView, View arg1, int index,
			long arg3) {
		// Any exception from the subclass hooks or from searchApi shows the general search error
		// instead of propagating.
		try {
			Logger.log("list select : " + results[index]);
			onResultSelected(results[index]);
			searchApi.setLocation(selectedState, selectedCity, selectedNeighborhood, null);
			int featuredListings = getIntent().getIntExtra("featuredListings", 0);
			searchApi.setRefreshing(featuredListings == 1 ? true : false);
			afterSelection();
		} catch (Exception e) {
			showErrorDialog(
					getString(AppResources.Strings.general_search_error), false);
		}
	}

	protected void selectSingleResult() {
		prepareLayout();
		// Reuses the click path with index 0 and null views, then finishes this screen.
		onItemClick(null, null, 0, 0);
		finish();
	}
}
