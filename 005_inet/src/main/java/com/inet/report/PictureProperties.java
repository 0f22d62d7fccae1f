package com.inet.report;

import com.inet.annotations.PluginApi;
import com.inet.annotations.PublicApi;

import javax.annotation.Nullable;

/**
 * Represents the properties of a picture element.
 *
 */
@PluginApi
@PublicApi
public interface PictureProperties {

    /**
     * Top alignment of the picture.
     */
    public static final int ALIGN_VERTICAL_TOP = 1;

    /**
     * Centered alignment of the picture.
     */
    public static final int ALIGN_VERTICAL_CENTER = 2;

    /**
     * Bottom alignment of the picture.
     */
    public static final int ALIGN_VERTICAL_BOTTOM = 3;

    /**
     * Scaling option: fit width and fit height.
     */
    int SCALE_FIT_WIDTH_FIT_HEIGHT = 0;

    /**
     * Scaling option: fixed width and fixed height.
     */
    int SCALE_FIXED_WIDTH_FIXED_HEIGHT = 1;

    /**
     * Scaling option: fit width and fixed height.
     */
    int SCALE_FIT_WIDTH_FIXED_HEIGHT = 2;

    /**
     * Scaling option: fixed width and fit height.
     */
    int SCALE_FIXED_WIDTH_FIT_HEIGHT = 3;

    /**
     * Scaling option: fit width and keep the aspect ratio.
     */
    int SCALE_FIT_WIDTH_KEEP_ASPECT_RATIO = 4;

    /**
     * Scaling option: fit height and keep the aspect ratio.
     */
    int SCALE_FIT_HEIGHT_KEEP_ASPECT_RATIO = 5;

    /**
     * Scaling option: best fit and keep the aspect ratio.
     */
    int SCALE_BEST_FIT_KEEP_ASPECT_RATIO = 6;

    /**
     * Sets the vertical crop (pixel) from the bottom.
     *
     * @param l the number of pixel to crop.
     */
    void setBottomCropping( int l );

    /**
     * Gets the vertical crop (pixel) from the bottom.
     *
     * @return the number of pixel to crop.
     */
    int getBottomCropping();

    /**
     * Sets the horizontal crop (pixel) from the left.
     *
     * @param l the number of pixel to crop.
     */
    void setLeftCropping( int l );

    /**
     * Gets the horizontal crop (pixel) from the left.
     *
     * @return the number of pixel to crop.
     */
    int getLeftCropping();

    /**
     * Sets the horizontal crop (pixel) from the right.
     *
     * @param l the number of pixel to crop.
     */
    void setRightCropping( int l );

    /**
     * Gets the horizontal crop (pixel) from the right.
     *
     * @return the number of pixel to crop.
     */
    int getRightCropping();

    /**
     * Sets the vertical crop (pixel) from the top.
     *
     * @param l the number of pixel to crop.
     */
    void setTopCropping( int l );

    /**
     * Gets the vertical crop (pixel) from the top.
     *
     * @return the number of pixel to crop.
     */
    int getTopCropping();

    /**
     * Returns the type of scaling used.
     *
     * @return the type of scaling.
     */
    int getScalingOption();

    /**
     * Sets the type of scaling used.
     *
     * @param l the type of scaling.
     */
    void setScalingOption( int l );

    /**
     * Horizontal scaling factor.
     * Multiplied by the real picture width this yields the designer picture width.
     *
     * @return the scaling factor
     * @see #getWidthRenderingFactor()
     */
    double getWidthScalingFactor();

    /**
     * The horizontal scaling factor. Multiplied by the real picture width this yields the designer picture width.
     *
     * @param widthScalingFactor the new scaling factor
     */
    void setWidthScalingFactor( double widthScalingFactor );

    /**
     * The vertical scaling factor. Multiplied by the real picture height this yields the designer picture height.
     *
     * @param heightScalingFactor The new scaling factor.
     */
    void setHeightScalingFactor( double heightScalingFactor );

    /**
     * The vertical scaling factor. Multiplied by the real picture height this yields the designer picture height.
     *
     * @return the scaling factor
     * @see #getHeightRenderingFactor()
     */
    double getHeightScalingFactor();

