package com.inet.font.type1.structs;

import com.inet.font.type1.Type1Options;
import com.inet.logging.LogManager;
import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Local or global subroutines block.
 */
public class SubroutineIndex extends CffIndex {

  /** The cached subr relative global index bias. */
  private int cachedBias;

  /** The count of used sub fonts. */
  private int subFontCount;

  /**
   * A list of the used subroutines with their indexes in the subset.
   */
  private Map<Integer, SubrUsage> entries;

  /** The flags for the used charstrings. */
  private boolean[] usedFlags;

  /** The stream with that compressed subrs. */
  private MemoryStream compressedStream;

  /**
   * Instantiates a new local or global subroutines block.
   *
   * @param offset
   *          the offset
   * @param blockSize
   *          the size
   * @param db
   *          the db
   * @throws EOFException
   *           the EOF exception
   */
  SubroutineIndex(int offset, int blockSize, CffDataReader db) throws EOFException {
    super(offset, blockSize, db);

    cachedBias = -1;
    subFontCount = -1;
    entries = new LinkedHashMap<Integer, SubrUsage>();
    usedFlags = new boolean[getCount()];
  }

  /**
   * Calculates the global subrs bias value dependent on the count of items in global subrs.
   *
   * @return global bias value
   * @throws EOFException
   *           the eOF exception
   */
  @Override
  int getBias() throws EOFException {
    if (cachedBias == -1) {
      int biased = readCount();
      cachedBias = biasFor(biased);

    }
    return cachedBias;
  }

  /**
   * Gets a suitable bias value for the font count given.
   *
   * @param fontCount
   *          the font count
   * @return the bias
   */
  private int biasFor(int fontCount) {
    int biased;
    if (fontCount < 1240) {
      biased = 107;
    } else if (fontCount < 33900) {
      biased = 1131;
    } else {
      biased = 32768;
    }
    return biased;
  }

  /**
   * Marks the subr as used.
   *
   * @param idx
   *          index absolute in the lit of all charstrings
   */
  void markUsed(int idx) {
    getUsedFlags()[idx] = true;
  }

  /**
   * Adds a subroutine to the subset index.
   *
   * @param absIdx
   *          the abs idx in the initial charstrings index
   */
  void addEntry(int absIdx) {
    if (!entries.containsKey(absIdx)) {
      entries.put(absIdx, new SubrUsage(entries.size()));
    }
  }

  /**
   * Returns information that a subroutine by the given id can be skipped.
   *
   * @param absIdx
   *          index absolute in the lit of all charstrings
   * @return true if the subroutine can be skipped, false otherwise
   */
  @Override
  boolean isSkipped(int absIdx) {
    if (entries != null) {
      SubrUsage entry = entries.get(absIdx);
      return entry.isUsed();
    } else {
      throw new IllegalStateException("subroutine id not found " + absIdx);
    }
  }

  /**
   * Set the flag to a subset entry that the stream is available and stored in the lit of a subset. The stream of the
   * subset entry can be deleted now.
   *
   * @param absIdx
   *          index absolute in the local lit of all charstrings
   */
  void releaseEntry(int absIdx) {
    if (entries != null) {
      entries.get(absIdx).markUsed();
    }
  }

  /**
   * Calculate and returns the rel index from the given abs idx.
   *
   * @param absIdx
   *          index absolute in the local lit of all charstrings
   * @return the rel index
   * @throws EOFException
   *           the EOF exception
   */
  int toRelative(int absIdx) throws EOFException {
    SubrUsage entry = entries.get(absIdx);
    if (entry == null) {
      LogManager.getApplicationLogger().error("biased Id In Font is null" + absIdx);
    }
    int absIdInSub = entry.getIndex();
    if (subFontCount == -1) {
      if (entries != null) {
        subFontCount = entries.size();
        if (subFontCount == -1) {
          throw new IllegalStateException("count in subroutine index for sub font is not set");
        }
      } else {
        throw new IllegalStateException("sub font count is not set");
      }
    }
    int newBiased = absIdInSub - biasFor(subFontCount);
    return newBiased;
  }

  /**
   * Calculate Abs Index in Sub Font from the given rel.
   *
   * @param biased
   *          as rel
   * @return unbiased index
   */
  private int toAbsolute(int biased) {
    if (subFontCount != -1) {
      return biased + biasFor(subFontCount);
    }
    throw new IllegalStateException("sub font count is not set");
  }

  /**
   * Only add the used charstrings in the stream mode.
   *
   * @throws EOFException
   *           the EOF exception
   */
  void writeCompressed() throws EOFException {
    MemoryStream ms = new MemoryStream();
    compressedStream = ms;
    if (subFontCount == -1) {
      subFontCount = 0;
      for (int i = 0; i < getUsedFlags().length; i++) {
        if (getUsedFlags()[i]) {
          subFontCount++;
        }
      }
    }
    if (Type1Options.isModerate()) {
      int count = readCount();

      ms.writeShort(count); // count global subrs
      if (count != 0) {
        ms.write(this.offSize);
        ms.writeInt(1, this.offSize);
        byte[] reads = getReader().getBuffer();
        // create fake streams
        MemoryStream fakeInput = new MemoryStream();

        // write the offsets
        for (int i = 0; i < count; i++) {
          if (getUsedFlags()[i]) {
            IndexItem ix = getEntry(i);
            fakeInput.write(reads, ix.getStart(), ix.getLength());
          } else {
            fakeInput.write(-93); // placeholder for an unused subroutine
          }
          ms.writeInt(fakeInput.size() + 1, this.offSize);
        }
        // write the charstrings with an actual offset
        fakeInput.writeTo(ms);
      }
    } else {
      throw new UnsupportedOperationException("moderate compress is permitted here only");
    }
  }

  /**
   * Gets the unbiased id ascending over all entries of the subset. Skipped entries are not counted.
   *
   * @param ms
   *          the stream
   * @param biasedId
   *          old id from the initial font glyphs
   */
  @Override
  void addEntry(MemoryStream ms, int biasedId) {
    super.addEntry(ms, biasedId);
    if (ms != null) {
      // calculate here the unbiased id in the sub for and check the entries count
      int absIdInSub = toAbsolute(biasedId);
      if (absIdInSub != getEntryCount() - 1) {
        throw new IllegalStateException(
            "entriesCount=" + getEntryCount() + "; absIdInSub=" + absIdInSub + "; newBiased=" + biasedId);
      }
    }
  }

  /**
   * Gets the used flags.
   *
   * @return the used flags
   */
  boolean[] getUsedFlags() {
    return usedFlags;
  }

  /**
   * Gets the compressed stream.
   *
   * @return the compressed stream
   */
  MemoryStream getCompressedStream() {
    return compressedStream;
  }

}
