package com.inet.report;

/**
 * The shared properties of all picture elements.
 */
public interface PictureProperties
{
    int ALIGN_VERTICAL_TOP = 1;

    int ALIGN_VERTICAL_CENTER = 2;

    int ALIGN_VERTICAL_BOTTOM = 3;
    
    int SCALE_FIT_WIDTH_FIT_HEIGHT = 0;

    int SCALE_FIXED_WIDTH_FIXED_HEIGHT = 1;

    int SCALE_FIT_WIDTH_FIXED_HEIGHT = 2;

    int SCALE_FIXED_WIDTH_FIT_HEIGHT = 3;

    int SCALE_FIT_WIDTH_KEEP_ASPECT_RATIO = 4;

    int SCALE_FIT_HEIGHT_KEEP_ASPECT_RATIO = 5;

    int SCALE_BEST_FIT_KEEP_ASPECT_RATIO = 6;

    /**
     * Sets the bottom cropping.
     * @param bottomCropping the bottomCropping to set
     */
    void setBottomCropping( int bottomCropping );

    /**
     * Gets the bottom cropping.
     * @return the bottomCropping
     */
    int getBottomCropping();

    /**
     * Sets the left cropping.
     * @param leftCropping the leftCropping to set
     */
    void setLeftCropping( int leftCropping );

    /**
     * Gets the left cropping.
     * @return the leftCropping
     */
    int getLeftCropping();

    /**
     * Sets the right cropping.
     * @param rightCropping the rightCropping to set
     */
    void setRightCropping( int rightCropping );

    /**
     * Gets the right cropping.
     * @return the rightCropping
     */
    int getRightCropping();

    /**
     * Sets the top cropping.
     * @param topCropping the topCropping to set
     */
    void setTopCropping( int topCropping );

    /**
     * Gets the top cropping.
     * @return the topCropping
     */
    int getTopCropping();

    /**
     * Sets the scaling option
     * @param scalingOption the scalingOption to set
     */
    void setScalingOption( int scalingOption );
    
    /**
     * Gets the scaling option.
     * @return the scalingOption
     */
    int getScalingOption();
    
    /**
     * Gets the width scaling factor
     * @return the widthScalingFactor
     */    
    double getWidthScalingFactor();

    /**
     * Sets the width scaling factor.
     * @param widthScalingFactor the widthScalingFactor to set
     */
    void setWidthScalingFactor( double widthScalingFactor );

    /**
     * Sets the height scaling factor
     * @param heightScalingFactor The height Scale.
     */
    void setHeightScalingFactor(double heightScalingFactor);
    
    /**
     * Gets the height scaling factor.
     * @return the heightScalingFactor
     */
    double getHeightScalingFactor();

    /**
     * Gets the rendering width scaling factor.
     * @return the width rendering factor
     */    
    double getWidthRenderingFactor();

    /**
     * Gets the rendering height scaling factor.
     * @return the height rendering factor
     */    
    double getHeightRenderingFactor();

    /**
     * Gets the vertical alignment formula
     * @return the formula
     */
    FormulaField getVerAlignFormula();

    /**
     * Sets the vertical align formula.
     * @param formula the formula
     */
    void setVerAlignFormula( FormulaField formula );

    /**
     * Set the vertical alignment applied on the field content.
     * @param align Either ALIGN_VERTICAL_CENTER, ALIGN_VERTICAL_TOP or ALIGN_VERTICAL_BOTTOM
     */
    void setVerAlign( int align );

    /**
     * Gets the vertical alignment
     * @return the align
     */
    int getVerAlign();

    /**
     * Flag for sizing mode.
     * @return True if element can shrink.
     */
    boolean isCanShrink();
    
    /**
     * Changes the flag for sizing mode
     * @param canShrink if false, the element size is fixed
     */
    void setCanShrink( boolean canShrink );

    /**
     * Gets the shrink formula for this field
     * @return the formula
     */
    FormulaField getCanShrinkFormula();

    /**
     * Sets the shrink formula for this field
     * @param formula the formula
     */
    void setCanShrinkFormula( FormulaField formula );
    
    /**
     * Set the width of the element.
     * @param width the new width
     */
    void setWidth( int width );

    /**
     * Get the width of the field.
     * @return the width
     */
    int getWidth();

    /**
     * Set the height of the element.
     * @param height the new height
     */
    void setHeight( int height );

    /**
     * Get the height of the field.
     * @return the height
     */
    int getHeight();

    
    /**
     * Flag for sizing mode. If true, the field can grow.
     * @return true if the field can grow
     */
    boolean isCanGrow();
    
    /**
     * Set whether the field can grow.
     * @param canGrow set to true to allow for growing the field
     */
    void setCanGrow(boolean canGrow);

    /**
     * Gets the grow formula.
     * @return the formula
     */
    FormulaField getCanGrowFormula();

    /**
     * Sets the grow formula.
     * @param formula the formula
     */
    void setCanGrowFormula(FormulaField formula);

    /**
     * Gets the horizontal alignment formula.
     * @return the formula
     */
    FormulaField getHorAlignFormula();

    /**
     * Set horizontal alignment formula.
     * @param formula the formula
     */
    void setHorAlignFormula( FormulaField formula );

    /**
     * Sets horizontal alignment.
     * @param align the alignment
     */
    void setHorAlign( int align );

    /**
     * Gets the horizontal alignment
     * @return the alignment
     */
    int getHorAlign();

    void setImageKeyFormula(FormulaField field);
    
    FormulaField getImageKeyFormula();
}
