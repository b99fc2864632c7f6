package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A button of a server dialog. type is UPDATE, BROWSER or WEB_VIEW; url is what it opens.
 */
@Root(strict = false)
public class ButtonAction implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "type", required = false)
	private String type;

	@Element(name = "url", required = false)
	private String url;

	@Element(name = "text", required = false)
	private String text;

	public String getText() {
		return text;
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}
}
