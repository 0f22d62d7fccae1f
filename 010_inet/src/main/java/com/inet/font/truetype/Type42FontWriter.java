package com.inet.font.truetype;

import com.inet.font.FontResolver;
import com.inet.font.GlyphMap;
import com.inet.lib.list.ObjectList;
import com.inet.logging.LogManager;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;

/**
 * Writes a TrueType font as PostScript Type 42 fonts joined by one composite Type 0 font, with at
 * most 256 glyphs in each Type 42 font. All work happens in the constructor, and the result goes
 * to output.setFontName.
 */
public class Type42FontWriter implements Serializable {

	/** The truetype font file. */
	private TrueTypeFont3 fontFile = null;

	/** The reader of the true type data */
	private TrueTypeFont tableDirectory = null;

	/** The RandomAccessFile to access the font file. */
	private java.io.RandomAccessFile raf = null;

	/** The font name written to the PostScript font */
	private String fontName;

	/** The font char code map. */
	private GlyphMap cmap;

	/** The fallback char code map. */
	private GlyphMap fallbackCmap;

	/** The font output destination. */
	private FontResolver output;

	/*
	 * Type 42 additional members
	 */

	/**
	 * An array containing the character codes to be used for the font subset. If this member is null the glyph array
	 * will be interpreted directly.
	 */
	private Object charCodes[] = null;

	/** array of glyph ids that will be used for the font subset. */
	private int[] glyphIds = null;

	/** array of glyph names. */
	protected java.lang.String[] glyphNames;

	/**
	 * Constructor for Type42FontWriter;
	 * 
	 * @param file The Truetype font file.
	 * @param path the path of the font file
	 * @param fontName The font name.
	 * @param cmap the way from font char code to glyph
	 * @param output writer of the font data
	 * @throws IOException
	 */
	public Type42FontWriter( TrueTypeFont3 file, String path, String fontName, GlyphMap cmap, FontResolver output )
			throws IOException {
		this.fontFile = file;
		this.fontName = fontName;
		this.cmap = cmap;
		this.fallbackCmap = cmap;
		this.tableDirectory = file.getFontData();
		this.output = output;

		try {
			raf = new RandomAccessFile( path, "r" );

			// The values returned here are read as character codes for the subset. The glyph
			// subset, the glyf rebuild and the encodings all depend on them, so this must be set
			// before buildPostScriptFont runs.
			charCodes = output.getFontTables();

			// create fontdictionary
			buildPostScriptFont();

		} catch( Throwable th ) {
			LogManager.getApplicationLogger().error( "Creating PSFont: " + th.getMessage() );
		} finally {
			try {
				// raf is only used while the font is being built, so it is closed straight after
				// and the writer keeps no open file handle.
				raf.close();
			} catch( Throwable th ) {
			}
		}
	}

	class TableRecord {

		int tag;

		int checksum;

		int offset;

		int len;

		byte[] data;

		TableRecord( String tagName, int checksum, int offset, byte[] data, int length ) {
			char tagChars[] = tagName.toCharArray();
			// Packs the four tag characters big-endian into one int. "head" gives 0x68656164,
			// which buildTableDirectory writes back byte by byte. tagName must have at least four
			// characters.
			this.tag = ( (int) ( tagChars[0] & 0xff ) << 24 ) | ( (int) ( tagChars[1] & 0xff ) << 16 )
					| ( (int) ( tagChars[2] & 0xff ) << 8 ) | (int) ( tagChars[3] & 0xff );
			this.checksum = checksum;
			this.offset = offset;
			this.data = data;
			this.len = length;
		}
	}

