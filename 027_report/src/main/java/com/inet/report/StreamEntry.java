package com.inet.report;

import com.inet.report.util.ByteWriter;

import java.io.Serializable;

public final class StreamEntry implements Serializable {

  short kind;

  int firstRow;

  int lastRow;

  int firstColumn;

  int offset;

  int firstCell;

  int lastCell;

  short nameLength;

  /**
   * the stream name
   */
  String name;

  /**
   * the buffer. this may be null
   */
  ByteWriter buffer;

  /**
   * Create an entry
   * 
   * @param inName
   *          the stream name
   * @param inBuffer
   *          the buffer. this may be null
   * @param inKind
   *          the kind
   */
  public StreamEntry(String inName,ByteWriter inBuffer,short inKind) {
    buffer = inBuffer;
    kind = inKind;
    // Row and column bounds stay -1 until set.
    firstRow = -1;
    lastRow = -1;
    firstColumn = -1;
    name = inName;
    // The stored length counts one extra character, so "Root" gives 5; longer names are capped at
    // 32. A null name throws here.
    nameLength = (short)(name.length() + 1);
    if(nameLength > 32) {
      // the stored name length is limited to 32
      nameLength = 32;
    }
    if(buffer != null) {
      // With a null buffer the offset stays 0.
      offset = buffer.size();
    }
  }

}
