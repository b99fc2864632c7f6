package com.lorranix.android.xml;

import java.io.Serializable;

/**
 * A message waiting to be shown to the user.
 */
public class Message implements Serializable {

	private static final long serialVersionUID = 1L;
}
