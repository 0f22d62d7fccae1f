package com.inet.font.type1.structs;

import com.inet.logging.LogManager;
import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;

/**
 * Decode the FDSelect Struct
 */
public class FontDictSelector extends DataBlock {

    /**
     * Constant that is never read in this class.
     */
    private static final boolean CORRECT_SELECTOR_FORMAT_0 = true;

    /**
     * The number of glyphs that need to be mapped
     */
    private int glyphCount;

    /**
     * The number of different FDDicts that need to be mapped
     */
    private int fdCount;

    /**
     * Contains a boolean array per FDIndex if it is used or not.
     */
    private boolean[] usedFds;

    /**
     * Creates a new FDSelect Reader
     * @param offset the Offset of this Index.
     * @param length the number of Bytes of this Index (if known).
     * @param dataReader the stream to read the data from.
     * @param nglyphs the number of glyphs to map.
     * @param fdCount the number of fd dicts to map
     */
    FontDictSelector(int offset, int length, CffDataReader dataReader, int nglyphs, int fdCount) {
        super(offset, length, dataReader);
        glyphCount = nglyphs;
        this.fdCount = fdCount;
    }

    /**
     * Read the FD Select index and returns for all glyphs the fd field.
     * @param usedGlyphFlags flags indicating the used glyphs, or null if all glyphs should be read.
     * @return fdSelect as array (handles format 0 and 3)
     * @throws EOFException thrown if data is corrupted.
     */
    int[] readFdSelect( boolean[] usedGlyphFlags ) throws EOFException {
        // Parses the FDSelect data at this segment's offset. Returns one FD index per used glyph,
        // in glyph order, and fills usedFds. An unknown format is only logged, and the length
        // check below then throws.
        CffDataReader reader = getReader();
        reader.seek(getOffset());
        //if usedGlpyhFlags is null every glyph is used
        int usedGlyphCount = 0;
        for( int i = 0; i < glyphCount; i++ ) {
            if( usedGlyphFlags == null || usedGlyphFlags[i] ) {
                usedGlyphCount++;
            }
        }
        usedFds = new boolean[fdCount];
        int format = reader.readUnsigned(1);
        int[] fdIndexes = new int[usedGlyphCount];
        int length = 0;
        int lastInclAll = 0; // write position in fdIndexes
        switch( format ) {
            case 0: {
                // simple
                for( int i = 0; i < glyphCount; i++ ) {
                    // Format 0 stores one byte per glyph, so unused glyphs must still be read to
                    // stay aligned.
                    int fdIndex = reader.readUnsigned(1); //Every glyph needs to be read.
                    checkFdIndex(fdIndex);
                    if( usedGlyphFlags == null || usedGlyphFlags[i] ) {
                        usedFds[fdIndex] = true;
                        fdIndexes[lastInclAll++] = fdIndex;
                    }
                }
                // Format 0 length is one format byte plus one byte per glyph.
                length = glyphCount + 1;
                break;
            }
            case 3: {
                // ranges
                int nranges = reader.readUnsigned(2);
                if( nranges != 0 ) {
                    //there is actually at least one range
                    int firstRangeFirst = reader.readUnsigned(2);

                    for( int i = 0; i < nranges; i++ ) {
                        int fdIndex = reader.readUnsigned(1);
                        checkFdIndex(fdIndex);

                        //read last glyph
                        int lastGlyph = reader.readUnsigned(2);
                        checkRange(firstRangeFirst, lastGlyph);

                        //fill fdSelect array using the range
                        for( int j = firstRangeFirst; j < lastGlyph; j++ ) {
                            if( usedGlyphFlags == null || usedGlyphFlags[j] ) {
                                fdIndexes[lastInclAll++] = fdIndex;
                                usedFds[fdIndex] = true;
                            }
                        }
                        firstRangeFirst = lastGlyph;
                    }
                }
                // Format 3 length is format(1) + nRanges(2) + 3 bytes per range + sentinel(2). For
                // example, 2 ranges give 11 bytes.
                length = 5 + (nranges * 3);
                break;
            }
            default:
                LogManager.getApplicationLogger().error("Unsupported FD Select format in Font1C: " + format);
                break;
        }
        // Checks that the bytes consumed match the size the format implies.
        int computed = reader.getPosition() - getOffset();
        if( computed != length ) {
            throw new RuntimeException("Length Difference: " + computed + " != " + length);
        }
        return fdIndexes;
    }

