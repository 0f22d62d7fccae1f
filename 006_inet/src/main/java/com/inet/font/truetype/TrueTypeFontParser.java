package com.inet.font.truetype;

import com.inet.cache.shutdown.ShutdownManager;
import com.inet.font.CharCodeMap;
import com.inet.font.FontFamily;
import com.inet.font.FontUtils;
import com.inet.font.unicode.CharBlockCollector;
import com.inet.font.unicode.FontCoverageFilter;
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
 * Parses a TrueType or OpenType file, or every font of a .ttc collection, into FontEntry objects.
 * Per-font data lives in parallel arrays indexed by font number (0 to fontCount - 1), and a table
 * index of -1 means the table was not found.
 */
public class TrueTypeFontParser
{
  /**
   * The first four bytes of a .ttc file must match this tag; readFontHeader checks them only when
   * the path ends with ".ttc".
   */
  private static final byte[] ttcTag = FontUtils.getBytes("ttcf");

  /**
   * Windows language ids for the JVM default locale, computed once per class. Name records in
   * these languages may be chosen as the localized family name.
   */
  private static IntList localeIds = WindowsLocaleId.getLcidsForLocale( Locale.getDefault() );

  private boolean[] embeddingAllowed;

  private String fontPath;

  private boolean deleteOnFinalize;

  private String[][] familyNames;

  private String[][] styleNames;

  private StringList nameCandidates = new StringList();

  private StringList styleCandidates = new StringList();

  private boolean hasCustomStyleName;

  private String postScriptName;

  /**
   * Stays 1 for a plain .ttf; for a .ttc it is read from the collection header.
   */
  private int fontCount = 1;

  private boolean isTtcFile;

  private int[][] unicodeRanges;

  private RandomAccessFile fontFile;

  private byte[] buffer = new byte[1024];

  private List<FontEntry> fonts;

  // index of the family name per font
  private int[] familyNameIndexes;

  private int[] styleNameIndexes;

  /**
   * score of name index which is provide by family name index
   */
  private int familyNameScore = -1;

  /**
   * score of name index which is provide by style name index
   */
  private int styleNameScore = -1;

  private int fontStyleFlags;

  private boolean[] glyphFlagResults;

  private boolean[] glyphFlagComputed;

  private CmapTable[] cmapReaders;

  private boolean isType1Font;

  private boolean isProblematic;

  /**
   * Indices of necessary tables in the tables being read (.ttf).
   */
  private int[][] tableIndexes;

  private int[] cmapTableIndexes;

  private int[] headTableIndexes;

  private int[] hheaTableIndexes;

  private int[] hmtxTableIndexes;

  private int[] maxpTableIndexes;

  private int[] nameTableIndexes;

  private int[] os2TableIndexes;

  private int[] postTableIndexes;

  private int[] cvtTableIndexes;

  private int[] fpgmTableIndexes;

  private int[] glyfTableIndexes;

  private int[] locaTableIndexes;

  private int[] prepTableIndexes;

  /**
   * kern OpenType
   */
  private int[] kernTableIndexes;

  /**
   * CFF OpenType
   */
  private int[] cffTableIndexes;

  /**
   * digital signature OpenType
   */
  private int[] dsigTableIndexes;

  /**
   * GDEF OpenType
   */
  private int[] gdefTableIndexes;

  /**
   * GPOS OpenType
   */
  private int[] gposTableIndexes;

  /**
   * GSUB OpenType
   */
  private int[] gsubTableIndexes;

  /**
   * LTSH OpenType
   */
  private int[] ltshTableIndexes;

  /**
   * GASP OpenType
   */
  private int[] gaspTableIndexes;

  /**
   * HDMX OpenType
   */
  private int[] hdmxTableIndexes;

  /**
   * Tables (offset, length, checksum, tag).
   */
  private int[][] tableOffsets;

  private int[][] tableLengths;

  private int[][] tableChecksums;

  private String[][] tableTags;

  /**
   * Offsets in the file
   */
  private int[] ttcDirectoryOffsets;

  /**
   * family classification
   */
  private String[] familyClasses;

  /**
   * The file is opened only for the duration of this constructor and closed in the finally block.
   * Any exception is logged, not rethrown, and then fonts stays null.
   */
  TrueTypeFontParser(String name, boolean deleteOnFinalize) throws FileNotFoundException, IllegalStateException, UnsupportedOperationException
  {
    setFontPath( name );
    this.deleteOnFinalize = deleteOnFinalize;
    try
    {
      fontFile = new RandomAccessFile( getFontPath(), "r" );
      if( readFontHeader() )
      {
        // A CFF font that AWT can render returns here before buildFontFamilies, so fonts stays
        // null and getFonts returns null for it.
        if( isType1() )
        {
          if( FontUtils.isRenderable( Font.createFont( Font.TRUETYPE_FONT, new File( name ) ) ) )
          {
            return;
          }
        }
        buildFontFamilies();
        if( isType1() && FontUtils.isRenderable( Font.createFont( Font.TRUETYPE_FONT, new File( name ) ) ) )
        {
          isProblematic = true;
        }
      }
    }
    catch( Exception ex )
    {
      LogManager.getLogger( "Reporting" ).error( "Error by processing the font file '" + name + "':" );
      LogManager.getLogger( "Reporting" ).error( ex );
      return;
    }
    finally
    {
      // Always runs, so every later read in this object works on a closed file (fontFile is null).
      try
      {
        fontFile.close();
        fontFile = null;
      }
      catch( Throwable th )
      {
        //ignore
      }
    }
  }

  public static FontEntry[] getFonts( String name )
  {
    // Returns null when the file could not be parsed or yielded no font list.
    return loadFonts( name, false );
  }

  private static FontEntry[] loadFonts( String name, boolean ignoreUnderline )
  {
    try
    {
      TrueTypeFontParser ttfp = new TrueTypeFontParser( name, false );
      if( ttfp.fonts == null )
      {
        return null;
      }
      FontEntry[] font = new FontEntry[ttfp.fonts.size()];
      return ttfp.fonts.toArray( font );
    }
    catch( Exception ex )
    {
      LogManager.getLogger( "Reporting" ).error( ex );
    }
    return null;
  }