	/**
	 * create the PSFONT non embedded.
	 * 
	 * @throws IOException
	 */
	protected String buildPostScriptFont() throws IOException {

		int fontIndx = fontFile.fontIndex;

		glyphCount = 0;
		int maxpIndx = tableDirectory.getMaxpIndexes()[fontFile.fontIndex];
		int maxpPos;
		if( maxpIndx >= 0 && ( maxpPos = tableDirectory.getTableOffsets()[fontIndx][maxpIndx] ) >= 0 ) {
			// The glyph count is the uint16 that sits 4 bytes into the maxp table, after its
			// 4-byte version field.
			raf.seek( maxpPos + 4 );

			glyphCount = raf.readUnsignedShort();
		}

		glyphIds = mapGlyphIds( glyphCount, charCodes );
		// The subset is capped by the font's glyph count. Font names, Encoding entries and
		// FDepVector entries are all derived from this length.
		int subLength = Math.min( glyphCount, glyphIds.length );
		StringBuffer output = new StringBuffer();

		// The array is indexed by character code, which covers 0..65535. Each entry holds the
		// two-byte hex name of the code's slot: the sub-font byte followed by the position within
		// it.
		glyphNames = new java.lang.String[65536];

		//
		// Create the sfnts array postscript
		//
		output.append( buildSfnts( removeSpaceAndParens( fontName ) + "_sfnts" ) );
		for( int i = 0; i < subLength; i += 256 ) {
			//
			// fontname
			//
			output.append( "10 dict begin\n" );
			output.append( "/FontName /" + removeSpaceAndParens( fontName ) );
			// Each block of 256 codes becomes its own font named "<font>_XX", where XX is the
			// block number in hex. For example, i=512 gives "_02".
			output.append( "_" + toHexByte( (byte) ( ( i >> 8 ) & 0xff ) ) + " def\n" );

			//
			// type 42
			//
			output.append( "/FontType 42 def\n" );

			//
			// matrix
			//
			output.append( "/FontMatrix [1 0 0 1 0 0] def\n" );

			//
			// fontbox
			//
			output.append( "/FontBBox ["
					+ fontFile.getBboxLeft()
					+ " "
					+ fontFile.getBboxBottom()
					+ " "
					+ fontFile.getBboxRight()
					+ " "
					+ fontFile.getBboxTop()
					+ "] def\n" );

			//
			// PaintType
			//
			output.append( "/PaintType 0 def\n" );

			//
			// sfnts
			//
			output.append( "/sfnts " );
			output.append( removeSpaceAndParens( fontName ) );
			output.append( "_sfnts def\n" );

			//
			// Encoding
			//
			output.append( "/Encoding 256 array\n" );
			String hexID = toHexByte( (byte) ( i >> 8 ) );
			for( int j = 0; j < 256; j++ ) {
				if( i + j >= subLength ) {
					break;
				}
				int orggID;
				if( charCodes == null ) {
					orggID = i + j;
				} else {
					// charCodes entries must be Numbers, otherwise this cast throws a
					// ClassCastException.
					orggID = ( (Number) charCodes[i + j] ).intValue();
				}

				output.append( "dup " + j + " /c" + toHexByte( (byte) j ) + " put\n" );

				glyphNames[orggID] = hexID + toHexByte( (byte) j );
			}
			output.append( "readonly def\n" );
			//
			// CharStrings
			//
			output.append( "/CharStrings 257 dict dup begin\n" );
			output.append( "/.notdef 0 def\n" );
			for( int j = 0; j < 256; j++ ) {
				if( i + j >= subLength ) {
					break;
				}
				int gid = glyphIds[i + j];
				// Each CharStrings value is a glyph index into the embedded glyf table. Type 42
				// looks glyphs up by index, not by outline data.
				output.append( "/c" + toHexByte( (byte) j ) + " " + gid + " def\n" );
			}
			output.append( "end readonly def\n" );

			output.append( "FontName currentdict end definefont pop\n" );
		}

		//
		// Creating the font dictionary
		//
		output.append( "16 dict begin\n" );
		output.append( "/FontName /" + removeSpaceAndParens( fontName ) + " def\n" );
		output.append( "/FontType 0 def\n" );
		output.append( "/FontMatrix [1 0 0 1 0 0] def\n" );
		// FMapType 2 reads two bytes per character. The first byte selects an FDepVector entry
		// through Encoding, and the second selects a slot in that sub-font. This is why the
		// sub-fonts hold 256 glyphs each.
		output.append( "/FMapType 2 def\n" );
		output.append( "/Encoding [\n" );
		for( int i = 0; i < subLength; i += 256 ) {
			output.append( ( i >> 8 ) + "\n" );
		}
		output.append( "] def\n" );
		output.append( "/FDepVector [\n" );
		for( int i = 0; i < subLength; i += 256 ) {
			output.append( "/" );
			output.append( removeSpaceAndParens( fontName ) );
			output.append( "_" + toHexByte( (byte) ( ( i >> 8 ) & 0xff ) ) + " findfont\n" );
		}
		output.append( "] def\n" );
		output.append( "FontName currentdict end definefont pop\n" );
		this.output.setFontName( new String( output ) );

		// The PostScript text is delivered through output.setFontName, not through the return
		// value.
		return null;
	}

