package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A page for the in-app web view, e.g. the wiki page of a location.
 */
@Root(strict = false)
public class WebView implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "url", required = false)
	private String url;

	public String getURL() {
		return url;
	}
}
