package com.nortedex.f22share.model;

/**
 * The object representing an element with its ID and thumbnail path
 */
public class Element {
    private int elementID;
    private String pathToThumbnail;

    public int getElementID() {
        return elementID;
    }

    public void setElementID(int elementID) {
        this.elementID = elementID;
    }

    public String getPathToThumbnail() {
        return pathToThumbnail;
    }

    public void setPathToThumbnail(String pathToThumbnail) {
        this.pathToThumbnail = pathToThumbnail;
    }
}
