package com.inet.report;

/**
 * This interface defines what object, that define font properties, need to implement.
 */
public interface FontProperties
{
    /**
     * Font family to use. Use {@link FontProperties#FONT_SANS_SERIF}, {@link FontProperties#FONT_SERIF},
     * {@link FontProperties#FONT_MONOSPACED}, {@link FontProperties#FONT_DIALOG} or any other font available in the
     * JVM.
     */
    public static final String FONT_SANS_SERIF = "sansserif";
    /**
     * Font family to use. Use {@link FontPropertiesConstants#FONT_SANS_SERIF}, {@link FontPropertiesConstants#FONT_SERIF},
     * {@link FontPropertiesConstants#FONT_MONOSPACED}, {@link FontPropertiesConstants#FONT_DIALOG} or any other font available in the
     * JVM.
     */
    public static final String FONT_SERIF = "serif";
    /**
     * Font family to use. Use {@link FontPropertiesConstants#FONT_SANS_SERIF}, {@link FontPropertiesConstants#FONT_SERIF},
     * {@link FontPropertiesConstants#FONT_MONOSPACED}, {@link FontPropertiesConstants#FONT_DIALOG} or any other font available in the
     * JVM.
     */
    public static final String FONT_MONOSPACED = "monospaced";
    /**
     * Font family to use. Use {@link FontPropertiesConstants#FONT_SANS_SERIF}, {@link FontPropertiesConstants#FONT_SERIF},
     * {@link FontPropertiesConstants#FONT_MONOSPACED}, {@link FontPropertiesConstants#FONT_DIALOG} or any other font available in the
     * JVM.
     */
    public static final String FONT_DIALOG = "dialog";
    /**
     * Font style to use. This is a bitmask combining following values:<br>
     * None, no style flag set.<br>
     * {@link FontPropertiesConstants#FONT_STYLE_BOLD} <br>
     * {@link FontPropertiesConstants#FONT_STYLE_ITALIC} <br>
     * {@link FontPropertiesConstants#FONT_STYLE_STRIKETHROUGH} <br>
     * {@link FontPropertiesConstants#FONT_STYLE_UNDERLINE}
     */
    public static final int FONT_STYLE_BOLD = 1;
    /**
     * Font style to use. This is a bitmask combining following values:<br>
     * None, no style flag set.<br>
     * {@link FontPropertiesConstants#FONT_STYLE_BOLD} <br>
     * {@link FontPropertiesConstants#FONT_STYLE_ITALIC} <br>
     * {@link FontPropertiesConstants#FONT_STYLE_STRIKETHROUGH} <br>
     * {@link FontPropertiesConstants#FONT_STYLE_UNDERLINE}
     */
    public static final int FONT_STYLE_ITALIC = 2;
    /**
     * Font style to use. This is a bitmask combining following values:<br>
     * None, no style flag set.<br>
     * {@link FontPropertiesConstants#FONT_STYLE_BOLD} <br>
     * {@link FontPropertiesConstants#FONT_STYLE_ITALIC} <br>
     * {@link FontPropertiesConstants#FONT_STYLE_STRIKETHROUGH} <br>
     * {@link FontPropertiesConstants#FONT_STYLE_UNDERLINE}
     */
    public static final int FONT_STYLE_UNDERLINE = 4;
    /**
     * Font style to use. This is a bitmask combining following values:<br>
     * None, no style flag set.<br>
     * {@link FontPropertiesConstants#FONT_STYLE_BOLD} <br>
     * {@link FontPropertiesConstants#FONT_STYLE_ITALIC} <br>
     * {@link FontPropertiesConstants#FONT_STYLE_STRIKETHROUGH} <br>
     * {@link FontPropertiesConstants#FONT_STYLE_UNDERLINE}
     */
    public static final int FONT_STYLE_STRIKETHROUGH = 8;

    /**
     * Set the font size in points.
     *
     * @param fontSize the font size in Points (pt).
     * @see FontProperties#getFontSizeTwips()
     * @see FontProperties#getFontSizeTwips()
     * @see Renderer#getFontMetrics()
     */
    public void setFontSize( int fontSize );

    /**
     * Get the font size in points (pt).
     *
     * @return the font size in points (pt).
     * @see FontProperties#getFontSizeTwips()
     * @see FontProperties#getFontSizeTwips()
     * @see Renderer#getFontMetrics()
     */
    public int getFontSize();