  /**
   * Calls {@code ShutdownManager.delete(getFontPath())} if the font file was
   * marked for deletion on construction.
   */
  @Override
  protected void finalize()
  {
    // Only parsers created with deleteOnFinalize remove their file, and only when the object is
    // finalized.
    if( deleteOnFinalize )
    {
      ShutdownManager.delete( fontPath );
    }
  }

  /**
   * Initialized a List of Fonts.
   */
  private void buildFontFamilies()
  {
    // Fonts whose OS/2 fsType forbids embedding, or whose cmap has no usable subtable, get no
    // entry. Indexes into fonts can therefore differ from font numbers in the file.
    fonts = new ArrayList<FontEntry>();
    for( int i = 0; i < fontCount; i++ )
    {
      if( embeddingAllowed[i] == false )
      {
        if( styleNames != null && styleNames.length != 0 )
          if( i < getStyleNames().length && getStyleNames()[i] != null && getStyleNames()[i].length != 0 )
          {
            LogManager.getApplicationLogger().info( "font " + getStyleNames()[i][0] + " is not licensed for embedding" );
          }
      }
      else
      {
        // With a custom English subfamily name, the collected full names replace the family names
        // as the source of the display name.
        String[][] fn = hasCustomStyleName ? styleNames : familyNames;

        String[] dfn = fn[i];

        // font
        int nameIndex = familyNameIndexes[i] != -1 ? familyNameIndexes[i] : 0;
        // The chosen family index belongs to the family list. It is clamped to 0 when the other
        // list in use is shorter.
        nameIndex = nameIndex < dfn.length ? nameIndex : 0;
        String family = dfn[nameIndex];

        // styleNameIndexes indexes into the family list but is applied to dfn. This can be the
        // style list when hasCustomStyleName is set.
        String styleName = styleNameIndexes[i] != -1 ? dfn[styleNameIndexes[i]] : null;

        FontFamily fontFamily = new FontFamily( styleName, family );
        fontFamily.setEmbedded( true );
        fontFamily.setFamilyClass( familyClasses[i] );
        fontFamily.setFontRank( FontUtils.getPreferenceRank( family ) );

        fontFamily.setType1( isType1() );
        fontFamily.setProblematic( isProblematic );

        // style
        this.fontStyleFlags = 0;
        readOs2Style( i );
        if( this.fontStyleFlags != 0 )
        {
          int ptLength = styleNames[i].length;
          // Falls back to the last full name when there are fewer style names than nameIndex.
          // Example: 2 style names and nameIndex 3 gives index 1.
          String faceName = styleNames[i][ptLength > nameIndex ? nameIndex : ptLength - 1];

          fontFamily.setStyle( this.fontStyleFlags );
          fontFamily.setFaceName( faceName );
        }
        // One-slot out parameter. It is filled only when a Windows UCS-4 format 12 subtable
        // exists, so codeMap may be null.
        CharCodeMap[] codeMaps = new CharCodeMap[1];
        // collect the Unicode blocks which are covered by the cmap of the font
        if( readCmapSubtables( i, codeMaps ) )
        {
          FontEntry fontEntry = new FontEntry( fontFamily, fontStyleFlags, styleNames[i], this, i, familyNames[i] );
          fontEntry.setSymbolic( checkEmbeddingSupport( i ) );
          fonts.add( fontEntry );
          UnicodeCharBlockGroupList groupList = UnicodeCharBlockGroupList.getUnicodeCharBlockGroupList( unicodeRanges[i] );
          CharCodeMap codeMap = codeMaps[0];
          FontCoverageFilter clusterStatus = new FontCoverageFilter( codeMap );
          CharBlockCollector charBlockCollector = new CharBlockCollector( groupList, clusterStatus );
          ArrayList list = new ArrayList();
          charBlockCollector.collectBlocks( groupList, list );
          fontFamily.setUnicodeCharBlocks( list );
        }
      }
    }
  }

