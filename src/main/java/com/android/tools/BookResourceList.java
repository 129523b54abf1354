/*
 * Keeps BookResources in insertion order. getList returns the backing list itself, so edits made
 * through it change this list.
 */
package com.android.tools;

import java.util.ArrayList;
import java.util.List;

/**
 * The resources of an EPUB in the order they were added.
 */
public class BookResourceList {
    private final List<BookResource> list = new ArrayList<BookResource>();

    public BookResourceList() {
    }

    public void add(BookResource resource) {
        list.add(resource);
    }

    public List<BookResource> getList() {
        return list;
    }
}
