/*
 * Holds one picture's media store id, display name, file path and selected flag, all set by the
 * constructor; only the path has a getter.
 */
package com.daldaza.rankzone.others.gallery.model;

/**
 * One picture of the device's media store.
 */
public class Image {

    private long id;
    private String name;
    private String path;
    private boolean selected;

    public Image(long id, String name, String path, boolean selected) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.selected = selected;
    }

    public String getPath() {
        return path;
    }
}
