package com.inet.font.type1.structs;

import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;

/**
 * Font Dict entry out of the fd index.
 */
public class GlyphEntry extends CharStringBase implements SubrSource {

    /** specify the offSize is saved */
    private int offSize;
    /** the offset and length is the data of the charstring */
    private int glyphOffset;
    private int glyphLength;
    /** the offset to the charstring */
    private int outputOffset;
    /** the start of the content in the fd table */
    int startIndex;
    /** the end of the content in the fd table */
    int endIndex;
    /** the sub rutines that are used in this entry */
    CharStringsBlock charString;

    GlyphEntry( int startIndex, int size2, CffDataReader reader ) {
        super( startIndex, size2, reader );
    }

    /**
     * @return the charstring block of this entry, or null if there is none
     * @throws EOFException
     */
    CharStringsBlock getCharString() throws EOFException {
        if( charString == null ) {
            CffDataReader fileBuffer = this.getReader();
            int offset = this.getOffset();
            int end = offset + getLength();
            fileBuffer.seek( offset );
            int pos = offset;
            while( pos < end) {
                int op = readOp( end );
                pos = fileBuffer.getPosition();
                // Operator 18 is the Private entry: operand 0 is the size, operand 1 the offset.
                if( op == 18 ) {
                    glyphLength = (int)getValue( 0 );
                    // A zero-size Private dict leaves charString null.
                    if( glyphLength != 0 ) {
                        glyphOffset = (int)getValue( 1 );
                        charString = new CharStringsBlock( glyphOffset, glyphLength, fileBuffer );
                        charString.getSubrs();
                    }
                }
                // The stack is cleared after each operator so operands do not carry over.
                this.clearStack();
            }
        }
        return charString;
    }


    /**
     * writes the entry and reserves zero bytes for operator 18 with its operands
     * @param writer
     * @throws EOFException
     */
    void writeGlyph( MemoryStream writer ) throws EOFException {
        CffDataReader file = getReader();
        // Reserved operand size is chosen from the whole data size so any offset within it fits
        // later.
        offSize = CharStringEncoder.getValueSize(file.size());
        int tempOffset=-1;
        int op=-1;

        int offset = getOffset();
        int end = offset + getLength();
        file.seek( offset );
        int pos = offset;
        int glyphCount = 0;
        while( pos < end ) {
            tempOffset = pos;
            op = readOp( end );
            pos = file.getPosition();
            if( op == 18 ) {
                glyphLength = (int)getValue( 0 );
                if( glyphLength != 0 ) {
                    glyphOffset = (int)getValue( 1 );
                    // Reserves room for the Private operator and both operands at the fixed size,
                    // to be patched later.
                    glyphCount += CharStringEncoder.getOperatorSize( op ) + offSize * 2;
                }
            } else {
                // Entries other than Private are copied byte for byte from the source.
                writer.write( file.getBuffer(), tempOffset, pos - tempOffset );
            }
            this.clearStack();
        }


        // The reserved bytes are placed after all copied entries, at outputOffset.
        outputOffset = writer.size();
        for( int i = 0; i < glyphCount; i++ ) {
            writer.write( 0 );
        }
    }

    int getOutputOffset() {
        return outputOffset;
    }

    @Override
    public SubroutineIndex getSubrs() throws EOFException {
        if( charString != null ) {
            return charString.getSubrs();
        }
        return null;
    }

}
