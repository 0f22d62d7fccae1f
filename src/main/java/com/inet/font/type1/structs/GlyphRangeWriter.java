/*
 * Writes a set of glyph flags as a CFF charset in format 2. The output is a format byte followed
 * by ranges, each a first glyph and a count of the glyphs that follow it (nLeft), both as 16-bit
 * values. writeRanges scans up to the glyph count given to create, while writeRangesFromZero scans
 * the whole flag array.
 */
package com.inet.font.type1.structs;

import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;

/**
 * Writes the selected glyph ids as ranges (format 2).
 */
public class GlyphRangeWriter extends DataBlock {

    private int glyphCount;

    private GlyphRangeWriter( int crangeOffset, int size, CffDataReader reader, int cfffontGlyphCount ) {
        super( crangeOffset, size, reader );
        this.glyphCount = cfffontGlyphCount;
    }

    static GlyphRangeWriter create( int offset, int cfffontGlyphCount, CffDataReader reader ) throws EOFException {
        reader.seek( offset );
        int size = reader.getPosition() - offset;
        return new GlyphRangeWriter( offset, size, reader, cfffontGlyphCount );
    }

    void writeRanges( MemoryStream writer, boolean[] useGlyphs ) {

        int lastToGID = -1;
        int lastFromGID = -1;
        int writtenRanges = -1;
        int i = 0;
        // GID 0 is skipped, and runs of consecutive flags are merged; for flags T,T,T,F,T the
        // output is 2, then 1 1 and 4 0. lastFromGID holds the last used glyph, and writtenRanges
        // counts the glyphs after the run's first.
        for( int gid = 1; gid < glyphCount; gid++ ) {
            if( useGlyphs[gid] ) {
                if( lastToGID == -1 ) {
                    lastToGID = gid;
                    lastFromGID = gid;
                    writtenRanges = 0;
                    continue;
                }
                int toGID = gid;
                if( lastFromGID != toGID - 1 ) {
                    // The format byte is written only before the first range.
                    if( i == 0 ) {
                        writer.write( 2 );
                    }
                    i++;
                    writer.writeShort( lastFromGID - writtenRanges );
                    writer.writeShort( writtenRanges );
                    lastToGID = gid;
                    lastFromGID = gid;
                    writtenRanges = 0;
                } else {
                    lastToGID = gid;
                    lastFromGID = gid;
                    writtenRanges++;
                }
            }
        }
        // Flushes the open run. When no glyph above 0 is used, nothing at all is written, not even
        // the format byte.
        if( lastToGID != -1 ) {
            if( i == 0 ) {
                writer.write( 2 );
            }
            writer.writeShort( lastFromGID - writtenRanges );
            writer.writeShort( writtenRanges );
        }
    }

    static void writeRangesFromZero( MemoryStream writer, boolean[] useGlyphs ) {
        int len = useGlyphs.length;
        int lastToGID = -1;
        int lastFromGID = -1;
        int writtenRanges = -1;
        int rangeCount = 0;
        int sum = 0;
        for( int gid = 1; gid < len; gid++ ) {
            if( useGlyphs[gid] ) {
                sum++;
            }
        }
        // If no glyph above 0 is used, the scan starts at 0, so flags T,F give 2 then 0 0.
        // Otherwise GID 0 is skipped, as in writeRanges.
        int i = 1;
        if( sum == 0 ) {
            i = 0;
        }

        for( int gid = i; gid < len; gid++ ) {
            boolean use = useGlyphs[gid];
            if( use ) {
                if( lastToGID == -1 ) {
                    lastToGID = gid;
                    lastFromGID = gid;
                    writtenRanges = 0;
                    continue;
                }
                int toGID = gid;
                if( lastFromGID != toGID - 1 ) {
                    if( rangeCount == 0 ) {
                        writer.write( 2 );
                    }
                    rangeCount++;
                    writer.writeShort( lastFromGID - writtenRanges );
                    writer.writeShort( writtenRanges );
                    lastToGID = gid;
                    lastFromGID = gid;
                    writtenRanges = 0;
                } else {
                    lastToGID = gid;
                    lastFromGID = gid;
                    writtenRanges++;
                }
            }
        }
        if( lastToGID != -1 ) {
            if( rangeCount == 0 ) {
                writer.write( 2 );
            }
            writer.writeShort( lastFromGID - writtenRanges );
            writer.writeShort( writtenRanges );
        }
    }

}
