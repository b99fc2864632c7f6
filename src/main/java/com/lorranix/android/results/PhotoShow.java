package com.lorranix.android.results;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;

import androidx.viewpager.widget.ViewPager;

import com.lorranix.android.BaseActivity2;
import com.lorranix.android.listing.DetailedListing;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ValueStore;

/**
 * Full-screen photos of one listing, a page per photo. The listing is the one handed over through
 * setListing, or the one kept in ValueStore under the key in the "chacheParam" extra; the
 * "position" (or "pos") extra is the photo shown first.
 */
public class PhotoShow extends BaseActivity2 {

	private static DetailedListing pendingListing;

	/** Hands the listing to the next PhotoShow. */
	public static void setListing(DetailedListing listing) {
		pendingListing = listing;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (ProjectUtil.restartLoginIfKilled(this)) {
			return;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Listing listing = pendingListing;
		String cacheParam = getIntent().getStringExtra("chacheParam");
		if (cacheParam != null) {
			listing = (Listing) ValueStore.getInstance().get(cacheParam);
		}
		if (listing == null) {
			finish();
			return;
		}
		int position = getIntent().getIntExtra("position", getIntent().getIntExtra("pos", 0));

		ViewPager pager = new ViewPager(this);
		pager.setBackgroundColor(Color.BLACK);
		pager.setAdapter(new PhotoPagerAdapter(this, listing));
		pager.setCurrentItem(position);
		setContentView(pager);
	}
}
