package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The refine (filter) form: one "refineOptions" entry per filter and one "countryList" per
 * application type, both directly under this element.
 */
@Root(strict = false)
public class RefineSettings implements Serializable {

	private static final long serialVersionUID = 1L;

	@Attribute(name = "title", required = false)
	private String title;

	@ElementList(entry = "refineOptions", inline = true, required = false)
	private List<RefineOptions> refineOptions;

	@ElementList(entry = "countryList", inline = true, required = false)
	private List<CountryList> countryList;

	public List<CountryList> getCountryList() {
		return countryList;
	}

	/**
	 * Returns the first filter whose name matches, ignoring case, or null.
	 */
	public RefineOptions getRefineOption(String name) {
		if (refineOptions == null)
			return null;

		for (RefineOptions options : refineOptions) {
			if (name.equalsIgnoreCase(options.getName()))
				return options;
		}

		return null;
	}

	public List<RefineOptions> getRefineOptions() {
		return refineOptions;
	}

	public String getTitle() {
		return title;
	}
}
