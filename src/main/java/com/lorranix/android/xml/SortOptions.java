package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The sort orders offered for a search, in the order to show them.
 */
@Root(strict = false)
public class SortOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	@ElementList(entry = "sortOption", inline = true, required = false)
	private List<SortOption> sortOptions;

	public List<SortOption> getSortOptions() {
		return sortOptions;
	}
}
