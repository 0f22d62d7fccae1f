package com.inet.report.ajax;

public final class ByteReader {
  
  private byte[] data;
  private int position;
  private int limit;

  public ByteReader( byte[] data, int limit ) {
    this.data = data;
    this.limit = limit;
  }
  
  public final void reset() {
    this.position = 0;
  }

  public final byte[] getData(){
    return data;
  }
  
  public final void setPosition( int position ) {
    this.position = position;
  }

  public final int getPosition() {
    return position;
  }

  public final int getLimit() {
    return limit;
  }
  
  public final int remaining() {
    return limit - position;
  }
  
  public final byte readByte() {
    return data[position++];
  }

  /**
   * the first bit of first byte shows the length of the number
   * 0x80: 8 bit
   * 0x40; 16 bit
   * 0x20: 24 bit
   * ...
   * if a bit > 4 is detected a negativ number is present
   * @return int
   */
  public final int readCompactInt() {
    int result, mask = 0x80;
    int value = data[position++] & 0xFF;
    if( value == 0 ) {
      return -1;
    }
    int len = 1;
    while( len < 8 && (value & mask) != mask ) {
      len++;
      mask >>= 1;
    }
    if( len > 4 ) {      // negative numbers
      len -= 4;
      value = value ^ mask;
      result = value - mask;
    } else {             // positive numbers
      result = value ^ mask;
    }
    for( int i = 1; i < len; i++ ) {
      value = data[position++] & 0xFF;
      result = (result << 8) | value;
    }
    return result;
  }

  final int readInt() {
    int result = data[position++] << 24;
    result += (data[position++] & 0xff) << 16;
    result += (data[position++] & 0xff) << 8;
    result += data[position++] & 0xff;
    return result;
  }

  final long readLong() {
    int high = readInt();
    int low = readInt();

    return ((long)high << 32) | ((long)low & 0xffffffffL);
  }
  
  /**
   * read a string from stream
   * format: 
   * {length, negative if the string is null}<-{String}
   * @return String 
   */
  public final String readString() {
    int len = readCompactInt();
    if( len < 0 ) {
      return null;
    }
    char[] chars = new char[len];
    for( int i = 0; i < len; i++ ) {
      int v = data[position++] & 0xFF;
      v = (v << 8) | data[position++] & 0xFF;
      chars[i] = (char)v;
    }
    return new String( chars );
  }

  
}
