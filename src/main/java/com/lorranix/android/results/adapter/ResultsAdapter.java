package com.lorranix.android.results.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.lorranix.android.listing.Listing;
import com.lorranix.android.listing.SimpleListing;
import com.lorranix.android.model.AppConfig2;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.search.SearchBase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The search results list: ListingAdapter's rows for the loaded results. A row whose listing has
 * no photo yet fetches it in the background (a failed fetch leaves the listing the no-photo
 * image) and the list redraws when it is done. Decoded photos are kept per listing until
 * releaseResources drops them; the next redraw decodes them again from the bytes the listings
 * hold. The "Load more" row coming into view (the user scrolled to the end) loads the next page
 * of the results, once per page, and the list redraws with it.
 */
public class ResultsAdapter extends ListingAdapter {

	private final Activity activity;
	private final Map<Listing, Bitmap> photos = new HashMap<Listing, Bitmap>();
	/** Listings whose photo was fetched or is being fetched: each is fetched once. */
	private final Set<Listing> fetched = new HashSet<Listing>();
	/** The number of loaded results the last next page was asked at. */
	private int pagedAt = -1;
	/** A next page is loading: the rows a redraw shows meanwhile start no second load. */
	private boolean paging;

	public ResultsAdapter(Activity activity, SimpleListing results, AppConfig2 sourceConfig) {
		super(results, sourceConfig);
		this.activity = activity;
	}

	/**
	 * Points the rows at new results and redraws them.
	 */
	public void setResults(SimpleListing results) {
		this.results = results;
		pagedAt = -1;
		photos.clear();
		notifyDataSetChanged();
	}

	/**
	 * Drops the decoded photos; called when the screen is paused.
	 */
	public void releaseResources() {
		photos.clear();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (getItemViewType(position) == 1 && !paging && pagedAt != shown) {
			pagedAt = shown;
			paging = true;
			new SearchBase(activity, 1, activity.getString(AppResources.Strings.loading), false) {
				@Override
				protected void performLoad() {
					results.loadChildren();
				}

				@Override
				protected void performSearch() {
					paging = false;
					notifyDataSetChanged();
				}
			}.start2();
		}
		return super.getView(position, convertView, parent);
	}

	@Override
	protected Bitmap photoOf(final Listing listing) {
		if (listing == null)
			return null;
		Bitmap photo = photos.get(listing);
		if (photo == null) {
			photo = listing.decodeImage();
			if (photo != null)
				photos.put(listing, photo);
		}
		if (photo == null && fetched.add(listing)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					listing.loadScreenImage();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							notifyDataSetChanged();
						}
					});
				}
			}).start();
		}
		return photo;
	}
}
