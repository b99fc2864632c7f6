package com.lorranix.android.model;

import org.w3c.dom.Document;

/**
 * Holds the last error-free document a DataProvider fetched.
 */
public class DocumentStore {

    private Document document;

    public void store(Document document) {
        this.document = document;
    }
}
