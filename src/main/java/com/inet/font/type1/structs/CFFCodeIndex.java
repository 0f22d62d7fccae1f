/*
 * Builds a CFF INDEX in memory: each added entry goes into a data buffer and its end offset into
 * an offset buffer, and writeIndex emits the count, offset size, the leading offset 1, the offsets
 * and then the data.
 */
package com.inet.font.type1.structs;

import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;

import javax.annotation.Nonnull;

/**
 * <p>
 * Description: Represents the charstring index.
 * </p>
 */
public class CFFCodeIndex extends CFFIndex {

    private MemoryStream offsets = new MemoryStream();
    private MemoryStream data    = new MemoryStream();
    private int          count2;

    CFFCodeIndex( int headerstart, int length, CffDataReader input ) throws EOFException {
        super( headerstart, length, input );
    }

    void addEntry( @Nonnull MemoryStream entryData, int glypeSize ) {

        entryData.writeTo( data);

        // INDEX offsets are 1-based, so the end offset is the data size plus one; a first entry of
        // 10 bytes records 11.
        int o = data.size()+1;
        offsets.writeInt( o, getOffSize() );

        count2++;
    }

    void writeIndex( MemoryStream target ) {

        target.writeShort( count2 );
        // An empty INDEX is written as just its two-byte count, with no offSize or offset array.
        if(count2 == 0) {
            // no data
            return;
        }
        target.write( getOffSize() );
        // write offset of first byte
        target.writeInt( 1, getOffSize() );

        this.offsets.writeTo( target );
        this.data.writeTo( target );
    }

    int getEntryCount() {
        return count2;
    }
}