    /**
     * Sets the font size of the element.
     *
     * @param newFormula new font size formula
     * @see FontProperties#setFontSize(int)
     * @see FontProperties#setFontSize(int)
     */
    public void setFontSizeFormula( FormulaField newFormula );

    /**
     * Get the font size formula
     *
     * @return returns the font size as string in Points (pt)
     * @see FontProperties#getFontSizeTwips()
     * @see FontProperties#getFontSize()
     */
    public FormulaField getFontSizeFormula();

    /**
     * Set the font family name, see
     * {@link FontProperties#FONT_SANS_SERIF}, {@link FontProperties#FONT_SERIF},
     * {@link FontProperties#FONT_MONOSPACED}, {@link FontProperties#FONT_DIALOG} or any other font available in the
     * JVM.
     *
     * @param fontName the name of the font family to use.
     */
    public void setFontName( String fontName );

    /**
     * Get the name of the font family to use.
     * Use {@link FontProperties#FONT_SANS_SERIF}, {@link FontProperties#FONT_SERIF},
     * {@link FontProperties#FONT_MONOSPACED}, {@link FontProperties#FONT_DIALOG} or any other font available in the
     * JVM.
     *
     * @return the name of the font family to use.
     */
    public String getFontName();

    /**
     * Sets the font name as formula.
     *
     * @param newFormula new font name formula
     * @see FontProperties#setFontName(String)
     */
    public void setFontNameFormula( FormulaField newFormula );

    /**
     * Returns the formula representing the font name. Use {@link FontProperties#FONT_SANS_SERIF},
     * {@link FontProperties#FONT_SERIF}, {@link FontProperties#FONT_MONOSPACED}, {@link FontProperties#FONT_DIALOG} or
     * any other font available in the JVM.
     *
     * @return font name formula
     * @see FontProperties#getFontName()
     */
    public FormulaField getFontNameFormula();

    /**
     * Set the font style. The style parameter is a bitmask combining following values:<br>
     * None, no style flag set.<br>
     * {@link FontProperties#FONT_STYLE_BOLD} <br>
     * {@link FontProperties#FONT_STYLE_ITALIC} <br>
     * {@link FontProperties#FONT_STYLE_STRIKETHROUGH} <br>
     * {@link FontProperties#FONT_STYLE_UNDERLINE}
     *
     * @param style flag to set the style of the font
     * @see FontProperties#FONT_STYLE_BOLD
     * @see FontProperties#FONT_STYLE_ITALIC
     * @see FontProperties#FONT_STYLE_STRIKETHROUGH
     * @see FontProperties#FONT_STYLE_UNDERLINE
     */
    public void setFontStyle( int style );

    /**
     * Get the font style of the element. The style parameter is a bitmask combining following values:<br>
     * None, no style flag set.<br>
     * {@link FontProperties#FONT_STYLE_BOLD} <br>
     * {@link FontProperties#FONT_STYLE_ITALIC} <br>
     * {@link FontProperties#FONT_STYLE_STRIKETHROUGH} <br>
     * {@link FontProperties#FONT_STYLE_UNDERLINE} <br>
     *
     * @return the style as bitmask.
     * @see FontProperties#FONT_STYLE_BOLD
     * @see FontProperties#FONT_STYLE_ITALIC
     * @see FontProperties#FONT_STYLE_STRIKETHROUGH
     * @see FontProperties#FONT_STYLE_UNDERLINE
     */
    public int getFontStyle();

    /**
     * Sets the font style as formula. The style parameter is a bitmask combining following values:<br>
     * None, no style flag set.<br>
     * {@link FontProperties#FONT_STYLE_BOLD} <br>
     * {@link FontProperties#FONT_STYLE_ITALIC} <br>
     * {@link FontProperties#FONT_STYLE_STRIKETHROUGH} <br>
     * {@link FontProperties#FONT_STYLE_UNDERLINE} <br>
     *
     * @param newFormula font style formula
     * @see FontProperties#setFontStyle(int)
     */
    public void setFontStyleFormula( FormulaField newFormula );

    /**
     * Returns font style formula. The style parameter is a bitmask combining following values:<br>
     * None, no style flag set.<br>
     * {@link FontProperties#FONT_STYLE_BOLD} <br>
     * {@link FontProperties#FONT_STYLE_ITALIC} <br>
     * {@link FontProperties#FONT_STYLE_STRIKETHROUGH} <br>
     * {@link FontProperties#FONT_STYLE_UNDERLINE}
     *
     * @return the style formula field representing font style.
     * @see FontProperties#setFontStyle(int)
     */
    public FormulaField getFontStyleFormula();

