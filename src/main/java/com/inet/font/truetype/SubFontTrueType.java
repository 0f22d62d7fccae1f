/*
 * Writes a TrueType font file as a byte array, either copied whole or cut down to the glyphs the
 * document uses. toByteArray opens the font's file and takes working copies of its table checksums
 * and lengths, then either calls assembleFontFully or runs subsetFont. subsetFont runs in a fixed
 * order: read the loca offsets, add composite-glyph components to the used set, rebuild glyf and
 * loca, then write a new table directory with a replaced name table. The RandomAccessFile, the
 * loca offsets and the checksum and length copies are instance state shared by these steps and are
 * only valid during one toByteArray call.
 */
package com.inet.font.truetype;

import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.shared.utils.MemoryStream;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import javax.annotation.SuppressFBWarnings;

/**
 * An embedded font contains all used glyphs (chars), and can be a subset, or a deep subset
 */
public class SubFontTrueType extends SubFontTT {

    /**
     * Offset into the head table of the field that selects the loca format; readHeadAndLoca treats
     * a zero there as the short format.
     */
    private static final int HEAD_LOCA_FORMAT_OFFSET = 51;

    /**
     * The following constants are flag bits of a composite glyph's component record;
     * collectComponentGlyphs uses them to find the size of each record's trailing arguments.
     */
    private static final int ARG_1_AND_2_ARE_WORDS = 1;

    private static final int WE_HAVE_A_SCALE = 8;

    private static final int MORE_COMPONENTS = 32;

    private static final int WE_HAVE_AN_X_AND_Y_SCALE = 64;

    private static final int WE_HAVE_A_TWO_BY_TWO = 128;

    /**
     * true if the loca table uses the short format
     */
    private boolean shortLocaFormat;

    /**
     * Byte length of the rebuilt loca table before padding, set by buildLocaTable and then
     * overwritten by subsetFont into tableLengths.
     */
    private int locaLength;

    /**
     * Glyph start offsets inside the original glyf table, already scaled to bytes, with one more
     * entry than the glyphs it covers so that entry k+1 ends glyph k.
     */
    private int[] locaOffsets;

    /**
     * Unpadded length of the rebuilt glyf data, set by buildGlyfTable.
     */
    private int glyfLength;

    /**
     * Open only inside toByteArray; every reading helper seeks on it, so the helpers must run
     * inside that call.
     */
    private RandomAccessFile fontFile;

    /**
     * the checkum array with a value, for each table
     */
    private int[] checkSums;

    /**
     * the length array with a value, for each table
     */
    private int[] tableLengths;

    /**
     * a subset can be created through the original font
     *
     * @param ttFont the origin font
     * @param fontFinder the replacer object
     */
    public SubFontTrueType( TTFont ttFont, ReplacingFontFinder fontFinder ) {
        super( ttFont, fontFinder );
    }

    /**
     * Clones the collection's checksum and length arrays so that subsetting changes only this
     * output and not the shared font collection.
     */
    @Override
    @SuppressFBWarnings( value = { "PATH_TRAVERSAL_IN" }, justification = "No user input is used" )
    public byte[] toByteArray( boolean compress, boolean useGlyphAsCharCode ) throws IOException, IllegalStateException {
        super.setUsingGlyphAsCharCode( useGlyphAsCharCode );
        try {
            TTFont operatingFont = getTTFont();
            FontCollection fc = operatingFont.getFontCollection();
            String fontFilename = fc.getFontPath();
            fontFile = new RandomAccessFile( fontFilename, "r" );
            checkSums = fc.getEntriesCheckSumTTC()[operatingFont.fontIndex].clone();
            tableLengths = fc.getEntriesLengthsTTC()[operatingFont.fontIndex].clone();

            if( operatingFont.isSubset() ) {
                subsetFont();
            } else {
                assembleFontFully( fontFile );
            }
            // and ZLIB compressed if compress is set true
            if( compress ) {
                compress();
            }
        } catch( IOException ex ) {
            throw ex;
        } catch( Throwable th ) {
            throw new IllegalStateException( th );
        } finally {
            // If the RandomAccessFile constructor threw, fontFile is still null and close fails;
            // this catch absorbs that failure and any other close error.
            try { // close the file always
                fontFile.close();
                fontFile = null;
            } catch( Throwable ioth ) {
                // ignore
            }
        }
        // get the result
        byte[] result = fontData;
        // Clearing fontData hands the array to the caller and lets the large buffers be collected
        // while this object lives on.
        fontData = null; // init immediately, used memory
        locaOffsets = null; // init immediately, used memory
        return result;
    }

