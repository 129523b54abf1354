package com.android.tools;

import com.mellevia.reader.data.model.BookByIdModel;

import java.io.Serializable;
import java.util.List;

/**
 * Detail List of book data response model
 *
 */
public class BookDetailList implements Serializable {

    /**
     * Returns the held list, possibly null; callers check null and empty.
     */
    public List<BookByIdModel> getDetail() {
        return detail;
    }

    private List<BookByIdModel> detail;
}
