package com.inet.report;

import com.inet.annotations.PublicApi;

/**
 * The GeneralProperties Interface is used to set all the general properties that all objects have.
 */
@PublicApi
public interface GeneralProperties
{
    /**
     * Default horizontal alignment
     */
    int ALIGN_HORIZONTAL_DEFAULT = 0;

    /**
     * Left horizontal alignment
     */
    int ALIGN_HORIZONTAL_LEFT = 1;

    /**
     * Centered horizontal alignment
     */
    int ALIGN_HORIZONTAL_CENTER = 2;

    /**
     * Right horizontal alignment
     */
    int ALIGN_HORIZONTAL_RIGHT = 3;

    /**
     * Justified horizontal alignment
     */
    int ALIGN_HORIZONTAL_JUSTIFIED = 4;

    /**
     * Sets if the object will be hidden if it has the same value as the previous instance.
     * 
     * @param suppressIfDuplicated hides the object if it has the value of the previous instance
     */
    void setSuppressIfDuplicated( boolean suppressIfDuplicated );

    /**
     * Return if the object should be hidden if it has the same value as the previous instance.
     * 
     * @return hide the object if it has the value of the previous instance
     */
    boolean isSuppressIfDuplicated();

    /**
     * Sets the value which determines if the object will be hidden if it has the same value as the previous instance by
     * a formula.
     * 
     * @param formula the formula which determines if the object is hidden if it has the same value as the previous
     *            instance.
     */
    void setSuppressIfDuplicatedFormula( FormulaField formula );

    /**
     * Returns the hide the object if it has the value of the previous instance formula.
     * 
     * @return hide the object if it has the value of the previous instance formula
     */
    FormulaField getSuppressIfDuplicatedFormula();

    /**
     * Define the text object can grow up to specific horizontal segments
     * 
     * @return the number of lines
     */
    int getCanGrowCount();

    /**
     * Define the text object can grow up to specific horizontal segments
     * 
     * @param lines the number of lines
     */
    void setCanGrowCount( int lines );

    /**
     * Returns the horizontal alignment formula.
     * 
     * @return the horizontal alignment formula field
     */
    FormulaField getHorAlignFormula();

    /**
     * Sets the horizontal alignment formula.
     * 
     * @param horAlign the horizontal alignment formula field
     */
    void setHorAlignFormula( FormulaField horAlign );

    /**
     * Sets the horizontal alignment
     * 
     * @param horAlign the horizontal alignment
     */
    void setHorAlign( int horAlign );

    /**
     * Returns the horizontal alignment
     * 
     * @return the horizontal alignment
     */
    int getHorAlign();

    /**
     * Returns if the object's height will grow to accommodate its contents.
     * 
     * @return if the object's height will grow to accommodate its contents
     */
    boolean isCanGrow();

    /**
     * Sets if the object's height will grow to accommodate its contents.
     * 
     * @param canGrow if the object's height will grow to accommodate its contents
     */
    void setCanGrow( boolean canGrow );

    /**
     * Returns the formula field for the determine if the object's height will grow to accommodate its contents.
     * 
     * @return the formula field
     */
    FormulaField getCanGrowFormula();

    /**
     * Sets the formula field to determine if the object's height will grow to accommodate its contents.
     * 
     * @param grow the formula field
     */
    void setCanGrowFormula( FormulaField grow );

    /**
     * Returns if an objects cannot be split across pages.
     * 
     * @return true, if Keep group together is checked.
     */
    boolean isKeepTogether();

    /**
     * Sets if an objects cannot be split across pages.
     * 
     * @param keepTogether if an objects cannot be split across pages
     */
    void setKeepTogether( boolean keepTogether );

    /**
     * Returns the formula field that determine if an objects cannot be split across pages.
     * 
     * @return the formula field
     */
    FormulaField getKeepTogetherFormula();

    /**
     * Sets the formula field that determines if an objects cannot be split across pages.
     * 
     * @param keepTogether the formula field
     */
    void setKeepTogetherFormula( FormulaField keepTogether );

    /**
     * Determine if the object is suppress
     * 
     * @param suppress true if the object is suppress, false otherwise
     */
    void setSuppress( boolean suppress );

    /**
     * Return if the object is hide on display and on print
     *
     * @return true if the object is hide on display and on print, false otherwise
     */
    boolean isSuppress();

    /**
     * Set the formula detailed if the object is suppress
     *
     * @param formula the formula
     */
    void setSuppressFormula( FormulaField formula );

    /**
     * Get the formula detailed if the object is suppress
     *
     * @return the formula
     */
    FormulaField getSuppressFormula();

    /**
     * Return the tool tip text for this object
     * 
     * @return the tool tip text
     */
    String getToolTipsText();

    /**
     * Sets the tool tip text to display
     * 
     * @param text the tool tip text
     */
    void setToolTipsText( String text );

    /**
     * Returns the formula field for the tool tip text
     * 
     * @return the formula field
     */
    FormulaField getToolTipsTextFormula();

    /**
     * Sets the tool tip text to display by a {@link FormulaField}
     * 
     * @param formula the formula field
     */
    void setToolTipsTextFormula( FormulaField formula );
}
