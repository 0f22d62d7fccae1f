/*
 * Decodes CFF DICT data or Type2 char strings into an OperandStack shared with the caller. It
 * pushes operands until it meets an operator, which it returns; it returns -1 at lastPos. The
 * isType2 flag switches how bytes 29, 30 and 255 are read.
 */
package com.inet.font.type1.structs;

import java.io.EOFException;

/** 
 * Decodes CharStrings for FontParser 
 */
public class CharStringDecoder 
{
    private boolean isType2;
    private OperandStack operands;

    CharStringDecoder(OperandStack operands, boolean isType2) 
    {
        this.operands = operands;
        this.isType2 = isType2;
    }

    /** decode the CharString block up to the given position end.
     * 
     * @param dataBuffer 
     * @param lastPos the end of the CharString block.
     * @return the last operator or -1 if the end of the Block is reached.
     * @throws EOFException 
     */
    int decodeUntil(DataBuffer2 dataBuffer, int lastPos) throws EOFException 
    {
        for (;;)
        {
            // The end position is checked before each byte, so a block that ends with operands
            // returns -1 and leaves those operands on the stack.
            if (dataBuffer.getPosition() >= lastPos)
            {
                return -1;
            }

            int b0 = (int) dataBuffer.readByte() & 0xff;

            // Real numbers (byte 30) only occur in DICT data, not in Type2 char strings.
            if( b0 == 30 && !isType2 )
            {
                double r = dataBuffer.readReal();
                operands.push(r);
            }
            else if( b0 == 28 )
            {
                int value = (dataBuffer.readByte() << 8) + ((int)dataBuffer.readByte() & 0xff);
                operands.push(value);
            }
            else if (b0 == 29)
            {
                if (!isType2)
                {
                    // In a DICT, byte 29 introduces a 32-bit integer; in Type2 char strings it is
                    // an operator and is returned.
                    int value = ((((int) dataBuffer.readByte() & 0xff) << 24) |
                                 (((int) dataBuffer.readByte() & 0xff) << 16) |
                                 (((int) dataBuffer.readByte() & 0xff) << 8) |
                                 (((int) dataBuffer.readByte() & 0xff)));
                    operands.push(value);
                }
                else
                {
                    return b0;
                }
            }
            else if( b0 == 12) 
            {
                // two byte operator
                return 1000 + ((int) dataBuffer.readByte() & 0xff);
            }
            else if (b0 < 32)
            {
                // The remaining bytes below 32 are single-byte operators.
                return b0;
            }
            else if (b0 < 247)
            {
                // For example, 139 decodes to 0, 32 to -107 and 246 to 107.
                int value = b0 - 139;
                operands.push(value);
            }
            else if (b0 < 251) 
            {
                // positive int
                int value = ((b0 - 247) * 256) + ((int)dataBuffer.readByte() & 0xff) + 108;
                operands.push(value);
            }
            else if (b0 < 255) 
            {
                // negative int
                int value = (-(b0 - 251) * 256) - ((int)dataBuffer.readByte() & 0xff) - 108;
                operands.push(value);
            }
            else if (isType2)
            {
                // Type2 Encoding
                if( isType2 )
                {
                    // Byte 255 in Type2 is a 16.16 fixed-point number, so 0x00018000 decodes to
                    // 1.5; outside Type2, byte 255 is consumed without pushing anything.
                    int iValue =
                            ( (int) dataBuffer.readByte() & 0xff) << 24 |
                            ( (int) dataBuffer.readByte() & 0xff) << 16 |
                            ( (int) dataBuffer.readByte() & 0xff) << 8 |
                            ( (int) dataBuffer.readByte() & 0xff);
                    
                    double value = iValue / 65536f; // 16.16 fixedpoint Type2Charstring
                    operands.push(value);
                }
                else
                {
                    throw new RuntimeException("Error code in dictionary: " + b0);
                }
            }
        }
    }

}