	/**
	 * Mapping the glyph ids.
	 * 
	 * @param subLength The length of the glyphs.
	 * @param glyphIndices The indices used.
	 * @return the mapped ids.
	 */
	private int[] mapGlyphIds( int subLength, Object[] glyphIndices ) {
		// without a char code map the glyph ids are used directly
		if( this.cmap == null && fallbackCmap == null ) {
			int[] glyphs = new int[subLength];
			for( int i = 0; i < subLength; i++ ) {
				glyphs[i] = i;
			}
			return glyphs;
		}
		// Map the glyph ids
		GlyphMap cmap = this.cmap;
		if( cmap == null ) {
			cmap = fallbackCmap;
		}
		int[] glyphIds = new int[glyphIndices.length];
		int offset = 0;
		// For fixed-pitch fonts, codes are looked up at 0xF000 + code. The offset is cleared for
		// the rest of the loop once a code at or above 0xF000 appears.
		if( fontFile.isFixedPitch() ) {
			offset = 0xf000;
		}
		// The loop starts at 1, so glyphIds[0] stays 0, which is .notdef.
		for( int i = 1; i < glyphIndices.length; i++ ) {
			if( ( (Number) glyphIndices[i] ).intValue() >= 0xf000 ) {
				offset = 0;

			}
			char newIndex = cmap.get( ( (Number) glyphIndices[i] ).intValue() + offset );
			// 0xFFFF marks a code that is not mapped. Such codes fall back to glyph 0.
			if( newIndex == 0xFFFF ) {
				glyphIds[i] = 0;
			} else {
				glyphIds[i] = newIndex;
			}
		}
		return glyphIds;
	} // end of mapGlyphIds()

	/**
	 * Build the updated glyf table.
	 * 
	 * @throws IOException
	 */
	private void buildGlyfTable() throws IOException {
		// Map glyph chars -- if from another charmap
		int[] glyphMap = null;
		GlyphMap cmap = null;
		if( this.cmap == null && fallbackCmap == null ) {
			return;
		}
		if( this.cmap != null ) {
			cmap = this.cmap;
		} else if( fallbackCmap != null ) {
			cmap = fallbackCmap;
		}

		// read the loca table
		readLocaOffsets();
		int indx, tableOffset;
		indx = tableDirectory.getGlyfIndexes()[fontFile.fontIndex];
		if( indx == -1 || ( tableOffset = fontFile.getTableOffset( indx ) ) == -1 ) {
			throw new RuntimeException( "Table glyph not found" );
		}

		// glyphMap is filled here but nothing later reads it.
		glyphMap = new int[65536];
		glyphMap[0] = 0;
		for( int i = 1; i < glyphMap.length; i++ ) {
			glyphMap[i] = -1;
		}
		for( int i = 0; i < charCodes.length; i++ ) {
			char index = cmap.get( ( (Number) charCodes[i] ).intValue() );
			if( index != 0xFFFF ) {
				glyphMap[( (Integer) charCodes[i] ).intValue()] = index;
			}
		}

		// mark used glyph in this array
		boolean[] glyphInUse = new boolean[locaOffsets.length];
		for( int i = 0; i < locaOffsets.length; i++ ) {
			glyphInUse[i] = false;
		}
		for( int i = 0; i < glyphIds.length; i++ ) {
			// Every id in glyphIds must be below the loca length, otherwise this throws an
			// ArrayIndexOutOfBoundsException.
			glyphInUse[glyphIds[i]] = true;
		}

		// parse glyf, and check which glyph is used in composites
		markUsedGlyphs( glyphInUse );

		// build the new loca table
		newLocaOffsets = new int[locaOffsets.length];
		for( int i = 1; i < newLocaOffsets.length; i++ ) {
			newLocaOffsets[i] = 0;
		}

		int cGlyphs = 0;
		for( int i = 0; i < glyphInUse.length; i++ ) {
			if( glyphInUse[i] ) {
				// -1 temporarily marks a used glyph. The next loop replaces every slot with its
				// offset in the compacted glyf table.
				newLocaOffsets[i] = -1;
				cGlyphs++;
			}
		}

		int sum = 0;
		int tableLength = 0;
		int len = 0;
		int locaIndex = 0;
		glyphOrder = new int[cGlyphs];
		glyphOrder[0] = 0;
		int cGlyphIdx = 0;

		// Unused glyphs get the same offset as the next one, so they become empty entries and
		// glyph indices do not change. For example, with only glyph 2 of length 10 in use, the
		// offsets are 0,0,0,10,...
		for( int i = 0; i < newLocaOffsets.length - 1; i++ ) {
			if( newLocaOffsets[i] == -1 ) {
				newLocaOffsets[i] = locaIndex;

				glyphOrder[cGlyphIdx++] = i;
				int offset = locaOffsets[i];
				int nOffset = locaOffsets[i + 1];
				len = nOffset - offset;
				if( len > 0 ) {
					// Each glyph is padded to a multiple of 4. A length of 10 adds 2, giving 12.
					tableLength += len + ( ( len & 3 ) > 0 ? ( 4 - ( len & 3 ) ) : 0 );
					int pos = tableOffset + offset;
					byte[] data = new byte[len];
					raf.seek( pos );
					raf.read( data );
					sum += checksum( data, len );
					locaIndex += len;
				}
			} else {
				newLocaOffsets[i] = locaIndex;
			}
		}
		newLocaOffsets[newLocaOffsets.length - 1] = locaIndex;
		// Slots in tables follow the order of allTableNames: glyf=2, head=3, loca=6. The directory
		// requires tags in sorted order.
		tables.setElementAt( new TableRecord( "glyf", sum, 0, null, tableLength ), 2 );
	} // end of buildGlyfTable()

