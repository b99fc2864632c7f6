/*
 * Reads the XML "authenticate" block into a session flag and the list of accounts, each account
 * taken from an "authenticationAction" element placed directly inside the block.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The "authenticate" block: whether the session is logged in, and one entry per account.
 */
@Root(strict = false)
public class Authenticate implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * An absent element leaves this false, so a missing flag reads as not logged in.
	 */
	@Element(name = "authenticated", required = false)
	private boolean authenticated;

	/**
	 * Stays null when the block has no entries.
	 */
	@ElementList(entry = "authenticationAction", inline = true, required = false)
	private List<AuthenticationAction> authenticationActionList;

	public List<AuthenticationAction> getAuthenticationActionList() {
		return authenticationActionList;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}
}
