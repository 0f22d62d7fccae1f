package com.inet.report;

import com.inet.report.encode.PictureMetaData;

/**
 * Represents an element in a Section.
 */
public interface PictureProperties {

    /** Preferred vertical alignment of this element in its parent container. **/
    public final static int ALIGN_VERTICAL_TOP = 1;

    /** Preferred vertical alignment of this element in its parent container. **/
    public final static int ALIGN_VERTICAL_CENTER = 2;

    /** Preferred vertical alignment of this element in its parent container. **/
    public final static int ALIGN_VERTICAL_BOTTOM = 3;

    /**
     * Picture scaling setting fit width and fit height. (default)
     */
    public final static int SCALE_FIT_WIDTH_FIT_HEIGHT = 0;

    /**
     * Picture scaling setting Fixed Width, fixed height.
     */
    public final static int SCALE_FIXED_WIDTH_FIXED_HEIGHT = 1;

    /**
     * Picture scaling setting Fit Width.
     */
    public final static int SCALE_FIT_WIDTH_FIXED_HEIGHT = 2;

    /**
     * Picture scaling setting Fit Height.
     */
    public final static int SCALE_FIXED_WIDTH_FIT_HEIGHT = 3;

    /**
     * Picture scaling setting maintain aspect ratio.
     */
    public static final int SCALE_FIT_WIDTH_KEEP_ASPECT_RATIO = 4;

    /**
     * Picture scaling setting maintain aspect ratio.
     */
    public static final int SCALE_FIT_HEIGHT_KEEP_ASPECT_RATIO = 5;

    /**
     * Picture scaling setting maintain aspect ratio.
     */
    public static final int SCALE_BEST_FIT_KEEP_ASPECT_RATIO = 6;

    /**
     * Sets the bottom image cropping value. This method is only applicable to Database Pictures.
     * 
     * @param cropping the bottom cropping value
     */
    public void setBottomCropping( int cropping );

    /**
     * Returns the bottom image cropping value. This method is only applicable to Database Pictures.
     * 
     * @return The bottom cropping value. This method is only applicable to Database Pictures.
     */
    public int getBottomCropping();

    /**
     * Set the left cropping value.
     * 
     * @param leftCropping the left cropping value
     */
    public void setLeftCropping( int leftCropping );

    /**
     * Returns the the image cropping value. This method is only applicable to Database Pictures.
     * 
     * @return The left cropping value. This method is only applicable to Database Pictures.
     */
    public int getLeftCropping();

    /**
     * Set the right cropping value.
     * 
     * @param rightCropping the right cropping value
     */
    void setRightCropping( int rightCropping );

    /**
     * Returns the the image cropping value. This method is only applicable to Database Pictures.
     * 
     * @return The right cropping value. This method is only applicable to Database Pictures.
     */
    int getRightCropping();

    /**
     * Set the top image cropping value. This method is only applicable to Database Pictures.
     * 
     * @param cropping the top cropping value
     */
    void setTopCropping( int cropping );

    /**
     * Returns the top image cropping value. This method is only applicable to Database Pictures.
     * 
     * @return The top cropping value. This method is only applicable to Database Pictures.
     */
    int getTopCropping();

    /**
     * Returns the scaling option.
     * 
     * @return the scaling option
     */
    int getScalingOption();

    /**
     * Sets the scaling option.
     * 
     * @param option the scaling option
     */
    void setScalingOption( int option );

    /**
     * @return the 'visuelle' not real image width scaling factor.
     */
    double getWidthScalingFactor();

    /**
     * @param imageWidthScalingFactor the width scaling factor
     */
    void setWidthScalingFactor( double imageWidthScalingFactor );

    /**
     * @param imageHeightScalingFactor the height scaling factor
     */
    void setHeightScalingFactor( double imageHeightScalingFactor );

    /**
     * @return the 'visuelle' not real image Height scaling factor.
     */
    double getHeightScalingFactor();

    /**
     * Get the factor for the width of the picture.
     * </br>
     * There are two kinds of pictures: crystal rendering and InetReport rendering.
     * Crystal rendering has two factors to calculate the width of the picture.
     * One factor is the the picture resolution and the other one is the scaling factor retrieved
     * from {@link PictureProperties#getWidthScalingFactor()}
     * Pictures which had been rendered with InetReport width will only be calculated from {@link PictureProperties#getWidthScalingFactor()}.
     * 
     * @return the factor used to calculate the width.
     */
    public double getWidthRenderingFactor();

