/*
 * Stores app settings as string pairs read from a properties element and gives null-safe lookup of
 * one value by key. The constants are key strings whose values repeat their own names.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.Map;

import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class AppConfig implements Serializable {

	public static final String PENDING_LISTINGS_SALE_COLOR = "PENDING_LISTINGS_SALE_COLOR";
	public static final String SOLD_LISTINGS_SALE_COLOR = "SOLD_LISTINGS_SALE_COLOR";
	public static final String PENDING_LISTINGS_RENT_COLOR = "PENDING_LISTINGS_RENT_COLOR";
	public static final String ACTIVE_LISTINGS_RENT_COLOR = "ACTIVE_LISTINGS_RENT_COLOR";
	public static final String ACTIVE_LISTINGS_SALE_COLOR = "ACTIVE_LISTINGS_SALE_COLOR";

	public static final String ACTIVE_LISTINGS_RENT_TEXT_COLOR = "ACTIVE_LISTINGS_RENT_TEXT_COLOR";
	public static final String ACTIVE_LISTINGS_SALE_TEXT_COLOR = "ACTIVE_LISTINGS_SALE_TEXT_COLOR";
	public static final String PENDING_LISTINGS_RENT_TEXT_COLOR = "PENDING_LISTINGS_RENT_TEXT_COLOR";
	public static final String PENDING_LISTINGS_SALE_TEXT_COLOR = "PENDING_LISTINGS_SALE_TEXT_COLOR";
	public static final String SOLD_LISTINGS_SALE_TEXT_COLOR = "SOLD_LISTINGS_SALE_TEXT_COLOR";
	public static final String AGENT_OFFICE_LINK="AGENT_OFFICE_LINK";
	public static final String LEAD_FORM_TYPE="LEAD_FORM_TYPE";

	private static final long serialVersionUID = 1L;

	/**
	 * Each property entry carries its key in a "key" attribute and its value as the entry's text,
	 * so <property key="LEAD_FORM_TYPE">x</property> maps LEAD_FORM_TYPE to x.
	 */
	@ElementMap(entry = "property", key = "key", attribute = true, name = "properties", required = false)
	private Map<String, String> map;

	public Map<String, String> getMap() {
		return map;
	}

	/**
	 * Returns null when no map was parsed, when the key is absent, or when the key maps to null.
	 */
	public String getValue(final String key) {
		String value = null;
		if (map != null && map.containsKey(key)) {
			value = map.get(key);
		}
		return value;
	}

	public void setMap(Map<String, String> map) {
		this.map = map;
	}
}