	/**
	 * Mark all components which are used.
	 * 
	 * @param glyphInUse used glyphs
	 * @return true if this font has a glyf table
	 * @throws IOException
	 */
	private boolean markUsedGlyphs( boolean[] glyphInUse ) throws IOException {

		int indx, tableOffset;
		indx = tableDirectory.getGlyfIndexes()[fontFile.fontIndex];
		if( indx == -1 || ( tableOffset = fontFile.getTableOffset( indx ) ) == -1 ) {
			throw new java.lang.RuntimeException( "table glyph not found" );
		}

		// .notdef is always used
		glyphInUse[0] = true;
		for( int i = 1; i < glyphInUse.length; i++ ) {
			if( glyphInUse[i] ) {
				markGlyphComponents( i, glyphInUse );
			}
		}
		return true;
	} // end of markUsedGlyphs()

	/**
	 * Mark all components of a composite glyphs.
	 * 
	 * @param glyphIndex glyph index
	 * @param glyphInUse glyps in use
	 * @throws IOException
	 */
	private void markGlyphComponents( int glyphIndex, boolean[] glyphInUse ) throws IOException {
		int offset = locaOffsets[glyphIndex];
		int nOffset = locaOffsets[glyphIndex + 1];
		// An empty glyph (same start and end offset) has no outline to read.
		if( offset == nOffset ) {
			return;
		}
		int indx, tableOffset;
		indx = tableDirectory.getGlyfIndexes()[fontFile.fontIndex];
		if( indx == -1 || ( tableOffset = fontFile.getTableOffset( indx ) ) == -1 ) {
			throw new java.lang.RuntimeException( "Table glyph not found" );
		}
		raf.seek( tableOffset + offset );

		int scs = raf.readShort();
		// A negative numberOfContours marks a composite glyph. Its component records follow the
		// 8-byte bounding box.
		if( scs < 0 ) {

			// a composite glyph
			raf.skipBytes( 8 ); // skip bbox
			while( true ) {
				int flags = raf.readUnsignedShort();
				int cGlyph = raf.readUnsignedShort();

				boolean expand = false;
				try {
					expand = !glyphInUse[cGlyph];
					glyphInUse[cGlyph] = true;
				} catch( Throwable th ) {
					LogManager.getApplicationLogger().info( "cGlyph= " + cGlyph + " lenght=" + glyphInUse.length );
				}
				if( expand ) {
					long pos = raf.getFilePointer();
					markGlyphComponents( cGlyph, glyphInUse );
					raf.seek( pos );
				}
				// 0x0020 (MORE_COMPONENTS) cleared means this is the last component.
				if( ( flags & 0x0020 ) == 0 ) {
					break;
				}

				// The arguments take 4 bytes when 0x0001 (ARG_1_AND_2_ARE_WORDS) is set, otherwise
				// 2. Then comes the scale: 0x0008 adds 2, 0x0040 adds 4 and 0x0080 adds 8.
				int toSkip = ( ( flags & 0x0001 ) != 0 ? 4 : 2 );
				if( ( flags & 0x0008 ) != 0 ) {
					toSkip += 2;
				} else if( ( flags & 0x0040 ) != 0 ) {
					toSkip += 4;
				}
				if( ( flags & 0x0080 ) != 0 ) {
					toSkip += 8;
				}
				raf.skipBytes( toSkip );
			}
		}
	} // end of markGlyphComponents()