    /**
     * This method contains the subset font assembler
     */
    private void subsetFont() throws IOException {
        // Do the math first
        readHeadAndLoca();

        // getGlyphsUsed builds a fresh array, so the component glyphs added below never reach
        // glyphCharCodes or the name hash.
        boolean[] glyphsUsed = getGlyphsUsed();
        if( glyphsUsed == null ) {
            LogManager.getApplicationLogger().error( "can not create glyph used" );
            return;
        }

        // Must follow readHeadAndLoca, because component lookups need locaOffsets, and must come
        // before buildGlyfTable so the components are copied.
        collectUsedGlyphs( glyphsUsed );

        int[] new_loca = new int[locaOffsets.length];
        // Fills new_loca with the rebuilt offsets, so buildLocaTable can only run after this call.
        byte[] glyf_table = buildGlyfTable( glyphsUsed, new_loca );// also with maping
        TTFont dlg = getTTFont();
        FontCollection fc = dlg.getFontCollection();
        int glyfTableIndex = fc.getGlyfTableIndex()[dlg.fontIndex];
        checkSums[glyfTableIndex] = calcChecksum( glyf_table );
        tableLengths[glyfTableIndex] = glyfLength;
        byte[] loca_table = buildLocaTable( new_loca );
        int locaTableIndex = fc.getLocaTableIndex()[dlg.fontIndex];
        checkSums[locaTableIndex] = calcChecksum( loca_table );
        tableLengths[locaTableIndex] = locaLength;
        assembleSubsetFont( glyf_table, loca_table );
    }

    /**
     * Marks glyph 0 and every component of every used composite glyph as used, reading glyph
     * headers from the open font file.
     */
    private void collectUsedGlyphs( boolean[] glyphsUsed ) throws IOException {
        // find which glyphs are used
        TTFont dlg = getTTFont();
        int glyfTableIndex = dlg.getFontCollection().getGlyfTableIndex()[dlg.fontIndex];
        if( glyfTableIndex == -1 || getTableOffset( glyfTableIndex ) == -1 ) {
            throw new IOException( "table glyph not found" );
        }

        glyphsUsed[0] = true;
        // Single forward pass. A newly marked component is expanded at once, so nested components
        // are kept whatever their index.
        for( int i = 1; i < glyphsUsed.length; i++ ) {
            // Components found here are marked before the loop reaches their index, and the
            // recursive call already expands them, so a later visit repeats a walk whose marks are
            // already set.
            if( glyphsUsed[i] ) {
                collectComponentGlyphs( i, glyphsUsed );
            }
        }
    }

