/*
 * Reads the font names from a CFF name INDEX and writes a new name INDEX for a subset. writeNames
 * drops null or empty names, then emits the count, the offset size taken from the source index,
 * the offsets, and the name bytes.
 */
package com.inet.font.type1.structs;

import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;

public class CFFNameIndex extends CFFIndex {

    private String[] names;

    CFFNameIndex( int offset, int length, CffDataReader in ) throws EOFException
    {
        super( offset, length, in );
    }

    /**
     * Read the names.
     * 
     */
    void readNames() throws EOFException
    {
        CffDataReader in = getReader();
        in.seek( getOffset() );
        int count = in.readUnsigned( 2 );
        if( count != 0 )
        {
            names = new String[count];
            for( int i = 0; i < count; i++ )
            {
                Span range = getItem( i );
                in.seek( range.getStart() );
                byte[] data = new byte[range.getLength()];
                for( int j = 0; j < data.length; j++ )
                {
                    data[j] = in.readByte();
                }
                // The bytes are turned into text with the platform default charset.
                names[i] = new String( data );
            }
        }
    }

    void writeNames( String[] subSetNames, MemoryStream newData ) throws EOFException
    {
        int count = subSetNames.length;
        if( count > 0 )
        {
            for( int i = 0; i < subSetNames.length; i++ )
            {
                // Empty entries are set to null in the caller's array, so the offset and data
                // loops below skip them.
                if( subSetNames[i] == null || subSetNames[i].length() == 0 )
                {
                    subSetNames[i] = null;
                    count--;
                }
            }
        }
        newData.writeShort( count );
        if( count != 0 )
        {
            newData.write( getOffSize() );
            // Offsets are 1-based running ends; e.g. names {"A", "", "BC"} give count 2, offsets
            // 1, 2, 4 and data "ABC".
            int offIndex = 1; // index "1"
            newData.writeInt( offIndex, getOffSize() );
            for( int i = 0; i < subSetNames.length; i++ )
            {
                if( subSetNames[i] != null )
                {
                    offIndex += subSetNames[i].length();
                    newData.writeInt( offIndex, getOffSize() );
                }
            }
            for( int i = 0; i < subSetNames.length; i++ )
            {
                if( subSetNames[i] != null )
                {
                    newData.writeASCII( subSetNames[i] );
                }
            }
        }
    }
}
