package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One entry of a server menu. type (e.g. ADDRESS_SEARCH, WEB_VIEW, MENU_GROUP) decides what a tap
 * does; an item with a submenu opens that menu instead.
 */
@Root(strict = false)
public class MenuItem implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "name", required = false)
	private String name;

	@Element(name = "type", required = false)
	private String menuType;

	/**
	 * Application type the item searches, e.g. FOR_SALE; also sent as the tracked lead.
	 */
	@Element(name = "dataType", required = false)
	private String dataType;

	/**
	 * Raw query fragment added to the requests the item starts, e.g. "favType=S".
	 */
	@Element(name = "parameters", required = false)
	private String parameters;

	@Element(name = "webView", required = false)
	private String webView;

	/**
	 * True when the item needs a logged-in session.
	 */
	@Element(name = "authenticate", required = false)
	private boolean authenticate;

	/**
	 * Segment codes of the menus the item shows in, matched with contains (see Menu).
	 */
	@Element(name = "segment", required = false)
	private String segment;

	@Element(name = "icon", required = false)
	private IconImage icon;

	@Element(name = "image", required = false)
	private MenuImage image;

	@Element(name = "menu", required = false)
	private Menu menu;

	@Element(name = "refineSettings", required = false)
	private RefineSettings refineSettings;

	public String getDataType() {
		return dataType;
	}

	public IconImage getIcon() {
		return icon;
	}

	public MenuImage getImage() {
		return image;
	}

	public Menu getMenu() {
		return menu;
	}

	public String getMenuType() {
		return menuType;
	}

	public String getName() {
		return name;
	}

	public String getParameters() {
		return parameters;
	}

	public RefineSettings getRefineSettings() {
		return refineSettings;
	}

	public String getSegment() {
		return segment;
	}

	public String getWebView() {
		return webView;
	}

	public boolean isAuthenticate() {
		return authenticate;
	}

	public void setMenu(Menu menu) {
		this.menu = menu;
	}
}
