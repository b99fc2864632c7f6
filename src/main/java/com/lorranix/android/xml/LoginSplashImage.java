package com.lorranix.android.xml;

/**
 * Splash image shown while the app logs in ("loginSplashImage" in mainMenu).
 */
public class LoginSplashImage extends Image {

	private static final long serialVersionUID = 1L;
}
