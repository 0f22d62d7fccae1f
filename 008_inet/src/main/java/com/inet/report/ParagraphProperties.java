package com.inet.report;

/**
 * ParagraphProperties includes everything which deals with the look and feel of
 * a paragraph.
 */
public interface ParagraphProperties {

    /**
     * lineSpacing where the fonts height is the spacing
     */
    public final static int MULTIPLE_SPACING = 0;

    /**
     * lineSpacing where the font height is spaced not more than a specified
     * value
     */
    public final static int EXACT_SPACING = 1;

    /**
     * Value to reset the LineSpacing to automatic mode.
     */
    public final static int LINE_SPACING_RELATIVE = Integer.MIN_VALUE;

    /**
     * Value to reset the LineSpcaing absolute to automatic mode.
     */
    public final static double LINE_SPACING_ABSOLUTE = -Double.MAX_VALUE;

    /**
     * Value to reset the the indents to default mode.
     */
    public final static int INDENT_DEFAULT = 0;

    /**
     * Paragraph uses Integer.MIN_VALUE as "no absolute spacing" and stores LINE_SPACING_ABSOLUTE
     * as the relative value while absolute spacing is active. INDENT_DEFAULT (0) is the lower
     * bound used for setLineSpacing.
     */
    int getFirstLineIndent();

    void setFirstLineIndent(int firstLineIndent);

    FormulaField getFirstLineIndentFormula();

    void setFirstLineIndentFormula(FormulaField firstLineIndent);

    int getLeftIndent();

    void setLeftIndent(int leftIndent);

    FormulaField getLeftIndentFormula();

    void setLeftIndentFormula(FormulaField leftIndent);

    int getRightIndent();

    void setRightIndent(int rightIndent);

    FormulaField getRightIndentFormula();

    void setRightIndentFormula(FormulaField rightIndent);

    /**
     * Gets the value of the LINE_SPACING_ABSOLUTE property.
     *
     */
    int getLineSpacingAbsolute();

    /**
     * Sets the value of the LINE_SPACING_ABSOLUTE property.
     *
     */
    void setLineSpacingAbsolute(int absoluteLineSpacing);

    /**
     * Gets the FormulaField that is set for this property.
     */
    FormulaField getLineSpacingAbsoluteFormula();

    /**
     * Sets the FormulaField for this property.
     */
    void setLineSpacingAbsoluteFormula(FormulaField absoluteLineSpacing);

    /**
     * Gets the value of the LINE_SPACING_RELATIVE property.
     *
     */
    double getLineSpacingRelative();

    /**
     * Sets the value of the LINE_SPACING_RELATIVE property.
     *
     */
    void setLineSpacingRelative(double relativeLineSpacing);

    /**
     * Gets the FormulaField that is set for this property.
     */
    FormulaField getLineSpacingRelativeFormula();

    /**
     * Sets the FormulaField for this property.
     */
    void setLineSpacingRelativeFormula(FormulaField relativeLineSpacing);

    /**
     * Gets the vertical line spacing of this paragraph.
     *
     * @return vertical spacing of the paragraph
     */
    int getLineSpacing();

    /**
     * Sets the vertical line spacing of this paragraph.
     *
     * @param spacing vertical spacing of the paragraph
     */
    void setLineSpacing(int spacing);

    /**
     * Gets the type of the line space used in this paragraph. This may be
     * either 0 or 1
     *
     * @return 0 means MULTIPLE_SPACING, 1 means EXACT_SPACING
     */
    int getLineSpacingType();

    /**
     * Sets the type of the line space used in this paragraph.
     *
     * @param lineSpacingType 0 for MULTIPLE_SPACING, 1 for EXACT_SPACING
     */
    void setLineSpacingType(int lineSpacingType);

}
