package com.inet.report;

/**
 * Provides an interface for specifying the properties of a font.
 */
public interface FontProperties {

    /**
     * The logical font name for the sans serif font family.
     */
    public static final String FONT_SANS_SERIF = "sansserif";
    /**
     * The logical font name for the serif font family.
     */
    public static final String FONT_SERIF = "serif";

    /**
     * The logical font name for the monospaced font family.
     */
    public static final String FONT_MONOSPACED = "monospaced";

    /**
     * The logical font name for the dialog font family.
     */
    public static final String FONT_DIALOG = "dialog";

    /**
     * Bold text style
     */
    public static final int FONT_STYLE_BOLD = 0x1;

    /**
     * Italic text style
     */
    public static final int FONT_STYLE_ITALIC = 0x2;

    /**
     * Underline text style
     */
    public static final int FONT_STYLE_UNDERLINE = 0x4;

    /**
     * Strikethrough text style
     */
    public static final int FONT_STYLE_STRIKETHROUGH = 0x8;

    /**
     * Sets the size in points of the font.<br>
     * Use {@link #setFontSizeTwips(int)} for a more exact result.
     *
     * @param points The size of the font in points
     * @see #getFontSize()
     * @see #setFontSizeTwips(int)
     * @see #setFontSizeFormula(FormulaField)
     * @see #getFontSizeTwips()
     */
    public void setFontSize(int points);

    /**
     * Gets the size of the font in points.<br>
     * The size is calculated from the size in twips. So every change of the size in twips does influence the 
     * return result.
     *
     * @return The size of the font in points
     * @see #setFontSize(int)
     * @see #setFontSizeTwips(int)
     * @see #getFontSizeFormula()
     * @see #getFontSizeTwips()
     */
    public int getFontSize();

    /**
     * Sets a dynamic font size formula field.
     *
     * @param f The dynamic formula field to dynamically set the font size
     * @see #setFontSize(int)
     * @see #setFontSizeTwips(int)
     */
    public void setFontSizeFormula(FormulaField f);

    /**
     * Gets the current dynamic formula field that sets the font size.
     *
     * @return The formula field, or <code>null</code>, if there is no dynamic font size
     * @see #setFontSize(int)
     * @see #getFontSize()
     * @see #getFontSizeTwips()
     */
    public FormulaField getFontSizeFormula();

    /**
     * Sets the plain font name for this font without style modifications.<br>
     * <br>
     * Available logical name constants are:
     * <ul>
     * <li><code>FONT_SANS_SERIF</code></li>
     * <li><code>FONT_SERIF</code></li>
     * <li><code>FONT_DIALOG</code></li>
     * <li><code>FONT_MONOSPACED</code></li>
     * </ul>
     *
     * @param fontName The plain font name
     * @see #getFontName()
     * @see #setFontNameFormula(FormulaField)
     * @see #setFontStyle(int)
     */
    public void setFontName(String fontName);

    /**
     * Gets the current font name.
     *
     * @return The current font name that is being used
     * @see #setFontName(String)
     * @see #setFontNameFormula(FormulaField)
     * @see #getFontStyle()
     */
    public String getFontName();

    /**
     * Sets the dynamic font name formula field. A constant is allowed as well.
     *
     * @param f The dynamic formula field to dynamically set the font name
     * @see #setFontName(String)
     * @see #getFontName()
     * @see #setFontStyleFormula(FormulaField)
     * @see #getFontNameFormula()
     */
    public void setFontNameFormula(FormulaField f);

    /**
     * Returns the current dynamic formula field which is used to determine
     * the current font name.
     *
     * @return The formula field, or <code>null</code>, of no such formula set
     * @see #setFontNameFormula(FormulaField)
     * @see #getFontName()
     */
    public FormulaField getFontNameFormula();

    /**
     * Sets the font style, which is a single logical constant or a combination
     * of FONT_STYLE_BOLD, FONT_STYLE_ITALIC, FONT_STYLE_UNDERLINE,
     * FONT_STYLE_STRIKETHROUGH.<br>
     * These contants can be combined with a bit-OR operation.
     *
     * @param newStyle The new style value
     * @see #getFontStyle()
     * @see #isBold()
     * @see #isItalic()
     * @see #isStrikeout()
     * @see #isUnderline()
     */
    public void setFontStyle(int newStyle);

    /**
     * Gets the bit-compressed logical representation font style constants.
     * The value is combined through a bit-OR operation and includes constants
     * like FONT-STYLE-*.
     *
     * @return The font style value.
     * @see #setFontStyle(int)
     * @see #isBold()
     * @see #isItalic()
     * @see #isStrikeout()
     * @see #isUnderline()
     */
    public int getFontStyle();

    /**
     * Sets a dynamic formula field to dynamically determine the style of the
     * font. They should evaluate to integer values, consisting of style
     * constants combined via logical OR. If a null formula field is supplied,
     * the current formula (if any) is cleared from the item.
     *
     * @param styleFormulaField The formula field to set, or <code>null</code>, to clear the current
     *            attached formula.
     * @see #getFontStyle()
     * @see #setFontStyle(int)
     */
    public void setFontStyleFormula(FormulaField styleFormulaField);

    /**
     * Gets the dynamic formula field that determines the style of the font.
     *
     * @return The formula field, or <code>null</code>, if no such formula is set
     * @see #setFontStyleFormula(FormulaField)
     */
    public FormulaField getFontStyleFormula();

