/*
 * Holds a block's title and its ContentData, both optional, so either getter may return null.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A titled block of content in a detail section.
 */
@Root(strict = false)
public class ContentHeader implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "displayName", required = false)
	private String displayName;

	/**
	 * The element is named "cdata", not a CDATA section; the block's displayStyle decides whether
	 * its rows or its lines are used.
	 */
	@Element(name = "cdata", required = false)
	private ContentData cdata;

	public ContentData getCdata() {
		return cdata;
	}

	public String getDisplayName() {
		return displayName;
	}
}
