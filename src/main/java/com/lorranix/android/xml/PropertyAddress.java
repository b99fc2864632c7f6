/*
 * Extends the address model with a property id and a distance string, both optional XML elements.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class PropertyAddress extends Address implements Serializable {

	private static final long serialVersionUID = -5236086075201502711L;
	@Element(name = "propId", required= false)
	private String propId;

	@Element(name = "distance", required=false)
	private String distance;

	/**
	 * 
	 * @return distance
	 */
	public String getDistance() {
		// Overwrites the field itself: "12.345" becomes "12. mi", which stays the same on later
		// calls. Text of three characters or fewer, such as "2.5", is returned without " mi".
		if(distance!=null && distance.length()>3) {
		    distance = distance.substring(0,3);
		    distance += " mi";
		}
		return distance;
	}

	/**
	 * 
	 * @return propId
	 */
	public String getPropId() {
		return propId;
	}

    /**
	 * @param distance the distance to set
	 */
	public void setDistance(String distance) {
		this.distance = distance;
	}

	/**
	 * @param propId the propId to set
	 */
	public void setPropId(String propId) {
		this.propId = propId;
	}
}
