/*
 * Holds a single application-wide flag, fixed at true.
 */
package com.lorranix.android.resources;

public final class Settings {

    public final static Boolean enabled = true;
}
