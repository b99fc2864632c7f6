package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The listing service's notice that goes with a reply: HTML text and the service's logo.
 */
@Root(strict = false)
public class Disclaimer implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "text", required = false)
	private String text;

	@Element(name = "logo", required = false)
	private Image logo;

	public Image getLogo() {
		return logo;
	}

	public String getText() {
		return text;
	}
}
