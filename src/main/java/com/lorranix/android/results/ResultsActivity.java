/*
 * Shows one page of property listings, held in a PagedListing looked up in ValueStore by an intent
 * key, and lets the user open, save, map or page through them. loadResults either displays the
 * cached listing at once or runs a ListingLoader, whose performLoad appends fetched
 * DetailedListing children to results and whose performSearch calls showResults. showResults
 * builds the list adapter, the themed header and the call button, then a background thread loads
 * each child's screen image and refreshes the adapter on the UI thread. Menu ids are dispatched
 * through handleMenuItem, which also serves the internal ids 7 and 0 used by the view-mode dialog.
 */
package com.lorranix.android.results;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.lorranix.android.BaseActivity;
import com.lorranix.android.Logger;
import com.lorranix.android.listing.DetailedListing;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.listing.PagedListing;
import com.lorranix.android.listing.SimpleListing;
import com.lorranix.android.model.SearchApi;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.results.adapter.ListingAdapter;
import com.lorranix.android.search.SaveSearch;
import com.lorranix.android.search.SearchBase;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ValueStore;

public class ResultsActivity extends BaseActivity implements AdapterView.OnItemClickListener, HeaderListener {
	
	protected ListView resultList;
	/**
	 * Listing whose children are the list rows; the loader, the image thread and the click
	 * handlers all read or extend it.
	 */
	protected PagedListing results;
	protected View callButton;
	/**
	 * Page index passed to getLocationProperties, read from the "proppage" extra and incremented
	 * when the load-more row is tapped.
	 */
	protected int propPage;
	/**
	 * Position from the "searchpos" extra, -1 when absent, forwarded to getLocationProperties.
	 */
	private int searchPos;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(ProjectUtil.restartLoginIfKilled(this)){
		};
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Returning false while a search runs keeps Android from showing the menu.
		if(SearchBase.searchRunning)
			return false;
		
		// Boolean.parseBoolean yields true only for the text "true", ignoring case, so any other
		// resource value hides the Area item and its toast.
		if(Boolean.parseBoolean(getString(AppResources.Strings.is_c21_build))){
			menu.add(0, Menu.FIRST + 4, 1, "Area").setIcon(AppResources.Drawables.area);
			int areaPromptCount = getAreaPromptCount();
			if(areaPromptCount < 3) {
				Toast areaToast = Toast.makeText(this, getResources().getString(AppResources.Strings.area_toast_prompt), Toast.LENGTH_LONG);  
				areaToast.setGravity(Gravity.CENTER, 0, 0);
				areaToast.show();
			}
		}
		
		// The third argument is the display order, so items appear as Area 1, View 2, Refine 3,
		// Save 5, Home 6, not in the order they are added.
		menu.add(0, Menu.FIRST + 1, 3, "Refine").setIcon(AppResources.Drawables.menu_refine);
		
		if(ProjectUtil.isAcceptable(SearchApi.peekInstance().getSearchCode()))
			menu.add(0, Menu.FIRST, 5, "Save").setIcon(AppResources.Drawables.menu_save);
		
		
			menu.add(0, Menu.FIRST + 5, 2, "View").setIcon(AppResources.Drawables.menu_view);
		
