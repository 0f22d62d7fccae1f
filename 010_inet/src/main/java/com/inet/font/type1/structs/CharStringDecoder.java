/*
 * Decodes CFF DICT or Type 2 charstring bytes. Operands are pushed on the shared OperandStack, and
 * the first operator byte ends the call. Callers such as CharStringBase.readOp therefore read one
 * operator with its operands per call and clear the stack between calls.
 */
package com.inet.font.type1.structs;

import java.io.EOFException;

/**
 * read only the content and store the operands in the table
 */
public class CharStringDecoder {

    private boolean type2Mode;
    private OperandStack operandStack;

    CharStringDecoder( OperandStack operandStack, boolean type2Mode ) {
        this.operandStack = operandStack;
        this.type2Mode = type2Mode;
    }

    /**
     * Returns the operator code, or -1 once the reader reaches end2. Two-byte escapes come back as
     * 1000 plus the second byte, so 12 30 gives 1030.
     */
    int readOperators( CffDataReader file, int end2 ) throws EOFException {
        CffDataReader file2 = file;
        for(;;) {
            if( file2.getPosition() >= end2 ) {
                return -1;
            }
            int num = file2.readByte() & 0xff;

            if( num == 30 && !type2Mode ) {
                double g = file2.readReal();

                operandStack.push( g );
                continue;
            }

            if( num == 28 ) {
                int g = ((file2.readByte() << 8) + (file2.readByte() & 0xff));

                operandStack.push( g );
                continue;
            }

            // In DICT mode, 29 introduces a 32-bit big-endian integer; in Type 2 mode it is an
            // operator and is returned.
            if( num == 29 ) {
                if( !type2Mode ) {
                    int g = ((file2.readByte() & 0xff) << 24) | ((file2.readByte() & 0xff) << 16) | ((file2.readByte() & 0xff) << 8) | (file2.readByte() & 0xff);
                    operandStack.push( g );
                    continue;
                }
                int g = 29;
                return g;
            }
            if( num == 0x0C ) {
                int g = 1000 + (file2.readByte() & 0xff);
                return g;
            }
            if( num < 0x20 ) {
                int g = num;
                return g;
            }
            // Single-byte operands: 139 decodes to 0, 32 to -107 and 246 to 107.
            if( num < 0xf7 ) {
                int g = num - 139;
                operandStack.push( g );
                continue;
            }
            // Two-byte positive operands: 247 0 gives 108, and 250 255 gives 3*256+255+108 = 1131.
            // The 251 to 254 branch mirrors this for -108 down to -1131.
            if( num < 0xfb ) {
                int g = ((num - 247) * 256) + (file2.readByte() & 0xff) + 108;
                operandStack.push( g );
                continue;
            }
            if( num < 0xff ) {
                int g = (-(num - 251) * 256) - (file2.readByte() & 0xff) - 108;
                operandStack.push( g );
                continue;
            }
            if( !type2Mode ) {
                continue;
            }
            if( !type2Mode ) {
                throw new RuntimeException( "Error code in dictionary: " + num );
            }
            // type2 Fixed 16.16 values.
            double g = ((((file2.readByte()) & 0xff) << 24) | ((file2.readByte() & 0xff) << 16) | ((file2.readByte() & 0xff) << 8) | (file2.readByte() & 0xff)) / 65536f;
            operandStack.push( g );
        }
    }
}