    /**
     * Marks the components of glyph k and recurses into each component not marked before, so each
     * glyph is expanded at most once even when components are shared or cyclic.
     */
    private void collectComponentGlyphs( int k, boolean[] glyphsUsed ) throws IOException {
        int glyph_pos = locaOffsets[k];
        // Equal start and end offsets mean an empty glyph, which has no header to read.
        if( glyph_pos == locaOffsets[k + 1] ) {
            return;
        }

        TTFont dlg = getTTFont();
        int glyfTableIndex = dlg.getFontCollection().getGlyfTableIndex()[dlg.fontIndex];
        int tableOffset;
        if( glyfTableIndex == -1 || (tableOffset = getTableOffset( glyfTableIndex )) == -1 ) {
            throw new IOException( "Table glyph not found" );
        }
        fontFile.seek( tableOffset + glyph_pos );
        // A non-negative contour count marks a simple glyph, which has no components.
        if( fontFile.readShort() >= 0 ) {
            return;
        }

        // Skips the four 16-bit bounding-box values, leaving the file at the first component
        // record.
        fontFile.skipBytes( 8 );
        int flags;
        do {
            flags = fontFile.readUnsignedShort();
            int cGlyph = fontFile.readUnsignedShort();
            boolean expand = false;
            try {
                // A component index outside the array throws here, so it is only logged and not
                // expanded.
                expand = !glyphsUsed[cGlyph];
                glyphsUsed[cGlyph] = true;
            } catch( Throwable th ) {
                LogManager.getApplicationLogger()
                        .info( "cGlyph= " + cGlyph + (" lenght=" + glyphsUsed.length) );
            }
            if( expand ) {
                // The recursive call moves the file pointer, so the position is saved and restored
                // before reading this record's arguments.
                long pos = fontFile.getFilePointer();
                collectComponentGlyphs( cGlyph, glyphsUsed );
                fontFile.seek( pos );
            }
            if( ((flags & MORE_COMPONENTS) == 0) ) {
                return;
            }
            // Argument bytes after the flags and glyph index: two 16-bit words or two bytes, plus
            // 2, 4 or 8 bytes of transform. For example, flags 1|8 skip 4+2=6 bytes.
            int skip;
            if( (flags & ARG_1_AND_2_ARE_WORDS) != 0 ) {
                skip = 4;
            } else {
                skip = 2;
            }
            if( (flags & WE_HAVE_A_SCALE) != 0 ) {
                skip += 2;
            } else if( (flags & WE_HAVE_AN_X_AND_Y_SCALE) != 0 ) {
                skip += 4;
            }
            if( (flags & WE_HAVE_A_TWO_BY_TWO) != 0 ) {
                skip += 8;
            }
            fontFile.skipBytes( skip );
        } while( true );
    }

    /**
     * Reads the loca format from head and loads the loca table into locaOffsets.
     */
    private void readHeadAndLoca() throws IOException {
        int headTableInd = getTTFont().getFontCollection().getHeadTableIndex()[getTTFont().fontIndex];
        int tableOffset;
        if( headTableInd == -1 || (tableOffset = getTableOffset( headTableInd )) == -1 ) {
            throw new IOException( "Table " + "head" + " not found" );
        }
        fontFile.seek( tableOffset + HEAD_LOCA_FORMAT_OFFSET );
        shortLocaFormat = fontFile.readUnsignedShort() == 0;

        int locaTableInd = getTTFont().getFontCollection().getLocaTableIndex()[getTTFont().fontIndex];
        int table_loca;
        if( locaTableInd == -1 || (table_loca = getTableOffset( locaTableInd )) == -1 ) {
            throw new IOException( "Table loca not found" );
        }

        fontFile.seek( table_loca );
        int tableLen = getTableLength( locaTableInd );
        // Check if entries number fit to existing class methods
        int maxp = getTTFont().getNumberOfGlyphs();
        // Short entries hold half the byte offset, so each value is doubled; a stored 50 becomes
        // byte offset 100.
        if( shortLocaFormat ) {
            int locaShortTable = tableLen / 2;
            // At most numberOfGlyphs+1 entries are kept, so a longer loca table is cut off and
            // logged.
            if( locaShortTable > maxp + 1 ) {
                LogManager.getApplicationLogger()
                        .info( "entries number " + locaShortTable + " corrected through " + (maxp + 1) );
                locaShortTable = maxp + 1;
            }
            DataInputStream dataInputStream = IOFunctions.loadDataInputStream( fontFile, locaShortTable * 2 );
            locaOffsets = new int[locaShortTable];
            for( int k = 0; k < locaShortTable; ++k ) {
                locaOffsets[k] = dataInputStream.readUnsignedShort() * 2;
            }
        } else {
            int locaLongTable = tableLen / 4;
            if( locaLongTable > maxp + 1 ) {
                LogManager.getApplicationLogger()
                        .info( "entries number " + locaLongTable + " corrected through " + (maxp + 1) );
                locaLongTable = maxp + 1;
            }
            DataInputStream dataInputStream = IOFunctions.loadDataInputStream( fontFile, locaLongTable * 4 );
            locaOffsets = new int[locaLongTable];
            for( int k = 0; k < locaLongTable; ++k ) {
                locaOffsets[k] = dataInputStream.readInt();
            }
        }
    }

