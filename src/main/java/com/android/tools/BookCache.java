/*
 * Plain holder of one EPUB's parsed structure. Public fields hold the metadata and cover names,
 * and the spine and table-of-contents lists start empty. The resource list stays null until
 * setResources is called.
 */
package com.android.tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-book structure cache of an EPUB (metadata, resources, spine and table of contents) that
 * ReaderDataStore keeps in "<key>_cache.json".
 */
public class BookCache {
    public String iBookName;
    public String iAuthor;
    public String iType;
    public String iDesc;
    public String iMetaCover;
    public String iHtmlCover;
    public List<BookResource> iSpineArray = new ArrayList<>();
    public List<BookResource> iTocArray = new ArrayList<>();
    private BookResourceList resources;

    public BookResourceList getResources() {
        return resources;
    }

    public void setResources(BookResourceList resources) {
        this.resources = resources;
    }
}
