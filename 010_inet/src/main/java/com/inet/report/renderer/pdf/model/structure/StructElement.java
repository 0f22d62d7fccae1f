/*
 * A structure tree node that keeps an ordered list of kids and writes them as the /K entry of its
 * dictionary. Passing a parent to the constructor adds the node to that parent's kids at once, so
 * the order in which nodes are created is the order of kids. Kids can be elements, marked-content
 * ids or object references.
 */
package com.inet.report.renderer.pdf.model.structure;

import com.inet.report.renderer.pdf.model.DictionaryObject;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObject.ObjectKind;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class StructElement extends DictionaryObject implements PdfWritable
{
    private List<PdfWritable> kids = new ArrayList<PdfWritable>();

    private StructElement parent;

    private String text;

    StructElement( @Nonnull PdfDocument document , @Nullable StructElement parent , ObjectKind kind )
    {
        super( document, kind );
        this.parent = parent;
        if ( parent != null )
        {
            parent.addKid( this );
        }
    }

    void setText( String text )
    {
        this.text = text;
    }

    @Nullable
    String getText()
    {
        return text;
    }

    @Override
    protected void writeContent( MemoryStream stream )
    {
        // With no kids, /K is left out. A single kid is written bare. Two or more kids are wrapped
        // in brackets, each kid writing its own form in between.
        int size = kids.size();
        if ( size != 0 )
        {
            stream.writeASCII( "/K " );
            if ( size != 1 )
            {
                stream.write( '[' );
            }

            for ( PdfWritable kid : kids )
            {
                kid.writeTo( stream );
            }

            if ( size != 1 )
            {
                stream.write( ']' );
            }
        }
    }

    @Nullable
    public StructElement getParent()
    {
        return parent;
    }

    public void addKid( PdfWritable kid )
    {
        kids.add( kid );
    }

    /**
     * Writes only the indirect reference, which is how a parent lists this element among its kids.
     */
    public void writeTo( MemoryStream stream )
    {
        stream.write( getReference() );
    }

}
