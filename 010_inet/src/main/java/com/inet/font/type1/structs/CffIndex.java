package com.inet.font.type1.structs;

import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;

import javax.annotation.Nonnull;

/**
 * basic CFF-Index  data structure, including a header, an array
 * of offsets and an array of objects that can be of variable size.
 * Each index will contain a number of objects that will be referred to them by their array order
 */
public class CffIndex extends IndexBlock {

    private MemoryStream offsets;
    private MemoryStream data;
    private int count2;

    /**
     * store General index entries
     */
    CffIndex( int offset, int size, CffDataReader reader ) throws EOFException {
        super( offset, size, reader );
        this.offsets=new MemoryStream();
        this.data=new MemoryStream();
    }

    /**
     * The count argument is unused; count2 counts the calls.
     */
    void addEntry( @Nonnull MemoryStream stream , int count){

        stream.writeTo( data );

        // CFF offsets are 1-based, so each end offset is the data size plus 1. Example: a first
        // 5-byte entry stores offset 6.
        int off = data.size()+1;
        offsets.writeInt( off, offSize );

        count2++;
    }

    void writeIndex(MemoryStream writer){
        writer.writeShort( count2 );
        // An empty index is just the zero count, with no offSize or offsets.
        if( count2 ==0) {
            return;
        }
        writer.write( offSize );
        // The leading offset 1 marks the start of the first entry.
        writer.writeInt( 1, offSize );
        offsets.writeTo( writer );
        data.writeTo( writer );
    }

    int getCount2() {
        return count2;
    }
}
