package com.lorranix.android.xml;

/**
 * Header image of the brand ("image" and "masterImage" in brinfo).
 */
public class BrandInfoImage extends Image {

	private static final long serialVersionUID = 1L;
}