	/**
	 * Create the new loca table.
	 */
	private void buildLocaTable() {
		// There are glyphCount + 1 entries, because the last entry marks the end of the final
		// glyph.
		int size = ( shortLoca ? 2 : 4 ) * ( glyphCount + 1 );
		byte[] data = new byte[size];

		if( shortLoca ) {
			data[0] = 0;
			data[1] = 0;
		} else {
			data[0] = 0;
			data[1] = 0;
			data[2] = 0;
			data[3] = 0;
		}

		int index = 0;
		for( int i = 1; i <= glyphCount; i++ ) {
			int len = newLocaOffsets[i] - newLocaOffsets[i - 1];
			if( ( len & 3 ) > 0 ) {
				len = len + ( ( len & 3 ) > 0 ? ( 4 - ( len & 3 ) ) : 0 );
			}
			index += len;

			if( shortLoca ) {
				// The short loca format stores offset/2, so index>>9 and index>>1 form the high
				// and low bytes of index/2.
				data[2 * i] = (byte) ( index >> 9 );
				data[2 * i + 1] = (byte) ( index >> 1 );
			} else {
				data[4 * i] = (byte) ( index >> 24 );
				data[4 * i + 1] = (byte) ( index >> 16 );
				data[4 * i + 2] = (byte) ( index >> 8 );
				data[4 * i + 3] = (byte) index;
			}
		}

		tables.setElementAt( new TableRecord( "loca", checksum( data, size ), 0, data, size ), 6 );
	} // end of buildLocaTable()

	/**
	 * Order sets the index of each table in tables and in the directory. buildSfnts and the build
	 * methods use fixed indices 2, 3 and 6 into this list.
	 */
	private String[] allTableNames = { "cvt ", "fpgm", "glyf", "head", "hhea", "hmtx", "loca", "maxp", "prep" };

	private String[] tableNames = { "cvt ", "fpgm", "hhea", "hmtx", "maxp", "prep" };

	private ObjectList tables;

	private byte[] t42tableDirectory;

	/**
	 * Build additional tables.
	 * 
	 * @throws IOException
	 */
	private void buildTables() throws IOException {
		for( int i = 0; i < tableNames.length; i++ ) {
			int indx = fontFile.fontIndex;
			int searchIdx = 0;

			for( searchIdx = 0; searchIdx < tableDirectory.getTableTags()[indx].length; searchIdx++ ) {
				if( ( tableDirectory.getTableTags()[indx][searchIdx] ).equals( tableNames[i] ) ) {
					break;
				}
			}

			// A table that is not in the font is skipped and its slot stays null.
			if( searchIdx > tableDirectory.getTableTags()[indx].length - 1 ) {
				continue;
			}

			int tableLength = tableDirectory.getTableLengths()[indx][searchIdx];

			byte[] data;
			int tableOffset = tableDirectory.getTableOffsets()[indx][searchIdx];
			if( tableOffset == -1 ) {

				continue;
			}
			data = new byte[tableLength];
			raf.seek( tableOffset );
			raf.read( data );

			int csum = checksum( data, tableLength );
			int idx = 0;
			// Finds the fixed slot in allTableNames for this table.
			while( idx < allTableNames.length && !allTableNames[idx].equals( tableNames[i] ) ) {
				idx++;
			}
			tables.setElementAt( new TableRecord( tableNames[i], csum, 0, data, tableLength ), idx );
		}
	} // end of buildTables()

