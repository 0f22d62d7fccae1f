/*
 * Subsets a CID-keyed CFF font. From the used-glyph flags it picks the font dicts that the used
 * glyphs refer to and renumbers the FDSelect mapping for that reduced set. It then collects the
 * used glyph ids plus their seac components, and writes either local subroutines or glyph
 * charstrings depending on the compression strength. fontDicts and fdSelect are only filled by
 * subset, so getLocalSubrs and getFontDicts depend on subset having run first.
 */
package com.inet.font.type1.structs;

import com.inet.font.type1.SubFontOptions;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;

public class CFFCidSubsettingHandler extends CFFSubsettingHandler {

    private CFFFontDict[] fontDicts;
    private int[] fdSelect;

    CFFCidSubsettingHandler(CFFSubFontGenerator subfontGenerator, CFFSubroutinesIndex gsubrIndex)
    {
        super(subfontGenerator, gsubrIndex);
    }

    @Override
    void subset( boolean[] b_glyphsUsed ) throws EOFException {

        fontDicts = selectFontDicts(b_glyphsUsed);

        List<Character> embeddedGlyphs = new ArrayList<>();
        // Glyph ids are collected as char values in ascending order; for example, flags {true,
        // false, true} give [0, 2].
        for (char index = 0; index < b_glyphsUsed.length; index += 1) {
            if (b_glyphsUsed[index]) {
                embeddedGlyphs.add(index);
            }
        }
        addSeacComponents(embeddedGlyphs);


        // WEAK strength matches neither branch and ends in the UnsupportedOperationException
        // below.
        if( SubFontOptions.isModerateCompressionStrength() ) {
            // moderate compression
            writeLocalSubrs(fontDicts);
        }
        else if( SubFontOptions.isStrongCompressionStrength() ) {
            writeGlyphCharStrings(embeddedGlyphs);
        }
        else {
            throw new UnsupportedOperationException("compress");
        }
    }

    private CFFFontDict[] selectFontDicts(boolean[] b_glyphsUsed) throws EOFException, IllegalStateException {
        CffDataReader reader = getGenerator().getDataReader();

        CFFTopDict topDict = getTopDict();
        int nGlyphs = getGlyphCount();
        // The flag array must cover exactly the font's glyphs, because FDSelect is read per glyph;
        // a mismatch aborts here instead of misreading the selector.
        if (nGlyphs != b_glyphsUsed.length) {
            throw new IllegalStateException("invalid length of glyph array: " + b_glyphsUsed.length + ";  expected value: " + nGlyphs);
        }

        FDArray fontDictArray = FDArray.read(topDict.getFdArrayOffset(), reader);

        int fdSelectOffset = topDict.getFdSelectOffset();
        int fdSelectLength = FontDictSelector.computeLength(fdSelectOffset, nGlyphs, reader);
        FontDictSelector subsetSelector = new FontDictSelector(fdSelectOffset, fdSelectLength, reader, nGlyphs, fontDictArray.getCount());

        // The remapped fdSelect values index the subset dict array returned below, which is how
        // getLocalSubrs combines the two.
        this.fdSelect = subsetSelector.remapFdIndexes(subsetSelector.readFdSelect(b_glyphsUsed), countUsed(b_glyphsUsed));
        return fontDictArray.subsetDicts(subsetSelector.getUsedFdFlags());
    }

    @Override
    CFFSubroutinesIndex getLocalSubrs(int glyphIndex) throws EOFException {
        // Takes the subroutines from the private dict of the font dict that this glyph's FDSelect
        // entry points to.
        return fontDicts[fdSelect[glyphIndex]].getPrivateDict().getSubrs();
    }

    @Override
    CFFFontDict[] getFontDicts() {
        return fontDicts;
    }

    @Override
    boolean isSingleFontDict() {
        return false;
    }

}