  /**
   * Reads the font header and initializes class variables. .ttf-format states:
   * Table Type Section 1 (Byte0 - 11).
   *
   * @return false if the font file is too short
   */
  private boolean readFontHeader() throws IllegalStateException, UnsupportedOperationException
  {
    // the index in font
    int offset = 0;

    // reading the first bytes of the file into buffer
    int bufferReadCount;
    try
    {
      bufferReadCount = fontFile.read( buffer, 0, 1024 );
      // 32 bytes is the minimum accepted. The buffer holds at most 1024 bytes, and it is the only
      // source for the .ttc directory offsets.
      if( bufferReadCount < 32 )
      {
        LogManager.getApplicationLogger().error( "invalid font size: " + bufferReadCount + "< " + 32 );
        return false;
      }
    }
    catch( Throwable ex )
    {
      // Read failures become IllegalStateException so the constructor's catch logs them.
      throw new IllegalStateException( ex.getMessage() );
    }
    // checking if it is a .ttf or .ttc file,
    // check the first 4 Bytes with ttc
    if( getFontPath().toLowerCase().endsWith( ".ttc" ) )
    {
      isTtcFile = true;
      if( TrueTypeFontData.matches( buffer, offset, ttcTag, true ) == false )
      {
        throw new IllegalStateException( "invalid ttc file name " );
      }
      // The .ttc header is tag (4), version (4), numFonts (4), then one 4-byte directory offset
      // per font starting at byte 12.
      offset += 4;

      // skipping the version in Byte 4 - 7
      offset += 4;

      fontCount = readBigEndianIntFromBuffer( offset );
      offset += 4;

      // Every directory offset must lie inside the bytes already read. Example: 1024 bytes read
      // and offset 12 allow at most (1024 - 12) / 4 = 253 fonts.
      if( fontCount < 1 || fontCount > (bufferReadCount - offset) / 4 )
      {
        throw new IllegalStateException( "invalid ttc directory count: " + fontCount );
      }
      ttcDirectoryOffsets = new int[fontCount];
    }
    int ttcRecordOffsetCounter = offset;

    // Creating tables for data.
    tableOffsets = new int[fontCount][];
    tableLengths = new int[fontCount][];
    tableChecksums = new int[fontCount][];
    tableTags = new String[fontCount][];
    cmapTableIndexes = new int[fontCount];
    headTableIndexes = new int[fontCount];
    hheaTableIndexes = new int[fontCount];
    hmtxTableIndexes = new int[fontCount];
    maxpTableIndexes = new int[fontCount];
    nameTableIndexes = new int[fontCount];
    os2TableIndexes = new int[fontCount];
    postTableIndexes = new int[fontCount];
    cvtTableIndexes = new int[fontCount];
    fpgmTableIndexes = new int[fontCount];
    glyfTableIndexes = new int[fontCount];
    locaTableIndexes = new int[fontCount];
    prepTableIndexes = new int[fontCount];
    kernTableIndexes = new int[fontCount];
    cffTableIndexes = new int[fontCount];
    dsigTableIndexes = new int[fontCount];
    gdefTableIndexes = new int[fontCount];
    gposTableIndexes = new int[fontCount];
    gsubTableIndexes = new int[fontCount];
    ltshTableIndexes = new int[fontCount];
    gaspTableIndexes = new int[fontCount];
    hdmxTableIndexes = new int[fontCount];
    // The column order depends on the font kind; see the end of readTableDirectory.
    tableIndexes = new int[fontCount][TrueTypeFontBuilder.fullTableTags.length];
    embeddingAllowed = new boolean[fontCount];
    familyClasses = new String[fontCount];
    unicodeRanges = new int[fontCount][4];
    familyNames = new String[fontCount][];
    styleNames = new String[fontCount][];
    familyNameIndexes = new int[fontCount];
    styleNameIndexes = new int[fontCount];
    glyphFlagResults = new boolean[fontCount];
    glyphFlagComputed = new boolean[fontCount];

    // -1 marks "no name chosen yet", and buildFontFamilies falls back to index 0 or to no style
    // name.
    for( int i = 0; i < fontCount; i++ )
    {
      familyNameIndexes[i] = -1;
      styleNameIndexes[i] = -1;
    }

    cmapReaders = new CmapTable[fontCount];

    for( int i = 0; i < fontCount; i++ )
    {
      cmapReaders[i] = new CmapTable();
    }
    for( int fontIndex = 0; fontIndex < fontCount; fontIndex++ )
    {
      // reseting default flags for not found:
      getCmapTableIndexes()[fontIndex] = -1;
      getHeadTableIndexes()[fontIndex] = -1;
      getHheaTableIndexes()[fontIndex] = -1;
      getHmtxTableIndexes()[fontIndex] = -1;
      getMaxpTableIndexes()[fontIndex] = -1;
      nameTableIndexes[fontIndex] = -1;
      getOs2TableIndexes()[fontIndex] = -1;
      getPostTableIndexes()[fontIndex] = -1;
      cvtTableIndexes[fontIndex] = -1;
      fpgmTableIndexes[fontIndex] = -1;
      getGlyfTableIndexes()[fontIndex] = -1;
      getLocaTableIndexes()[fontIndex] = -1;
      prepTableIndexes[fontIndex] = -1;
      kernTableIndexes[fontIndex] = -1;
      cffTableIndexes[fontIndex] = -1;

      // A .ttf has its table directory at byte 0; each .ttc font has it at its directory offset.
      offset = 0;

      if( isTtcFile )
      {
        offset = readBigEndianIntFromBuffer( ttcRecordOffsetCounter + fontIndex * 4 );
        ttcDirectoryOffsets[fontIndex] = offset;
      }

      // Reading the SFNT version in Byte 0 - 3.
      int sfntVersion = readIntAt( offset );
      // 0x00010000 is TrueType outlines; 0x4F54544F is the "OTTO" tag for CFF outlines. Anything
      // else aborts the whole file.
      if( sfntVersion == 0x00010000 )
      {
        // it's standard TTF
      }
      else if( sfntVersion == 0x4F54544F )
      {
        // it's OpenType with CFF data
        LogManager.getApplicationLogger().debug( "OTF Font " + getFontPath() );
      }
      else
      {
        throw new IllegalStateException( "UNKNOWN FONT TYPE VERSION: " + sfntVersion );
      }
      offset += 4;

      // Reading the numTables value in Byte 4 - 5.
      int tablesNumber = readUnsignedShortAt( offset );

      // Reading the table-name, -checksum, -offset and -length in Byte 12 - n.
      readTableDirectory( offset + 8, tablesNumber, fontIndex );

      // Table "name".
      readNameTable( fontIndex );
      // Table OS/2
      readOs2Table( fontIndex );
      // if name are from different font reset familyNameScore
      resetNameScores();
    }

    // reading the style flags of the first font
    readOs2Style( 0 );

    // removing temporary lists
    this.nameCandidates = null;
    this.styleCandidates = null;
    return true;
  }

