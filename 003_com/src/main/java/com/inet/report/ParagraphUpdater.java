package com.inet.report;

import java.util.ArrayList;

/**
 * Gives access to package local fields of elements and paragraphs.
 */
public class ParagraphUpdater {

    /**
     * Overwrites the element's layout cache, dropping any value cached before.
     */
    public static void setElementValue( Element element, Object elementValue ) {
        element.layoutCache = elementValue;
    }

    public static void clearParagraphLines( Paragraph para ) {
        para.setItemList( (ArrayList) null );
    }
}
