package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Root;

/**
 * The "comparableProperties" block of a property. The comparable sales themselves are fetched
 * separately (GetCompsForProperty).
 */
@Root(strict = false)
public class CompareProp implements Serializable {

	private static final long serialVersionUID = 1L;
}
