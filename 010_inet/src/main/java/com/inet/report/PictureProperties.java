package com.inet.report;

import com.inet.annotations.PluginApi;
import com.inet.annotations.PublicApi;
import com.inet.report.encode.PictureMetaData;

import javax.annotation.Nullable;

/**
 * the interface for a report engine picture object.
 */
@PluginApi
@PublicApi
public interface PictureProperties {

    /** vertical alignment: top. */
    public static final int ALIGN_VERTICAL_TOP = 1;

    /** vertical alignment: center. */
    public static final int ALIGN_VERTICAL_CENTER = 2;

    /** vertical alignment: bottom. */
    public static final int ALIGN_VERTICAL_BOTTOM = 3;

    /**
     * Scale option: fit width and fit height.
     *
     * @see #setScalingOption
     */
    public static final int SCALE_FIT_WIDTH_FIT_HEIGHT = 0;

    /**
     * Scale option: fixed width and fixed height.
     *
     * @see #setScalingOption
     */
    public static final int SCALE_FIXED_WIDTH_FIXED_HEIGHT = 1;

    /**
     * Scale option: fit width and fixed height.
     *
     * @see #setScalingOption
     */
    public static final int SCALE_FIT_WIDTH_FIXED_HEIGHT = 2;

    /**
     * Scale option: fixed width and fit height.
     *
     * @see #setScalingOption
     */
    public static final int SCALE_FIXED_WIDTH_FIT_HEIGHT = 3;

    /**
     * Scale option: fit width and keep the aspect ratio.
     *
     * @see #setScalingOption
     */
    public static final int SCALE_FIT_WIDTH_KEEP_ASPECT_RATIO = 4;

    /**
     * Scale option: fit height and keep the aspect ratio.
     *
     * @see #setScalingOption
     */
    public static final int SCALE_FIT_HEIGHT_KEEP_ASPECT_RATIO = 5;

    /**
     * Scale option: Best fit respecting aspect ratio.
     *
     * @see #setScalingOption
     */
    public static final int SCALE_BEST_FIT_KEEP_ASPECT_RATIO = 6;

    /**
     * Sets the number of pixels this image will be cropped on the bottom.
     *
     * @param bottomCropping
     *            the cropping in pixels
     */
    void setBottomCropping( final int bottomCropping );

    /**
     * Return the amount of pixels this image will be cropped on the bottom.
     *
     * @return the cropping in pixels
     */
    int getBottomCropping();

    /**
     * Sets the number of pixels this image will be cropped on the left.
     *
     * @param leftCropping
     *            the cropping in pixels
     */
    void setLeftCropping( final int leftCropping );

    /**
     * Return the amount of pixels this image will be cropped on the left.
     *
     * @return the cropping in pixels
     */
    int getLeftCropping();

    /**
     * Sets the number of pixels this image will be cropped on the right.
     *
     * @param rightCropping
     *            the cropping in pixels
     */
    void setRightCropping( final int rightCropping );

    /**
     * Return the amount of pixels this image will be cropped on the right.
     *
     * @return the cropping in pixels
     */
    int getRightCropping();

    /**
     * Sets the number of pixels this image will be cropped on the top.
     *
     * @param topCropping
     *            the cropping in pixels
     */
    void setTopCropping( final int topCropping );

    /**
     * Return the amount of pixels this image will be cropped on the top.
     *
     * @return the cropping in pixels
     */
    int getTopCropping();

    /**
     * Returns the scaling option for an embedded picture. This option describes how to scale the picture.
     *
     * @return the scaling option
     * @see #setScalingOption
     */
    int getScalingOption();

    /**
     * Sets the scaling option for an embedded picture. This option describes how to scale the picture.
     *
     * @param scaleOption
     *            the scaling option
     */
    void setScalingOption( int scaleOption );

    /**
     * Returns the factor for width scaling.
     *
     * @return the width scaling factor
     * @see #setWidthScalingFactor
     */
    double getWidthScalingFactor();

    /**
     * Sets a new width scaling factor.
     *
     * @param widthFactor
     *            factor value to adjust the natural pixels size of an image for width
     */
    void setWidthScalingFactor( final double widthFactor );

    /**
     * Sets a new height scaling factor.
     *
     * @param heightFactor
     *            factor value to adjust the natural pixels size of an image for height
     */
    void setHeightScalingFactor( final double heightFactor );

    /**
     * Returns the factor for height scaling.
     *
     * @return the height scaling factor
     * @see #setHeightScalingFactor
     */
    double getHeightScalingFactor();

    /**
     * Returns the factor that adjusts the image for rendering in x direction.
     * @see #getWidthScalingFactor
     * @return the resolution scaling factor in x direction.
     */
    double getWidthRenderingFactor();

    /**
     * Returns the factor that adjusts the image for rendering in y direction.
     * @see #getHeightScalingFactor
     * @return the resolution scaling factor in y direction.
     */
    double getHeightRenderingFactor();

