package com.zenbetix.android.model;

/**
 * One row of the search results: a place (type -1, 1, 2, 6) or a program (type 4, 5).
 */
public class SearchResultItem {
    private final long id;
    private final int type;
    private final String name;

    public SearchResultItem(long id, int type, String name) {
        this.id = id;
        this.type = type;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
