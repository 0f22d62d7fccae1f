package com.inet.font.type1.structs;

import com.inet.font.type1.FontSupport;
import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;
import java.util.List;

/**
 * <p>
 * Description: The object represents all glyphs in the file.
 * </p>
 *
 */
public class CFFCharSet extends DataBlock {

    /**
     * the number of glyphs
     */
    private int               glyphCount;

    /**
     * an array which converts the glyph id to the sid. May be null, it is created lazily by
     * {@link #getGlyphFromSID(int)}.
     */
    private int[] sidToGlyph;

    /**
     * create a Charset-Object
     */
    private CFFCharSet( int headerstart, int length, CffDataReader input, int nglyphs ) {
        super( headerstart, length, input );
        this.glyphCount = nglyphs;
    }

    /**
     * The value <code>nGlypsh</code> is really important and must be provided.
     *
     * @param offsetCharsetTag
     * @param nGlypsh
     * @param input
     * @return the charset
     * @throws EOFException
     */
    static CFFCharSet parseCharSet( int offsetCharsetTag, int nGlypsh, CffDataReader input ) throws EOFException {
        // After seeking, the position equals the offset, so the stored length is always 0; the
        // charset is read later on demand.
        input.seek( offsetCharsetTag );
        int charsetSize = input.getPosition() - offsetCharsetTag;
        return new CFFCharSet( offsetCharsetTag, charsetSize, input, nGlypsh );
    }

    /**
     * Reads the sids of all glyphs of the charset.
     *
     * @param charsetId
     * @param nGlyphs
     * @param input
     * @throws EOFException
     */
    static int[] readCharSetArray( int charsetId, int nGlyphs, CffDataReader input ) throws EOFException {
        // offset 0
        // ISO adobe charset
        if( charsetId == 0 ) {
            // Predefined charset 0 maps glyph i to SID i for the 229 entries of the ISO Adobe
            // charset.
            int[] sIDs = new int[229];
            for( int i = 0; i < sIDs.length; i++ ) {
                sIDs[i] = i;
            }
            return sIDs;
        }
        // offset 1
        if( charsetId == 1 ) {
            return FontSupport.type1CExpertCharset;
        }
        // offset 2
        if( charsetId == 2 ) {
            return FontSupport.type1CExpertSubCharset;
        }

        // Custom charset: glyph 0 is always .notdef with SID 0 and is not stored in the table, so
        // reading starts at glyph 1.
        int[] sIDs = new int[nGlyphs];
        // predefined .notdef SID
        sIDs[0] = 0;
        input.seek( charsetId );
        int charsetFormat = input.readByte();
        // Format 0 stores one two-byte SID per glyph.
        if( charsetFormat == 0 ) {
            for( int i = 1; i < nGlyphs; ++i ) {
                int sid = input.readUnsigned( 2 );
                sIDs[i] = sid;
            }
        } else if( charsetFormat == 1 ) {
            // Formats 1 and 2 store ranges as first SID plus the number of further glyphs (one
            // byte in format 1, two bytes in format 2); for example first 100 and nLeft 2 give
            // SIDs 100, 101, 102. The count is capped so a range never writes past nGlyphs.
            for( int i = 1; i < nGlyphs; ) {
                int first = input.readUnsigned( 2 );
                int nLeft = input.readByte() & 0xff;
                int count = Math.min( nGlyphs - i, nLeft + 1 );
                for( int j = 0; j < count; ++j ) {
                    sIDs[i++] = first++;
                }
            }
        } else if( charsetFormat == 2 ) {
            for( int i = 1; i < nGlyphs; ) {
                int first = input.readUnsigned( 2 );
                int nLeft = input.readUnsigned( 2 );
                int count = Math.min( nGlyphs - i, nLeft + 1 );
                for( int j = 0; j < count; ++j ) {
                    sIDs[i++] = first++;
                }
            }
        }
        return sIDs;
    }

    /**
     * Writes the used glyphs, skipping .notdef, as format 2 ranges: each range is a two-byte start
     * and a two-byte count of further glyphs. Used glyphs 1, 2, 3 and 7 give (1, 2) and (7, 0).
     * The format byte is written only before the first range, and nothing at all is written when
     * no glyph besides .notdef is used.
     */
    void writeSubsetRanges( MemoryStream target, boolean[] glyphsUsed) {

        int startCharNode = -1;
        int previousCharNode = -1;
        int numRanges = -1;
        int range2writeCount = 0;
        // glyphsUsed must hold at least glyphCount entries.
        for( int index = 1; index < glyphCount; index++ ) {
            if( glyphsUsed[index] ) {
                int charNode = index;
                if( startCharNode == -1 ) {
                    startCharNode = index;
                    previousCharNode = charNode;
                    numRanges = 0;
                } else if( previousCharNode == charNode - 1 ) {
                    startCharNode = index;
                    previousCharNode = charNode;
                    numRanges++;
                } else {
                    if(range2writeCount == 0) {
                        // write the format
                        target.write( 0x02 );
                    }
                    range2writeCount++;

                    // previousCharNode minus numRanges is the first glyph of the finished run.
                    target.writeShort( previousCharNode - numRanges );
                    target.writeShort( numRanges );

                    startCharNode = index;
                    previousCharNode = charNode;
                    numRanges = 0;
                }
            }

        }
        // write the last range
        if( startCharNode != -1 ) {
            if(range2writeCount == 0) {
                // write the format
                target.write( 0x02 );
            }

            target.writeShort( previousCharNode - numRanges );
            target.writeShort( numRanges );
        }
    }

    /**
     * return the glyphid from th StringId (sid).
     *
     * @param sid
     * @return the glyphId
     * @throws EOFException
     */
    public int getGlyphFromSID( int sid ) throws EOFException {
        // Built on the first lookup from the charset table and kept for later calls.
        if( sidToGlyph == null ) {
            sidToGlyph = readCharSetArray( getOffset(), glyphCount, getReader() );
        }
        for( int index = 0; index < sidToGlyph.length; index++ ) {
            if( sidToGlyph[index] == sid ) {
                return index;
            }
        }
        // An unknown SID maps to glyph 0, the .notdef glyph, so a missing glyph cannot be told
        // apart from .notdef.
        return 0;
    }

    /**
     * Write a charset of format 2 with the ranges of the given glyph list.
     */
    public static void writeIdentityCharSet( MemoryStream target, List<Character> glypfList ) {

        int startCharNode = -1;
        int previousCharNode = -1;
        int numRanges = -1;
        int range2writeCount = 0;
        int firstindex =  1;
        int listsize = glypfList.size();
        if(listsize < 2) {
            firstindex=0;
        }
        for( int index = firstindex; index < listsize; index++ ) {
            int charNode = glypfList.get(index);
            if( startCharNode == -1 ) {
                startCharNode = index;
                previousCharNode = charNode;
                numRanges = 0;
            } else if( previousCharNode == charNode - 1 ) {
                startCharNode = index;
                previousCharNode = charNode;
                numRanges++;
            } else {
                if(range2writeCount == 0) {
                    // write the format
                    target.write( 0x02 );
                }
                range2writeCount++;

                target.writeShort( previousCharNode - numRanges );
                target.writeShort( numRanges );

                startCharNode = index;
                previousCharNode = charNode;
                numRanges = 0;
            }
        }
        // write the last range
        if( startCharNode != -1 ) {
            if(range2writeCount == 0) {
                // write the format
                target.write( 0x02 );
            }

            target.writeShort( previousCharNode - numRanges );
            target.writeShort( numRanges );
        }
    }
}
