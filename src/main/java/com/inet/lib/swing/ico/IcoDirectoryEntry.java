package com.inet.lib.swing.ico;

import java.io.IOException;

/**
 * Entry of the ICO Directory Table.
 */
final class IcoDirectoryEntry {

  int dataSize;

  /**
   * The 16-byte entry is read completely so the stream ends up on the next entry; only the data
   * size is kept.
   */
  IcoDirectoryEntry( final LittleEndianInputStream in ) throws IOException {
    in.readUnsignedByte();
    in.readUnsignedByte();
    in.readUnsignedByte();
    in.readByte(); // must be 0
    in.readShortLE(); // must be 1
    in.readShortLE(); // bpp
    dataSize = in.readIntLE(); // dataSize;
    in.readIntLE(); // dataOffset;
  }
}
