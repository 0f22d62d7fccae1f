package com.inet.font.truetype;

import com.inet.font.FontFamily;
import com.inet.font.FontUtils;
import com.inet.font.type1.Type1Options;
import com.inet.font.unicode.UnicodeCharBlockGroupList;
import com.inet.lib.list.IntList;
import com.inet.lib.list.StringList;
import com.inet.logging.LogManager;

import java.awt.Font;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The main class for reading true type fonts.
 */
public class TrueTypeFont
{

  private static final byte[] TTC_TAG = FontUtils.getBytes( "ttcf" );

  private String[][] familyNames; //[font number][name number]

  private String[][] fullNames; //[font number][name number]

  private StringList nameStrings = new StringList();

  private StringList styleNames = new StringList();

  /** some font names are not the same as the parsed full names
   * in this case we must use the full names instead of the family names */
  private boolean nonStandardStyle;

  private String postscriptName;

  private boolean[] embeddingAllowed;

  private int ttcOffset;

  private int[] ttcOffsets;

  private boolean isTtc;

  /**
   * the ranges of unicodes that are supported by the font.
   */
  private int[][] unicodeRanges;

  /**
   * the font file while it is parsed
   */
  private RandomAccessFile fontFile;

  private int[] cmapIndex;

  private int[] headIndex;

  private int[] hheaIndex;

  private int[] hmtxIndex;

  private int[] maxpIndex;

  private int[] nameIndex;

  private int[] os2Index;

  private int[] postIndex;

  private int[] cvtIndex;

  private int[] fpgmIndex;

  private int[] glyfIndex;

  private int[] locaIndex;

  private int[] prepIndex;

  private int[] kernIndex;

  private int[] cffIndex;

  private int[][] tableOffsets;

  private int[][] tableLengths;

  private int[][] tableChecksums;

  private String[][] tableTags;

  /** the index of the family name in the array familyNames */
  private int[] familyNameIndex;

  /** the encoding length of the best font name */
  private int bestFamilyRank = -1;;

  /** the index of the font name in the array fullNames */
  private int[] fullNameIndex;

  /** the encoding length of the best font name */
  private int bestFullRank = -1;

  /** a list of language codes of the default locale */
  private static IntList localeCodes = LocaleCodePages.getCodePages( Locale.getDefault() );

  private int styleFlags;

  private boolean[] fontReadable;

  private boolean[] fontChecked;

  private CmapTable[] cmapTables;

  private String[] familyClasses;

  private boolean type1;

  /**
   * parse true type file
   * @param trueTypeFilePath file path
   * @throws FileNotFoundException
   * @throws IllegalStateException if the font can not be read
   * @throws UnsupportedOperationException if the read data is not supported
   */
  TrueTypeFont( String trueTypeFilePath ) throws FileNotFoundException, IllegalStateException, UnsupportedOperationException
  {
    setFontPath( trueTypeFilePath );
    try
    {
      fontFile = new RandomAccessFile( getFontPath(), "r" );
      if( parseFontFile() )
      {
        // Faces are built unless this is a CFF font with checks enabled that Java can already use
        // as a TrueType font. In that case fontFaces stays null and loadFontFaces returns null.
        if( !isType1() || !Type1Options.checksEnabled
            || !FontUtils.isFontUsable( Font.createFont( Font.TRUETYPE_FONT, new File( trueTypeFilePath ) ) ) )
        {
          buildFontFaces();
        }
      }
    }
    catch( Exception e )
    {
      // Any failure while parsing is only printed, so the constructor still finishes. Callers
      // detect failure by finding fontFaces null or empty.
      e.printStackTrace();
    }
    finally
    {
      try
      {
        // fontFile is closed here, so every read from the font file must happen inside the
        // constructor. Later accessors only work with the values already parsed.
        fontFile.close();
        fontFile = null;
      }
      catch( Throwable e )
      {
        // ignore
      }
    }
  }

