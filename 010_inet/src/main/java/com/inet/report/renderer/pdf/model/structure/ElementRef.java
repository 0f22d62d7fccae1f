/*
 * Pairs a structure element with its slot in the ParentTree, and writes the element's reference as
 * that slot's value.
 */
package com.inet.report.renderer.pdf.model.structure;

import com.inet.shared.utils.MemoryStream;

/**
 * A reference to a pdf element
 */
public class ElementRef implements StructureKid
{

    private StructElement element;

    /**
     * Position of this entry in the ParentTree's kid list; the builder hands it to the annotation
     * or field as its StructParent key.
     */
    private int index;

    ElementRef( StructElement element , int index )
    {
        this.index = index;
        this.element = element;
    }

    @Override
    public void writeTo( MemoryStream stream )
    {
        stream.write( element.getReference() );
    }

    public int getIndex()
    {
        return index;
    }
}