  /**
   * reading rights, maybe embedding is allowed.
   */
  private GenericFontNameResolver readOs2Table( int fontIndex )
  {
    GenericFontNameResolver resolver = new GenericFontNameResolver();

    int tableIndex = os2TableIndexes[fontIndex];

    if( tableIndex == -1 )
    {
      throw new RuntimeException( "Table OS/2 not found" );
    }
    int offset = getTableOffsets()[fontIndex][tableIndex];
    if( offset == -1 )
    {
      throw new RuntimeException( "Table OS/2 not found" );
    }
    // Defaults to "not allowed" so a failed fsType read excludes the font.
    embeddingAllowed[fontIndex] = false;
    try
    {
      // 8 - fsType
      fontFile.seek( offset + 8 );
      short fsType = fontFile.readShort();
      // fsType 2 is the OpenType "restricted license" value. Any other value, including combined
      // bits, counts as embeddable.
      if( fsType != 2 )
      {
        // not Restricted License embeddings
        embeddingAllowed[fontIndex] = true;
      }
    }
    catch( Throwable th )
    {
      LogManager.getApplicationLogger().info( "can not resolve permission for embedding:" );
      LogManager.getApplicationLogger().error( th );
    }

    // reading class
    short fsClass = -1;
    int panose0 = -1;
    int panose1 = -1;
    boolean fixedPitch = false;
    boolean psFound = false;
    try
    {
      // Reading: 30 - sFamilyClass
      fontFile.seek( offset + 30 );
      fsClass = fontFile.readShort();
      // Reading panose values
      // 32 - bFamilyType
      fontFile.read();

      // Byte 33 of OS/2, the second PANOSE byte.
      panose0 = fontFile.read();
      // 34 - bWeight
      fontFile.read();

      // Byte 35 of OS/2, the fourth PANOSE byte.
      panose1 = fontFile.read();
      // 36 - bContrast (ignored)
      // 37 - bStrokeVariation (ignored)
      // 38 - bArmStyle (ignored)
      // 39 - bLetterform (ignored)
      // 40 - bMidline (ignored)
      // 41 - bXHeight (ignored)
      fontFile.skipBytes( 6 );

      // Reading: 42, 46, 50, 54 - ulUnicodeRange1 - ulUnicodeRange4
      unicodeRanges[fontIndex][0] = fontFile.readInt();
      unicodeRanges[fontIndex][1] = fontFile.readInt();
      unicodeRanges[fontIndex][2] = fontFile.readInt();
      unicodeRanges[fontIndex][3] = fontFile.readInt();
    }
    catch( Throwable th )
    {
      LogManager.getApplicationLogger().info( "can not read unicode intervals" );
      LogManager.getApplicationLogger().error( th );
    }

    try
    {
      // reading is mono spaced
      int tableOffset = this.postTableIndexes[fontIndex];
      if( tableOffset != -1 )
      {
        tableOffset = getTableOffsets()[fontIndex][tableOffset];
      }
      if( tableOffset != -1 )
      {
        // isFixedPitch is the 32-bit field at offset 12 of the post table; any non-zero value
        // means monospaced.
        this.fontFile.seek( tableOffset + 12 );
        fixedPitch = fontFile.readInt() != 0;
        psFound = true;
      }
      else
      {
        LogManager.getApplicationLogger().error( "Table POST not found" );
      }
    }
    catch( Throwable th )
    {
      LogManager.getApplicationLogger().info( "can not read post table" );
      LogManager.getApplicationLogger().error( th );
    }
    familyClasses[fontIndex] = GenericFontNameResolver.resolveGenericName( fsClass, panose0, panose1, psFound, fixedPitch );

    // Computes and caches the symbolic flag while the file is still open; later calls return the
    // cached value.
    checkEmbeddingSupport( fontIndex );

    return resolver;
  }

  /**
   * Reads the name table and saves the family and style names of the font.
   *
   * @param fontNumber is the index of the font in a .ttf or the position in the
   *          list of .ttc.
   */
  private void readNameTable( int fontNumber )
  {
    // Checking if name-Table not NULL.
    int value = getTableOffsets()[fontNumber][this.nameTableIndexes[fontNumber]];
    if( value == -1 )
    {
      LogManager.getApplicationLogger().info( "Table name not found" );
      return;
    }
    truncateNameLists( 0 );

    // The absolute offset of a stringName.
    int aoss = 0;

    // The stringoffset in the nametable.
    int soffset = 0;

    try
    {
      // Skips the 2-byte format. Then come count and the storage offset, which is relative to the
      // table start.
      long fp = value + 2;
      fontFile.seek( fp );

      int number_of_names = fontFile.readUnsignedShort();
      soffset = fontFile.readUnsignedShort();
      // Counts outside 1..1000 are rejected. Both name arrays then get one empty string so later
      // [0] lookups still work.
      if( number_of_names < 1 || number_of_names > 1000 )
      {
        LogManager.getApplicationLogger().error( "invalid names number " + number_of_names + " in font " + fontNumber );
        this.familyNames[fontNumber] = new String[1];
        familyNames[fontNumber][0] = "";

        this.styleNames[fontNumber] = new String[1];
        this.styleNames[fontNumber][0] = "";
        return;
      }

      // Each name record is 12 bytes: platform, encoding, language, nameID, length, offset.
      for( int i = 0; i < number_of_names; i++ )
      {
        // Saving the platformID of stringName.
        int pi = fontFile.readUnsignedShort();

        // Saving the platform-specific (=encodingID) ID of stringName.
        int psi = fontFile.readUnsignedShort();

        // Saving the languageID of stringName.
        int langid = fontFile.readUnsignedShort();

        // Saving the NameID of stringName.
        int nameID = fontFile.readUnsignedShort();
        // only family, subfamily, full and PostScript names are read, the others are skipped
        switch( nameID )
        {
          case 1:
          case 2:
          case 4:
          case 6:
          {
            int sl = fontFile.readUnsignedShort();
            int so = fontFile.readUnsignedShort();

            // get the position to return to this.
            fp = fontFile.getFilePointer();
            // Current absolute offset for a stringName in this table.
            aoss = this.getTableOffsets()[fontNumber][this.nameTableIndexes[fontNumber]] + soffset + so;

            // Extracting stringName
            String data;
            // && binds tighter than ||, so encoding 1 is required only for platform 2.
            if( pi == 0 || pi == 3 || pi == 2 && psi == 1 )
            {
              // Unicode, Windows and ISO Unicode names are stored as UTF-16
              data = this.readUtf16String( aoss, sl );
            }
            else
            {
              data = readAsciiString( aoss, sl );
            }
            addNameRecord( pi, psi, langid, nameID, data, fontNumber );
            fontFile.seek( fp );

            break;
          }
          default:
            // Skips the length and offset of records that are not used.
            skipFully( 4 );
        }
      }
    }
    catch( Throwable th )
    {
      LogManager.getApplicationLogger().error( "by reading font names:" );
      LogManager.getApplicationLogger().error( th );
    }

    // add family names which are not part of any full name to the style names
    dedupeNames();

    /*
     * Copying the collected names to the name arrays of the font
     */
    this.familyNames[fontNumber] = nameCandidates.toArray();
    this.styleNames[fontNumber] = styleCandidates.toArray();

    truncateNameLists( 0 );
  }

