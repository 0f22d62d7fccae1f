/*
 * Stands in for the PDF parser library the comparison reads PDFs with (outside code that is not
 * available); the real work is handed to Apache PDFBox.
 */
package com.inet.pdfview.control;

import com.inet.pdfview.PDFObject;

import java.awt.geom.Rectangle2D;

/**
 * The data of a form field widget on a page.
 */
public class ControlData {

    /** the state of a check box */
    public enum CBSTATE {
        /** checked */
        on,
        /** not checked */
        off,
        /** no state given */
        undefined
    }

    /**
     * The field flags (/Ff).
     */
    public static class FieldFlags {

        private final int raw;

        /**
         * @param raw the flag bits
         */
        public FieldFlags( int raw ) {
            this.raw = raw;
        }

        /**
         * @return the flag bits
         */
        public int getRaw() {
            return raw;
        }
    }

    private final PDFObject annot;

    private final String fieldType;

    private final Rectangle2D bounds;

    private final String fieldName;

    private final String fieldValue;

    private final int pageNumber;

    private final FieldFlags fieldFlags;

    private final CBSTATE state;

    /**
     * @param annot the widget annotation (merged with its field)
     * @param fieldType the field type: Tx, Ch, Btn or Sig
     * @param bounds the widget rectangle relative to the page box, y up
     * @param fieldName the full field name
     * @param fieldValue the value as text, may be null
     * @param pageNumber the page index
     * @param fieldFlags the field flags
     * @param state the check box state
     */
    public ControlData( PDFObject annot, String fieldType, Rectangle2D bounds, String fieldName, String fieldValue, int pageNumber, FieldFlags fieldFlags, CBSTATE state ) {
        this.annot = annot;
        this.fieldType = fieldType;
        this.bounds = bounds;
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
        this.pageNumber = pageNumber;
        this.fieldFlags = fieldFlags;
        this.state = state;
    }

    /** @return the widget annotation */
    public PDFObject getAnnot() {
        return annot;
    }

    /** @return the field type: Tx, Ch, Btn or Sig */
    public String getFieldType() {
        return fieldType;
    }

    /** @return the widget rectangle relative to the page box, y up */
    public Rectangle2D getBounds() {
        return bounds;
    }

    /** @return the full field name */
    public String getFieldName() {
        return fieldName;
    }

    /** @return the value as text, may be null */
    public String getFieldValue() {
        return fieldValue;
    }

    /** @return the page index */
    public int getPageNumber() {
        return pageNumber;
    }

    /** @return the field flags */
    public FieldFlags getFieldFlags() {
        return fieldFlags;
    }

    /** @return the check box state */
    public CBSTATE getState() {
        return state;
    }
}
