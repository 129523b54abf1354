/*
 * Mutable description of one EPUB resource. pos and href are fixed at construction, encoding and
 * title stay null until set, and the public spine and table-of-contents index lists start empty
 * for callers to fill.
 */
package com.android.tools;

import java.util.ArrayList;
import java.util.List;

/**
 * One resource of an EPUB: its position and href, the spine and table-of-contents slots it fills,
 * and its title when it is a table-of-contents entry.
 */
public class BookResource {
    public boolean iParentTitle;
    public int iTocLevel;
    /**
     * Integer spine slots this resource fills; being a list, it can hold several.
     */
    public List<Integer> iSpineArray = new ArrayList<Integer>();
    public List<Integer> iTocArray = new ArrayList<Integer>();
    private final long pos;
    private final String href;
    private String encoding;
    private String title;

    public BookResource(long pos, String href) {
        this.pos = pos;
        this.href = href;
    }

    public long getPos() {
        return pos;
    }

    public String getHref() {
        return href;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
