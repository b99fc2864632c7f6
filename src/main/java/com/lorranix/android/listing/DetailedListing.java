/*
 * Represents one property whose details arrive lazily: until fetchDetails runs, the listing holds
 * little more than listingUrl, which doubles as the fetch key. fetchDetails asks ListingFactory
 * for a full copy keyed by that URL and the root search id, then takes over that copy's fields.
 * The loaded flag drives isEmpty, so ListingCursor triggers the fetch through loadChildren or
 * loadPreviousChildren, and both fetch the same details. A failed fetch only sets loadFailed,
 * which stays set until a later success or clearLoadFailure.
 */
package com.lorranix.android.listing;

import com.lorranix.android.model.AppConfig2;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayBlocks;
import com.lorranix.android.xml.PropertyData;

import java.util.ArrayList;
import java.util.List;

public class DetailedListing extends Listing {

    /**
     * Each entry is a two-element array, header then text; fetchDetails replaces the whole list
     * with the fetched listing's list rather than merging.
     */
    public List<String[]> features = new ArrayList<>();
    public List<String[]> details = new ArrayList<>();

    /**
     * False until fetchDetails succeeds, unless the constructor or setLoaded says otherwise;
     * isEmpty returns its negation.
     */
    private boolean loaded;
    private boolean loadFailed;

    private String propertyType, beds, baths, halfBaths;
    private String status;
    private String summary;
    private String listingUrl;
    private DisplayBlocks detailBlocks;
    private String sourceLabel;

    private PropertyData propertyData;

    public String getPropertyType() {
        return propertyType == null ? "" : propertyType;
    }

    public String getStatus() {
        return status == null ? "" : status;
    }

    /**
     * Passing true marks the listing as already holding its details, so the cursor will not fetch
     * them; positionOffset starts at firstPosition, which is 0 on a new object.
     */
    public DetailedListing(boolean initialized) {
        this.loaded = initialized;
        loadFailed = false;
        positionOffset = firstPosition;
    }

    @Override
    public String getDescription() {
        return summary == null ? "" : summary;
    }

    public PropertyData getPropertyData() {
        return propertyData;
    }

    public String getListingUrl() {
        return listingUrl;
    }

    public ListingCursor getCursor() {
        return new ListingCursor(this);
    }

    public boolean isLoadFailed() {
        return loadFailed;
    }

    public void clearLoadFailure() {
        loadFailed = false;
    }

    /**
     * Returns an empty string only when beds and baths are both "0"; a non-empty halfBaths adds a
     * plus to the bath count, so beds "3", baths "2", halfBaths "1" give "3 Beds, 2+ Baths".
     */
    public String getBedsBaths() {
        StringBuilder sb = new StringBuilder();
        if (!("0".equals(beds) && "0".equals(baths))) {
            sb.append(beds).append(" Beds, ").append((halfBaths != null && !halfBaths.equals("") ? baths + "+" : baths)).append(" Baths");
        }
        return sb.toString();
    }

    @Override
    public void loadPreviousChildren() {
        fetchDetails();
    }

    /**
     * Runs the request on the calling thread, using the root SimpleListing's search id or -1 when
     * none is found. A null result or any error message left in DataProvider counts as failure and
     * leaves every other field as it was. On success, field values and list references of the
     * fetched object are copied in.
     */
    public void fetchDetails() {
        SimpleListing parent = ProjectUtil.findRootListing(this);
        int rootSearchId = parent != null ? parent.getSearchId() : -1;
        String detailQueryString = this.getQueryString();
        DetailedListing detailedListing = ListingFactory.fetchListing(listingUrl, rootSearchId, detailQueryString);
        if (detailedListing != null && !ListingFactory.hasErrorMessage()) {
            loadFailed = false;
            setAddress(detailedListing.getStreet(), detailedListing.getCity(), detailedListing.getState(), detailedListing.getZip());
            setBedsBaths(detailedListing.beds, detailedListing.baths, detailedListing.halfBaths, detailedListing.type);
            setSortKey(detailedListing.sortKey);
            setStatus(detailedListing.getStatus());
            setRemarks(detailedListing.getRemarks());
            setDistance(detailedListing.getDistance());
            setSubdivision(detailedListing.getSubdivision());
            setPropertyType(detailedListing.getPropertyType());
            setSummary(detailedListing.getDescription());
            setDisplayAttributes(detailedListing.getDisplayAttributes());
            this.detailBlocks = detailedListing.detailBlocks;
            setCoordinates(detailedListing.getLatitude(), detailedListing.getLongitude());
            features = detailedListing.features;
            details = detailedListing.details;
            photoUrls = detailedListing.photoUrls;
            imageKey = detailedListing.imageKey;
            label = detailedListing.label;
            setSource(detailedListing.getSource());
            secondaryIndicators = detailedListing.getSecondaryIndicators();
            propertyData = detailedListing.getPropertyData();
            pending = detailedListing.isPending();
            sourceLabel = detailedListing.sourceLabel;
            // A non-empty detail URL already held wins over the fetched value; only an empty one
            // is filled from the fetch.
            if (detailUrl == null || detailUrl.equals(""))
                setDetailUrl(detailedListing.getDetailUrl());
            loaded = true;
        } else {
            loadFailed = true;
        }
    }

    @Override
    public void loadChildren() {
        fetchDetails();
    }

    public void setPropertyData(PropertyData pdata) {
        propertyData = pdata;
    }

    /**
     * Recreates the list if it has been set to null.
     */
    public void addFeature(String header, String text) {
        if (features == null)
            features = new ArrayList<>();
        features.add(new String[]{header, text});
    }

    /**
     * When no list is held, the given list itself is adopted, so later additions also change the
     * caller's list; otherwise its entries are appended in order.
     */
    public void addFeatures(List<String[]> array) {
        if (features == null) {
            features = array;
        } else {
            for (int i = 0; i < array.size(); i++) {
                features.add(array.get(i));
            }
        }
    }

    public void addDetail(String name, String value) {
        details.add(new String[]{name, value});
    }

    @Override
    public boolean isEmpty() {
        return !loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setPropertyType(String type) {
        propertyType = type;
    }

    public void setBedsBaths(String beds, String baths, String halfBaths, String type) {
        this.beds = beds;
        this.type = type;
        this.baths = baths;
        this.halfBaths = halfBaths;
    }

    public void setListingUrl(String url) {
        listingUrl = url;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setDetailBlocks(DisplayBlocks blocks) {
        detailBlocks = blocks;
    }

    public void setSourceLabel(String label) {
        sourceLabel = label;
    }

    @Override
    public String getDisplayPrice() {
        return displayAttributes != null ? displayAttributes.getDisplayPrice() : "";
    }

    /**
     * The property id doubles as the key the details are fetched by (listingUrl).
     */
    @Override
    public String getListingKey() {
        return listingUrl;
    }

    /**
     * Property, listing and save ids are all listingUrl, the key fetchDetails sends; setPropertyId
     * writes the same field.
     */
    public String getPropertyId() {
        return listingUrl;
    }

    public String getListingId() {
        return listingUrl;
    }

    public String getSaveId() {
        return listingUrl;
    }

    public void setPropertyId(String propertyId) {
        setListingUrl(propertyId);
    }

    /**
     * The brand the listing came with, handed to a result set built around this listing.
     */
    public AppConfig2 getSearchContext() {
        return getSource();
    }

    public void setPrimaryPhoto(String url) {
        setImageUrl(url);
    }
}
