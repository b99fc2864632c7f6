package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Root "response" element of every reply of the action server. Each child is optional, so a reply
 * carries only the blocks its action fills; unknown elements are skipped.
 */
@Root(name = "response", strict = false)
public class Response implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "mainMenu", required = false)
	private MainMenu mainMenu;

	@Element(name = "brinfo", required = false)
	private HomeBrandInfo brinfo;

	@Element(name = "authenticate", required = false)
	private Authenticate authenticate;

	@Element(name = "appConfig", required = false)
	private AppConfig appConfig;

	@Element(name = "error", required = false)
	private Error error;

	@Element(name = "guid", required = false)
	private String guid;

	@Element(name = "address", required = false)
	private Address addr;

	@Element(name = "addresses", required = false)
	private Addresses addresses;

	/**
	 * Plain text, e.g. the terms of use after Register or "Successful" after TrackLead.
	 */
	@Element(name = "message", required = false)
	private String message;

	@Element(name = "email", required = false)
	private Email email;

	@Element(name = "share", required = false)
	private Share share;

	@Element(name = "smsMessage", required = false)
	private SMSMessage smsMessage;

	@Element(name = "dialog", required = false)
	private ActionDialog dialog;

	@Element(name = "refineSettings", required = false)
	private RefineSettings refineSettings;

	@Element(name = "offices", required = false)
	private OfficeList offices;

	@Element(name = "agents", required = false)
	private AgentsList agents;

	/** The office and agent search form (OfficeAgentRefine.action). */
	@Element(name = "agentOfficeRefines", required = false)
	private AgentOfficeRefines agentOfficeRefines;

	@Element(name = "webView", required = false)
	private WebView webView;

	@Element(name = "saveddata", required = false)
	private SavedData saveddata;

	/**
	 * The pro login's ticket-granting ticket and service ticket (kept in the prefs "tgt"/"st").
	 */
	@Element(name = "tgt", required = false)
	private String tgt;

	@Element(name = "st", required = false)
	private String st;

	/**
	 * Not read from XML: the application type the request was made for.
	 */
	private String dataType;

	public Address getAddr() {
		return addr;
	}

	public Addresses getAddresses() {
		return addresses;
	}

	public AgentsList getAgents() {
		return agents;
	}

	public AgentOfficeRefines getAgentOfficeRefines() {
		return agentOfficeRefines;
	}

	public AppConfig getAppConfig() {
		return appConfig;
	}

	public Authenticate getAuthenticate() {
		return authenticate;
	}

	public HomeBrandInfo getBrinfo() {
		return brinfo;
	}

	public ActionDialog getDialog() {
		return dialog;
	}

	public Email getEmail() {
		return email;
	}

	public Error getError() {
		return error;
	}

	public String getGuid() {
		return guid;
	}

	public MainMenu getMainMenu() {
		return mainMenu;
	}

	public String getMessage() {
		return message;
	}

	public OfficeList getOffices() {
		return offices;
	}

	public RefineSettings getRefineSettings() {
		return refineSettings;
	}

	public SavedData getSaveddata() {
		return saveddata;
	}

	public String getTgt() {
		return tgt;
	}

	public String getSt() {
		return st;
	}

	public Share getShare() {
		return share;
	}

	public SMSMessage getSmsMessage() {
		return smsMessage;
	}

	public WebView getWebView() {
		return webView;
	}

	public void setAuthenticate(Authenticate authenticate) {
		this.authenticate = authenticate;
	}

	public void setBrinfo(HomeBrandInfo brinfo) {
		this.brinfo = brinfo;
	}

	public void setError(Error error) {
		this.error = error;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public void setMainMenu(MainMenu mainMenu) {
		this.mainMenu = mainMenu;
	}
}
