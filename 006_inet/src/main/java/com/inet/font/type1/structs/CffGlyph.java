/*
 * Reads and rewrites one entry of a CFF font DICT array with the char string decoder.
 * getPrivateDict scans the operators for Private (operator 18, operands size and offset) and
 * lazily builds the PrivateDict that getPrivateSubrs uses for local subroutines. writeGlyph copies
 * every operator with its operands except Private, then appends zero bytes as room for a Private
 * entry and records where that room begins.
 */
package com.inet.font.type1.structs;

import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;

/**
 * Represents a glyph inside of a Cff font program. Build upon {@link Block}, contains a few additional infos and metadata.
 */
public class CffGlyph extends CharStringBase implements SubrSource
{
    /**
     * Byte count of one encoded offset operand, derived from the total data size.
     */
    private int offSize;

    private int privateSize;

    private int privateOffset;

    /**
     * Output position where the reserved Private space starts, as returned by getStreamEnd.
     */
    private int streamOffset;

    int spareStart;

    int spareEnd;

    PrivateDict privateDict;

    CffGlyph(int beginOfBuffer, int length, DataBuffer2 data) 
    {
        super(beginOfBuffer, length, data);
    }

    /**
     * Read basic info to the glyph. Varaibles proccesed are: <br>
     * - privateDict, privateSize, privateOffset
     *
     * @return the privateDict
     * @throws EOFException 
     */
    PrivateDict getPrivateDict() throws EOFException 
    {
        // The result is cached, but if there is no Private operator or its size is 0, the field
        // stays null and every call rescans the block.
        if (privateDict == null ) {
            DataBuffer2 data = getData();
            int dataOffset = getOffset();
            int lastPos = dataOffset + getLength();
            data.seek(dataOffset);

            int pos = dataOffset;
            for (;;) {
                if (pos >= lastPos) {
                    break;
                }
                int operator = decodeTo( lastPos);
                pos = data.getPosition();

                switch (operator) {
                    case 18:
                        // Operand 0 is the size and operand 1 is the offset, matching the order in
                        // which the DICT stores them.
                        privateSize = (int)getOperand(0);
                        if (privateSize != 0) {
                            privateOffset = (int) getOperand(1);
                            if (privateOffset < 0 || privateSize < 0 || (long)privateOffset + privateSize > data.size()) {
                                throw new EOFException("Invalid private dict range: offset " + privateOffset + ", size " + privateSize);
                            }
                            privateDict = new PrivateDict(privateOffset, privateSize, data);
                            privateDict.getPrivateDict();
                        }
                        break;
                    default:
                }

                // Operands are cleared after each operator so they do not leak into the next
                // operator's operands.
                clearOperands();
            }
        }
        return privateDict;
    }


    /** copy all data up to the end position to the buffer and reserve space for the private operator at the end. */
    void writeGlyph( MemoryStream writeBuffer ) throws EOFException 
    {
        DataBuffer2 data = getData();
        // For example, data of 5000 bytes needs number format 4 (3 bytes), so each of the two
        // offsets reserves 3 bytes.
        offSize = CharStringEncoder.encodedSize(data.size());
        int dataOffset = getOffset();
        int lastPos = dataOffset + getLength();
        data.seek(dataOffset);
        int pos = dataOffset;
        int fillLength = 0;
        for (;;) {
            if (pos >= lastPos) {
                break;
            }

            // Marks the start of the operands, so the copied span covers the operands and their
            // operator together.
            int operandOffset = pos;
            int operator = decodeTo( lastPos);
            pos = data.getPosition();

            switch (operator) {
                case 18:
                    privateSize = (int)getOperand(0);
                    if (privateSize != 0) {
                        privateOffset = (int) getOperand(1);

                        // space for the private operator with its two offsets
                        fillLength += CharStringEncoder.operatorSize(operator) + offSize*2;
                    }
                    break;

                default:
                    writeBuffer.write(data.getBuffer(), operandOffset, pos - operandOffset);
            }

            clearOperands();
        }
        streamOffset = writeBuffer.size();
        for (int i = 0; i < fillLength; i++) {
            writeBuffer.write(0);
        }
    }

    int getStreamEnd() {
        return streamOffset;
    }

    @Override
    public LocalSubrIndex getPrivateSubrs() throws EOFException
    {
        if( privateDict != null )
        {
            return privateDict.getPrivateDict();
        }
        return null;
    }
}
