/*
 * Turns a free-text address from the launching intent into one chosen address on searchApi, then
 * opens the next screen. searchAndRoute reads the "gomap" flag and starts a SearchBase. Its
 * performLoad asks searchApi to standardize the text and keeps both the Address list and its
 * toString rows. Its performSearch relies on that stored list: it selects a lone match directly
 * and otherwise shows the rows. A tapped row comes back to onResultSelected as its text, and
 * afterSelection routes on openMap.
 */
package com.lorranix.android.search;

import android.content.Intent;
import android.widget.TextView;

import com.lorranix.android.resources.AppResources.Strings;
import com.lorranix.android.xml.Address;

import java.util.List;

public class AddressList extends SearchListActivity {

	/**
	 * Set from the "gomap" extra in searchAndRoute and read by afterSelection, so searchAndRoute
	 * must run before any selection is routed.
	 */
	private boolean openMap;

	@Override
	protected void onTitleStyled(TextView title) {
		title.setText(getString(Strings.address_list_title));
	}
	
	@Override
	protected void onResultSelected(String id) {
		
		// The id is a row of the list, an Address.toString(): "street, city, state, zip". Without a
		// space or a comma, indexOf returns -1 and substring throws.
		String number = id.substring(0, id.indexOf(" ")); // number
		String streetName = id.substring(id.indexOf(" ") + 1, id.indexOf(","));
		// For "12 Main St, Springfield, IL, 62701": number "12", streetName "Main St", C "IL", D
		// "Springfield".
		String[] parts = id.split(", ");
		selectedState = parts[2];
		selectedCity = parts[1];
		
		// The last two arguments are passed as null here. The lone-match path in selectAddress
		// instead fills the last two arguments and passes null for the number.
		searchApi.setAddress(selectedState, selectedCity, streetName, number,
			null, null);
	}
	
	@Override
	protected void afterSelection() {
		Intent navigator = new Intent();
		// True opens the mapper and false opens the results list. CLEAR_TOP drops any activities
		// above an existing instance of the target.
		navigator.setClassName(AddressList.this, 
				openMap ? "com.lorranix.android.mapper.SearchMapper" : "com.lorranix.android.results.SearchResults");
		navigator.putExtra("searchtype", 12);
		navigator.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(navigator);
		finish();
	}

	@Override
	protected String formatResult(String input) {
		return input;
	}

	@Override
	protected void searchAndRoute() {
		
		openMap = getIntent().getBooleanExtra("gomap", false);
		
		new SearchBase(this) {

			List<Address> addresses = null;

			@Override
			protected void performSearch() {
				// Exactly one match skips the list. Zero, null or several matches show the list,
				// which gets null rows when nothing matched.
				if (addresses != null && addresses.size() == 1) {
					Address address = addresses.get(0);
					selectAddress(address);
				} else {
					showResultList();
				}
			}

			@Override
			protected void performLoad() {
				String address = getIntent().getStringExtra("address");
				addresses = searchApi.standardizeAddress(address);
				results = toStringArray(addresses);
			}
			
			private String[] toStringArray(List<Address> addressList) {
				if (addressList != null && addressList.size() > 0) {
					String[] addressStrings = new String[addressList.size()];
					int index=0;
					for(Address address : addressList) {
						addressStrings[index] = address.toString();
						index++;
					}
					return addressStrings;
				}
				// Returns null, not an empty array, for a null or empty list.
				return null;
			}

		}.start2();
	}

	/**
	 * Used only for the single-match case; the street is passed whole, without splitting off a
	 * number as onResultSelected does.
	 */
	private void selectAddress(Address address) {
		searchApi.setAddress(address.getState(), address.getCity(), address.getStreet(),
				null, address.getZip(), address.getCounty());
		afterSelection();
		finish();
	}
}
