/*
 * Holds only the scaling option, width and height of a picture and discards every other setting.
 * Setters for cropping, scaling factors, alignment, grow/shrink flags and formulas store nothing.
 * Their getters return a fixed 0, false or null. The three kept values are plain fields with no
 * range checks, so a getter returns what its setter last stored, or 0 if it was never set.
 */
package com.inet.report.encode;

import com.inet.report.FormulaField;
import com.inet.report.PictureProperties;

/**
 * Default implementation of the PictureProperties interface that ignores most settings and returns default values.
 */
public class DefaultPictureProperties implements PictureProperties {

    /**
     * {@inheritDoc}
     */
    public void setBottomCropping( int bottomCropping ) {
        // ignore
    }

    /**
     * {@inheritDoc}
     */
    public int getBottomCropping() {
        // Reads back 0 even after setBottomCropping( 50 ), because that setter stores nothing; the
        // left, right and top cropping getters below behave the same way.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public void setLeftCropping( int leftCropping ) {
        // ignore
    }

    /**
     * {@inheritDoc}
     */
    public int getLeftCropping() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public void setRightCropping( int rightCropping ) {
        // ignore
    }

    /**
     * {@inheritDoc}
     */
    public int getRightCropping() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public void setTopCropping( int topCropping ) {
        // ignore
    }

    /**
     * {@inheritDoc}
     */
    public int getTopCropping() {
        return 0;
    }

    /**
     * scale option
     */
    private int scalingOption;

    /**
     * {@inheritDoc}
     */
    public int getScalingOption() {
        // Returns the value last passed to setScalingOption, or 0 if it was never set, since that
        // is the default for an int field.
        return scalingOption;
    }

    /**
     * {@inheritDoc}
     */
    public void setScalingOption( int scalingOption ) {
        this.scalingOption = scalingOption;
    }

    /**
     * {@inheritDoc}
     */
    public double getWidthScalingFactor() {
        // Stays 0 even after setWidthScalingFactor( 2.0 ), because that setter discards its
        // argument; getHeightScalingFactor behaves the same way.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public void setWidthScalingFactor( double scalingFactor ) {
        // ignore
    }

    /**
     * {@inheritDoc}
     */
    public void setHeightScalingFactor( double scalingFactor ) {
        // ignore
    }

    /**
     * {@inheritDoc}
     */
    public double getHeightScalingFactor() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public double getWidthRenderingFactor() {
        // The rendering factors have no setters here and are fixed at 0 for both width and height.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public double getHeightRenderingFactor() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public FormulaField getVerAlignFormula() {
        // Returns null whatever setVerAlignFormula received, so any caller that uses the result
        // must handle null.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public void setVerAlignFormula( FormulaField verAlignFormula ) {
        // ignore
    }

    /**
     * {@inheritDoc}
     */
    public void setVerAlign( int verAlign ) {
        // ignore
    }

    /**
     * {@inheritDoc}
     */
    public int getVerAlign() {
        // A setVerAlign( 2 ) call has no effect, and the alignment still reads 0; getHorAlign
        // behaves the same way.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isCanShrink() {
        // Reads false even after setCanShrink( true ); isCanGrow likewise stays false.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void setCanShrink( boolean canShrink ) {
        // ignore
    }

    /**
     * {@inheritDoc}
     */
    public FormulaField getCanShrinkFormula() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public void setCanShrinkFormula( FormulaField canShrinkFormula ) {
        // ignore
    }

    /**
     * width
     */
    private int width;

    /**
     * {@inheritDoc}
     */
    public void setWidth( int width ) {
        // Stored without any range check, so zero or negative widths are kept and returned
        // unchanged by getWidth; setHeight does the same for height.
        this.width = width;
    }

    /**
     * {@inheritDoc}
     */
    public int getWidth() {
        return width;
    }

    /**
     * height
     */
    private int height;

    /**
     * {@inheritDoc}
     */
    public void setHeight( int height ) {
        this.height = height;
    }

    /**
     * {@inheritDoc}
     */
    public int getHeight() {
        return height;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isCanGrow() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void setCanGrow( boolean canGrow ) {
        // ignore
    }

    /**
     * {@inheritDoc}
     */
    public FormulaField getCanGrowFormula() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public void setCanGrowFormula( FormulaField canGrowFormula ) {
        // ignore
    }

    /**
     * {@inheritDoc}
     */
    public FormulaField getHorAlignFormula() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public void setHorAlignFormula( FormulaField horalignFormula ) {
        // ignore
    }

    /**
     * {@inheritDoc}
     */
    public void setHorAlign( int horAlign ) {
        // ignore
    }

    /**
     * {@inheritDoc}
     */
    public int getHorAlign() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public void setImageKeyFormula( FormulaField imagekeyFormula ) {
        // ignore
    }

    /**
     * {@inheritDoc}
     */
    public FormulaField getImageKeyFormula() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public PictureMetaData createPictureMetaData() {
        // Returns null and builds no metadata object.
        return null;
    }
}
