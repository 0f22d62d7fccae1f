/*
 * Parses a CFF font dict to find its Private operator (18), whose first operand is the private
 * dict length and second its offset, and builds the private dict with its local Subrs from those
 * values. write copies every other operator unchanged and leaves a zero-filled gap at the end for
 * the Private entry. It records the position of that gap so the caller can patch in the new length
 * and offset once they are known. getSubrsIndex returns data only after getPrivateDict has found a
 * non-empty private dict.
 */
package com.inet.font.type1.structs;

import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;

public class CFFFontDict extends CFFDict implements CFFSubrsIndexHolder {

    private int                offSize;

    private int                privateOffset;

    private int                privateLength;

    private int                dataOffset;

    int                        topOffset;

    int                        topLength;

    CFFPrivateDict             privateDict;

    CFFFontDict( int offset, int length, CffDataReader in )
    {
        super( offset, length, in );
    }

    CFFPrivateDict getPrivateDict() throws EOFException
    {
        // The result is cached, but if the dict has no operator 18 or its length is 0, privateDict
        // stays null and every call scans the dict again.
        if( privateDict == null )
        {
            CffDataReader in = getReader();
            int from = getOffset();
            int to = from + getLength();
            in.seek( from );
            int lastPoint = from;
            while( lastPoint < to )
            {
                int cmd = decodeData( to );
                lastPoint = in.getPosition();
                if( cmd == 18 )
                {
                    privateLength = (int)getDouble( 0 );
                    if( privateLength != 0 )
                    {
                        privateOffset = (int)getDouble( 1 );
                        privateDict = new CFFPrivateDict( privateOffset, privateLength, in );
                        // Loading the Subrs here lets getSubrsIndex return them without reading
                        // the private dict again.
                        privateDict.getSubrs();
                    }
                }
                clearStack();
            }
        }
        return privateDict;
    }

    /**
     * Write the dict data at writer position.
     * 
     * @param out the stream to write to
     * @throws EOFException if read-operation over the end of the data detection
     */
    void write( MemoryStream out ) throws EOFException
    {
        CffDataReader in = getReader();
        // The reserved numbers use a fixed byte size derived from the total input length.
        offSize = CFFDataWriter.getNumberSize( in.getLength() );
        int from = getOffset();
        int to = from + getLength();
        in.seek( from );
        int lastPoint = from;
        int privateSize = 0;
        while( lastPoint < to )
        {
            int reset = lastPoint;
            int cmd = decodeData( to );
            lastPoint = in.getPosition();
            if( cmd == 18 )
            {
                privateLength = (int)getDouble( 0 );
                if( privateLength != 0 )
                {
                    privateOffset = (int)getDouble( 1 );
                    // Reserves room for the operator plus two operands of offSize bytes each; e.g.
                    // with an operator length of 1 and offSize 5 that is 1 + 10 = 11 bytes.
                    privateSize += CFFDataWriter.getOperatorLength( cmd ) + offSize * 2;
                }
            }
            else
            {
                // Every other operator is copied byte for byte with its operands, from the
                // position before decoding to the position after it.
                out.write( in.getData(), reset, lastPoint - reset );
            }
            clearStack();
        }
        // The gap starts after all copied operators, so the Private entry ends up last in the
        // written dict.
        dataOffset = out.size();
        for( int i = 0; i < privateSize; i++ )
        {
            out.write( 0 );
        }
    }

    /**
     * Get the position in the stream where the offset-pair must be written at the end of the writing process.
     * 
     * @return position
     */
    int getDataOffset()
    {
        return dataOffset;
    }

    @Override
    public CFFSubroutinesIndex getSubrsIndex() throws EOFException
    {
        if( privateDict != null )
        {
            return privateDict.getSubrs();
        }
        return null;
    }
}
