package com.inet.font.unicode;

import com.inet.font.CharGlyphMap;

import javax.annotation.Nonnull;

/**
 * This process, which block is supported in the font, uses just 3 code points per block
 * to be tested of pdf font.
 * We cannot guarantee that all code points are supported with this test method.
 */
public class UnicodeBlockOnePointChecker implements UnicodeBlockChecker {
    private CharGlyphMap charMap;

    /**
     * Constructor
     * @param charMap the char to glyph map of the font
     */
    public UnicodeBlockOnePointChecker(@Nonnull CharGlyphMap charMap) {
        this.charMap = charMap;
    }

    /*
     * This solution for fonts with non-plane 0 blocks checks just 3 points per block. This means we cannot guarantee
     * that when one check has failed, it would succeed with the same block from a different font with the same Unicode version.
     */
    @Override
    public boolean contains(UnicodeCharBlock unicodeCharBlock) {
        // A block counts as present unless its first, last and middle code points all map to
        // 0xFFFF. For example, for 0x10000 to 0x1007F the middle code point is 0x1003F.
        return !(charMap.get(unicodeCharBlock.getFirstChar()) == 0xFFFF
                && charMap.get(unicodeCharBlock.getLastChar()) == 0xFFFF
                && charMap.get((unicodeCharBlock.getFirstChar() + unicodeCharBlock.getLastChar()) / 2) == 0xFFFF);
    }

    @Override
    public boolean hasSupplementaryCodePoints() {
        // True whenever a char map is set.
        return charMap != null;
    }
}
