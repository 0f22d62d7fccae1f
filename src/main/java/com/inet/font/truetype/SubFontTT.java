package com.inet.font.truetype;

import com.inet.font.FontUtils;
import com.inet.logging.LogManager;
import com.inet.shared.utils.MemoryStream;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * This object containing a subset of the the characters of the original font. A character is a
 * glyph
 */
public abstract class SubFontTT extends InstalledFontTT {

    /**
     * Binary-search exponent for the sfnt table directory, indexed by table count:
     * floor(log2(count)). For example, 13 tables gives 3 and 9 tables gives 3. Counts above 36 run
     * past the end of the array.
     */
    static final int[] entrySelectors = {0, 0, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
            4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5};

    /*
     * Table names in the OpenType file (a TrueType file has 'glyf', not 'CFF ').
     */
    static final String[] TABLE_TAGS = {"cmap", "cvt ", "fpgm", "glyf", "head", "hhea", "hmtx", "loca", "maxp", "prep",
            "name", "post", "OS/2"
    };

    /*
     * Subset tables in a TrueType subset when writing out the OpenType.
     */
    private static final String[] TTF_SUBSET_TABLES =
            new String[]{"cmap", "cvt ", "fpgm", "glyf", "head", "hhea", "hmtx", "loca", "maxp", "prep"};

    /**
     * Only used when glyph numbers serve directly as char codes, so the other tables of the CFF
     * font are left out.
     */
    private static final String[] CFF_SUBSET_TABLES = new String[]{"CFF ", "cmap",};

    private static final String[] CFF_FULL_TABLES =
            new String[]{"CFF ", "cmap", "head", "hhea", "hmtx", "maxp", "name", "post", "OS/2"};

    private static final int BYTE_SIZE = 8;

    /**
     * Bit 0 of a CIDSet byte is the most significant bit, so glyph 0 maps to 0x80 of byte 0.
     */
    private static final byte[] BIT_MASKS = {(byte) 0x80, 0x40, 0x20, 0x10, 8, 4, 2, 1};

    /** an internal copy of the embedded FontFile, normaly a font subset */
    byte[] fontData;

    /** the position in the fontbytes array, just as writing cache */
    int fontDataPos;

    /**
     * this array include all used charcode for a glyphIndex, oder the glyphindex self in case
     * glyph sequenz stream is in use
     */
    int[] glyphCharCodes;

    /**
     * Decides which table list getTableNamesForSubset returns. It must be set before that list is
     * built.
     */
    private boolean useGlyphAsCharCode;

    /**
     * Mode 4 makes the CIDSet mark every glyph up to the last used one, and not only the used
     * glyphs.
     */
    private static int cidCharsMode = 3;//default

    private String cidFontName;


    /**
     * a subset can be created through the original font
     *
     * @param ttFont the origin font
     * @param fontFinder the replacer object
     */
    public SubFontTT( TTFont ttFont, ReplacingFontFinder fontFinder ) {
        super( ttFont, fontFinder );
        initCharMap();
    }

    /**
     * an internal copy of the embedded FontFile, normaly a font subset
     *
     * @param compress true for compress
     * @param useGlyphAsCharCode true, to directly use the glyph number as charcode
     * @return byte array
     * @throws IOException fontefile not found
     * @throws IllegalStateException io failures
     */
    public abstract byte[] toByteArray( boolean compress, boolean useGlyphAsCharCode ) throws IOException, IllegalStateException;

    /**
     * TRUE to directly use the glyph number as charcode
     */
    protected void setUsingGlyphAsCharCode( boolean useGlyphAsCharCode ) {
        this.useGlyphAsCharCode = useGlyphAsCharCode;
    }

    /**
     * TRUE to directly use the glyph number as charcode
     *
     * @return boolean
     */
    protected boolean isUsingGlyphAsCharCode() {
        return useGlyphAsCharCode;
    }

    /**
     * One slot per glyph of the font, all set to 0xffff to mean "unused". getGlyphsUsed,
     * getCharCount, the CIDSet and the name hash all test for this value.
     */
    void initCharMap() {
        glyphCharCodes = new int[getTTFont().getNumberOfGlyphs()];
        Arrays.fill( glyphCharCodes, 0xffff );
    }

