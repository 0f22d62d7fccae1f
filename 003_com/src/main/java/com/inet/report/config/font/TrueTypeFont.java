/*
 * Reads the metrics and character-to-glyph mapping of one font from a TrueType file, using a
 * TrueTypeFontReader that supplies the file path and the per-font table offsets. The constructor
 * opens the file and reads head, hhea, OS/2, maxp and post, then hmtx and cmap in that order, and
 * closes the file again, so all later getters work on cached fields. Advance widths are scaled to
 * 1000 units per em, and getGlyphIndex and getCharWidth look characters up through the chosen
 * cmap, moving codes of symbolic fonts into the 0xF000 range. A static path, hasSymbolicCmap,
 * inspects a font's 3-0 cmap through a file that the caller opened.
 */
package com.inet.report.config.font;

import com.inet.report.BaseUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class TrueTypeFont
{
	/**
	 * if true the symbolic 3-0 cmap is checked for glyphs in the user-defined range
	 */
    public static boolean checkUserDefined = false;
    
    /**
	 * if true the char codes of symbolic fonts are moved into the range starting at 0xF000
	 */
    public static boolean symbolicMapping = true;
    
    public static boolean defaultEnabled = true;

    public static final boolean readOTF = false;
    
	/**
	 * Base of the 0xF000 block where symbolic 3-0 cmaps place their codes; hasSymbolGlyphs probes
	 * upward from here.
	 */
	static final int START_OF_SYMBOLIC_CODE_INTERVAL = 0xF000;

	/**
	 * Supplies the file path and the table offsets used by getTableOffset; fontIndex selects this
	 * font's row in every per-font array of the reader.
	 */
	private TrueTypeFontReader	fontCollection;
	private int fontIndex;

	private int					numGlyphs;
	/**
	 * Widths in 1/1000 em, one per hmtx long metric; glyphs past the end reuse the last entry in
	 * getAdvanceWidth.
	 */
	private int[]               advanceWidths;
  /**
   * Set by readCmapTable from whichever subtable was parsed; it stays null when no supported
   * subtable was read.
   */
  private GlyphMap charMap;
	private int                 styleFlags; //flags with mask 1 (bold) and 2 (italic)

	/**
	 * Open only while loadTables runs; closeFile sets it back to null.
	 */
	private RandomAccessFile    file;
  private String faceName;
	/**
	 *  true if the font has a Windows symbol (3-0) cmap
	 */
	private boolean             symbolFont;
	/**
	 *  flags as in PDF spec
	 */
	private int                 flags;
	private int                 headerFlags;
	private int                 unitsPerEm;
	private int                 xMin;
	private int                 yMin;
	private int                 xMax;
	private int                 yMax;
	private int                 macStyle;

	// HHEA table attributes
	private int                 ascender;
	private int                 descender;
	private int                 hheaLineGap;
	private int                 caretSlopeRise;
	private int                 caretSlopeRun;
	private int                 numberOfHMetrics;
	// OS/2 table attributes
	private int                 typoAscender;
	private int                 typoDescender;
	private int                 typoLineGap;
	private int                 capHeight;
	private int                 os2Version;
	private int                 winAscent;
	private int                 winDescent;
	private int                 codePageRange1;
	private int                 codePageRange2;

	/**
	 * Taken from the reader's font face after loading and independent of symbolFont; this is the
	 * value getGlyphIndex tests.
	 */
	private boolean             isSymbolic;
	private boolean             isFixedPitch;

	/**
	 * Set only by readFormat4Cmap: the first code with a non-zero glyph, and the last such code
	 * outside the final segment.
	 */
	private int					firstCharCode;
	private int					lastCharCode;

	/**
	 * Reads all tables eagerly, so a parsing failure surfaces here as the RuntimeException thrown
	 * by loadTables rather than as an IOException.
	 */
	TrueTypeFont(TrueTypeFontReader collection, int fontIndex, String faceName)
	{
		this.fontCollection=collection;
		this.fontIndex = fontIndex;
    this.faceName = faceName;
		loadTables();
		isSymbolic = fontCollection.getFontFace(fontIndex).isSymbolic();
	}

	int getNumGlyphs()
	{
		return numGlyphs;
	}

	int[] getAdvanceWidths()
	{
		return advanceWidths;
	}

	GlyphMap getCharMap()
	{
		return charMap;
	}

	int getStyleFlags()
	{
		return styleFlags;
	}

	//---------------------------------

	private void loadTables()
	{
		if (fontCollection == null)
		{
			BaseUtils.info("font collection null");
			return;
		}

		try
		{
			// The file is opened read-only and closed in the finally block on every path, so no
			// handle outlives construction.
			file = new RandomAccessFile(fontCollection.getFontPath(), "r");
			// readTables must run first because readHmtxTable needs numberOfHMetrics and
			// unitsPerEm, and readCmapTable uses isFixedPitch and macStyle to build flags.
			readTables();
			readHmtxTable();
			readCmapTable();
		}
		catch (Throwable e)
		{
			BaseUtils.printStackTrace(e);
			// Any failure, including a missing required table or a short read, is logged and
			// replaced by this generic exception, so the cause appears only in the log.
			throw new RuntimeException("cannot open file");
		}
		finally
		{
			closeFile();
		}
	}

	private void readTables() throws IOException
	{
		int offset;

		// head is read before OS/2 because readOs2Table derives capHeight from unitsPerEm for
		// version 1 tables.
		offset = getTableOffset(fontCollection.getHeadIndexes()[fontIndex], "head");
		readHeadTable(offset);

		offset = getTableOffset(fontCollection.getHheaIndexes()[fontIndex], "hhea");
		readHheaTable(offset);
    
    offset = getTableOffset(fontCollection.getOs2Indexes()[fontIndex], "OS/2");
    readOs2Table(offset);

		offset = getTableOffset(fontCollection.getMaxpIndexes()[fontIndex], "maxp");
		// maxp: the number of glyphs is stored at offset 4
		file.seek(offset + 4);
		numGlyphs = file.readUnsignedShort();

		// post is optional: a missing table or a read error is only logged, and isFixedPitch stays
		// false.
		try
		{
			offset = getTableOffset(fontCollection.getPostIndexes()[fontIndex], "post");
			readPostTable(offset);
		}
		catch (Throwable t)
		{
            BaseUtils.warning(t.getMessage());
		}

	}

	/**
	 * read the 'post' table, including is_fixed_pitch
	 * 	Offset  Type  Description
	 * 	0  fixed Format of the table
	 * 	4  fixed Italic angle
	 * 	8  short Position of underline
	 * 	10  short Thickness of underline
	 * 	12  unsigned integer If non-zero the font is fixed pitch.
	 * @param offset offset of the table
	 * @throws IOException if reading fails
	 */
	private void readPostTable(int offset) throws IOException
	{
		// The seek plus the two skips land on offset 12, the isFixedPitch field; any non-zero
		// value counts as fixed pitch.
		file.seek(offset + 4);
		file.skipBytes(4);
		file.skipBytes(4);
		this.isFixedPitch=(file.readInt()==0)?false:true;
	}

  private void readOs2Table(int offset) throws IOException
  {
    file.seek(offset);
    os2Version = file.readUnsignedShort();
    // The four skips move from offset 2 to offset 62, where fsSelection sits in the OS/2 layout.
    file.skipBytes(30);
    file.skipBytes(10);
    file.skipBytes(16);
    file.skipBytes(4);
    int fsSelection = file.readUnsignedShort();
      // Bit 0 is italic, bit 5 bold and bit 6 regular; for example, fsSelection 0x21 gives bold
      // italic and styleFlags 3.
      boolean isItalic = (fsSelection & 1) == 1;
      boolean isBold = ((fsSelection >> 5) & 1) == 1;
      boolean isRegular = ((fsSelection >> 6) & 1) == 1;
      // A regular bit combined with bold or italic is contradictory, so all three are cleared and
      // styleFlags stays 0.
      if (isRegular && (isItalic || isBold))
      {
          BaseUtils.warning("font "+faceName+" has false selection parameter "+fsSelection+" The style can be errorful");
          isRegular = isBold = isItalic = false;
      }
      if (isBold) styleFlags |= 1;
      if (isItalic) styleFlags |= 2;
      
    // Skips usFirstCharIndex and usLastCharIndex so the next read is sTypoAscender at offset 68.
    file.skipBytes(4);

    typoAscender = (int) (file.readShort());
    typoDescender = (int) (file.readShort());
    typoLineGap = (int) (file.readShort());
    winAscent = file.readShort();
    winDescent = file.readShort();
    // Version 0 tables end after usWinDescent, so codePageRange and capHeight stay 0. Version 1
    // has no sCapHeight, so it is estimated; for example, 0.7 * 2048 gives 1433.
    if (os2Version > 0)
    {
      codePageRange1 = file.readInt();
      codePageRange2 = file.readInt();
      if (os2Version > 1)
      {
          // Skips sxHeight, so capHeight is read at offset 88.
          file.skipBytes(2);
          capHeight = file.readShort();
      }
      else capHeight = (int) (0.7 * unitsPerEm);
    }

  }
	
	//HHEA table Horizontal settings
	private void readHheaTable(int offset) throws IOException
	{
		// Skips the 4-byte version; ascender, descender and lineGap follow at offsets 4, 6 and 8.
		file.seek(offset + 4);
		ascender = file.readShort();
		descender = file.readShort();
		hheaLineGap = file.readShort();
    // Skips advanceWidthMax, both side bearings and xMaxExtent to reach the caret slope at offset
    // 18.
    file.skipBytes(8);
    caretSlopeRise = file.readShort();
    caretSlopeRun = file.readShort();

    // Skips caretOffset, four reserved shorts and metricDataFormat, so numberOfHMetrics is read at
    // offset 34.
    this.file.skipBytes(12);

		numberOfHMetrics = file.readUnsignedShort();
	}

	//HEAD table Global font information  
	private void readHeadTable(int offset) throws IOException
	{
		/*Type  Name  Description
		 * fixed  tableVersionNumber Table version number 0x00010000 for version 1.0.
		 * fixed  fontRevision Set by font manufafcturer.
		 */
		file.seek(offset + 16);
		// Offset 16 passes version, revision, checksum adjustment and magic number; flags and
		// unitsPerEm follow.
		headerFlags = file.readUnsignedShort();
		unitsPerEm = file.readUnsignedShort();
		// Skips the created and modified dates, 8 bytes each, to reach the bounding box at offset
		// 36.
		file.skipBytes(16);
		xMin = file.readShort();
		yMin = file.readShort();
		xMax = file.readShort();
		yMax = file.readShort();
		macStyle = file.readUnsignedShort();
	}

	/**
	 Reads the advance widths from the 'hmtx' table.
	 Each of the numberOfHMetrics entries holds two bytes advance width and two bytes left side bearing.
	 The widths are scaled to 1000 units per em.
	 * @throws IOException if reading fails
	 */
	private void readHmtxTable() throws IOException
	{
		int offset = getTableOffset(fontCollection.getHmtxIndexes()[fontIndex], "hmtx");
		int raw_adv_width, adv_width;
		file.seek(offset);
		advanceWidths = new int[numberOfHMetrics];
		// Adding half an em before the division rounds to the nearest unit; for example, with
		// unitsPerEm 2048 a raw width of 1229 gives (1229000 + 1024) / 2048 = 600. A unitsPerEm of
		// 0 would make the division throw, which loadTables reports as "cannot open file".
		int mid = unitsPerEm / 2;
		for (int i = 0; i < numberOfHMetrics; i++)
		{
			raw_adv_width = file.readUnsignedShort();
			adv_width = (raw_adv_width * 1000 + mid) / unitsPerEm;
			advanceWidths[i] = adv_width;
			file.skipBytes(2); // left side bearing
		}
	}

	/**
	Type Name Description 
	USHORT version cmap version.
	 USHORT  number_subtables  Number of sub-tables  present.
	 for each sub-table:
	 USHORT  platform ID
	 USHORT  platform specific encoding  ID
	 ULONG  offset Byte offset from beginning of table to the subtable for this encoding.
	 */
	private void readCmapTable() throws IOException
	{
		int offset = getTableOffset(fontCollection.getCmapIndexes()[fontIndex], "cmap");
		file.seek(offset);
		// At most one of these three maps is filled, by the first available record in the order
		// 3-1, 3-0, 1-0.
		GlyphMap macMap = null;
		GlyphMap unicodeMap = null;
		GlyphMap symbolMap = null;
		int format;
		int platformID = 0;
		int version = file.readUnsignedShort();
		if (version != 0)
			BaseUtils.info("cmap version " + version);
		int tables_number = file.readUnsignedShort();
		if (tables_number < 0 || tables_number > 5)
		{
			BaseUtils.info("tables_number=" + tables_number);
		}
		// These are offsets relative to the start of the cmap table; 0 means no such record was
		// seen, and a later record with the same platform and encoding overwrites an earlier one.
		int map3_0_index = 0, map3_1_index = 0, map1_index=0;
		int encoding, table_offset;
		for (int i = 0; i < tables_number; i++)
		{
			platformID = file.readUnsignedShort();
			encoding = file.readUnsignedShort();
			table_offset =file.readInt();
			switch (platformID)
			{
				case PLATFORM_WINDOWS:
					if (encoding == 0)
					{
						map3_0_index = table_offset;
						// symbolFont is set by the mere presence of a 3-0 record, even when the
						// 3-1 subtable is the one parsed below.
						symbolFont = true;
					}
					else if (encoding == 1)
						map3_1_index = table_offset;
					else
						BaseUtils.info("platform,encoding=" + platformID + "," + encoding);
					break;

				case PLATFORM_MACINTOSH:
					if (encoding == 0)
					{
						map1_index = table_offset;
					}
					else
						BaseUtils.info("platform,encoding : " + platformID + "," + encoding);
					break;

				default:
					if (BaseUtils.isDebug())
						BaseUtils.debug("ttf platform " + platformID);
			}
		}
		// Only one subtable is parsed: a 3-1 record wins even when its format is not 4, and in
		// that case no map is produced and the 3-0 and 1-0 records are not tried.
		if (map3_1_index > 0)
		{
			// Each subtable begins with its format word; the readFormat methods continue right
			// after it.
			file.seek(offset + map3_1_index);
				format = file.readUnsignedShort();
				switch (format)
				{
					case 4:
						unicodeMap = readFormat4Cmap();
						break;

					default:
						BaseUtils.info("ttf format 4 not found");
				}
		}
		else if(map3_0_index>0)
		{
			file.seek(offset + map3_0_index);
			format = file.readUnsignedShort();
			switch (format)
			{
				case 4:
					symbolMap = readFormat4Cmap();
					if (TrueTypeFont.checkUserDefined)
					{
						checkUserDefinedRange(symbolMap,true);
					}
				break;
				default:
				break;
			}

		}
		else if(map1_index>0)
		{
			file.seek(offset+map1_index);
			format =file.readUnsignedShort();
			switch(format)
			{
				case 0:
					macMap = readFormat0Cmap();
				break;
				case 4:
					macMap = readFormat4Cmap();
				break;
				case 6:
					 macMap = readFormat6Cmap();
				break;
				default:
				break;
			}
			
		}

		// For example, a fixed-pitch, non-symbolic font with macStyle 2 ends with 1 | 32 | 0x40 =
		// 0x61.
		flags = 0;
		if (isFixedPitch)
		{
			flags |= 1; // fixed pitch
		}
		flags |= symbolFont ? 4 : 32; // symbolic : non-symbolic
		if ((macStyle & 2) != 0)
		{
			flags |= 0x40; // italic
		}
		if ((macStyle & 1) != 0)  //bold
		{
			flags |= 0x40000; // force bold
		}
		// Because only one map was read, this takes whichever of symbolMap or macMap exists and
		// otherwise falls back to unicodeMap, which may itself be null.
		if (symbolFont || macMap != null)
		{
			if (symbolMap != null)
				charMap = symbolMap;
			else if (macMap != null)
				charMap = macMap;
		}
if	(charMap==null)
			charMap=unicodeMap;
	}
	
	/**
	 * @return true if the 3-0 cmap of the font maps glyphs in the symbolic code range
	 */
	static boolean hasSymbolicCmap(TrueTypeFontReader collection, int fontIndex, 
	RandomAccessFile file)throws IOException
	{
		int encoding;
		int index;
		int platformID;
		boolean symb = false;
		// Needs no instance, only the reader's offsets; it reads through a file the caller opened
		// and leaves that file open and positioned inside the cmap.
		int cmapOffset = findTableOffset(collection, fontIndex, collection.getCmapIndexes()[fontIndex], "cmap");
		file.seek(cmapOffset);
		GlyphMap symbolMap = null;
		int version = file.readUnsignedShort();
		if (version != 0)
			BaseUtils.info("cmap version " + version);
		int tables_number = file.readUnsignedShort();
		if (tables_number < 0 || tables_number > 5)
			BaseUtils.info("tables_number=" + tables_number);
		int map3_0_index = 0;
		for (int i = 0; i < tables_number; i++)
		{
			platformID = file.readUnsignedShort();
			encoding = file.readUnsignedShort();
			index = file.readInt();
			switch (platformID)
			{
				case PLATFORM_WINDOWS:
					if (encoding == 0)
					{
						map3_0_index = index;
					}
					break;

				default:
			}
		}
		// Only a 3-0 subtable in format 4 can yield true; any other layout returns false.
		if (map3_0_index > 0)
		{
			file.seek(cmapOffset + map3_0_index);
			if (file.readUnsignedShort() == 4)
			{
				symbolMap = readFormat4Subtable(file,collection.getFamilyNames()[fontIndex][0]);
				symb = hasSymbolGlyphs(symbolMap);
			}
		}
		return symb;
	}

	  /**
	   * Probes codes 0xF021 to 0xF0FE and returns at the first one mapped to a glyph other than 0
	   * or 0xFFFF.
	   */
	  static boolean hasSymbolGlyphs(final GlyphMap m)
	  {
	    char c;
	    final int base=START_OF_SYMBOLIC_CODE_INTERVAL;
	    for (int i=33;i<0xFF;i++)
	      if ((c=m.get(i+base))>0&&c!=0xFFFF)
	      {
	        return true;
	      }
	    return false;
	  }

	/**
	 * Static counterpart of readFormat4Cmap for use without an instance; the file must be
	 * positioned just after the format word, and family_name only labels the log messages.
	 */
	private static GlyphMap readFormat4Subtable(RandomAccessFile file,final String family_name) throws IOException
	{
		GlyphMap unicodeMap=new GlyphMap();
		int segCount, tableLength, searchRange, entrySelector;
		tableLength = file.readUnsignedShort();
		file.skipBytes(2);
		// format 4 layout: segCountX2, searchRange, entrySelector, rangeShift,
		// endCode[segCount], reservedPad, startCode[segCount], idDelta[segCount],
		// idRangeOffset[segCount], glyphIdArray[]
		int segCountX2 = file.readUnsignedShort();
		// An odd segCountX2 is logged and rounded down by the division.
		segCount = segCountX2 / 2;
		if (segCount * 2 != segCountX2)
			BaseUtils.error(family_name+": symbolic ttf check: seg countx2="+segCountX2 + " segCount="+segCount);
		searchRange = file.readUnsignedShort();
		entrySelector = file.readUnsignedShort();
		file.skipBytes(2); // rangeShift
		// searchRange should be twice the largest power of two not above segCount; for example,
		// segCount 10 gives entrySelector 3 and searchRange 16. Mismatches are only logged.
		if (searchRange != 1 << (entrySelector + 1))
		{
			BaseUtils.error(family_name+": symbolic ttf check: search range=" + searchRange + "<> 1<<( entrySelector+1)="
					+ (1 << (entrySelector + 1)));
		}
		// segCountX2 is expected in [searchRange, 2 * searchRange); values outside that range are
		// only warned about.
		if (segCountX2 < searchRange || segCountX2 >= searchRange * 2)
			{
	if (BaseUtils.isWarn()) BaseUtils.warning(family_name+": symbolic ttf check: seg count x2= "+
					segCountX2+" is not in the search range:"+searchRange);}
		int endCodes[] = new int[segCount];
		int startCodes[] = new int[segCount];
		int idDeltas[] = new int[segCount];
		int idRangeOffsets[] = new int[segCount];
		for (int i = 0; i < segCount; i++)
		{
			endCodes[i] = file.readUnsignedShort();
		}
		file.skipBytes(2);  // reservedPad
		for (int i = 0; i < segCount; i++)
		{
			startCodes[i] = file.readUnsignedShort();
		}
		for (int i = 0; i < segCount; i++)
		{
			idDeltas[i] = file.readUnsignedShort();
		}
		for (int i = 0; i < segCount; i++)
		{
			idRangeOffsets[i] = file.readUnsignedShort();
		}
		// The header, the pad and the four arrays take 8 + 4 * segCount words, and the rest of
		// length holds glyph ids; for example, length 48 with segCount 2 leaves 24 - 8 - 8 = 8
		// entries.
		int[] glyphIdArray=new int[tableLength/2 - 8 - segCount * 4];
		for (int i = 0; i < glyphIdArray.length; i++)
		{
			glyphIdArray[i] = file.readUnsignedShort();
		}
		int codVal, code;

		for (int i = 0; i < segCount; i++)
		{
			for (code = (int) (startCodes[i]); code <= (int) (endCodes[i]); code++)
			{
				// The 0xFFFF code that closes the terminator segment is not mapped.
				if (code == 0xFFFF)
					break;
				if (idRangeOffsets[i] == 0)
				{
					// idDelta is read unsigned, so adding and masking with 0xFFFF is modulo-65536
					// arithmetic; for example, code 65 with idDelta 65533 (-3) gives glyph 62.
					codVal = ((code + idDeltas[i]) & 0xffff);
				}
				else
				{
					// The format points from the idRangeOffset word's own address, idRangeOffset/2
					// + code - startCode words ahead. Subtracting the segCount - i words between
					// that word and glyphIdArray turns this into an array index; for example,
					// segCount 2, i 0, idRangeOffset 4 and code == startCode give v = 0.
					int v = i + idRangeOffsets[i] / 2 - segCount + code - startCodes[i];
					// A negative index maps the code to glyph 0 instead of reading outside the
					// array.
					codVal = (v>=0?((glyphIdArray[v] + idDeltas[i]) & 0xffff):0);

				}
				if (code < 65536)
					unicodeMap.put(code, codVal);
			}
		}

		return unicodeMap;
	}

	  /**
	   * Same parsing as readFormat4Subtable but logged under faceName, and it also records
	   * firstCharCode and lastCharCode; the file must sit just after the format word.
	   */
	  private GlyphMap readFormat4Cmap() throws IOException
	  {
	    int i;
GlyphMap codesMap= new GlyphMap();
	    int segCount, tableLength, searchRange, entrySelector;
	    tableLength = file.readUnsignedShort();
	    file.skipBytes(2);
	    // format 4 layout: segCountX2, searchRange, entrySelector, rangeShift,
	    // endCode[segCount], reservedPad, startCode[segCount], idDelta[segCount],
	    // idRangeOffset[segCount], glyphIdArray[]
	    int segCountX2 = file.readUnsignedShort();
	    segCount = segCountX2 / 2;
	    if (segCount * 2 != segCountX2)
	      BaseUtils.error(faceName + ": seg countx2=" + segCountX2 + "  doesn't coincide with 2*" + segCount);
	    searchRange = file.readUnsignedShort();
	    entrySelector = file.readUnsignedShort();
	    file.skipBytes(2); // rangeShift
	    if (searchRange != 1 << (entrySelector + 1))
	    {
	      BaseUtils.error(faceName + ": search range=" + searchRange + " != 1<<( entrySelector+1)="
	          + (1 << (entrySelector + 1)));
	    }
	    if (segCountX2 < searchRange || segCountX2 >= searchRange * 2)
	      if (BaseUtils.isWarn())
	        BaseUtils.warning(faceName + ": seg count x2= "
	            + segCountX2 + "  search range=" + searchRange);
	    int[] endCodes = new int[segCount];
	    int[] startCodes = new int[segCount];
	    int[] idDeltas = new int[segCount];
	    int[] idRangeOffsets = new int[segCount];
	    for (i = 0; i < segCount; i++)
	    {
	      endCodes[i] =  file.readUnsignedShort();
	    }
	    file.skipBytes(2);  // reservedPad
	    for (i = 0; i < segCount; i++)
	    {
	      startCodes[i] = file.readUnsignedShort();
	    }
	    for (i = 0; i < segCount; i++)
	    {
	      idDeltas[i] = file.readUnsignedShort();
	    }
	    for (i = 0; i < segCount; i++)
	    {
	      idRangeOffsets[i] = file.readUnsignedShort();
	    }
	    // the remaining words of the subtable form the glyph id array
	    int[] glyphIdArray= new int[tableLength / 2 - 8 - segCount * 4];
	    for (i = 0; i < glyphIdArray.length; i++)
	    {
	      glyphIdArray[i] =  file.readUnsignedShort();
	    }
	    int v = 0;
	    int codVal, code;
	    boolean first=true;
	    for (i = 0; i < segCount; i++)
	    {
	      for (code = (int) (startCodes[i]); code <= (int) (endCodes[i]); code++)
	      {
	        if (code == 65535)
	          break;
	        if (idRangeOffsets[i] == 0)
	        {
	          codVal = ( (code + idDeltas[i]) & 65535);
	        }
	        else
	        {
	          v = i + idRangeOffsets[i] / 2 - segCount + code - startCodes[i];
	          codVal = (v >= 0 ? ( (glyphIdArray[v] + idDeltas[i]) & 65535) : 0);
	        }
	        if (code < 65536) 
	          codesMap.put(code, codVal);
	        // Only codes mapped to a non-zero glyph count: the first one becomes firstCharCode,
	        // and lastCharCode follows the latest one in every segment except the final one.
	        if (codVal!=0)
	        {
	          if (first)
	          {
	            firstCharCode = code;
	            first = false;
	          }
	          if (i<segCount-1)
	            lastCharCode = code;
	        }
	      }
	    }
	    return codesMap;
	  }
	
	private GlyphMap readFormat0Cmap() throws IOException
	{
		GlyphMap smallMap=new GlyphMap();
		// Skips length and language; 256 one-byte glyph ids follow, indexed by code.
		file.skipBytes(4);
		  // A RuntimeException stops filling and returns the entries read so far, while an
		  // IOException such as end of file still propagates.
		  try
		  {
		for (int c = 0; c < 256; c++)
		{
			smallMap.put(c, file.readUnsignedByte());
		}
		  }
		  catch(RuntimeException r){}
return smallMap;
	}

	// format 6: trimmed table mapping with first code and entry count
	private GlyphMap readFormat6Cmap() throws IOException
	{
		GlyphMap trimmedMap = new GlyphMap();
		// Skips length and language before firstCode and entryCount.
		file.skipBytes(4);
		int firstCode = file.readUnsignedShort();
		int entryCount = file.readUnsignedShort();
		for (int i = 0; i < entryCount; i++)
		{
			// Entry i maps code firstCode + i; for example, with firstCode 32 the first entry
			// belongs to the space character.
			trimmedMap.put(i + firstCode, file.readUnsignedShort());
		}
		return trimmedMap;
	}
	
	private int getTableOffset(int index, String tableName)
	{
		// -1 in the reader's offset table marks an absent table; every table except post is
		// fetched through here, so this exception aborts loading.
		if (fontCollection.getTableOffsets()[fontIndex][index] == -1)
		{
			throw new RuntimeException("TTF " + fontIndex + ": table " + tableName + " not found");
		}
		return fontCollection.getTableOffsets()[fontIndex][index];
	}

	/**
	 * Static form of getTableOffset for hasSymbolicCmap, which has no instance.
	 */
	private static  int findTableOffset(TrueTypeFontReader col, int fontIndex, int index, String tableName)
    {
        if (col.getTableOffsets()[fontIndex][index] == -1)
           throw new RuntimeException("TTF " + fontIndex + ": table " + tableName + " not found");
        return col.getTableOffsets()[fontIndex][index];
    }
	  
	int getAdvanceWidth(int glyphIndex)
	{
		// hmtx stores full metrics only for the first numberOfHMetrics glyphs, and later glyphs
		// share the last width.
		if (glyphIndex < advanceWidths.length)
			return advanceWidths[glyphIndex];
		return advanceWidths[advanceWidths.length - 1];
	}

char getGlyphIndex(char c)
  {
	  // For example, in a symbolic font 'A' (0x41) is looked up as 0xF041, while codes already at
	  // or above 0xF000 pass unchanged; clearing symbolicMapping looks up the raw code.
	  if (symbolicMapping&&isSymbolic&&c<0xF000)//patch for symbolic glyphs with non-symbolic charCodes
	  {
	    c|=0xF000;
	  }
    return charMap.get(c);
  }

	 int getCharWidth(char c)
	  {
	   // The glyph index is widened from char to int and then clamped to the width table by
	   // getAdvanceWidth.
	   return getAdvanceWidth(getGlyphIndex(c));
	  }

	  String getFaceName()
	  {
	    return this.faceName;
	  }

	  int getFlags()
	  {
	    return flags;
	  }

	int getUnitsPerEm()
	{
		return unitsPerEm;
	}

	int getWinAscent()
	{
		return winAscent;
	}

	int getWinDescent()
	{
		return winDescent;
	}

	int getHheaLineGap()
	{
		return hheaLineGap;
	}

	int getTypoAscender()
	{
		return typoAscender;
	}
    int getCapHeight()
    {
        return capHeight;
    }
  int getTypoDescender()
  {
    return typoDescender;
  }

  int getTypoLineGap()
  {
    return typoLineGap;
  }

  int getAscender()
  {
    return ascender;
  }

  int getDescender()
  {
    return descender;
  }

  int getXMin()
  {
    return xMin;
  }

  int getYMin()
  {
    return yMin;
  }

  int getXMax()
  {
    return xMax;
  }

  int getYMax()
  {
    return yMax;
  }


  /**
   * Errors on close are ignored, and nulling the field makes a second call harmless.
   */
  private void closeFile()
  {
    if (file != null)
    {
      try
      {
        file.close();
      }
      catch (Throwable th)
      {}
      file = null;
    }
  }

  /**
   * check existence of glyphs at 0xF021 and 0xF035 in the user-defined range
   * @param table the char map to check
   * @param symbolicFont true for the 3-0 cmap, false for the 3-1 cmap
   */
  void checkUserDefinedRange(GlyphMap table, boolean symbolicFont)
  {
    // The tag only labels the warning message.
    String tag= symbolicFont?"3_0":" 3_1";
    char[] chars=new char[]{(char)0xF021,(char)0xF035};
    char g;
    char c;
    for (int i=0;i<chars.length;i++)
    {
    	c=chars[i];
    	g= table.get(c);
        // Stops at the first code with a real glyph; 0 and 0xFFFF both count as missing.
        if (g>0&&g!=0xFFFF)
        { 
          if (BaseUtils.isWarn())
            BaseUtils.warning("true type font: found in "+tag+" in "+faceName+" glyph="+(int)g);
          return;
        }    
    }
    	 if (BaseUtils.isDebug())
             BaseUtils.debug("true type font: no glyphs in user-defined range found");
  }

  /**
   * Shared by all instances, so successive dumpFontInfo calls write to distinct numbered files
   * within one run.
   */
  private static int logCounter=0;

	  char[] charBuffer;

	  private  int getHeaderFlags()
	  {
	    return headerFlags;
	  }
 private static final int PLATFORM_MACINTOSH=1;
 private static final int PLATFORM_WINDOWS=3;
  
  // writes the font metrics to a log file
  private void dumpFontInfo()
  {
    // Uses only cached fields, so the font file does not need to be open.
    String s = "Font: " + faceName + "\n" +
               "fontHeader_flags=" + getHeaderFlags() + "\n" +
               "fontHeader_unitsPerEm=" + getUnitsPerEm() + "\n" +
               "fontHeader_xMin=" + getXMin() + "\n" +
               "fontHeader_yMin=" + getYMin() + "\n" +
               "fontHeader_xMax=" + getXMax() + "\n" +
               "fontHeader_yMax=" + getYMax() + "\n" +
               "fontHeader_macStyle=" + macStyle + "\n\n" +
               "fontHhea_ascender=" + ascender + "\n" +
               "fontHhea_descender=" + descender + "\n" +
               "fontHhea_lineGap=" + hheaLineGap + "\n" +
                "fontHhea_caretSlopeRise=" + caretSlopeRise + "\n" +
               "fontHhea_caretSlopeRun=" + caretSlopeRun + "\n" +
               "fontHhea_numberOfHMetrics" +
                    numberOfHMetrics + "\n\n" +
               "fontOs_2_sTypoAscender=" + typoAscender + "\n" +
               "fontOs_2_sTypoDescender=" + typoDescender + "\n" +
               "fontOs_2_sTypoLineGap=" + typoLineGap + "\n" +
             	 "fontOs_2_sCapHeight="+capHeight+"\n" +
               "OS_2_version=" + os2Version + "\n" +
               "fontOs_2_usWinAscent=" + winAscent + "\n" +
               "fontOs_2_usWinDescent=" + winDescent + "\n" +
               "codePageRange1=" + codePageRange1 + "\n" +
               "codePageRange2=" + codePageRange2;

    // An existing file with the same name is overwritten by FileOutputStream.
    String logName ="C:/fonts/font"+(logCounter++)+".log";
    try
    {
      FileOutputStream fos = new FileOutputStream(logName);
      // Writes in the platform default charset; any failure is only logged and not rethrown.
      fos.write(s.getBytes());
      fos.flush();
      fos.close();
    }
    catch (Throwable th)
    {
      BaseUtils.printStackTrace(th);
    }
  }

  boolean canDisplay(final char c)
{
	  // Unlike getGlyphIndex, no 0xF000 remapping is applied, so for a symbolic font this can
	  // report false for a code that getGlyphIndex would find.
	  final char g= charMap.get(c);
	  return g>0&&g!=0xFFFF;
}

	  int maxCharCode=65535;
	  int minCharCode=0;
	  String path="CourierStd.dat";

}
