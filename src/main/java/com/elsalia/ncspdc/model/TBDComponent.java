package com.elsalia.ncspdc.model;

/**
 * One home-page button: the label, the category or screen id it opens, and its position.
 */
public class TBDComponent {

    private String name;
    private String id;
    private int index;

    public TBDComponent(String name, String id, int index) {
        this.name = name;
        this.id = id;
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