    /**
     * get the formula field for the vertical align formula command button. Returns null if no formula field exists.
     *
     * @return the formula field or null.
     */
    FormulaField getVerAlignFormula();

    /**
     * disassociate the old formula field from this field and associates it with a new formula field.
     *
     * @param newFormula
     *            the new formula to associate with this field
     * @see #getVerAlignFormula
     */
    void setVerAlignFormula( FormulaField newFormula );

    /**
     * Sets the vertical alignment for this picture.
     *
     * @param newValue
     *            the new vertical alignment
     * @see #ALIGN_VERTICAL_BOTTOM
     * @see #ALIGN_VERTICAL_CENTER
     * @see #ALIGN_VERTICAL_TOP
     */
    void setVerAlign( final int newValue );

    /**
     * Returns the vertical alignment for this picture.
     *
     * @return the vertical alignment
     * @see #ALIGN_VERTICAL_BOTTOM
     * @see #ALIGN_VERTICAL_CENTER
     * @see #ALIGN_VERTICAL_TOP
     */
    int getVerAlign();

    /**
     * Returns true if this object can shrink.
     *
     * @return true if this object can shrink
     */
    boolean isCanShrink();

    /**
     * Indicates if this object can shrink.
     *
     * @param newValue
     *            true if the object can shrink.
     */
    void setCanShrink( final boolean newValue );

    /**
     * Returns the formula that detects if this field can shrink. Returns null if there's no formula associated with
     * this shrinking.
     *
     * @return the shrink formula or null
     */
    FormulaField getCanShrinkFormula();

    /**
     * Assigns a formula to this field. This field can shrink if the formula is true.
     *
     * @param shrinkFormula
     *            the formula to associate with this field.
     * @see #getCanShrinkFormula
     */
    void setCanShrinkFormula( final FormulaField shrinkFormula );

    /**
     * Sets the desired width for this picture.
     *
     * @param width
     *            the desired width
     * @see #getWidth
     * @see #setHeight
     */
    void setWidth( final int width );

    /**
     * Returns the current width in this section that this object is set to.
     *
     * @return the width
     * @see #getHeight
     * @see #setWidth
     */
    int getWidth();

    /**
     * Sets the desired height for this picture.
     *
     * @param height
     *            the desired height
     * @see #getHeight
     */
    void setHeight( final int height );

    /**
     * Returns the current height in this section that this picture is set to.
     *
     * @return the height
     * @see #getWidth
     */
    int getHeight();

    /**
     * Returns true if this object can grow in height and width to fill the rendering of dynamic data.
     *
     * @return true if this object can grow
     */
    boolean isCanGrow();

    /**
     * Indicates if this object can grow in size to fill all dynamic content.
     *
     * @param newValue
     *            true if the object can grow.
     */
    void setCanGrow( final boolean newValue );

    /**
     * Returns the formula that detects if this field can grow. Returns null if there's no formula associated with this
     * growing.
     *
     * @return the grow formula or null
     */
    FormulaField getCanGrowFormula();

    /**
     * Assigns a formula to this field. This field can grow if the formula is true.
     *
     * @param growFormula
     *            the formula to associate with this field.
     * @see #getCanGrowFormula
     */
    void setCanGrowFormula( final FormulaField growFormula );

    /**
     * get the formula field for the horizontal align formula command button. Returns null if no formula field exists.
     *
     * @return the formula field or null.
     */
    FormulaField getHorAlignFormula();

    /**
     * disassociate the old formula field from this field and associates it with a new formula field.
     *
     * @param newFormula
     *            the new formula to associate with this field
     * @see #getHorAlignFormula
     */
    void setHorAlignFormula( final FormulaField newFormula );

    /**
     * set the horizontal alignment of this object.
     *
     * @param newValue
     *            the type of alignment
     * @see #getHorAlign()
     */
    void setHorAlign( final int newValue );

    /**
     * Returns the horizontal alignment.
     *
     * @return the horizontal alignment
     * @see #setHorAlign
     */
    int getHorAlign();

    /**
     * disassociate the old formula field from this field and associates it with a new formula field for picture key.
     *
     * @param formula
     *            the new formula to associate with this field
     */
    void setImageKeyFormula( FormulaField formula );

    /**
     * get the formula field for the picture key. Returns null if no formula field exists.
     *
     * @return the formula field or null.
     */
    FormulaField getImageKeyFormula();

    /**
     * Picture metadata considering resolution and cropping. Implementing pictures may return null if no picture is
     * associated.
     * <p>
     * For example you can use this method to get the resolution of the picture and correlate it with the
     * {@link #getHeight()} and {@link #getWidth()} of the drawn element on the screen.
     *
     * @return the picture metadata, or null.
     */
    @Nullable
    PictureMetaData createPictureMetaData();
}
