package com.lorranix.android.model;

import android.graphics.Color;

import com.lorranix.android.resources.AppResources;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.BrandInfoImage;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.ContactInfo;

/**
 * The brand as the screens use it: the server's BrandingInfo with its colours as ints. The login
 * builds one even when the reply has no brinfo, so every colour falls back to the app's own
 * colour when the brand sends none.
 */
public class AppConfig2 {

	private final BrandingInfo brandingInfo;

	public AppConfig2(BrandingInfo brandingInfo) {
		this.brandingInfo = brandingInfo;
	}

	/**
	 * Parses a "#RRGGBB" brand colour; a missing one gives the app colour resource instead.
	 */
	private static int parseColor(String color, int defaultColorId) {
		if (color == null || color.length() == 0) {
			return ProjectUtil.appContext.getResources().getColor(defaultColorId);
		}
		return Color.parseColor(color);
	}

	public BrandingInfo getBrandingInfo() {
		return brandingInfo;
	}

	public int getHeaderColor() {
		return parseColor(brandingInfo != null ? brandingInfo.getHeaderColor() : null, AppResources.ColorIds.app_header_background);
	}

	/**
	 * Same as getHeaderColor.
	 */
	public int getThemeColor() {
		return getHeaderColor();
	}

	public int getHeaderTextColor() {
		return parseColor(brandingInfo != null ? brandingInfo.getHeaderTextColor() : null, AppResources.ColorIds.app_background);
	}

	/**
	 * Titles sit on the header colour, so they take the header text colour.
	 */
	public int getTitleColor() {
		return getHeaderTextColor();
	}

	public int getTextColor() {
		return parseColor(brandingInfo != null ? brandingInfo.getTextColor() : null, AppResources.ColorIds.app_text_color);
	}

	public int getBackgroundColor() {
		return parseColor(brandingInfo != null ? brandingInfo.getBackgroundColor() : null, AppResources.ColorIds.app_background);
	}

	public int getMenuBarColor() {
		return parseColor(brandingInfo != null ? brandingInfo.getMenuBackgroundColor() : null, AppResources.ColorIds.app_background);
	}

	public int getGridColor() {
		return parseColor(brandingInfo != null ? brandingInfo.getGridBackgroundColor() : null, AppResources.ColorIds.app_background);
	}

	/**
	 * The master image, else the plain one; null when the brand has neither.
	 */
	private BrandInfoImage getHeaderImage() {
		if (brandingInfo == null) {
			return null;
		}
		return brandingInfo.getMasterImage() != null ? brandingInfo.getMasterImage() : brandingInfo.getImage();
	}

	/**
	 * The header image URL with its query, so callers append "&width=..&height=..".
	 */
	public String getHeaderImageUrl() {
		BrandInfoImage image = getHeaderImage();
		return image != null ? image.getImageURL() : null;
	}

	/**
	 * Same as getHeaderImageUrl.
	 */
	public String getHeaderUrl() {
		return getHeaderImageUrl();
	}

	public String getHeaderImageTimestamp() {
		BrandInfoImage image = getHeaderImage();
		return image != null ? image.getLastModifed() : null;
	}

	public int getAgentType() {
		return brandingInfo != null ? brandingInfo.getAgentType() : 0;
	}

	public String getBrandCode() {
		return brandingInfo != null ? brandingInfo.getBrandCode() : null;
	}

	/**
	 * Same as getBrandCode: the brand a lead or share is sent for.
	 */
	public String getId() {
		return getBrandCode();
	}

	public String getBrandId() {
		return brandingInfo != null ? brandingInfo.getBrandId() : null;
	}

	public String getBrandName() {
		return brandingInfo != null ? brandingInfo.getName() : null;
	}

	/**
	 * Same as getBrandName: the label saves are counted under.
	 */
	public String getSummary() {
		return getBrandName();
	}

	/**
	 * The name of the brand's contact, shown in the brand bar ahead of the brand name.
	 */
	public String getDisplayName() {
		ContactInfo contact = getContactInfo();
		return contact != null ? contact.getName() : null;
	}

	/**
	 * The brand as a lead parameter, in the form listings carry it ("leadBrand=CODE"); null when
	 * the brand has no code.
	 */
	public String getLeadParam() {
		String brandCode = getBrandCode();
		return brandCode != null ? "leadBrand=" + brandCode : null;
	}

	public String getEmail() {
		return brandingInfo != null ? brandingInfo.getEmail() : null;
	}

	public String getPhone() {
		return brandingInfo != null ? brandingInfo.getPhone() : null;
	}

	public ContactInfo getContactInfo() {
		return brandingInfo != null ? brandingInfo.getContactInfo() : null;
	}

	public ContactInfo getBrokerInfo() {
		return brandingInfo != null ? brandingInfo.getBrokerInfo() : null;
	}
}
