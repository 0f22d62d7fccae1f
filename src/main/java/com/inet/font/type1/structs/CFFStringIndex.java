/*
 * Reads the custom strings of a CFF String INDEX and builds a fresh string table for output.
 * getString maps ids below the standard table size to the standard strings, and higher ids to the
 * strings read by readStrings, which must run first. getOrAddId hands out new ids after the
 * standard range in insertion order. writeStrings writes those strings as an INDEX in the same
 * order, so each id matches its position.
 */
package com.inet.font.type1.structs;

import com.inet.font.type1.FontSupport;
import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CFFStringIndex extends CFFIndex {

    private String[]            strings;

    /**
     * Output table mapping each string to its new id, kept in insertion order.
     */
    private Map<String, Integer> indexMap;

    CFFStringIndex( int offset, int length, CffDataReader in ) throws EOFException
    {
        super( offset, length, in );
    }

    /**
     * Read the strings.
     * 
     * @return the strings
     * @throws EOFException if read-operation over the end of the data detection
     */
    String[] readStrings() throws EOFException
    {
        CffDataReader in = getReader();
        int pos = in.getPosition();
        in.seek( getOffset() );
        int count = getReader().readUnsigned( 2 );
        strings = new String[count];
        for( int i = 0; i < count; i++ )
        {
            Span range = getItem( i );
            // Decodes the bytes with the platform default charset.
            strings[i] = new String( getReader().getData(), range.getStart(), range.getLength() );
        }
        in.seek( pos );
        return strings;
    }

    String getString( int id )
    {
        if( id < FontSupport.STD_STRINGS.length )
        {
            return FontSupport.STD_STRINGS[id];
        }
        // Custom ids follow the standard table; with N standard strings, id N + 2 reads
        // strings[2].
        id -= FontSupport.STD_STRINGS.length;
        return strings[id];
    }

    int getOrAddId( String string )
    {
        if( indexMap != null )
        {
            Integer index = indexMap.get( string );
            if( index != null )
            {
                return index.intValue();
            }
        }
        else
        {
            indexMap = new LinkedHashMap<String, Integer>();
        }
        // Every new string, standard or not, gets the next id; e.g. the first two strings added
        // get N and N + 1.
        int index = FontSupport.STD_STRINGS.length + indexMap.size();
        indexMap.put( string, Integer.valueOf( index ) );
        return index;
    }

    boolean isStandard( int id )
    {
        return (id < FontSupport.STD_STRINGS.length);
    }

    void writeStrings( MemoryStream newData )
    {
        // Requires at least one earlier getOrAddId call, since indexMap is created there.
        int count = indexMap.size();
        newData.writeShort( count );
        if( count != 0 )
        {
            newData.write( getOffSize() );

            MemoryStream data = new MemoryStream();
            Iterator<String> it = indexMap.keySet().iterator();
            int offIndex = 1; // index "1"
            newData.writeInt( offIndex, getOffSize() );
            while( it.hasNext() )
            {
                data.writeASCII( it.next() );
                // Offsets are 1-based running ends; e.g. "ab" then "c" give offsets 1, 3, 4.
                newData.writeInt( offIndex + data.size(), getOffSize() );
            }
            data.writeTo( newData );
        }
    }
}
