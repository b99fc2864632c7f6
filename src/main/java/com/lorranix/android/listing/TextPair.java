package com.lorranix.android.listing;

/**
 * Holds the builder reference passed in, so edits to it show through getBuffer.
 */
public class TextPair {

    private String text;
    private StringBuilder buffer;

    public TextPair() {
    }

    public TextPair(String text, StringBuilder buffer) {
        this.text = text;
        this.buffer = buffer;
    }

    /**
     * The text is the reply's Content-Type header.
     */
    public String getContentType() {
        return text;
    }

    public StringBuilder getBuffer() {
        return buffer;
    }

    /**
     * The reply body; the same builder as getBuffer.
     */
    public StringBuilder getBody() {
        return buffer;
    }
}
