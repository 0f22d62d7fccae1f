/*
 * Holds a picture's properties, but only width, height and scaling option are actually stored.
 * Every other setter ignores its argument, and the matching getters return fixed defaults: 0 for
 * numbers, false for flags and null for formulas and metadata. Stored values go through their
 * setter and getter pairs unchanged, with no validation, so a getter reads back exactly what the
 * last setter call passed in.
 */
package com.inet.report.encode;

import com.inet.report.FormulaField;
import com.inet.report.PictureProperties;

/**
 * Container class for all picture properties.
 */
public class DefaultPictureProperties implements PictureProperties {

    /**
     * Width as last passed to setWidth. It is 0 for a new instance and accepts any int, negative
     * values included.
     */
    private int width;
    private int height;
    /**
     * Scaling option as last set. It is stored as given with no range check and is 0 until set.
     */
    private int scalingOption;

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBottomCropping( int bottomCropping ) {//nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getBottomCropping() {
        // Always 0, even after setBottomCropping, because that setter keeps nothing. The left,
        // right and top cropping getters behave the same way.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLeftCropping( int leftCropping ) {//nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLeftCropping() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRightCropping( int rightCropping ) {//nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRightCropping() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTopCropping( int topCropping ) {//nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTopCropping() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getScalingOption() {
        // Returns the value last passed to setScalingOption, or 0 for a new instance.
        return scalingOption;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setScalingOption( int scalingOption ) {
        this.scalingOption = scalingOption;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getWidthScalingFactor() {
        // Scaling factors are not stored, so this returns 0 even after setWidthScalingFactor(2.0).
        // The height factor behaves the same way.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setWidthScalingFactor( double widthFactor ) {//nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHeightScalingFactor( double heightFactor ) {//nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getHeightScalingFactor() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getWidthRenderingFactor() {
        // Rendering factors have no setter in this class and are fixed at 0.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getHeightRenderingFactor() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getVerAlignFormula() {
        // Callers get null rather than a formula, so they must handle a missing vertical alignment
        // formula; the horizontal one behaves alike.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setVerAlignFormula( FormulaField verAlignFormula ) {//nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setVerAlign( int vertical ) {//nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getVerAlign() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCanShrink() {
        // Shrinking is always reported as off, whatever value setCanShrink received.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCanShrink( boolean canShrink ) {//nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getCanShrinkFormula() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCanShrinkFormula( FormulaField canShrinkFormula ) {//nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setWidth( int width ) {
        // Stored as given, so setWidth(-5) makes getWidth return -5.
        this.width = width;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getWidth() {
        return width;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHeight( int height ) {
        this.height = height;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getHeight() {
        return height;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCanGrow() {
        // Growing is likewise always reported as off, regardless of setCanGrow.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCanGrow( boolean canGrow ) {//nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getCanGrowFormula() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCanGrowFormula( FormulaField canGrowFormula ) {//nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getHorAlignFormula() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHorAlignFormula( FormulaField horiAlignFormula ) {//nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHorAlign( int horizontal ) {//nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getHorAlign() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setImageKeyFormula( FormulaField imageKeyFormula ) {
        // TODO diese muss man noch implementieren
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getImageKeyFormula() {
        // Returns null even after setImageKeyFormula, which keeps nothing.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PictureMetaData createPictureMetaData() {
        // No metadata object is produced, so callers receive null here.
        return null;
    }

}
