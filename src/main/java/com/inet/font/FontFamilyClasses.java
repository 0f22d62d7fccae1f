package com.inet.font;

/**
 * Interface with familyClass names
 * @see FontFamily#getFontType() Font type
 */
public interface FontFamilyClasses
{
    /**
     * The index order 0 SERIF, 1 SANSSERIF, 2 MONOSPACED is relied on by index throughout
     * FontUtils and FontFamily.
     */
    String[] familyClassNames = {
            "SERIF", "SANSSERIF", "MONOSPACED"
        };
}
