/*
 * Runs a property search as soon as it is created, built from intent extras and an optional stored
 * address suggestion. startSearch's background load fills a fresh searchResponse through the
 * shared apiClient. Its result step then does one of three things: shows a dialog when the
 * response holds several candidate addresses, shows an error, or records the query or suggestion
 * and launches a results screen. Picking a dialog row rewrites the street, number, zip, city,
 * state and coordinate params on apiClient and calls startSearch again. Params on apiClient and
 * DataProvider.extraParams therefore carry over between the two runs.
 */
package com.lorranix.android.search;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import io.reactivex.Observable;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.BaseActivity2;
import com.lorranix.android.Logger;
import com.lorranix.android.listing.SimpleListing;
import com.lorranix.android.model.DataProvider;
import com.lorranix.android.model.SearchApi;
import com.lorranix.android.resources.AppResources.Drawables;
import com.lorranix.android.resources.AppResources.Ids;
import com.lorranix.android.resources.AppResources.LayoutIds;
import com.lorranix.android.resources.AppResources.Strings;
import com.lorranix.android.results.adapters.AddressAdapter;
import com.lorranix.android.retro.dao.suggester.Address;
import com.lorranix.android.retro.dao.suggester.AddressDAO;
import com.lorranix.android.retro.dao.suggester.AddressDatabase;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ValueStore;
import com.lorranix.android.xml.Addresses;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddressValidateAndSearch extends BaseActivity2 implements
        OnItemClickListener {
    /**
     * Obtained with SearchApi.peekInstance, so the params put and removed here live on a shared
     * instance.
     */
    protected SearchApi apiClient;
    protected int apiType;
    protected int searchType;
    /**
     * -1 when the extra is absent; only a positive value selects the fixed page-size search.
     */
    int resultsPerPage;
    /**
     * 1 opens the photo view, 2 the map, and anything else the list. 2 also selects
     * searchFirstPage in performLoad. -1 is replaced by the stored preference in onCreate.
     */
    protected int defaultView;
    protected SimpleListing searchResponse = null;
    List<String> recentQueries;
    private Address addressSuggestion;
    /**
     * Assigned only when the choice dialog is built; onItemClick cancels it.
     */
    protected AlertDialog addressDialog = null;
    /**
     * Set by onBackPressed so that a search finishing afterwards does not pop up the choice
     * dialog.
     */
    protected boolean backPressed = false;
    /**
     * Each of the three store handlers disposes this container. Under RxJava rules, anything added
     * after that is disposed at once.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    
    public AddressValidateAndSearch(){
        super();
        searchStarted = false;
    }

    /**
     * Does nothing for null. Otherwise it emits the suggestion once on the io scheduler: onNext
     * saves it and onComplete runs disposeStore. With no observeOn, both callbacks run on that
     * background thread.
     */
    private void storeAddress(Address addressSuggestion) {
        if (addressSuggestion == null) {
            return;
        }
        Log.i("AddressValidator", "Storing address: " + addressSuggestion.toString());
        AddressValidateAndSearch search = this;
        disposables.add(Observable.just(addressSuggestion)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(suggestion -> search.saveToDatabase(suggestion), e -> search.onStoreError(e), () -> search.disposeStore()));
    }

    private void onStoreError(Throwable e) {
        Log.e("AddressValidator", e.getMessage(), e);
        Log.i("AddressValidator", "Failed to store : ");
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    /**
     * Returns true in three cases checked in order. The first is a null or exhausted response
     * together with an error message longer than one character. The second is a null or exhausted
     * searchResponse, with or without a message. The third is a searchResponse holding cached
     * results. Only a live, non-exhausted response without cached results returns false.
     */
    private boolean shouldShowError(SimpleListing response) {
        String errMsg = DataProvider.getErrorMessage();
        if ((response == null || response.isExhausted()) &&
                errMsg != null && errMsg.length() > 1) {
            return true;
        }

        if (searchResponse == null || searchResponse.isExhausted()) {
            return true;
        }
        if (searchResponse.hasCachedResults()) {
            return true;
        }
        return false;
    }

    /**
     * Called on the io thread from storeAddress. It stamps the current time and then looks the row
     * up by cache key: an existing row is updated in place, while a new one is inserted and
     * followed by deleteOldestRecentSearch.
     */
    private void saveToDatabase(Address addressSuggestion) {
        AddressDatabase database = AddressDatabase.Companion.getDatabase(this);
        AddressDAO addressDAO = database.addressDAO();
        addressSuggestion.setLastModified(System.currentTimeMillis());
        Address addressFromDb = addressDAO.getAddressByCacheKey(addressSuggestion.getCacheKey());
        if (addressFromDb != null) {
            addressDAO.updateRecentSearch(addressSuggestion);
        } else {
            addressDAO.insertRecentSearch(addressSuggestion);
            addressDAO.deleteOldestRecentSearch();
        }
        Log.i("AddressValidator", "Stored address: " + addressSuggestion.getDisplayText());
        Log.i("AddressValidator", "Total Number of Suggestions:" + addressDAO.getCount());
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    /**
     * The load step replaces searchResponse and runs the network search; the result step shows
     * choices unless back was pressed.
     */
    private void startSearch() {
        new SearchBase(this, 1,
                getString(Strings.searching_str)) {

            @Override
            protected void performSearch() {
                if (!backPressed) {
                    showAddressChoices();
                }
            }

            @Override
            protected void performLoad() {
                // A new listing each run, so the rerun after a dialog pick never reuses the
                // previous response.
                searchResponse = new SimpleListing();
                if (addressSuggestion != null) {
                    apiClient.putParam("address",
                            addressSuggestion.getDisplayText());
                    // A menu item's filter (Rentals) stays beside the suggestion's query; a repeated
                    // load (a picked address) finds the query there already.
                    String query = addressSuggestion.getQueryString();
                    // For menu params "a=1" and query "b=2" this stores "a=1&b=2". A rerun finds
                    // "b=2" already contained and leaves it, and null or empty menu params store
                    // just "b=2". contains is a plain substring test.
                    String menuParams = DataProvider.extraParams;
                    DataProvider.extraParams = (menuParams == null || menuParams.length() == 0)
                            ? query : (menuParams.contains(query) ? menuParams : menuParams + "&" + query);
                    searchResponse.setAddress(addressSuggestion);
                }
                // Exactly one search call runs: the page-size search for a positive page size,
                // otherwise searchFirstPage for the map view and searchPage from page 0 for the
                // rest.
                if (resultsPerPage > 0) {
                    apiClient.searchPageSize(apiType, searchType, 0,
                            searchResponse, resultsPerPage);
                } else {
                    if (defaultView == 2) {
                        apiClient.searchFirstPage(apiType, searchType, searchResponse);
                    } else {
                        apiClient.searchPage(apiType, searchType, 0,
                                searchResponse);
                    }
                }
            }

        }.start2();
    }

    /**
     * Each step is null-checked, so a missing listing, address block or list all count as zero
     * candidates.
     */
    private void showAddressChoices() {
        Addresses addresses = (searchResponse != null) ? searchResponse.getAddresses() : null;
        List<com.lorranix.android.xml.Address> addressList = (addresses != null) ? addresses.getAddressList() : null;
        int size = (addressList != null) ? addressList.size() : 0;
        if (size > 0) {
            LayoutInflater li = LayoutInflater.from(this);
            View addressListView = li.inflate(
                    LayoutIds.address_selection_screen, null);
            ListView listView = (ListView) addressListView
                    .findViewById(Ids.addressList);
            AddressAdapter adapter = new AddressAdapter(addressList);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            // Not cancelable, so only a row pick or the Cancel button closes it, and Cancel also
            // finishes this activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
            builder.setIcon(Drawables.icon);
            builder.setTitle(Strings.select_address);
            builder.setView(addressListView);
            builder.setCancelable(false);
            builder.setNegativeButton(Strings.cancel_str,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            finish();
                        }
                    });
            addressDialog = builder.create();
            addressDialog.show();
        } else if (shouldShowError(searchResponse)) {
            String errMsg = DataProvider.getErrorMessage();
            ProjectUtil.showErrorDialog(errMsg, this, true);
        } else {
            // Search type 2 saves the "address" param as a recent query. Types 17 and 18 store the
            // suggestion in the database. Any other type records nothing.
            if (searchType == 2) {
                saveRecentQuery(apiClient.getParam("address"));
            } else if (searchType == 17
                    || searchType == 18) {
                if (addressSuggestion != null) {
                    storeAddress(addressSuggestion);
                }
            }
            launchResults();
        }
    }

    private void disposeStore() {
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    /**
     * Puts the response into ValueStore under "searchresults" and passes that key as the
     * "chacheParam" extra, so the next screen can fetch it by that key. A default_ui of "1" goes
     * through createIntent with a params map; otherwise the class is picked from defaultView.
     */
    protected void launchResults() {
        Intent searchNavigator;
        String ui = getString(Strings.default_ui);
        ValueStore.getInstance().put("searchresults", searchResponse);
        if ("1".equals(ui)) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("defaultView", defaultView);
            params.put("searchtype", searchType);
            params.put("chacheParam", "searchresults");
            searchNavigator = ProjectUtil.createIntent(this, "CombinedResultScreen", params);
        } else {
            searchNavigator = new Intent();
            switch (defaultView) {
                case 1:
                    searchNavigator.setClassName(this, "com.lorranix.android.results.PhotoView");
                    break;
                case 2:
                    searchNavigator.setClassName(this, "com.lorranix.android.mapper.SearchMapper");
                    break;
                default:
                    searchNavigator.setClassName(this, "com.lorranix.android.results.SearchResults");
            }
            searchNavigator.putExtra("searchtype", searchType);
            searchNavigator.putExtra("chacheParam", "searchresults");
        }
        // setFlags replaces any flags set earlier with CLEAR_TOP alone.
        searchNavigator.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(searchNavigator);
        finish();
    }

    /**
     * Blank input is ignored. The query is URL-decoded, its first equal entry is removed and it is
     * reinserted at the front, so repeats move up instead of duplicating. At most 25 entries are
     * written: with 25 stored and a new query, the list grows to 26 and subList(0, 25) drops the
     * last, oldest one.
     */
    protected void saveRecentQuery(String query) {
        if (query == null || query.trim().length() < 1) {
            return;
        }
        query = URLDecoder.decode(query);
        this.recentQueries = loadRecentQueries();
        this.recentQueries.remove(query);
        this.recentQueries.add(0, query);
        int size = this.recentQueries.size();
        if (size > 25) {
            size = 25;
        }
        ProjectUtil.putStringPref(this, "userdata", ProjectUtil
                .joinWithHash(recentQueries.subList(0, size)));
    }

    /**
     * Stored text of length 0 or 1 counts as empty. The result must be modifiable, because
     * saveRecentQuery removes from it and adds to it.
     */
    protected List<String> loadRecentQueries() {
        String cachedQueries = ProjectUtil.getPrefString(this, "userdata");
        if (cachedQueries == null || cachedQueries.length() <= 1) {
            return new ArrayList<String>();
        }

        List<String> queries = ProjectUtil.splitAndDecode(cachedQueries);
        return queries != null ? queries : new ArrayList<String>();
    }

    /**
     * The flag is set after super, and performSearch reads it when the pending search finishes.
     */
    public void onBackPressed() {
        super.onBackPressed();
        this.backPressed = true;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        apiClient = SearchApi.peekInstance();
        apiType = getIntent().getIntExtra("apiType", 1);
        searchType = getIntent().getIntExtra("searchtype", 0);
        // -1 marks the extra as absent; the preference lookup then supplies the view.
        defaultView = getIntent().getIntExtra("defaultView", -1);
        resultsPerPage = getIntent().getIntExtra("resultsPerPage", -1);
        addressSuggestion = (Address) getIntent().getParcelableExtra("addressSuggestion");
        if (defaultView == -1) {
            defaultView = ProjectUtil.getPrefInt(this, "default_view_new");
        }
        // Runs before any dialog exists, using only the extras and suggestion read above.
        startSearch();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.finish();
    }

    /**
     * Cancels the dialog, turns the picked row into individual params on apiClient and runs the
     * search again. The recent query saved here is the row's toString.
     */
    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long rowId) {
        addressDialog.cancel();

        com.lorranix.android.xml.Address item =
                (com.lorranix.android.xml.Address) l
                        .getItemAtPosition(position);

        String address = item.getStreet();
        String zip = item.getZip();
        String city = item.getCity();
        String state = item.getState();
        String lat = item.getLat();
        String lon = item.getLon();

        new StringBuilder().append(address)
                .append(", ").append(city).append(",").append(state).append(" ")
                .append(zip);

        String streetNumber = null;
        String[] streetParts = null;
        if (address != null && address.trim().length() > 0) {
            streetParts = address.split(" ");
        }

        // When addressSuggestion is set, performLoad puts "address" back on the rerun.
        apiClient.removeParam("address");
        saveRecentQuery(item.toString());
        String streetName = null;
        if (streetParts != null && streetParts.length > 0) {
            // A leading all-digit token becomes the number; otherwise the number is "0". "12 Main
            // St" gives number "12" and street name "Main St", while "Main St" gives "0" and "Main
            // St".
            streetNumber = (streetParts[0].matches("^\\d+$"))?streetParts[0]:"0";
            streetName = ((streetParts[0].matches("^\\d+$")) ? address.replace(streetParts[0], "") : address).trim();
        }
        if (streetNumber != null && streetNumber.length() > 0) {
            apiClient.putParam("number", streetNumber);
        } else {
            apiClient.removeParam("number");
        }
        // "street" is dropped only when both the street name and the raw street are empty.
        if ((streetName == null || streetName.length() <= 0) &&
                (address == null || address.length() <= 0)) {
            apiClient.removeParam("street");
        } else {
            // With number "0" the street name is sent. Otherwise the whole street is sent, so "12
            // Main St" goes out as both number "12" and street "12 Main St".
            apiClient.putParam("street", ("0".equalsIgnoreCase(streetNumber)) ? streetName : address);
        }
        // Latitude and longitude are only put, never removed here, so values from an earlier pick
        // stay on apiClient when the new row lacks them.
        if (lat != null && lat.length() > 0) {
            apiClient.putParam("latitude", lat);
        }
        if (lon != null && lon.length() > 0) {
            apiClient.putParam("longitude", lon);
        }
        // Zip, city and state are each put when present and removed when empty, so no value from a
        // previous pick survives.
        if (zip != null && zip.length() > 0) {
            apiClient.putParam("zip", zip);
        } else {
            apiClient.removeParam("zip");
        }
        if (city != null && city.length() > 0) {
            apiClient.putParam("city", city);
        } else {
            apiClient.removeParam("city");
        }
        if (state != null && state.length() > 0) {
            apiClient.putParam("state", state);
        } else {
            apiClient.removeParam("state");
        }

        startSearch();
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
        // flurry analytics
        new FlurryAgent.Builder().withContinueSessionMillis(1800000L).build(this, getString(Strings.flurry_key)); // 30 mins in millis
        FlurryAgent.onStartSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
