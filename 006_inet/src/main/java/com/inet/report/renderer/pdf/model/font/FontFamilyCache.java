/*
 * Remembers one font family per unicode block in a plain hash map; setting a block again replaces
 * its earlier family.
 */
package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontFamily;
import com.inet.font.unicode.UnicodeBlock;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Caches the font family chosen for a unicode block.
 */
public class FontFamilyCache {

    private Map<UnicodeBlock, FontFamily> familyByEncoding = new HashMap<UnicodeBlock, FontFamily>();

    @Nullable
    public FontFamily getFamily( UnicodeBlock pUnicodeBlock ) {
        // Yields null when no family has been set for the block yet.
        return familyByEncoding.get( pUnicodeBlock );
    }

    public void setFamily( UnicodeBlock pUnicodeBlock, FontFamily pFontFamily ) {
        familyByEncoding.put( pUnicodeBlock, pFontFamily );
    }
}
