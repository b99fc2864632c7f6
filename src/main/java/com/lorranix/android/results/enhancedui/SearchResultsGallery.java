/*
 * Shows one search result at a time: a swipeable photo gallery, summary text and indicator badges,
 * and a detail area that is either collapsible sections for a DetailedListing or a list of child
 * units for a PagedListing. refreshView rebuilds the layout, then updateListingViews fills it.
 * When the current listing has no data yet, queuePosition hands the index to a background worker
 * that fetches it and posts updateDetailView back on the UI thread. The worker and queuePosition
 * share detailsThread and pendingPositions under the activity's lock, and onPause interrupts the
 * worker. PhotoAdapter repeats this queue-and-worker pattern on its own lock to download photos
 * into a per-adapter byte cache.
 */
package com.lorranix.android.results.enhancedui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.lorranix.android.Logger;
import com.lorranix.android.listing.DetailedListing;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.listing.PagedListing;
import com.lorranix.android.listing.SimpleListing;
import com.lorranix.android.model.DataProvider;
import com.lorranix.android.model.SearchApi;
import com.lorranix.android.model.SelectionGroupList;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.results.PhotoShow;
import com.lorranix.android.results.PhotoView;
import com.lorranix.android.search.SaveSearch;
import com.lorranix.android.search.SearchBase;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ValueStore;
import com.lorranix.android.xml.ActionItem;
import com.lorranix.android.xml.ContentData;
import com.lorranix.android.xml.ContentHeader;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Header;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.OpenHouseSchedules;
import com.lorranix.android.xml.PropertyData;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.Share;
import com.lorranix.android.xml.SubHeader;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Fields used here but not declared (currentIndex, searchResults, searchApi, source, adapter,
 * gallery, itemCache, savedConfig) are inherited from PhotoView; the static
 * SearchResultsActivity.currentResults and selectedIndex are how this screen shares the result set
 * and the selected position with other screens.
 */
public class SearchResultsGallery extends PhotoView {

	/**
	 * The single details worker, or null when none has been started or the last one drained the
	 * queue and cleared this field itself; read and written only while holding the activity's
	 * monitor.
	 */
	private Thread detailsThread = null;
	/**
	 * LIFO queue of result positions waiting for details, so the most recently requested position
	 * is fetched first; duplicates are allowed because the worker skips listings that are already
	 * loaded.
	 */
	private Stack<Integer> pendingPositions = new Stack<Integer>();
	/**
	 * Set in refreshView from the result source's colours or the app defaults; every builder below
	 * reads it, and section headers swap it with textColor to draw an inverted bar.
	 */
	protected int backgroundColor;
	protected int textColor;
	/**
	 * Built lazily by PhotoAdapter.getView the first time any photo is missing and then reused;
	 * being an activity field, it outlives each adapter that setupPhotos creates.
	 */
	protected Bitmap placeholderBitmap = null;

	/**
	 * Returns a centred row with one button that loads the next page of units into the given paged
	 * listing and then redraws the detail area for the current position.
	 */
	private View createLoadMoreView(final PagedListing listing) {
		LinearLayout ll = new LinearLayout(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int marginPx = ProjectUtil.scaleToDensity(5);
		lp.setMargins(marginPx, marginPx, marginPx, marginPx);
		ll.setLayoutParams(lp);	
		ll.setGravity(Gravity.CENTER);
		
		Button b = new Button(this);
		b.setText(AppResources.Strings.load_more_units);
		b.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new SearchBase(SearchResultsGallery.this, 1, getString(AppResources.Strings.loading_more_units)) {
					
					@Override
					protected void performSearch() {
						// The redraw goes through runOnUiThread, so it reaches the views on the UI
						// thread whatever thread performSearch is called on.
						SearchResultsGallery.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								updateDetailView(SearchResultsGallery.this.currentIndex, listing);
							}
						});
					}
					
