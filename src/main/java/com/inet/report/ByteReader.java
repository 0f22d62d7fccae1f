/*
 * Callers set data and position; each read starts at position and advances it. There is no bounds
 * check, so reading past the end throws ArrayIndexOutOfBoundsException.
 */
package com.inet.report;

import java.io.Serializable;

/**
 * Reads little-endian values from a byte array.
 */
public class ByteReader implements Serializable {
  byte[] data = null;
  int position = 0;

  int readInt() {
    // The top byte is not masked, so its sign carries into the result as a signed 32-bit value.
    int value = (this.data[this.position] & 255) + ((this.data[this.position + 1] & 255) << 8) + ((this.data[this.position + 2] & 255) << 16) + (this.data[this.position + 3] << 24);
    this.position += 4;
    return value;
  }

  long readLong() {
    // The low word is masked to unsigned so that its sign bit is not subtracted from the high
    // word.
    return ((long)this.readInt() & 4294967295L) + ((long)this.readInt() << 32);
  }

  String readString(int length) {
    String text;
    try {
      text = new String(this.data, this.position, length, "Cp1252");
    } catch (java.lang.Throwable e) {
      // The fallback uses the String constructor that takes a high byte; with high byte 0, each
      // byte becomes the char of the same code.
      text = new String(this.data, 0, this.position, length);
    }

    this.position += length;
    return text;
  }

  int readShort() {
    // The high byte is not masked, so the result is signed: bytes 0xFF 0xFF give 255 + (-256) =
    // -1.
    int value = (this.data[this.position] & 255) + (this.data[this.position + 1] << 8);
    this.position += 2;
    return value;
  }
}
