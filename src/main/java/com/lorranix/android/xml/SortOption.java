package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A sort order offered for the results: label as shown, value as sent back in sortType, e.g.
 * PRICE_ASCENDING.
 */
@Root(strict = false)
public class SortOption implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "label", required = false)
	private String label;

	@Element(name = "value", required = false)
	private String value;

	/**
	 * True for the order the results came in.
	 */
	@Element(name = "currentSort", required = false)
	private boolean correntSort;

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}

	public boolean isCorrentSort() {
		return correntSort;
	}
}
