package com.lorranix.android.search.ancillary;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorranix.android.resources.AppResources;
import com.lorranix.android.search.AddressSearch;
import com.lorranix.android.util.ProjectUtil;

/**
 * Address entry screen that uses the mortgage title as its prompt and hands the address to
 * the address list, which standardizes and searches it (the first code named a missing MortgageStandardize).
 */
public class MortgageSearch extends AddressSearch {

	/**
	 * A blank trimmed address shows an error. Otherwise the trimmed address is passed under the
	 * "address" key.
	 */
	@Override
	public void onClick(View v) {
		String address = ProjectUtil.getTrimmedText(addressField);
		if (address.length() == 0) {
			showError(getString(AppResources.Strings.address_entry_error), false);
		}
		else {
			launchActivity("com.lorranix.android.search.AddressList",
					new Object[] { "address", address });
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		TextView textView = (TextView) findViewById(AppResources.Ids.SearchPrompt);
		textView.setText(getResources().getString(AppResources.Strings.mortgage_title));
	}
}
