package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A place in the search results holding one property or, for a building, several units.
 */
@Root(strict = false)
public class Location implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "propertyCount", required = false)
	private int propertyCount;

	public int getPropertyCount() {
		return propertyCount;
	}
}
