/*
 * Subsets a CID-keyed CFF font. buildGlyphs reads FDSelect to find the font DICTs used by the
 * selected glyphs and keeps a remap from glyph id to the position of its DICT among those kept.
 * getLocalSubrs follows that remap to the local subroutines, so buildGlyphs must run before it.
 * subsetChars picks the strategy from Type1Config.
 */
package com.inet.font.type1.structs;

import com.inet.font.type1.Type1Config;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;

/**
 * store infos about the CFF font.
 */
public class CffSubsetFont extends FontSubsetter
{

    private CffGlyph[] glyphs;

    private int[] fdRemap;

    CffSubsetFont(Type1CFont parentFont, LocalSubrIndex globalSubrIndex)
    {
        super(parentFont, globalSubrIndex);
    } 

    @Override
    void subsetChars(boolean[] usedGlyphs) throws EOFException
    {
        // This must run first because getLocalSubrs and getGlyphs read the glyphs and fdRemap it
        // sets.
        glyphs = buildGlyphs(usedGlyphs);
        List<Character> usedChars = new ArrayList<>();
        for( char i = 0; i < usedGlyphs.length; i++ )
        {
            if( usedGlyphs[i] )
            {
                usedChars.add(i);
            }
        }
        addSeacEntries(usedChars);
        
        if (Type1Config.isModerate())
        {
            writeSubrs(glyphs);
        }
        else if (Type1Config.isStrong())
        {
            compactCharStrings(usedChars);
        }
        else
        {
            // WEAK mode has no strategy here and is rejected.
            throw new UnsupportedOperationException("compress");
        }
    }
    
    private CffGlyph[] buildGlyphs(boolean[] usedGlyphs) throws EOFException, IllegalStateException
    {
        DataBuffer2 cffData = getFont().getData();
        TopDict topDict = getTopDict();
        int glyphCount = getGlyphCount();
        // The flag array must have exactly one entry per glyph in the font.
        if (glyphCount != usedGlyphs.length)
        {
            throw new IllegalStateException("invalid length of glyph array: " + usedGlyphs.length
                                                + ";  expected value: " + glyphCount);
        }

        CidSubrIndex fdArray = CidSubrIndex.create(topDict.getFdArrayOffset(), cffData);
        int idxFontTable = topDict.getFdSelectOffset();
        int lenFontTable = Type1FDSelect.getFDSelectLength(idxFontTable, glyphCount, cffData);
        int countFDArrays = fdArray.readCount();
        Type1FDSelect fdTable = new Type1FDSelect(idxFontTable, lenFontTable, cffData, glyphCount, countFDArrays);
        // The FD index of each glyph is read first, then renumbered so that it points into the
        // array of only the used FDs returned below.
        fdRemap = fdTable.readFDIndices(usedGlyphs);
        fdRemap = fdTable.remapFDIndices(fdRemap, countSelected(usedGlyphs));
        CffGlyph[] glyphs = fdArray.selectGlyphs(fdTable.getUsedFds());
        return glyphs;
    }
    

    @Override
    LocalSubrIndex getLocalSubrs(int gid) throws EOFException
    {
        // The path runs from glyph id to remapped FD position, then to that FD's private dict,
        // then to its local subroutines.
        CffGlyph glyph = glyphs[fdRemap[gid]];
        return glyph.getPrivateDict().getPrivateDict();
    }
    
    @Override
    boolean usesGlobalEncoding()
    {
        return false;
    }

    @Override
    CffGlyph[] getGlyphs()
    {
        return glyphs;
    }

}
