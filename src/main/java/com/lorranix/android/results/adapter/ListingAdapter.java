package com.lorranix.android.results.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorranix.android.listing.Listing;
import com.lorranix.android.model.AppConfig2;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;

/**
 * One row per child of a listing (the units of a location, a page of results) on the
 * advanced_ui_location_list_item layout: photo, price, street, city and state, and beds, baths
 * and size where the listing has them. The photo is the one the child has already loaded; until
 * then the row shows the downloading image and its spinner, and the screen refreshes the list as
 * photos arrive. Texts take the theme's text colour when there is a theme. With more than 10
 * children and not all of them loaded, one "Load more" row follows the loaded ones (the row
 * ResultsActivity.onItemClick loads the next page from).
 */
public class ListingAdapter extends BaseAdapter {

	protected Listing results;
	protected final AppConfig2 theme;
	/**
	 * The loaded results the rows show: their count when the list was last told of a change. A
	 * next page loads on a worker thread into the same results, and a list may see its rows
	 * change only when it is told, on its own thread.
	 */
	protected int shown;

	public ListingAdapter(Listing results, AppConfig2 theme) {
		this.results = results;
		this.theme = theme;
		shown = results != null ? results.getChildCount() : 0;
	}

	@Override
	public void notifyDataSetChanged() {
		shown = results != null ? results.getChildCount() : 0;
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return hasMore() ? shown + 1 : shown;
	}

	protected boolean hasMore() {
		return results != null && results.getChildCapacity() > 10
				&& shown < results.getChildCapacity();
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position < shown ? 0 : 1;
	}

	@Override
	public Object getItem(int position) {
		return results.getChild(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = parent.getContext();
		if (getItemViewType(position) == 1) {
			TextView more = convertView != null ? (TextView) convertView : new TextView(context);
			more.setPadding(24, 24, 24, 24);
			more.setText(context.getString(AppResources.Strings.load_str) + " " + context.getString(AppResources.Strings.more_str));
			if (theme != null)
				more.setTextColor(theme.getTextColor());
			return more;
		}
		View row = convertView != null ? convertView
				: View.inflate(context, AppResources.LayoutIds.advanced_ui_location_list_item, null);
		Listing listing = results.getChild(position);

		ImageView thumbnail = (ImageView) row.findViewById(AppResources.Ids.ResultThumbnail);
		View progress = row.findViewById(AppResources.Ids.progressBarLayout);
		Bitmap photo = photoOf(listing);
		thumbnail.setImageBitmap(photo != null ? photo : ProjectUtil.downloadingBitmap);
		progress.setVisibility(photo != null || listing == null ? View.GONE : View.VISIBLE);

		DisplayAttributes attributes = listing != null ? listing.getDisplayAttributes() : null;
		setText(row, AppResources.Ids.price, listing != null ? listing.getDisplayPrice() : null, null);
		setText(row, AppResources.Ids.street, listing != null ? listing.getStreet() : null, null);
		setText(row, AppResources.Ids.cityState, listing != null && listing.getCity() != null && listing.getState() != null ? listing.getCity() + ", " + listing.getState() : null, null);
		setText(row, AppResources.Ids.beds, attributes != null ? attributes.getBeds() : null,
				context.getString(AppResources.Strings.beds_str));
		setText(row, AppResources.Ids.baths, attributes != null ? attributes.getBaths() : null,
				context.getString(AppResources.Strings.baths_str));
		setText(row, AppResources.Ids.sqft, attributes != null ? attributes.getSqft() : null,
				context.getString(AppResources.Strings.sqft));
		return row;
	}

	/**
	 * The child's own loaded photo, or null while it has none.
	 */
	protected Bitmap photoOf(Listing listing) {
		return listing != null ? listing.decodeImage() : null;
	}

	/**
	 * A null value hides the view; a unit, when given, follows the value after a space.
	 */
	private void setText(View row, int id, String value, String unit) {
		TextView view = (TextView) row.findViewById(id);
		if (view == null)
			return;
		view.setVisibility(value != null ? View.VISIBLE : View.GONE);
		view.setText(value == null ? "" : unit == null ? value : value + " " + unit);
		if (theme != null)
			view.setTextColor(theme.getTextColor());
	}
}