					@Override
					protected void performLoad() {
						// pages hold 10 units each
						int pageNum = (listing.getChildCount() - 1)/10;
						Log.i("PageCount:", pageNum + "");
						// The worker loads page 0 first, so asking for pageNum + 1 continues after
						// it: with 10 children (10-1)/10 = 0 and page 1 is requested; with 20
						// children 19/10 = 1 and page 2 is requested.
						DetailedListing[] listings =  SearchResultsGallery.this.searchApi.getLocationProperties(listing, SearchResultsGallery.this.currentIndex, pageNum + 1,SearchResultsGallery.this.searchResults.getSearchId());
						// A null result adds nothing, and performSearch still redraws the same
						// children.
						if(listings != null)
						{
							for (int j = 0; j < listings.length; j++) {
								((PagedListing)listing).addChild(listings[j]);
							}
						}
					}
				}.start2();
			}
		});
		ll.addView(b);
		return ll;
	}
	
	/**
	 * Empties the propertyDetails container and refills it for the listing's kind: an empty
	 * listing only shows the progress indicator, a DetailedListing gets its sections, and a
	 * PagedListing gets its unit rows. A null listing, or any other subtype, leaves the container
	 * empty and the progress view as it was.
	 */
	private void updateDetailView(int position,Listing listing) {
		View progress =findViewById(AppResources.Ids.progressXYZ);
		findViewById(AppResources.Ids.refresh);
		ViewGroup viewGroup = (ViewGroup)findViewById(AppResources.Ids.propertyDetails);
		viewGroup.removeAllViews();
		if(listing != null) {
			if(listing.isEmpty()) {
				progress.setVisibility(View.VISIBLE);
			} else if(listing instanceof DetailedListing){
				progress.setVisibility(View.GONE);
				addDetailSections((DetailedListing)listing,viewGroup);
			} else if(listing instanceof PagedListing){
				progress.setVisibility(View.GONE);
				addPagedListings((PagedListing)listing,viewGroup);
			}
		}
	}
	
	/**
	 * Draws a comparison table into the given layout: a small image from the first child on top,
	 * then one row per child built by createDetailTable. The row count comes from
	 * getChildCapacity, and nothing is added when the listing is null or its capacity is zero.
	 */
	private void addPhotoTable(ViewGroup ll, SimpleListing listings) {
		int listingCount = 0;
		if(listings != null)
		{
			listingCount =listings.getChildCapacity();
		}
		if(listingCount > 0)
		{
			TableLayout table = new TableLayout(this);
			TableLayout.LayoutParams tlp = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
			table.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			tlp.setMargins(5, 5, 00, 0);
			LinearLayout ll2 = new LinearLayout(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity=Gravity.LEFT;
			ll2.setGravity(Gravity.LEFT);
			// The first child's bitmap becomes a 60 by 15 density-scaled banner; when it is null
			// the ImageView is added anyway and stays blank.
			Bitmap bitmap =((Listing)listings.getChild(0)).getBitmap();
		ImageView iv = new ImageView(this);
			
			if(bitmap != null)
			{
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(
						bitmap, ProjectUtil.scaleToDensity(60), ProjectUtil.scaleToDensity(15), false);
				iv.setImageBitmap(scaledBitmap);
			}
			ll2.addView(iv,lp);
		table.addView(ll2, tlp);
			// Each child is cast to DetailedListing, so every entry of this listing must be one.
			for (int i = 0; i < listingCount; i++) {
			TableRow row = new TableRow(this);
			row.setBackgroundColor(backgroundColor);
			View detailTable = createDetailTable((DetailedListing)listings.getChild(i));
			row.addView(detailTable);
			table.addView(row,tlp);
		}
	
		ll.addView(table);
		}
	}

	/**
	 * Only the "Indented List" display style is rendered, with one TextView per string and a 10 dp
	 * left indent; null content data and every other style add nothing.
	 */
	private void addContentData(ViewGroup viewGroup,
			ContentData contentData) {
		if(contentData != null) {
			String displayStyle = contentData.getDisplayStyle();
			if("Indented List".equals(displayStyle)) {
				List<String> contentList = contentData.getContentData();
				for(String content:contentList) {
					TextView textView = new TextView(this);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(ProjectUtil.scaleToDensity(10), ProjectUtil.scaleToDensity(2), 0, 0);
				textView.setLayoutParams(lp);
				textView.setTextColor(textColor);
				textView.setBackgroundColor(backgroundColor);
				textView.setTextSize(ProjectUtil.scaleToDensity(14));
				textView.setText(content);
				viewGroup.addView(textView);
				}
			}
		}
	}

	/**
	 * Adds one indented TextView (20 dp left margin) to the container and also paints the
	 * container with backgroundColor, so callers need not colour it first.
	 */
	private void addTextLine(ViewGroup details,String description) {
		TextView viewFullDescription = new TextView(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = ProjectUtil.scaleToDensity(20);
		viewFullDescription.setLayoutParams(lp);
		details.setBackgroundColor(backgroundColor);
		viewFullDescription.setTextColor(textColor);
		viewFullDescription.setText(description);
		viewFullDescription.setTextSize(14);
		details.addView(viewFullDescription);
	}

	/**
	 * Each String[] is one feature group: element 0 is the header title and the remaining elements
	 * become its body, one per line. For example {"Heating", "Gas", "Forced air"} gives the header
	 * "Heating" over "Gas\nForced air". A group whose title equals the property_desc string is
	 * skipped.
	 */
	private void addDetailHeaders(ViewGroup details,
			List<String[]> featureList){
		if(featureList != null)
		{
			for(String[] features:featureList)
			{
				if(getString(AppResources.Strings.property_desc).equals(features[0])) {
					continue;
				}
				ViewGroup ll;	
				ll= (ViewGroup)View.inflate(this, AppResources.LayoutIds.details_headers, null);
				ll.setBackgroundColor(backgroundColor);
				View headerLayout = ll.findViewById(AppResources.Ids.headerLayout);
				details.setBackgroundColor(backgroundColor);
					TextView viewFullDescription = (TextView)ll.findViewById(AppResources.Ids.header); 
					viewFullDescription.setText(features[0]);
					headerLayout.setBackgroundColor(backgroundColor);
					viewFullDescription.setTextColor(textColor);
					viewFullDescription.setTextSize(ProjectUtil.scaleToDensity(18));
					ImageView indicationImage = (ImageView)ll.findViewById(AppResources.Ids.indicationImage);
					indicationImage.setVisibility(View.GONE);
					final ViewGroup finalDetails = (ViewGroup)ll.findViewById(AppResources.Ids.dataLayout);
					// The data layout's own params get an 8 dp bottom margin, and the same object
					// is then used to attach the whole header block to details.
					LinearLayout.LayoutParams dataLayoutParams = (LinearLayout.LayoutParams)finalDetails.getLayoutParams();
					dataLayoutParams.bottomMargin = ProjectUtil.scaleToDensity(8);
					finalDetails.setBackgroundColor(backgroundColor);
					StringBuilder sb = new StringBuilder();
					for (int i = 1; i < features.length; i++) {
						sb.append(features[i]).append('\n');
					}
					String text;
					// The loop leaves one trailing newline, which the substring removes; a group
					// with only a title has an empty builder and gets an empty body.
					if(sb.length() > 0)
					{
						text = sb.substring(0, sb.length() -1);
					}
					else {
						text = "";
					}
					addTextLine(finalDetails,text);
					details.addView(ll, dataLayoutParams);
			}
		}
	}

	/**
	 * Inflates the disclaimer layout, lets the inherited bindDisclaimer fill it for this listing,
	 * and appends the result after everything else already in the container.
	 */
	private void addDisclaimer(Listing listing,
			final ViewGroup detailContent) {
		ViewGroup disclaimer = (ViewGroup)View.inflate(this, AppResources.LayoutIds.disclimer_view, null);
		detailContent.addView(bindDisclaimer(listing, disclaimer));
	}
	
	/**
	 * One clickable row per loaded child, each opening that unit's detail screen. The load-more
	 * button appears only when more units exist than are loaded; for example capacity 25 with 10
	 * loaded shows it, while 25 of 25 does not. The disclaimer always comes last.
	 */
	private void addPagedListings(final PagedListing listing,final ViewGroup array) {
		int count = listing.getChildCount();
		for (int i = 0; i < count; i++) {
			DetailedListing child = (DetailedListing)listing.getChild(i);
			// Gives the click listener a final reference to this iteration's child.
			final DetailedListing finalChild = child;
			View itemView = createListItem(i,child);
			itemView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openListing(listing,finalChild);
				}
			});
			array.addView(itemView);
		}
		if(listing.getChildCapacity() > count) {
			array.addView(createLoadMoreView(listing));
		}
		addDisclaimer(listing, array);
	}

	/**
	 * Fills an inflated list row from a unit: thumbnail, price, address, unit description, beds,
	 * baths, square feet, phone, logo and subdivision. Each optional line is hidden when its value
	 * is missing, so a reused row never keeps text from an earlier unit.
	 */
	private void bindListingView(DetailedListing listing,View listingView) {
		ViewGroup detailLayout = (ViewGroup)listingView.findViewById(AppResources.Ids.detailLayout);
		// The thumbnail box is 120 dp square; the same size is used below to decide whether the
		// cached image can be reused.
		int size = ProjectUtil.scaleToDensity(120);
		detailLayout.getLayoutParams().height = size;
		detailLayout.getLayoutParams().width = size;
		ImageView thumbnail = (ImageView)listingView.findViewById(AppResources.Ids.ResultThumbnail);
		View progessLayout = listingView.findViewById(AppResources.Ids.progressBarLayout);
		TextView price = (TextView) listingView.findViewById(AppResources.Ids.price);
		TextView street = (TextView) listingView.findViewById(AppResources.Ids.street);
		TextView citygState = (TextView) listingView.findViewById(AppResources.Ids.cityState);
		TextView beds = (TextView) listingView.findViewById(AppResources.Ids.beds);
		TextView baths = (TextView) listingView.findViewById(AppResources.Ids.baths);
		TextView sqft = (TextView) listingView.findViewById(AppResources.Ids.sqft);
		TextView lister = (TextView) listingView.findViewById(AppResources.Ids.ResultLister);
		ImageView brLogo = (ImageView) listingView.findViewById(AppResources.Ids.ResultBRLogo);
		TextView distance = (TextView) listingView.findViewById(AppResources.Ids.ResultDistance);
		TextView unit = (TextView) listingView.findViewById(AppResources.Ids.unit);

		Indicators indicators = listing.getIndicators();
		Collection<Indicator> indicatorList = indicators != null ? indicators.getIndicators() : null;
		View openHouse = listingView.findViewById(AppResources.Ids.openHouse);
		View priceReduced = listingView.findViewById(AppResources.Ids.priceReduced);
		View newListing = listingView.findViewById(AppResources.Ids.newListing); 
		// All three badges are hidden first, and then only the types present are shown; the type
		// match here ignores case.
		openHouse.setVisibility(View.GONE);
		priceReduced.setVisibility(View.GONE);
		newListing.setVisibility(View.GONE);
		
		if(indicatorList != null && indicatorList.size() > 0) {
			for (Indicator indicator : indicatorList) {
				if("PR".equalsIgnoreCase(indicator.getType())) {
					priceReduced.setVisibility(View.VISIBLE);
				}else if("NL".equalsIgnoreCase(indicator.getType())){
					newListing.setVisibility(View.VISIBLE);
				}else if("OH".equalsIgnoreCase(indicator.getType())){
					openHouse.setVisibility(View.VISIBLE);
					// The message is set only when the open-house view in this layout is a
					// TextView; otherwise the badge is just made visible.
					if (openHouse instanceof TextView) {
						TextView textView = (TextView)openHouse;
						textView.setText(indicator.getMessage());
					}
				}
			}
		}
		Bitmap b =listing.decodeImage();
		// The decoded image is shown directly only when its height equals the box size exactly;
		// any other height, or no image, shows the downloading placeholder and spinner and starts
		// loadImage to fetch it.
		if (b != null && (b.getHeight() == size))
		{
			thumbnail.getLayoutParams().height = size;
			thumbnail.getLayoutParams().width = size;
			thumbnail.setImageBitmap(listing.decodeImage());
			if(progessLayout != null) {
				progessLayout.setVisibility(View.GONE);
			}
		}
		else
		{
			thumbnail.getLayoutParams().height = size;
			thumbnail.getLayoutParams().width = size;
			thumbnail.setImageBitmap(ProjectUtil.downloadingBitmap);
			if(progessLayout != null) {
				progessLayout.setVisibility(View.VISIBLE);
			}
			loadImage(listing, thumbnail,progessLayout);
		}
			
		price.setText(listing.getDisplayPrice());
		street.setText(listing.getStreet());
		citygState.setText(listing.getCity() + ", " + listing.getState());
		DisplayAttributes displayAtrributes = listing.getDisplayAttributes();
		if(displayAtrributes == null)
		{
			listing.getDetailUrl();
		}
		String unitStr = listing != null ? listing.getDescription() : null;
		String bedCount = displayAtrributes   != null ? displayAtrributes.getBeds() : null;
		String bathCount = displayAtrributes  != null ? displayAtrributes.getBaths() : null;
		String sqftCount = displayAtrributes != null ? displayAtrributes.getSqft() : null;
		int visibility= View.GONE;
		// The unit line appears only for a non-empty description, as the units_str label, a colon,
		// then the text.
		if(unitStr != null && unitStr.length() > 0) {
			unit.setText(getString(AppResources.Strings.units_str) + ":" + unitStr);
			visibility = View.VISIBLE;
		}
		unit.setVisibility(visibility);
		visibility = View.GONE;
		// Beds, baths and square feet each come from DisplayAttributes; with no attributes all
		// three stay hidden.
		if(bedCount != null)
		{
			String text = bedCount != null ? bedCount + " " + getString(AppResources.Strings.beds_str) : "";
			beds.setText(text);
			visibility = View.VISIBLE;
		}
		beds.setVisibility(visibility);
		visibility = View.GONE;
		if(bathCount != null)
		{
			bathCount = bathCount  + " " + getString(AppResources.Strings.baths_str);
			baths.setText(bathCount);
			visibility = View.VISIBLE;
		}
		baths.setVisibility(visibility);
		visibility = View.GONE;
		if(sqftCount != null)
		{
			sqft.setText(sqftCount  + " " + getString(AppResources.Strings.sqft));
			visibility = View.VISIBLE;
			sqft.setVisibility(View.VISIBLE);
		}
		else
		{
			sqft.setVisibility(View.GONE);
		}
		String phone = listing.getPhone();
		if(phone != null) {
			lister.setText(phone);
			lister.setVisibility(View.VISIBLE);
		} else {
			lister.setVisibility(View.GONE);
		}
		visibility = View.GONE;
		// The logo shows only when the unit is a favourite and has a bitmap; otherwise it is
		// hidden.
		if(listing.isFavorite() && listing.getBitmap() != null)
		{
			visibility = View.VISIBLE;
			brLogo.setImageBitmap(listing.getBitmap());
		}
		brLogo.setVisibility(visibility);
		String subDivison = listing.getSubdivision();
		distance.setText(subDivison == null ? null : subDivison);
	}

	/**
	 * Builds the full detail view for a loaded listing. The call order sets the vertical order:
	 * the gallery is reset for this listing's photos, then property headers, open-house rows, the
	 * fixed sections, and last the disclaimer.
	 */
	private void addDetailSections(DetailedListing detailedListing,
			ViewGroup detailContent) {
		detailContent.removeAllViews();
		setupPhotos(detailedListing);
		addPropertyHeaders(detailedListing,detailContent);
		addOpenHouseHeaders(detailedListing, detailContent);
		addSections(detailedListing, detailContent);
		addDisclaimer(detailedListing, detailContent);
	}
	
	/**
	 * Adds a collapsible section titled with the listing's status, or nothing when the status is
	 * null or empty. Its body is the comparison table from searchApi.getComps, fetched on the
	 * first expand and kept in the listener so that later expands redraw it without another
	 * request.
	 */
	private void addSectionHeader(final DetailedListing detailedListing,final ViewGroup detailContent,
		final boolean expand) {
		String textMessage = detailedListing.getStatus();
		if(textMessage == null || textMessage.length() < 1) {
			return;
		}
		final ViewGroup ll;
		ll= (ViewGroup)View.inflate(this, AppResources.LayoutIds.details_headers, null);
		ll.setBackgroundColor(backgroundColor);
		final ViewGroup headerLayout = (ViewGroup)ll.findViewById(AppResources.Ids.headerLayout);
		// Header colours are inverted: the bar uses textColor and the title uses backgroundColor,
		// like the other top-level section headers.
		headerLayout.setBackgroundColor(textColor);
			TextView viewFullDescription = (TextView)ll.findViewById(AppResources.Ids.header); 
			viewFullDescription.setTextColor(backgroundColor);
			viewFullDescription.setText(textMessage);
			viewFullDescription.setTextSize(ProjectUtil.scaleToDensity(20));
			final ImageView indicationImage = (ImageView)ll.findViewById(AppResources.Ids.indicationImage);
			indicationImage.setImageDrawable(getResources().getDrawable(expand ? AppResources.Drawables.collapse : AppResources.Drawables.expand));
		
		headerLayout.setOnClickListener(new OnClickListener() {
				boolean toExpand = expand;
				SimpleListing detailsList = null;
					@Override
					public void onClick(View v) {
						// The listener keeps its own expanded flag, starting from the expand
						// argument, so each click flips it and the icon follows.
						toExpand = toExpand ? false : true;
						final ViewGroup dataLayout = (ViewGroup)ll.findViewById(AppResources.Ids.dataLayout);
						indicationImage.setImageDrawable(getResources().getDrawable(toExpand ? AppResources.Drawables.collapse : AppResources.Drawables.expand));
						if(toExpand) {
							if(detailsList == null) {
								SearchBase searchBase = new SearchBase(SearchResultsGallery.this,1,"Searching....") {
									
									@Override
									protected void performSearch() {
										addPhotoTable(dataLayout,detailsList);
									}
									
									@Override
									protected void performLoad() {
										detailsList = SearchResultsGallery.this.searchApi.getComps(detailedListing.getListingId());
									}
								};
								searchBase.start2();
							} else {	
								addPhotoTable(dataLayout,detailsList);
							}
						}
						else
						{
							// Collapsing only removes the views; the fetched detailsList stays in
							// the listener for the next expand.
							dataLayout.removeAllViews();
						}
						
					}
				});
			detailContent.addView(ll);
	}
	
	
	/**
	 * Fetches the share text and link for this listing's email body in the background, then opens
	 * the calendar event for the chosen schedule. A failed fetch leaves share null, and the event
	 * is still created without that text.
	 */
	private void loadOpenHouseShare(final DetailedListing listing,final String text, final OpenHouseSchedules openHouseSchedules) {
		SearchBase searchBase = new SearchBase(this,1,getString(AppResources.Strings.loading)) {
			
			Share share = null;
			@Override
			protected void performSearch() {
				addOpenHouseEvent(listing, text, openHouseSchedules, share);
			}
			
			@Override
			protected void performLoad() {
				Response result = SearchResultsGallery.this.searchApi.getEmailListingBody(listing.getListingId(),"O",SearchResultsGallery.this.source.getId());
				share = result != null ? result.getShare() : null; 
			}
		};
		searchBase.start2();
	}

	/**
	 * Opens the calendar editor with a prefilled event. Start and end are parsed with the pattern
	 * "yyyy-MM-dd HH:mm" in the device's default time zone. The description is the share message,
	 * then the share URL, then "\n\nNote: " and the remarks when remarks exist. The address is the
	 * event location and the caller's text is the title.
	 */
	private void addOpenHouseEvent(DetailedListing listing,String text,OpenHouseSchedules openHouseSchedules, Share share)
	{
		SimpleDateFormat format;
		try {
			// The analytics event is sent before parsing, so it is recorded even when a bad time
			// string stops the calendar from opening.
			Analytics.trackEvent("01-Open House","Where","Gallery");
			format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Intent calIntent = new Intent(Intent.ACTION_EDIT); 
			calIntent.setType("vnd.android.cursor.item/event"); 

			Log.i("Start Date", openHouseSchedules.getStartTime() + ":" +   format.parse(openHouseSchedules.getStartTime()).toString());
			calIntent.putExtra("beginTime", format.parse(openHouseSchedules.getStartTime()).getTime()); 
			calIntent.putExtra("allDay", false);
			String addendum = openHouseSchedules.getRemarks();
			if(addendum != null && addendum.length() > 0) {
				addendum = "\n\nNote: " + addendum;
			}
			
			String msg = share != null ? share.getMessage() : null;
			String url = share != null ? share.getUrl() : null;
			calIntent.putExtra("description", (msg == null ? "" : msg) + "" + (url == null ? "" : url) + (addendum != null ? addendum : "")); 
			calIntent.putExtra("eventLocation", listing.getFullAddress()); 
			Log.i("End Date", openHouseSchedules.getStartTime() + ":" +   format.parse(openHouseSchedules.getEndTime()).toString());
			calIntent.putExtra("endTime", format.parse(openHouseSchedules.getEndTime()).getTime()); 
			calIntent.putExtra("title", text); 
			startActivity(calIntent);
		} catch (ParseException e1) {
			Logger.log(Logger.getStackTrace(e1));
		}
	}
	
	/**
	 * Two-column table from [label, value] pairs; a missing cell becomes an empty string, and the
	 * value column has weight 1 so it takes the remaining width. Nothing is added to the view
	 * group when the list is null.
	 */
	private void addSimpleTable(final ViewGroup viewGroup,List<String[]> featureList) {
		TableLayout table = new TableLayout(SearchResultsGallery.this);
		table.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		table.setBackgroundColor(backgroundColor);
		if(featureList != null) {
			for(String[] features:featureList) {
				
				TableLayout.LayoutParams tlp = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
				tlp.setMargins(5, 2, 0, 0);
				TableRow row = new TableRow(SearchResultsGallery.this);
				row.setBackgroundColor(backgroundColor);
				row.setLayoutParams(tlp);
				TextView c1 = new TextView(SearchResultsGallery.this);
				c1.setGravity(Gravity.LEFT);
				c1.setText((features != null && features.length > 0) ? features[0] : "");
				c1.setTextColor(textColor);
				c1.setTextSize(ProjectUtil.scaleToDensity(14));
				c1.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
				c1.setSingleLine(false);
				row.addView(c1);
				TextView c2 = new TextView(SearchResultsGallery.this);
				c2.setGravity(Gravity.LEFT);
				c2.setTextSize(ProjectUtil.scaleToDensity(14));
				c2.setText((features != null && features.length > 1) ? features[1] : "");
				c2.setTextColor(textColor);
				TableRow.LayoutParams trlp = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT,1);
				trlp.leftMargin = 4;
				c2.setLayoutParams(trlp);
				c2.setSingleLine(false);
				row.addView(c2);
				table.addView(row);
			}
		
			viewGroup.addView(table);
		}
	}
	
	/**
	 * Adds the fixed sections in display order; property type, address and features start
	 * expanded, while the status section starts collapsed, so its comparison table is fetched only
	 * when the user opens it.
	 */
	private void addSections(final DetailedListing detailedListing,
			final ViewGroup detailContent) {
		addPropertyTypeHeader(detailedListing,detailContent,true);
		addAddressHeader(detailedListing,detailContent,true);
		addFeaturesSection(detailedListing,detailContent,true);
		addSectionHeader(detailedListing,detailContent,false); 
	}

	/**
	 * Adds the "additional features" section built by addDetailHeaders, or nothing when the
	 * listing has no features. The listener keeps its own toExpand flag seeded from expand, and
	 * collapsing clears the views, which are rebuilt from featureList on each expand.
	 */
	private void addFeaturesSection(final DetailedListing detailedListing,
			final ViewGroup detailContent,final boolean expand) {
		final List<String[]> featureList = detailedListing.features;
		if(featureList == null || featureList.size() <= 0) {
			return;
		}

		ViewGroup ll;	
		ll= (ViewGroup)View.inflate(this, AppResources.LayoutIds.details_headers, null);
		ll.setBackgroundColor(backgroundColor);
		final ViewGroup headerLayout = (ViewGroup)ll.findViewById(AppResources.Ids.headerLayout);
		headerLayout.setBackgroundColor(textColor);
			final TextView viewFullDescription = (TextView)ll.findViewById(AppResources.Ids.header); 
			viewFullDescription.setTextColor(backgroundColor);
			viewFullDescription.setText(AppResources.Strings.additional_features);
			viewFullDescription.setTextSize(ProjectUtil.scaleToDensity(20));
			final ImageView indicationImage = (ImageView)ll.findViewById(AppResources.Ids.indicationImage);
			indicationImage.setImageDrawable(getResources().getDrawable(expand ? AppResources.Drawables.collapse : AppResources.Drawables.expand));
			
			final ViewGroup finalDetails = (ViewGroup)ll.findViewById(AppResources.Ids.dataLayout);
			if(expand) {
				addDetailHeaders(finalDetails,featureList);
			} else {
				finalDetails.removeAllViews();
			}
			
		headerLayout.setOnClickListener(new OnClickListener() {
				boolean toExpand = expand;
					@Override
					public void onClick(View v) {
						toExpand = toExpand ? false : true;
						indicationImage.setImageDrawable(getResources().getDrawable(toExpand ? AppResources.Drawables.collapse : AppResources.Drawables.expand));
						if(toExpand) {
							addDetailHeaders(finalDetails,featureList);
						} else {
							finalDetails.removeAllViews();
						}
						
					}
				});
		detailContent.addView(ll);
	}
	
	/**
	 * Every request is pushed, but a worker is started only when none is alive, so at most one
	 * worker from this method runs at a time. Synchronized on the activity, like startDetailsWorker.
	 */
	private synchronized void queuePosition(int position) {
		// A worker that finds the stack empty sets detailsThread to null under this same lock
		// before it exits, so a push here is either popped by the live worker or, once the field
		// is null, gets a new worker started.
		if(detailsThread != null && detailsThread.isAlive()) {
			pendingPositions.push(position);
		} else {
			pendingPositions.push(position);
			startDetailsWorker();
		}
	}
	
	/**
	 * Renders sub-headers into a section's body. An "action" sub-header shows only an image
	 * (loaded with Glide from the action item's image URL) that acts on click; every other type is
	 * a collapsible block of content headers, 25 dp indented.
	 */
	private void addSubHeaders(ViewGroup viewGroup,List<SubHeader> subHeaders) {
		
		if(subHeaders != null){
			for(final SubHeader subHeader:subHeaders) {
				String type = subHeader.getType();
				ViewGroup ll;
				if("action".equalsIgnoreCase(type)) {
					ll= (ViewGroup)View.inflate(this, AppResources.LayoutIds.details_headers, null);
					ll.setBackgroundColor(backgroundColor);
					View headerLayout = ll.findViewById(AppResources.Ids.headerLayout);
					headerLayout.setBackgroundColor(backgroundColor);
					View header = ll.findViewById(AppResources.Ids.header);
					header.setVisibility(View.GONE);
					View indicationImage = ll.findViewById(AppResources.Ids.indicationImage);
					indicationImage.setVisibility(View.INVISIBLE);
					View actinoImageLayout = ll.findViewById(AppResources.Ids.actionImageLayout);
					actinoImageLayout.setVisibility(View.VISIBLE);
					ImageView actionImage = (ImageView)ll.findViewById(AppResources.Ids.actionImage);
					final ActionItem actionItem = subHeader.getActionItem();
					if (actionItem != null) {
						Glide.with(SearchResultsGallery.this).load(actionItem.getImage().getImageURL()).into(actionImage);
					}
					actionImage.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// WEBVIEW and WEB_VIEW_NO_HEADER both open the in-app web view, with
							// the last flag true only for WEBVIEW; BROWSER opens a browser
							// chooser, PHONE dials the action value, and any other type does
							// nothing.
							final String type = actionItem.getType();
							if("WEBVIEW".equalsIgnoreCase(type) ||
									"WEB_VIEW_NO_HEADER".equalsIgnoreCase(type)) {
								String url = actionItem.getActionvalue();
								ProjectUtil.openWebView(SearchResultsGallery.this, url,false,"WEBVIEW".equalsIgnoreCase(type));
							} else if("BROWSER".equalsIgnoreCase(type)){
								String url = actionItem.getActionvalue();
								ProjectUtil.openInBrowserChooser(SearchResultsGallery.this, url);
							}
							else if("PHONE".equalsIgnoreCase(type)){
								ProjectUtil.dialPhone(actionItem.getActionvalue(), SearchResultsGallery.this);
							}
						}
					});
				}else {
					ll= (ViewGroup)View.inflate(this, AppResources.LayoutIds.details_headers, null);
					ll.setBackgroundColor(backgroundColor);
					View headerLayout = ll.findViewById(AppResources.Ids.headerLayout);
					headerLayout.setBackgroundColor(backgroundColor);
						TextView viewFullDescription = (TextView)ll.findViewById(AppResources.Ids.header); 
						viewFullDescription.setTextColor(textColor);
						viewFullDescription.setText(subHeader.getDisplayName());
						viewFullDescription.setTextSize(ProjectUtil.scaleToDensity(18));
						final ImageView indicationImage = (ImageView)ll.findViewById(AppResources.Ids.indicationImage);
						indicationImage.setImageDrawable(
								getResources().getDrawable(subHeader.isExpanded() ? 
								AppResources.Drawables.collapse : AppResources.Drawables.expand));
						final ViewGroup dataLayout = (ViewGroup)ll.findViewById(AppResources.Ids.dataLayout);
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dataLayout.getLayoutParams();
						lp.leftMargin = ProjectUtil.scaleToDensity(25);
						// The expanded state lives on the SubHeader object rather than in the
						// listener, so a rebuild of the same data restores whichever blocks the
						// user left open.
						if(subHeader.isExpanded()) {
							addContentHeaders(dataLayout,subHeader.getContentHeader());
						} else {
							dataLayout.removeAllViews();
						}
						ll.findViewById(AppResources.Ids.headerLayout).setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Analytics.trackEvent("01-Search results Photo/Gallery View", "Selected", subHeader.getDisplayName());
								subHeader.setExpanded(!subHeader.isExpanded());
								indicationImage.setImageDrawable(
										getResources().getDrawable(subHeader.isExpanded() ? 
										AppResources.Drawables.collapse : AppResources.Drawables.expand));
								if(subHeader.isExpanded()) {
									addContentHeaders(dataLayout,subHeader.getContentHeader());
								} else {
									dataLayout.removeAllViews();
								}
							}
						});
				}
				viewGroup.addView(ll);
			}
		}
	}
	
	
	/**
	 * Adds one header row per indicator of type "OH" (matched case-sensitively), taking the
	 * listing's indicators or, if those are null, its alternate ones. These rows do not expand; a
	 * click opens the schedule dialog, so the icon always shows the expand image.
	 */
	private void addOpenHouseHeaders(final DetailedListing listing,ViewGroup detailContent) {
		Indicators indicators = listing.getIndicators();
		if(indicators == null) {
			indicators = listing.getAlternateIndicators();
		}
		if (indicators != null) {
			Collection<Indicator> list = indicators.getIndicators();
			for(final Indicator indicator:list) {
				if("OH".equals(indicator.getType())) {
					final ViewGroup ll;
					ll= (ViewGroup)View.inflate(this, AppResources.LayoutIds.details_headers, null);
					ll.setBackgroundColor(backgroundColor);
					final ViewGroup headerLayout = (ViewGroup)ll.findViewById(AppResources.Ids.headerLayout);
					headerLayout.setBackgroundColor(textColor);
						TextView viewFullDescription = (TextView)ll.findViewById(AppResources.Ids.header); 
						viewFullDescription.setTextColor(backgroundColor);
						viewFullDescription.setText(AppResources.Strings.open_house_str);
						viewFullDescription.setTextSize(ProjectUtil.scaleToDensity(20));
						final ImageView indicationImage = (ImageView)ll.findViewById(AppResources.Ids.indicationImage);
						indicationImage.setImageDrawable(getResources().getDrawable(AppResources.Drawables.expand));
					headerLayout.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								showOpenHouseDialog(listing, indicator);
							}
						});
					detailContent.addView(ll);
				}
			}
		}
	}
	
	/**
	 * Treats the first features entry as the address pair: element 0 is the section title and
	 * element 1 its body, and any further elements are ignored. The section is skipped when there
	 * are no features or that entry has fewer than two elements.
	 */
	private void addAddressHeader(final DetailedListing detailedListing,final ViewGroup detailContent,
			boolean expand) {
		
			String[] addressSet = null;
			if(detailedListing.features.size() > 0) {
				addressSet = detailedListing.features.get(0);
			}
			if(addressSet == null || addressSet.length <=1 ) {
				return;
			}
			ViewGroup ll;	
			ll= (ViewGroup)View.inflate(this, AppResources.LayoutIds.details_headers, null);
			ll.setBackgroundColor(backgroundColor);
			final ViewGroup headerLayout = (ViewGroup)ll.findViewById(AppResources.Ids.headerLayout);
			headerLayout.setBackgroundColor(textColor);
				TextView viewFullDescription = (TextView)ll.findViewById(AppResources.Ids.header); 
				viewFullDescription.setTextColor(backgroundColor);
				viewFullDescription.setText(addressSet[0]);
				viewFullDescription.setTextSize(ProjectUtil.scaleToDensity(20));
				final ImageView indicationImage = (ImageView)ll.findViewById(AppResources.Ids.indicationImage);
				indicationImage.setImageDrawable(getResources().getDrawable(expand ? AppResources.Drawables.collapse : AppResources.Drawables.expand));
				final ViewGroup dataLayout = (ViewGroup)ll.findViewById(AppResources.Ids.dataLayout);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dataLayout.getLayoutParams();
				lp.bottomMargin = ProjectUtil.scaleToDensity(15);
				if(expand) {
					addTextLine(dataLayout, addressSet[1]);
				}
				else
				{
					dataLayout.removeAllViews();
				}
				// Copied into a final local so the click listener can redraw the body from it on
				// each expand.
				final String[] finalAddressSet = addressSet;
			headerLayout.setOnClickListener(new OnClickListener() {
					boolean toExpand = expand;
						@Override
						public void onClick(View v) {
							toExpand = toExpand ? false : true;
							indicationImage.setImageDrawable(getResources().getDrawable(toExpand ? AppResources.Drawables.collapse : AppResources.Drawables.expand));
							if(toExpand) {
								addTextLine(dataLayout, finalAddressSet[1]);
							} else {
								dataLayout.removeAllViews();
							}
							
						}
					});
				detailContent.addView(ll);
		}	

	/**
	 * Builds one comparison cell: the bold full address followed by one row per [label, value]
	 * pair of the listing's details. With a null listing or empty details the returned table is
	 * empty, yet addPhotoTable still puts it in a row.
	 */
	private View createDetailTable(DetailedListing listing) {
		TableLayout table = new TableLayout(this);
		table.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
		List<String[]> list = listing != null ? listing.details : null;
		if(list != null && list.size() > 0) {
			TextView addressView = new TextView(SearchResultsGallery.this);
			addressView.setText(listing.getFullAddress());
			addressView.setTextSize(14);
			addressView.setTextColor(textColor);
			addressView.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
			addressView.setTypeface(Typeface.DEFAULT_BOLD);
			table.addView(addressView);
		for (String[] strings : list) {
			TableRow row = new TableRow(SearchResultsGallery.this);
			row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
			row.setBackgroundColor(backgroundColor);
			TextView c1 = new TextView(SearchResultsGallery.this);
			c1.setGravity(Gravity.LEFT);
			c1.setText((strings != null && strings.length > 0) ? strings[0] : "");
			c1.setTextColor(textColor);
			c1.setTextSize(14);
			c1.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT,1));
			c1.setSingleLine(false);
	
			row.addView(c1);
	
			TextView c2 = new TextView(SearchResultsGallery.this);
			c2.setGravity(Gravity.LEFT);
			c2.setText((strings != null && strings.length > 1) ? strings[1] : "");
			c2.setTextColor(textColor);
			c2.setTextSize(14);
			TableRow.LayoutParams trlp = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT,1);
			trlp.leftMargin = 4;
			c2.setLayoutParams(trlp);
			c2.setSingleLine(false);
			row.addView(c2);
	
			table.addView(row);
		}
		}
		return table;
	}

	/**
	 * Forces the container into a vertical LinearLayout (the cast requires it to be one), then
	 * adds a bold title for each content header and, beneath it, a nested layout with 10 dp left
	 * and 15 dp bottom margins filled by addContentData.
	 */
	private void addContentHeaders(ViewGroup viewGroup,List<ContentHeader> list) {
		if(list != null) {
			((LinearLayout)viewGroup).setOrientation(LinearLayout.VERTICAL);
			for (ContentHeader contentHeader : list) {
				TextView heading = new TextView(this);
				heading.setTextColor(textColor);
				heading.setTypeface(Typeface.DEFAULT_BOLD);
				heading.setTextSize(ProjectUtil.scaleToDensity(16));
				heading.setText(contentHeader.getDisplayName());
				viewGroup.addView(heading);
				
				LinearLayout linearLayout = new LinearLayout(SearchResultsGallery.this);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(ProjectUtil.scaleToDensity(10), 0, 0, ProjectUtil.scaleToDensity(15));
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				addContentData(linearLayout,contentHeader.getCdata());
				viewGroup.addView(linearLayout, lp);
			}
		}
	}
	
	/**
	 * Fills the whole screen for one listing: summary text, badges, photos and detail area. An
	 * empty listing also queues a fetch for currentIndex. Writing selectedIndex lets onResume and
	 * other screens see the same position, so returning here does not trigger an extra redraw.
	 */
	private void updateListingViews(Listing listing) {
		updateDetailText(listing);
		updateIndicators(listing);
		setupPhotos(listing);
		updateDetailView(currentIndex,listing);
		if(listing.isEmpty()) {
			queuePosition(currentIndex);
		}
		SearchResultsActivity.selectedIndex=currentIndex;
	}
	
	/**
	 * One collapsible header per Header in the property data, each expanding into its sub-headers.
	 * The expanded state is stored on the Header itself. A header whose required action is
	 * "AUTHENTICATE" does not toggle while the current session differs (ignoring case) from the
	 * authenticated session; it starts the ProAuthenticate screen for result instead.
	 */
	private void addPropertyHeaders(final DetailedListing listing,ViewGroup detailContent) {
		PropertyData propertyData = listing.getPropertyData();
		if(propertyData != null) {
				for (final Header section:propertyData.getHeaders()) {
					final ViewGroup ll;
					ll= (ViewGroup)View.inflate(this, AppResources.LayoutIds.details_headers, null);
					ll.setBackgroundColor(backgroundColor);
					final ViewGroup headerLayout = (ViewGroup)ll.findViewById(AppResources.Ids.headerLayout);
					headerLayout.setBackgroundColor(textColor);
						TextView viewFullDescription = (TextView)ll.findViewById(AppResources.Ids.header); 
						viewFullDescription.setTextColor(backgroundColor);
						viewFullDescription.setText(section.getDisplayName());
						viewFullDescription.setTextSize(ProjectUtil.scaleToDensity(20));
						final ImageView indicationImage = (ImageView)ll.findViewById(AppResources.Ids.indicationImage);
						indicationImage.setImageDrawable(getResources().getDrawable(section.isExpanded() ? AppResources.Drawables.collapse : AppResources.Drawables.expand));
						final ViewGroup dataLayout = (ViewGroup)ll.findViewById(AppResources.Ids.dataLayout);
						
						if(section.isExpanded()) {
							addSubHeaders(dataLayout,section.getSubHeaders());
						} else {
							dataLayout.removeAllViews();
						}
						headerLayout.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Analytics.trackEvent("01-Search results Photo/Gallery View", "Selected", "Pro Information");
									if("AUTHENTICATE".equals(section.getRequiredaction()) &&
											!DataProvider.sessionId.equalsIgnoreCase(DataProvider.authenticatedSession)) {
										Intent authenticate = ProjectUtil.createIntent(SearchResultsGallery.this, "ProAuthenticate", null); 
										Analytics.trackEvent("01-Pro Login", "Where Used", "Pro Info - Gallery");
										startActivityForResult(authenticate, 2);
									} else {
										section.setExpanded(!section.isExpanded());
										indicationImage.setImageDrawable(getResources().getDrawable(section.isExpanded() ? AppResources.Drawables.collapse : AppResources.Drawables.expand));
										if(section.isExpanded()) {
											addSubHeaders(dataLayout,section.getSubHeaders());
										} else {
											dataLayout.removeAllViews();
										}
									}
								}
							});
						detailContent.addView(ll);
				}
			}
		}
	
	/**
	 * Always adds the property-type section, titled with the listing's property type, whose body
	 * is the two-column table of the listing's details; the listener flips its own copy of expand
	 * on each click.
	 */
	private void addPropertyTypeHeader(final DetailedListing listing,final ViewGroup detailContent,
			boolean expand) {
			final ViewGroup ll;
			ll= (ViewGroup)View.inflate(this, AppResources.LayoutIds.details_headers, null);
			ll.setBackgroundColor(backgroundColor);
			final ViewGroup headerLayout = (ViewGroup)ll.findViewById(AppResources.Ids.headerLayout);
			headerLayout.setBackgroundColor(textColor);
				TextView viewFullDescription = (TextView)ll.findViewById(AppResources.Ids.header); 
				viewFullDescription.setTextColor(backgroundColor);
				viewFullDescription.setText(listing.getPropertyType());
				viewFullDescription.setTextSize(ProjectUtil.scaleToDensity(20));
				final ImageView indicationImage = (ImageView)ll.findViewById(AppResources.Ids.indicationImage);
				indicationImage.setImageDrawable(getResources().getDrawable(expand ? AppResources.Drawables.collapse : AppResources.Drawables.expand));
				final ViewGroup dataLayout = (ViewGroup)ll.findViewById(AppResources.Ids.dataLayout);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dataLayout.getLayoutParams();
				lp.leftMargin = ProjectUtil.scaleToDensity(15);
				lp.bottomMargin = ProjectUtil.scaleToDensity(15);
				if(expand) {
					addSimpleTable(dataLayout,listing.details);
				}
				else
				{
					dataLayout.removeAllViews();
				}
			headerLayout.setOnClickListener(new OnClickListener() {
					boolean toExpand = expand;
						@Override
						public void onClick(View v) {
							toExpand = toExpand ? false : true;
							indicationImage.setImageDrawable(getResources().getDrawable(toExpand ? AppResources.Drawables.collapse : AppResources.Drawables.expand));
							if(toExpand) {
								addSimpleTable(dataLayout, listing.details);
							} else {
								dataLayout.removeAllViews();
							}
							
						}
					});
				detailContent.addView(ll);
		}

	/**
	 * Shows, hides and wires the previous and next buttons for currentIndex. It returns before
	 * touching them when there are no results or they are not populated, leaving the layout's
	 * default visibility.
	 */
	private void updateNavigation() {
		View prevBtn = findViewById(AppResources.Ids.preiousPropertyLayout);
		View nextBtn = findViewById(AppResources.Ids.nextPropertyLayout);
		if(searchResults == null || searchResults.isUnpopulated())
		{
			return;
		}
		if (currentIndex == 0 ) {
			prevBtn.setVisibility(View.INVISIBLE);
		} else {
			prevBtn.setVisibility(View.VISIBLE);
			prevBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Analytics.trackEvent("01-Search results Photo/Gallery View", "Selected", "Previous Property");
					// currentIndex is read when the click happens, not when the listener was
					// created, and the check keeps it from going below zero.
					if (currentIndex > 0) {
						currentIndex--;
					};
					refreshView();
				}
			});
		}

		// Capacity counts results that exist but are not loaded yet, so next stays visible past
		// the loaded children; for example, capacity 50 puts the last position at 49.
		if (currentIndex >= searchResults.getChildCapacity() - 1) {
			nextBtn.setVisibility(View.INVISIBLE);
		} else {
			nextBtn.setVisibility(View.VISIBLE);
			nextBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Analytics.trackEvent("01-Search results Photo/Gallery View", "Selected", "Next Property");
					// At the last loaded child with more results still to come, the next page is
					// loaded instead of moving: with 25 loaded, capacity 50 and currentIndex 24,
					// loadNextPage runs; at index 10 it simply moves to 11 and redraws.
					if(currentIndex == searchResults.getChildCount() - 1 && searchResults.getChildCapacity() - 1 > currentIndex) {
						loadNextPage();
					} else {
					currentIndex++;
					
					refreshView();
					}
				}
			});
		}
	
	}

	private void setupDetails() {

	}
	
	/**
	 * Starts the details worker. Each pass pops one position under the activity lock and loads
	 * whatever that listing lacks. It updates the screen only if that position is still current,
	 * then prefetches the next listing. An interrupt is seen only at the top of the loop, so a
	 * fetch in progress completes first; a worker that exits this way leaves detailsThread set,
	 * and the next queuePosition starts a new one because isAlive is false.
	 */
	synchronized private void startDetailsWorker() {
		detailsThread = new Thread() {
			@Override
			public void run() {
				while(!isInterrupted()) {
					final int position;
					synchronized(SearchResultsGallery.this) {
						if(pendingPositions.size() == 0) {
							SearchResultsGallery.this.detailsThread = null;
							break;
						}
						position = pendingPositions.pop();
					}
					
					final Listing listing = searchResults.getChild(position);
						// Listings that already hold data are not fetched again, which makes
						// repeated positions on the stack cheap.
						if(listing instanceof DetailedListing && listing.isEmpty()) { 
								DetailedListing dl = (DetailedListing)listing;
								dl.fetchDetails();
								// status 03002: the pro session has expired
								if("03002".equals(DataProvider.getStatusCode())) {
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											Analytics.trackEvent("01-Pro Login", "Where Used", "SearchResult Gallery- Restore Session");
											Map<String, Object> values = new HashMap<String, Object>();
											values.put("message", getString(AppResources.Strings.pro_session_expired));
											ProjectUtil.startActivityWithMap(SearchResultsGallery.this, "ProAuthenticate", values, false);
										}
									});
								} else if (dl.isLoadFailed()) {
									dl.fetchDetails();
								}	
						} else if(listing instanceof PagedListing && listing.isUnpopulated()) {
							DetailedListing[] listings =  searchApi.getLocationProperties(listing, position, 0,searchResults.getSearchId());
							if("03002".equals(DataProvider.getStatusCode())) {
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										Analytics.trackEvent("01-Pro Login", "Where Used", "SearchResult Gallery- Restore Session");
										Map<String, Object> values = new HashMap<String, Object>();
										values.put("message", getString(AppResources.Strings.pro_session_expired));
										ProjectUtil.startActivityWithMap(SearchResultsGallery.this, "ProAuthenticate", values, false);
									}
								});
							}else if(listings != null) {
								for (int j = 0; j < listings.length; j++) {
									((PagedListing)listing).addChild(listings[j]);
								}
							} else {
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										Toast.makeText(getApplicationContext(), AppResources.Strings.problem_try_again, 3000).show();
									}
								});
							}
						}
					
					
					// If the user has moved to another position meanwhile, the fetched data stays
					// in the listing and is drawn when that position is shown again.
					if(position == currentIndex) {
						final int capturedPosition = position;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Still empty after the fetch: the spinner is replaced by the
								// refresh button, whose click handler in refreshView queues the
								// position again.
								if(listing.isEmpty()) {
									findViewById(AppResources.Ids.progressXYZ).setVisibility(View.GONE);
									findViewById(AppResources.Ids.refresh).setVisibility(View.VISIBLE);
								} else {
									updateDetailView(capturedPosition, listing);
								}
							}
						});
					}
					// prefetch the following listing
					if(position + 1 < searchResults.getChildCount()) {
						Listing nextListing = searchResults.getChild(position +1);
						if(nextListing instanceof DetailedListing && nextListing.isEmpty()) {
							((DetailedListing)nextListing).fetchDetails();
					}
						else if(nextListing instanceof PagedListing && nextListing.isUnpopulated()) {
							DetailedListing[] listings =  searchApi.getLocationProperties(nextListing, position+1, 0,searchResults.getSearchId());
							if(listings != null) {
							for (DetailedListing detailedListing:listings) {
								((PagedListing)nextListing).addChild(detailedListing);
							}
						}
				}
					
				}
			}
			}
		};
		detailsThread.start();
	}

 	/**
 	 * Inflates the advanced list-item layout and fills it with bindListingView for the given unit.
 	 */
 	public View createListItem(int position, DetailedListing listing) {
 		View listingView = View.inflate(this, AppResources.LayoutIds.advanced_ui_location_list_item, null);
 		bindListingView(listing,listingView);
		return listingView;
	}

	/**
	 * Gives the gallery a new PhotoAdapter for this listing, which discards the previous listing's
	 * photo cache, and uses the adapter as the gallery's item-click listener as well.
	 */
	protected View setupPhotos(Listing listing) {
		adapter = new PhotoAdapter(listing);
		gallery = (Gallery) findViewById(AppResources.Ids.photos);
		gallery.setOnItemClickListener(adapter);
		gallery.setBackgroundColor(Color.WHITE);
		gallery.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		return gallery;
	}

 	/**
 	 * Gallery adapter for one listing's photos. getView shows cached bytes or a placeholder and
 	 * queues the position; its worker, started through queuePosition and guarded by the adapter's
 	 * own lock, downloads each missing photo, stores the bytes in cache and asks the gallery to
 	 * redraw.
 	 */
 	class PhotoAdapter extends PhotoView.GalleryAdapter {
 		PhotoAdapter(Listing listing) {
 			super();
 			this.listing = listing;
 		}
 		
 		Listing listing = null;
 		private Thread thread = null;
 		private Stack<Integer> pendingPositions = new Stack<Integer>();
 		/**
 		 * Synchronized because the worker writes entries while getView on the UI thread reads
 		 * them.
 		 */
 		Map<Integer, byte[]> cache = Collections.synchronizedMap(new HashMap<Integer, byte[]>());
 		
 		synchronized private void startWorker() {
 			thread = new Thread() {
 				@Override
 				public void run() {
 					while(!isInterrupted()) {
 						final int position;
 						synchronized(PhotoAdapter.this) {
 							if(pendingPositions.size() == 0) {
 								PhotoAdapter.this.thread = null;
 								break;
 							}
 							position = pendingPositions.pop();
 						}
 						// Positions already in the cache are skipped, so a position queued several
 						// times by repeated getView calls is downloaded once.
 						if(cache.get(position) == null) {
 							if (listing != null) {
 								String url = listing.getPhoto(position);
 								if (url != null) {
 									int screenSize = ProjectUtil.screenWidth;
 										// The size is requested from the screen width: on a
 										// 1080-pixel-wide screen the suffix is
 										// "&height=1080&width=712&quality=0.5", since 1080 * .66 =
 										// 712.8 truncates to 712.
 										url =  url + "&height=" + screenSize + "&width=" + (int)(screenSize * .66) + "&quality=" + "0.5";
 									byte[] bytes = DataProvider.downloadImageBytes(url);
 										// A failed download is replaced by the no-photo image,
 										// scaled to 712 by 1080 on that same screen and stored as
 										// PNG, so the position is cached and not retried. If the
 										// shared no-photo bitmap is also null, null is stored and
 										// getView will queue the position again on its next call.
 										if (bytes == null
 												&& ProjectUtil.noPhotoBitmap != null) {
 											ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();
 											Bitmap.createScaledBitmap(
 													ProjectUtil.noPhotoBitmap, (int)(screenSize * .66),screenSize , false).compress(
															Bitmap.CompressFormat.PNG, 100, imageBytes);
 											bytes = imageBytes.toByteArray();
 										}
 	 								// Once the thread has been interrupted, the result is dropped
 	 								// and the gallery is not refreshed.
 	 								if(!isInterrupted()) {
 										cache.put(position, bytes);
 										runOnUiThread(new Runnable() {
 											@Override
 											public void run() {
 												// Refreshes through the activity's current adapter
 												// field, which is whichever adapter setupPhotos
 												// installed last.
 												SearchResultsGallery.this.adapter.notifyDataSetChanged();
 											}
 										});
 									}
 								}
 							}
 						}
 					}
 				}
 			};
 			thread.start();
 		}
 		
 		synchronized private void queuePosition(int position) {
 			if(thread != null && thread.isAlive()) {
 				pendingPositions.push(position);
 			} else {
 				pendingPositions.push(position);
 				startWorker();
 			}
 		}
 		
		@Override
		public int getCount() {
			// One gallery item per photo of the listing, and none when there is no listing.
			return listing != null ? listing.getPhotoCount() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View res, ViewGroup parent) {
			// Recycled views are reused, so every field below is reset on each call.
			if (res == null) {
				res = View.inflate(parent.getContext(),
						AppResources.LayoutIds.photo_downloading_layout, null);
			}
			
			if(placeholderBitmap == null) {
				Bitmap temporaryImage = ProjectUtil.downloadingBitmap;
				placeholderBitmap = Bitmap.createScaledBitmap(temporaryImage,
						ProjectUtil.screenWidth,(int)( ProjectUtil.screenWidth * .66), false);
			}
			
			View progressLayout = res.findViewById(AppResources.Ids.progressBarLayout);
			ImageView thumb = (ImageView) res.findViewById(AppResources.Ids.thumb);
			TextView imageCount = (TextView) res.findViewById(AppResources.Ids.imageCount);
			// The label is 1-based: position 0 of 12 photos reads "1 of 12".
			imageCount.setText((position + 1) + " of " + getCount());
			byte[] bytes = cache.get(position);
			if (bytes != null) {
				Bitmap scaledBitmap = BitmapFactory.decodeByteArray(bytes, 0,
						bytes.length);
				// Cached bytes are decoded and drawn 10 pixels narrower than the screen at 66% of
				// its width in height, so 1070 by 712 on a 1080-pixel-wide screen.
				scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap, ProjectUtil.screenWidth - 10,(int)( ProjectUtil.screenWidth * .66), false);
				thumb.setImageBitmap(scaledBitmap);
				progressLayout.setVisibility(View.GONE);
			} else {
				thumb.setImageBitmap(placeholderBitmap);
				progressLayout.setVisibility(View.VISIBLE);
				// A miss shows the placeholder and spinner and queues the download; the worker's
				// notifyDataSetChanged later makes the gallery call this method again and hit the
				// cache.
				queuePosition(position);
			}
			return res;
		}
	}

	/**
	 * Opens the detail screen for one unit, located by the paged listing's index in the results
	 * and the unit's index inside that listing.
	 */
	protected void openListing(PagedListing listing,DetailedListing child) {
		ProjectUtil.openListingDetail(this, searchResults, listing.indexInParent, child.indexInParent);
	}
	
 	/**
 	 * Downloads the listing's image at 120 by 120 in an AsyncTask, then decodes it and puts it in
 	 * the given ImageView on the UI thread, hiding the spinner when there is one. The two helper
 	 * methods are called only from doInBackground and onPostExecute.
 	 */
 	protected void loadImage(final DetailedListing listing, final ImageView iv, final View progressLayout) {
		new AsyncTask<Listing, Void, Void>() {
			protected Void loadImageInBackground(final Listing... params) {
				params[0].fetchImage(120, 120);
				return null;
			}

			protected void applyImage(Void result) {
				Bitmap bitmap = listing.decodeImage();
				iv.setImageBitmap(bitmap);
				if(progressLayout != null) {
					progressLayout.setVisibility(View.GONE);
				}
			}
			
		    @Override
		    protected Void doInBackground(Listing... params) {
		        return loadImageInBackground(params);
		    }

		    @Override
		    protected void onPostExecute(Void result) {
		        applyImage(result);
		    }
		}.execute(listing);
	
	}

 	/**
 	 * Shows a non-cancelable dialog listing the indicator's open-house schedules; choosing one
 	 * fetches the share text and opens the calendar editor for that schedule, while the Cancel
 	 * button only closes it.
 	 */
 	protected void showOpenHouseDialog(final DetailedListing listing,Indicator indicator) {
		Analytics.trackEvent("01-Search results Photo/Gallery View", "Selected", "Open House");
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
		.setCancelable(false)
		.setTitle(AppResources.Strings.add_to_cal)
		.setInverseBackgroundForced(true)
		.setNegativeButton(AppResources.Strings.cancel_str, null);  
		
		final String message = indicator.getMessage();
		final List<OpenHouseSchedules> openHours = indicator.getSchedules();
		
		String[] timing = new String[openHours != null ? openHours.size() : 0];
		int i = 0;
		if (openHours != null) {
		for (final OpenHouseSchedules  openHouse:openHours) {
			String date;
			date = openHouse.getStartTime();
			// Each start time is reparsed from "yyyy-MM-dd HH:mm" into a "weekday, month day at
			// hh:mm AM/PM" label; type "B" schedules get the broker_open_str text and " -" in
			// front.
			SimpleDateFormat format = new SimpleDateFormat("EEE, MMM d 'at' hh:mm aaa");
			SimpleDateFormat legacyFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			try {
				timing[i] =("B".equals(openHouse.getType()) ? (getString(AppResources.Strings.broker_open_str) + " -" ) : "") + format.format(legacyFormater.parse(date)); 
			} catch (ParseException e) {
				Log.i("SearchResultsGallery", "Unable to parse:" + date);
				// An unparseable start time is shown as its raw string rather than dropped.
				timing[i] = date;
			}finally{
				// Incrementing in finally keeps every label at the same index as its schedule, so
				// the chosen index maps straight back through openHours.get(which).
				i++;
			}
		}
		}
		// The dialog is shown only with one or more schedules; with none nothing is shown.
		if(i > 0) {
			alertDialog.setAdapter(new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, timing) {

				// Each item is drawn centred on a default button background, reusing the recycled
				// view when there is one.
				@Override
				public View getView(int position, View res, ViewGroup parent) {
					if (res == null) {
						res = View.inflate(parent.getContext(),
								android.R.layout.select_dialog_item, null);
					}
					TextView textView = (TextView) res.findViewById(android.R.id.text1);
					textView.setGravity(Gravity.CENTER_HORIZONTAL);
					textView.setBackgroundResource(android.R.drawable.
							btn_default);
				textView.setText(getItem(position));
				return res;
				
			}}, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					OpenHouseSchedules schedules = openHours.get(which);
					loadOpenHouseShare(listing, message, schedules);
					
				}
			});
			AlertDialog alertDialog2 = alertDialog.create();
			alertDialog2.show();
		}
		
	}

	
	/**
	 * Menu actions for the listing at currentIndex: id 1 records source as savedConfig and opens
	 * SaveSearch with savetype 0 and the listing id for a single listing, or savetype 1 for the
	 * whole result set; id 7 shares a DetailedListing; id 10 shows contact options. Other ids go
	 * to the superclass.
	 */
	@Override
	protected boolean handleMenuItem(int mid) {
		Listing listing = searchResults.getChild(currentIndex);
		switch (mid) {
		case 1:
			Analytics.trackEvent("01-Search results Photo/Gallery View","Selected","Save");
			Analytics.trackEvent("01-Saved Favorites by Screen","Save Property","Search Result Photo");
			String summary = source != null ? source.getSummary() : null;
			if(summary != null) {
				Analytics.trackEvent("01-Saved Favorites by Summary","Save Property",summary);
			}
			savedConfig = source;
			if(listing instanceof DetailedListing) {
				SaveSearch.updateSaveLabel(null,listing);
				ProjectUtil.startActivityWithExtras(this, "com.lorranix.android.search.SaveSearch", "savetype", Integer.valueOf(0),"saveid",((DetailedListing) listing).getListingId());
			} else {
				SaveSearch.updateSaveLabel(searchResults,null);
				ProjectUtil.startActivityWithExtras(this, "com.lorranix.android.search.SaveSearch", new Object[] {"savetype", Integer.valueOf(1)});
			}
			return true;
			
		case 7:
			Analytics.trackEvent("01-Search results Photo/Gallery View", "Selected", "Share");
			if(listing instanceof DetailedListing) {
				shareListing(this, listing.getSource(), (DetailedListing)listing);
			}
			return true;
			
		case 10:
			Analytics.trackEvent("01-Search results Photo/Gallery View", "Selected", "Contact");
			ProjectUtil.showContactOptions(this,listing.getSource(),listing, "SR");
			return true;
			
		default:
			return super.handleMenuItem(mid);
		}
	}
	
	/**
	 * A tap on a gallery photo opens the full-screen PhotoShow at that photo. The listing is
	 * handed over through PhotoShow's static setter, and paged listings are ignored.
	 */
	@Override
	protected void onPhotoClicked(int position) {
		Listing listing = searchResults.getChild(currentIndex);
		Analytics.trackEvent("01-Search results Photo/Gallery View", "Selected", "Big Photo");
		if (listing instanceof DetailedListing) {

			PhotoShow.setListing((DetailedListing)listing);
			
			launchActivity("com.lorranix.android.results.PhotoShow", new Object[] {"position", position});
		
		};

	}

	@Override
	public void showProgress(boolean showProgress) {
	}

	/**
	 * Hides both summary badges and shows those whose indicator type, matched case-sensitively, is
	 * "PR" or "NL", falling back to the alternate indicators when the main ones are null.
	 */
	protected void updateIndicators(Listing listing) {
		Indicators indicators = listing.getIndicators();
		View priceReduced =findViewById(AppResources.Ids.priceReduced);
		View newListed =findViewById(AppResources.Ids.newListings);
		newListed.setVisibility(View.GONE);
		priceReduced.setVisibility(View.GONE);
		if(indicators == null) {
			indicators = listing.getAlternateIndicators();
		}
		if(indicators != null) {
			for (Indicator indicator : indicators.getIndicators()) {
				if("PR".equals(indicator.getType())) {
					priceReduced.setVisibility(View.VISIBLE);
				}else if("NL".equals(indicator.getType())){
					newListed.setVisibility(View.VISIBLE);
				}
			}
		}		
	}
	
	protected void updateDetailText(Listing listing) {
		TextView price = (TextView) findViewById(AppResources.Ids.price);
		TextView street = (TextView) findViewById(AppResources.Ids.street);
		TextView citygState = (TextView) findViewById(AppResources.Ids.cityState);
		TextView beds = (TextView) findViewById(AppResources.Ids.beds);
		TextView baths = (TextView) findViewById(AppResources.Ids.baths);
		TextView sqft = (TextView) findViewById(AppResources.Ids.sqft);
		TextView distance = (TextView) findViewById(AppResources.Ids.ResultDistance);
		
		price.setTextColor(textColor);
		price.setTextSize(ProjectUtil.scaleToDensity(16));
		street.setTextColor(textColor);
		citygState.setTextColor(textColor);
		beds.setTextColor(textColor);
		beds.setTextSize(ProjectUtil.scaleToDensity(16));
		baths.setTextSize(ProjectUtil.scaleToDensity(16));
		baths.setTextColor(textColor);
		sqft.setTextSize(ProjectUtil.scaleToDensity(16));
		sqft.setTextColor(textColor); 
		distance.setTextColor(textColor);
		
		street.setText(listing.getStreet());
		citygState.setText(listing.getCity() + ", " + listing.getState());

		DisplayAttributes displayAtrributes = listing.getDisplayAttributes();

		// The price comes from DisplayAttributes here and is blank without them, while the list
		// rows use listing.getDisplayPrice.
		price.setText(displayAtrributes != null ? displayAtrributes.getDisplayPrice() : "");

		String bedCount = displayAtrributes != null ? displayAtrributes.getBeds() : null;
		String bathCount = displayAtrributes != null ? displayAtrributes.getBaths() : null;
		String sqftCount = displayAtrributes != null ? displayAtrributes.getSqft() : null;
		// Derives a fallback label from the detail URL string by cutting at "Listing" and then at
		// "MLS #": "Office Listing MLS #7" becomes "Office ", and "Office MLS #7" also becomes
		// "Office ".
		String listingSide = listing != null ? listing.getDetailUrl() : null; 
		int listingId = listingSide != null ? listingSide.indexOf("Listing") : -1;
		if(listingId > -1)	{
			listingSide = listingSide.substring(0, listingId);
		}
		listingId = listingSide != null ? listingSide.indexOf("MLS #") : -1;
		if(listingId > -1)	{
			listingSide = listingSide.substring(0, listingId);
		}
		
		if(bedCount != null)
		{
			String text = bedCount != null ? bedCount + " " + getString(AppResources.Strings.beds_str) : "";

			beds.setText(text);
			beds.setVisibility(View.VISIBLE);
		}
		else
		{
			beds.setVisibility(View.GONE);
		}
		if(bathCount != null)
		{
			baths.setText(bathCount + " " + getString(AppResources.Strings.baths_str));
			baths.setVisibility(View.VISIBLE);
		}
		else
		{
			baths.setVisibility(View.GONE);
		}
		if(sqftCount != null)
		{
			sqft.setText(sqftCount + " " + getString(AppResources.Strings.sqft));
			sqft.setVisibility(View.VISIBLE);
		}
		else
		{
			sqft.setVisibility(View.GONE);
		}
		// With neither beds nor baths available, that label takes the beds line, so the slot is
		// not left empty.
		if(bedCount == null && bathCount == null && listingSide != null && listingSide.length() > 0)
		{
			beds.setText(listingSide);
			beds.setVisibility(View.VISIBLE);
		}
		
		String subDivison = listing.getSubdivision();
		distance.setText(subDivison == null ? null : subDivison);
		
	}
	
	/**
	 * Uses the result set shared by SearchResultsActivity when one exists and redraws; otherwise
	 * the superclass loads the results.
	 */
	@Override
	public void loadResults() {
		if(SearchResultsActivity.currentResults != null) {
			searchResults = SearchResultsActivity.currentResults;
			refreshView();
		} else {
			super.loadResults();
		}
	}
	
	/**
	 * Rebuilds the screen from scratch: setting the content view replaces every view and listener,
	 * so all later steps must run again after it. The colours are picked before any listing view
	 * is built because every builder reads them. The current listing is drawn only when enough
	 * children are loaded to cover currentIndex.
	 */
	@Override
	public void refreshView() {

		setContentView(AppResources.LayoutIds.enhanced_ui_result_gallery);
		if (shouldSkipDisplay()) {
			return;
		}
		
		source = searchResults != null ? searchResults.getSource() : null;
		if(source == null) {
			// Results without a source fall back to the app-wide configuration, and with neither
			// the colour resources are used.
			source = SearchApi.getAppConfig();
		};
		setupDetails();
		backgroundColor = source != null ? source.getBackgroundColor() : getResources().getColor(AppResources.ColorIds.app_background);
		textColor = source != null ? source.getTextColor() : getResources().getColor(AppResources.ColorIds.app_text_color);
		((ViewGroup)findViewById(AppResources.Ids.pictures_view_ref)).setBackgroundColor(backgroundColor);
		((ViewGroup)findViewById(AppResources.Ids.screenArea)).setBackgroundColor(backgroundColor);

		if (searchResults != null && !searchResults.isUnpopulated()
				&& searchResults.getChildCount() > currentIndex) {
			updateListingViews(searchResults.getChild(currentIndex));
		}

		updateNavigation();
		
		findViewById(AppResources.Ids.refresh).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retries the current position through the worker queue and hides the button until
				// the worker shows it again after another empty result.
				queuePosition(currentIndex);
				v.setVisibility(View.GONE);
			}
		});
	
	}
	
	@Override
	public void resetView() {
	}

	/**
	 * Loads the refine settings in the background, then opens AdvancedSearch for result with
	 * request code 101. The settings travel through ValueStore under "refineParams", and that key
	 * is passed as an extra so the next screen can look them up.
	 */
	@Override
	protected void refineSearch() {
		new SearchBase(this) {

			SelectionGroupList groups = null;

			@Override
			protected void performSearch() {
				Intent oIntent = new Intent();
				oIntent.setClassName(SearchResultsGallery.this, "com.lorranix.android.search.AdvancedSearch");
				oIntent.putExtra("searchtype", SearchResultsGallery.this.searchResults.getSearchId());
				oIntent.putExtra("chacheParam", "refineParams");
				ValueStore.getInstance().put("refineParams", groups);
				SearchResultsGallery.this.startActivityForResult(oIntent, 101);
			}

			@Override
			protected void performLoad() {
				groups = SearchResultsGallery.this.searchApi.getRefineSettings();
			}
		}.start2();
	}
	
	/**
	 * Only interrupts the worker; queued positions stay on the stack, and the next queuePosition
	 * starts a new worker that drains them.
	 */
	public synchronized void stopDetailsWorker() {
 		if(detailsThread != null && detailsThread.isAlive()) {
 			detailsThread.interrupt();
 		}
	}
	
	/**
	 * A successful return from the refine screen switches a SHOWCASE application type to FOR_SALE;
	 * all other results are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 101 && resultCode == RESULT_OK) {
			if ("SHOWCASE".equalsIgnoreCase(searchApi.getApplicationType())) {
				searchApi.setApplicationType("FOR_SALE");
			}
		}
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
			Window window = getWindow();
			window.setFormat(PixelFormat.RGBA_8888);
	}
	
	/**
	 * Any configuration change that reaches this activity opens PhotoShow for the current listing
	 * when it is a DetailedListing, passing currentIndex as the "position" extra.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Listing listing = searchResults.getChild(currentIndex);
		Logger.log("selected item " + listing.getStreet());
		if(listing instanceof DetailedListing) {
			PhotoShow.setListing((DetailedListing)listing);
			launchActivity("com.lorranix.android.results.PhotoShow", new Object[] {"position", currentIndex});
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * No menu is offered while a SearchBase search is running; otherwise the superclass menu is
	 * used with item id 6 removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(SearchBase.searchRunning) {
			return false;
		}
			boolean onCreateOptionsMenu = super.onCreateOptionsMenu(menu);
			menu.removeItem(6);
		return onCreateOptionsMenu;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		stopDetailsWorker();
	}
	
	/**
	 * For a loaded DetailedListing, item id 7 is removed and added again as "Share" with the SMS
	 * icon at order 4, so it appears exactly once however often the menu is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Listing listing = searchResults.getChild(currentIndex);
		if(listing instanceof DetailedListing) {
			if(!listing.isEmpty()) {
				menu.removeItem(7); 
				menu.add(0, 7, 4, "Share").setIcon(AppResources.Drawables.menu_sms);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Resyncs with the shared static state: a different result set, or a different selected index,
	 * replaces the item cache, adopts the shared index and redraws; when both match, the screen is
	 * left as it is.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(searchResults != SearchResultsActivity.currentResults) {
			searchResults = SearchResultsActivity.currentResults;
			itemCache = new Hashtable<>();

			currentIndex = SearchResultsActivity.selectedIndex;
			refreshView();
		} else if(currentIndex != SearchResultsActivity.selectedIndex) {
			itemCache = new Hashtable<>();
			currentIndex = SearchResultsActivity.selectedIndex;
			refreshView();
		}
		setupDetails();
	}
	
}