		menu.add(0, Menu.FIRST + 3, 6, "Home").setIcon(AppResources.Drawables.menu_home);
		
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		return handleMenuItem(id);
	}
	
	/**
	 * Menu.FIRST is 1, so menu ids are Save 1, Refine 2, Home 4, Area 5 and View 6; the internal
	 * ids 7 and 0 cannot collide with them. Unknown ids return false so the framework handles
	 * them.
	 */
	private boolean handleMenuItem(int id){
		switch(id){
		case Menu.FIRST:
			saveSearch();
			return true;
		case Menu.FIRST + 4:
			// The results address is copied into the shared ProjectUtil.searchAddress and the
			// search type is set before the area dialog opens.
			setSearchAddress();
			ProjectUtil.setSearchTypeFromName(searchApi.getSearchCode());
			Analytics.trackEvent("01-Search Results List View", "Selected", "Area");
			ProjectUtil.showAreaDialog(this, ProjectUtil.getSearchType(), 0);
			return true;
		case Menu.FIRST + 3:
			ProjectUtil.launchHome(this);
			return true;	
		case Menu.FIRST + 1:
			Logger.log("Refine List");
			launchScreen("com.lorranix.android.search.AdvancedSearch", new Object[]{"searchtype", Integer.valueOf(SearchResults.getCurrentSearchType())});
			return true;  
		case Menu.FIRST + 5:
				ProjectUtil.showOptionsDialog("Search Result View As", 0, this, new String[]{"List", "Photo", "Map"}, 
						new int[]{AppResources.Drawables.menu_list, AppResources.Drawables.photo_view, AppResources.Drawables.menu_map}, 
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface arg0, int which) {
								// Choice 0 (List) does nothing because this screen already is the
								// list; 1 and 2 reuse the photo and map cases through ids 7 and 0.
								switch(which){
								case 1:
									handleMenuItem(7);
									break;
								case 2:
									handleMenuItem(0);
									break;
								
								}
								
							}
						});
			return true;	
		case 7:
			 switchToPhotoView();
			return true;
		case 0:
			showMap();
			return true;
		}
		return false;
	}

	private void showMap() {

		wrapResultsInRoot();
		Logger.log("Show Listing on Map:");
		launchScreen("com.lorranix.android.mapper.SearchMapper", new Object[]{"searchtype", Integer.valueOf(SearchResults.getCurrentSearchType())});

	}
	
	

	/**
	 * Copies results into a new PagedListing sized to its child count and makes that copy the only
	 * child of a new SimpleListing configured with all ones, taking the copy's coordinates.
	 */
	private SimpleListing wrapResultsInRoot() {
		
		PagedListing view = new PagedListing(results.getChildCount());
		view.copyFrom(results);
		
		SimpleListing root = new SimpleListing();
		
		root.configure(1, 1, 1, 1);
		
		root.setCoordinates(view.getLatitude(), view.getLongitude());

		root.addChild(view);
		
		return root;
	}

	/**
	 * Every loaded child is added to a new root configured as (childCount, childCount, 2, 1); the
	 * first child's image key and remarks become the root's. PhotoView receives the root and theme
	 * through static setters, which must be called before it starts.
	 */
	private void switchToPhotoView() {
		Logger.log("Switch to Photo View");
		SimpleListing root = new SimpleListing();
		int childCount = results.getChildCount();
		root.configure(childCount, childCount, 2, 1);
		root.setCoordinates(results.getLatitude(), results.getLongitude());
		
		for(int i = 0; i< childCount; i++){
			root.addChild(results.getChild(i));
			if(i == 0){
				root.setImageKey(results.getChild(i).getImageKey());
				root.setRemarks(results.getChild(i).getRemarks());;
			}
		}
		
		PhotoView.setListing(root);
		PhotoView.setTheme(theme);
		ProjectUtil.startActivityWithExtras(this, "com.lorranix.android.results.PhotoView", new Object[]{"searchtype", Integer.valueOf(SearchResults.getCurrentSearchType())});
	
	}

	@Override
	public void onItemClick(AdapterView<?> av, View view, int pos, long id) {
		// With capacity 25 and 10 loaded rows, more becomes 10 and size 11: tapping row 10 loads
		// the next page, row 11 or later is ignored. When capacity is 10 or less, or all rows are
		// loaded, more stays -1 and no extra row exists.
		int size = results.getChildCount();
		int capacity = results.getChildCapacity();
		int more = -1;
		
		// the row after the loaded listings loads the next page
		if(capacity > 10){
			if(size < capacity){
				more = size;
				size++;
			}
		}
		
		if(pos >= size)
			return;

		if (pos ==  more) {
			propPage++;
			new ListingLoader(this).start2();
		} else {
			selectListing(pos); 
		}
	}

	@Override
	public void loadResults() {
		searchPos = getIntent().getIntExtra("searchpos", -1);
		propPage = getIntent().getIntExtra("proppage", 0);
		String paramCache = getIntent().getStringExtra("chacheParam");
		
		// A missing cache entry leaves the screen without content; an empty listing is filled by
		// the loader before display.
		results = (PagedListing)ValueStore.getInstance().get(
				paramCache);
		ListingLoader listingLoader = new ListingLoader(this);
		if(results == null)
			return;
		if(results.isEmpty()){
			listingLoader.start2();
		} else {
			showResults();
		}
	}
	
	
	/**
	 * Inner class, so it reads and extends the activity's results using searchPos and propPage.
	 */
	public class ListingLoader extends SearchBase{
		
		
		public ListingLoader(BaseActivity activity) {
			super(activity);
		}

		@Override
		protected void performSearch() {
			showResults();
		}
		
		@Override
		protected void performLoad() {

			SimpleListing viewPort = ProjectUtil.findRootListing(results);
			
			DetailedListing[] locationProps = ResultsActivity.this.searchApi.getLocationProperties(results, searchPos, 
								propPage, (viewPort != null) ? viewPort.getSearchId() : -1);
			
			// A null response adds nothing; returned listings are appended after those already
			// loaded.
			if(locationProps != null) {
				for(DetailedListing listing : locationProps){
					results.addChild(listing);
				}
			}
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Restores the global search type from the search code and re-attaches the call button
		// handler when the screen returns.
		ProjectUtil.setSearchTypeFromName(searchApi.getSearchCode());
		bindCallButton();
	}
	
	@Override
	public void onStop(){
		super.onStop();
	}
	
	protected void selectListing(int pos){
		Logger.log("Selected Listing Index " + pos);
		
		SimpleListing root = (SimpleListing) rootListing(results);
		
		ProjectUtil.openListingDetail(this, root, results.indexInParent, pos);
		
	}
	
	/**
	 * Follows parent links recursively until one has no parent; a null listing gives null.
	 */
	private Listing rootListing(Listing listing) {
		
		if(listing == null)
			return null;
		
		if(listing.parent == null)
			return listing;
		
		return rootListing(listing.parent);
	}


	
	/**
	 * Each child's screen image is loaded on a background thread and notifyDataSetChanged is
	 * posted after every image, so rows update one at a time. The loop re-reads getChildCount on
	 * each pass, so children added meanwhile are also covered.
	 */
	protected void refreshAdapterAsync(final Activity activity){
		final Runnable finishRunnable = new Runnable() {	
			@Override
			public void run() {
				
				ListingAdapter adapter = (ListingAdapter)resultList.getAdapter();
				adapter.notifyDataSetChanged();
			}
		};
		
		(new Thread(){
			@Override
			public void run(){
				for(int i = 0; i< results.getChildCount(); i++){
					Listing listing = results.getChild(i);
					listing.loadScreenImage();
					activity.runOnUiThread(finishRunnable);
				}
			}
		}).start();
		
	}
	

	
	@Override
	public void setHeaderVisible(boolean visible) {
		
		// Runs only when the header container exists; each call inflates a new header bar and adds
		// it to that container.
		ViewGroup headerGroup = (ViewGroup) findViewById(AppResources.Ids.HeaderBar);
		
		if (headerGroup != null) {
			headerVisible = visible;
			headerBar = (RelativeLayout) View.inflate(this, AppResources.LayoutIds.header_bar, null);
			headerBar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			
			
			// The header theme comes from the results source, falling back to SearchApi's default
			// theme.
			if(results != null)
				theme = results.getSource();
			else
				theme = null;
			
			if(theme == null)
				theme = SearchApi.getDefaultTheme();
			
			if(theme == null)
				theme = SearchApi.getDefaultTheme();
			
			ImageView headerImage = (ImageView)headerBar.findViewById(AppResources.Ids.headerimage);
			
			if (theme != null && headerBar != null) {
				headerBar.setBackgroundColor(theme.getHeaderColor());
					// The header URL gets width and height query parameters taken from ProjectUtil
					// values.
					String url = theme.getHeaderUrl() + "&width="+ ProjectUtil.screenWidth + "&height=" + ProjectUtil.getMapWidth();
					if(ProjectUtil.urlLogEnabled)
						Log.i("URL",url);
					
					((RequestBuilder) ((RequestBuilder) Glide.with(this)
							.load(url).placeholder(AppResources.Drawables.login_header)).skipMemoryCache(true))
							.into(headerImage);
				
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				headerGroup.addView(headerBar, params);
			}

			View call = headerBar.findViewById(AppResources.Ids.TopBarCall);

			DisplayMetrics metrics = new DisplayMetrics();

			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// INVISIBLE keeps the call button's space in the layout, while the visible case also
			// aligns the header image to the right.
			if (call != null){
				if(visible){
					call.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) headerImage.getLayoutParams();
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				} else {
					call.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	protected void showResults() {
		// The layout must be set before any findViewById; a null results shows the error and
		// stops.
		setContentView(AppResources.LayoutIds.results);
		if(results == null){
			showError(getString(AppResources.Strings.proplist_error), true);
			return;
		}
		theme = results.getSource();
		resultList = (ListView)findViewById(AppResources.Ids.ResultList);
		resultList.setAdapter(new ListingAdapter(results, theme));
		resultList.setOnItemClickListener(this);
		resultList.setVerticalScrollBarEnabled(false);
		resultList.setVerticalFadingEdgeEnabled(false);
		resultList.setCacheColorHint(Color.TRANSPARENT);
		
		int color = Color.BLACK;
		if(theme != null)
			color = theme.getBackgroundColor();
		resultList.setBackgroundColor(color);
		
		
		// The header is built before TopBarCall is looked up, because that view lives inside the
		// inflated header bar.
		setHeaderVisible(true);

		callButton = findViewById(AppResources.Ids.TopBarCall);
		
		refreshAdapterAsync(this);
		
		bindCallButton();

	}
	
	protected void saveSearch(){
		// The first loaded child, cast to DetailedListing, supplies the logged address, the save
		// label and the save id.
		DetailedListing listing = (DetailedListing)results.getChild(0);
		Logger.log("Save Listing:" +  listing.getFullAddress());
		
		SaveSearch.updateSaveLabel(null, listing);
		// The current theme is stored in savedConfig before SaveSearch is launched.
		savedConfig = theme;

		launchScreen("com.lorranix.android.search.SaveSearch", "savetype", 0, "saveid", listing.getSaveId());
	}
	
	protected void bindCallButton() {
		// Does nothing when the header has no call button.
		if(callButton != null){
			final BaseActivity resultsActivity = this;
			callButton.setOnClickListener(new View.OnClickListener() {
				
				

				@Override
				public void onClick(View v) {
					
					Listing listing = null;
					// With no loaded listings the contact options get a null listing but still the
					// results source.
					if(results != null && results.getChildCount() > 0)
						listing = results.getChild(0);
					
					ProjectUtil.showContactOptions(resultsActivity, results.getSource(), listing, "SR");
				}
			});
		}
	}


	
	public void setSearchAddress() {
		// Clears the shared search address, then copies street, zip, city and state from results;
		// does nothing when results is null.
		if(results != null){
			ProjectUtil.clearSearchAddress();
			ProjectUtil.searchAddress.setStreet(results.getStreet());
			ProjectUtil.searchAddress.setZip(results.getZip());
			ProjectUtil.searchAddress.setCity(results.getCity());
			ProjectUtil.searchAddress.setState(results.getState());
		}
	}
	
	

}
