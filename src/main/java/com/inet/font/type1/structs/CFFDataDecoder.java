package com.inet.font.type1.structs;

import java.io.EOFException;

public class CFFDataDecoder {

  private CFFParamStack stack;
  private boolean codeString;

  CFFDataDecoder(CFFParamStack stack, boolean isCodeString)
  {
    this.stack = stack;
    this.codeString = isCodeString;
  }
  /**
   * <p>
   * Decodes the operands onto the stack until a command is reached.
   * </p>
   * @param input - the input
   * @param length - the end position of the data
   * @return the cmd, or -1 if the end position is reached
   * @throws EOFException
   */
  int decode( CffDataReader input, int length ) throws EOFException {

    while( input.getPosition() < length ) {
      int b = input.readByte() & 0xFF;
      // --decoding--
      if( b == 30 && !codeString ) { // for real values
        double v = input.readReal();
        stack.push( v );
      } else if( b == 28 ) {
        // Byte 28 is a signed 16-bit value: the high byte keeps its sign and the low byte is
        // masked.
        int i = (input.readByte() << 8) + (input.readByte() & 0xFF);
        stack.push( i );
      } else if( b == 29 ) {
        // Byte 29 is a 32-bit integer only in dicts; in charstrings it is returned as an operator.
        if( !codeString ) {
          int i = ((input.readByte()) & 0xff) << 24 | ((input.readByte()) & 0xff) << 16
              | ((input.readByte()) & 0xff) << 8
              | ((input.readByte()) & 0xff);
          stack.push( i );
        } else {
          return b;
        }
      } else if( b == 12 ) { // escape byte
        // Two-byte operators are returned as 1000 plus the second byte, for example 12 36 becomes
        // 1036.
        return 1000 + ((input.readByte()) & 0xFF);
      } else if( b < 32 ) {
        return b;
      } else if( b < 247 ) {
        // Single byte 32 to 246 encodes -107 to 107; for example 139 encodes 0.
        b = b - 139;
        stack.push( b );
      } else if( b < 251 ) {
        // Bytes 247 to 250 with one more byte give 108 to 1131; for example 247, 0 gives 108.
        b = (b - 247) * 256 + (input.readByte() & 0xFF) + 108;
        stack.push( b );
      } else if( b < 255 ) {
        // Bytes 251 to 254 with one more byte give -108 to -1131.
        b = -(b - 251) * 256 - (input.readByte() & 0xFF) - 108;
        stack.push( b );
      } else if( codeString ) {
        // Byte 255 in a charstring is a 16.16 fixed-point value; for example 0x00018000 gives 1.5.
        int a = ((input.readByte() & 0xFF) << 24 | (input.readByte() & 0xFF) << 16 |
                (input.readByte() & 0xFF) << 8 |
                input.readByte() & 0xFF);
        double v = a / 65536f;
        stack.push( v );
      } else {
        // Byte 255 in a dict is skipped without reading more bytes.
        if( !codeString ) {
          continue;
        }

        throw new RuntimeException( "Error code in dictionary: " + b );
      }
    }
    return -1;
  }

}
