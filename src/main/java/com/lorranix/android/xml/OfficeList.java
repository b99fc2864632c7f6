/*
 * Binds one page of office results: two counts and the inline office entries, which the setters
 * let callers replace after parsing.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One page of an office search: count is the number on this page, totalCount the number found.
 */
@Root(strict = false)
public class OfficeList implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both counts are primitive ints, so a missing count or totalCount reads as 0 rather than
	 * null.
	 */
	@Element(name = "count", required = false)
	private int count;

	@Element(name = "totalCount", required = false)
	private int totalCount;

	@ElementList(entry = "office", inline = true, required = false)
	private List<Office> officeList;

	public int getCount() {
		return count;
	}

	public List<Office> getOfficeList() {
		return officeList;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * Replacing the list leaves count unchanged, so call setCount as well to keep the two in step.
	 */
	public void setOfficeList(List<Office> officeList) {
		this.officeList = officeList;
	}
}
