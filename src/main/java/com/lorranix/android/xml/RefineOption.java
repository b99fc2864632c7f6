package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One choice of a filter: the key sent to the server and the text shown for it.
 */
@Root(strict = false)
public class RefineOption implements Serializable {

	private static final long serialVersionUID = 1L;

	@Attribute(name = "selected", required = false)
	private boolean selected;

	@Element(name = "key", required = false)
	private String value;

	@Element(name = "value", required = false)
	private String displayValue;

	public String getDisplayValue() {
		return displayValue;
	}

	public String getValue() {
		return value;
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * The text shown for the option: list adapters show their items' toString().
	 */
	@Override
	public String toString() {
		return displayValue;
	}
}
