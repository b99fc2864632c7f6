package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A part of a detail section. type "action" is a tappable row (actionItem); otherwise it holds
 * content headers under an optional display name.
 */
@Root(strict = false)
public class SubHeader implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "type", required = false)
	private String type;

	@Element(name = "displayName", required = false)
	private String displayName;

	@Element(name = "actionItem", required = false)
	private ActionItem actionItem;

	@ElementList(entry = "contentHeader", inline = true, required = false)
	private List<ContentHeader> contentHeader;

	/**
	 * Starts as the server sends it and then follows the user's taps.
	 */
	@Attribute(name = "expanded", required = false)
	private boolean expanded;

	public ActionItem getActionItem() {
		return actionItem;
	}

	public List<ContentHeader> getContentHeader() {
		return contentHeader;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getType() {
		return type;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
}
