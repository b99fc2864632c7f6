package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * XML model class for Office
 * 
 */
@Root(strict=false)
public class Office implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Every element is optional, so any missing one leaves its field null.
	 */
	@Element(name = "address", required=false)
	private Address address;

	@Element(name = "distance", required=false)
	private String distance;

	@Element(name = "officeEmail", required=false)
	private String officeEmail;

	@Element(name = "officeId", required=false)
	private String officeId;

	@Element(name = "images", required=false)
	private PropImagesPot officeImages;

	@Element(name = "officeName", required=false)
	private String officeName;

	@Element(name = "officePhone", required=false)
	private String officePhone;

	/**
	 * The XML element detailView fills webURL; renaming the field does not change which element is
	 * read.
	 */
	@Element(name = "detailView", required=false)
	private String webURL;

	/**
	 * @return the address
	 */
	public Address getAddress() {
		return address;
	}

	/**
	 * @return the distance
	 */
	public String getDistance() {
		// Null or blank distances come back unchanged. Otherwise at most the first three
		// characters are kept and " mi" is appended, e.g. "1.234" gives "1.2 mi" and "5" gives "5
		// mi". The stored field is not altered.
		if(distance!=null && distance.trim().length()>0) {
		    int l = 3;
		    if(distance.length()<=3)
			l = distance.length();
		    return distance.substring(0,l) + " mi";
		}
		return distance;
	}

	/**
	 * @return the officeEmail
	 */
	public String getOfficeEmail() {
		return officeEmail;
	}

	/**
	 * @return the officeId
	 */
	public String getOfficeId() {
		return officeId;
	}

	/**
	 * @return the officeImages
	 */
	public PropImagesPot getOfficeImages() {
		return officeImages;
	}

	/**
	 * @return the officeName
	 */
	public String getOfficeName() {
		return officeName;
	}

	/**
	 * @return the officePhone
	 */
	public String getOfficePhone() {
		return officePhone;
	}

	/**
	 * @return the webURL
	 */
	public String getWebURL() {
		return webURL;
	}

	/**
	 * @param address the address to set
	 */
	public void setAddress(Address address) {
		this.address = address;
	}

	/**
	 * @param distance the distance to set
	 */
	public void setDistance(String distance) {
		this.distance = distance;
	}

	/**
	 * @param officeEmail the officeEmail to set
	 */
	public void setOfficeEmail(String officeEmail) {
		this.officeEmail = officeEmail;
	}

	/**
	 * @param officeId the officeId to set
	 */
	public void setOfficeId(String officeId) {
		this.officeId = officeId;
	}

	/**
	 * @param aOfficeImages the officeImages to set
	 */
	public void setOfficeImages(PropImagesPot aOfficeImages) {
		this.officeImages = aOfficeImages;
	}

	/**
	 * @param officeName the officeName to set
	 */
	public void setOfficeName(String officeName) {
		this.officeName = officeName;
	}

	/**
	 * @param officePhone the officePhone to set
	 */
	public void setOfficePhone(String officePhone) {
		this.officePhone = officePhone;
	}

	/**
	 * @param webURL the webURL to set
	 */
	public void setWebURL(String webURL) {
		this.webURL = webURL;
	}
}
