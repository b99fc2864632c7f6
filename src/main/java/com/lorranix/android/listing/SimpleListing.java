/*
 * Serves as the root of a search result: it keeps the paging state, search id, filters, term and
 * sort field, and its children are the locations found. loadChildren asks ListingFactory for the
 * next page while pages remain and passes this listing along with the request.
 * loadPreviousChildren does nothing, and isEmpty is always false. Many accessors are alternate
 * names over the same few fields.
 */
package com.lorranix.android.listing;

import com.lorranix.android.model.AppConfig2;
import com.lorranix.android.retro.dao.suggester.Address;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Addresses;
import com.lorranix.android.xml.Image;

import java.util.Map;

public class SimpleListing extends Listing implements Cloneable {

    private int totalPages;
    private int currentPage;
    private int lastPage;
    private int lastCount;
    private int searchId;
    /**
     * Set by markExhausted or setExhausted and cleared by configure; hasError reports it.
     */
    private boolean exhausted;
    private int viewWidth;
    private Addresses addresses;
    private Map<String, String> filters;
    private String searchTerm;
    private String sortField;
    private Image image;
    private Address address;
    private int totalCount;
    private int pageSize;
    private String filterDescription;

    /**
     * Passes ProjectUtil.getCurrentSearchCode() on as the view width.
     */
    public SimpleListing() {
        this(ProjectUtil.getCurrentSearchCode());
    }

    public SimpleListing(int width) {
        this.viewWidth = width;
    }

    /**
     * Copies the base fields through Listing's copy constructor and the paging state here. The
     * address list gets its own Addresses copy, while the filters map and image are shared. A null
     * source leaves everything at defaults.
     */
    public SimpleListing(SimpleListing listing) {
        super(listing);
        if (listing == null)
            return;
        this.totalPages = listing.totalPages;
        this.currentPage = listing.currentPage;
        this.lastPage = listing.lastPage;
        this.lastCount = listing.lastCount;
        this.searchId = listing.searchId;
        this.exhausted = listing.exhausted;
        this.viewWidth = listing.viewWidth;
        this.addresses = listing.addresses != null ? new Addresses(listing.addresses) : null;
        this.filters = listing.filters;
        this.searchTerm = listing.searchTerm;
        this.sortField = listing.sortField;
        this.image = listing.image;
        this.address = listing.address;
        this.totalCount = listing.totalCount;
        this.pageSize = listing.pageSize;
        this.filterDescription = listing.filterDescription;
    }

    public Image getImage() {
        return image;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public Addresses getAddresses() {
        return addresses;
    }

    public int getLastPage() {
        return lastPage;
    }

    public int getLastCount() {
        return lastCount;
    }

    public Map<String, String> getFilters() {
        return filters;
    }

    /**
     * A search root always counts as loaded, so ListingCursor never calls loadChildren on it for
     * being empty.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public String getSortField() {
        return sortField;
    }

    public boolean isExhausted() {
        return exhausted;
    }

    /**
     * Loading earlier pages is not supported for a search root; the call has no effect.
     */
    @Override
    public void loadPreviousChildren() {
    }

    public void markExhausted() {
        exhausted = true;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public int getSearchId() {
        return searchId;
    }

    /**
     * Does nothing once currentPage reaches totalPages.
     */
    @Override
    public void loadChildren() {
        ListingFactory.requestNextPage(this);
    }

    /**
     * Resets the search for new results. Capacity sizes the child array only if none exists yet,
     * exhausted is cleared, and position numbering restarts at this listing's firstPosition. Call
     * it before the first addChild, since the array keeps the size it was first created with.
     */
    public void configure(int width, int capacity, int searchId, int totalPages) {
        this.totalPages = totalPages;
        this.childCapacity = capacity;
        this.viewWidth = ProjectUtil.getCurrentSearchCode();
        this.searchId = searchId;
        this.exhausted = false;
        positionOffset = firstPosition;
    }

    /**
     * Stores the suggester address; unlike the inherited four-string setAddress, it leaves street,
     * city, state and zip unchanged.
     */
    public void setAddress(Address address) {
        this.address = address;
    }

    public void setAddresses(Addresses addresses) {
        this.addresses = addresses;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public void setFilters(Map<String, String> source) {
        this.filters = source;
    }

    /**
     * Shallow copy as in Listing; use the copy constructor to get a separate Addresses object.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public void setExhausted(boolean exhausted) {
        this.exhausted = exhausted;
    }

    public void setLastPage(int lastPage) {
        this.lastPage = lastPage;
    }

    public void setLastCount(int count) {
        this.lastCount = count;
    }

    public void setSearchTerm(String term) {
        searchTerm = term;
    }

    public void setSortField(String sortable) {
        this.sortField = sortable;
    }

    /**
     * Properties the server found for the search, over all pages.
     */
    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Locations loaded so far (each one a property or a building), as getListing counts them.
     */
    public int getCount() {
        return getChildCount();
    }

    /**
     * Locations loaded so far (each one a property or a building).
     */
    public int getResultCount() {
        return getChildCount();
    }

    public int getListingCount() {
        return getChildCount();
    }

    public Listing getListing(int index) {
        return getChild(index);
    }

    /**
     * Appends through addChild, so listings past childCapacity are dropped without notice.
     */
    public void addListing(DetailedListing listing) {
        addChild(listing);
    }

    public void setDetailedListing(DetailedListing listing) {
        addChild(listing);
    }

    /**
     * Same values as configure.
     */
    public void setSearchInfo(int width, int capacity, int searchId, int totalPages) {
        configure(width, capacity, searchId, totalPages);
    }

    /**
     * Number of listings the last page brought.
     */
    public void setPageCount(int count) {
        setLastCount(count);
    }

    public int getPageIndex() {
        return getCurrentPage();
    }

    /**
     * Locations per page, once the first page has set it; 0 lets the request decide.
     */
    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * The search center is kept as this listing's coordinates.
     */
    public void setSearchCenter(double latitude, double longitude) {
        setCoordinates(latitude, longitude);
    }

    public void setSearchContext(AppConfig2 source) {
        setSource(source);
    }

    public AppConfig2 getAppConfig() {
        return getSource();
    }

    /**
     * The suggester address the search was started from, or null.
     */
    public Address getAddress() {
        return address;
    }

    public String getSearchName() {
        return getSearchTerm();
    }

    public Map<String, String> getSearchParameters() {
        return getFilters();
    }

    public String getFilterDescription() {
        return filterDescription;
    }

    public void setFilterDescription(String description) {
        filterDescription = description;
    }

    /**
     * True once a request for this search failed.
     */
    public boolean hasError() {
        return isExhausted();
    }

    /**
     * hasResults and hasNoResults look at filled slots, not at totalCount.
     */
    public boolean hasResults() {
        return getChildCount() > 0;
    }

    public boolean hasNoResults() {
        return getChildCount() == 0;
    }

    public boolean isNoResults() {
        return hasNoResults();
    }

    /**
     * True when the last page brought no new listings, so only what was loaded before (if any) is
     * held.
     */
    public boolean hasCachedResults() {
        return getLastCount() < 1;
    }

    /**
     * Same as loadChildren; no request is made once the last page is current.
     */
    public void loadNextPage() {
        loadChildren();
    }
}
