package com.lorranix.android.xml;

/**
 * The brand of the home screen, as the login reply's "brinfo" carries it.
 */
public class HomeBrandInfo extends BrandingInfo {

	private static final long serialVersionUID = 1L;
}