	/**
	 * Build the complete sfnts array.
	 * 
	 * @throws IOException
	 */
	private String buildSfnts( String name ) throws IOException {
		tables = new ObjectList( 9 );
		tables.setSize( 9 );

		// Order matters. head and glyf must be built before loca. glyf fills newLocaOffsets and
		// glyphOrder, and readLocaOffsets sets shortLoca and glyphCount.
		buildHeadTable();
		buildGlyfTable();
		buildLocaTable();
		buildTables();
		// Data begins after the 12-byte header and one 16-byte record per table. With 9 tables
		// that is 156.
		int offset = 12 + tableCount * 16;
		for( int i = 0; i < tableCount; i++ ) {
			TableRecord tabe = (TableRecord) tables.elementAt( i );
			if( tabe == null ) {
				continue;
			}
			tabe.offset = offset;
			int len = tabe.len;
			offset += len;
			if( ( offset & 3 ) > 0 ) {
				offset += ( 4 - ( len & 3 ) );
			}
		}

		buildTableDirectory();
		int chk = checksum( t42tableDirectory, 12 + tableCount * 16 );
		for( int i = 0; i < tableCount; i++ ) {
			TableRecord tabe = (TableRecord) tables.elementAt( i );
			if( tabe == null ) {
				continue;
			}
			chk += tabe.checksum;
		}

		// checksum adjustment of the head table
		chk = 0xb1b0afba - chk;
		TableRecord headTab = (TableRecord) tables.elementAt( 3 );
		headTab.data[8] = (byte) ( chk >> 24 );
		headTab.data[9] = (byte) ( chk >> 16 );
		headTab.data[10] = (byte) ( chk >> 8 );
		headTab.data[11] = (byte) chk;

		StringBuffer buffer = new StringBuffer();

		//
		// build the file
		//
		buffer.append( "/" + name + " [\n" );
		buffer.append( toHex( t42tableDirectory ) );
		for( int i = 0; i < tableCount; i++ ) {
			TableRecord tabe = (TableRecord) tables.elementAt( i );
			if( tabe == null ) {
				continue;
			}
			// The glyf bytes are copied in compacted order from the source file, using glyphOrder.
			// Nothing about glyf is kept in memory.
			if( i == 2 ) {
				int indx = -1;
				indx = tableDirectory.getGlyfIndexes()[fontFile.fontIndex];
				if( indx == -1 || ( offset = fontFile.getTableOffset( indx ) ) == -1 ) { // glyf table not found
					break;
				}
				for( int j = 0; j < glyphOrder.length; j++ ) {
					int gidx = glyphOrder[j];
					int len = locaOffsets[gidx + 1] - locaOffsets[gidx];
					byte[] data = new byte[len];
					raf.seek( offset + locaOffsets[gidx] );
					raf.read( data );

					buffer.append( toHex( data ) );
				}
			} else {
				buffer.append( toHex( tabe.data ) );
			}
		}
		buffer.append( "] def\n" );
		return new String( buffer );
	} // end of buildSfnts()

	/** table used in that font. */
	private int tableCount = 9;

