package com.inet.font.type1.structs;

import java.io.EOFException;

public abstract class CFFDict extends DataBlock{

  /**
   * if a value is not defined
   */
  static final int NOT_DEFINED         = -1;

  /**
   * Same value as the decoder's end-of-data result.
   */
  static final int CMD_FINISH_DATA     = -1;

  // two byte operators (escape byte 12) are returned as 1000 + second byte
  static final int CMD_ESCAPE          = 1000;

  static final int CMD_NOTICE          = 1;
  static final int CMD_WEIGHT          = 4;
  static final int CMD_BBOX            = 5;
  static final int CMD_FONT_MATRIX     = 7 + 1000;
  static final int CMD_CHARSTRING_TYPE = 6 + 1000;


  static final int CMD_CHARSET         = 15;
  static final int CMD_ENCODING        = 16;
  static final int CMD_CHARSTRINGSINDEX = 17;
  static final int CMD_PRIVATE         = 18;
  static final int CMD_LSUBRSINDEX     = 19;
  static final int CMD_ROS             = 30 + 1000;
  static final int CMD_FDARRAY         = 36 + 1000;
  static final int CMD_FDSELECT        = 37 + 1000;


  private CFFParamStack   paramStack            = new CFFParamStack();

  private CFFDataDecoder decoder ;
  boolean codeString = false;

  /**
   * create a CFFDict object
   * 
   * @param headerstart
   * @param size
   * @param input
   */
  CFFDict( int headerstart, int size, CffDataReader input ) {
    super( headerstart, size, input );
    // The decoder keeps the codeString value given now, so a later change of the field does not
    // affect it.
    decoder = new CFFDataDecoder(paramStack, codeString);

  }

  /**
   * <p>
   * Decodes the operands up to the next command.
   * </p>
   *
   * @param length the end position of the data
   * @return the cmd with leading 1000 for two byte commands, or {@link #CMD_FINISH_DATA} at the end.
   * @throws EOFException
   */
  int decodeData( int length ) throws EOFException {
    return this.decoder.decode( getReader(), length );
  }


  /**
   * Operands are read from the stack filled by the last decodeData call, which does not clear it;
   * callers clear it with clearStack.
   */
  double getDouble(int index) {
    return  paramStack.getIndexedValue( index);
  }

  /**
   * @return the number of values on the stack
   */
  int getStackSize() {
    return paramStack.size();
  }

  void clearStack(){
    paramStack.clear();
  }
}
