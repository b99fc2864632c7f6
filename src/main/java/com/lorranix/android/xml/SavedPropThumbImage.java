package com.lorranix.android.xml;

/**
 * Thumbnail of a saved property.
 */
public class SavedPropThumbImage extends Image {

	private static final long serialVersionUID = 1L;
}
