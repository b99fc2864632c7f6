/*
 * Lets the user enter a listing number and, on the submit button, opens the search results screen
 * for it, or shows an error when the trimmed entry is empty.
 */
package com.lorranix.android.search;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorranix.android.BaseActivity;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.util.ProjectUtil;

public class ListingSearch extends BaseActivity implements View.OnClickListener {

	private EditText searchNumberField;

	@Override
	public void onClick(View v) {
		String listingNumber = ProjectUtil.getTrimmedText(searchNumberField);
		// Only empty input is rejected, so any non-empty trimmed text is accepted as a listing
		// number.
		if (listingNumber.length() == 0) {
			showError(getString(AppResources.Strings.listing_number_len_error), false);
		} else {
			searchApi.setListingId(listingNumber);
			// The results screen gets a "searchtype" value of 6, along with the listing id already
			// stored on searchApi.
			openScreen("com.lorranix.android.results.SearchResults", new Object[]{"searchtype", Integer.valueOf(6)});
		}
    }

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(AppResources.LayoutIds.listing_search);
		setupHeaderBar(false);
		Button button = (Button) findViewById(AppResources.Ids.SubmitButton);
		button.setOnClickListener(this);
		searchNumberField = (EditText) findViewById(AppResources.Ids.SearchNumber);
	}
}
