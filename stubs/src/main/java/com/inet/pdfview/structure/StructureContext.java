/*
 * Stands in for the PDF parser library the comparison reads PDFs with (outside code that is not
 * available); the real work is handed to Apache PDFBox.
 */
package com.inet.pdfview.structure;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

/**
 * A structure element that marked content belongs to. There is one context per structure element
 * of a document, so equal elements give the same object; artifacts get a synthetic context.
 */
public class StructureContext {

    private final COSDictionary element;

    private final StructureType type;

    private final StructureContext parent;

    private final int semanticOrder;

    private final boolean synthetic;

    /**
     * @param element the structure element dictionary, null for a synthetic context
     * @param type the (role mapped) type
     * @param parent the parent context or null
     * @param semanticOrder the position of the element in the structure tree (depth first)
     * @param synthetic true for content that is no part of the structure tree (artifacts)
     */
    public StructureContext( COSDictionary element, StructureType type, StructureContext parent, int semanticOrder, boolean synthetic ) {
        this.element = element;
        this.type = type;
        this.parent = parent;
        this.semanticOrder = semanticOrder;
        this.synthetic = synthetic;
    }

    /**
     * @return the type
     */
    public StructureType getType() {
        return type;
    }

    /**
     * @return the parent context or null at the top
     */
    public StructureContext getParent() {
        return parent;
    }

    /**
     * @return the position in the structure tree
     */
    public int getSemanticOrder() {
        return semanticOrder;
    }

    /**
     * @return true for content that is no part of the structure tree
     */
    public boolean isSynthetic() {
        return synthetic;
    }

    /**
     * @return the language (/Lang) of the element or of its nearest parent, or null
     */
    public String getLanguage() {
        for( StructureContext c = this; c != null; c = c.parent ) {
            if( c.element != null && c.element.getString( COSName.LANG ) != null ) {
                return c.element.getString( COSName.LANG );
            }
        }
        return null;
    }

    /**
     * @return the replacement text (/ActualText) or null
     */
    public String getActualText() {
        return element == null ? null : element.getString( COSName.ACTUAL_TEXT );
    }

    /**
     * @return the alternate description (/Alt) or null
     */
    public String getAlt() {
        return element == null ? null : element.getString( COSName.ALT );
    }

    /**
     * @return the layout attributes of the element
     */
    public StructureLayoutAttributes getEffectiveLayoutAttributes() {
        return new StructureLayoutAttributes( element );
    }

    /**
     * @return the table attributes of the element
     */
    public StructureTableAttributes getEffectiveTableAttributes() {
        return new StructureTableAttributes( element );
    }
}
