/*
 * Holds one page of agent search results read from XML with Simple; absent elements leave count
 * and totalCount at 0 and the list null.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One page of an agent search: count is the number on this page, totalCount the number found.
 */
@Root(strict = false)
public class AgentsList implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "count", required = false)
	private int count;

	@Element(name = "totalCount", required = false)
	private int totalCount;

	/**
	 * Inline: the "agent" entries are read directly from this element's children, with no wrapping
	 * list element.
	 */
	@ElementList(entry = "agent", inline = true, required = false)
	private List<Agent> list;

	public int getCount() {
		return count;
	}

	public List<Agent> getList() {
		return list;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setList(List<Agent> list) {
		this.list = list;
	}
}
