package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The "mainMenu" block of a login reply: the splash image and the root menu.
 */
@Root(strict = false)
public class MainMenu implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "loginSplashImage", required = false)
	private LoginSplashImage loginSplashImage;

	@Element(name = "menu", required = false)
	private Menu menu;

	/**
	 * Not read from XML. True until the home screen has handled this menu once.
	 */
	private boolean virgin = true;

	public LoginSplashImage getLoginSplashImage() {
		return loginSplashImage;
	}

	public Menu getMenu() {
		return menu;
	}

	public boolean isVirgin() {
		return virgin;
	}

	public void setVirgin(boolean virgin) {
		this.virgin = virgin;
	}
}