    /**
     * Copies the bytes of each used glyph into a new glyf table and writes each glyph's new start
     * offset into new_loca.
     */
    private byte[] buildGlyfTable( boolean[] glyphsUsed, int[] new_loca ) throws IOException {
        int newGlyfOffset = 0;
        int glyfTableInd = getTTFont().getFontCollection().getGlyfTableIndex()[getTTFont().fontIndex];
        int table_glyf_offset;
        if( glyfTableInd == -1 || (table_glyf_offset = getTableOffset( glyfTableInd )) == -1 ) {
            throw new IOException( "Table glyph not found" );
        }

        MemoryStream glyphTableStream = new MemoryStream();
        for( int k = 0; k < new_loca.length - 1; ++k ) {
            // An unused glyph keeps the running offset without adding bytes, so its start equals
            // the next start and it becomes empty. For example, if glyph 1 is unused and glyph 2
            // is 40 bytes long, new_loca reads 0, x, x, x+40.
            new_loca[k] = newGlyfOffset;
            if( glyphsUsed[k] ) {
                int startGlyf = locaOffsets[k];
                int length = locaOffsets[k + 1] - startGlyf;
                if( length > 0 ) {
                    int offset = table_glyf_offset + startGlyf;
                    byte[] glyph = new byte[length];
                    fontFile.seek( offset );
                    fontFile.read( glyph );
                    glyphTableStream.write( glyph );
                    newGlyfOffset += length;
                }
            }
        }
        // The final entry marks the end of the last glyph, which readers need to get that glyph's
        // length.
        new_loca[new_loca.length - 1] = newGlyfOffset;
        glyfLength = newGlyfOffset;
        // align to a 4-bye boundary
        int fillBytes = 4 - newGlyfOffset & 3;
        if( fillBytes != 0 ) {
            for( int k = 0; k < fillBytes; k++ ) {
                glyphTableStream.write( 0 );
            }
        }
        return glyphTableStream.toByteArray();
    }

