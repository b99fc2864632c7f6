package com.lorranix.android.listing;

import com.lorranix.android.retro.dao.suggester.Address;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Addresses;
import com.lorranix.android.xml.Image;

import java.util.Map;

/**
 * Root of a search result, tracking paging state and the search id that descendants use for their
 * requests.
 */
public class SimpleListing extends Listing implements Cloneable {

    private int totalPages;
    private int currentPage;
    private int lastPage;
    private int lastCount;
    private int searchId;
    private boolean exhausted;
    private int viewWidth;
    private Addresses addresses;
    private Map<String, String> filters;
    private String searchTerm;
    private String sortField;
    private Image image;
    private Address address;

    public SimpleListing() {
        // Stores the current search code as viewWidth.
        this(ProjectUtil.getCurrentSearchCode());
    }

    public SimpleListing(int width) {
        this.viewWidth = width;
    }

    /**
     * Addresses is copied through its own copy constructor. filters, image and address stay shared
     * with the source.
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

    @Override
    public void loadChildren() {
        ListingFactory.requestNextPage(this);
    }

    /**
     * Resets exhausted and restarts child numbering at this listing's position. Children already
     * added and nextIndex are kept.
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
     * Stores the suggester address only. It does not touch the street, city, state or zip fields.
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
}
