package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One account of an "authenticate" block: a professional (agent) account or not, and whether it
 * is logged in.
 */
@Root(strict = false)
public class AuthenticationAction implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "authenticated", required = false)
	private boolean authenticated;

	@Element(name = "professional", required = false)
	private boolean professional;

	public boolean isAuthenticated() {
		return authenticated;
	}

	public boolean isProfessional() {
		return professional;
	}
}
