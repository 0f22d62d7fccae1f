package com.inet.font.type1.structs;

import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;

/**
 * A CFF INDEX: a 2-byte count, an offSize byte, count+1 offsets of offSize bytes that start at 1,
 * then the item data.
 */
public class CFFIndex extends DataBlock {

    private int count;

    private int offSize;

    private int writePosition = -1;

    CFFIndex( int offset, int length, CffDataReader in ) throws EOFException
    {
        super( offset, length, in );
        readHeader();
    }

    /**
     * Get the size of the INDEX data structure.
     * 
     * @param offset position in the reader
     * @param in the reader
     * @return the size in bytes
     * @throws EOFException if read-operation over the end of the data detection
     */
    static int indexSize( int offset, CffDataReader in ) throws EOFException
    {
        int size = 2; // count = 2 bytes
        int pos = in.getPosition();
        in.seek( offset );
        int count = in.readUnsigned( 2 );
        if( count != 0 )
        {
            int offSize = in.readByte();
            // Jumps straight to the last offset entry, which marks the end of the data.
            in.skip( count * offSize );
            size += (count + 1) * offSize + in.readUnsigned( offSize );
        }
        in.seek( pos );
        return size;
    }

    int readCount() throws EOFException
    {
        CffDataReader in = getReader();
        int pos = in.getPosition();
        in.seek( getOffset() );
        int count = in.readUnsigned( 2 );
        in.seek( pos );
        return count;
    }

    void readHeader() throws EOFException
    {
        CffDataReader in = getReader();
        int pos = in.getPosition();
        in.seek( getOffset() );
        count = in.readUnsigned( 2 );
        if( count != 0 )
        {
            offSize = in.readByte();
        }
        in.seek( pos );
    }

    /**
     * Get the count field.
     * 
     * @return count
     */
    int getCount()
    {
        return count;
    }

    int getOffSize()
    {
        return offSize;
    }

    /**
     * Get the data at index.
     * 
     * @param index position to access.
     * @return the data range
     * @throws EOFException if read-operation over the end of the data detection
     */
    Span getItem( int index ) throws EOFException
    {
        Span result;
        CffDataReader in = getReader();
        int pos = in.getPosition();
        in.seek( getOffset() );
        int count = in.readUnsigned( 2 );
        if( count == 0 )
        {
            result = new Span( getOffset(), 0 );
        }
        else
        {
            int offsetSize = in.readByte();
            in.skip( offsetSize * index );
            int start = in.readUnsigned( offsetSize );
            int len = in.readUnsigned( offsetSize ) - start;
            // the offSize byte and the 1-based offsets cancel out
            result = new Span( getOffset() + /* count */2 + offsetSize * (count + 1) + start, len );
            in.seek( pos );
        }
        return result;
    }

    /**
     * Get data from memory instead of the reader.
     * 
     * @param index position to access
     * @param out the stream with the written index
     * @return the data range
     * @throws EOFException if read-operation over the end of the data detection
     */
    Span getItemFrom( int index, MemoryStream out ) throws EOFException
    {
        CffDataReader in = new CffDataReader( out.getBuffer() );
        in.seek( writePosition );
        int count = in.readUnsigned( 2 );
        if( count == 0 )
        {
            return new Span( writePosition, 0 );
        }
        int offsetSize = in.readByte();
        in.skip( offsetSize * index );
        int start = in.readUnsigned( offsetSize );
        int len = in.readUnsigned( offsetSize ) - start;
        return new Span( writePosition + /* count */2 + offsetSize * (count + 1)
                                 + start, len );
    }

    /**
     * Set the start write position in a freshly created OutputStream.
     * 
     * @param pos the start position
     */
    void setWritePosition( int pos )
    {
        if( writePosition != -1 )
        {
            throw new IllegalStateException( "the writing position can be set only once" );
        }
        writePosition = pos;
    }

    /**
     * Write the CffIndex at writer position.
     * 
     * @param v the item data
     * @param out the target stream
     */
    void writeTo( MemoryStream[] v, MemoryStream out )
    {
        out.writeShort( count );
        if( count == 0 )
        {
            return;
        }
        out.write( offSize );
        int offIndex = 1; // index is a 1-byte offset, so starting with 1 !!!
        out.writeInt( offIndex, offSize );
        for( MemoryStream stream : v )
        {
            offIndex += stream.size();
            out.writeInt( offIndex, offSize );
        }
        for( MemoryStream stream : v )
        {
            stream.writeTo( out );
        }
    }

    /**
     * Subclasses with a subroutine bias override this; plain indexes are accessed with the raw
     * index.
     */
    int getBias() throws EOFException
    {
        return 0;
    }

    @SuppressWarnings( "unused")
    boolean isSkipped( int id )
    {
        return false;
    }
}
