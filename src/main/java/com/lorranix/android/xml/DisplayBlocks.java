/*
 * Wraps the displayblock children of one element in a list, kept in document order.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Label/value rows shown for a listing ("displayblocks").
 */
@Root(strict = false)
public class DisplayBlocks implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Inline means there is no wrapper element; the list is null rather than empty when no
	 * displayblock appears.
	 */
	@ElementList(entry = "displayblock", inline = true, required = false)
	private List<DisplayBlock> displayBlocks;

	public List<DisplayBlock> getDisplayBlocks() {
		return displayBlocks;
	}
}
