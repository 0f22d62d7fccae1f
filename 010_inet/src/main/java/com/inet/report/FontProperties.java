package com.inet.report;

import com.inet.annotations.PublicApi;

/**
 * The FontProperties Interface provides general properties to modify text appearance.
 */
@PublicApi
public interface FontProperties
{

    /**
     * Replace fonts by one of the logical fonts
     */
    String FONT_SANS_SERIF = "sansserif";

    /**
     * Replace fonts by one of the logical fonts
     */
    String FONT_SERIF = "serif";

    /**
     * Replace fonts by one of the logical fonts
     */
    String FONT_MONOSPACED = "monospaced";

    /**
     * Replace fonts by one of the logical fonts
     */
    String FONT_DIALOG = "dialog";

    /**
     * Bold, Or this with the font style to set the font to bold, unset it with the complementary AND operation.
     */
    int FONT_STYLE_BOLD = 1;

    /**
     * Italic, Or this with the font style to set the font to italic, unset it with the complementary AND operation.
     */
    int FONT_STYLE_ITALIC = 1 << 1;

    /**
     * Underline, Or this with the font style to set the font to underline, unset it with the complementary AND
     * operation.
     */
    int FONT_STYLE_UNDERLINE = 1 << 2;

    /**
     * Strikethrough, Or this with the font style to set the font to strikethrough, unset it with the complementary AND
     * operation.
     */
    int FONT_STYLE_STRIKETHROUGH = 1 << 3;

    /**
     * Sets the font size in points.
     * 
     * @param fontSize the point size of the font
     */
    void setFontSize( int fontSize );

    /**
     * Returns the font size in points.
     * 
     * @return the point size of the font
     */
    int getFontSize();

    /**
     * Set the font size by a formula.
     * 
     * @param formula the Field containing the formula
     */
    void setFontSizeFormula( FormulaField formula );

    /**
     * Returns the formula field for the font size.
     * 
     * @return the formula field
     */
    FormulaField getFontSizeFormula();

    /**
     * Sets the name of the font.
     * 
     * @param fontFace name of the font
     */
    void setFontName( String fontFace );

    /**
     * Gets the name of the font.
     * 
     * @return the font name
     */
    String getFontName();

    /**
     * Set the font name by a formula.
     * 
     * @param formula the Field containing the formula
     */
    void setFontNameFormula( FormulaField formula );

    /**
     * Returns the formula field for the font name.
     * 
     * @return the formula field
     */
    FormulaField getFontNameFormula();

    /**
     * Sets the font style, a combination of the FONT_STYLE_* values. For example, this code:
     * 
     * <pre>
     * element.setFontStyle(FontProperties.FONT_STYLE_BOLD | FontProperties.FONT_STYLE_ITALIC);
     * </pre>
     * 
     * Causes the text to be displayed in boldface italic type.
     * <p>
     * FONT_STYLE_UNDERLINE and FONT_STYLE_STRIKETHROUGH affect the entire object, not just specific letters.
     * 
     * @param fontStyle the combination of font styles.
     */
    void setFontStyle( int fontStyle );

    /**
     * Returns the font style.
     * <p>
     * Note that FONT_STYLE_UNDERLINE and FONT_STYLE_STRIKETHROUGH affect the entire object, not just specific letters.
     * 
     * @return the style bits.
     */
    int getFontStyle();

    /**
     * Set the font style by a formula.
     * 
     * @param formula the Field containing the formula
     */
    void setFontStyleFormula( FormulaField formula );

    /**
     * Returns the formula field for the font style.
     * 
     * @return the formula field
     */
    FormulaField getFontStyleFormula();

    /**
     * Sets italic on or off.
     * <p>
     * causes the text to be displayed in italic type or not depending on the boolean value.
     *
     * @param italic true for italic, false for no italic.
     */
    void setItalic( boolean italic );

    /**
     * Returns isItalic
     *
     * @return isItalic
     */
    boolean isItalic();

    /**
     * Returns if the font is underlined
     * 
     * @return true if the font is underlined
     */
    public boolean isUnderline();

    /**
     * Returns the formula field for the font underline.
     * 
     * @return the formula field
     */
    FormulaField getUnderlineFormula();

    /**
     * Returns if the font is striked out
     * 
     * @return true if the font is striked out
     */
    boolean isStrikeout();

    /**
     * Return the strikethrough formula
     * 
     * @return the strikethrough formula
     */
    FormulaField getStrikeoutFormula();

    /**
     * Sets underline on or off.
     * <p>
     * causes the text to be displayed with a single underline or not depending on the boolean value.
     * 
     * @param underline true for underline, false for no underline.
     */
    void setUnderline( boolean underline );

    /**
     * Set the underline state of the font by a formula.
     * 
     * @param formula the formula field
     */
    void setUnderlineFormula( FormulaField formula );

    /**
     * Sets strikeout on or off.
     * <p>
     * causes the text to be displayed with a line through it or not depending on the boolean value.
     * 
     * @param strikeout true for strikeout, false for no strikeout.
     */
    void setStrikeout( boolean strikeout );

    /**
     * Set the strikeout state of the font by a formula.
     * 
     * @param formula the formula field
     */
    void setStrikeoutFormula( FormulaField formula );

    /**
     * Returns if the font is bold.
     * 
     * @return true if the font is bold
     */
    boolean isBold();

    /**
     * Sets bold on or off.
     * <p>
     * causes the text to be displayed in boldface type or not depending on the boolean value.
     * 
     * @param bold true for bold, false for no bold.
     */
    void setBold( boolean bold );

    /**
     * Set the font color by a formula.
     * 
     * @param formula the field
     */
    void setFontColorFormula( FormulaField formula );

    /**
     * Returns the formula field for the font color
     * 
     * @return the formula field
     */
    FormulaField getFontColorFormula();

    /**
     * Returns the RGB color of the font.
     *
     * @return The RGB-color (0xRRGGBB)
     */
    int getFontColor();

    /**
     * Set the RGB-color of the font. The lower byte is blue, the next green and the next red.
     *
     * @param fontColor the color RGB-value
     */
    void setFontColor( int fontColor );

    /**
     * Sets the font size in twips.
     *
     * @param fontSize the point size of the font in twips
     */
    void setFontSizeTwips( int fontSize );

    /**
     * Returns the font size in twips. A twip is <code>1/20 point = 1/1440 inch</code>.
     *
     * @return the font size in twips
     */
    int getFontSizeTwips();
}
