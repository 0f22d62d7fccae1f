package com.inet.font.type1.structs;

/**
 * To/From CCF data block.
 */
class DataBlock {

  /** The reader that reads the data. */
  private CffDataReader reader;

  /** The absolute offeset of the block in the cff data. */
  private final int offset;

  /** The length of the block. */
  private final int length;

  /**
   * Constructor of mentioned size. A start point from which were red or written will be <code>offset</code>.
   *
   * @param offset       the offset
   * @param size         size of the block
   * @param db           the db
   */
  DataBlock(int offset, int size, CffDataReader db) {
    this.offset = offset;
    length = size;
    reader = db;
  }

  /**
   * Gets the offset in the cff stream.
   *
   * @return the offset
   */
  int getOffset() {
    return offset;
  }

  /**
   * Gets the length of this block.
   *
   * @return the length
   */
  int getLength() {
    return length;
  }

  /**
   * Gets the reader.
   *
   * @return the reader
   */
  CffDataReader getReader() {
    return reader;
  }

}