    /**
     * The scaling factor used when rendering the image, which may or may not be the same scaling factor as used when initially displaying in the designer.
     *
     * @return the rendering factor
     */
    double getWidthRenderingFactor();

    /**
     * The scaling factor used when rendering the image, which may or may not be the same scaling factor as used when initially displaying in the designer.
     *
     * @return the rendering factor
     */
    double getHeightRenderingFactor();

    /**
     * @return the vertical alignment formula
     */
    FormulaField getVerAlignFormula();

    /**
     * @param verAlign the vertical alignment formula
     */
    void setVerAlignFormula( FormulaField verAlign );

    /**
     * Sets the alignment of the picture.
     *
     * @param alignment the type of the alignment.
     * @see #ALIGN_VERTICAL_TOP
     * @see #ALIGN_VERTICAL_CENTER
     */
    void setVerAlign( int alignment );

    /**
     * Gets the current alignment of the picture.
     *
     * @return the alignment that was set before.
     * @see #ALIGN_VERTICAL_TOP
     * @see #ALIGN_VERTICAL_CENTER
     */
    int getVerAlign();

    /**
     * Defines that this Picture Object can shrink in the height.
     *
     * @return <code>true</code> if the picture can shrink.
     */
    boolean isCanShrink();

    /**
     * Sets that this Picture Object can shrink in the height.
     *
     * @param b <code>true</code> if the picture can shrink.
     */
    void setCanShrink( boolean b );

    /**
     * Returns a formula that checks if the element can shrink. If none then the indicator <code>
     * canShrink()</code> is returned.
     *
     * @return the formula or <code>null</code> if none.
     * @see #isCanShrink()
     */
    FormulaField getCanShrinkFormula();

    /**
     * Sets a Formula which checks that this Picture Object can shrink in the height.
     *
     * @param field The canShrink Formula must return a boolean value.
     */
    void setCanShrinkFormula( FormulaField field );

    /**
     * Changes the width of this element.
     *
     * @param width the new width
     */
    void setWidth( int width );

    /**
     * @return the width for this element.
     */
    int getWidth();

    /**
     * Changes the height of this element.
     *
     * @param height the new height
     */
    void setHeight( int height );

    /**
     * @return the height for this element.
     */
    int getHeight();

    /**
     * @return checks if the picture can grow.
     */
    boolean isCanGrow();

    /**
     * Defines if the picture can grow in report size.
     *
     * @param canGrow true if the picture can grow in report size, false to fix the report size to the picture size.
     */
    void setCanGrow( boolean canGrow );

    /**
     * Returns a formula that checks if the element can grow. If none then the indicator <code>
     * canGrow()</code> is returned.
     *
     * @return the formula or <code>null</code> if none.
     * @see #isCanGrow()
     */
    FormulaField getCanGrowFormula();

    /**
     * Defines a formula which checks if the picture can grow.
     *
     * @param formula Formula which must return boolean value.
     */
    void setCanGrowFormula( FormulaField formula );

    /**
     * @return the formula for horizontal alignment.
     * @see #setHorAlignFormula(FormulaField)
     */
    FormulaField getHorAlignFormula();

    /**
     * @param horAlignFormula the formula for horizontal alignment.
     */
    void setHorAlignFormula( FormulaField horAlignFormula );

    /**
     * Sets the horizontal alignment of the Picture.
     *
     * @param horizontalAlignment the horizontal alignment
     * @see Element#ALIGN_LEFT
     * @see Element#ALIGN_CENTER
     * @see Element#ALIGN_RIGHT
     */
    void setHorAlign( int horizontalAlignment );

    /**
     * @return the horizontal alignment.
     * @see #setHorAlign(int)
     */
    int getHorAlign();

    /**
     * Defines a key that will be used to retrieve the location of the image file.
     *
     * @param formula Formula which must return a string key.
     */
    void setImageKeyFormula( FormulaField formula );

    /**
     * Returns a formula that returns an image key.
     *
     * @return the formula or <code>null</code> if none.
     */
    FormulaField getImageKeyFormula();

    /**
     * Create the picture meta data for the current element.
     *
     * @return the meta data or <code>null</code>.
     */
    @Nullable
    com.inet.report.encode.PictureMetaData createPictureMetaData();

}
