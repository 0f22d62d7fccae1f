package com.inet.font.type1.structs;

import com.inet.font.type1.Type1Options;
import com.inet.logging.LogManager;
import com.inet.shared.utils.MemoryStream;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * The Compact Font Format. CFF is standard technology used in font files.
 */
public class Type1CFont {

  /**
   * The name of the font.
   */
  private String fontName;

  /** The header block. */
  private HeaderBlock headerBlock;

  /** The name inddex block. */
  private FontNameIndex nameIndex;

  /** The top dict index block offset. */
  private int topDictOffset;

  /** The top dict index block. */
  private IndexBlock topDictIndex;

  /** The string index block. */
  private StringIndex stringIndex;

  /** The string index block offset. */
  private int stringOffset;

  /** The string index block size. */
  private int stringLength;

  /** The global subroutine index block. */
  private SubroutineIndex globalSubrs;

  /** The top dictionary. */
  private TopDict privateDict;

  /** All data from this cff as stream. */
  private CffDataReader reader;

  /**
   * Constructor only to assign reads and fontName.
   *
   * @param reads   all read from the stream as byte[]
   * @param hexName the hex name
   */
  public Type1CFont(@Nonnull CffDataReader reads, @Nonnull String hexName) {
    reader = reads;
    fontName = hexName;
  }

  /**
   * Gets the raw data hloder.
   *
   * @return the raw data holder
   */
  CffDataReader getReader() {
    return reader;
  }

  /**
   * Takes the information from the cff stream and writes it in a new stream. It is expected that all important data
   * is determined by the initial reading.
   *
   * @param allowedCharacters flags field of all required/reference characters
   *
   * @return the stream with all written data
   * @throws IOException Signals that an I/O exception has occurred.
   */
  public MemoryStream write(boolean[] allowedCharacters) throws IOException {
    MemoryStream ms = new MemoryStream();

    /** 1:Write Header */
    ms.write(reader.getBuffer(), 0, headerBlock.getLength());

    /** 2:Write Names */
    String[] names = new String[] { fontName };
    nameIndex.writeFontNames(names, ms);

    /** 3:Write Top Dict */
    MemoryStream topDict = privateDict.rebuildTopDict(stringIndex);
    topDictIndex.setWritePosition(ms.size());
    topDictIndex.writeIndex(new MemoryStream[] { topDict }, ms);

    /** 4: Write Strings */
    if (privateDict.isCid()) {
      // copy the original string index
      ms.write(reader.getBuffer(), stringOffset, stringLength);
    } else {
      // write all strings
      stringIndex.writeStrings(ms);
    }

    FontSubrs fontSubrs = FontSubrs.create(this, globalSubrs, isPrivateFlagSet());
    fontSubrs.compressSubrs(allowedCharacters);

    if (Type1Options.isModerate()) {
      fontSubrs.buildGlobalSubrStream().writeTo(ms);
    } else if (Type1Options.isStrong()) {
      fontSubrs.getGlobalSubrs().writeSubset(ms);
    } else {
      throw new UnsupportedOperationException("compress");
    }

    // write the encoded data behind the subrs
    int charStringsOffset = ms.size();

    /** 5: Write Global Subrs */
    if (Type1Options.isStrong()) {
      fontSubrs.writeGlobalSubrs(ms);
    } else {
      fontSubrs.writeSelected(ms, allowedCharacters);
    }

    /** 6:Write charstrings, charset and optional encoding */
    int charStringStart = topDictIndex.getEntryAt(0, ms).getStart();
    privateDict.writeSubsetData(ms, allowedCharacters, charStringsOffset, charStringStart, fontSubrs);

    return ms;
  }

  /**
   * Parses the Compact Font Format structure.
   *
   * @throws IOException Signals that an I/O exception has occurred.
   */
  public void parse() throws IOException {
    // parse the CFF format data in "cff"
    byte major = reader.readByte();
    byte minor = reader.readByte();
    byte hdrSize = reader.readByte();
    byte offSize = reader.readByte(); // global offset size

    headerBlock = new HeaderBlock(0, hdrSize, offSize, major, minor);

    int pCurr = hdrSize; // NAME INDEX
    int nameIndexSize = IndexBlock.indexSize(pCurr, reader);
    // names are not used. Override with the font name anyway.
    nameIndex = new FontNameIndex(pCurr, nameIndexSize, reader);
    nameIndex.readFontNames();

    pCurr += nameIndexSize;

    // top dict index

    topDictOffset = pCurr;
    int topDictSize = IndexBlock.indexSize(pCurr, reader);
    topDictIndex = new IndexBlock(pCurr, topDictSize, reader);
    if (topDictIndex.readCount() != 1) {
      LogManager.getApplicationLogger().warn("Type1C font object contains multiple fonts: " + topDictIndex.readCount());
    }

    pCurr += topDictSize;

    // string index
    stringOffset = pCurr;
    stringLength = IndexBlock.indexSize(pCurr, reader);
    stringIndex = new StringIndex(pCurr, stringLength, reader);
    stringIndex.readNames(); // all names are stored at this point

    pCurr += stringLength;

    // global subrs index
    int globalSubrsSize = IndexBlock.indexSize(pCurr, reader);
    globalSubrs = new SubroutineIndex(pCurr, globalSubrsSize, reader);

    IndexItem topDictItem = topDictIndex.getEntry(0);
    privateDict = new TopDict(topDictItem.getStart(), topDictItem.getLength(), reader);
  }

  /**
   * Gets the top dict block.
   *
   * @return the top dict block
   */
  TopDict getPrivateDict() {
    return privateDict;
  }

  /**
   * Checks if there is a subdirectory from which we take the subrs directory, or the main data stores the subrs
   * directory.
   *
   * @return true, if a chsr strings are either stored in a separate directory.
   */
  boolean isPrivateFlagSet() {
    return privateDict.isCid();
  }
}
