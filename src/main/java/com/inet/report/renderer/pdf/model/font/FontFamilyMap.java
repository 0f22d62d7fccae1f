package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontFamily;
import com.inet.font.unicode.UnicodeCharBlock;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Holds an assignment table for unicode blocks to font families. The assignment is a mapping: UnicodeCharBlock ->
 * FontFamily.
 * 
 */
public class FontFamilyMap
{

    /**
     * Every block holds at most one family; putting a block again replaces the earlier family.
     */
    private Map<UnicodeCharBlock, FontFamily> blockFamilies = new HashMap<UnicodeCharBlock, FontFamily>();

    @Nullable
    public FontFamily getFamily( UnicodeCharBlock block )
    {
        // Returns null for a block that was never assigned.
        return blockFamilies.get( block );
    }

    public void putFamily( UnicodeCharBlock block, FontFamily family )
    {
        blockFamilies.put( block, family );
    }
}