    /**
     * Maps a char code to a glyph number. A missing glyph (0xFFFF) falls back to the glyph for
     * U+FFFD, and then to glyph 0.
     */
    public char getCharCID( int ch ) {
        char cGlyph = getTTFont().getGlyph( ch );
        if( cGlyph == 0xFFFF ) {
            cGlyph = getTTFont().getGlyph( 0xFFFD );
            if( cGlyph == 0xFFFF ) {
                return 0;
            }
        }
        return cGlyph;
    }

    /**
     * Return a bit mask on all used glyphs
     *
     * @return bit mask
     */
    protected boolean[] getGlyphsUsed() {
        // The result is never null. Its length is the number of glyphs in the font.
        boolean[] result = null;
        result = new boolean[glyphCharCodes.length];
        for( int i = 0; i < glyphCharCodes.length; i++ ) {
            result[i] = glyphCharCodes[i] != 0xffff;
        }
        return result;
    }

    /**
     * Returns the names of the font tables to be added to the new OpenType subset according to the
     * original font type (either OpenType or TrueType).
     */
    String[] getTableNamesForSubset() {
        // CFF-based fonts take the CFF lists and glyf-based fonts take the TrueType lists. The tag
        // order of TABLE_TAGS is relied on by index in the subset assembler.
        if( getTTFont().getFontCollection().isType1() ) {
            return useGlyphAsCharCode ? CFF_SUBSET_TABLES : CFF_FULL_TABLES;
        } else {
            return useGlyphAsCharCode ? TTF_SUBSET_TABLES : TABLE_TAGS;
        }
    }

    /**
     * Offset of table idx of this font within the font file or collection. An offset of -1 means
     * the table is absent and causes an IOException.
     */
    public int getTableOffset( int idx ) throws IOException {
        TTFont dlg = getTTFont();
        int ffIndex = dlg.fontIndex;
        int officialPos = dlg.getFontCollection().getEntriesOffsetsTTC()[ffIndex][idx];
        if( officialPos == -1 ) {
            throw new IOException( "Table not found " + dlg.fontIndex + " : " + idx );
        }
        return officialPos;
    }

    /**
     * Throws for an absent table just like getTableOffset, so a length is returned only for a
     * table that exists.
     */
    public int getTableLength( int idx ) throws IOException {
        TTFont dlg = getTTFont();
        int ffIndex = dlg.getFontIndex();
        int officialPos = dlg.getFontCollection().getEntriesOffsetsTTC()[ffIndex][idx];
        if( officialPos == -1 ) {
            throw new IOException( "Table not found " + dlg.fontIndex + " : " + idx );
        }
        return dlg.getFontCollection().getEntriesLengthsTTC()[ffIndex][idx];
    }

    /**
     * register the glyph for the char
     *
     * @param ch the charcode
     * @param glyph the glyph number
     * @return true if this char was not previously added and this was a query
     */
    @Override
    protected boolean setGlyph( int ch, int glyph ) {
        // Returns false only when the same char was already stored for this glyph. A different
        // char overwrites the earlier mapping, so only the last char per glyph is kept.
        if( glyphCharCodes[glyph] == ch ) {
            return false;
        }
        glyphCharCodes[glyph] = ch;
        return true;
    }

    /**
     * Big-endian 16-bit store. It returns the next write position, so calls can be chained.
     */
    int putShort( byte[] a_out, int a_pos, int a_val ) {
        a_out[a_pos++] = (byte) (a_val >> 8);
        a_out[a_pos++] = (byte) (a_val);
        return a_pos;
    }

    int putInt( byte[] a_out, int a_pos, int a_val ) {
        a_out[a_pos++] = (byte) (a_val >> 24);
        a_out[a_pos++] = (byte) (a_val >> 16);
        a_out[a_pos++] = (byte) (a_val >> 8);
        a_out[a_pos++] = (byte) (a_val);
        return a_pos;
    }

    /**
     * Big-endian write at the cursor fontDataPos. fontData must already be large enough, because
     * nothing here grows it.
     */
    void writeShort( int a_val ) {
        fontData[fontDataPos++] = (byte) (a_val >> 8);
        fontData[fontDataPos++] = (byte) (a_val);
    }

