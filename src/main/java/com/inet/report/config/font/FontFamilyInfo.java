package com.inet.report.config.font;

import com.inet.report.config.font.truetype.SubFontTT;

/**
 * Container for {@link FontFamily} and {@link SubFontTT}.
 *
 */
public class FontFamilyInfo {

    private FontFamily fontFamily;
    private SubFontTT subFontTT;


    /**
     * New container.
     *
     * @param fontFamily font family.
     * @param subFontTT subset of font family.
     */
    public FontFamilyInfo( FontFamily fontFamily, SubFontTT subFontTT ) {
        // Both values are stored as given; null is not rejected.
        this.fontFamily = fontFamily;
        this.subFontTT = subFontTT;
    }

    /**
     * Get font family.
     *
     * @return {@link FontFamily}.
     */
    public FontFamily getFontFamily(){
        return fontFamily;
    }

    /**
     * Get subset of font family.
     *
     * @return {@link SubFontTT}.
     */
    public SubFontTT getSubFontTT(){
        return subFontTT;
    }
}
