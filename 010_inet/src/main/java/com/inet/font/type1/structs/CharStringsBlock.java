package com.inet.font.type1.structs;

import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;

/**
 * The Class CharStringsBlock.
 */
public class CharStringsBlock extends CharStringBase {

  /** The subrs. */
  private SubroutineIndex subrs;

  /** The absolute offset of the subroutine index. */
  int subrOffset;

  /** The subr index size. */
  int subrIndexSize;

  /** The end position. */
  int endPosition;

  /** The written length. */
  int writtenLength;

  /** The start position. */
  int startPosition;

  /** The operand bytes. */
  private int operandBytes;

  /**
   * Instantiates a new char strings block.
   *
   * @param offset
   *          the offset
   * @param size
   *          the given block length
   * @param db
   *          the db
   */
  CharStringsBlock(int offset, int size, CffDataReader db) {
    super(offset, size, db);
  }

  /**
   * @return gets the local subroutine index which was read first
   * @throws EOFException
   *           the EOF exception
   */
  SubroutineIndex getSubrs() throws EOFException {
    if (subrs == null) {
      int offset = getOffset();
      CffDataReader reader = getReader();
      int end = offset + getLength(); // end of this block
      reader.seek(offset);
      int p;
      while (reader.getPosition() < end) {
        switch (readOp(end)) {
        case 0x13:// subr offset
          p = offset + (int)getOperand(0);
          subrIndexSize = IndexBlock.indexSize(p, reader);
          subrs = new SubroutineIndex(p, subrIndexSize, reader);
          clearStack();
          break;

        default:
          break;
        }
        clearStack();
      }
    }
    return subrs;
  }

  /**
   * Creates commands in this <code>CharStringsBlock</code> in <code>ms</code> except the subr offset which is set '0'.
   *
   * @param ms
   *          the ms
   * @throws EOFException
   *           the EOF exception
   */
  void writeSubrPlaceholders(MemoryStream ms) throws EOFException {
    int op;
    int startCmd;
    CffDataReader reader = getReader();
    operandBytes = CharStringEncoder.getValueSize(reader.size());

    int offset = getOffset();
    int end = offset + getLength(); // end of this block
    reader.seek(offset);
    int p = offset;
    startPosition = ms.size();
    int nextLength = 0;

    while (p < end) {
      startCmd = p;
      op = readOp(end);
      p = reader.getPosition();
      switch (op) {
      case 0x13:// subr offset
      // simulate writing offset placeholder
        subrOffset = offset + (int) getOperand(0); // get the relative offset and make absolute
        subrIndexSize = IndexBlock.indexSize(subrOffset, reader);
        if (subrs == null) {
          subrs = new SubroutineIndex(subrOffset, subrIndexSize, reader);
        }
        nextLength += CharStringEncoder.getOperatorSize(op) + operandBytes;
        break;

      default:
        ms.write(reader.getBuffer(), startCmd, p - startCmd);
        break;
      }
      clearStack();
    }

    endPosition = ms.size();
    writtenLength = endPosition - startPosition;

    // the last part of this block will be written later
    for (int i = 0; i < nextLength; i++) {
      ms.write(0);
    }
  }

  /**
   * Writes the charstrings and sets the given offset to the subroutine index.
   * 
   * @param ms     the stream at that the subr offset is already written
   * @param offset the new absolute offset for the subroutine index block
   * @throws EOFException the EOF exception
   */
  void writeSubrsAt(MemoryStream ms, int offset) throws EOFException {
    int op;
    int startCmd;
    CffDataReader reader = getReader();
    operandBytes = CharStringEncoder.getValueSize(reader.size());

    int blockOffset = getOffset();
    int end = blockOffset + getLength(); // end of this block
    reader.seek(blockOffset);
    int p = blockOffset;
    int currentPosition = ms.size();
    int nextLength = 0;

    while (p < end) {
      startCmd = p;
      op = readOp(end);
      p = reader.getPosition();
      switch (op) {
      case 19:
        subrOffset = blockOffset + (int) getOperand(0); // get the relative offset and make absolute
        subrIndexSize = IndexBlock.indexSize(subrOffset, reader);
        if (subrs == null) {
          subrs = new SubroutineIndex(subrOffset, subrIndexSize, reader);
        }
        nextLength += CharStringEncoder.getOperatorSize(op) + operandBytes;
        break;

      default:
        ms.write(reader.getBuffer(), startCmd, p - startCmd);
        break;
      }
      clearStack();
    }

    // the last part of this block will be written now
    if (nextLength != 0) {
      int subrsOffset = ms.size() + nextLength - currentPosition;
      ms.write(CharStringEncoder.encodeCommand(19, offset, subrsOffset));
    }
  }
}
