package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A section of a property's detail page. type "display" is a titled section and "action" a
 * tappable row (actionItem); code names special sections, e.g. "PA" for pre-approval.
 * requiredaction "AUTHENTICATE" means the section opens only for a logged-in professional.
 */
@Root(strict = false)
public class Header implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "code", required = false)
	private String code;

	@Element(name = "type", required = false)
	private String type;

	@Element(name = "displayName", required = false)
	private String displayName;

	@Element(name = "requiredaction", required = false)
	private String requiredaction;

	@Element(name = "actionItem", required = false)
	private ActionItem actionItem;

	@ElementList(entry = "subHeader", inline = true, required = false)
	private List<SubHeader> subHeaders;

	/**
	 * Starts as the server sends it and then follows the user's taps.
	 */
	@Attribute(name = "expanded", required = false)
	private boolean expanded;

	public ActionItem getActionItem() {
		return actionItem;
	}

	public String getCode() {
		return code;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getRequiredaction() {
		return requiredaction;
	}

	public List<SubHeader> getSubHeaders() {
		return subHeaders;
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
