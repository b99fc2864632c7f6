package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Who to contact for a brand: the agent or office, with photo, and the lead form type to use.
 */
@Root(strict = false)
public class ContactInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "agentPhoto", required = false)
	private AgentPhoto agentPhoto;

	@Element(name = "companyName", required = false)
	private String companyName;

	@Element(name = "email", required = false)
	private String email;

	@Element(name = "leadFormType", required = false)
	private String leadFormType;

	/**
	 * When set, shown in the contact sheet in place of the agent's photo.
	 */
	@Element(name = "message", required = false)
	private String message;

	@Element(name = "name", required = false)
	private String name;

	@Element(name = "phone", required = false)
	private String phone;

	public AgentPhoto getAgentPhoto() {
		return agentPhoto;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getEmail() {
		return email;
	}

	public String getLeadFormType() {
		return leadFormType;
	}

	public String getMessage() {
		return message;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}
}
