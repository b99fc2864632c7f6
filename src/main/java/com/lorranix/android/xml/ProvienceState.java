/*
 * Binds a provinceState element whose code and name come from attributes and whose city children
 * form an inline list.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A province or state with its cities.
 */
@Root(strict = false)
public class ProvienceState implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * ProvinceStateList.getProvienceByCode compares against this code ignoring case, so a lookup
	 * for "tx" finds the entry with code "TX".
	 */
	@Attribute(name = "code", required = false)
	private String code;

	@Attribute(name = "name", required = false)
	private String name;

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
}
