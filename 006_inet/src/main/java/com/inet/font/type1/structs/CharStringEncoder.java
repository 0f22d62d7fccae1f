package com.inet.font.type1.structs;

import com.inet.logging.LogManager;
import com.inet.shared.utils.MemoryStream;

/** 
 * encode the CharString back to the stream without changing the stream and dirty region 
 */
public class CharStringEncoder 
{
    /** the length of the encoded numbers by type */
    private static final int[] ENCODED_LENGTHS = {1,2,2,3,5};

    /**
     * write the number to a MemoryStream
     * 
     * @param number the value to write
     * @param writeBuffer the buffer to write to. The format is implicit set.
     */
    static void writeNumber( int number, MemoryStream writeBuffer )
    {
        int format = numberFormat( number );
        switch( format )
        {
            case 5: {
                int b0 = 29;
                int b1 = (number >> 24) & 0xff;
                int b2 = (number >> 16) & 0xff;
                int b3 = (number >> 8) & 0xff;
                int b4 = (number) & 0xff;
                writeBuffer.write( b0 );
                writeBuffer.write( b1 );
                writeBuffer.write( b2 );
                writeBuffer.write( b3 );
                writeBuffer.write( b4 );
                break;
            }
            case 4: {
                int b0 = 28;
                int b1 = (number >> 8) & 0xff;
                int b2 = (number) & 0xff;
                writeBuffer.write( b0 );
                writeBuffer.write( b1 );
                writeBuffer.write( b2 );
                break;
            }
            case 3: {
                // This mirrors the decoder: -108 gives bytes 251 and 0, and -1131 gives 254 and
                // 255.
                int b0 = (-(number+108) / 256) + 251;
                int b1 = (-(number+108) % 256);
                writeBuffer.write( b0 );
                writeBuffer.write( b1 );
                break;
            }
            case 2: {
                // For example, 1000 gives bytes 250 and 124.
                int b0 = (number-108)/256 + 247;
                int b1 = (number-108)%256;
                writeBuffer.write( b0 );
                writeBuffer.write( b1 );
                break;
            }
            case 1: {
                writeBuffer.write( number+139 );
                break;
            }
        }
    }

    /**
     * return the format of the number
     * @param number the value to write
     * @return the number of the selected format
     */
    static int numberFormat( int number )
    {
        int format;
        if (number > -108 && number < 108)
            format = 1;
        else if (number >  107 & number < 1132)
            format = 2;
        else if (number > -1132 && number < -107)
            format = 3;
        else if (number > -32769 && number < 32768)
            format = 4;
        else
            format = 5;
        return format;
    }
    
    /**
     * return the length of the format number in the CharString (without the format-bit)
     * @param format the number of the format
     * @return the length
     */
    static int encodedLength( int format )
    {
        return ENCODED_LENGTHS[format-1];
    }
    
    /**
     * return the length of the number in the CharString (without the format-bit)
     * @param number the value to write
     * @return the length
     */
    static int encodedSize( int number )
    {
        int format = numberFormat( number );
        return ENCODED_LENGTHS[format-1];
    }
        
    /**
     * Only the operators that encodeCommand can emit are accepted; all others throw.
     */
    static int operatorSize( int command )
    {
        switch( command )
        {
        case 1:
        case 4:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
            return 1;
        // Escaped operators take two bytes: 12 followed by the sub-code.
        case 1036:
        case 1037:
        case 1030:
            return 2;
        default:
            throw new IllegalArgumentException( "unexpected cmd  " + command  );
        }
    }
    
    /***
     * encode a simple command like hstem, vstem
     *  
     * @param returnCode the return code by decoding of the charstring ie.: 1=hstem, 4=vmoveto, 15= endchar ...
     * @param valueCodetype the expected numeric number format of the values
     * @param numbers all values 
     * @return the charstring fragment
     */
    static byte[] encodeCommand(int returnCode, int valueCodetype, int... numbers )
    {
        // All operands share one fixed format, so the size is exact: two format-1 numbers with
        // hstem give 3 bytes.
        byte[] result = new byte[operatorSize( returnCode ) + encodedLength( valueCodetype )*numbers.length];
        int pos = 0;
        for( int num : numbers )
        {
            pos = writeNumberTo( valueCodetype, result, pos, num );
        }
        switch( returnCode )
        {
            case 1:
            case 4:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                result[pos++] = (byte)returnCode;
                break;
            case 1030:
                result[pos++] = 12;
                result[pos++] = 30;
                break;
            case 1036:
                result[pos++] = 12;
                result[pos++] = 36;
                break;
            case 1037:
                result[pos++] = 12;
                result[pos++] = 37;
                break;
        }
        
        return result;
    }

    /**
     * Write a number as fragment of the CharString
     * 
     * @param valueCodetype the number format 1..5
     * @param commandBuffer the buffer to write in
     * @param writepos The position to start writing.
     * @param value the number to write
     * @return the new position after writing
     */
    private static int writeNumberTo(int valueCodetype, byte[] commandBuffer, int writepos, int value)
    {
        switch (valueCodetype)
        {
            case 1: {
                // Only the upper bound is checked; values below -107 would produce a wrong byte.
                if (value > 107)
                {
                    throw new IllegalArgumentException("the value for operator type 1 must be less then 108: " + value);
                }
                commandBuffer[writepos++] = (byte)(value + 139);
                break;
            }
            case 2: {
                if (value < 108 || value > 1131)
                {
                    throw new IllegalArgumentException("the value for operator type 2 must be between 108 and 1131: " + value);
                }
                int b0 = (value - 108) / 256;
                int b1 = (value - 108) % 256;
                b0 += 247;
                commandBuffer[writepos++] = (byte)b0;
                commandBuffer[writepos++] = (byte)b1;
                break;
            }
            case 3: {
                int b0 = (-(value + 108) / 256) + 251;
                int b1 = (-(value + 108) % 256);
                commandBuffer[writepos++] = (byte)b0;
                commandBuffer[writepos++] = (byte)b1;
                break;
            }
            case 4: {
                if (value > 32767)
                {
                    throw new IllegalArgumentException("the value for operator type 3 must be less then 32768: " + value);
                }

                int b0 = 28;
                int b1 = (value >> 8) & 0xff;
                int b2 = (value) & 0xff;
                commandBuffer[writepos++] = (byte)b0;
                commandBuffer[writepos++] = (byte)b1;
                commandBuffer[writepos++] = (byte)b2;
                break;
            }
            case 5: {
                int b0 = 29;
                int b1 = (value >> 24) & 0xff;
                int b2 = (value >> 16) & 0xff;
                int b3 = (value >> 8) & 0xff;
                int b4 = (value) & 0xff;
                commandBuffer[writepos++] = (byte)b0;
                commandBuffer[writepos++] = (byte)b1;
                commandBuffer[writepos++] = (byte)b2;
                commandBuffer[writepos++] = (byte)b3;
                commandBuffer[writepos++] = (byte)b4;
                break;
            }
            // An unknown format writes nothing, and the position is returned unchanged.
            default:
                LogManager.getApplicationLogger().error(" default shift " + valueCodetype);
                break;
        }
        return writepos;
    }
}
