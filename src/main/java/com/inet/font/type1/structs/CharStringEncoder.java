/*
 * Encodes integers and charstring commands in the CFF operand format. getEncodingType sorts a
 * value into one of five encodings, and operandSizes gives their byte counts. writeNumber appends
 * a single value to a MemoryStream. encodeCommand builds a fixed-size byte array of operands
 * followed by the operator, so callers can reserve a known number of bytes in advance.
 */
package com.inet.font.type1.structs;

import com.inet.logging.LogManager;
import com.inet.shared.utils.MemoryStream;

/**
 * This class is used to encode the values to bytes like the writer for CFF files
 */
public class CharStringEncoder {

    /** save the length of the operand based on the type. the first number start with value 1. */
    static private final int[] operandSizes = { 1, 2, 2, 3, 5 };

    /**
     * Examples: 0 becomes 139, 108 becomes 247 0, 1131 becomes 250 255, -1131 becomes 254 255 and
     * 2000 becomes 28 7 208. Values beyond 16 bits use 29 followed by four big-endian bytes.
     */
    static void writeNumber( int value, MemoryStream outBytes ) {
        switch( getEncodingType( value ) ) {
            case 1:
                outBytes.write( value + 0x8b );
                break;
            case 2: {
                int b0 = ((value - 108) / 256) + 0xf7;
                int b1 = (value - 108) % 256;
                outBytes.write( b0 );
                outBytes.write( b1 );
                break;
            }
            case 3: {
                int b0 = (-(value + 108) / 256) +251;
                int b1 = -(value + 108) % 256;
                outBytes.write( b0 );
                outBytes.write( b1 );
                break;
            }
            case 4: {
                int key = 28;
                int short1 = (value >> 8) & 0xff;
                int short2 = value & 0xff;
                outBytes.write( key );
                outBytes.write( short1 );
                outBytes.write( short2 );
                break;
            }
            case 5: {
                int key = 0x1d;
                int short1 = (value >> 24) & 0xff;
                int short2 = (value >> 16) & 0xff;
                int short3 = (value >> 8) & 0xff;
                int short4 = value & 0xff;
                outBytes.write( key );
                outBytes.write( short1 );
                outBytes.write( short2 );
                outBytes.write( short3 );
                outBytes.write( short4 );
                break;
            }
            default:
                break;
        }
    }

    /**
     * choose the length for the value.
     * @param value
     * @return
     */
    static int getEncodingType( int value ) {
        int size;
        // Ranges: -107..107 is type 1, 108..1131 type 2 and -1131..-108 type 3. The rest of the
        // signed 16-bit range is type 4, and everything else is type 5.
        if( value > -108 && value < 108 ) {
            size = 1;
        } else if( value > 107 & value < 1132 ) {
            size = 2;
        } else if( value > -1132 && value < -107 ) {
            size = 3;
        } else if( value > -32769 && value < 32768 ) {
            size = 4;
        } else {
            size = 5;
        }
        return size;
    }

    /**
     * return the value for the encoding type
     * @param encoding
     * @return
     */
    static int getTypeSize( int encoding ) {

        // encoding is 1-based, so type 4 maps to operandSizes[3] = 3 bytes: the prefix 28 plus two
        // bytes.
        return operandSizes[encoding - 1];
    }

    /**
     * return the size of the value in bytes
     * @param i
     * @return
     */
    static int getValueSize( int i ) {
        // Gives the byte count needed to write i; for example, 500 needs 2 bytes and 40000 needs
        // 5.
        int type1 = getEncodingType( i );
        return operandSizes[type1 - 1];
    }

    /**
     * return the size of the operator in bytes
     * @param op
     * @return
     */
    static int getOperatorSize( int op ) {
        // Only these operators are accepted: the one-byte codes, and the escaped codes 1030, 1036
        // and 1037, which take two bytes (12 followed by 30, 36 or 37). Any other code throws
        // IllegalArgumentException.
        int result = 0;
        switch( op ) {
            case 1:
            case 4:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                result = 1;
                break;
            case 1030:
            case 1036:
            case 1037:
                result = 2;
                break;
            default:
                throw new IllegalArgumentException( "unexpected cmd  " + op );
        }
        return result;
    }

    /**
     * All operands share one encoding type, so the array length is known up front, and the
     * operator follows the operands. For example, encodeCommand(18, 4, 100, 2000) gives 7 bytes:
     * 28 0 100, 28 7 208, 18.
     */
    static byte[] encodeCommand( int i, int type, int... str ) {
        byte[] bytes = new byte[getOperatorSize( i )
            +(getTypeSize( type ) * str.length)];
        int offset = 0;
        for( int v : str ) {
            offset = writeOperand( type, bytes, offset, v );
        }
        switch( i ) {
            case 1:
            case 4:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                // One-byte operators are written as their own code, and escaped ones as 12
                // followed by the code minus 1000.
                bytes[offset++] = (byte)i;
                break;
            case 1030:
                bytes[offset++] = (byte)12;
                bytes[offset++] = (byte)30;
                break;
            case 1036:
                bytes[offset++] = (byte)12;
                bytes[offset++] = (byte)36;
                break;
            case 1037:
                bytes[offset++] = (byte)12;
                bytes[offset++] = (byte)37;
                break;
            default:
                break;
        }
        return bytes;
    }

    /**
     * Writes value at offset in the given encoding and returns the offset just past it. An unknown
     * encoding only logs an error and writes nothing.
     */
    private static int writeOperand( int number, byte[] outBytes, int offset, int value) {
        switch( number ) {
            case 1:{
                if( value > 107 ) {
                    throw new IllegalArgumentException( "the value for operator type 1 must be less then 108: "
                    + value );
                }
                outBytes[offset++] = (byte)(value + 0x8b);
                break;
            }
            case 2: {
                // Type 2 covers exactly 108..1131, the span that a lead byte of 247..250 plus one
                // more byte can express.
                if( value < 108 || value > 1131 ) {
                    throw new IllegalArgumentException( "the value for operator type 2 must be between 108 and 1131: "
                    + value );
                }
                int b0 = ((value - 108) / 256);
                int b1 = (value - 108) % 256;
                b0 = b0 + 0xf7;
                outBytes[offset++] = (byte)b0;
                outBytes[offset++] = (byte)b1;
                break;
            }
            case 3: {
                int b0 = (-(value + 108) / 256) + 251;
                int b1 = -(value + 108) % 256;
                outBytes[offset++] = (byte)b0;
                outBytes[offset++] = (byte)b1;
                break;
            }
            case 4: {
                if( value > 32767 ) {
                    throw new IllegalArgumentException( "the value for operator type 3 must be less then 32768: "
                    + value );
                }
                int key = 28;
                int short1 = (value >> 8) & 0xff;
                int short2 = value & 0xff;
                outBytes[offset++] = (byte)key;
                outBytes[offset++] = (byte)short1;
                outBytes[offset++] = (byte)short2;
                break;
            }
            case 5: {
                int key = 0x1d;
                int short1 = (value >> 24) & 0xff;
                int short2 = (value >> 16) & 0xff;
                int short3 = (value >> 8) & 0xff;
                int short4 = value & 0xff;
                outBytes[offset++] = (byte)key;
                outBytes[offset++] = (byte)short1;
                outBytes[offset++] = (byte)short2;
                outBytes[offset++] = (byte)short3;
                outBytes[offset++] = (byte)short4;
                break;
            }
            default:
                LogManager.getApplicationLogger().error( " default shift "+ number);
                break;
        }
        return offset;
    }

}
