/*
 * Shows the user's saved searches or saved properties as an always-expanded list, and lets them
 * reopen or delete each entry. onCreate takes a cached JsonResponse, or fetches one through a
 * SearchBase task, and refreshData turns it into groupedItems. The FavoritesAdapter reads
 * groupedItems by position to build rows, and each row view carries its SavedSearch or
 * SavedProperty as its tag. Clicks, the context menu and the per-row delete buttons all read that
 * tag to choose between opening (openItem) and deleting (confirmDeleteSearch,
 * confirmDeleteProperty). Deletions remove the entry from groupedItems and then notify the
 * adapter.
 */
package com.lorranix.android.fav;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.lorranix.android.BaseActivity2;
import com.lorranix.android.listing.DetailedListing;
import com.lorranix.android.listing.SimpleListing;
import com.lorranix.android.model.AppConfig2;
import com.lorranix.android.model.ResponseHolder;
import com.lorranix.android.model.SearchApi;
import com.lorranix.android.json.JsonResponse;
import com.lorranix.android.json.SavedProperty;
import com.lorranix.android.json.SavedSearch;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.search.SearchBase;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ValueStore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FavoritesActivity extends BaseActivity2 {
	protected SearchApi appSession;
    protected AppConfig2 themeColors;

    /**
     * Maps a group key ("searches" or "properties") to its entries; buildGroups puts in at most
     * one key, since a response has one type. It stays null until a response exists, which
     * getGroupCount handles by reporting zero groups.
     */
    protected Map<String, List<?>> groupedItems;
    protected RequestManager imageLoader;
    /**
     * Filled either from ValueStore in onCreate or by the background fetch; buildGroups does
     * nothing while it is null.
     */
    private JsonResponse savedResponse;
    private ExpandableListView favoritesList;

    /**
     * Stores the saved property as the row's tag so that click, context-menu and delete handlers
     * can find which entry the row shows.
     */
    private void bindPropertyView(View view, SavedProperty sf) {
        view.setTag(sf);
    }

    /**
     * Runs the delete request through a SearchBase task and then shows the server's message in a
     * dialog; only when that dialog is clicked is the entry removed from the local list.
     */
    private void confirmDeleteSearch(final SavedSearch ss){
        SearchBase delSearch = new SearchBase(this,
                1 , getString(AppResources.Strings.delete_str)) {

            // Written in performLoad and read in performSearch, so the dialog text depends on
            // performLoad having run first.
            String message;
            @Override
            protected void performSearch() {
                ProjectUtil.showErrorDialog(message,
                        FavoritesActivity.this,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Iterator<Map.Entry<String , List<?>>> childIter =  groupedItems.entrySet().iterator();
                                boolean deleted = false;
                                // Stops at the first group whose list actually held the entry, so
                                // each click removes at most one occurrence.
                                while(childIter.hasNext() && !deleted){
                                    deleted = childIter.next().getValue().remove(ss);
                                }
                                ((BaseExpandableListAdapter) favoritesList.getExpandableListAdapter()).notifyDataSetChanged();

                            }
                        });
            }

            @Override
            protected void performLoad() {

                message = appSession.deleteSavedSearch(ss.getId());


            }

        };
        delSearch.start2();
    }

    /**
     * Order matters: groups must exist before setupList builds the adapter and expands each group.
     */
    private void refreshData(){
        buildGroups();
        setupList();
    }

    /**
     * Same flow as confirmDeleteSearch but for a saved property: delete on the server, show the
     * returned message, then drop the entry locally when the dialog is clicked.
     */
    private void confirmDeleteProperty(final SavedProperty sp){
        SearchBase delProp = new SearchBase(this,
                1 , getString(AppResources.Strings.delete_str)) {

            String message;

            @Override
            protected void performSearch() {
                ProjectUtil.showErrorDialog(message,
                        FavoritesActivity.this,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Iterator<Map.Entry<String , List<?>>> childIter =  groupedItems.entrySet().iterator();
                                boolean deleted = false;
                                while(childIter.hasNext() && !deleted){
                                    deleted = childIter.next().getValue().remove(sp);
                                }
                                ((BaseExpandableListAdapter) favoritesList.getExpandableListAdapter()).notifyDataSetChanged();
                            }
                        });

            }
            @Override
            protected void performLoad() {
                message = appSession.deleteSavedProperty(sp.getId());

            }
        };
        delProp.start2();
    }




    /**
     * Resets the session's search parameters before loading the saved query, so values from an
     * earlier search do not mix into this one; the view mode comes from the "default_view_new"
     * preference.
     */
    private void openSavedSearch(SavedSearch ss){
        appSession.clearParams();
        appSession.setSavedSearchName(ss.getQueryString());
        ProjectUtil.startSearch(this, 1, 7, ProjectUtil.getPrefInt(this, "default_view_new"));
    }

    private void setupList(){
        this.favoritesList = (ExpandableListView)findViewById(AppResources.Ids.favList);
        FavoritesAdapter fa = new FavoritesAdapter();
        this.favoritesList.setChildDivider(new ColorDrawable(this.themeColors.getBackgroundColor()));
        this.favoritesList.setAdapter(fa);
        this.favoritesList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,long id){
                // Consuming the click stops the list from collapsing a group, so the groups
                // expanded below stay open.
                return true; // disable ability to collapse categories
            }

        });
        int count = fa.getGroupCount();
        // Each group is expanded once here; the group click listener above keeps them that way.
        for (int i = 0; i < count; i++) favoritesList.expandGroup(i);

        this.favoritesList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int grPos, int chPos, long id) {
                // The tag is the SavedSearch or SavedProperty set by the bind methods, so openItem
                // can dispatch on its type.
                Object tag = v.getTag();
                openItem(tag);
                return false;
            }
        });
        registerForContextMenu(this.favoritesList);
    }

    /**
     * Response type 1 gives the "searches" group and type 2 the "properties" group. A null list,
     * or any other type, leaves an empty map, so the adapter shows no groups.
     */
    private void buildGroups(){
        if (savedResponse == null)return;
        this.groupedItems = new HashMap<String, List<?>>();
        switch (this.savedResponse.getResponseType()) {
            case 1: {
                List<SavedSearch> savedSearches = savedResponse.getSavedSearches();
                if (savedSearches == null) return;
                this.groupedItems.put("searches", savedSearches);
                break;
            }
            case 2: {
                List<SavedProperty> savedProperties = savedResponse.getSavedProperties();
                if (savedProperties == null) return;
                this.groupedItems.put("properties", savedProperties);
                break;
            }
        }
    }

    /**
     * Group positions index into groupedItems.keySet().toArray(); child positions index into that
     * key's list. Ids are plain positions, which is why hasStableIds reports false.
     */
    class FavoritesAdapter extends BaseExpandableListAdapter {
		public Object getChild(int arg0, int arg1) {
            String key =  (String) groupedItems.keySet().toArray()[arg0];
            List<?> list =  groupedItems.get(key);
            return list.get(arg1);
		}

		public long getChildId(int arg0, int arg1) {

			return arg1;
		}

        /**
         * Two view types are declared so the list keeps reused row views apart; the type is chosen
         * only from the group position.
         */
        public int getChildType(int grPos, int chPos){
            if (grPos > 1){
                return 1;
            }
            return 0;
        }

        public int getChildTypeCount(){
            return 2;
        }

        @Override
		public View getChildView(int grPos, int chPos,
				boolean isLastChild, View v, ViewGroup parent) {
            return createChildView(grPos, chPos, v, parent);
		}

		public int getChildrenCount(int arg0) {
            String key =  (String) groupedItems.keySet().toArray()[arg0];
            return groupedItems.get(key).size();
		}

		public Object getGroup(int arg0) {
            String key =  (String) groupedItems.keySet().toArray()[arg0];
            return groupedItems.get(key);
		}

		public int getGroupCount() {
            if (groupedItems != null) {
                return groupedItems.size();
            }
			return 0;
		}

		public long getGroupId(int grPosit) {
			return grPosit;
		}

		public View getGroupView(int grPosit, boolean isExp, View v,
                                 ViewGroup pare) {
            return createGroupView(grPosit, v);
		}

		public boolean hasStableIds() {
			return false;
		}

        /**
         * Every row can be selected, which lets the child click listener and the context menu fire
         * on it.
         */
        public boolean isChildSelectable(int arg0, int arg1) {
			return true;
		}
	}

    /**
     * A recycled view is reused only if it holds the expected root id for its kind (location item
     * or saved search item); otherwise a new row is inflated, so a property row is never bound
     * into a search layout or the other way round.
     */
    protected View createChildView(int grPos, int chPos, View v, ViewGroup parent){
        String key = (String) groupedItems.keySet().toArray()[grPos];
        List<?> childList = groupedItems.get(key);
        if (key == "properties"){ // property item
            if (v==null || v.findViewById( AppResources.Ids.locationItemLayout) == null){
                v = View.inflate(this, AppResources.LayoutIds.location_item, null);
            }
            bindPropertyView(v, (SavedProperty)childList.get(chPos));

        } else { // saved search item
            if (v==null || v.findViewById( AppResources.Ids.savedSearchLayout) == null){
                ((ExpandableListView)parent).setChildDivider(new ColorDrawable(Color.GRAY));
                v = View.inflate(this, AppResources.LayoutIds.saved_searches_item, null);
                v.setBackgroundColor(Color.WHITE);
            }
            bindSearchView(v, (SavedSearch)childList.get(chPos));
        }
        return v;
    }

    @NonNull
    protected View createGroupView(int grPos, View v){
        if (v==null ){
            v = View.inflate(this, AppResources.LayoutIds.saved_fav_new_grp_header, null);
        }
        v.setBackgroundColor(themeColors.getHeaderColor());

        TextView title = (TextView) v.findViewById(AppResources.Ids.title);
        // "properties" selects the saved-properties title; any other key gets the saved-searches
        // title.
        title.setText((String) this.groupedItems.keySet().toArray()[grPos]== "properties"?
                AppResources.Strings.saved_prop_str: AppResources.Strings.saved_sear_str);
        return v;
    }

    /**
     * Returns early when the layout has no header bar or no theme config. The back icon is picked
     * by contrast: header_back on a dark header color, header_back_dark on a light one.
     */
    protected void applyHeaderTheme() {
        ViewGroup header = (ViewGroup) findViewById(AppResources.Ids.HeaderBar);
        if (header == null || themeColors==null) return;
        View backActionView = findViewById(AppResources.Ids.headerBackAction);
        if (backActionView != null && backActionView instanceof ImageView) {
            if (ProjectUtil.isDarkColor(themeColors.getHeaderColor())) {
                ((ImageView) backActionView).setImageResource(AppResources.Drawables.header_back);
            } else {
                ((ImageView) backActionView).setImageResource(AppResources.Drawables.header_back_dark);
            }
        }
        header.setBackgroundColor(themeColors.getHeaderColor());
        header.setBackgroundColor(themeColors.getHeaderColor());
        TextView titleView = (TextView) header.findViewById(AppResources.Ids.title);
        titleView.setTextColor(themeColors.getTitleColor());

    }

    /**
     * Tags the row with the saved search, then shows the name, application type and description,
     * hiding each of the three lines whose value is null so no empty line takes space.
     */
    public void bindSearchView(View v, SavedSearch sSearch){
        v.setTag(sSearch);
        final TextView tv1 = (TextView)v.findViewById( AppResources.Ids.searchParamDisplay1);
        final TextView tv2 = (TextView)v.findViewById( AppResources.Ids.searchParamDisplay2);
        final TextView tv3 = (TextView)v.findViewById( AppResources.Ids.searchParamDisplay3);
        final TextView tv4 = (TextView)v.findViewById( AppResources.Ids.searchType);
        tv4.setText(sSearch.getApplicationType());
        tv4.setVisibility(View.VISIBLE);
        String p1 = sSearch.getName();
        String p2 = sSearch.getApplicationType();
        String p3 = sSearch.getDescription();
        if (p1!=null)    {tv1.setText(p1); tv1.setVisibility(View.VISIBLE);}
        else  tv1.setVisibility(View.GONE);
        if (p2!=null)    {tv2.setText(p2); tv2.setVisibility(View.VISIBLE);}
        else  tv2.setVisibility(View.GONE);
        if (p3!=null)    {tv3.setText(p3); tv3.setVisibility(View.VISIBLE);}
        else  tv3.setVisibility(View.GONE);
    }

    /**
     * Uses the saved property id, falling back to the nested property's id when the first is null
     * or empty, then builds the listing on a SearchBase task and opens its detail screen.
     */
    protected void fetchProperty(final SavedProperty sf){
        final DetailedListing detailedListing = new DetailedListing(false);
        String listingId =  sf.getPropertyId();
        if ((listingId == null || listingId.equals("")) && sf.getProperty() != null){
            listingId = sf.getProperty().getPropertyId();
        }
        detailedListing.setListingUrl(listingId);
        detailedListing.setQueryString(sf.getLeadParam());

        SearchBase msearch = new SearchBase(this,
                1 , getString(AppResources.Strings.fetch_property)) {
            private SimpleListing listing = null;
            @Override
            protected void performSearch() {
                // listing is only set in performLoad, so this check keeps the detail screen from
                // opening without a built listing.
                if (listing != null){
                    ProjectUtil.openListingDetail(FavoritesActivity.this, listing , 0);
                }
            }

            @Override
            protected void performLoad() {
                detailedListing.loadChildren();
                String imgUrl =null;
                listing = new SimpleListing();
                listing.configure(1, 1, 7, 1);
                listing.setLastCount(1);
                // Only the first photo, if there is one, becomes the image URL; with no photos it
                // stays null.
                int photoCount = detailedListing.getPhotoCount();
                if (photoCount>0){
                    imgUrl = detailedListing.getPhoto(0);
                }
                detailedListing.setImageUrl(imgUrl);
                listing.setSource(detailedListing.getSource());
                listing.setDetailedListing(detailedListing);
            }
        };
        msearch.start2();
    }


    /**
     * Tags of any other type, or a null tag, are ignored.
     */
    protected void openItem(Object tag){
        if (tag == null) return;
        if (tag instanceof SavedProperty) {
            fetchProperty((SavedProperty) tag);
        } else if (tag instanceof SavedSearch) {
            openSavedSearch((SavedSearch) tag);
        }
    }

    /**
     * Takes a View argument and reads the tag from the clicked view's parent, so the button must
     * sit directly inside the row view that bindPropertyView tagged.
     */
    public void deleteListing(View v){
        if (v!=null) {
            Object tag = ((View) v.getParent()).getTag();
            if (tag != null){
                confirmDeleteProperty((SavedProperty) tag );
            }
        }
    }

    /**
     * Same lookup as deleteListing, for rows tagged by bindSearchView.
     */
    public void deleteSearch(View v){
        if (v!=null) {
            Object tag = ((View) v.getParent()).getTag();
            if (tag != null){
                confirmDeleteSearch((SavedSearch) tag);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Dispatches on the item's order, not its id: onCreateContextMenu gives Delete order 0 and
        // Details or Re-search order 1.
        int mItem = item.getOrder();
        ExpandableListView.ExpandableListContextMenuInfo info =(ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        switch (mItem){
            case 0:{
                Object tag = info.targetView.getTag();
                if (tag instanceof SavedProperty){
                    confirmDeleteProperty((SavedProperty)tag);
                    return true;
                } else if (tag instanceof SavedSearch) {
                    confirmDeleteSearch((SavedSearch) tag);
                    return true;
                }
                // Returning false leaves the selection unhandled when the row carries no saved
                // entry.
                return false; // cant delete this item
            }
            case 1:{
                    openItem(info.targetView.getTag());
                    return true;
            }
        }
        return false;
    }


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // When this restarts login, the activity stops here, so favoritesList stays null; onResume
        // checks for that.
        if (ProjectUtil.restartLoginIfKilled(this)) return;
		setContentView(AppResources.LayoutIds.saved_fav_new);
        this.appSession = SearchApi.peekInstance();

        // The cached response is looked up in ValueStore by the key passed in the intent extra; if
        // nothing is found, the response is fetched over the network below.
        String chacheParam = getIntent().getStringExtra("chacheParam");
        this.savedResponse = (JsonResponse)ValueStore.getInstance().get(chacheParam);

        this.themeColors = SearchApi.getAppConfig();
        if (this.themeColors != null){
            applyHeaderTheme();
            findViewById(AppResources.Ids.screen).setBackgroundColor(this.themeColors.getBackgroundColor());
        }

        this.imageLoader = Glide.with(this);

        SearchBase msearch = new SearchBase(this){
            @Override
            protected void performSearch() {
                refreshData();
            }

            @Override
            protected void performLoad() {
                // Requests the saved favorites and keeps the JSON response only when a holder
                // comes back; otherwise savedResponse stays null and refreshData builds no groups.
                ResponseHolder responseHolder =  appSession.getSavedFavorites(1);
                if (responseHolder!=null) savedResponse = responseHolder.getJsonResponse();
            }
        };
        // With a cached response the list is built at once; otherwise the fetch task shows splash
        // text while it loads and builds the list afterwards.
        if (this.savedResponse == null){
            msearch.setSplashText((String)getResources().getText(AppResources.Strings.splash_text));
            msearch.start2();
        } else
        refreshData();
	}

	/**
	 * Delete is always offered first; a second option, Details for properties or Re-search for
	 * searches, follows only when the row carries a saved entry.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        menu.setHeaderTitle(AppResources.Strings.choose_option);
        menu.setHeaderIcon(AppResources.Drawables.icon);
        menu.add(0,10,0, getString(AppResources.Strings.delete));

        Object tag = info.targetView.getTag();
        if (tag instanceof SavedProperty){
            menu.add(0, 11, 1, getString(AppResources.Strings.details));

        } else if (tag instanceof SavedSearch){
            menu.add(0,11,1, getString(AppResources.Strings.re_search));

        } else {
            return;
        }
	}

    public void onResume(){
        super.onResume();
        // The list exists only after setupList has run, so on an early resume there is nothing to
        // refresh yet; otherwise the rows are rebuilt from groupedItems, which may have changed.
        if (this.favoritesList == null) return;
        ((BaseExpandableListAdapter) this.favoritesList.getExpandableListAdapter()).notifyDataSetChanged();
    }


}
