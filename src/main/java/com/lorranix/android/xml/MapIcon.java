package com.lorranix.android.xml;

/**
 * Marker image of a property on the map.
 */
public class MapIcon extends Image {

	private static final long serialVersionUID = 1L;
}