    /**
     * Get the factor for the height of the picture.</br>
     * There are two kinds of pictures: crystal rendering and InetReport rendering.
     * Crystal rendering has two factors to calculate the width of the picture. One factor is the
     * the picture resolution and the other one is the scaling factor retrieved
     * from {@link PictureProperties#getHeightScalingFactor()}.
     * Pictures which had been rendered with InetReport width will only be calculated from {@link PictureProperties#getHeightScalingFactor()}.
     * 
     * @return the factor used to calculate the height.
     */
    public double getHeightRenderingFactor();

    /**
     * Get verAlign by formula.
     * 
     * @return a formula field for verAlign
     */
    FormulaField getVerAlignFormula();

    /**
     * Set the formula of the vertical alignment.
     * 
     * @param verAlignFormula the formula to be set
     */
    abstract void setVerAlignFormula( FormulaField verAlignFormula );

    /**
     * Set the vertical alignment.
     * 
     * @param verAlign the alignment
     */
    void setVerAlign( int verAlign );

    /**
     * @return get the vertical alignment
     */
    public int getVerAlign();

    /**
     * Sets whether an element can be shrunk if its default height is larger than its contents.
     * 
     * @param canShrink the canShrink setting.
     */
    void setCanShrink( boolean canShrink );

    /**
     * Retrieves whether an element can be shrunk if its default height is larger than its contents.
     * 
     * @return the canShrink setting.
     */
    boolean isCanShrink();

    /**
     * Get canShrink by formula.
     * 
     * @return a formula field for canShrink or null
     */
    FormulaField getCanShrinkFormula();

    /**
     * Set the formula of the CanShrink property.
     * 
     * @param canShrinkFormula the formula to be set.
     */
    void setCanShrinkFormula( FormulaField canShrinkFormula );

    /**
     * @param width the new width.
     */
    public void setWidth( int width );

    /**
     * Get the current width of the Element.
     * 
     * @return The current width of the element.
     */
    public int getWidth();

    /**
     * Set the height.
     * 
     * @param height the new height.
     */
    public void setHeight( int height );

    /**
     * Get the current height.
     * 
     * @return height the height value of the report element
     */
    public int getHeight();

    /**
     * Specifies whether this element will grow to fit an object's data (for elements that are linked to data that can expand, such
     * as database text fields and linked text) or not.
     * 
     * @param canGrow the canGrow setting
     */
    public void setCanGrow( boolean canGrow );

    /**
     * Specifies if an element will grow or not.
     * 
     * @return Specifies whether this element will grow to fit an object's data (for elements that are linked to data that can
     *         expand, such as database text fields and linked text) or not.
     */
    public boolean isCanGrow();

    /**
     * Get canGrow by formula.
     * 
     * @return a formula field for canGrow
     */
    public FormulaField getCanGrowFormula();

    /**
     * Set the formula of the CanGrow property.
     * 
     * @param canGrow CanGrowFormula the formula to be set.
     */
    public void setCanGrowFormula( FormulaField canGrow );

    /**
     * Get horAlign by formula.
     * 
     * @return a formula field for horAlign
     */
    public FormulaField getHorAlignFormula();

    /**
     * Set the formula of the horizontal alignment.
     * 
     * @param horAlign the formula to be set
     */
    public void setHorAlignFormula( FormulaField horAlign );

    /**
     * Set the horizontal alignment.
     * 
     * @param horAlign the new to set the horizontal alignment.
     */
    void setHorAlign( int horAlign );

    /**
     * Get the horizontal alignment.
     * 
     * @return the horizontal alignment.
     */
    public int getHorAlign();

    /**
     * Set the formula of the ImageKey property.
     * 
     * @param formulaField imageKey
     */
    public void setImageKeyFormula( FormulaField formulaField );

    /**
     * Get imageKey by formula.
     * 
     * @return a formula field for ImageKey
     */
    public FormulaField getImageKeyFormula();

    /**
     * Creates the meta data of the picture.
     * 
     * @return the picture meta data
     */
    public PictureMetaData createPictureMetaData();
}
