package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The provinces or states of a country. name is the search parameter the chosen code is sent
 * under, e.g. "state"; label is what the picker calls them, e.g. "State".
 */
@Root(strict = false)
public class ProvinceStateList implements Serializable {

	private static final long serialVersionUID = 1L;

	@Attribute(name = "label", required = false)
	private String label;

	@Attribute(name = "name", required = false)
	private String name;

	@ElementList(entry = "provinceState", inline = true, required = false)
	private List<ProvienceState> provienceList;

	public String getLabel() {
		return label;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the first province whose code matches, ignoring case, or null for a null code or no
	 * match.
	 */
	public ProvienceState getProvienceByCode(String code) {
		if (provienceList == null || code == null)
			return null;

		for (ProvienceState provience : provienceList) {
			if (code.equalsIgnoreCase(provience.getCode()))
				return provience;
		}

		return null;
	}

	public List<ProvienceState> getProvienceList() {
		return provienceList;
	}
}
