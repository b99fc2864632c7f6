package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A tappable row of a detail page. type WEBVIEW, WEBVIEW_NO_HEADER or BROWSER opens actionvalue
 * as a page, PHONE dials it. The three display texts fill the pre-approval block.
 */
@Root(strict = false)
public class ActionItem implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "type", required = false)
	private String type;

	@Element(name = "actionvalue", required = false)
	private String actionvalue;

	@Element(name = "displaytext", required = false)
	private String displaytext;

	@Element(name = "displaytext2", required = false)
	private String displaytext2;

	@Element(name = "displaytext3", required = false)
	private String displaytext3;

	@Element(name = "image", required = false)
	private Image image;

	public String getActionvalue() {
		return actionvalue;
	}

	public String getDisplaytext() {
		return displaytext;
	}

	public String getDisplaytext2() {
		return displaytext2;
	}

	public String getDisplaytext3() {
		return displaytext3;
	}

	public Image getImage() {
		return image;
	}

	public String getType() {
		return type;
	}
}
