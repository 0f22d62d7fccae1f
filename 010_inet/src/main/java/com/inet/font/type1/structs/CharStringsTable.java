/*
 * Handles subsetting for a CFF font whose glyphs are spread over several font dicts. readGlyphs
 * uses FDArray and FDSelect to find the font dicts that the selected glyphs need, and builds a map
 * from each glyph to its dict. getLocalSubrs follows that map to each dict's local subroutines.
 */
package com.inet.font.type1.structs;

import com.inet.font.type1.Type1Options;

import java.io.EOFException;

public class CharStringsTable extends FontSubrs {

    private GlyphEntry[] glyphs;

    private int[] glyphIndex;

    CharStringsTable( Type1CFont font, SubroutineIndex globalSubrsIndex ) {
        super( font, globalSubrsIndex );
    }

    /**
     * Must run before getLocalSubrs or getFontDicts, since it fills glyphs and glyphIndex. The
     * Type1Options strength then picks finishing (MODERATE) or subroutinizing (STRONG), and WEAK
     * throws.
     */
    @Override
    void compressSubrs( boolean[] selectedGlyphs ) throws EOFException {
        glyphs = readGlyphs( selectedGlyphs );
        collectSubrs( selectedGlyphs );
        if( Type1Options.isModerate() ) {
            finishSubrs( glyphs );
        } else if( Type1Options.isStrong() ) {
            subroutinize( selectedGlyphs );
        } else {
            throw new UnsupportedOperationException( "compress" );
        }

    }

    private GlyphEntry[] readGlyphs( boolean[] selectedGlyphs ) throws EOFException, IllegalStateException {
        CffDataReader reader = getFont().getReader();
        TopDict topdict = this.getTopDict();
        int length = getGlyphCount();
        // The selection array must hold exactly one flag per glyph in the font; any other length
        // throws.
        if( length != selectedGlyphs.length ) {
            throw new IllegalStateException( "invalid length of glyph array: "
                + selectedGlyphs.length + ";  expected value: " + length );
        }
        FDArray fdArray = FDArray.load( topdict.getFdArrayOffset(), reader );
        int fdSelectOffset = topdict.getFdSelectOffset();
        int fontGlyphCount = length;
        int rangeBlockSize = FDSelect.load( fdSelectOffset, fontGlyphCount, reader );
        int fdArrCnt = fdArray.readCount();
        FDSelect fdSelect = new FDSelect( fdSelectOffset, rangeBlockSize, reader, fontGlyphCount, fdArrCnt );
        int[] def = fdSelect.mapSelection( selectedGlyphs );
        int glyphcount = getSelectedCount( selectedGlyphs );
        glyphIndex = fdSelect.build( def, glyphcount );
        return fdArray.getSelectedFontDicts( fdSelect.getFdIndexes() );
    }

    @Override
    SubroutineIndex getLocalSubrs( int index ) throws EOFException {
        // index is a glyph position, and glyphIndex turns it into a slot among the selected font
        // dicts.
        GlyphEntry fontDict = glyphs[this.glyphIndex[index]];
        return fontDict.getCharString().getSubrs();
    }

    @Override
    GlyphEntry[] getFontDicts() {
        return glyphs;
    }

    @Override
    boolean isSingleFont() {
        return false;
    }

}
