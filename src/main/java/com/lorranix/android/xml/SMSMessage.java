package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Text of an SMS the server prepared for contacting the agent.
 */
@Root(strict = false)
public class SMSMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "body", required = false)
	private String body;

	public String getBody() {
		return body;
	}
}