	/**
	 * Write the table directory.
	 */
	private void buildTableDirectory() {
		t42tableDirectory = new byte[12 + tableCount * 16];
		t42tableDirectory[0] = 0;
		t42tableDirectory[1] = 1;
		t42tableDirectory[2] = 0;
		t42tableDirectory[3] = 0;
		t42tableDirectory[4] = (byte) ( ( tableCount >> 8 ) & 0xff );
		t42tableDirectory[5] = (byte) ( tableCount & 0xff );
		// binary search header fields
		int e;
		int st;
		// Computes searchRange as 16 × the largest power of two ≤ tableCount, and entrySelector as
		// log2 of that power. With 9 tables this gives 128 and 3, and rangeShift = 144-128 = 16.
		for( e = 0; ( 2 << e ) <= tableCount; e++ ) {
		}
		st = 16 << e;
		t42tableDirectory[6] = (byte) ( ( st >> 8 ) & 0xff );
		t42tableDirectory[7] = (byte) ( st & 0xff );
		t42tableDirectory[8] = (byte) ( ( e >> 8 ) & 0xff );
		t42tableDirectory[9] = (byte) ( e & 0xff );
		st = tableCount * 16 - st;
		t42tableDirectory[10] = (byte) ( ( st >> 8 ) & 0xff );
		t42tableDirectory[11] = (byte) ( st & 0xff );
		int toffset = 12;

		for( int i = 0; i < tableCount; i++ ) {
			TableRecord tabe = (TableRecord) tables.elementAt( i );
			if( tabe == null ) {
				continue;
			}
			t42tableDirectory[toffset] = (byte) ( tabe.tag >> 24 );
			t42tableDirectory[toffset + 1] = (byte) ( tabe.tag >> 16 );
			t42tableDirectory[toffset + 2] = (byte) ( tabe.tag >> 8 );
			t42tableDirectory[toffset + 3] = (byte) tabe.tag;

			t42tableDirectory[toffset + 4] = (byte) ( tabe.checksum >> 24 );
			t42tableDirectory[toffset + 5] = (byte) ( tabe.checksum >> 16 );
			t42tableDirectory[toffset + 6] = (byte) ( tabe.checksum >> 8 );
			t42tableDirectory[toffset + 7] = (byte) tabe.checksum;

			t42tableDirectory[toffset + 8] = (byte) ( tabe.offset >> 24 );
			t42tableDirectory[toffset + 9] = (byte) ( tabe.offset >> 16 );
			t42tableDirectory[toffset + 10] = (byte) ( tabe.offset >> 8 );
			t42tableDirectory[toffset + 11] = (byte) tabe.offset;

			t42tableDirectory[toffset + 12] = (byte) ( tabe.len >> 24 );
			t42tableDirectory[toffset + 13] = (byte) ( tabe.len >> 16 );
			t42tableDirectory[toffset + 14] = (byte) ( tabe.len >> 8 );
			t42tableDirectory[toffset + 15] = (byte) tabe.len;
			toffset += 16;
		}
	}

	/**
	 * Create head table with index to loca.
	 */
	private void buildHeadTable() throws IOException {
		int indx, tableOffset;
		indx = tableDirectory.getHeadIndexes()[fontFile.fontIndex];
		if( indx == -1 || ( tableOffset = fontFile.getTableOffset( indx ) ) == -1 ) {
			return;
		}
		// Only the 54-byte head table is read. Bytes 8..11 (checkSumAdjustment) are zeroed so they
		// can be recomputed.
		byte[] data = new byte[54];
		raf.seek( tableOffset );
		raf.read( data );
		data[11] = 0;
		data[10] = 0;
		data[9] = 0;
		data[8] = 0;

		tables.setElementAt( new TableRecord( "head", checksum( data, 54 ), 0, data, 54 ), 3 );
	} // end of buildHeadTable()

	private boolean shortLoca = true;

	private int glyphCount = 0;

	private int[] locaOffsets;

	private int[] newLocaOffsets = null;

	private int[] glyphOrder = null;

	/**
	 * read loca table.
	 * 
	 * @throws IOException
	 */
	private void readLocaOffsets() throws IOException {
		int indx, tableOffset;
		int headIndx = -1;

		indx = tableDirectory.getLocaIndexes()[fontFile.fontIndex];
		if( indx == -1 || ( tableOffset = fontFile.getTableOffset( indx ) ) == -1 ) {

			return;
		}

		headIndx = tableDirectory.getHeadIndexes()[fontFile.fontIndex];
		if( headIndx == -1 || ( headIndx = fontFile.getTableOffset( headIndx ) ) == -1 ) {

			return;
		}
		// determine the format
		raf.seek( headIndx + 51 );
		shortLoca = raf.readUnsignedShort() == 0;

		// read also maxp
		int fontIndx = fontFile.fontIndex;
		glyphCount = 0;
		int maxpIndx = tableDirectory.getMaxpIndexes()[fontFile.fontIndex];
		int maxpPos;
		if( maxpIndx >= 0 && ( maxpPos = tableDirectory.getTableOffsets()[fontIndx][maxpIndx] ) >= 0 ) {
			raf.seek( maxpPos + 4 );
			glyphCount = raf.readUnsignedShort();
		}

		// read loca
		raf.seek( tableOffset );
		locaOffsets = new int[glyphCount + 1];
		for( int i = 0; i <= glyphCount; i++ ) {
			if( shortLoca ) {
				// Short loca entries are stored as half the offset, so they are doubled here.
				locaOffsets[i] = raf.readUnsignedShort() * 2;
			} else {
				locaOffsets[i] = raf.readInt();
			}
		}

		return;
	} // end of readLocaOffsets()