    /**
     * Builds fontData as a table directory followed by the tables, using the rebuilt glyf, loca
     * and name tables in place of the originals and reading every other table from the file.
     */
    private void assembleSubsetFont( byte[] glyf_table, byte[] loca_table ) throws IOException {
        TTFont operatingFont = getTTFont();
        int table_offset = 0;
        int checksum = 0;
        String[] tableNames = getTableNamesForSubset();
        int count = 0;
        int totalLengthWithFillBits = 0;
        byte[] nameTableBytes = buildNameTable();
        FontCollection fcOrig = operatingFont.getFontCollection();
        int fontIndex = operatingFont.fontIndex;
        int[] tableIndexe = fcOrig.getTableIndexes()[fontIndex];
        // The same loop bounds and skip rule are used three times, so the count, the directory
        // entries and the table bodies stay in step. When glyph numbers are used as char codes,
        // the first table name in the list is left out.
        for( int j = isUsingGlyphAsCharCode() ? 1 : 0; j < tableNames.length; ++j ) {
            String tag = tableNames[j];
            // tableIndexe maps a position in the table name list to the font's own table index,
            // and -1 means the font lacks that table.
            int i = tableIndexe[j];
            //only read existing tags
            if( i == -1 ) {
                LogManager.getApplicationLogger().info( "table " + tag + " not found" );
                continue;
            }
            if( operatingFont.subset ) {
                switch( tag ) {
                    case "glyf":
                        tableLengths[i] = glyf_table.length;
                        // The positions checked here are those of glyf, loca and name in
                        // TABLE_TAGS; a mismatch is only logged.
                        if( j != 3 ) {
                            LogManager.getApplicationLogger().info( "error in table order i=" + j );
                        }
                        break;
                    case "loca":
                        tableLengths[i] = loca_table.length;
                        if( j != 7 ) {
                            LogManager.getApplicationLogger().info( "error in table order i=" + j );
                        }
                        break;
                    case "name":
                        if( j != 10 ) {
                            LogManager.getApplicationLogger().info( "error in table order i=" + j );
                        }
                        tableLengths[i] = nameTableBytes.length;
                        break;
                }
            }
            // Each table body is rounded up to a multiple of 4; a length of 13 reserves 16 bytes.
            totalLengthWithFillBits += (tableLengths[i] + 3) & ~3;
            count++;
        }
        int headerSize = 12 + 16 * count;
        fontData = new byte[headerSize + totalLengthWithFillBits];
        fontDataPos = 0;
        writeInt( 0x00010000 ); // version
        writeShort( count );
        // entrySelectors gives floor(log2(count)); for 10 tables this is 3, so searchRange is 128
        // and rangeShift is (10-8)*16 = 32.
        int selector = entrySelectors[count];
        writeShort( (1 << selector) * 16 ); // searchRange
        writeShort( selector ); //entrySelector
        writeShort( (count - (1 << selector)) * 16 ); //rangeShift
        int dataOffset = headerSize;

        // Each directory entry is 16 bytes: tag, checksum, offset and length. Offsets advance by
        // the padded lengths so they match the layout of the body loop below.
        for( int j = isUsingGlyphAsCharCode() ? 1 : 0; j < tableNames.length; ++j ) {
            String tag = tableNames[j];
            int i = tableIndexe[j];
            //only read existing tags
            if( i == -1 ) {
                continue;
            }
            writeString( tag );
            checksum = checkSums[i];
            writeInt( checksum );
            int length = tableLengths[i];
            writeInt( dataOffset );
            writeInt( length );
            dataOffset += (length + 3) & ~3;
        }

        for( int j = isUsingGlyphAsCharCode() ? 1 : 0; j < tableNames.length; ++j ) {
            String tag = tableNames[j];
            int i = tableIndexe[j];
            //only read existing tags
            if( i == -1 ) {
                continue;
            }
            byte[] bytesToWrite = null;
            if( operatingFont.subset ) {
                switch( tag ) {
                    case "glyf":
                        bytesToWrite = glyf_table;
                        break;
                    case "loca":
                        bytesToWrite = loca_table;
                        break;
                    case "name":
                        bytesToWrite = nameTableBytes;
                        break;
                }
            }

            int length;
            if( bytesToWrite != null ) {
                length = bytesToWrite.length;
                System.arraycopy( bytesToWrite, 0, fontData, fontDataPos, bytesToWrite.length );
            } else {
                table_offset = fcOrig.getEntriesOffsetsTTC()[fontIndex][i];
                length = fcOrig.getEntriesLengthsTTC()[fontIndex][i];
                fontFile.seek( table_offset );
                // When replacement metrics are set, hhea is read into a buffer, its 16-bit fields
                // at bytes 4 to 9 are overwritten big-endian with the replacement ascent, the
                // negated descent and the stem value, and its checksum is recalculated.
                if( operatingFont.hasReplacementParams() && tag.equals( "hhea" ) ) {
                    byte[] ttbuf = new byte[length];
                    fontFile.read( ttbuf, 0, length );
                    int ascenderInt = operatingFont.getReplacementAscent();
                    int descenderInt = -operatingFont.getReplacementDescent();
                    int stemVInt = operatingFont.getReplacementStemV();
                    ttbuf[4] = (byte) ((ascenderInt >> 8) & 0xff);
                    ttbuf[5] = (byte) (ascenderInt & 0xff);

                    ttbuf[6] = (byte) ((descenderInt >> 8) & 0xff);
                    ttbuf[7] = (byte) (descenderInt & 0xff);

                    ttbuf[8] = (byte) ((stemVInt >> 8) & 0xff);
                    ttbuf[9] = (byte) (stemVInt & 0xff);

                    System.arraycopy( ttbuf, 0, fontData, fontDataPos, length );
                    checkSums[fcOrig.getHheaTableIndex()[fontIndex]] = calcChecksum( ttbuf );
                } else {
                    fontFile.read( fontData, fontDataPos, length );
                }
            }
            // The position advances by the padded length, and the padding bytes stay zero from the
            // array's allocation.
            fontDataPos += (length + 3) & ~3;
        }
    }

