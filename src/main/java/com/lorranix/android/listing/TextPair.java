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

    public String getText() {
        return text;
    }

    public StringBuilder getBuffer() {
        return buffer;
    }
}
