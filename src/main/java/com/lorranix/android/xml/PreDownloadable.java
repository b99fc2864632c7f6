package com.lorranix.android.xml;

/**
 * Marks an image whose bitmap is wanted as soon as its URL is known.
 */
public interface PreDownloadable {
}
