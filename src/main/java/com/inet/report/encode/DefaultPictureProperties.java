/*
 * Implements PictureProperties with mostly fixed answers: every cropping, scaling factor,
 * rendering factor and alignment getter returns 0, the can-grow and can-shrink flags return false,
 * and every formula getter and createPictureMetaData return null. The matching setters discard
 * their argument. Only the scaling option, width and height are kept in fields, and they read back
 * as last set. No call order is needed, but a value passed to a discarding setter can never be
 * read back.
 */
package com.inet.report.encode;

import com.inet.report.FormulaField;
import com.inet.report.PictureProperties;

/**
 * Standard use for image properties as alignment values.
 */
public class DefaultPictureProperties implements PictureProperties
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void setBottomCropping( int bottomCropping )
    {
        // Nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getBottomCropping()
    {
        // setBottomCropping keeps nothing, so a crop of 40 set before this call still reads back
        // as 0.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLeftCropping( int leftCropping )
    {
        // Nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLeftCropping()
    {
        // Stays 0 whatever setLeftCropping was given.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRightCropping( int rightCropping )
    {
        // Nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRightCropping()
    {
        // Stays 0 whatever setRightCropping was given.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTopCropping( int topCropping )
    {
        // Nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTopCropping()
    {
        // Stays 0 whatever setTopCropping was given.
        return 0;
    }

    /**
     * Value for setting the scaling option.
     */
    private int scalingOption;

    /**
     * Returns the {@link #scalingOption}.
     *
     * @return {@link #scalingOption}.
     */
    @Override
    public int getScalingOption()
    {
        // Reads 0 until setScalingOption is called, since the field starts at the int default.
        return scalingOption;
    }

    /**
     * Setting the scaling option.
     */
    @Override
    public void setScalingOption( int option )
    {
        // Any int is stored without a range check, so setScalingOption(7) makes getScalingOption
        // return 7.
        scalingOption = option;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getWidthScalingFactor()
    {
        // Reads 0 rather than 1, so a width multiplied by this factor comes out as 0.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setWidthScalingFactor( double factor )
    {
        // Nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHeightScalingFactor( double factor )
    {
        // Nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getHeightScalingFactor()
    {
        // Reads 0 rather than 1, just like the width factor.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getWidthRenderingFactor()
    {
        // No setter here changes the rendering factors, so both stay 0.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getHeightRenderingFactor()
    {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getVerAlignFormula()
    {
        // Callers must check for null before evaluating the vertical alignment formula.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setVerAlignFormula( FormulaField newFormula )
    {
        // Nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setVerAlign( int value )
    {
        // Nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getVerAlign()
    {
        // Stays 0 whatever setVerAlign was given.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCanShrink()
    {
        // Stays false whatever setCanShrink was given.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCanShrink( boolean canShrink )
    {
        // Nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getCanShrinkFormula()
    {
        // Null regardless of setCanShrinkFormula.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCanShrinkFormula( FormulaField newFormula )
    {
        // Nothing
    }

    /**
     * Image width.
     */
    private int width;

    /**
     * {@inheritDoc}
     */
    @Override
    public void setWidth( int width )
    {
        // Stored as given, so a negative or zero width is kept unchanged.
        this.width = width;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getWidth()
    {
        // Reads 0 until setWidth is called.
        return width;
    }

    /**
     * Image height.
     */
    private int height;

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHeight( int height )
    {
        // Stored as given with no check, like the width.
        this.height = height;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getHeight()
    {
        // Reads 0 until setHeight is called.
        return height;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCanGrow()
    {
        // Stays false whatever setCanGrow was given.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCanGrow( boolean canGrow )
    {
        // Nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getCanGrowFormula()
    {
        // Null regardless of setCanGrowFormula.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCanGrowFormula( FormulaField newFormula )
    {
        // Nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getHorAlignFormula()
    {
        // Null regardless of setHorAlignFormula.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHorAlignFormula( FormulaField newFormula )
    {
        // Nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHorAlign( int value )
    {
        // Nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getHorAlign()
    {
        // Stays 0 whatever setHorAlign was given.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setImageKeyFormula( FormulaField newFormula )
    {
        // Nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getImageKeyFormula()
    {
        // Null regardless of setImageKeyFormula.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PictureMetaData createPictureMetaData()
    {
        // No metadata object is built, so callers get null and must handle that case.
        return null;
    }
}
