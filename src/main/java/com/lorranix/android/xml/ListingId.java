/*
 * Binds a label/value pair from two optional child elements; both are plain strings, so the value
 * keeps its text exactly as sent, letters and leading zeros included.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The listing number as shown, e.g. label "MLS#" and value "2148890".
 */
@Root(strict = false)
public class ListingId implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "label", required = false)
	private String label;

	@Element(name = "value", required = false)
	private String value;

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}
}
