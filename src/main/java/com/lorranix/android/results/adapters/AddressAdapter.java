package com.lorranix.android.results.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorranix.android.xml.Address;

import java.util.List;

/**
 * The candidate addresses the server sends back for an ambiguous search, one line each (street,
 * city, state, zip). getItem gives the Address itself, which the pick handlers read back.
 */
public class AddressAdapter extends BaseAdapter {

	private final List<Address> addresses;

	public AddressAdapter(List<Address> addresses) {
		this.addresses = addresses;
	}

	@Override
	public int getCount() {
		return addresses != null ? addresses.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return addresses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: View.inflate(parent.getContext(), android.R.layout.simple_list_item_1, null);
		((TextView) row.findViewById(android.R.id.text1)).setText(addresses.get(position).toString());
		return row;
	}
}
