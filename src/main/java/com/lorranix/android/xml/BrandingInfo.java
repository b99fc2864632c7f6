/*
 * Holds the brand data parsed from XML with Simple; strict set to false lets unknown elements
 * pass, and every field is optional, so an absent value reads as null, or as 0 for agentType.
 * Contact details come in two forms: plain email and phone strings, and the two nested blocks
 * contactInfo and brokerInfo, both read with the same ContactInfo type. The class has only
 * getters, so its values are set by parsing.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The brand the app shows ("brinfo"): identity, contact details, header images and colours.
 * Colours are kept as the text received, e.g. "#1A3C6E", for Color.parseColor.
 */
@Root(strict = false)
public class BrandingInfo implements Serializable {

	/**
	 * Kept fixed so serialized copies still read after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	@Element(name = "name", required = false)
	private String name;

	@Element(name = "brandCode", required = false)
	private String brandCode;

	@Element(name = "brandId", required = false)
	private String brandId;

	/**
	 * 4 marks an agent brand, whose contact info is the agent's own.
	 */
	@Element(name = "agentType", required = false)
	private int agentType;

	@Element(name = "email", required = false)
	private String email;

	@Element(name = "phone", required = false)
	private String phone;

	/**
	 * contactInfo and brokerInfo share one type and differ only by their element names.
	 */
	@Element(name = "contactInfo", required = false)
	private ContactInfo contactInfo;

	@Element(name = "brokerInfo", required = false)
	private ContactInfo brokerInfo;

	/**
	 * Both header images use BrandInfoImage, told apart only by element name.
	 */
	@Element(name = "image", required = false)
	private BrandInfoImage image;

	@Element(name = "masterImage", required = false)
	private BrandInfoImage masterImage;

	/**
	 * Every colour field below is null when its element is absent, and Color.parseColor rejects
	 * text it cannot read, so callers check a value before parsing it.
	 */
	@Element(name = "headerColor", required = false)
	private String headerColor;

	@Element(name = "headerTextColor", required = false)
	private String headerTextColor;

	@Element(name = "backgroundColor", required = false)
	private String backgroundColor;

	@Element(name = "textColor", required = false)
	private String textColor;

	@Element(name = "highlightedColor", required = false)
	private String highlightedColor;

	@Element(name = "menuBackgroundColor", required = false)
	private String menuBackgroundColor;

	@Element(name = "menuTextColor", required = false)
	private String menuTextColor;

	@Element(name = "gridBackgroundColor", required = false)
	private String gridBackgroundColor;

	@Element(name = "gridBorderColor", required = false)
	private String gridBorderColor;

	@Element(name = "splashBackgroundColor", required = false)
	private String splashBackgroundColor;

	/**
	 * Returns 0 when the element was absent, which never matches the agent value 4.
	 */
	public int getAgentType() {
		return agentType;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public String getBrandCode() {
		return brandCode;
	}

	public String getBrandId() {
		return brandId;
	}

	public ContactInfo getBrokerInfo() {
		return brokerInfo;
	}

	public ContactInfo getContactInfo() {
		return contactInfo;
	}

	public String getEmail() {
		return email;
	}

	public String getGridBackgroundColor() {
		return gridBackgroundColor;
	}

	public String getGridBorderColor() {
		return gridBorderColor;
	}

	public String getHeaderColor() {
		return headerColor;
	}

	public String getHeaderTextColor() {
		return headerTextColor;
	}

	public String getHighlightedColor() {
		return highlightedColor;
	}

	public BrandInfoImage getImage() {
		return image;
	}

	public BrandInfoImage getMasterImage() {
		return masterImage;
	}

	public String getMenuBackgroundColor() {
		return menuBackgroundColor;
	}

	public String getMenuTextColor() {
		return menuTextColor;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public String getSplashBackgroundColor() {
		return splashBackgroundColor;
	}

	public String getTextColor() {
		return textColor;
	}
}
