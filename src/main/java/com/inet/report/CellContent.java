package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.report.util.MemoryStream;

import java.io.Serializable;

/**
 * A CellContent object represent a logical element of a report's section as table.
 * It can contain a nested logical element of a report's section or other content(a text or bytes)
 * inside its stream.
 * 
 */
class CellContent implements Serializable {

    /**
     * Fixed so serialized instances stay readable while the field layout is unchanged.
     */
    private static final long serialVersionUID = -4262697539209835711L;

    // bit range of an aggregated section background
    static final int SEC_BG_RANG = 0x8000;

    // bit range of a sub report background
    static final int SUB_BG_RANG = 0x4000;

    // bit range of an aggregated section background in SUB section
    static final int SEC_IN_SUB_BG_RANG = 0x2000;

    // bit range of a box
    static final int BOX_RANG = 0x800;

    // bit range of box inside the table
    static final int BOX_IN_CT_RANG = 0x200;

    // bit range of line inside the table
    static final int LINE_IN_CT_RANG = 0x100;

    // bit range of text
    static final int TEXT_RANG = 0x80;

    // all bit ranges of a cell
    static final int[] CELL_RANGS= { SEC_BG_RANG, SUB_BG_RANG, SEC_IN_SUB_BG_RANG, BOX_RANG, BOX_IN_CT_RANG, LINE_IN_CT_RANG, TEXT_RANG };

    // next element behind current.
    private CellContent next;

    // inner byte stream which contains content of the element
    private MemoryStream contentStream;

    // level of inner logical element
    private int objLevel;

    // current row where this element is located
    private int currRow;

    // text which will be shown to the user
    private String value;

    // type of section
    private int sectionType;

    // number of current Section content
    private int idInSec;

    // all elements which are located in the section (CellContent[])
    private ObjectList elems;

    // link to report's section
    private Section sec;

    // indicator of empty root CellContent
    private boolean emptyRoot;

    /**
     * Sets next element which is located on the same level as current element.
     */
    void setNext( CellContent next ) {
        // Builds a singly linked chain of siblings on the same level; null ends the chain.
        this.next = next;
    }

    /**
     * Gets next element which is located on the same level as current element.
     */
    CellContent getNext() {
        return next;
    }

    /**
     * Sets an inner byte stream which contains content of current element.
     */
    void setContentStream( MemoryStream ms ) {
        contentStream = ms;
    }

    /**
     * Gets inner byte stream which contains content of current element.
     */
    MemoryStream getContentStream() {
        return contentStream;
    }

    /**
     * Sets level of current element.
     */
    void setObjLevel( int objLevel ) {
        this.objLevel = objLevel;
    }

    /**
     * Gets level of current element.
     */
    int getObjLevel() {
        return objLevel;
    }

    /**
     * Sets row number.
     */
    void setCurrRow( int cr ) {
        currRow = cr;
    }

    /**
     * Gets row number.
     */
    int getCurrRow() {
        return currRow;
    }

    /**
     * Sets field value which should be shown.
     */
    void setValue( String str ) {
        value = str;
    }

    /**
     * Gets field value which should be shown.
     */
    String getValue() {
        return value;
    }

    /**
     * Sets type of section object belongs to.
     */
    void setSectionType( int sectionType ) {
        this.sectionType = sectionType;
    }

    /**
     * Gets type of section object belongs to.
     */
    int getSectionType() {
        return sectionType;
    }

    /**
     * Sets section id.
     */
    void setIdInSec( int id ) {
        idInSec = id;
    }

    /**
     * Gets section id.
     */
    int getIdInSec() {
        return idInSec;
    }

    /**
     * Sets all CellContents located in this section.
     */
    void setElems( ObjectList elems ) {
        // The list is stored by reference, so later changes by the caller are seen here.
        this.elems = elems;
    }

    /**
     * Gets all CellContents located in this section
     */
    ObjectList getElems() {
        return elems;
    }

    /**
     * Sets section object.
     */
    void setSec( Section sec ) {
        this.sec = sec;
    }

    /**
     * Gets section object.
     */
    Section getSec() {
        return sec;
    }

    /**
     * Sets emptyRoot status.
     */
    void setEmptyRoot( boolean emptyRoot ) {
        // Only stored here; nothing in this class derives it from the other fields.
        this.emptyRoot = emptyRoot;
    }

    /**
     * Indicates if current CellContent is empty root or not.
     */
    boolean isEmptyRoot() {
        return emptyRoot;
    }

    /**
     * Pads the value with spaces or truncates it to the given length.
     */
    void adjustFieldWidth( int length ) {
        // A null value counts as length 0, so it is padded to all spaces; with length 0 a null
        // value stays null.
        int valLength = value != null ? value.length() : 0;
        // Afterwards the value is exactly length characters, e.g. "abc" with length 5 gives "abc
        // " and with length 2 gives "ab".
        if( length > valLength ) {
            StringBuilder sb = null;

            if( value != null ) {
                sb = new StringBuilder( value );
            } else {
                sb = new StringBuilder();
            }

            // Appends length - valLength spaces; the builder already holds the original text, so
            // the result is left aligned.
            for( int i = 0; i < length - valLength; i++ ) {
                sb.append( ' ' );
            }
            value = sb.toString();
        } else if( length < valLength ) {
            value = value.substring( 0, length );
        }
    }
}