    /**
     * Builds a four-record Windows Unicode name table: records 1 to 3 hold the PostScript name,
     * and record 4 holds the file name plus a hash of the used char codes.
     */
    private byte[] buildNameTable() {
        MemoryStream tableStream = new MemoryStream();
        int hash = 0;
        for( int glyphIndex = 0; glyphIndex < glyphCharCodes.length; glyphIndex++ ) {
            if( glyphCharCodes[glyphIndex] != 0xffff ) {
                // The hash depends on both the codes and their glyph order. Codes 65 at glyph 1
                // and 66 at glyph 2 give 31*65+66 = 2081, written as "821".
                hash = 31 * hash + glyphCharCodes[glyphIndex];
            }
        }
        TTFont dlg = getTTFont();
        String psName = dlg.getPSName();
        String modifiedName = filenameOfTTFont() + " " + Integer.toHexString( hash );
        // Platform 3 encoding 1 names are stored as UTF-16BE, hence this encoding.
        byte[] byteArrSubFontNameTagged = psName.getBytes( StandardCharsets.UTF_16BE );
        byte[] byteArrFilenameTagged = modifiedName.getBytes( StandardCharsets.UTF_16BE );
        byte[][] nameParts = new byte[][]{byteArrSubFontNameTagged, byteArrSubFontNameTagged, byteArrSubFontNameTagged,
                byteArrFilenameTagged};
        int[] nameId = {1, 2, 3, 4}; //Family, Subfamily, Unique ID, Full Name with Subset-Hash
        int numRecords = nameParts.length;

        tableStream.writeShort( 0 ); // table format
        tableStream.writeShort( numRecords );
        // String storage starts after the 6-byte header and the 12-byte records; with 4 records
        // that is 54.
        int headerSize = 6 + numRecords * 12;
        tableStream.writeShort( headerSize );
        int offset = 0;
        for( int i = 0; i < numRecords; i++ ) {
            tableStream.writeShort( 3 ); // platform id :: 3 (Windows)
            tableStream.writeShort( 1 ); // platform encoding id :: 1 (Unicode BMP)
            tableStream.writeShort( 0x409 ); // language id :: US English
            tableStream.writeShort( nameId[i] ); // name identifier
            int length = nameParts[i].length;
            tableStream.writeShort( length ); // length of entry
            // Offsets are relative to the start of string storage, so the first record's offset is
            // 0 and each later one adds the lengths before it.
            tableStream.writeShort( offset ); // offset of entry in the blob
            offset += length;
        }
        for( byte[] byteArray : nameParts ) {
            tableStream.write( byteArray );
        }
        return tableStream.toByteArray();
    }

    /**
     * Encodes new_loca in the format read from head; short entries store half the offset, so glyph
     * offsets must be even for them to round-trip.
     */
    byte[] buildLocaTable( int[] new_loca ) {
        if( shortLocaFormat ) {
            locaLength = new_loca.length * 2;
        } else {
            locaLength = new_loca.length * 4;
        }
        // The array is padded to a multiple of 4. For example, 3 short entries give locaLength 6
        // in an 8-byte array.
        byte[] loca_table = new byte[locaLength + 3 & ~3];
        int loaTablePos = 0;
        for( int k = 0; k < new_loca.length; ++k ) {
            if( shortLocaFormat ) {
                loaTablePos = putShort( loca_table, loaTablePos, new_loca[k] / 2 );
            } else {
                loaTablePos = putInt( loca_table, loaTablePos, new_loca[k] );
            }
        }
        return loca_table;
    }
}