	/**
	 * transform a byte into a hexstring.
	 * 
	 * @param b value to transforms
	 * @return the hex string
	 */
	static String toHexByte( byte b ) {
		String st;
		int ibyte = ( ( b & 0xf0 ) ) / 16;
		if( ibyte < 10 ) {
			st = String.valueOf( ibyte );
		} else {
			// 0x37 + 10 is 'A', so the digits come out in upper-case hex.
			st = "" + (char) ( 0x37 + ( ibyte ) );
		}
		ibyte = ( b & 0x0f );
		if( ibyte < 10 ) {
			st = st + String.valueOf( ibyte );
		} else {
			st = st + (char) ( 0x37 + ibyte );
		}
		return st;
	}

	/**
	 * transform a byte array into an array.
	 * 
	 * @param bytes the array with bytes
	 * @return a string the string with hexadecimal data
	 */
	private String toHex( byte[] bytes ) {
		int maxLen = 32;
		// 65504 = 65536 - 32. Hex strings are closed and reopened near the PostScript string
		// length limit, so no single string gets too long.
		int subLen = 65504;
		int len = bytes.length;
		StringBuffer output = new StringBuffer();
		output.append( "<" );
		for( int i = 0; i < len; i += maxLen ) {
			for( int j = 0; j < maxLen && i + j < len; j++ ) {
				output.append( toHexByte( (byte) ( bytes[i + j] & 0xff ) ) );
			}

			if( i % subLen == ( subLen - 32 ) ) {
				output.append( ">\n<" );
			} else if( i + 32 < len ) {
				output.append( "\n" );
			}
		}
		// Pads the data to a multiple of 4 bytes. The final "00>" adds one more byte, which Type
		// 42 expects at the end of each sfnts string.
		if( ( len & 3 ) != 0 ) {
			len = 4 - ( len & 3 );
			for( int i = 0; i < len; i++ ) {
				output.append( "00" );
			}
		}
		output.append( "00>\n" );
		return new String( output );
	}

	/**
	 * compute the checksum of font parts.
	 * 
	 * @param data for computing
	 * @param length the length of the data
	 * @return checksum
	 */
	private int checksum( byte[] data, int length ) {
		int sum = 0;
		int i = 0;
		for( i = 0; i + 3 < length; i += 4 ) {
			sum += ( (int) ( data[i] & 0xff ) << 24 ) + ( (int) ( data[i + 1] & 0xff ) << 16 )
					+ ( (int) ( data[i + 2] & 0xff ) << 8 ) + (int) ( data[i + 3] & 0xff );
		}

		if( ( length & 3 ) > 0 ) {
			int v = 0;
			int off = length & ~3;
			// The cases fall through deliberately. The trailing 1..3 bytes are treated as if
			// zero-padded to a full big-endian word.
			switch( length & 0x0003 ) {
				case 3:
					v |= ( ( data[off + 2] & 0xff ) << 8 );
				case 2:
					v |= ( ( data[off + 1] & 0xff ) << 16 );
				case 1:
					v |= ( ( data[off + 0] & 0xff ) << 24 );
					break;
				default:
					break;
			} // end of switch()

			sum += v;
		}
		return sum;
	}

	/**
	 * remove space and parens.
	 * 
	 * @param input the string to processing
	 * @return the output string without invalid chars
	 */
	private String removeSpaceAndParens( String input ) {
		StringBuffer buffer = new StringBuffer( input );
		StringBuffer output = new StringBuffer();
		for( int i = 0; i < buffer.length(); i++ ) {
			// Spaces and parentheses are removed so the name forms a valid PostScript literal
			// name.
			if( buffer.charAt( i ) != ' ' && buffer.charAt( i ) != '(' && buffer.charAt( i ) != ')' ) {
				output.append( buffer.charAt( i ) );
			}
		}
		return new String( output );
	}

}
