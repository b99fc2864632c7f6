package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The "error" block of a reply. statusCode "02001" means the session was lost and "03002" that
 * the professional session expired.
 */
@Root(strict = false)
public class Error implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "errorMessage", required = false)
	private String errorMessage;

	@Element(name = "statusCode", required = false)
	private String statusCode;

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}
}
