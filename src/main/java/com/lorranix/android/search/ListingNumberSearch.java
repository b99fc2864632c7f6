/*
 * Shows a narrow dialog-style screen where the user types a listing number and starts a search for
 * it. The Go button trims the entry: a non-empty value resets the shared SearchApi parameters,
 * stores the number as the listing id, logs an analytics event, starts the search and closes this
 * screen, while an empty value only shows an error dialog. onStart and onStop open and close an
 * analytics session around the time the screen is visible.
 */
package com.lorranix.android.search;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.BaseActivity2;
import com.lorranix.android.Logger;
import com.lorranix.android.model.SearchApi;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.ProjectUtil;

public class ListingNumberSearch extends BaseActivity2 {

	protected SearchApi repository;
	/**
	 * Stays -1 until onCreate reads the stored "default_view_new" preference, and is then passed
	 * on to the search launch.
	 */
	private int defaultView = -1;
	
     @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        repository = SearchApi.peekInstance();
    	// When this returns true, onCreate stops here, before any layout is set, so none of the
    	// views below are looked up.
    	if (ProjectUtil.restartLoginIfKilled(this)) return;
        setContentView(AppResources.LayoutIds.listing_search_new); 
        defaultView = ProjectUtil.getPrefInt(this, "default_view_new");
        View view = findViewById(AppResources.Ids.listingLayout);
        ViewGroup.LayoutParams params2 = view.getLayoutParams();
        // The width is 85% of the screen width, truncated to an int: a 1080-pixel screen gives
        // 918.
        params2.width = (int) (ProjectUtil.screenWidth* 0.85);
        final EditText numberField = (EditText) findViewById(AppResources.Ids.listingNumberField);           
        View listingSearchGo = findViewById(AppResources.Ids.listingSearchGo);
        listingSearchGo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String listingNumber = ProjectUtil.getTrimmedText(numberField);
				if (listingNumber != null && listingNumber.length() > 0) {
					// Earlier search parameters are cleared first, so only the listing id drives
					// this search.
					repository.clearParams();
					repository.trackLead("");
					repository.setListingId(listingNumber);
					Analytics.trackEvent("01-Advanced Search", "Search Performed", "Listing number search");
					ProjectUtil.startSearch(ListingNumberSearch.this, 0, 6, defaultView);
					// Finishing after starting the search keeps this entry screen off the back
					// stack.
					finish();
				} else {
					DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					};
					ProjectUtil.showErrorDialog(getString(AppResources.Strings.listing_number_req), ListingNumberSearch.this, clickListener);
				}
			}
		});
        
        View listingSearchCancel = findViewById(AppResources.Ids.listingSearchCancel);
        listingSearchCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
        finish();
    }
    
    @Override
    public void onLowMemory() {
    	super.onLowMemory();
        Logger.log("LOW MEMORY CALLED");
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    
    @Override
    public void onStart() {
      super.onStart();
   	 // The session continues across stops shorter than 1800000 ms (30 minutes) instead of starting
   	 // a new one.
   	 new FlurryAgent.Builder().withContinueSessionMillis(1800000L).build(this, getString(AppResources.Strings.flurry_key));
   	    FlurryAgent.onStartSession(this);
    }
   
    @Override
	public void onStop() {
		super.onStop();
	       FlurryAgent.onEndSession(this);
	}
}
