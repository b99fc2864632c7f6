/*
 * Binds a country element whose code, name and default flag come from attributes, and whose places
 * come either from a nested provinceStateList or from city children placed directly inside it.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A country of the search form. It lists either provinces/states, each with its cities, or
 * its cities directly.
 */
@Root(strict = false)
public class Country implements Serializable {

	private static final long serialVersionUID = 1L;

	@Attribute(name = "code", required = false)
	private String code;

	@Attribute(name = "name", required = false)
	private String name;

	/**
	 * This is a primitive, so when the attribute is absent it stays false and a country counts as
	 * default only when the reply says so.
	 */
	@Attribute(name = "default", required = false)
	private boolean defaultCountry;

	@Element(name = "provinceStateList", required = false)
	private ProvinceStateList provinceStateList;

	/**
	 * The city elements sit directly under country with no wrapper; the list is null when none
	 * appear.
	 */
	@ElementList(entry = "city", inline = true, required = false)
	private List<String> cityList;

	public List<String> getCityList() {
		return cityList;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public ProvinceStateList getProvinceStateList() {
		return provinceStateList;
	}

	public boolean isDefaultCountry() {
		return defaultCountry;
	}
}