    void writeInt( int a_val ) {
        fontData[fontDataPos++] = (byte) (a_val >> 24);
        fontData[fontDataPos++] = (byte) (a_val >> 16);
        fontData[fontDataPos++] = (byte) (a_val >> 8);
        fontData[fontDataPos++] = (byte) (a_val);
    }

    /**
     * No length or padding is added, so table tags must already be exactly 4 bytes.
     */
    void writeString( String str ) {
        byte[] bbuf = FontUtils.getBytes( str );
        System.arraycopy( bbuf, 0, fontData, fontDataPos, bbuf.length );
        fontDataPos += bbuf.length;
    }

    /**
     * sfnt checksum as a sum of big-endian 32-bit words, computed lane by lane. Carries out of
     * each byte lane flow into the higher lane through the shifts, and overflow wraps. Trailing
     * bytes beyond a multiple of 4 are ignored, so callers pass tables already padded to 4 bytes.
     */
    int calcChecksum( byte[] data ) {
        int len = data.length / 4;
        int sum1 = 0;
        int sum2 = 0;
        int sum3 = 0;
        int sum4 = 0;
        int pos = 0;
        for( int i = 0; i < len; ++i ) {
            sum1 += data[pos++] & 0xff;
            sum2 += data[pos++] & 0xff;
            sum3 += data[pos++] & 0xff;
            sum4 += data[pos++] & 0xff;
        }
        return sum4 + (sum3 << 8) + (sum2 << 16) + (sum1 << 24);
    }

    /**
     * compress the current embedded fontFile, the result is directly set in the memmbers
     */
    public void compress() {
        fontData = compress( fontData, fontData.length );
    }

    /**
     * no error handling, is compression failed, the input is taken.
     *
     * @param arrayToCompress the arry to compress
     * @param length the length of the array
     * @return the new compressed array, or the input
     */
    public static byte[] compress( byte[] arrayToCompress, int length ) {
        // Produces zlib (Deflate) data. Only the first length bytes are compressed.
        MemoryStream outputStream = new MemoryStream();
        try {
            Deflater deflater = new Deflater();
            DeflaterOutputStream zipOutputStream = new DeflaterOutputStream( outputStream, deflater );
            zipOutputStream.write( arrayToCompress, 0, length );
            zipOutputStream.close();
            // Releases the native Deflater resources. DeflaterOutputStream does not end a Deflater
            // that it was given.
            deflater.end();
            return outputStream.toByteArray();
        } catch( Throwable th ) {
            LogManager.getApplicationLogger().error( "font compress failed because of exception:" );
            LogManager.getApplicationLogger().error( th );
            // On failure the uncompressed input is returned, so a caller cannot tell from the
            // result whether compression happened.
            return arrayToCompress;//incresing size, bevor dataloss
        }
    }

    /**
     * read the number of chars
     *
     * @return the number of chars following
     */
    public int getCharCount() {
        int res = 0;
        for( int i = 0; i < glyphCharCodes.length; i++ ) {
            if( glyphCharCodes[i] != 0xffff ) {
                res++;
            }
        }
        return res;
    }

    public int getGlyphWidth( char cGlyph ) {
        return getTTFont().getGlyphWidth( cGlyph );
    }

    /**
     * Value 0xffff stands for undefined
     *
     * @return an array of charcodes, Value 0xffff stands for undefined
     */
    public int[] getCharsUsed() {
        // Returns the internal array itself, so changes made by the caller change this subset.
        return glyphCharCodes;
    }

