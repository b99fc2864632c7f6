/*
 * Holds the title attribute plus the lists of refine options and countries read from XML, and
 * looks up one country by its code.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Refine options and countries for agents and offices, parsed from XML.
 */
@Root(strict = false)
public class AgentOfficeRefines implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Unlike inline lists, these lists are read from a wrapping element.
	 */
	@ElementList(required = false)
	private List<RefineOptions> refineOptionsList;

	@Attribute(name = "title", required = false)
	private String title;

	@ElementList(required = false)
	private List<Country> countryList;

	/**
	 * Returns null for a code shorter than two characters or for a missing or empty list.
	 * Otherwise it gives the first country whose code matches ignoring case, so "us" finds "US",
	 * or null when none matches.
	 */
	public Country getCountryByCode(String code) {
		if (code == null || code.length() < 2 || countryList == null
				|| countryList.size() < 1) {
			return null;
		}

		for (Country country : countryList) {
			if (country.getCode().equalsIgnoreCase(code)) {
				return country;
			}
		}

		return null;
	}

	public List<Country> getCountryList() {
		return countryList;
	}

	public List<RefineOptions> getRefineOptionsList() {
		return refineOptionsList;
	}

	public String getTitle() {
		return title;
	}

	public void setCountryList(List<Country> countryList) {
		this.countryList = countryList;
	}

	public void setRefineOptionsList(List<RefineOptions> refineOptionsList) {
		this.refineOptionsList = refineOptionsList;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
