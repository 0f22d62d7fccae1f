/*
 * Holds the size and scaling option of a picture and answers every other property with a fixed
 * value. Width, height and scaling option are the only values kept: each setter stores its
 * argument and the matching getter returns it. Every other setter ignores its argument. The
 * getters for those properties return 0, false or null no matter what was set before. No method
 * depends on another having been called first, so any order of calls gives the same results.
 */
package com.inet.report.encode;

import com.inet.report.FormulaField;
import com.inet.report.PictureProperties;

/**
 * The default implementation of PictureProperties; most settings have no effect.
 *
 */
public class DefaultPictureProperties implements PictureProperties
{

    /**
     * Kept exactly as passed to setWidth, with no range check, so zero or negative values are kept
     * too; it is 0 until set.
     */
    private int width;

    private int height;

    /**
     * Any int is accepted; nothing here checks it against known scaling options.
     */
    private int scalingOption;

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBottomCropping( int bottomCropping )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getBottomCropping()
    {
        // Always 0, because setBottomCropping keeps nothing; a caller that sets a cropping of 120
        // still reads 0 here.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLeftCropping( int leftCropping )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLeftCropping()
    {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRightCropping( int rightCropping )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRightCropping()
    {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTopCropping( int topCropping )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTopCropping()
    {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getScalingOption()
    {
        // Returns the last value passed to setScalingOption, or 0 if it was never called.
        return scalingOption;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setScalingOption( int scalingOption )
    {
        this.scalingOption = scalingOption;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getWidthScalingFactor()
    {
        // Always 0 no matter what was passed to setWidthScalingFactor, so a caller that multiplies
        // a width by this factor gets 0.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setWidthScalingFactor( double widthScalingFactor )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHeightScalingFactor( double heightScalingFactor )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getHeightScalingFactor()
    {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getWidthRenderingFactor()
    {
        // Fixed at 0 like the scaling factors; no setter exists for the rendering factors.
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
        // Callers must handle null, since no alignment formula is ever kept.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setVerAlignFormula( FormulaField newFormula )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setVerAlign( int verAlign )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getVerAlign()
    {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCanShrink()
    {
        // Stays false even after setCanShrink(true), because that setter stores nothing.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCanShrink( boolean canShrink )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getCanShrinkFormula()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCanShrinkFormula( FormulaField newFormula )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setWidth( int width )
    {
        // Stored as given; a later getWidth returns this same value.
        this.width = width;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getWidth()
    {
        return width;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHeight( int height )
    {
        // Same rule as width: any int is stored and returned unchanged by getHeight.
        this.height = height;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getHeight()
    {
        return height;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCanGrow()
    {
        // Stays false regardless of setCanGrow, like the can-shrink flag.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCanGrow( boolean canGrow )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getCanGrowFormula()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCanGrowFormula( FormulaField newFormula )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getHorAlignFormula()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHorAlignFormula( FormulaField newFormula )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHorAlign( int horAlign )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getHorAlign()
    {
        // Always 0; setHorAlign and setHorAlignFormula keep nothing.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setImageKeyFormula( FormulaField newFormula )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getImageKeyFormula()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PictureMetaData createPictureMetaData()
    {
        // Returns no metadata object, so callers get null rather than a PictureMetaData instance.
        return null;
    }

}