    /**
     * Builds the CIDSet stream with one bit for each used glyph, or for every glyph up to the last
     * used one if the CID chars mode is 4.
     *
     * @return the stream
     */
    public MemoryStream getCidSetStream() {
        //here the bits needs to be setted, with bit index<<glyph> match
        byte[] cidBytes;
        // Looks for the highest used glyph, so the bit set is no longer than needed. For example,
        // last used glyph 17 gives 17/8+1 = 3 bytes.
        int lastUsed = glyphCharCodes.length - 1;
        boolean ready = false;
        for( int glyphIndex = lastUsed; glyphIndex >= 0; glyphIndex-- ) {
            if( glyphCharCodes[glyphIndex] != 0xffff ) {
                lastUsed = glyphIndex;
                ready = true;
                break;
            }
        }
        if( ready ) {
            cidBytes = new byte[lastUsed / BYTE_SIZE + 1];
            for( int glyphIndex = 0; glyphIndex <= lastUsed; glyphIndex++ ) {
                if( getCidCharsVar() == 4 || glyphCharCodes[glyphIndex] != 0xffff ) {
                    int byteIndex = glyphIndex / BYTE_SIZE;
                    int bitIndex = glyphIndex % BYTE_SIZE;
                    //now write bits in byte array
                    cidBytes[byteIndex] = (byte) (cidBytes[byteIndex] | BIT_MASKS[bitIndex]);
                }
            }
        } else {
            // If no glyph is used, only glyph 0 is marked.
            cidBytes = new byte[1];
            cidBytes[0] = BIT_MASKS[0];//at least        
        }
        MemoryStream cidStream = new MemoryStream( cidBytes.length );
        cidStream.write( cidBytes );
        return cidStream;
    }

    public static int getCidCharsVar() {
        return cidCharsMode;
    }

    /**
     * write the font file to an output stream, and uses a RandomAccessFile as input
     *
     * @param raFile input file
     * @throws IOException if any IO error occurred
     */
    protected void assembleFontFully( RandomAccessFile raFile ) throws IOException {
        // Copies every table of this font unchanged. Each table is padded to 4 bytes, and offsets
        // are recomputed for a standalone file.
        int inOff = 0;
        int count = 0;
        int totalLengthWithFillBits = 0;

        // First, assemble the table directory
        FontCollection fc = getTTFont().getFontCollection();
        int fontIndex = getTTFont().fontIndex;
        count = fc.getTableNames()[fontIndex].length;
        for( int t = 0; t < count; t++ ) {
            totalLengthWithFillBits += (fc.getEntriesLengthsTTC()[fontIndex][t] + 3) & ~3;
        }
        // 12-byte offset table plus 16 bytes per directory entry. For example, 10 tables take 172
        // bytes.
        int headerSize = 12 + 16 * count;
        fontData = new byte[headerSize + totalLengthWithFillBits];
        fontDataPos = 0;
        writeInt( 0x00010000 ); // version
        writeShort( count );
        int i = entrySelectors[count];
        writeShort( (1 << i) * 16 ); // searchRange
        writeShort( i ); //entrySelector
        // rangeShift = count*16 - searchRange. For example, 10 tables gives searchRange 128 and
        // rangeShift 32.
        writeShort( (count - (1 << i)) * 16 ); //rangeShift
        int dataOffset = headerSize;
        for( int t = 0; t < count; t++ ) {
            String tag = fc.getTableNames()[fontIndex][t];
            writeString( tag );
            writeInt( fc.getEntriesCheckSumTTC()[fontIndex][t] );
            int length = fc.getEntriesLengthsTTC()[fontIndex][t];
            writeInt( dataOffset );
            writeInt( length );
            dataOffset += (length + 3) & ~3;
        }
        for( int t = 0; t < count; t++ ) {
            inOff = fc.getEntriesOffsetsTTC()[fontIndex][t];
            int length = fc.getEntriesLengthsTTC()[fontIndex][t];
            readFontTable( raFile, inOff, length, fontData, fontDataPos );
            // Advances past the padding. The padding bytes stay zero from the array allocation.
            fontDataPos += (length + 3) & ~3;
        }
    }

    /**
     * get the embdedded font
     *
     * @return the embdedded font
     */
    protected byte[] getFontFile() {
        return fontData;
    }

    /**
     * @param fontfile the embedded font data
     */
    protected void setFontFile( byte[] fontfile ) {
        fontData = fontfile;
    }

    public String getCidFontName() {
        return cidFontName;
    }

    public void setCidFontName( String name ) {
        cidFontName = name;
    }

    /**
     * A single read call, so a short read leaves the rest of the target range as zeros.
     */
    void readFontTable( RandomAccessFile raf, int inOff, int length, byte[] outArr, int outOffset ) throws IOException {
        raf.seek( inOff );
        raf.read( outArr, outOffset, length );
    }
}