  /**
   * Appends each family name that no full name contains to the style candidates. Example: family
   * "Foo" with full names "Foo Bold" adds nothing, while family "Bar" is appended.
   */
  private void dedupeNames()
  {
    int familyNameSize = nameCandidates.size();
    if( familyNameSize == 0 )
    {
      return;
    }
    for( int i = 0; i < familyNameSize; i++ )
    {
      String possibleFamily = nameCandidates.elementAt( i );

      int j;
      for( j = 0; j < styleCandidates.size(); j++ )
      {
        String possiblyCommand = styleCandidates.elementAt( j );
        // style name which contains the family name
        if( possiblyCommand.indexOf( possibleFamily ) != -1 )
        {
          break;
        }
      }
      // known family name not found in style name
      if( j == styleCandidates.size() )
      {
        this.addStyleName( possibleFamily );
      }
    }
  }

  /**
   * set size of family and style names lists
   */
  private void truncateNameLists( int size )
  {
    nameCandidates.setSize( size );
    styleCandidates.setSize( size );
  }

  /**
   * add a name to style names list
   */
  private void addStyleName( String src )
  {
    styleCandidates.addElement( src );
  }

  /**
   * Reads the table directory.
   *
   * @param initPositionOfnumTables - position in the file.
   * @param tableCount - number of tables.
   * @param fontNumber - the number(-position) of the font.
   */
  private void readTableDirectory( int initPositionOfnumTables, int tableCount, int fontNumber ) throws UnsupportedOperationException
  {
    int tagBytesOffset = initPositionOfnumTables;
    // The arrays are stored into the fields as they are created, so the per-font entries exist
    // even if reading stops partway.
    int[] offsets = this.tableOffsets[fontNumber] = new int[tableCount];
    int[] lengths = this.tableLengths[fontNumber] = new int[tableCount];
    int[] cheksums = this.tableChecksums[fontNumber] = new int[tableCount];
    String tag;
    String[] tags = this.tableTags[fontNumber] = new String[tableCount];
    for( int i = 0; i < tableCount; i++ )
    {
      // jumping the contents of 1.read-run
      if( i > 0 )
      {
        tagBytesOffset += 16;
      }

      // Getting the tablename.
      tag = readAsciiString( tagBytesOffset, 4 );
      tags[i] = tag;

      switch( tag )
      {
        case "cmap":
          cmapTableIndexes[fontNumber] = i;
          break;

        case "head":
          headTableIndexes[fontNumber] = i;
          break;

        case "hhea":
          hheaTableIndexes[fontNumber] = i;
          break;

        case "hmtx":
          hmtxTableIndexes[fontNumber] = i;
          break;

        case "maxp":
          maxpTableIndexes[fontNumber] = i;
          break;

        case "name":
          nameTableIndexes[fontNumber] = i;
          break;

        case "OS/2":
          os2TableIndexes[fontNumber] = i;
          break;

        case "post":
          postTableIndexes[fontNumber] = i;
          break;

        case "cvt ":
          cvtTableIndexes[fontNumber] = i;
          break;

        case "fpgm":
          fpgmTableIndexes[fontNumber] = i;
          break;

        case "glyf":
          glyfTableIndexes[fontNumber] = i;
          break;

        case "loca":
          locaTableIndexes[fontNumber] = i;
          break;

        case "prep":
          prepTableIndexes[fontNumber] = i;
          break;

        case "kern":
          kernTableIndexes[fontNumber] = i;
          break;

        case "DSIG":
          dsigTableIndexes[fontNumber] = i;
          break;

        case "GDEF":
          gdefTableIndexes[fontNumber] = i;
          break;

        case "GPOS":
          gposTableIndexes[fontNumber] = i;
          break;

        case "GSUB":
          gsubTableIndexes[fontNumber] = i;
          break;

        case "LTSH":
          ltshTableIndexes[fontNumber] = i;
          break;

        case "gasp":
          gaspTableIndexes[fontNumber] = i;
          break;

        case "hdmx":
          hdmxTableIndexes[fontNumber] = i;
          break;

        case "CFF ":
          cffTableIndexes[fontNumber] = i;
          // A CFF table switches the whole parser to CFF mode, also for the fonts that follow in a
          // collection.
          setType1( true );
          break;
      }
      // Saving the checksum.
      cheksums[i] = readIntAt( tagBytesOffset + 4 );

      // Saving offset
      long offsetRecord = readIntAt( tagBytesOffset + 8 );
      // offsetRecord holds a signed int. Offsets of 2^31 or more read as negative and are
      // rejected.
      if( offsetRecord < 0 )
      {
        throw new UnsupportedOperationException( "Offset of table is negative: " + tag );
      }
      offsets[i] = (int)offsetRecord;

      // Saving length.
      lengths[i] = readIntAt( tagBytesOffset + 12 );
    }

    // Column layout of tableIndexes: nine CFF-font tables in this order, otherwise thirteen
    // TrueType tables in the order below.
    if( isType1Font )
    {
      tableIndexes[fontNumber][0] = this.cffTableIndexes[fontNumber];
      tableIndexes[fontNumber][1] = this.cmapTableIndexes[fontNumber];
      tableIndexes[fontNumber][2] = this.headTableIndexes[fontNumber];
      tableIndexes[fontNumber][3] = this.hheaTableIndexes[fontNumber];
      tableIndexes[fontNumber][4] = this.hmtxTableIndexes[fontNumber];
      tableIndexes[fontNumber][5] = this.maxpTableIndexes[fontNumber];
      tableIndexes[fontNumber][6] = this.nameTableIndexes[fontNumber];
      tableIndexes[fontNumber][7] = this.postTableIndexes[fontNumber];
      tableIndexes[fontNumber][8] = this.os2TableIndexes[fontNumber];
    }
    else
    {
      tableIndexes[fontNumber][0] = this.cmapTableIndexes[fontNumber];
      tableIndexes[fontNumber][1] = this.cvtTableIndexes[fontNumber];
      tableIndexes[fontNumber][2] = this.fpgmTableIndexes[fontNumber];
      tableIndexes[fontNumber][3] = this.glyfTableIndexes[fontNumber];
      tableIndexes[fontNumber][4] = this.headTableIndexes[fontNumber];
      tableIndexes[fontNumber][5] = this.hheaTableIndexes[fontNumber];
      tableIndexes[fontNumber][6] = this.hmtxTableIndexes[fontNumber];
      tableIndexes[fontNumber][7] = this.locaTableIndexes[fontNumber];
      tableIndexes[fontNumber][8] = this.maxpTableIndexes[fontNumber];
      tableIndexes[fontNumber][9] = this.prepTableIndexes[fontNumber];
      tableIndexes[fontNumber][10] = this.nameTableIndexes[fontNumber];
      tableIndexes[fontNumber][11] = this.postTableIndexes[fontNumber];
      tableIndexes[fontNumber][12] = this.os2TableIndexes[fontNumber];
    }
  }

