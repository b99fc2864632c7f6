package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Credit for the listing: the listing office or agent, and the broker's logo.
 */
@Root(strict = false)
public class Courtesy implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "listerName", required = false)
	private String listerName;

	@Element(name = "logo", required = false)
	private Image logo;

	public String getListerName() {
		return listerName;
	}

	public Image getLogo() {
		return logo;
	}
}
