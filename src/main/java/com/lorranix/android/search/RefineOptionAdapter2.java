package com.lorranix.android.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorranix.android.xml.RefineOption;
import com.lorranix.android.xml.RefineOptions;

/**
 * Spinner adapter over the options of one server filter (RefineOptions), showing each option's
 * display value. Like RefineOptionAdapter for a SelectionGroup, the count and the items come from
 * the options, not from ArrayAdapter's own empty list.
 */
public class RefineOptionAdapter2 extends ArrayAdapter<RefineOption> {

	private final RefineOptions options;

	public RefineOptionAdapter2(Context context, RefineOptions options) {
		super(context, android.R.layout.simple_spinner_item);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.options = options;
	}

	/**
	 * The option the server marks selected, or null when none is. Picking another type in the
	 * spinner reloads the options, with that type marked.
	 */
	public RefineOption getSelectedOption() {
		return options.getSelectedRefineValue();
	}

	@Override
	public int getCount() {
		return options.getRefineOptionList() != null ? options.getRefineOptionList().size() : 0;
	}

	@Override
	public RefineOption getItem(int position) {
		return options.getRefineOptionList().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return showValue(super.getView(position, convertView, parent), position);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return showValue(super.getDropDownView(position, convertView, parent), position);
	}

	private View showValue(View row, int position) {
		((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).getDisplayValue());
		return row;
	}
}
