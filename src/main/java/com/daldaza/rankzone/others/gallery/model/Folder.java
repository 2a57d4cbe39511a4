package com.daldaza.rankzone.others.gallery.model;

import java.util.ArrayList;

/**
 * A media store bucket and the pictures found in it.
 */
public class Folder {

    private String folderName;
    private ArrayList<Image> images = new ArrayList<>();

    public Folder(String folderName) {
        this.folderName = folderName;
    }

    public String getFolderName() {
        return folderName;
    }

    /**
     * The folder's own list, filled in place by the scanner.
     */
    public ArrayList<Image> getImages() {
        return images;
    }
}
