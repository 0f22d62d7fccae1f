package com.inet.font.type1.structs;

import com.inet.logging.LogManager;
import com.inet.shared.utils.MemoryStream;

public class CFFDataWriter {

  /**
   * The encoded size in bytes for each number encoding type.
   */
  private final static int[] encodedSizes = {1, 2, 2, 3, 5};

  /**
   * <p>
   * Writes the encoded number to the stream. The type is  {@link #getEncodingType(int)}.
   * </p>
   * <p>
   * The formula is taken from font specification.
   * </p>
   * 
   * @param val - the nummer
   * @param target
   */
  static void writeNumber( int val, MemoryStream target ) {
    int numberType = getEncodingType( val );
    switch( numberType )
    {
      case 1:
        target.write( val + 139 );
        break;
      case 2:
      {
        // Two-byte positive form for 108 to 1131: for example 1131 gives 247 + 3 = 250 and 255.
        int a = (val - 108) / 256 + 247;
        int b = (val - 108) % 256;
        target.write( a );
        target.write( b );
        break;
      }
      case 3:
      {
        // Two-byte negative form for -108 to -1131: for example -108 gives 251 and 0.
        int a = -(val + 108) / 256 + 251;
        int b = -(val + 108) % 256;
        target.write( a );
        target.write( b );
        break;
      }
      case 4:
      {
        int a = 28;
        int h = (val >> 8) & 0xFF;
        int l = val & 0xFF;
        target.write( a );
        target.write( h );
        target.write( l );

        break;

      }
      case 5:
      {
        int a = 29;
        int b1 = (val >> 24) & 0xFF;
        int b2 = (val >> 16) & 0xFF;
        int b3 = (val >> 8) & 0xFF;
        int b4 = val & 0xFF;

        target.write( a );
        target.write( b1 );
        target.write( b2 );
        target.write( b3 );
        target.write( b4 );
        break;
      }
      // getEncodingType always returns 1 to 5, so nothing falls through to here.
      default:
        break;
    }
  }

  /**
   * <p>
   * Return the used number encoding type.
   * </p>
   * <p>
   * This should be used in context of {@link #writeNumber(int, MemoryStream)}. The number encoding types are described
   * in the font specification.
   * </p>
   * 
   * @param nval
   * @return the encoding type from 1 to 5
   */
  static int getEncodingType( final int nval ) {
    int encodingType;
    // The range checks follow the order of the encodings: 1 byte for -107 to 107, then 2 bytes,
    // then 3 bytes for 16-bit values, and 5 bytes for everything else.
    if( nval > -108 && nval < 108 ) {
      encodingType = 1;
    } else if( nval > 107 & nval < 1132 ) {
      encodingType = 2;
    } else if( nval > -1132 & nval < -107 ) {
      encodingType = 3;
    } else if( nval > -32769 && nval < 32768 ) {
      encodingType = 4;
    } else {
      encodingType = 5;
    }
    return encodingType;
  }

  /**
   * The parameter is an encoding type from 1 to 5, not a value; anything else throws an index
   * exception.
   */
  static int getEncodedSize( int val ){
    return encodedSizes[val-1];
  }

  /**
   * <p>
   * Return the size in bytes of the encoded number.
   * </p>
   * <p>
   * This should be used in context of {@link #writeNumber(int, MemoryStream)}. The number encoding types are described
   * in the font specification.
   * </p>
   * 
   * @param nval
   * @return the size in bytes
   */
  static int getNumberSize( final int nval ) {
    int encodingType = getEncodingType( nval );
    return encodedSizes[encodingType - 1];
  }

  /**
   * Returns the length of the desired operator command.
   *
   * @param cmd the command which length is returned
   * @return the length
   */
  static int getOperatorLength( int cmd) {
    switch( cmd ) {
      case CFFDict.CMD_NOTICE:
      case CFFDict.CMD_WEIGHT:
      case CFFDict.CMD_CHARSET:
      case CFFDict.CMD_ENCODING:
      case CFFDict.CMD_CHARSTRINGSINDEX:
      case CFFDict.CMD_PRIVATE:
      case CFFDict.CMD_LSUBRSINDEX:
        return 1;
      case CFFDict.CMD_ROS:
      case CFFDict.CMD_FDARRAY:
      case CFFDict.CMD_FDSELECT:
        return 2;
      default:
        throw new IllegalArgumentException("unexpected cmd  " + cmd);
    }
  }

