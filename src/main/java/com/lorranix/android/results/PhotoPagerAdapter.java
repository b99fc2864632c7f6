/*
 * Supplies the pages of a ViewPager, one per photo of a single listing, each loading its image
 * through Glide from the listing's photo URL with width and quality parameters appended. The
 * constructor picks an "LX"-typed indicator message once, from the secondary indicators or else
 * the primary ones, and every page then reuses it. Each page overlays a "n of total" counter, that
 * luxury message and the listing status, and each of these fades out over five seconds. Pages are
 * added to the container when created and removed when destroyed, with the inflated root view
 * serving as the page key.
 */
package com.lorranix.android.results;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.util.ImageLoadOptions;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;

public class PhotoPagerAdapter extends PagerAdapter {
 
    // Declare Variables
    private Activity activity;
    private LayoutInflater inflater;


	private Listing listing;
	/**
	 * Holds the message of the last matching LX indicator, because a later match overwrites an
	 * earlier one; it stays null when none matches, which hides the luxury label on every page.
	 */
	String luxuryMessage = null;

    public PhotoPagerAdapter(Activity activity, Listing list) {
        this.activity = activity;
        listing = list;
		// Primary indicators are used only when the secondary set is null, not when it exists but
		// is empty.
		Indicators indicators = listing.getSecondaryIndicators();
		if(indicators == null)
			indicators =listing.getPrimaryIndicators();
		if(indicators != null){
			for(Indicator indicator: indicators.getIndicators()){
				// The match ignores case, so "lx" counts too, and the loop keeps scanning after a
				// match.
				if("LX".equalsIgnoreCase(indicator.getType()))
				{
					luxuryMessage = indicator.getMessage();
				}
			}
		}
    }
 
    @Override
    public int getCount() {
         
    	// A null listing yields zero pages.
    	return listing != null?listing.getPhotoCount():0;
    }
 
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the root view as the key, so identity comparison is enough.
        return view == object;
    }
 
    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        // Declare Variables
        ImageView imgView;
        
        // Fetched again on each page; the field only keeps the latest inflater.
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View itemView = inflater.inflate(AppResources.LayoutIds.big_photo_gallery_item_v2, container, false);
        
        final TextView countView= (TextView)itemView.findViewById(AppResources.Ids.count);
		int countN=getCount();
		// For example, position 0 of 12 photos reads "1 <of_str> 12", with the middle word taken
		// from a string resource.
		countView.setText((position + 1) +" " + activity.getString(AppResources.Strings.of_str) + " "+countN);
		countView.setVisibility(View.VISIBLE);
		countView.setAlpha(1);
		// After the 5000 ms fade the view is set GONE, so it also stops taking layout space.
		countView.animate().alpha(0).setDuration(5000).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				countView.setVisibility(View.GONE);
			}
		});
        
     
        // The first page drops the previous arrow with GONE; other pages use INVISIBLE, which
        // keeps its space without drawing it.
        if(position <=0) {
        	itemView.findViewById(AppResources.Ids.previousImage).setVisibility(View.GONE);
        } else {
        	itemView.findViewById(AppResources.Ids.previousImage).setVisibility(View.INVISIBLE);
        }
        // With a single photo, position 0 hits both end checks, so both arrows are GONE.
        if(position >= getCount()-1) {
        	itemView.findViewById(AppResources.Ids.nextImage).setVisibility(View.GONE);
        } else {
        	itemView.findViewById(AppResources.Ids.nextImage).setVisibility(View.INVISIBLE);
        }

		final TextView luxuryView= (TextView)itemView.findViewById(AppResources.Ids.luxury);
		// Only this label is null-checked, so the layout may omit it; the count and status views
		// are used directly.
		if(luxuryView != null) {
			if(luxuryMessage != null) {
				luxuryView.setText(luxuryMessage);
				luxuryView.setVisibility(View.VISIBLE);
				luxuryView.setAlpha(1);
				luxuryView.animate().alpha(0).setDuration(5000).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						luxuryView.setVisibility(View.GONE);
					}
				});
			}else {
				luxuryView.setVisibility(View.GONE);
			}
		}

		final TextView statusView = (TextView) itemView.findViewById(AppResources.Ids.status);
		// The fade starts before the status is known; when there is no status the view goes GONE
		// at once below.
		statusView.setAlpha(1);
		statusView.animate().alpha(0).setDuration(5000).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				statusView.setVisibility(View.GONE);
			}
		});
		DisplayAttributes displayAttributes = listing.getDisplayAttributes();
		String status = null;
		// A status is shown only when it is a non-empty string.
		if (displayAttributes != null && (status = displayAttributes.getListingstatus()) != null
				&& status.length() > 0) {
			statusView.setText(status);
			statusView.setVisibility(View.VISIBLE);
		} else {
			statusView.setVisibility(View.GONE);
		}

        String picUrl = listing.getPhoto(position);
    	// The query parameters below are joined with '&', so the photo URL is expected to already
    	// carry a query string.
    	StringBuilder buf = new StringBuilder(picUrl);
    	
		final View progressView = itemView.findViewById(AppResources.Ids.progressBarView);
        imgView = (ImageView) itemView.findViewById(AppResources.Ids.listingPhoto);

		// The crop options depend on the listing label and are applied to the Glide request.
		ImageLoadOptions options=ProjectUtil.createAnchoredCrop(activity, listing.getLabel());

        // With a screen width of 1080 this appends "&width=1080&quality=0.5".
        buf.append("&width=");buf.append(ProjectUtil.screenWidth);buf.append("&quality=");buf.append("0.5");
		// The request below skips both the disk and memory caches, so each instantiated page
		// downloads its image again; the no_photo placeholder shows meanwhile.
		Log.i("Image Download", buf.toString());
		((RequestBuilder) ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) com.bumptech.glide.Glide
				.with(activity)
				.load(buf.toString()).placeholder(AppResources.Drawables.no_photo))
				.diskCacheStrategy(DiskCacheStrategy.NONE)).apply(options))
				.skipMemoryCache(true))
				.listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
					// The progress view is hidden on both success and failure; returning false
					// leaves Glide to put the drawable, or its fallback, on the target.
					@Override
					public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
						progressView.setVisibility(View.GONE);
						return false;

					}

					@Override public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
						progressView.setVisibility(View.GONE);
						return false;
					}
				})
				.into(imgView);
        
        

        // add the page to the pager
        container.addView(itemView);
 
        // This view is the key object later matched by isViewFromObject and removed by
        // destroyItem.
        return itemView;
    }
 
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // remove the page from the pager
        container.removeView((View) object);
 
    }
}
