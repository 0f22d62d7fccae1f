package com.inet.report.rowsource;

/**
 * This Error is used to break sorting and file operations.
 *
 */
public class RowSourceBrokenException extends RuntimeException {

    /**
     * Constructor.
     */
    public RowSourceBrokenException() {
    }

    /**
     * Constructor.
     *
     * @param txt message
     */
    public RowSourceBrokenException(String txt) {
        // The message text becomes the exception message, for example the row limit reported while
        // reading a result set.
        super(txt);
    }
}
