/*
 * Holds one boolean flag: finishArray stores it and finishStream returns it, so finishStream
 * reports false until finishArray has been called.
 */
package com.inet.report;

public class BooleanPropertyDefaults extends PdfObject {

    private boolean enabled;

    BooleanPropertyDefaults(PdfDocument doc, int id, int type, PdfObject parent, boolean isArray, int start) {
        super(doc, id, type, parent, isArray, start);
    }

    void finishArray(boolean enable) {
        enabled = enable;
    }

    boolean finishStream() {
        return enabled;
    }
}
