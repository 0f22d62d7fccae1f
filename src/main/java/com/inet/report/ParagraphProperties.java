package com.inet.report;

/**
 * Access to paragraph properties of an object.
 */
public interface ParagraphProperties {

    /**
     * Value of the absolute line spacing that selects the relative line spacing.
     */
    int LINE_SPACING_RELATIVE = 0x80000000;

    /**
     * Value of the relative line spacing that selects the absolute line spacing.
     */
    double LINE_SPACING_ABSOLUTE = -Double.MAX_VALUE;

    /**
     * The default indent.
     */
    int INDENT_DEFAULT = 0;

    /**
     * Gets the firstLineIndent.
     *
     * @return the firstLineIndent
     */
    int getFirstLineIndent();

    /**
     * Sets the firstLineIndent.
     *
     * @param firstLineIndent the firstLineIndent to set
     */
    void setFirstLineIndent( int firstLineIndent );

    /**
     * Gets the FormulaField for the first line indent formula value.
     *
     * @return the formula or null
     */
    public FormulaField getFirstLineIndentFormula();

    /**
     * Sets the formula field and evaluate it to the firstLineIndent.
     *
     * @param formula {@link FormulaField}
     */
    public void setFirstLineIndentFormula( FormulaField formula );

    /**
     * Gets the leftIndent.
     *
     * @return the leftIndent
     */
    int getLeftIndent();

    /**
     * Sets the leftIndent.
     *
     * @param leftIndent the leftIndent to set
     */
    void setLeftIndent( int leftIndent );

    /**
     * Gets the FormulaField for the left indent formula value.
     *
     * @return the formula or null
     */
    public FormulaField getLeftIndentFormula();

    /**
     * Sets the formula field and evaluate it to the leftIndent.
     *
     * @param formula {@link FormulaField}
     */
    public void setLeftIndentFormula( FormulaField formula );

    /**
     * Gets the rightIndent.
     *
     * @return the rightIndent
     */
    int getRightIndent();

    /**
     * Sets the rightIndent.
     *
     * @param rightIndent the rightIndent to set
     */
    void setRightIndent( int rightIndent );

    /**
     * Gets the FormulaField for the right indent formula value.
     *
     * @return the formula or null
     */
    public FormulaField getRightIndentFormula();

    /**
     * Sets the formula field and evaluate it to the rightIndent.
     *
     * @param formula {@link FormulaField}
     */
    public void setRightIndentFormula( FormulaField formula );

    /**
     * Gets the lineSpacingAbsolute.
     *
     * @return the lineSpacingAbsolute
     */
    int getLineSpacingAbsolute();

    /**
     * Sets lineSpacingAbsolute, invalidates lineSpacingRelative.
     *
     * @param lineSpacingAbsolute pixel based line spacing or LINE_SPACING_RELATIVE
     * @see #LINE_SPACING_RELATIVE
     */
    void setLineSpacingAbsolute( int lineSpacingAbsolute );

    /**
     * Gets the FormulaField for the line spacing absolute formula value.
     *
     * @return the formula or null
     */
    public FormulaField getLineSpacingAbsoluteFormula();

    /**
     * Sets the formula field and evaluate it to the lineSpacingAbsolute.
     *
     * @param formula {@link FormulaField}
     */
    public void setLineSpacingAbsoluteFormula( FormulaField formula );

    /**
     * Gets the lineSpacingRelative.
     *
     * @return the lineSpacingRelative
     */
    double getLineSpacingRelative();

    /**
     * Sets lineSpacingRelative, invalidates lineSpacingAbsolute.
     *
     * @param lineSpacingRelative multiplier to be used with the LINE_SPACING_RELATIVE
     *            constant
     * @see #LINE_SPACING_ABSOLUTE
     */
    void setLineSpacingRelative( double lineSpacingRelative );

    /**
     * Gets the FormulaField for the line spacing relative formula value.
     *
     * @return the formula or null
     */
    public FormulaField getLineSpacingRelativeFormula();

    /**
     * Sets the formula field and evaluate it to the lineSpacingRelative.
     *
     * @param formula {@link FormulaField}
     */
    public void setLineSpacingRelativeFormula( FormulaField formula );

}
