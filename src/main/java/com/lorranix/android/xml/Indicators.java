/*
 * Collects a listing's indicator children in document order, each decoded as an Indicator.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The badges of a listing ("indicators").
 */
@Root(strict = false)
public class Indicators implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The list is null, not empty, when the block has no indicator child.
	 */
	@ElementList(entry = "indicator", inline = true, required = false)
	private List<Indicator> indicators;

	public List<Indicator> getIndicators() {
		return indicators;
	}
}