    /**
     * Remap the fdSelect entries to match the new fdSubset indexes.
     * @param allIndexes the old fd indexes read by {@link #readFdSelect(boolean[])}
     * @param glyphCount the number of glyphs
     * @return new indexes
     */
    int[] remapFdIndexes( int[] allIndexes, int glyphCount ) {
        // Needs usedFds from a previous read. Unused FDs are dropped and the remaining ones are
        // renumbered densely in their old order.
        int fdDicts = 0;
        for( int i = 0; i < fdCount; i++ ) {
            if( usedFds[i] ) {
                fdDicts++;
            }
        }
        int[] remappedFds = null;
        int newFdIndex = 0;
        // When every FD is used, no table is built and the indexes are kept as they are.
        if( fdDicts != fdCount ) {
            remappedFds = new int[fdCount];
            for( int i = 0; i < fdCount; i++ ) {
                if( usedFds[i] ) {
                    remappedFds[i] = newFdIndex++;
                } else {
                    remappedFds[i] = -1;
                }
            }
        }

        int[] newFdsArray = new int[glyphCount];
        for( int i = 0; i < glyphCount; i++ ) {
            // without a remapping all fds are used and the indexes stay the same
            newFdsArray[i] = remappedFds == null ? allIndexes[i] : remappedFds[allIndexes[i]];
            if( newFdsArray[i] == -1 ) {
                throw new IllegalStateException("FDIndex ");
            }
        }
        return newFdsArray;
    }

    /**
     * Contains a boolean array per FDIndex if it is used or not.
     * Only valid after {@link #readFdSelect(boolean[])} or {@link #writeFdSelect(MemoryStream, boolean[])} is called..
     * @return an array indicating which fds are in use.
     * @see #remapFdIndexes(int[], int)
     */
    boolean[] getUsedFdFlags() {
        return usedFds;
    }

    private void checkFdIndex(int fdIndex) throws EOFException {
        if( fdIndex < 0 || fdIndex >= fdCount ) {
            throw new EOFException("Invalid FD index in FD Select: " + fdIndex);
        }
    }

    private void checkRange(int firstGlyph, int lastGlyph) throws EOFException {
        // A range may be empty, but it must stay within 0 to glyphCount.
        if( firstGlyph < 0 || lastGlyph < firstGlyph || lastGlyph > glyphCount ) {
            throw new EOFException("Invalid FD Select range: " + firstGlyph + " - " + lastGlyph);
        }
    }

    /**
     * Get the length of this structure.
     * @param offset the offset of this structure
     * @param length the number of glyphs
     * @param reader the reader
     * @return the length of this structure
     * @throws EOFException if reading fails
     * @throws UnsupportedOperationException if the format is not supported
     */
    static int computeLength(int offset, int length, CffDataReader reader) throws EOFException {
        // Format 0 needs the glyph count passed as length, because the data holds no count of its
        // own.
        reader.seek(offset);
        int format = reader.readUnsigned(1);
        int len;
        switch( format ) {
            case 0:
                len = length + 1;
                break;
            case 3: {
                int nranges = reader.readUnsigned(2);
                len = 5 + (nranges * 3);
                break;
            }
            default:
                throw new UnsupportedOperationException("Unsupported FD Select format in Font1C: " + format);
        }
        return len;
    }

    private static class Range {
        int fdIndex;

        int endGlyph;

        Range( int fdIndex, int endGlyph ) {
            this.fdIndex = fdIndex;
            this.endGlyph = endGlyph;
        }
    }

