/*
 * Collects ParentTree entries and writes them as a /Nums array, where each entry's key is its
 * position in the list. Page arrays and single element references share one index sequence, so
 * every key taken from kids.size() is distinct. getArrayForPage hands out the same page array
 * until resetArray clears it, and the builder clears it at each new page.
 */
package com.inet.report.renderer.pdf.model.structure;

import com.inet.report.renderer.pdf.model.DictionaryObject;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObject.ObjectKind;
import com.inet.report.renderer.pdf.model.PdfPage;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.List;

public class ParentTree extends DictionaryObject
{
    private List<StructureKid> kids = new ArrayList<StructureKid>();

    private PageStructArray currentArray;

    public ParentTree( PdfDocument document )
    {
        super( document, ObjectKind.INDIRECT_FOOT );
    }

    @Override
    protected void writeContent( MemoryStream stream )
    {
        stream.writeASCII( "/Nums[" );
        // i counts the pairs written on the current output line, so keys 0 to 3 share a line and
        // key 4 starts a new one.
        int i = 0;
        for ( int j = 0; j < kids.size(); j++ )
        {
            if ( i == 4 )
            {
                i = 0;
                stream.write( (byte)'\n' );
            }
            stream.write( (byte)' ' );
            stream.writeIntAsString( j );
            stream.write( (byte)' ' );
            StructureKid pdfWritable = kids.get( j );
            pdfWritable.writeTo( stream );
            i++;
        }
        stream.write( (byte)']' );
    }

    public PageStructArray getArrayForPage( PdfPage page )
    {
        if ( currentArray == null )
        {
            // The new array's key is the current list size, which is exactly the index it is
            // written under in /Nums.
            currentArray = new PageStructArray( getDocument(), page, kids.size() );
            kids.add( currentArray );

            page.setStructParents( currentArray.getIndex() );
        }
        return currentArray;
    }

    public ElementRef addElementRef( StructElement element )
    {
        ElementRef ref = new ElementRef( element, kids.size() );
        kids.add( ref );
        return ref;
    }

    public void resetArray()
    {
        currentArray = null;
    }
}
