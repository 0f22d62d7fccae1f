package com.inet.report.renderer.pdf.model;

import com.inet.font.FontUtils;
import com.inet.shared.utils.MemoryStream;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A simple dictionary without special processing.
 */
public class PdfDictionary extends DictionaryObject {

    /**
     * A HashMap, so entries are not written in insertion order.
     */
    private Map<String, Writable> entries = new HashMap<>();

    /**
     * Creates a new dictionary
     * 
     * @param document the document this should be hooked in
     * @param kind the ObjectId kind
     */
    protected PdfDictionary( PdfDocument document, ObjectKind kind ) {
        super( document, kind );
    }

    /**
     * @param key the key without leading / 
     * @return the object
     */
    public Writable getEntry( @Nonnull String key ) {
        return entries.get( key );
    }

    /**
     * Add an entry
     * @param key the key without leading /  
     * @param value add the value
     */
    public void putEntry( @Nonnull String key, @Nonnull Writable value ) {
        entries.put( key, value );
    }

    @Override
    protected void writeContent( MemoryStream ms ) {
        for( Map.Entry<String, Writable> entry : entries.entrySet() ) {
            // @Nonnull is not enforced, so null keys or values can be stored; they are skipped
            // here. Keys get a leading slash added, so they must not contain one.
            if( entry.getKey() == null || entry.getValue() == null ) {
                continue;
            }
            /*key*/
            ms.write( FontUtils.getBytes( "/" + entry.getKey() ) );
            ms.write( 32 );
            /*value*/
            entry.getValue().writeTo( ms );
            ms.write( 32 );
        }
    }

    @Override
    public void collectReferences( Set<PdfObject> collector ) {
        super.collectReferences( collector );
        // Only PdfObject values are reported as references; other Writables are written inline.
        for( Map.Entry<String, Writable> entry : entries.entrySet() ) {
            if( entry.getValue() instanceof PdfObject ) {
                collectReference( collector, (PdfObject)entry.getValue() );
            }
        }
    }

}
