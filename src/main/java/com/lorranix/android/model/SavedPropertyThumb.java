/*
 * Data holder for one saved-property thumbnail: the title, index and URL are fixed at
 * construction, while the caption and thumbnail image are filled in later through setters and stay
 * null until then.
 */
package com.lorranix.android.model;

import com.lorranix.android.xml.SavedPropThumbImage;

public class SavedPropertyThumb {

    private String title;
    /**
     * The caller supplies this position, and it is not checked against any range.
     */
    private int index;
    private String url;
    private String caption;
    private SavedPropThumbImage thumbImage;

    public SavedPropertyThumb(String title, int index, String url) {
        this.title = title;
        this.index = index;
        this.url = url;
    }

    public SavedPropThumbImage getThumbImage() {
        return thumbImage;
    }

    public void setThumbImage(SavedPropThumbImage thumbImage) {
        this.thumbImage = thumbImage;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public int getIndex() {
        return index;
    }

    public String getCaption() {
        return caption;
    }
}
