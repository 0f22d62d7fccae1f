package com.inet.font.type1.structs;

import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;

/**
 * Implements the <code>CFF</code> type INDEX.
 */
public class IndexBlock extends DataBlock {

  /** The position. */
  private int writePosition = -1;

  /** The count field. */
  private int count;

  /** The length of each offset field. */
  int offSize;

  /**
   * Constructor.
   *
   * @param offset
   *          the offset to index position in <code>reads</code>
   * @param size
   *          size of this INDEX data
   * @param db
   *          the db
   * @throws EOFException
   *           the EOF exception
   */
  IndexBlock(int offset, int size, CffDataReader db) throws EOFException {
    super(offset, size, db);

    this.readHeader();
  }

  /** Read the full size of the INDEX data block. */
  static int indexSize(int offset, CffDataReader reader) throws EOFException {
    int size = 2;
    int position = reader.getPosition();
    reader.seek(offset);
    int count = reader.readInt(2);
    if (count != 0) {
      int offSize = reader.readByte();
      reader.skip(count * offSize);
      size += (count + 1) * offSize;
      size += reader.readInt(offSize);
    }
    reader.seek(position);
    return size;
  }

  /**
   * @return count of index entries.
   * @throws EOFException
   *           the EOF exception
   */
  int readCount() throws EOFException {
    CffDataReader db = getReader();
    int position = db.getPosition();
    db.seek(getOffset());
    int count = db.readInt(2);
    db.seek(position);
    return count;
  }

  /** Reads the count and the offset size of the INDEX. */
  private void readHeader() throws EOFException {
    CffDataReader reader = getReader();
    int position = reader.getPosition();
    reader.seek(getOffset());
    count = reader.readInt(2);
    if (count != 0) {
      offSize = reader.readByte();
    }
    reader.seek(position);
  }

  /** @return the count */
  int getCount() {
    return count;
  }

  /** @return the offSize */
  int getOffSize() {
    return offSize;
  }

  /**
   * Gets an entry of the index.
   *
   * @param i
   *          number of element in index starting with 0
   * @return the entry
   * @throws EOFException
   *           the EOF exception
   */
  IndexItem getEntry(int i) throws EOFException {
    IndexItem res;
    CffDataReader reader = getReader();
    int position = reader.getPosition();
    reader.seek(getOffset());
    int count = reader.readInt(2);
    if (count == 0) {
      res = new IndexItem(getOffset(), 0);
    } else {
      int offSize = reader.readByte();
      int offset = getOffset();
      reader.skip(offSize * i);
      int start = reader.readInt(offSize);
      res = new IndexItem(offset + 2 + offSize * (count + 1) + start, reader.readInt(offSize) - start);
      reader.seek(position);
    }
    return res;
  }

  /**
   * Gets an entry from a local changed stream.
   *
   * @param i
   *          number of element in index starting with 0
   * @param ms
   *          the stream with the read data
   * @return the entry
   * @throws EOFException
   *           the EOF exception
   */
  IndexItem getEntryAt(int i, MemoryStream ms) throws EOFException {
    IndexItem res;
    CffDataReader reader = new CffDataReader(ms.getBuffer());
    reader.seek(writePosition);
    int count = reader.readInt(2);
    if (count == 0) {
      res = new IndexItem(writePosition, 0);
    } else {
      int offSize = reader.readByte();
      int offset = writePosition;
      reader.skip(offSize * i);
      int start = reader.readInt(offSize);
      res = new IndexItem(offset + 2 + offSize * (count + 1) + start, reader.readInt(offSize) - start);
    }
    return res;
  }

  /**
   * Sets the writing position, which can be set only once.
   *
   * @param pos
   *          the new write position
   */
  void setWritePosition(int pos) {
    if (writePosition != -1) {
      throw new IllegalStateException("the writing position can be set only once");
    }
    writePosition = pos;
  }

  /**
   * Writes the count, the offsets and the data of the given entries.
   *
   * @param data
   *          a list of index entries
   * @param ms
   *          the ms
   */
  void writeIndex(MemoryStream[] data, MemoryStream ms) {
    ms.writeShort(count);
    if (count == 0) {
      return;
    }
    ms.write(offSize);
    int position = 1;
    ms.writeInt(position, offSize);

    for (int i = 0; i < data.length; i++) {
      position += data[i].size();
      ms.writeInt(position, offSize);
    }

    for (int i = 0; i < data.length; i++) {
      data[i].writeTo(ms);
    }
  }

  /**
   * Checks if is the requested index subr used.
   *
   * @param biasedI
   *          the index
   * @return true, if is skipped
   */
  boolean isSkipped(int biasedI) {
    return false;
  }

  /**
   * @return the subroutine bias
   * @throws EOFException
   *           the EOF exception
   */
  int getBias() throws EOFException {
    return 0;
  }

}
