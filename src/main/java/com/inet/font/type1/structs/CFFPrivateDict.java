/*
 * Reads a CFF private dict and its local Subrs INDEX, and rewrites the dict for a new font in one
 * of two ways. Both write and writeAt copy every operator except Subrs (19) unchanged. write then
 * appends zero bytes as room for the Subrs entry and records dictStart, dictEnd and dictSize in
 * the output. writeAt instead appends the encoded Subrs operator with an offset given by the
 * caller. The Subrs operand is relative to the start of this dict, so it is added to getOffset()
 * to get the input position, and the INDEX size is measured from the data found there.
 */
package com.inet.font.type1.structs;

import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;

public class CFFPrivateDict extends CFFDict {

    private CFFSubroutinesIndex subrsIndex;

    /** defined by subrs offset operator */
    int                         subrsOffset;

    /** defined by subrs offset operator */
    int                         subrsLength;

    @SuppressWarnings( "unused")
    private int                 offSize;

    /** end of written dict in the new stream */
    int                         dictEnd;
    /**
     * Output position where write started copying this dict.
     */
    int                         dictStart;
    /**
     * Length of the copied operators only, without the reserved Subrs bytes.
     */
    int                         dictSize;

    CFFPrivateDict( int offset, int length, CffDataReader in )
    {
        super( offset, length, in );
    }

    CFFSubroutinesIndex getSubrs() throws EOFException
    {
        // The index is built once; when the dict has no Subrs operator this returns null and scans
        // again on the next call.
        if( subrsIndex == null )
        {
            int from = getOffset();
            CffDataReader in = getReader();
            int to = from + getLength();
            in.seek( from );
            while( in.getPosition() < to )
            {
                int cmd = decodeData( to );
                switch( cmd )
                {
                    case 19 : // Subrs
                        // For example, a dict at 500 with operand 40 puts the Subrs index at 540.
                        int offset = (int)getDouble( 0 ) + from;
                        subrsLength = CFFIndex.indexSize( offset, in );
                        subrsIndex = new CFFSubroutinesIndex( offset, subrsLength, in );
                        clearStack();
                        break;
                    default :
                        break;
                }
                clearStack();
            }
        }
        return subrsIndex;
    }

    /**
     * Write the dict data at writer position.
     * 
     * @param newData the target stream
     * @throws EOFException if read-operation over the end of the data detection
     */
    void write( MemoryStream newData ) throws EOFException
    {
        CffDataReader in = getReader();
        // The reserved operand size is derived from the total input length, with the same formula
        // as in CFFFontDict.write.
        offSize = CFFDataWriter.getNumberSize( in.getLength() );
        int from = getOffset();
        int to = from + getLength();
        in.seek( from );
        int lastPoint = from;
        dictStart = newData.size();
        int privateSize = 0;
        while( lastPoint < to )
        {
            int startPoint = lastPoint;
            int cmd = decodeData( to );
            lastPoint = in.getPosition();
            switch( cmd )
            {
                case 19 : // subrs dict
                    subrsOffset = (int)getDouble( 0 ) + getOffset();
                    subrsLength = CFFIndex.indexSize( subrsOffset, in );
                    // Creating the index here lets getSubrs return it later without a second scan.
                    if( subrsIndex == null )
                    {
                        subrsIndex = new CFFSubroutinesIndex( subrsOffset, subrsLength, in );
                    }
                    // Leaves room for the operator and one operand of offSize bytes; the original
                    // operand bytes are not copied.
                    privateSize += CFFDataWriter.getOperatorLength( cmd ) + offSize;
                    break;
                default :
                    newData.write( in.getData(), startPoint, lastPoint - startPoint );
                    break;
            }
            clearStack();
        }
        // dictEnd is the first reserved byte, so the copied part and the Subrs room can be told
        // apart.
        dictEnd = newData.size();
        dictSize = dictEnd - dictStart;
        for( int i = 0; i < privateSize; i++ )
        { // reserve additional space
            newData.write( 0 );
        }
    }

    /**
     * Write the dict data and append the Subrs operator with the given offset.
     * 
     * @param newData the target stream
     * @param dataOffset the offset of the Subrs data
     * @throws EOFException if read-operation over the end of the data detection
     */
    void writeAt( MemoryStream newData, int dataOffset ) throws EOFException
    {
        CffDataReader in = getReader();
        offSize = CFFDataWriter.getNumberSize( in.getLength() );
        int from = getOffset();
        int to = from + getLength();
        in.seek( from );
        int lastPoint = from;
        // pos marks where this dict starts in the output, so newSize below counts only this dict.
        int pos = newData.size();
        int privateSize = 0;
        while( lastPoint < to )
        {
            int startPoint = lastPoint;
            int cmd = decodeData( to );
            lastPoint = in.getPosition();
            switch( cmd )
            {
                case 19 : // subrs dict
                    subrsOffset = (int)getDouble( 0 ) + getOffset();
                    subrsLength = CFFIndex.indexSize( subrsOffset, in );
                    if( subrsIndex == null )
                    {
                        subrsIndex = new CFFSubroutinesIndex( subrsOffset, subrsLength, in );
                    }
                    privateSize += CFFDataWriter.getOperatorLength( cmd ) + offSize;
                    break;
                default :
                    newData.write( in.getData(), startPoint, lastPoint - startPoint );
                    break;
            }
            clearStack();
        }
        // Nothing is appended when the source dict has no Subrs operator.
        if( privateSize != 0 )
        {
            // newSize is the copied bytes plus the room for the Subrs entry; e.g. 20 copied bytes
            // and a privateSize of 6 give 26.
            int newSize = newData.size() + privateSize - pos;
            newData.write( CFFDataWriter.encodeCommand( 19, dataOffset, newSize ) );
        }
    }
}