  /**
   * Every operand is written with the same given encoding type, so the array size is fixed and
   * offsets can be patched in place. Operands come before the operator bytes. Single-byte operators,
   * CMD_ENCODING included, are written as the command value itself.
   */
  static byte[] encodeCommand(int cmd,int type, int ... offsetValues ) {
    byte[] bytes = new byte[getOperatorLength(cmd) + getEncodedSize(type) * offsetValues.length];
    int pos = 0;

    for( int value : offsetValues )
    {
      pos = writeOperand(type, bytes, pos, value);
    }
    switch( cmd ) {
      case CFFDict.CMD_NOTICE:
      case CFFDict.CMD_WEIGHT:
      case CFFDict.CMD_CHARSET:
      case CFFDict.CMD_ENCODING:
      case CFFDict.CMD_CHARSTRINGSINDEX:
      case CFFDict.CMD_PRIVATE:
      case CFFDict.CMD_LSUBRSINDEX:
        bytes[pos++] = (byte) cmd;
        break;
      case CFFDict.CMD_ROS:
        bytes[pos++] = 12;
        bytes[pos++] = 30;
        break;
      case CFFDict.CMD_FDARRAY:
        bytes[pos++] = 12;
        bytes[pos++] = 36;
        break;
      case CFFDict.CMD_FDSELECT:
        bytes[pos++] = 12;
        bytes[pos++] = 37;
        break;
      default:
        break;
    }
    return bytes;
  }

  /**
   * Writes the operand with the given encoding type into the byte array.
   *
   * @param operandType the encoding type
   * @param memoryStream the target array
   * @param index the position to write to
   * @param dstValue the value
   * @return the position after the written operand
   */
  private static int writeOperand(final int operandType, final byte[] memoryStream, int index,  final int dstValue) {
    switch (operandType) {
      case 1:
        // Type 1 checks only the upper bound; values below -107 would encode to a wrong byte.
        if(dstValue > 107) {
          throw new IllegalArgumentException("the value for operator type 1 must be less then 108: " + dstValue);
        }
        memoryStream[index++] = (byte) (dstValue + 139);
        break;
      case 2:
        if(dstValue < 108 || dstValue > 1131) {
          throw new IllegalArgumentException("the value for operator type 2 must be between 108 and 1131: " + dstValue);
        }
        int a = (dstValue - 108) / 256;
        int b = (dstValue - 108) % 256;
        a += 247;
        memoryStream[index++] = (byte) a;
        memoryStream[index++] = (byte) b;
        break;
      // Type 3 has no range check, unlike type 2.
      case 3: {
        a = -(dstValue + 108) / 256 + 251;
        b = -(dstValue + 108) % 256;
        memoryStream[index++]=(byte) a;
        memoryStream[index++]=(byte) b;
        break;
      }
      case 4:
        if(dstValue > 32767) {
          throw new IllegalArgumentException("the value for operator type 3 must be less then 32768: " + dstValue);
        }
        a = 28;
        int h = (dstValue >> 8) & 0xFF;
        int l = dstValue & 0xFF;
        memoryStream[index++]=(byte) a;
        memoryStream[index++]=(byte) h;
        memoryStream[index++]=(byte) l;
        break;

      case 5:
        a = 29;
        int b1 = (dstValue >> 24) & 0xFF;
        int b2 = (dstValue >> 16) & 0xFF;
        int b3 = (dstValue >> 8) & 0xFF;
        int b4 = dstValue & 0xFF;

        memoryStream[index++]=(byte) a;
        memoryStream[index++]=(byte) b1;
        memoryStream[index++]=(byte) b2;
        memoryStream[index++]=(byte) b3;
        memoryStream[index++]=(byte) b4;
        break;
      default:
        LogManager.getApplicationLogger().error( " default shift " + operandType );
        break;
    }
    return index;
  }

}
