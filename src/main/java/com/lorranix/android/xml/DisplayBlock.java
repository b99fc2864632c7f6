package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One row of a listing's display blocks; an icon, when given, is shown in place of the label.
 */
@Root(strict = false)
public class DisplayBlock implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "label", required = false)
	private String label;

	@Element(name = "value", required = false)
	private String value;

	@Element(name = "icon", required = false)
	private Image icon;

	public Image getIcon() {
		return icon;
	}

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}
}
