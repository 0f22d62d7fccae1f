/*
 * A subroutine index that records which subroutines are used and how their numbers map into a
 * subset. usedFlags, one per source entry, is set by markIdUsed and drives compact(), which writes
 * an index of the same size with unused entries reduced to a placeholder byte. subrEntries maps a
 * biased id to a new sequential position in order of first addEntry. toLocalIndex and toAbsIndex
 * convert between the two using the bias for subFontCount, which is fixed by whichever of
 * toLocalIndex or compact runs first.
 */
package com.inet.font.type1.structs;

import com.inet.font.type1.Type1Config;
import com.inet.logging.LogManager;
import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocalSubrIndex extends CffIndexBuilder {

  private Map<Integer, SubrEntry> subrEntries;
  /**
   * -1 until getBias first computes it from readCount().
   */
  private int bias = -1;

  private int subFontCount = -1;

  private MemoryStream subrStream;

  private boolean[] usedFlags;

  LocalSubrIndex(int startPosition, int endPosition, DataBuffer2 dr) throws EOFException {
    super(startPosition, endPosition, dr);
    this.subrEntries = new LinkedHashMap<Integer, SubrEntry>();
    this.usedFlags = new boolean[this.getCount()];
  }

  @Override
  int getBias() throws EOFException {

    if (bias == -1) {
      bias = computeBias(readCount());
    }

    return this.bias;
  }

  /**
   * Follows the Type 2 charstring bias rule. A count of 500 gives 107, 2000 gives 1131, and 40000
   * gives 32768.
   */
  private int computeBias(int count) {
    int bias;
    if (count < 1240) {
      bias = 107;
    } else {
      if (count < 33900) {
        bias = 1131;
      } else {
        bias = 32768;
      }
    }
    return bias;
  }

  void markIdUsed(int id) {
    getUsedFlags()[id] = true;
  }

  /**
   * A new entry's position is the number of entries added before it, and repeated ids keep their
   * first position. For example, adding 5, 9 and 5 maps 5 to 0 and 9 to 1.
   */
  void addEntry(int id) {
    if (!subrEntries.containsKey(id)) {
      subrEntries.put(id, new SubrEntry(subrEntries.size()));
    }
  }

  @Override
  boolean isCompressed(int id) {
    if (subrEntries != null) {
      return subrEntries.get(id).isUsed();
    } else {
      throw new IllegalStateException("subroutine id not found " + id);
    }
  }

  void markEntryUsed(int idInSub) {
    if (subrEntries != null) {
      subrEntries.get(idInSub).markUsed();
    }
  }

  /**
   * Returns the entry's sequential position minus the bias for the subset count. For example, with
   * 3 entries, position 1 becomes 1 - 107 = -106. An unknown id is logged and then fails with
   * NullPointerException at getIndex.
   */
  int toLocalIndex(int biasedId) throws EOFException {
    SubrEntry entry = subrEntries.get(biasedId);
    if (entry == null) {
      LogManager.getApplicationLogger().error("biased Id In Font is null" + biasedId);
    }

    int localIndex = entry.getIndex();

    if (subFontCount == -1) {
      if (subrEntries != null) {
        this.subFontCount = subrEntries.size();

        if (this.subFontCount == -1) {
          throw new IllegalStateException("count in subroutine index for sub font is not set");
        }
      } else {
        throw new IllegalStateException("sub font count is not set");
      }
    }

    return localIndex - computeBias(this.subFontCount);
  }

  /**
   * Inverse of toLocalIndex: -106 + 107 = 1 for a subset of 3 entries.
   */
  private int toAbsIndex(int localIndex) {
    if (this.subFontCount == -1) {
      throw new IllegalStateException("sub font count is not set");
    }
    return localIndex + computeBias(this.subFontCount);
  }

  void compact() throws EOFException {

    MemoryStream ms = new MemoryStream();
    this.subrStream = ms;

    // If toLocalIndex has not already fixed the subset count, it becomes the number of used flags.
    if (subFontCount == -1) {
      subFontCount = 0;
      for (int i = 0; i < this.getUsedFlags().length; i++) {
        if (this.getUsedFlags()[i]) {
          subFontCount++;
        }
      }
    }

    if (Type1Config.isModerate()) {
      int count = readCount();

      ms.writeShort(count);
      if (count != 0) {
        ms.write(getOffSize());
        ms.writeInt(1, getOffSize());
        byte[] dataBuff = getDataBuffer().getBuffer();
        MemoryStream entryStream = new MemoryStream();
        for (int i = 0; i < count; i++) {
          if (this.getUsedFlags()[i]) {
            Span entry = getEntry(i);
            entryStream.write(dataBuff, entry.getStart(), entry.getLength());
          } else {
            // placeholder byte for an unused subroutine
            entryStream.write(0xA3);
          }
          // Offsets are 1-based and grow with each entry's length, including a placeholder's
          // single byte.
          ms.writeInt(entryStream.size() + 1, getOffSize());
        }
        entryStream.writeTo(ms);
      }
    } else {
      throw new UnsupportedOperationException("moderate compress is permitted here only");
    }
  }

  /**
   * After appending, checks that the new entry's position equals toAbsIndex(id), so glyphs must
   * arrive in local-index order and subFontCount must already be set. A null buffer skips the
   * check.
   */
  @Override
  void addGlyph(MemoryStream buff, int id) {
    super.addGlyph(buff, id);
    if (buff != null) {
      int absIdInSub = toAbsIndex(id);
      if (absIdInSub != getEntriesCount() - 1) {
        throw new IllegalStateException("entriesCount=" + getEntriesCount() + "; absIdInSub=" + absIdInSub + "; newBiased=" + id);
      }
    }
  }

  boolean[] getUsedFlags() {
    return usedFlags;
  }

  MemoryStream getSubrStream() {
    return subrStream;
  }
}
