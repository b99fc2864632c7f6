/*
 * Forms the base of a tree of listings: a search root, containers that hold pages of properties,
 * and single properties, linked through parent, indexInParent and a fixed-size children array.
 * addChild and setChild place children and number them with global positions, and ListingCursor
 * uses these links to walk the tree. Subclasses decide how loadChildren and loadPreviousChildren
 * fetch missing entries and what counts as empty. Each node also carries the address, display
 * data, indicators and photo URLs shown for it. It downloads images on the calling thread and
 * keeps bitmaps in two static caches that all listings share.
 */
package com.lorranix.android.listing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorranix.android.model.AppConfig2;
import com.lorranix.android.model.DataProvider;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Disclaimer;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.DisplayBlocks;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.Indicators;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class Listing implements Cloneable {

    /**
     * Created by the first listing constructed and shared afterwards; the pattern groups thousands
     * with commas in English style, so 1250000 formats as "$1,250,000".
     */
    protected static DecimalFormat priceFormat;

    public Listing() {
        if (priceFormat == null) {
            priceFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
            priceFormat.applyPattern("$###,###,###");
        }
    }

    /**
     * Bitmaps for image keys from setImageKey; emptied in full when it already holds more than
     * seven entries and another key is missing.
     */
    protected static final Map<String, Bitmap> bitmapCache = new HashMap<>();

    /**
     * Broker logo bitmaps keyed by the logo URL without the height parameter; nothing in this
     * class removes entries.
     */
    protected static final Map<String, Bitmap> imageCache = new HashMap<>();

    /**
     * Set by addChild or setChild; together with indexInParent it lets ListingCursor climb up and
     * step sideways.
     */
    public Listing parent;
    public int indexInParent;
    private AppConfig2 source;
    protected String type;
    protected String label;
    protected String street;
    protected String state;
    protected String city;
    protected String zip;
    protected String phone;
    protected String description;
    protected String distance;
    protected String subdivision;
    protected String remarks;
    protected boolean favorite;
    protected String sortKey;
    protected String detailUrl;
    protected String queryString;
    protected double latitude;
    protected double longitude;
    protected byte[] imageBytes;
    protected String imageKey;
    protected String auxText;
    protected String brokerLogoUrl;
    protected String imageUrl;
    protected List<String> photoUrls;
    protected boolean pending;
    /**
     * Allocated lazily with childCapacity slots on the first addChild or setChild, so a capacity
     * set later does not resize it.
     */
    protected Listing[] children;
    public int childCapacity;
    /**
     * nextIndex is the slot addChild fills next; firstPosition is this node's own global position;
     * positionOffset is the next position to hand to a child appended with addChild.
     */
    protected int nextIndex = 0;
    protected int firstPosition = 0;
    protected int positionOffset = 0;
    protected DisplayAttributes displayAttributes = null;
    protected DisplayBlocks displayBlocks = null;
    protected Indicators indicators = null;
    protected Indicators secondaryIndicators = null;
    protected boolean loginRequired = false;

    public int getFirstPosition() {
        return firstPosition;
    }

    /**
     * Copies field by field, and a null argument leaves every field at its default. The children
     * array is new but holds the same child objects, whose parent still points at the original.
     * Every other reference, including the photo list and image bytes, is shared.
     */
    public Listing(Listing toCopy) {
        if (toCopy == null)
            return;
        this.source = toCopy.source;
        this.type = toCopy.type;
        this.label = toCopy.label;
        this.street = toCopy.street;
        this.state = toCopy.state;
        this.city = toCopy.city;
        this.zip = toCopy.zip;
        this.phone = toCopy.phone;
        this.description = toCopy.description;
        this.distance = toCopy.distance;
        this.subdivision = toCopy.subdivision;
        this.remarks = toCopy.remarks;
        this.favorite = toCopy.favorite;
        this.sortKey = toCopy.sortKey;
        this.detailUrl = toCopy.detailUrl;
        this.queryString = toCopy.queryString;
        this.latitude = toCopy.latitude;
        this.longitude = toCopy.longitude;
        this.imageBytes = toCopy.imageBytes;
        this.imageKey = toCopy.imageKey;
        this.auxText = toCopy.auxText;
        this.brokerLogoUrl = toCopy.brokerLogoUrl;
        this.imageUrl = toCopy.imageUrl;
        this.photoUrls = toCopy.photoUrls;
        this.pending = toCopy.pending;
        if (toCopy.children != null) {
            this.children = new Listing[toCopy.children.length];
            for (int i = 0; i < toCopy.children.length; i++)
                this.children[i] = toCopy.children[i];
        }
        this.childCapacity = toCopy.childCapacity;
        this.nextIndex = toCopy.nextIndex;
        this.parent = toCopy.parent;
        this.indexInParent = toCopy.indexInParent;
        this.firstPosition = toCopy.firstPosition;
        this.positionOffset = toCopy.positionOffset;
        this.displayAttributes = toCopy.displayAttributes;
        this.displayBlocks = toCopy.displayBlocks;
        this.indicators = toCopy.indicators;
        this.secondaryIndicators = toCopy.secondaryIndicators;
        this.loginRequired = toCopy.loginRequired;
    }

    public String getDescription() {
        return description;
    }

    public String getZip() {
        return zip == null ? "" : zip;
    }

    public String getCity() {
        return city == null ? "" : city;
    }

    public String getFullAddress() {
        return new StringBuilder(street).append("\n").append(city).append(", ").append(state).append(" ").append(zip).toString();
    }

    public String getPhone() {
        return phone == null ? "" : phone;
    }

    public abstract void loadChildren();

    public void setCoordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Bitmap getBitmap() {
        return bitmapCache.get(imageKey);
    }

    public String getImageKey() {
        return imageKey;
    }

    /**
     * Returns null for negative indexes, for indexes at or beyond childCapacity, for slots not
     * loaded yet, and before any child was added.
     */
    public Listing getChild(int index) {
        return index < 0 || children == null || index >= childCapacity ? null : children[index];
    }

    /**
     * Places a child at a fixed slot, as PagedListing.loadPreviousChildren does for earlier pages,
     * without moving nextIndex or positionOffset; the child's position is this node's
     * positionOffset plus the index. Null children and indexes outside the array are ignored,
     * though the array is still allocated first.
     */
    public void setChild(int index, Listing child) {
        if (children == null)
            children = new Listing[childCapacity];
        if (child == null || index < 0 || index >= children.length)
            return;
        child.parent = this;
        child.indexInParent = index;
        children[index] = child;
        child.firstPosition = positionOffset + index;
    }

    public void setSource(AppConfig2 source) {
        this.source = source;
    }

    /**
     * Copies the shown data, indicators, image state and position numbers from another listing. It
     * does not copy that listing's source, description, sort key, photo list, lister text, broker
     * logo, children or capacity. Image bytes are copied into a new array, and this listing keeps
     * its own bytes when the other has none.
     */
    public void copyFrom(Listing listing) {
        setAddress(listing.getStreet(), listing.getCity(), listing.getState(), listing.getZip());
        setDistance(listing.getDistance());
        setSubdivision(listing.getSubdivision());
        setType(listing.type);
        setLabel(listing.getLabel());
        setRemarks(listing.getRemarks());
        setDetailUrl(listing.getDetailUrl());
        setQueryString(listing.getQueryString());
        setPhone(listing.getPhone());
        setCoordinates(listing.getLatitude(), listing.getLongitude());
        setImageUrl(listing.imageUrl);
        setDisplayAttributes(listing.getDisplayAttributes());
        setDisplayBlocks(listing.getDisplayBlocks());
        setSecondaryIndicators(listing.getSecondaryIndicators());
        setIndicators(listing.getPrimaryIndicators());
        pending = listing.pending;
        if (listing.imageBytes != null) {
            imageBytes = new byte[listing.imageBytes.length];
            System.arraycopy(listing.imageBytes, 0, imageBytes, 0, listing.imageBytes.length);
        }
        this.imageKey = listing.imageKey;
        this.favorite = listing.favorite;
        this.positionOffset = listing.positionOffset;
        this.firstPosition = listing.firstPosition;
        this.loginRequired = listing.loginRequired;
    }

    public void setDisplayAttributes(DisplayAttributes attrs) {
        this.displayAttributes = attrs;
    }

    public void setDisplayBlocks(DisplayBlocks blocks) {
        this.displayBlocks = blocks;
    }

    public void setIndicators(Indicators indicators) {
        this.indicators = indicators;
    }

    public String getDisplayPrice() {
        return displayAttributes != null ? displayAttributes.getDisplayPrice() : "";
    }

    /**
     * Creates a synchronized list on the first photo.
     */
    public void addPhoto(String photoUrl) {
        if (photoUrls == null)
            photoUrls = Collections.synchronizedList(new ArrayList<String>());
        photoUrls.add(photoUrl);
    }

    public void setAddress(String street, String city, String state, String zip) {
        this.street = street;
        this.state = state;
        this.city = city;
        this.zip = zip;
    }

    public void setLoginRequired(boolean loginRequired) {
        this.loginRequired = loginRequired;
    }

    /**
     * Drops the held bytes so loadImageBytes downloads again instead of returning them.
     */
    public byte[] fetchImage(int height, int width) {
        imageBytes = null;
        return loadImageBytes(height, width);
    }

    public abstract void loadPreviousChildren();

    public void setChildCapacity(int length) {
        childCapacity = length;
    }

    public void setSecondaryIndicators(Indicators indicators) {
        secondaryIndicators = indicators;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Appends at nextIndex and ignores null or a full array. Positions advance by one for a plain
     * child and by the child's capacity for a container: with positionOffset 4, a single property
     * gets position 4, and a ten-slot container added next gets 5 and pushes the next position to
     * 15. Because it reads the child's capacity, set that capacity before adding a container.
     */
    public void addChild(Listing child) {
        if (children == null)
            children = new Listing[childCapacity];
        if (child != null && nextIndex < childCapacity) {
            child.parent = this;
            child.indexInParent = nextIndex;
            children[nextIndex] = child;
            // a child with several slots reserves that many positions
            if (child.getChildCapacity() > 1) {
                child.positionOffset = child.firstPosition = positionOffset;
                positionOffset += child.getChildCapacity();
            } else {
                child.positionOffset = positionOffset;
                child.firstPosition = positionOffset++;
            }
            nextIndex++;
        }
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * Downloads only when an image URL exists and the held bytes are missing or under 100 bytes;
     * otherwise the held bytes come back unchanged. The request appends height, width when
     * positive, and quality 0.5 to the URL, so height 300 and width 400 give
     * "&height=300&width=400&quality=0.5". The download is tried at most twice and stops at the
     * first non-empty reply.
     */
    public byte[] loadImageBytes(int height, int width) {
        if (imageUrl != null && (imageBytes == null || imageBytes.length < 100)) {
            String imageRequestUrl = imageUrl;
            StringBuilder sb = new StringBuilder(imageRequestUrl);
            sb.append("&height=" + height + (width > 0 ? "&width=" + width : "") + "&quality=" + "0.5");
            byte[] data = null;
            for (int i = 0; i < 2; i++) {
                data = DataProvider.downloadImageBytes(sb.toString());
                if (data != null && data.length > 0)
                    break;
            }
            // fall back to the placeholder image when the download gives nothing usable
            if (data == null || data.length <= 10) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The placeholder is scaled only when both sizes are positive and is stored as PNG
                // bytes.
                Bitmap bm = width > 0 && height > 0 ? Bitmap.createScaledBitmap(ProjectUtil.noPhotoBitmap, width, height, false) : ProjectUtil.noPhotoBitmap;
                bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                imageBytes = out.toByteArray();
            } else {
                imageBytes = data;
            }
            return data;
        }
        // With no URL, a default image action URL built on DataProvider.baseUrl is set first, so
        // the recursive call cannot reach this branch again.
        if (imageUrl == null) {
            setImageUrl(DataProvider.baseUrl + "PropertyImage.action?");
            return loadImageBytes(height, width);
        }
        return imageBytes;
    }

    public String getPhoto(int position) {
        return photoUrls == null || photoUrls.size() <= position ? null : photoUrls.get(position);
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks == null ? "" : remarks;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public abstract boolean isEmpty();

    /**
     * Object.clone makes a shallow copy: the clone shares the children array, parent and every
     * referenced object.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Stores the key and downloads its bitmap synchronously unless it is already cached. A failed
     * download leaves it uncached, so the next call with the same key tries again.
     */
    public void setImageKey(String imageUrl) {
        imageKey = imageUrl;
        if (!bitmapCache.containsKey(imageUrl)) {
            if (imageUrl != null) {
                if (bitmapCache.size() > 7)
                    bitmapCache.clear();
                Bitmap bm = DataProvider.downloadBitmap(imageUrl + ProjectUtil.getHeightParam());
                if (bm != null)
                    bitmapCache.put(imageUrl, bm);
            }
        }
    }

    public boolean isLoginRequired() {
        return loginRequired;
    }

    public String getSubdivision() {
        return subdivision == null ? "" : subdivision;
    }

    public String getLabel() {
        return label == null ? "" : label;
    }

    public boolean hasPhotos() {
        return photoUrls != null && !photoUrls.isEmpty();
    }

    public int getPhotoCount() {
        return photoUrls == null ? 0 : photoUrls.size();
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isPending() {
        return this.pending;
    }

    public AppConfig2 getSource() {
        return this.source;
    }

    /**
     * Keeps at most the first three characters and appends " mi", so "0.75" becomes "0.7 mi"; a
     * null or blank value keeps the previous distance.
     */
    public void setDistance(String distance) {
        if (distance != null && distance.trim().length() > 0) {
            int cut = distance.length() > 3 ? 3 : distance.length();
            this.distance = distance.substring(0, cut) + " mi";
        }
    }

    public Indicators getPrimaryIndicators() {
        return indicators;
    }

    public void setSubdivision(String subdivision) {
        this.subdivision = subdivision;
    }

    public Indicators getSecondaryIndicators() {
        return secondaryIndicators;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public DisplayAttributes getDisplayAttributes() {
        return displayAttributes;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public DisplayBlocks getDisplayBlocks() {
        return displayBlocks;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public boolean isFavorite() {
        return favorite;
    }

    /**
     * Renames two parameter keys on the way in, so "companyId=3&leadBrand=x" is stored as
     * "CompanyKey=3&LeadBrand=x".
     */
    public void setQueryString(String queryString) {
        this.queryString = new String(queryString).replace("companyId", "CompanyKey").replace("leadBrand", "LeadBrand");
    }

    public void setImageUrl(String url) {
        this.imageUrl = url;
    }

    /**
     * Counts filled slots, which can exceed nextIndex when setChild has placed later pages.
     */
    public int getChildCount() {
        if (children == null)
            return 0;
        int count = 0;
        for (Listing child : children) {
            if (child != null) count++;
        }
        return count;
    }

    /**
     * True while no child has been appended or no slot exists.
     */
    public boolean isUnpopulated() {
        return children == null || nextIndex < 1 || childCapacity < 1;
    }

    /**
     * True once addChild has filled every slot; slots filled by setChild do not count toward this.
     */
    public boolean isFull() {
        return children != null && nextIndex == childCapacity;
    }

    /**
     * Requests a 4:3 image as wide as ProjectUtil's photo width, so a width of 800 asks for 600
     * high.
     */
    public byte[] loadScreenImage() {
        int screenWidth = ProjectUtil.getPhotoWidth();
        int screenHeight = (int) (screenWidth * 0.75f);
        return loadImageBytes(screenHeight, screenWidth);
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getChildCapacity() {
        return childCapacity;
    }

    /**
     * Decodes on the calling thread; returns null when no bytes are held.
     */
    public Bitmap decodeImage() {
        return imageBytes != null && imageBytes.length > 0 ? BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length) : null;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getDetailUrl() {
        return detailUrl == null ? "" : detailUrl;
    }

    public String getQueryString() {
        return queryString == null ? "" : queryString;
    }

    public String getRemarks() {
        return remarks == null ? "" : remarks;
    }

    public String getDistance() {
        return distance == null ? "" : distance;
    }

    public String getStreet() {
        return street == null ? "" : street;
    }

    public String getState() {
        return state == null ? "" : state;
    }

    /**
     * Takes the reply's disclaimer: its text becomes the remarks and its logo the image key, so
     * the logo is downloaded here. A null disclaimer changes nothing.
     */
    public void setResponseInfo(Disclaimer info) {
        if (info != null) {
            setRemarks(info.getText());
            Image logo = info.getLogo();
            if (logo != null)
                setImageKey(logo.getImageURL());
        }
    }

    /**
     * Key the details are fetched by; only a single property has one.
     */
    public String getListingKey() {
        return null;
    }

    /**
     * Lead parameters travel as the query string, e.g. "LeadBrand=x&AgentId=5". A null value
     * leaves the query string as it was.
     */
    public void setLeadParam(String leadParam) {
        if (leadParam != null)
            setQueryString(leadParam);
    }

    public String getLeadParam() {
        return getQueryString();
    }

    public AppConfig2 getTheme() {
        return source;
    }

    public AppConfig2 getSourceConfig() {
        return source;
    }

    public Indicators getIndicators() {
        return indicators;
    }

    public Indicators getAlternateIndicators() {
        return secondaryIndicators;
    }

    public String getPhotoUrl() {
        return imageUrl;
    }

    /**
     * Corner of the photo the watermark goes in, e.g. "TOP_RIGHT" or "NONE"; kept as the label.
     */
    public String getPhotoAnchor() {
        return label;
    }

    /**
     * The listing office or agent credited for the listing; kept as the aux text.
     */
    public String getListerName() {
        return auxText;
    }

    public void setListerName(String listerName) {
        auxText = listerName;
    }

    /**
     * Downloads the logo on the calling thread, like setImageKey, so getBrokerLogo only reads the
     * cache. A failed download leaves the URL uncached and hasBrokerLogo still true.
     */
    public void setBrokerLogoUrl(String url) {
        brokerLogoUrl = url;
        if (url != null && url.length() > 0 && !imageCache.containsKey(url)) {
            Bitmap bm = DataProvider.downloadBitmap(url + ProjectUtil.getHeightParam());
            if (bm != null)
                imageCache.put(url, bm);
        }
    }

    public boolean hasBrokerLogo() {
        return brokerLogoUrl != null && brokerLogoUrl.length() > 0;
    }

    public Bitmap getBrokerLogo() {
        return brokerLogoUrl != null ? imageCache.get(brokerLogoUrl) : null;
    }

    /**
     * Units of a building; a single property has none.
     */
    public int getUnitCount() {
        return childCapacity;
    }

    /**
     * True while the details (or units) are not loaded yet.
     */
    public boolean isIncomplete() {
        return isEmpty();
    }

    public boolean needsDetails() {
        return isEmpty();
    }

    /**
     * Loads the details (or units) on the calling thread.
     */
    public void load() {
        loadChildren();
    }

    /**
     * DetailedListing overrides this with its own fetch; here it simply loads children.
     */
    public void fetchDetails() {
        loadChildren();
    }
}
