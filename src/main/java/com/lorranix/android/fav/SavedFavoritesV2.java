/*
 * Supplies the rows for an expandable list of saved favorites, grouped into saved properties and
 * saved searches, and handles their edit actions. groupedItems maps each group key to its items. A
 * group position indexes the key set in its iteration order, and a child position indexes that
 * group's list. Each bound row is tagged with its SavedProperty or SavedSearch, and the edit
 * handlers read that tag back from the clicked view's parent. An edit stores the item in
 * ValueStore under a fixed key, passes that key as the chacheParam extra and starts the matching
 * editor screen.
 */
package com.lorranix.android.fav;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.lorranix.android.json.MediaInfo;
import com.lorranix.android.json.PropertyInfo;
import com.lorranix.android.json.SavedProperty;
import com.lorranix.android.json.SavedSearch;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.util.ImageLoadOptions;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ValueStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SavedFavoritesV2 extends FavoritesActivity
{
	
	/**
	 * Updates the session's application type first, then stores the search under savesearch; the
	 * intent extra carries only that key, not the object.
	 */
	private void openSavedSearchEditor(SavedSearch savedSearch)
	{
		appSession.setApplicationType(savedSearch.getApplicationType());
		ValueStore.getInstance().put("savesearch", savedSearch);
		Map<String, Object> intentExtras = new HashMap<String, Object>();
		intentExtras.put("chacheParam", "savesearch");
		ProjectUtil.startActivityWithMap(this, "EditSaveSearch", intentExtras, false);
	}

	/**
	 * Same hand-off as for searches, but under saveprop and without touching the session's
	 * application type.
	 */
	private void openSavedPropertyEditor(SavedProperty savedProperty)
	{
		ValueStore.getInstance().put("saveprop", savedProperty);
		Map<String, Object> intentExtras = new HashMap<String, Object>();
		intentExtras.put("chacheParam", "saveprop");
		ProjectUtil.startActivityWithMap(this, "EditSaveProperty", intentExtras, false);
	}

	@Override
	protected View createChildView(int groupPosition, int childPosition, View convertView, final ViewGroup parent)
	{
		// The key is found by position in groupedItems' key order, and the child cast follows it:
		// the properties group holds SavedProperty items and any other group holds SavedSearch
		// items.
		String key = groupedItems.keySet().toArray()[groupPosition].toString();
		if (key == (Object) "properties")
		{
			// A recycled view may come from the other group's layout, so it is reused only when it
			// contains this layout's root id; otherwise a new property row is inflated.
			if (convertView == null || convertView.findViewById(AppResources.Ids.locationItemLayout) == null)
			{				
				convertView = View.inflate(SavedFavoritesV2.this, AppResources.LayoutIds.location_item_v2_for_saved_list, null);
			}

			bindPropertyView(convertView, (SavedProperty) groupedItems.get(key).get(childPosition));
		}
		else
		{
			if (convertView == null || convertView.findViewById(AppResources.Ids.savedSearchLayout) == null)
			{
				((ExpandableListView) parent).setChildDivider(new ColorDrawable(0xffffffff));
				convertView = View.inflate(SavedFavoritesV2.this, AppResources.LayoutIds.saved_searches_item_v2, null);
				convertView.setBackgroundColor(Color.WHITE);

			}
			bindSearchView(convertView, (SavedSearch) groupedItems.get(key).get(childPosition));
		}
		return convertView;
	}

	@Override
	protected View createGroupView(int groupPosition, View convertView)
	{

		if (convertView == null)
		{
			convertView = View.inflate(SavedFavoritesV2.this, AppResources.LayoutIds.saved_fav_new_grp_header_v2, null);

		}
		// Colours are applied on every call, reused headers included, so a recycled header always
		// gets the current theme colours.
		convertView.setBackgroundColor(themeColors.getBackgroundColor());
		TextView title = (TextView) convertView.findViewById(AppResources.Ids.title);
		title.setBackgroundColor(themeColors.getBackgroundColor());

		String key = (String) groupedItems.keySet().toArray()[groupPosition];
		title.setTextColor(themeColors.getTextColor());
		// Any key other than properties is titled as saved searches.
		title.setText(key == (Object) "properties" ? AppResources.Strings.saved_prop_str : AppResources.Strings.saved_sear_str);
		return convertView;
	}

	protected void bindPropertyView(final View v, SavedProperty savedProperty)
	{
		// The row is tagged first, before the early return below, so editSaveListing can find the
		// item even when it has no listing details.
		v.setTag(savedProperty);
		TextView priceTextView = (TextView) v.findViewById(AppResources.Ids.price);
		TextView pricePercentageTextView = (TextView) v.findViewById(AppResources.Ids.pricePercentage);
		View pricePercentageLayout = v.findViewById(AppResources.Ids.pricePercentageLayout);

		TextView streetTextView = (TextView) v.findViewById(AppResources.Ids.street);
		TextView cityStateTextView = (TextView) v.findViewById(AppResources.Ids.cityState);
		TextView listingIdTextView = (TextView) v.findViewById(AppResources.Ids.listingId);
		TextView homeSizeTextView = (TextView) v.findViewById(AppResources.Ids.homeSize);
		TextView bedsTextView = (TextView) v.findViewById(AppResources.Ids.beds);
		TextView bathsTextView = (TextView) v.findViewById(AppResources.Ids.baths);
		TextView lotSizeTextView = (TextView) v.findViewById(AppResources.Ids.lotSize);
		TextView userNotesTextView = (TextView) v.findViewById(AppResources.Ids.userNotes);
		View lotSizeLayout = v.findViewById(AppResources.Ids.lotSizeLayout);
		TextView distanceTextView = (TextView) v.findViewById(AppResources.Ids.distance);
		TextView propStatusText = (TextView) v.findViewById(AppResources.Ids.propertyStatus);

		View distanceLayout = v.findViewById(AppResources.Ids.distanceLayout);
		View openHouseLayout = v.findViewById(AppResources.Ids.openHouseLayout);
		TextView openHouseTextView = (TextView) v.findViewById(AppResources.Ids.openHouseText);
		TextView newListingTextView = (TextView) v.findViewById(AppResources.Ids.newListingText);
		TextView listingProviderIndicatorTextView = (TextView) v.findViewById(AppResources.Ids.listingProviderIndicator);

		View courtesyLayout = v.findViewById(AppResources.Ids.courtesyLayout);
		TextView courtesyText = (TextView) v.findViewById(AppResources.Ids.ResultLister);
		ImageView courtesyImage = (ImageView) v.findViewById(AppResources.Ids.ResultBRLogo);

		// These badges are hidden before the null check, so a recycled row never keeps them from
		// an earlier item.
		if (newListingTextView != null)
		{
			newListingTextView.setVisibility(View.GONE);
		}

		if (listingProviderIndicatorTextView != null)
		{
			listingProviderIndicatorTextView.setVisibility(View.GONE);
		}

		if (openHouseLayout != null)
		{
			openHouseLayout.setVisibility(View.GONE);
		}

		if (pricePercentageLayout != null)
		{
			pricePercentageLayout.setVisibility(View.GONE);
		}

		// With no PropertyInfo the method stops here, after tagging the row and hiding the badges.
		PropertyInfo pi = savedProperty.getProperty();
		if (pi == null)
		{
			return;
		}

		if (userNotesTextView != null)
		{
			// The notes line shows the saved item's own name, not a field of the listing.
			userNotesTextView.setText(savedProperty.getName());
		}

		// Only the first media entry is loaded. Its URL gets the width and a 0.5 quality appended
		// with &, the width being half the screen width: a 1080 pixel screen requests width=540.
		List<MediaInfo> media = pi.getMedia();
		if (media != null && !media.isEmpty())
		{
			ImageView listingImageImageView = (ImageView) v.findViewById(AppResources.Ids.ResultThumbnail);
			String imageUrl = media.get(0).getMediaURL() + "&width=" + (ProjectUtil.screenWidth / 2) + "&quality=0.5";

			Log.i("Image Download", imageUrl);
			ImageLoadOptions ilo = ProjectUtil.createAnchoredCrop(this,"NONE");
			((RequestBuilder) ((RequestBuilder) ((RequestBuilder) imageLoader.load(imageUrl).diskCacheStrategy(DiskCacheStrategy.NONE)).apply(ilo)).placeholder(AppResources.Drawables.no_photo)).listener(new RequestListener<Drawable>()
			{
				// Both callbacks hide the row's progress bar and return false, which lets Glide
				// carry on with its normal handling of the target.
				@Override
				public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
				{
					v.findViewById(AppResources.Ids.progressBarLayout).setVisibility(View.GONE);
					return false;
				}

				@Override
				public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource,
						boolean isFirstResource)
				{
					v.findViewById(AppResources.Ids.progressBarLayout).setVisibility(View.GONE);
					return false;
				}
			}).into(listingImageImageView);

		}

		String price = pi.getListPrice();
		String beds = pi.getBedroomsTotal();
		String baths = pi.getBathroomsTotal();
		String homeSize = pi.getLivingArea();
		String propertyStatus = pi.getListingStatus();
		String street = pi.getStreetName();
		// The city/state text is null, and its view hidden, when either part is missing.
		String cityState = (pi.getCity() != null && pi.getStateOrProvince() != null) ? pi.getCity() + ", " + pi.getStateOrProvince() : null;
		String listingId = pi.getListingId();

		// Each text field is shown only when its value is non-null and hidden otherwise, so a
		// reused row drops values the new item lacks; views absent from the layout are skipped.
		if (streetTextView != null)
		{
			if (street != null)
			{
				streetTextView.setText(street);
				streetTextView.setVisibility(View.VISIBLE);
			}
			else
			{
				streetTextView.setVisibility(View.GONE);
			}
		}
		if (cityStateTextView != null)
		{
			if (cityState != null)
			{
				cityStateTextView.setText(cityState);
				cityStateTextView.setVisibility(View.VISIBLE);
			}
			else
			{
				cityStateTextView.setVisibility(View.GONE);
			}
		}

		if (priceTextView != null)
		{
			if (price != null)
			{
				priceTextView.setText(price);
				priceTextView.setVisibility(View.VISIBLE);
			}
			else
			{
				priceTextView.setVisibility(View.GONE);
			}
		}
		if (listingIdTextView != null)
		{
			if (listingId != null)
			{
				listingIdTextView.setText(listingId);
				listingIdTextView.setVisibility(View.VISIBLE);
			}
			else
			{
				listingIdTextView.setVisibility(View.GONE);
			}
		}

		// The status line is the application type, with a colon and the listing status added when
		// a status exists; for example, type Rent with status Active gives Rent : Active.
		String line1Text = pi.getApplicationType();

		if (propertyStatus != null)
		{
			line1Text = line1Text + " : " + propertyStatus;
		}

		if (propStatusText != null)
		{
			propStatusText.setText(line1Text);
			propStatusText.setVisibility(View.VISIBLE);
		}

		// Distance is always hidden in this list.
		if (distanceLayout != null)
		{
			distanceLayout.setVisibility(View.GONE);
		}

		// With notifications off the bell is hidden; otherwise its icon shows whether this saved
		// property's alert is active.
		if (!"true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATIONS_ENABLED")))
		{
			v.findViewById(AppResources.Ids.editNotification).setVisibility(View.GONE);
		}
		else
		{
			ImageView editNotification = (ImageView) v.findViewById(AppResources.Ids.editNotification);
			editNotification.setImageResource((savedProperty.getActive() ? AppResources.Drawables.notify : AppResources.Drawables.notify_off));
			editNotification.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void bindSearchView(View v, SavedSearch savedSearch)
	{
		// The tag lets editSavedSearch recover this search from the parent of the clicked view.
		v.setTag(savedSearch);

		TextView text1 = (TextView) v.findViewById(AppResources.Ids.searchParamDisplay1);
		TextView text2 = (TextView) v.findViewById(AppResources.Ids.searchParamDisplay2);
		TextView text3 = (TextView) v.findViewById(AppResources.Ids.searchParamDisplay3);

		// Name, application type and description fill the three lines in that order, and each line
		// is hidden when its value is null.
		String text1Text = savedSearch.getName();
		String text2Text = savedSearch.getApplicationType();
		String text3Text = savedSearch.getDescription();

		if (text1Text != null)
		{
			text1.setText(text1Text);
			text1.setVisibility(View.VISIBLE);
		}
		else
		{
			text1.setVisibility(View.GONE);
		}

		if (text2Text != null)
		{
			text2.setText(text2Text);
			text2.setVisibility(View.VISIBLE);
		}
		else
		{
			text2.setVisibility(View.GONE);
		}

		if (text3Text != null)
		{
			text3.setText(text3Text);
			text3.setVisibility(View.VISIBLE);
		}
		else
		{
			text3.setVisibility(View.GONE);
		}

		// Same rule as for property rows, using the search's own active flag for the icon.
		if (!"true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATIONS_ENABLED")))
		{
			v.findViewById(AppResources.Ids.editNotification).setVisibility(View.GONE);
		}
		else
		{
			ImageView editNotification = (ImageView) v.findViewById(AppResources.Ids.editNotification);
			editNotification.setImageResource((savedSearch.getActive() ? AppResources.Drawables.notify : AppResources.Drawables.notify_off));
			editNotification.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The clicked view's parent must be the row root tagged by bindPropertyView. A null tag does
	 * nothing, and the tag is cast to SavedProperty.
	 */
	public void editSaveListing(View v)
	{
		if (v != null)
		{

			Object tagObj = ((View) v.getParent()).getTag();
			if (tagObj != null)
			{
				openSavedPropertyEditor((SavedProperty) tagObj);
			}

		}
	}

	/**
	 * Mirror of editSaveListing for search rows, relying on the tag set in bindSearchView.
	 */
	public void editSavedSearch(View v)
	{
		if (v != null)
		{

			Object tagObj = ((View) v.getParent()).getTag();
			if (tagObj != null)
			{
				openSavedSearchEditor((SavedSearch) tagObj);
			}

		}
	}

}