    /**
     * If set true the whole text of the element is printed in italic (cursive) font. It is possible to use this flag
     * for text and custom elements only. The flag is ignored for other elements.
     *
     * @param newValue flag is set if true
     */
    public void setItalic( boolean newValue );

    /**
     * Check if the font is printed in italic (cursive) font.
     *
     * @return Returns true if the element is printed in italic (cursive) font.
     */
    public boolean isItalic();

    /**
     * Check if the element is printed underlined.
     *
     * @return Returns true if the element is printed underlined.
     */
    public boolean isUnderline();

    /**
     * Check if the underline property of an element is set as formula.
     *
     * @return true if the underline property of the element is set as formula.
     */
    public FormulaField getUnderlineFormula();

    /**
     * Check if the element is printed with strike out line.
     *
     * @return Returns true if the element is printed with strike out line.
     */
    public boolean isStrikeout();

    /**
     * Check if the strike out property is set as formula.
     *
     * @return true if the strike out property of the element is set as a formula.
     */
    public FormulaField getStrikeoutFormula();

    /**
     * If set to true the element is drawn underlined.
     *
     * @param newValue set the underline property.
     */
    public void setUnderline( boolean newValue );

    /**
     * Sets the formula representing the underline state of the element.
     *
     * @param newFormula the formula for underline property
     */
    public void setUnderlineFormula( FormulaField newFormula );

    /**
     * If set to true the element is drawn with strike out line.
     *
     * @param newValue set the strike out property.
     */
    public void setStrikeout( boolean newValue );

    /**
     * Sets the formula representing the strike out state of the element.
     *
     * @param newFormula the formula for strike out property
     */
    public void setStrikeoutFormula( FormulaField newFormula );

    /**
     * Downlevel method, please use {@link FontProperties#setFontStyle(int)} instead. <br>
     * Check if the element is printed in bold style or not.
     *
     * @return true if the element is printed bold
     * @see FontProperties#getFontStyle()
     * @see FontProperties#setFontStyle(int)
     */
    public boolean isBold();

    /**
     * Downlevel method, please use {@link FontProperties#setFontStyle(int)} instead. <br>
     * If set true the whole text of the element is printed in bold font. This is a bitmask combining following values:<br>
     * None, no style flag set.<br>
     * {@link FontProperties#FONT_STYLE_BOLD} <br>
     * {@link FontProperties#FONT_STYLE_ITALIC} <br>
     * {@link FontProperties#FONT_STYLE_STRIKETHROUGH} <br>
     * {@link FontProperties#FONT_STYLE_UNDERLINE}
     *
     * @param newValue the new value for this flag.
     * @see FontProperties#getFontStyle()
     * @see FontProperties#setFontStyle(int)
     */
    public void setBold( boolean newValue );

    /**
     * Sets the font color as bitmask 0xRRGGBB. Red is bit1-8, green is bit9-16, blue is bit17-24.
     *
     * @param newValue the new color
     */
    public void setFontColor( int newValue );

    /**
     * Sets the font color formula as bitmask 0xRRGGBB. Red is bit1-8, green is bit9-16, blue is bit17-24.
     *
     * @param newFormula the formula for font color formula
     */
    public void setFontColorFormula( FormulaField newFormula );

    /**
     * Returns the font color as bitmask 0xRRGGBB. Red is bit1-8, green is bit9-16, blue is bit17-24.
     *
     * @return int the font color formula
     */
    public int getFontColor();

    /**
     * Returns the font color as bitmask 0xRRGGBB. Red is bit1-8, green is bit9-16, blue is bit17-24.
     *
     * @return the color formula which is used for the font color.
     */
    public FormulaField getFontColorFormula();

    /**
     * Set the font size in points (Twips).
     *
     * @param newValue the font size in Twips (1/1440 inch).
     * @see FontProperties#getFontSizeTwips()
     * @see Renderer#getFontMetrics()
     */
    public void setFontSizeTwips( int newValue );

    /**
     * Get the font size in points (Twips).
     *
     * @return the font size in Twips (1/1440 inch).
     * @see FontProperties#getFontStyle()
     * @see Renderer#getFontMetrics()
     */
    public int getFontSizeTwips();
}
