package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Text and link the server prepared for sharing by text, Facebook or Twitter.
 */
@Root(strict = false)
public class Share implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "message", required = false)
	private String message;

	@Element(name = "url", required = false)
	private String url;

	public String getMessage() {
		return message;
	}

	public String getUrl() {
		return url;
	}
}