  /**
   * Reads the 32 bit value by reading 4 Bytes in. The reading frame is defined
   * by the parameter offset.
   *
   * @param offset - offset in the file.
   * @return int - value from the reading frame.
   */
  private int readIntAt( int offset )
  {
    int v = 0;
    try
    {
      fontFile.seek( offset );
      v = fontFile.readInt();
    }
    catch( Throwable th )
    {
      LogManager.getApplicationLogger().error( th );
      throw new RuntimeException();
    }
    return v;
  }

  private int readUnsignedShortAt( int offset )
  {
    try
    {
      fontFile.seek( offset );
      return fontFile.readUnsignedShort();
    }
    catch( Throwable th )
    {
      LogManager.getApplicationLogger().error( th );
      throw new RuntimeException();
    }
  }

  private char readCharAt( int offset )
  {
    try
    {
      fontFile.seek( offset );
      return fontFile.readChar();
    }
    catch( Throwable th )
    {
      LogManager.getApplicationLogger().error( th );
      throw new RuntimeException();
    }
  }

  private String readAsciiString( int offset, int len )
  {
    String data;
    byte[] bytes = new byte[len];
    try
    {
      fontFile.seek( offset );
      // Extracting the name from .ttf.
      int ml = fontFile.read( bytes, 0, len );
      if( ml < len )
      {
        throw new RuntimeException( "unexpected end of font file" );
      }
      data = new String( bytes, "ISO-8859-1" );
    }
    catch( Exception ex )
    {
      throw new RuntimeException( "can't read string: " + ex.getMessage() );
    }
    return data;
  }

  private String readUtf16String( int offset, int len )
  {
    StringBuilder sb = new StringBuilder();
    // Reads len / 2 big-endian UTF-16 units. An odd trailing byte is dropped; for example, len 7
    // gives 3 chars.
    int byteLength = len / 2;
    for( int i = 0; i < byteLength; i++ )
    {
      sb.append( this.readCharAt( offset ) );
      offset += 2;
    }
    return sb.toString();
  }

  /**
   * This function reads a 4byte Bigendian number into the minimum 32bit Java
   * integer :-) Note, that this is almost like the other readInt, except that
   * this one reads out of the buffer, while the other reads out of the file.
   *
   * @param offset
   * @return value of a number
   */
  private int readBigEndianIntFromBuffer( int offset )
  {
    // Big-endian from the header buffer. Example: bytes 00 00 00 0C give 12.
    return (buffer[offset] & 0xff) << 24 | (buffer[offset + 1] & 0xff) << 16 | (buffer[offset + 2] & 0xff) << 8 | buffer[offset + 3] & 0xff;
  }

  /**
   * Used as the name record score: Windows Unicode (3,1) 8, Windows symbol (3,0) 6, Mac or Unicode
   * platforms 4, everything else 0.
   */
  private int getPlatformHeaderSize( int platformID, int encodingID )
  {
    int soffset = 0;
    switch( platformID )
    {
      // Plaformspecific code offset
      case 3:
        if( encodingID == 0 )
        {
          soffset = 6;
        }
        else if( encodingID == 1 )
        {
          soffset = 8;
        }
        break;

      case 1:
      case 0:
        soffset = 4;
        break;
    }
    return soffset;
  }

  /**
   * put to name buffer name value depend on String
   */
  private void addNameRecord( int platformID, int encodingID, int langid, int name, String value, int fontNumber )
  {
    if( value.trim().length() == 0 )
    {
      LogManager.getApplicationLogger().error( "true type fonts: name not found" );
      return;
    }

    // 0x0409 is US English; 0 is treated as undefined.
    boolean engEn = langid == 0x0409 || langid == 0x0000; //english language or undefined

    // A local name is any non-English record whose language id belongs to the default locale.
    boolean isLocalMacStr = !engEn && localeIds != null && localeIds.contains( langid );

    int score = getPlatformHeaderSize( platformID, encodingID );

    int i;
    StringList names = null;
    switch( name )
    {
      case 1:
        // take english only or names under default langid
        names = nameCandidates;
        // Duplicate values reuse the existing index, so indexes stay valid for the final array.
        if( (i = names.indexOf( value )) == -1 )
        {
          i = names.size();
          names.addElement( value );
        }
        // Parsed as (engEn && score >= best) || score > best. An English record wins ties, so a
        // later English record with an equal score replaces an earlier one.
        if( engEn && score >= familyNameScore || score > familyNameScore )
        {
          this.familyNameIndexes[fontNumber] = i;
          familyNameScore = score;
        }
        if( isLocalMacStr && score >= styleNameScore )
        {
          this.styleNameIndexes[fontNumber] = i;
          styleNameScore = score;
        }
        break;

      case 2:
        // take english only
        if( engEn )
        {
          // Only English subfamily names are checked; any name outside the standard set marks the
          // font as having a custom style.
          switch( value )
          {
            case "Regular":
            case "Bold":
            case "Italic":
            case "Oblique":
            case "Bold Italic":
            case "Bold Oblique":
            case "":
              // ignoring
              break;
            default:
              this.hasCustomStyleName = true;
          }
        }
        break;

      case 4:
        // take locals too
        names = styleCandidates;
        if( names.indexOf( value ) == -1 )
        {
          names.addElement( value );
        }
        break;

      case 6:
        // keep the first name, but prefer the one from the Windows Unicode platform
        if( this.postScriptName == null || platformID == 3 && encodingID == 1 )
        {
          this.postScriptName = value;
        }
        break;
    }
  }

