/*
 * Maps one property listing element onto flat text fields and nested model objects through Simple
 * XML. Every element is optional and the root is non-strict, so absent elements leave their field
 * null and unknown ones are ignored. Numbers such as beds, price and coordinates are kept as the
 * raw text received. getBasicDisplay is the only method that derives a value; every other member
 * reads or overwrites one field as is. Java serialization of a Property also serializes each
 * non-null nested object, so those types must be Serializable.
 */
package com.lorranix.android.xml;

import com.lorranix.android.json.PropertyInfo;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Property implements Serializable {

    /**
     * The explicit serialVersionUID keeps earlier serialized instances readable as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 8168837277231692995L;
    @Element(name = "propertyDetail", required = false)
    private PropertyDetail details;
    /**
     * This field's type comes from the json package, but here it is read by the XML annotations
     * like the other nested fields.
     */
    @Element(name = "propertyInfo", required = false)
    private PropertyInfo info;

    /**
     * The XML element is named headerlist. The field can be renamed freely, but changing the name
     * attribute changes which element is read.
     */
    @Element(name = "headerlist", required = false)
    private PropertyData propertyData;

    /**
     * beds, fullBaths and halfBaths are text, not numbers. getBasicDisplay joins them without
     * parsing, so any text the feed sends appears verbatim.
     */
    @Element(name = "beds", required = false)
    private String beds;
    @Element(name = "fullBaths", required = false)
    private String fullBaths;
    @Element(name = "halfBaths", required = false)
    private String halfBaths;
    @Element(name = "city", required = false)
    private String city;
    @Element(name = "state", required = false)
    private String state;
    @Element(name = "street", required = false)
    private String street;
    @Element(name = "zip", required = false)
    private String zip;
    @Element(name = "unit", required = false)
    private String unit;
    @Element(name = "county", required = false)
    private String county;
    @Element(name = "housesize", required = false)
    private String housesize;
    /**
     * imageCount is the raw text of the element, not a parsed number.
     */
    @Element(name = "imageCount", required = false)
    private String imageCount;
    @Element(name = "propId", required = false)
    private String propId;
    /**
     * listPrice is stored as text, with no parsing or formatting here.
     */
    @Element(name = "listPrice", required = false)
    private String listPrice;
    @Element(name = "applicationType", required = false)
    private String applicationType;
    /**
     * longitude and latitude are strings that callers must parse before using them as coordinates.
     * A missing element leaves them null.
     */
    @Element(name = "longitude", required = false)
    private String longitude;
    @Element(name = "latitude", required = false)
    private String latitude;
    @Element(name = "summary", required = false)
    private String summary;
    @Element(name = "phoneNumber", required = false)
    private String phoneNumber;
    /**
     * distance and distanceDisplay are both kept verbatim. Unlike Office and PropertyAddress,
     * getDistance here adds no unit and does not truncate.
     */
    @Element(name = "distance", required = false)
    private String distance;
    @Element(name = "distanceDisplay", required = false)
    private String distanceDisplay;
    @Element(name = "nextPropId", required = false)
    private String nextPropId;
    /**
     * showWatermark is text rather than a boolean, so callers compare its value themselves.
     */
    @Element(name = "showWatermark", required = false)
    private String showWatermark;
    @Element(name = "courtesy", required = false)
    private Courtesy courtesy;
    @Element(name = "comparableProperties", required = false)
    private CompareProp compareProp;
    /**
     * displayBlocks, indicators and displayAttributes are protected, unlike the other fields, so
     * subclasses and classes in this package can read them directly.
     */
    @Element(name = "displayblocks", required = false)
    protected DisplayBlocks displayBlocks;
    @Element(name = "indicators", required = false)
    protected Indicators indicators;
    @Element(name = "displayAttributes", required = false)
    protected DisplayAttributes displayAttributes;
    @Element(name = "mapIcon", required = false)
    private MapIcon mapIcon;

    /**
     * Like every other getter here, this returns the field as stored, or null when the element was
     * absent.
     */
    public String getApplicationType() {
        return applicationType;
    }

    /**
     * Returns an empty string when beds or fullBaths is null, or when both are "0". Otherwise beds "3", fullBaths
     * "2" and halfBaths "1" give "3 Beds, 2.1 Baths", and with halfBaths null or empty the result
     * is "3 Beds, 2 Baths".
     */
    public String getBasicDisplay() {
        // A new builder is made on each call, so the result always reflects the current field
        // values.
        StringBuilder display = new StringBuilder();

        // Besides a missing count, only the exact text "0" in both fields suppresses the output;
        // a single zero still prints, e.g. "0 Beds, 1 Baths".
        if(beds != null && fullBaths != null && !("0".equals(beds) && "0".equals(fullBaths))) {

	        display.append(beds);
	        display.append(" Beds").append(", ");
	        // halfBaths is appended after a dot whenever it is non-empty, even when it is "0":
	        // fullBaths "2" with halfBaths "0" gives "2.0 Baths". A blank " " is not treated as
	        // empty.
	        if (halfBaths == null || halfBaths.equals("")) {
	            display.append(fullBaths);
	        } else {
	            display.append(fullBaths);
	            display.append(".");
	            display.append(halfBaths);
	        }
	        display.append(" Baths");
        }

        // Returns the empty string, never null, when the guard fails.
        return display.toString();
    }

    public String getBeds() {
        return beds;
    }

    public String getCity() {
        return city;
    }

    public CompareProp getCompareProp() {
        return compareProp;
    }

    public String getCounty() {
        return county;
    }

    public Courtesy getCourtesy() {
        return courtesy;
    }

    public PropertyDetail getDetails() {
        return details;
    }

    public DisplayAttributes getDisplayAttributes() {
        return displayAttributes;
    }

    public DisplayBlocks getDisplayBlocks() {
        return displayBlocks;
    }

    /**
     * @return the distance
     */
    public String getDistance() {
        return distance;
    }

    /**
     * @return the distanceDisplay
     */
    public String getDistanceDisplay() {
        return distanceDisplay;
    }

    public String getFullBaths() {
        return fullBaths;
    }

    public String getHalfBaths() {
        return halfBaths;
    }

    public String getHousesize() {
        return housesize;
    }

    public String getImageCount() {
        return imageCount;
    }

    public Indicators getIndicators() {
        return indicators;
    }

    public PropertyInfo getInfo() {
        return info;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getListPrice() {
        return listPrice;
    }

    public String getLongitude() {
        return longitude;
    }

    public MapIcon getMapIcon() {
        return mapIcon;
    }

    public String getNextPropId() {
        return nextPropId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * @return the propId
     */
    public String getPropId() {
        return propId;
    }

    public PropertyData getPropertyData() {
        return propertyData;
    }

    public String getShowWatermark() {
        return showWatermark;
    }

    /**
     * @return the state
     */
    public String getState() {
        return state;
    }

    /**
     * @return the street
     */
    public String getStreet() {
        return street;
    }

    public String getSummary() {
        return summary;
    }

    /**
     * @return the unit
     */
    public String getUnit() {
        return unit;
    }

    /**
     * @return the zip
     */
    public String getZip() {
        return zip;
    }

    /**
     * Setters store the value as given, with no validation. Nothing else is derived or cached, so
     * a change is seen by the next getter call.
     */
    public void setApplicationType(String applicationType) {
        this.applicationType = applicationType;
    }

    /**
     * Changing beds, fullBaths or halfBaths changes the next getBasicDisplay result, since that
     * text is rebuilt on every call.
     */
    public void setBeds(String beds) {
        this.beds = beds;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCompareProp(CompareProp compareProp) {
        this.compareProp = compareProp;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public void setCourtesy(Courtesy courtesy) {
        this.courtesy = courtesy;
    }

    public void setDetails(PropertyDetail details) {
        this.details = details;
    }

    public void setDisplayAttributes(DisplayAttributes displayAttributes) {
        this.displayAttributes = displayAttributes;
    }

    public void setDisplayBlocks(DisplayBlocks displayBlocks) {
        this.displayBlocks = displayBlocks;
    }

    /**
     * @param distance the distance to set
     */
    public void setDistance(String distance) {
        this.distance = distance;
    }

    /**
     * @param distanceDisplay the distanceDisplay to set
     */
    public void setDistanceDisplay(String distanceDisplay) {
        this.distanceDisplay = distanceDisplay;
    }

    public void setFullBaths(String fullBaths) {
        this.fullBaths = fullBaths;
    }

    public void setHalfBaths(String halfBaths) {
        this.halfBaths = halfBaths;
    }

    public void setHousesize(String housesize) {
        this.housesize = housesize;
    }

    public void setImageCount(String imageCount) {
        this.imageCount = imageCount;
    }

    public void setIndicators(Indicators indicators) {
        this.indicators = indicators;
    }

    public void setInfo(PropertyInfo info) {
        this.info = info;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setListPrice(String listPrice) {
        this.listPrice = listPrice;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setMapIcon(MapIcon mapIcon) {
        this.mapIcon = mapIcon;
    }

    /**
     * @param nextPropId the nextPropId to set
     */
    public void setNextPropId(String nextPropId) {
        // nextPropId is stored as text; nothing here checks it against propId.
        this.nextPropId = nextPropId;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * @param propId the propId to set
     */
    public void setPropId(String propId) {
        this.propId = propId;
    }

    public void setPropertyData(PropertyData propertyData) {
        this.propertyData = propertyData;
    }

    public void setShowWatermark(String showWatermark) {
        this.showWatermark = showWatermark;
    }

    /**
     * @param state the state to set
     */
    public void setState(String state) {
        this.state = state;
    }

    /**
     * @param street the street to set
     */
    public void setStreet(String street) {
        this.street = street;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * @param unit the unit to set
     */
    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * @param zip the zip to set
     */
    public void setZip(String zip) {
        this.zip = zip;
    }
}