    /**
     * Sets the italic property for the font.<br>
     * This does not change any dynamic settings. Be aware that static settings
     * can be overwritten by dynamic internal formulas.
     *
     * @param italic <code>true</code> for an italic font; <code>false</code> for a standard font
     * @see #isItalic()
     * @see #getItalic()
     * @see #getFontStyle()
     * @see #setFontStyle(int)
     */
    public void setItalic(boolean italic);

    /**
     * Returns <code>true</code>, if the font is italic
     *
     * @return <code>true</code> if the font is italic
     * @see #setItalic(boolean)
     * @see #getItalic()
     * @see #getFontStyle()
     * @see #setFontStyle(int)
     */
    public boolean isItalic();

    /**
     * Gets <code>true</code> if the font is italic.
     *
     * @return <code>true</code> if the font is italic.
     * @see #isItalic()
     */
    public boolean getItalic();

    /**
     * This method does not check the dynamic settings.<br>
     * Returns <code>true</code> if the row is underlined.<br>
     *
     * @return <code>true</code> if the row is underlined
     */
    public boolean isUnderline();

    /**
     * Returns <code>true</code> if the row is underlined.
     *
     * @return <code>true</code> if the line is underlined
     */
    public boolean getUnderline();

    /**
     * Returns the underline formula, otherwise <code>null</code>.
     * 
     * @return the underline formula
     */
    public FormulaField getUnderlineFormula();

    /**
     * This method does not check the dynamic settings.<br>
     * Returns <code>true</code> if the row is strikeout.<br>
     *
     * @return <code>true</code>, if the line is strikeout, otherwise <code>false</code>
     */
    public boolean isStrikeout();

    /**
     * Returns <code>true</code>, if the row is strikeout.
     *
     * @return <code>true</code> if the line is strikeout, otherwise <code>false</code>
     */
    public boolean getStrikeout();

    /**
     * Returns the strikeout formula, otherwise <code>null</code>.
     * 
     * @return the strikeout formula
     */
    public FormulaField getStrikeoutFormula();

    /**
     * Sets the "underline" property for the font style.
     *
     * @param underline <code>true</code> if the font is underlined.
     * @see #isUnderline()
     * @see #setFontStyle(int)
     */
    public void setUnderline(boolean underline);

    /**
     * Sets the dynamic formula field to dynamically determine
     * the "underline" property for the font style while rendering.<br>
     * If the parameter is <code>null</code>, the current formula is cleared.<br>
     *
     * @param styleFormulaField The formula field to set fort the font style
     * @see #getUnderlineFormula()
     */
    public void setUnderlineFormula(FormulaField styleFormulaField);

    /**
     * Sets the strikeout property for the font style.<br>
     *
     * @param strikeout <code>true</code> if the font is strikethrough; <code>false</code> otherwise
     * @see #isStrikeout()
     * @see #setFontStyle(int)
     */
    public void setStrikeout(boolean strikeout);

    /**
     * Sets the dynamic formula field to dynamically determine
     * the "strikeout" property for the font style while rendering.<br>
     * If the parameter is <code>null</code>, the current formula is cleared.<br>
     *
     * @param styleFormulaField The formula field to set fort the font style
     * @see #getStrikeoutFormula()
     */
    public void setStrikeoutFormula(FormulaField styleFormulaField);

    /**
     * Returns <code>true</code>, if the font is bold
     *
     * @return true, if the font is bold, otherwise false
     */
    public boolean isBold();

    /**
     * Gets <code>true</code>, if the font is bold.
     *
     * @return true, if the font is bold, otherwise false
     * @see #setBold(boolean)
     * @see #isBold()
     */
    public boolean getBold();

    /**
     * Sets the bold property for the current font face as static.<br>
     *
     * @param bold The bold value
     * @see #isBold()
     * @see #getBold()
     * @see #getFontStyle()
     * @see #setFontStyle(int)
     */
    public void setBold(boolean bold);

    /**
     * Sets the font color.
     *
     * @param color the color as a 3 byte binary value.
     * @see #getFontColor()
     */
    public void setFontColor(int color);

    /**
     * Sets the dynamic formula field to determine the font color as a dynamic
     * value. If here was already on formula field on this object, it will be
     * overwritten.
     *
     * @param f The formula field that will dynamically set the font color
     * @see #setFontColor(int)
     * @see #getFontColorFormula()
     * @see #getFontColor()
     */
    public void setFontColorFormula(FormulaField f);

    /**
     * Gets the font color as a 3 byte binary value.
     *
     * @return the font color as a binary value
     * @see #setFontColor(int)
     * @see #setFontColorFormula(FormulaField)
     * @see #getFontColorFormula()
     */
    public int getFontColor();

    /**
     * Gets the dynamic formula object which internally will determine the font
     * color during final report formatting.
     *
     * @return the formula objects that will dynamically determine the font color, or <code>null</code> if none is
     *         set.
     * @see #setFontColor(int)
     * @see #setFontColorFormula(FormulaField)
     * @see #getFontColor()
     */
    public FormulaField getFontColorFormula();

    /**
     * Sets the specified font size in twips (1/1440 of an inch)
     *
     * @param size The new font size in twips (1/1440 of an inch)
     * @see #getFontSizeTwips()
     * @see #setFontSize(int)
     */
    public void setFontSizeTwips(int size);

    /**
     * Gets the font size in twips (1/1440 of an inch). Note that this is not
     * the size in point (1/72 of an inch)
     *
     * @return The font size in twips (1/1440 of an inch)
     * @see #setFontSizeTwips(int)
     * @see #getFontSize()
     * @see #getFontSizeFormula()
     */
    public int getFontSizeTwips();

}
