package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * An e-mail prepared by the server: recipients, subject and body, plus the sender details a lead
 * form is prefilled with and the tracking parameters it sends back.
 */
@Root(strict = false)
public class Email implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "to", required = false)
	private String to;

	@Element(name = "cc", required = false)
	private String cc;

	@Element(name = "subject", required = false)
	private String subject;

	@Element(name = "body", required = false)
	private String body;

	@Element(name = "name", required = false)
	private String name;

	@Element(name = "phone", required = false)
	private String phone;

	@Element(name = "replyTo", required = false)
	private String replyTo;

	/**
	 * A ready-made query fragment, e.g. "agentId=12&leadSource=app".
	 */
	@Element(name = "trackingParams", required = false)
	private String trackingParams;

	public String getBody() {
		return body;
	}

	public String getCc() {
		return cc;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public String getReplyTo() {
		return replyTo;
	}

	public String getSubject() {
		return subject;
	}

	public String getTo() {
		return to;
	}

	public String getTrackingParams() {
		return trackingParams;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