  /**
   * reset the score for family and style name
   */
  private void resetNameScores()
  {
    familyNameScore = -1;
    styleNameScore = -1;
  }

  private void readOs2Style( int fontNumber )
  {
    int value = getTableOffsets()[fontNumber][this.getOs2TableIndexes()[fontNumber]];
    if( value == -1 )
    {
      LogManager.getApplicationLogger().info( "Table OS_2 not found" );
      return;
    }

    try
    {
      // 62 - fsSelection
      fontFile.seek( value + 2 );
      skipFully( 60 );

      int selectionFlag = fontFile.readUnsignedShort();
      boolean italic = (selectionFlag & 0x01) > 0;
      boolean oblique = (selectionFlag & 0x20) > 0;
      // Bit 0x40 marks the font as regular. Combined with bit 0x01 or 0x20 the flags contradict
      // each other, and both are cleared.
      boolean fields = (selectionFlag & 0x40) > 0;
      if( fields && (italic || oblique) )
      {
        LogManager.getApplicationLogger().warn( "font " + " is bad defined" );
        italic = false;
        oblique = false;
      }
      if( oblique )
      {
        this.fontStyleFlags |= Font.BOLD;
      }
      if( italic )
      {
        this.fontStyleFlags |= Font.ITALIC;
      }
    }
    catch( IOException ex )
    {
      LogManager.getApplicationLogger().error( "can not read font style" );
    }
  }

  private boolean checkEmbeddingSupport( int fontNumber )
  {
    // Cached per font, because the result needs the open file and may be requested after it has
    // been closed.
    if( glyphFlagComputed[fontNumber] )
    {
      return glyphFlagResults[fontNumber];
    }
    glyphFlagComputed[fontNumber] = true;
    boolean result = false;

    try
    {
      int flags = this.readCmapFlags( fontNumber );
      // Bit values from readCmapFlags. The result is computed only when the OS/2 flag 0x4 is set
      // together with a symbol (5), Unicode (6) or both (7) subtable.
      switch( flags )
      {
        case 6:
        case 7:
          // symbolic font
          result = TrueTypeFont2.isSymbolic( this, fontNumber, fontFile );
          break;

        case 5:

          result = TrueTypeFont2.isSymbolic( this, fontNumber, fontFile );
          break;
      }
    }
    catch( Exception ex )
    {
      LogManager.getApplicationLogger().error( "font reading: " + ex.getMessage() );
    }
    glyphFlagResults[fontNumber] = result;
    return result;
  }

  /**
   * This will get the offset for a given table.
   *
   * @param tableName Name of table.
   * @return The offset of the table.
   * @throws IOException if the table was not found
   */
  private int getTableOffset( int fontNumber, String tableName ) throws IOException, IllegalArgumentException
  {
    // -2 means an unsupported table name, -1 means the table is absent in this font.
    int index = -2;
    // get table information first
    if( tableName.equals( "cmap" ) )
    {
      index = getCmapTableIndexes()[fontNumber];
    }
    else if( tableName.equals( "OS/2" ) )
    {
      index = getOs2TableIndexes()[fontNumber];
    }

    if( index == -2 )
    {
      throw new IllegalArgumentException( "invalid table name: " + tableName );
    }

    if( index == -1 )
    {
      throw new IllegalArgumentException( "invalid index of " + tableName );
    }

    if( this.getTableOffsets()[fontNumber][index] == -1 )
    {
      throw new IOException( "Font tabel " + tableName + " not found" );
    }
    return (int)this.getTableOffsets()[fontNumber][index];
  }

  /**
   * Reads the subtable records of the cmap table from the font.
   *
   * @return a bit field: Windows symbol subtable 0x1, Unicode subtable 0x2 and OS/2 flag 0x4
   */
  private int readCmapFlags( int fontNumber ) throws IOException
  {
    int result = 0;
    int offset = getTableOffset( fontNumber, "cmap" );
    fontFile.seek( offset );

    int version = fontFile.readUnsignedShort();
    if( version != 0 )
    {
      LogManager.getApplicationLogger().info( "cmap version " + version );
    }

    int numberOfTables = fontFile.readUnsignedShort();
    // Unusual counts are only logged; all records are still read.
    if( numberOfTables < 0 || numberOfTables > 5 )
    {
      LogManager.getApplicationLogger().info( "tables_number=" + numberOfTables );
    }

    for( int i = 0; i < numberOfTables; i++ )
    {
      // The first field is the platform id and the second the encoding id. Each record is followed
      // by a 4-byte offset, which is skipped.
      int index = fontFile.readUnsignedShort();
      int pid = fontFile.readUnsignedShort();
      skipFully( 4 );

      switch( index )
      {
        case 0:
          // Unicode
          switch( pid )
          {
            case 0:
            case 3:
              result |= 2;
              break;
          }
          break;

        case 3:
          // Microsoft
          switch( pid )
          {
            case 0:
              // symbol
              result |= 0x1;
              break;
          }
          break;
      }
    }
    // The OS/2 flag is read only when at least one subtable bit is set, so 0 stays 0.
    if( result != 0 )
    {
      // if flags have been detected, read the OS/2 flag
      if( readOs2EmbeddingFlag( fontNumber ) )
      {
        result |= 0x4;
      }
    }
    return result;
  }

