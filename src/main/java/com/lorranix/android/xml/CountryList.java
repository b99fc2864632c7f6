/*
 * Holds the countries read from repeated country elements, plus application, label and name
 * attributes, and finds a country by code or the one marked as default.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class CountryList implements Serializable {

	private static final long serialVersionUID = 2751263712516170814L;

	@Attribute(name = "application", required = false)
	private String applicationType;

	@ElementList(name = "country", inline = true, required = false)
	private List<Country> countryList;

	@Attribute(name = "label", required = false)
	private String label;

	@Attribute(name = "name", required = false)
	private String name;

	public String getApplicationType() {
		return applicationType;
	}

	/**
	 * Needs a code of at least two characters. The comparison uses the given code as receiver, so
	 * a country whose own code is null just fails to match, and the first case-insensitive match
	 * wins.
	 */
	public Country getCountryByCode(String code) {
		if (countryList == null)
			return null;
		if (code == null || code.length() < 2)
			return null;

		for (Country country : countryList) {
			if (code.equalsIgnoreCase(country.getCode()))
				return country;
		}

		return null;
	}

	public List<Country> getCountryList() {
		return countryList;
	}

	/**
	 * Gives the first country flagged as default, or null when none is flagged or no list was
	 * parsed.
	 */
	public Country getDefaultCountry() {
		if (countryList == null)
			return null;

		for (Country country : countryList) {
			if (country.isDefaultCountry()) {
				return country;
			}
		}

		return null;
	}

	public String getLabel() {
		return label;
	}

	public String getName() {
		return name;
	}

	public void setApplicationType(String applicationType) {
		this.applicationType = applicationType;
	}

	public void setCountryList(List<Country> countryList) {
		this.countryList = countryList;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setName(String name) {
		this.name = name;
	}
}
