package com.inet.report.renderer.pdf.model.structure;

import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.report.renderer.pdf.model.PdfObject.ObjectKind;
import com.inet.report.renderer.pdf.model.PdfPage;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.List;

/**
 * Is an array of pdf elements of a page.
 * 
 */
public class PageStructArray extends PdfObject implements StructureKid
{
    /**
     * Elements whose marked content ids live on this page; the position in this list equals the
     * MCID written into the content stream.
     */
    private List<StructElement> kids = new ArrayList<StructElement>();

    private int index;

    /**
     * Creates a new object for a pdf document.
     * 
     * @param document The pdf document.
     * @param page The page, where the elements will be used.
     * @param index The index of the page array.
     */
    public PageStructArray( PdfDocument document , PdfPage page , int index )
    {
        super( document, ObjectKind.INDIRECT );
        this.index = index;
    }

    /**
     * Writes only references, so every kid must be an indirect object with an assigned reference.
     */
    @Override
    protected void writeArray( MemoryStream stream )
    {
        stream.write( '[' );
        for ( PdfObject obj : kids )
        {
            stream.write( obj.getReference() );
        }
        stream.write( ']' );
    }

    /**
     * @return number of elements in the array
     */
    public int size()
    {
        return kids.size();
    }

    /**
     * @param kid The element to add.
     */
    void add( StructElement kid )
    {
        kids.add( kid );
    }

    /**
     * @return page index in ParentTree, where this object needs to be placed
     */
    public int getIndex()
    {
        return index;
    }

    /**
     * As a parent tree value the array is written by reference, never inline.
     */
    @Override
    public void writeTo( MemoryStream stream )
    {
        stream.write( getReference() );
    }
}