  /**
   * Reads the highest bit of the OS/2 field at offset 78 from the font.
   *
   * @param fontNumber the index of the font
   * @return true if the bit is set or the OS/2 table has version 0
   */
  private boolean readOs2EmbeddingFlag( int fontNumber ) throws IOException
  {
    int offset = getTableOffset( fontNumber, "OS/2" );
    fontFile.seek( offset );
    int version = fontFile.readUnsignedShort();
    // 2 + 76 = OS/2 offset 78. A version-0 table ends before that field, so it counts as set.
    skipFully( 76 );
    if( version > 0 )
    {
      int embeddingFlag = fontFile.readInt();
      return (embeddingFlag & 1 << 31) != 0;
    }
    return true;
  }

  FontEntry getFont( int index )
  {
    return (FontEntry)fonts.get( index );
  }

  /**
   * Skipping fewer bytes than asked means the file ended early, which is reported as IOException.
   */
  private void skipFully( int length ) throws IOException
  {
    if( fontFile.skipBytes( length ) < length )
    {
      throw new IOException( "expected longer font file" );
    }
  }

  void setFontPath( String fontPath )
  {
    this.fontPath = fontPath;
  }

  public String getFontPath()
  {
    return fontPath;
  }

  String[][] getStyleNames()
  {
    return this.styleNames;
  }

  String[][] getFamilyNames()
  {
    return this.familyNames;
  }

  int[][] getTableIndexes()
  {
    return this.tableIndexes;
  }

  int[] getCmapTableIndexes()
  {
    return this.cmapTableIndexes;
  }

  /**
   * @return the headTableIndexes
   */
  int[] getHeadTableIndexes()
  {
    return this.headTableIndexes;
  }

  /**
   * @return the hheaTableIndexes
   */
  int[] getHheaTableIndexes()
  {
    return this.hheaTableIndexes;
  }

  /**
   * @return the hmtxTableIndexes
   */
  int[] getHmtxTableIndexes()
  {
    return this.hmtxTableIndexes;
  }

  /**
   * @return the maxpTableIndexes
   */
  int[] getMaxpTableIndexes()
  {
    return this.maxpTableIndexes;
  }

  /**
   * @return the os2TableIndexes
   */
  int[] getOs2TableIndexes()
  {
    return this.os2TableIndexes;
  }

  /**
   * @return the postTableIndexes
   */
  int[] getPostTableIndexes()
  {
    return this.postTableIndexes;
  }

  /**
   * @return the glyfTableIndexes
   */
  int[] getGlyfTableIndexes()
  {
    return this.glyfTableIndexes;
  }

  /**
   * @return the locaTableIndexes
   */
  int[] getLocaTableIndexes()
  {
    return this.locaTableIndexes;
  }

  public int[] getCffTableIndex()
  {
    return cffTableIndexes;
  }

  public int[][] getTableOffsets()
  {
    return this.tableOffsets;
  }

  public int[][] getTableLengths()
  {
    return this.tableLengths;
  }

  public int[][] getTableChecksums()
  {
    return this.tableChecksums;
  }

  String[][] getTableTags()
  {
    return this.tableTags;
  }

  /**
   * Registers every cmap subtable record with the font's CmapTable. Succeeds only if it yields a
   * best record. Returns false on a zero count or an I/O error.
   */
  private boolean readCmapSubtables( int fontNumber, CharCodeMap[] codeMaps )
  {
    try
    {
      int offset = getTableOffsets()[fontNumber][this.getCmapTableIndexes()[fontNumber]];
      fontFile.seek( offset );

      int version = fontFile.readUnsignedShort();
      if( version != 0 )
      {
        LogManager.getApplicationLogger().info( "cmap version " + version );
      }

      int numberOfTables = fontFile.readUnsignedShort();
      if( numberOfTables == 0 )
      {
        LogManager.getApplicationLogger().info( "no cmap subtables found" );
        return false;
      }

      for( int i = 0; i < numberOfTables; i++ )
      {
        int index = fontFile.readUnsignedShort();
        int pid = fontFile.readUnsignedShort();
        // Subtable offsets are relative to the cmap table start.
        long mappingOffset = fontFile.readInt();

        cmapReaders[fontNumber].addRecord( index, pid, (int)mappingOffset );
        // Platform 3 encoding 10 is the Windows UCS-4 subtable; only format 12 is decoded into
        // codeMaps[0].
        if( index == 3 && pid == 10 )
        {
          long currentPos = fontFile.getFilePointer();
          fontFile.seek( offset + mappingOffset );
          int format = fontFile.readUnsignedShort();
          if( format == 12 )
          {
            codeMaps[0] = TrueTypeFont2.readFormat12( fontFile );
          }
          // Restores the position so the next 8-byte record is read correctly.
          fontFile.seek( currentPos );
        }
      }

      return cmapReaders[fontNumber].getBestRecord() != null;
    }
    catch( IOException ex )
    {
      LogManager.getApplicationLogger().error( ex );
      return false;
    }
  }

  /**
   * get the cmap for font n
   */
  public CmapRecord getCmap( int fontNumber )
  {
    return cmapReaders[fontNumber].getBestRecord();
  }

  public String getFamilyClass( int fontNumber )
  {
    return familyClasses[fontNumber];
  }

  private void setType1( boolean type1 )
  {
    this.isType1Font = type1;
  }

  public boolean isType1()
  {
    return isType1Font;
  }

  public String getPostScriptName()
  {
    return postScriptName;
  }

  public boolean isProblematic()
  {
    return isProblematic;
  }

}
