/*
 * Describes one property listing as flat text fields that Simple XML fills from child elements of
 * the same names, plus a Luxury flag and a media list. Each field is read through a getter and
 * written through a setter, and values pass through unchanged with no parsing or validation. An
 * object is filled either by the XML reader or by setter calls, then read through the getters.
 */
package com.lorranix.android.json;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Every field starts null, including Luxury and Media. Numeric and coordinate values are kept as
 * strings, so callers must parse them and handle null or malformed text. There is no
 * serialVersionUID, so changing the field set changes the serialized form's identity.
 * Also read from the "propertyInfo" element of a property in XML, under the same names.
 */
@Root(strict = false)
public class PropertyInfo implements Serializable {


	
	/**
	 * With strict = false on the root, Simple ignores child elements not declared here, and
	 * required = false lets any of these elements be absent, leaving that field null instead of
	 * failing the read.
	 */
	@Element(name = "LivingArea", required = false)
	protected String LivingArea;
	@Element(name = "BathroomsFull", required = false)
	protected String BathroomsFull;
	@Element(name = "BathroomsTotal", required = false)
	protected String BathroomsTotal;
	@Element(name = "BedroomsTotal", required = false)
	protected String BedroomsTotal;
	@Element(name = "City", required = false)
	protected String City;
	@Element(name = "CountyOrParish", required = false)
	protected String CountyOrParish;
	/**
	 * ListPrice and ListPriceShort are read and stored separately; nothing here derives one from
	 * the other, so they can disagree.
	 */
	@Element(name = "ListPrice", required = false)
	protected String ListPrice;
	@Element(name = "ListPriceShort", required = false)
	protected String ListPriceShort;
	/**
	 * ListingId and PropertyId are separate elements, and the class does not link them.
	 */
	@Element(name = "ListingId", required = false)
	protected String ListingId;
	@Element(name = "ListingStatus", required = false)
	protected String ListingStatus;
	@Element(name = "PhotosCount", required = false)
	protected String PhotosCount;
	@Element(name = "PostalCode", required = false)
	protected String PostalCode;
	@Element(name = "PropertyType", required = false)
	protected String PropertyType;
	@Element(name = "PropertyId", required = false)
	protected String PropertyId;
	@Element(name = "PublicRemarks", required = false)
	protected String PublicRemarks;
	@Element(name = "StateOrProvince", required = false)
	protected String StateOrProvince;
	@Element(name = "StreetName", required = false)
	protected String StreetName;
	@Element(name = "ApplicationType", required = false)
	protected String ApplicationType;
	@Element(name = "PropertyCount", required = false)
	protected String PropertyCount;
	/**
	 * Latitude and Longitude are set independently, so one can hold text while the other is null;
	 * a caller pairing them needs to check both.
	 */
	@Element(name = "Latitude", required = false)
	protected String Latitude;
	@Element(name = "Longitude", required = false)
	protected String Longitude;
	protected List<MediaInfo> Media;
	@Element(name = "Luxury", required = false)
	protected Boolean Luxury;
	

	public String getApplicationType() {
		return ApplicationType;
	}

	public String getBathroomsFull() {
		return BathroomsFull;
	}

	public String getBathroomsTotal() {
		return BathroomsTotal;
	}

	public String getBedroomsTotal() {
		return BedroomsTotal;
	}

	public String getCity() {
		return City;
	}

	public String getCountyOrParish() {
		return CountyOrParish;
	}

	public String getLatitude() {
		return Latitude;
	}

	public String getListPrice() {
		return ListPrice;
	}

	public String getListPriceShort() {
		return ListPriceShort;
	}

	public String getListingId() {
		return ListingId;
	}

	public String getListingStatus() {
		return ListingStatus;
	}

	public String getLivingArea() {
		return LivingArea;
	}

	public String getLongitude() {
		return Longitude;
	}

	/**
	 * Returns null when the element was absent or never set, so unboxing it, as in if
	 * (info.getLuxury()), throws NullPointerException; Boolean.TRUE.equals(info.getLuxury())
	 * avoids that.
	 */
	public Boolean getLuxury() {
		return Luxury;
	}

	/**
	 * Returns the list that was passed to setMedia, not a copy, so edits to it change this object.
	 */
	public List<MediaInfo> getMedia() {
		return Media;
	}

	/**
	 * The count is text, so comparing counts needs Integer.parseInt: "12" gives 12, while an
	 * absent element gives null and parseInt(null) throws NumberFormatException.
	 */
	public String getPhotosCount() {
		return PhotosCount;
	}

	public String getPostalCode() {
		return PostalCode;
	}

	public String getPropertyCount() {
		return PropertyCount;
	}

	public String getPropertyId() {
		return PropertyId;
	}



	public String getPropertyType() {
		return PropertyType;
	}

	public String getPublicRemarks() {
		return PublicRemarks;
	}

	public String getStateOrProvince() {
		return StateOrProvince;
	}

	public String getStreetName() {
		return StreetName;
	}

	public void set(String value) {
		this.BathroomsFull = value;
	}

	public void setApplicationType(String applicationType) {
		ApplicationType = applicationType;
	}

	public void setBathroomsTotal(String bathroomsTotal) {
		BathroomsTotal = bathroomsTotal;
	}

	public void setBedroomsTotal(String bedroomsTotal) {
		BedroomsTotal = bedroomsTotal;
	}

	public void setCity(String city) {
		City = city;
	}

	public void setCountyOrParish(String countyOrParish) {
		CountyOrParish = countyOrParish;
	}

	public void setLatitude(String latitude) {
		Latitude = latitude;
	}

	public void setListPrice(String listPrice) {
		ListPrice = listPrice;
	}

	public void setListPriceShort(String listPriceShort) {
		ListPriceShort = listPriceShort;
	}

	public void setListingId(String listingId) {
		ListingId = listingId;
	}

	public void setListingStatus(String listingStatus) {
		ListingStatus = listingStatus;
	}

	public void setLivingArea(String livingArea) {
		LivingArea = livingArea;
	}

	public void setLongitude(String longitude) {
		Longitude = longitude;
	}

	public void setLuxury(Boolean luxury) {
		Luxury = luxury;
	}

	/**
	 * Keeps the caller's list reference; a null argument clears the media.
	 */
	public void setMedia(List<MediaInfo> media) {
		Media = media;
	}

	public void setPhotosCount(String photosCount) {
		PhotosCount = photosCount;
	}

	public void setPostalCode(String postalCode) {
		PostalCode = postalCode;
	}

	public void setPropertyCount(String propertyCount) {
		PropertyCount = propertyCount;
	}

	public void setPropertyId(String propertyId) {
		PropertyId = propertyId;
	}



	public void setPropertyType(String propertyType) {
		PropertyType = propertyType;
	}

	public void setPublicRemarks(String publicRemarks) {
		PublicRemarks = publicRemarks;
	}

	public void setStateOrProvince(String stateOrProvince) {
		StateOrProvince = stateOrProvince;
	}

	public void setStreetName(String streetName) {
		StreetName = streetName;
	}

}