  /**
   * Loads the font faces as FontEntries from a TrueType or OpenType font file.
   * 
   * @param trueTypeFilePath font file to parse
   * @return all relevant font faces in a corresponding array or <code>null</code> if no font face is available in the given font file
   */
  public static FontEntry[] loadFontFaces( String trueTypeFilePath )
  {
    try
    {
      TrueTypeFont trueTypeFont = new TrueTypeFont( trueTypeFilePath );
      if( trueTypeFont.fontFaces == null )
      {
        return null;
      }
      FontEntry[] fontEntries = new FontEntry[trueTypeFont.fontFaces.size()];
      return trueTypeFont.fontFaces.toArray( fontEntries );
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
    return null;
  }

  private List<FontEntry> fontFaces;

  private void buildFontFaces()
  {
    fontFaces = new ArrayList<FontEntry>();
    for( int index = 0; index < fontCount; index++ )
    {
      // In readOs2Table only an fsType of exactly 2 clears embedding; any other value allows it.
      // Faces that do not allow embedding are logged and left out.
      if( !embeddingAllowed[index] )
      {
        if( fullNames != null && fullNames.length != 0 && index < getFullNames().length && getFullNames()[index] != null
            && getFullNames()[index].length != 0 )
        {
          LogManager.getApplicationLogger().info( "font " + getFullNames()[index][0] + " is not licensed for embedding" );
        }
      }
      else
      {
        String[][] names = nonStandardStyle ? fullNames : familyNames;
        // If no family name record was chosen, the first name is used as a fallback. This indexes
        // names[index], which may be the full names when nonStandardStyle is set.
        int familyNameIdx = familyNameIndex[index] != -1 ? familyNameIndex[index] : 0;
        String familyName = names[index][familyNameIdx];
        String fullName = fullNameIndex[index] != -1 ? names[index][fullNameIndex[index]] : null;
        FontFamily family = new FontFamily( fullName, familyName );
        family.setEmbedded( true );
        family.setFontCharacterBlocks( getCharBlocks( index ) );
        family.setFamilyClass( familyClasses[index] );
        family.setFontRank( FontUtils.getFontCode( familyName ) );
        family.setType1( isType1() );
        styleFlags = 0;
        readOs2Style( index );
        if( styleFlags != 0 )
        {
          int length = fullNames[index].length;
          // The full-name list can be shorter than the family-name index. The index is then
          // clamped to the last entry, and a list of length 0 would fail here.
          String faceName = fullNames[index][length > familyNameIdx ? familyNameIdx : length - 1];
          family.setStyle( styleFlags );
          family.setFaceName( faceName );
        }

        // A face is added only if its cmap has a usable best subtable.
        if( loadCmapTable( index ) )
        {
          FontEntry fontEntry = new FontEntry( family, styleFlags, fullNames[index], this, index, familyNames[index] );
          fontEntry.setSymbolic( checkFontCoverage( index ) );
          fontFaces.add( fontEntry );
        }
      }
    }
  }

  /** the count of fonts in the file, more than one only for the format TTC */
  private int fontCount = 1;

  /** various buffer to read data */
  private byte[] buffer = new byte[1024];

  /** order in which the font tables are written */
  private int[][] tableOrder;

  /**
   * parse font file
   * @throws IllegalStateException if the font can not be read
   * @throws UnsupportedOperationException if the read data is not supported
   */
  private boolean parseFontFile() throws IllegalStateException, UnsupportedOperationException
  {
    int pos = 0;
    long fileLength;
    try
    {
      fileLength = fontFile.length();
      int fileLen = fontFile.read( buffer, 0, buffer.length );
      if( fileLen < 32 )
      {
        LogManager.getApplicationLogger().error(
            new StringBuilder().append( "invalid font size: " ).append( fileLen ).append( "< " ).append( 32 ).toString() );
        return false;
      }
    }
    catch( Throwable e )
    {
      // if the font file can not be read then this font file is not valid
      throw new IllegalStateException( e.getMessage() );
    }

    // look if the font is true type collection font
    pos = 0;
    if( getFontPath().toLowerCase().endsWith( ".ttc" ) )
    {
      this.isTtc = true;
      if( !TagMatcher.matchesTag( buffer, 0, TTC_TAG, true ) )
      {
        throw new IllegalStateException( "invalid ttc file name " );
      }
      pos += 8;
      fontCount = readInt( pos );
      pos += 4;
      // A TTC header is "ttcf", a 4-byte version and a 4-byte font count, followed by one 4-byte
      // offset per font. A count larger than the remaining bytes divided by 4 cannot fit in the
      // file, so it is rejected before any array is sized with it.
      if( fontCount < 1 || fontCount > (fileLength - pos) / 4 )
      {
        throw new IllegalStateException( "invalid ttc directory count: " + fontCount );
      }
      ttcOffsets = new int[fontCount];
    }
    int directoryOffset = pos;
    tableOffsets = new int[fontCount][];
    tableLengths = new int[fontCount][];
    tableChecksums = new int[fontCount][];
    tableTags = new String[fontCount][];
    cmapIndex = new int[fontCount];
    headIndex = new int[fontCount];
    hheaIndex = new int[fontCount];
    hmtxIndex = new int[fontCount];
    maxpIndex = new int[fontCount];
    nameIndex = new int[fontCount];
    os2Index = new int[fontCount];
    postIndex = new int[fontCount];
    cvtIndex = new int[fontCount];
    fpgmIndex = new int[fontCount];
    glyfIndex = new int[fontCount];
    locaIndex = new int[fontCount];
    prepIndex = new int[fontCount];
    kernIndex = new int[fontCount];
    cffIndex = new int[fontCount];
    tableOrder = new int[fontCount][TrueTypeSubsetFont.TABLE_TAGS.length];
    embeddingAllowed = new boolean[fontCount];
    familyClasses = new String[fontCount];
    unicodeRanges = new int[fontCount][4];
    familyNames = new String[fontCount][];
    fullNames = new String[fontCount][];
    familyNameIndex = new int[fontCount];
    fullNameIndex = new int[fontCount];
    fontReadable = new boolean[fontCount];
    fontChecked = new boolean[fontCount];
    for( int i = 0; i < fontCount; i++ )
    {
      familyNameIndex[i] = -1;
      fullNameIndex[i] = -1;
    }
    cmapTables = new CmapTable[fontCount];
    for( int i = 0; i < fontCount; i++ )
    {
      cmapTables[i] = new CmapTable();
    }

    for( int index = 0; index < fontCount; index++ )
    {
      getCmapIndexes()[index] = -1;
      getHeadIndexes()[index] = -1;
      getHheaIndexes()[index] = -1;
      getHmtxIndexes()[index] = -1;
      getMaxpIndexes()[index] = -1;
      nameIndex[index] = -1;
      getOs2Indexes()[index] = -1;
      getPostIndexes()[index] = -1;
      cvtIndex[index] = -1;
      fpgmIndex[index] = -1;
      getGlyfIndexes()[index] = -1;
      getLocaIndexes()[index] = -1;
      prepIndex[index] = -1;
      kernIndex[index] = -1;
      cffIndex[index] = -1;
      if( isTtc )
      {
        // For a single font file ttcOffset stays 0, so the offset table is read from the start of
        // the file. For a TTC each font's offset table starts at the offset listed in the
        // collection header.
        ttcOffsets[index] = ttcOffset = readIntAt( directoryOffset + index * 4 );
      }

      pos = ttcOffset;
      int version = readIntAt( pos );
      if( version != 0x10000 )
      {
        if( version == 0x4F54544F )
        {
          // OTF font
          LogManager.getApplicationLogger().debug( "OTF Font " + getFontPath() );
        }
        else if( version != 0x10000 )
        {
          throw new IllegalStateException( "UNKNOWN FONT TYPE VERSION: " + version );
        }
      }
      pos += 4;

      int numTables = readUnsignedShortAt( pos );
      // Skips numTables and searchRange, entrySelector and rangeShift (2 bytes each), so pos lands
      // on the first 16-byte table record.
      pos += 8;
      readTableDirectory( pos, numTables, index ); // read the table directory

      // The name table must be read before resetBestRanks, because addNameRecord compares against
      // the ranks kept for the current font only.
      readNameTable( index );

      readOs2Table( index );

      resetBestRanks();
    }

    // Each face's fsSelection is read again when the faces are built.
    readOs2Style( 0 );

    // The temporary lists are dropped once parsing is done. readNameTable must not run again on
    // this instance, or it would fail on a null list.
    nameStrings = null;
    styleNames = null;

    return true;
  }

  /**
   * Reads the embedding permission, the unicode ranges and the generic family class
   * of a font from its OS/2 and post tables.
   *
   * @throws RuntimeException if the OS/2 table is missing
   */
  private FontFamilyResolver readOs2Table( int fontIndex )
  {
    FontFamilyResolver fontResolver = new FontFamilyResolver();

    int index = os2Index[fontIndex];
    int offset = -1;
    // A missing OS/2 table makes the whole file fail. The RuntimeException reaches the
    // constructor's catch and no faces are built.
    if( index == -1 || (offset = tableOffsets[fontIndex][index]) == -1 )
    {
      throw new RuntimeException( "Table OS/2 not found" );
    }

    // Embedding defaults to forbidden, so a read failure here also excludes the face.
    embeddingAllowed[fontIndex] = false;
    try
    {
      // fsType sits 8 bytes into the OS/2 table, after version, xAvgCharWidth, usWeightClass and
      // usWidthClass.
      fontFile.seek( offset + 8 );
      short fsType = fontFile.readShort();
      if( fsType != 2 )
      {
        embeddingAllowed[fontIndex] = true;
      }
    }
    catch( Throwable e )
    {
      LogManager.getApplicationLogger().info( "can not resolve permission for embedding:" );
      LogManager.getApplicationLogger().error( e );
    }
    // These defaults reach resolveGenericFamily whenever the OS/2 or post reads below fail.
    short fsType = -1;
    int panoseFamily = -1;
    int panoseSerif = -1;
    boolean fontIsPost = false;
    boolean fixedPitch = false;

    try
    {
      fontFile.seek( offset + 30 ); // at sFamilyClass, followed by the panose bytes and ulUnicodeRange
      fsType = fontFile.readShort();
      // The panose bytes are read one at a time. Only bFamilyType and bSerifStyle are kept; the 6
      // skipped bytes are the rest of the 10-byte panose block.
      fontFile.read();
      panoseFamily = fontFile.read();
      fontFile.read();
      panoseSerif = fontFile.read();
      fontFile.skipBytes( 6 );
      unicodeRanges[fontIndex][0] = fontFile.readInt();
      unicodeRanges[fontIndex][1] = fontFile.readInt();
      unicodeRanges[fontIndex][2] = fontFile.readInt();
      unicodeRanges[fontIndex][3] = fontFile.readInt();
    }
    catch( Throwable e )
    {
      LogManager.getApplicationLogger().info( "can not read unicode intervals" );
      LogManager.getApplicationLogger().error( e );
    }

    try
    {
      index = postIndex[fontIndex];
      if( index == -1 || (offset = tableOffsets[fontIndex][index]) == -1 )
      {
        LogManager.getApplicationLogger().error( "Table POST not found" );
      }
      else
      {
        // isFixedPitch is 12 bytes into the post table, after version, italicAngle,
        // underlinePosition and underlineThickness.
        fontFile.seek( offset + 12 ); // move to table
        fixedPitch = fontFile.readInt() != 0; // post.isFixedPitch
        fontIsPost = true;
      }
    }
    catch( Throwable e )
    {
      LogManager.getApplicationLogger().info( "can not read post table" );
      LogManager.getApplicationLogger().error( e );
    }

    familyClasses[fontIndex] = FontFamilyResolver.resolveGenericFamily( fsType, panoseFamily, panoseSerif, fontIsPost,
        fixedPitch );

    // Checking here, while the file is still open, fills the fontReadable cache that
    // buildFontFaces reads later through checkFontCoverage.
    checkFontCoverage( fontIndex );
    return fontResolver;
  }

  /**
   * Reads the family names, full names and the postscript name of a font from its name table.
   */
  private void readNameTable( int fontIndex )
  {
    String name;
    // The lookup assumes a name record exists. If nameIndex is -1 the array access throws, since
    // the -1 check only tests the offset.
    int offset = getTableOffsets()[fontIndex][nameIndex[fontIndex]];
    if( offset == -1 )
    {
      LogManager.getApplicationLogger().info( "Table name not found" );
    }
    else
    {
      // clear the name lists
      truncateNames( 0 );
      int platformId = 0;
      int encodingId = 0;
      int languageId = 0;
      int nameId = 0;

      int offsetStr = 0;
      int offsetStrTable = 0;
      int lengthStr = 0;
      try
      {
        fontFile.seek( offset + 2 );
        int numRecords = fontFile.readUnsignedShort();
        offsetStrTable = fontFile.readUnsignedShort();
        // A count outside 1..1000 is treated as corrupt. The font then gets a single empty family
        // name and full name, so later indexing with [0] does not fail.
        if( numRecords < 1 || numRecords > 1000 )
        {
          LogManager.getApplicationLogger().error( "invalid names number " + numRecords + " in font " + fontIndex );
          familyNames[fontIndex] = new String[] { "" };
          fullNames[fontIndex] = new String[] { "" };
          return;
        }

        long nextName = 0;
        for( int k = 0; k < numRecords; k++ )
        {
          platformId = fontFile.readUnsignedShort();
          encodingId = fontFile.readUnsignedShort();
          languageId = fontFile.readUnsignedShort();
          nameId = fontFile.readUnsignedShort();
          switch( nameId )
          {
            case 1:
            case 2:
            case 4:
            case 6:
              lengthStr = fontFile.readUnsignedShort();
              offsetStr = fontFile.readUnsignedShort();
              nextName = fontFile.getFilePointer();

              int stringPos = offset + offsetStrTable + offsetStr;
              // Unicode, Windows and platform 2 encoding 1 store names as UTF-16BE; every other
              // platform is read byte by byte as ISO-8859-1.
              if( platformId == 0 || platformId == 3 || platformId == 2 && encodingId == 1 )
              {
                name = readUtf16String( stringPos, lengthStr );
              }
              else
              {
                name = readString( stringPos, lengthStr );
              }
              addNameRecord( platformId, encodingId, languageId, nameId, name, fontIndex );
              // Reading a string moves the file pointer, so it is restored to the next name record
              // before the loop continues.
              fontFile.seek( nextName );
              break;

            default:
              // Each record is 12 bytes. After the 8 bytes of IDs, a record that is not wanted
              // leaves only its length and offset to skip.
              skip( 4 );
              break;
          }
        }
      }
      catch( Throwable e )
      {
        LogManager.getApplicationLogger().error( "by reading font names:" );
        LogManager.getApplicationLogger().error( e );
      }

      // family names that are not part of any full name are added to the full names
      removeDuplicateNames();
      // nameStrings indexes must line up with familyNameIndex set in addNameRecord. Only
      // removeDuplicateNames runs in between, and it changes nothing but styleNames.
      familyNames[fontIndex] = nameStrings.toArray();
      fullNames[fontIndex] = styleNames.toArray();
      truncateNames( 0 );
    }
  }

  /**
   * adds every family name that is not contained in any of the full names to the full names
   */
  private void removeDuplicateNames()
  {
    int size;
    if( (size = nameStrings.size()) == 0 )
    {
      return;
    }
    String name;

    for( int i = 0; i < size; i++ )
    {
      name = nameStrings.elementAt( i );
      int k;
      for( k = 0; k < styleNames.size(); k++ )
      {
        // The match is a substring test. Family "Arial" is already covered by full name "Arial
        // Bold" and is not added.
        if( styleNames.elementAt( k ).indexOf( name ) != -1 )
        {
          break;
        }
      }
      if( k == styleNames.size() )
      {
        addName( name );
      }
    }
  }

  private void truncateNames( int size )
  {
    nameStrings.setSize( size );
    styleNames.setSize( size );
  }

  private void addName( String name )
  {
    styleNames.addElement( name );
  }

  /**
   * @param pos position of the first table in the table directory
   * @param numTables the count of tables in the table directory
   * @param fontIndex the index of the font in the TTC file
   * @throws UnsupportedOperationException if the offset of a table is negative
   */
  private void readTableDirectory( int pos, int numTables, int fontIndex ) throws UnsupportedOperationException
  {
    int[] offsets = tableOffsets[fontIndex] = new int[numTables];
    int[] lengths = tableLengths[fontIndex] = new int[numTables];
    int[] checksums = tableChecksums[fontIndex] = new int[numTables];
    String[] tableTags = this.tableTags[fontIndex] = new String[numTables];

    for( int i = 0; i < numTables; i++ )
    {
      // Table records are 16 bytes: tag, checksum, offset and length, 4 bytes each.
      if( i > 0 )
      {
        pos += 16;
      }

      String tableTag = readString( pos, 4 );
      tableTags[i] = tableTag;

      if( tableTag.equals( "cmap" ) )
      {
        cmapIndex[fontIndex] = i;
      }
      else if( tableTag.equals( "head" ) )
      {
        headIndex[fontIndex] = i;
      }
      else if( tableTag.equals( "hhea" ) )
      {
        hheaIndex[fontIndex] = i;
      }
      else if( tableTag.equals( "hmtx" ) )
      {
        hmtxIndex[fontIndex] = i;
      }
      else if( tableTag.equals( "maxp" ) )
      {
        maxpIndex[fontIndex] = i;
      }
      else if( tableTag.equals( "name" ) )
      {
        nameIndex[fontIndex] = i;
      }
      else if( tableTag.equals( "OS/2" ) )
      {
        os2Index[fontIndex] = i;
      }
      else if( tableTag.equals( "post" ) )
      {
        postIndex[fontIndex] = i;
      }
      else if( tableTag.equals( "cvt " ) )
      {
        cvtIndex[fontIndex] = i;
      }
      else if( tableTag.equals( "fpgm" ) )
      {
        fpgmIndex[fontIndex] = i;
      }
      else if( tableTag.equals( "glyf" ) )
      {
        glyfIndex[fontIndex] = i;
      }
      else if( tableTag.equals( "loca" ) )
      {
        locaIndex[fontIndex] = i;
      }
      else if( tableTag.equals( "prep" ) )
      {
        prepIndex[fontIndex] = i;
      }
      else if( tableTag.equals( "kern" ) )
      {
        kernIndex[fontIndex] = i;
      }
      else if( tableTag.equals( "CFF " ) )
      {
        cffIndex[fontIndex] = i;
        // One CFF table marks the whole instance as Type1. This flag also decides the table order
        // of every later font in a collection.
        setType1( true );
      }

      checksums[i] = readIntAt( pos + 4 );

      int offset = readIntAt( pos + 8 );

      if( offset < 0 )
      {
        throw new UnsupportedOperationException( "Offset of table is negative: " + tableTag );
      }

      offsets[i] = offset;
      lengths[i] = readIntAt( pos + 12 );
    }

    // The slot order must match the positions in TrueTypeSubsetFont.TABLE_TAGS. Missing tables are
    // stored as -1.
    if( type1 )
    {
      // just write out in table order
      tableOrder[fontIndex][0] = cffIndex[fontIndex];
      tableOrder[fontIndex][1] = cmapIndex[fontIndex];
      tableOrder[fontIndex][2] = headIndex[fontIndex];
      tableOrder[fontIndex][3] = hheaIndex[fontIndex];
      tableOrder[fontIndex][4] = hmtxIndex[fontIndex];
      tableOrder[fontIndex][5] = maxpIndex[fontIndex];
      tableOrder[fontIndex][6] = nameIndex[fontIndex];
      tableOrder[fontIndex][7] = postIndex[fontIndex];
      tableOrder[fontIndex][8] = os2Index[fontIndex];
    }
    else
    {
      // just write out in table order
      tableOrder[fontIndex][0] = cmapIndex[fontIndex];
      tableOrder[fontIndex][1] = cvtIndex[fontIndex];
      tableOrder[fontIndex][2] = fpgmIndex[fontIndex];
      tableOrder[fontIndex][3] = glyfIndex[fontIndex];
      tableOrder[fontIndex][4] = headIndex[fontIndex];
      tableOrder[fontIndex][5] = hheaIndex[fontIndex];
      tableOrder[fontIndex][6] = hmtxIndex[fontIndex];
      tableOrder[fontIndex][7] = locaIndex[fontIndex];
      tableOrder[fontIndex][8] = maxpIndex[fontIndex];
      tableOrder[fontIndex][9] = prepIndex[fontIndex];
      tableOrder[fontIndex][10] = nameIndex[fontIndex];
      tableOrder[fontIndex][11] = postIndex[fontIndex];
      tableOrder[fontIndex][12] = os2Index[fontIndex];
    }
  }

  /**
   * Reads a 4 byte int from the TrueType file
   *
   * @param offset
   * @throws RuntimeException an <code>RuntimeException</code> is thrown if the reading of font file is not possible
   */
  private int readIntAt( int offset )
  {
    try
    {
      fontFile.seek( offset );
      return fontFile.readInt();
    }
    catch( Throwable e )
    {
      LogManager.getApplicationLogger().error( e );
      throw new RuntimeException();
    }
  }

  /**
   * Reads a 2 byte int from the TrueType file
   *
   * @param offset
   * @throws RuntimeException an <code>RuntimeException</code> is thrown if the reading of font file is not possible
   */
  private int readUnsignedShortAt( int offset )
  {
    try
    {
      fontFile.seek( offset );
      return fontFile.readUnsignedShort();
    }
    catch( Throwable e )
    {
      LogManager.getApplicationLogger().error( e );
      throw new RuntimeException();
    }
  }

  /**
   * Reads a char from the TrueType file
   * @param offset
   * @throws RuntimeException an <code>RuntimeException</code> is thrown if the reading of font file is not possible
   */
  private char readCharAt( int offset )
  {
    try
    {
      fontFile.seek( offset );
      return fontFile.readChar();
    }
    catch( Throwable e )
    {
      LogManager.getApplicationLogger().error( e );
      throw new RuntimeException();
    }
  }

  /**
   * Reads a ISO-8859-1 string from the TrueType file
   *
   * @param offset
   * @param length
   * @throws RuntimeException an <code>RuntimeException</code> is thrown if the reading of font file is not possible
   */
  private String readString( int offset, int length )
  {
    byte[] buf = new byte[length];
    try
    {
      fontFile.seek( offset );
      if( fontFile.read( buf, 0, length ) < length )
      {
        throw new RuntimeException( "unexpected end of font file" );
      }
      // Each byte becomes the character of the same value, so no byte sequence can fail to decode.
      return new String( buf, "ISO-8859-1" );
    }
    catch( Exception e )
    {
      throw new RuntimeException( "can't read string: " + e.getMessage() );
    }
  }

  /**
   * Reads a UTF-16 string from the TrueType file
   *
   * @param offset
   * @param length
   */
  private String readUtf16String( int offset, int length )
  {
    StringBuilder sbuf = new StringBuilder();
    // An odd byte length drops the last byte. For example, length 9 reads 4 chars.
    int numChars = length / 2;
    for( int k = 0; k < numChars; k++ )
    {
      sbuf.append( readCharAt( offset ) );
      offset += 2;
    }
    return sbuf.toString();
  }

  /**
   * Reads a 4 byte int from buffer
   *
   * @param offset
   */
  private int readInt( int offset )
  {
    // Big-endian decode from the header buffer. The bytes 00 00 00 03 give 3.
    return (buffer[offset] & 0xFF) << 24 | (buffer[offset + 1] & 0xFF) << 16 | (buffer[offset + 2] & 0xFF) << 8
        | buffer[offset + 3] & 0xFF;
  }

  /**
   * get the encoding length of the font name which is saved in the font file
   * with the platform identificator and the encoding identificator
   */
  private int getEncodingLength( int platformId, int encodingId )
  {
    // A higher value marks a preferred name encoding: Windows Unicode gives 8, Windows symbol
    // gives 6, Unicode and Macintosh give 4, and anything else gives 0.
    int encodingLength = 0;
    switch( platformId )
    {
      case 0:
      case 1:
        encodingLength = 4;
        break;
      case 3:
        if( encodingId == 0 )
        {
          encodingLength = 6;
        }
        else if( encodingId == 1 )
        {
          encodingLength = 8;
        }
        break;
    }
    return encodingLength;
  }

  /**
   * registers a record of the name table
   *
   * @param platformId the platform identifier Code
   * @param platformEncodingId the Platform-specific encoding identifier
   * @param languageId the language identifier
   * @param nameId the number of the name defined in the TrueType font
   * @param name the font name or a part of the font name
   */
  private void addNameRecord( int platformId, int platformEncodingId, int languageId, int nameId, String name, int fontIndex )
  {
    if( name.trim().length() == 0 )
    {
      LogManager.getApplicationLogger().error( "true type fonts: name not found" );
      return;
    }
    // US English and language 0 count as the default language. A locale match is only considered
    // for other languages.
    boolean matchingLang = languageId == 0x0409 || languageId == 0;

    boolean matchingLocale = !matchingLang && (localeCodes != null && localeCodes.contains( languageId ));
    int enc = getEncodingLength( platformId, platformEncodingId );
    switch( nameId )
    {
      case 1:
        // family name
        StringList nameList = nameStrings;
        int idx = nameList.indexOf( name );
        if( idx == -1 )
        {
          idx = nameList.size();
          nameList.addElement( name );
        }
        // With equal rank, a default-language record replaces the earlier choice; any other record
        // needs a strictly higher rank to win.
        if( ((matchingLang && enc >= bestFamilyRank) || enc > bestFamilyRank) )
        {
          familyNameIndex[fontIndex] = idx;
          bestFamilyRank = enc;
        }
        // A family name in the default locale's language also becomes the full-name index. This
        // indexes familyNames and is used as FontFamily's full name.
        if( ((matchingLocale && enc >= bestFullRank)) )
        {
          fullNameIndex[fontIndex] = idx;
          bestFullRank = enc;
        }
        break;
      case 2:
        // subfamily (style) name
        if( matchingLang )
        {
          switch( name )
          {
            case "":
            case "Regular":
            case "Bold":
            case "Bold Italic":
            case "Bold Oblique":
            case "Italic":
            case "Oblique":
              break;
            default:
              // Any style name outside the standard set switches every face in this file to use
              // full names instead of family names.
              nonStandardStyle = true;
          }
        }
        break;
      case 4:
        // full name
        StringList styleList = styleNames;
        if( styleList.indexOf( name ) == -1 )
        {
          styleList.addElement( name );
        }
        break;
      case 6:
        // postscript name
        if( postscriptName == null || platformId == 3 && platformEncodingId == 1 )
        {
          postscriptName = name;
        }
        break;
    }
  }

  private void resetBestRanks()
  {
    bestFamilyRank = -1;
    bestFullRank = -1;
  }

  private void readOs2Style( int fontIndex )
  {
    int offset = getTableOffsets()[fontIndex][getOs2Indexes()[fontIndex]];
    if( offset == -1 )
    {
      LogManager.getApplicationLogger().info( "Table OS_2 not found" );
    }
    else
    {
      try
      {
        fontFile.seek( offset + 2 );
        // This lands 62 bytes into the OS/2 table, at fsSelection.
        skip( 60 );
        int flags = fontFile.readUnsignedShort();
        boolean italic = (flags & 1) > 0;
        boolean bold = (flags & 0x20) > 0;
        boolean regular = (flags & 0x40) > 0;
        // A regular flag that conflicts with bold or italic is treated as plain.
        if( regular && (italic || bold) )
        {
          LogManager.getApplicationLogger().warn( "font  is bad defined" );
          italic = bold = false;
        }
        if( bold )
        {
          styleFlags |= Font.BOLD;
        }
        if( italic )
        {
          styleFlags |= Font.ITALIC;
        }
      }
      catch( IOException e )
      {
        LogManager.getApplicationLogger().error( "can not read font style" );
      }
    }
  }

  /**
   * @param fontIndex the index of the font in its file
   * @return the result of the symbol font check, computed once per font
   */
  private boolean checkFontCoverage( int fontIndex )
  {
    // The result is cached, because the check may need the file, which is closed after
    // construction.
    if( fontChecked[fontIndex] )
    {
      return fontReadable[fontIndex]; // already checked
    }
    fontChecked[fontIndex] = true;
    boolean readable = false;
    try
    {
      // The coverage bits come from readCmapCoverage. 5 is Windows symbol plus the OS/2 symbol
      // flag; 6 and 7 are Unicode, optionally with Windows symbol, plus that flag. Lower values
      // leave the font marked not symbolic.
      switch( readCmapCoverage( fontIndex ) )
      {
        case 5:
          // microsoft symbol font. No mapping in most cases!
          readable = SymbolFontChecker.isSymbolFont( this, fontIndex, fontFile );
          break;
        case 6:
        case 7:
          // special unicode symbol font!
          readable = SymbolFontChecker.isSymbolFont( this, fontIndex, fontFile );
          break;
      }
    }
    catch( Exception ex )
    {
      LogManager.getApplicationLogger().error( "font reading: " + ex.getMessage() );
    }
    fontReadable[fontIndex] = readable;
    return readable;
  }

  private int getTableOffset( int fontIndex, String tableName ) throws IOException, IllegalArgumentException
  {
    // -2 means the table name is not supported, while -1 means the font has no such table.
    int index = -2;
    if( tableName.equals( "cmap" ) )
    {
      index = getCmapIndexes()[fontIndex];
    }
    else if( tableName.equals( "OS/2" ) )
    {
      index = getOs2Indexes()[fontIndex];
    }

    if( index == -2 )
    {
      throw new IllegalArgumentException( "invalid table name: " + tableName );
    }
    if( index == -1 )
    {
      throw new IllegalArgumentException( "invalid index of " + tableName );
    }
    if( getTableOffsets()[fontIndex][index] == -1 )
    {
      throw new IOException( "Font tabel " + tableName + " not found" );
    }
    return getTableOffsets()[fontIndex][index];
  }

  /**
   * read the platform ids and encoding ids of the cmap subtables
   *
   * @return char coverage in the CMAP table: 1 = Microsoft symbol encoding, 2 = Unicode encoding,
   *         4 = symbol flag of the OS/2 table
   */
  private int readCmapCoverage( int fontIndex ) throws IOException
  {
    int coverage = 0;

    // select correct offset and cmaps
    int offset = getTableOffset( fontIndex, "cmap" );

    // read header and num tables
    fontFile.seek( offset );
    int version = fontFile.readUnsignedShort();
    if( version != 0 )
    {
      LogManager.getApplicationLogger().info( "cmap version " + version );
    }
    int tablesNum = fontFile.readUnsignedShort();
    if( tablesNum < 0 || tablesNum > 5 )
    {
      LogManager.getApplicationLogger().info( "tables_number=" + tablesNum );
    }

    int platformId;
    int encodingId;
    for( int k = 0; k < tablesNum; k++ )
    {
      platformId = fontFile.readUnsignedShort();
      encodingId = fontFile.readUnsignedShort();
      // The 4 bytes skipped are the subtable offset, which is not needed for coverage.
      skip( 4 );
      switch( platformId )
      {
        case 0:
          switch( encodingId )
          {
            case 0:
            case 3:
              coverage |= 2;
              break;
          }
          break;
        case 3:
          // Microsoft Windows
          switch( encodingId )
          {
            case 0:
              coverage |= 1;
              break;
          }
          break;
      }
    }

    // The OS/2 table is read only when some recognised cmap encoding was found.
    if( coverage != 0 && hasOs2Flag( fontIndex ) )
    {
      coverage |= 4;
    }

    return coverage;
  }

  /**
   * read OS2 table and test if font has symbolic flag
   * @return true if the symbol code page flag is set or the OS/2 table has version 0
   */
  private boolean hasOs2Flag( int fontIndex ) throws IOException
  {
    int offset = getTableOffset( fontIndex, "OS/2" );
    fontFile.seek( offset );
    int version = fontFile.readUnsignedShort();
    // Together with the version, this skips 78 bytes to ulCodePageRange1. The top bit there is the
    // symbol character set.
    skip( 76 );
    if( version > 0 )
    {
      int flags = fontFile.readInt();
      if( (flags & 0x80000000) != 0 )
      {
        return true;
      }
    }
    else
    {
      // An OS/2 table of version 0 has no code page field, so it always counts as symbolic.
      return true;
    }

    return false;
  }

  FontEntry getFontFace( int index )
  {
    return fontFaces.get( index );
  }

  /**
   * skip count bytes
   * @param count
   * @throws IOException
   */
  private void skip( int count ) throws IOException
  {
    if( fontFile.skipBytes( count ) < count )
    {
      throw new IOException( "expected longer font file" );
    }
  }

  UnicodeCharBlockGroupList getCharBlocks( int fontIndex )
  {
    return UnicodeCharBlockGroupList.getUnicodeCharBlockGroupList( unicodeRanges[fontIndex] );
  }

  private String fontPath;

  void setFontPath( String fontPath )
  {
    this.fontPath = fontPath;
  }

  /**
   * @return a physical path to the true type file
   */
  public String getFontPath()
  {
    return fontPath;
  }

  /**
   * @return the fullNames
   */
  String[][] getFullNames()
  {
    return fullNames;
  }

  /**
   * @return the familyNames
   */
  String[][] getFamilyNames()
  {
    return familyNames;
  }

  int[][] getTableIndexes()
  {
    return tableOrder;
  }

  /**
   * @return For a given font the index of the cmap table for the table name.
   */
  int[] getCmapIndexes()
  {
    return cmapIndex;
  }

  /**
   * @return For a given font the index of the head table for the table name.
   */
  int[] getHeadIndexes()
  {
    return headIndex;
  }

  int[] getHheaIndexes()
  {
    return hheaIndex;
  }

  int[] getHmtxIndexes()
  {
    return hmtxIndex;
  }

  int[] getMaxpIndexes()
  {
    return maxpIndex;
  }

  /**
   * @return For a given font the index of the os2 table for the table name.
   */
  int[] getOs2Indexes()
  {
    return os2Index;
  }

  /**
   * @return For a given font the index of the post table for the table name.
   */
  int[] getPostIndexes()
  {
    return postIndex;
  }

  /**
   * @return For a given font the index of the glyf table for the table name.
   */
  int[] getGlyfIndexes()
  {
    return glyfIndex;
  }

  /**
   * @return For a given font the index of the loca table for the table name.
   */
  int[] getLocaIndexes()
  {
    return locaIndex;
  }

  /**
   * @return For a given font the index of the CFF table for the table name.
   */
  public int[] getCffIndexes()
  {
    return cffIndex;
  }

  /**
   * @return the offsets of the tables for each font
   */
  public int[][] getTableOffsets()
  {
    return tableOffsets;
  }

  public int[][] getTableLengths()
  {
    return tableLengths;
  }

  /**
   * @return checksums of tables
   */
  public int[][] getTableChecksums()
  {
    return tableChecksums;
  }

  /**
   * @return tags of tables
   */
  String[][] getTableTags()
  {
    return tableTags;
  }

  /**
   * read cmap table from the font file for a given font in the index
   */
  private boolean loadCmapTable( int fontIndex )
  {
    try
    {
      int offset = getTableOffsets()[fontIndex][getCmapIndexes()[fontIndex]];
      fontFile.seek( offset );
      int version = fontFile.readUnsignedShort();
      if( version != 0 )
      {
        LogManager.getApplicationLogger().info( "cmap version " + version );
      }
      int numTables = fontFile.readUnsignedShort();
      if( numTables == 0 )
      {
        LogManager.getApplicationLogger().info( "no cmap subtables found" );
        return false;
      }
      for( int k = 0; k < numTables; k++ )
      {
        int platformId = fontFile.readUnsignedShort();
        int platformEncodingId = fontFile.readUnsignedShort();
        // Subtable offsets are relative to the start of the cmap table and are stored unchanged.
        offset = fontFile.readInt();
        cmapTables[fontIndex].addSubtable( platformId, platformEncodingId, offset );
      }
      return cmapTables[fontIndex].getBestSubtable() != null;
    }
    catch( IOException e )
    {
      LogManager.getApplicationLogger().error( e );
    }
    return false;
  }

  public CmapSubtable getCmapTable( int fontIndex )
  {
    return cmapTables[fontIndex].getBestSubtable();
  }

  public String getFamilyClass( int fontIndex )
  {
    return familyClasses[fontIndex];
  }

  private void setType1( boolean type1 )
  {
    this.type1 = type1;
  }

  public boolean isType1()
  {
    return type1;
  }

  public String getPostscriptName()
  {
    return this.postscriptName;
  }

}