    /**
     * Reads the source FDSelect exactly as readFdSelect does, then writes it again as format 3
     * over the used glyphs, with the FD indexes remapped.
     */
    void writeFdSelect(MemoryStream fontWriter, boolean[] usedGlyphFlags) throws EOFException {
        CffDataReader reader = getReader();
        reader.seek(getOffset());
        //if usedGlpyhFlags is null every glyph is used
        int usedGlyphCount = 0;
        for( int i = 0; i < glyphCount; i++ ) {
            if( usedGlyphFlags == null || usedGlyphFlags[i] ) {
                usedGlyphCount++;
            }
        }
        usedFds = new boolean[fdCount];
        int format = reader.readUnsigned(1);
        int[] fdIndexes = new int[usedGlyphCount];
        int length = 0;
        int lastInclAll = 0; // write position in fdIndexes
        switch( format ) {
            case 0:
                // simple
                for( int i = 0; i < glyphCount; i++ ) {
                    int fdIndex = reader.readUnsigned(1); //Every glyph needs to be read.
                    checkFdIndex(fdIndex);
                    if( usedGlyphFlags == null || usedGlyphFlags[i] ) {
                        fdIndexes[lastInclAll++] = fdIndex;
                        usedFds[fdIndex] = true;
                    }
                }
                length = glyphCount + 1;
                break;
            case 3: {
                // ranges
                int nranges = reader.readUnsigned(2);
                if( nranges != 0 ) {
                    //there is actually at least one range
                    int firstRangeFirst = reader.readUnsigned(2);

                    for( int i = 0; i < nranges; i++ ) {
                        int fdIndex = reader.readUnsigned(1);
                        checkFdIndex(fdIndex);

                        //read last glyph
                        int lastGlyph = reader.readUnsigned(2);
                        checkRange(firstRangeFirst, lastGlyph);

                        //fill fdSelect array using the range
                        for( int j = firstRangeFirst; j < lastGlyph; j++ ) {
                            if( usedGlyphFlags == null || usedGlyphFlags[j] ) {
                                fdIndexes[lastInclAll++] = fdIndex;
                                usedFds[fdIndex] = true;
                            }
                        }
                        firstRangeFirst = lastGlyph;
                    }
                }
                length = 5 + (nranges * 3);
                break;
            }
            default:
                LogManager.getApplicationLogger().error("Unsupported FD Select format in Font1C: " + format);
                break;
        }
        int computed = reader.getPosition() - getOffset();
        if( computed != length ) {
            throw new RuntimeException("Length Difference: " + computed + " != " + length);
        }

        int fdDicts = 0;
        for( int i = 0; i < fdCount; i++ ) {
            if( usedFds[i] ) {
                fdDicts++;
            }
        }
        int[] remappedFds = null;
        int newFdIndex = 0;
        if( fdDicts != fdCount ) {
            remappedFds = new int[fdCount];
            for( int i = 0; i < fdCount; i++ ) {
                if( usedFds[i] ) {
                    remappedFds[i] = newFdIndex++;
                } else {
                    remappedFds[i] = -1;
                }
            }
        }
        int[] fds = new int[fdIndexes.length];
        for( int i = 0; i < fds.length; i++ ) {
            // without a remapping all fds are used and the indexes stay the same
            fds[i] = remappedFds == null ? fdIndexes[i] : remappedFds[fdIndexes[i]];
            if( fds[i] == -1 ) {
                throw new IllegalStateException("FDIndex not found");
            }
        }
        // At least one glyph must be used, otherwise fds[0] is out of bounds.
        int firstFdIndex = fds[0];
        List<Range> ranges = new ArrayList<>();
        // Consecutive glyphs with equal FDs are merged. For example, FDs [0,0,1,1,0] give ranges
        // (0 to 2), (1 to 4), (0 to 5).
        for( int i = 1; i < fds.length; i++ ) {
            if( fds[i] != firstFdIndex ) {
                ranges.add(new Range(firstFdIndex, i));
                firstFdIndex = fds[i];
            }
        }
        // The last range's end equals the new glyph count, so it is written as the sentinel.
        ranges.add(new Range(firstFdIndex, fds.length));

        int rangeCount = ranges.size();
        fontWriter.write(3); //format
        fontWriter.writeShort(rangeCount); //rangecount
        // The first range always starts at glyph 0. Each following entry writes an FD and the next
        // range's first glyph, which makes the first field of every range implicit.
        fontWriter.writeShort(0); //firstFd
        for( Range range : ranges ) {
            fontWriter.write(range.fdIndex); //fdIndex
            fontWriter.writeShort(range.endGlyph); //nextFirs
        }

    }

    /**
     * A single range that maps all glyphs to FD 0.
     */
    static void writeDefaultFdSelect(MemoryStream fontWriter, int glyphCount) {
        fontWriter.write(3); //format
        fontWriter.writeShort(1); //rangecount
        fontWriter.writeShort(0); //firstFd
        fontWriter.write(0); //fdIndex
        fontWriter.writeShort(glyphCount); //nextFirs
    }
}
