package com.inet.report.renderer.pdf.model;

import com.inet.font.FontUtils;
import com.inet.shared.utils.MemoryStream;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Represent image, fonts or expressions resources to the document.
 */
public class ResourceDictionary extends PdfContentObject
{

    /**
     * A HashMap, so entries are written in no fixed order. A second putEntry with the same name
     * replaces the first.
     */
    private Map<String, PdfWritable> entries = new HashMap<>();

    /**
     * @param document not null
     * @param objectType {@link ObjectType}
     */
    protected ResourceDictionary( PdfDocument document, ObjectType objectType )
    {
        super( document, objectType );
    }

    /**
     * get entry object by name
     * @param name
     * @return the entry or null
     */
    public PdfWritable getEntry( @Nonnull String name )
    {
        return entries.get( name );
    }

    /**
     * Add a new {@link PdfWritable} into this resources dictionary
     * @param name not null
     * @param entry not null , PdfReference or pseudo objects
     */
    public void putEntry( @Nonnull String name, @Nonnull PdfWritable entry )
    {
        entries.put( name, entry );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeEntries( MemoryStream sb )
    {
        for( Map.Entry<String, PdfWritable> e : entries.entrySet() )
        {
            // Null keys or values are skipped, so no entry is written for them.
            if( e.getKey() == null || e.getValue() == null )
            {
                continue;
            }
            sb.write( FontUtils.getBytes( "/" + e.getKey() ) ); //$NON-NLS-1$

            sb.write( ' ' );

            e.getValue().writeTo( sb );

            // The trailing space separates this value from the next /Name.
            sb.write( ' ' );
        }
    }

    @Override
    public void collectReferences( Set<PdfAnnotationKind> resourceList )
    {
        super.collectReferences( resourceList );
        for( Map.Entry<String, PdfWritable> entry : entries.entrySet() )
        {
            // Only entries that are PdfAnnotationKind objects are collected. Other PdfWritable
            // values are not.
            if( entry.getValue() instanceof PdfAnnotationKind )
            {
                collectReference( resourceList, (PdfAnnotationKind)entry.getValue() );
            }
        }
    }

}
