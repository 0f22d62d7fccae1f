/*
 * Implements PictureProperties with real state only for width, height and scaling option; every
 * cropping, alignment, grow/shrink, scaling-factor and formula accessor ignores its argument and
 * returns 0, false or null. Decoder2.decodeImage builds one, sets the size in twips (pixels times
 * 15) and scaling option 6, then hands it to draw, so a subclass's drawing code can run without
 * report-specific settings.
 */
package com.inet.report.encode;

import com.inet.report.FormulaField;
import com.inet.report.PictureProperties;

/**
 * This is an implementation of the PictureProperties interface without any functionality. This class can be overwritten or used
 * in the engine code to avoid issues in the engine if code has not yet been implemented.
 */
public class BasicPictureProperties implements PictureProperties {
    /**
     * Unit is whatever the caller uses; Decoder2.decodeImage stores pixels times 15, so its
     * getScaling ratios compare twips with the picture size it is given.
     */
    private int width;
    private int height;
    /**
     * Starts at 0, which Decoder2.getScaling treats as stretching each axis independently to width
     * and height.
     */
    private int scalingOption;

    public BasicPictureProperties() {
    }

    @Override
    public void setBottomCropping(int bottomCropping) {
    }

    @Override
    public int getBottomCropping() {
        return 0;
    }

    @Override
    public void setLeftCropping(int leftCropping) {
    }

    @Override
    public int getLeftCropping() {
        return 0;
    }

    @Override
    public void setRightCropping(int rightCropping) {
    }

    @Override
    public int getRightCropping() {
        return 0;
    }

    @Override
    public void setTopCropping(int topCropping) {
    }

    @Override
    public int getTopCropping() {
        return 0;
    }

    @Override
    public int getScalingOption() {
        return scalingOption;
    }

    /**
     * Example with option 6: decodeImage(100, 50) stores 1500 by 750, and getScaling for a 300 by
     * 300 picture computes 5.0 and 2.5, then keeps the smaller 2.5 on both axes so the whole
     * picture fits.
     */
    @Override
    public void setScalingOption(int scalingOption) {
        this.scalingOption = scalingOption;
    }

    @Override
    public double getWidthScalingFactor() {
        return 0;
    }

    @Override
    public void setWidthScalingFactor(double widthScalingFactor) {
    }

    @Override
    public void setHeightScalingFactor(double heightScalingFactor) {
    }

    @Override
    public double getHeightScalingFactor() {
        return 0;
    }

    @Override
    public double getWidthRenderingFactor() {
        return 0;
    }

    @Override
    public double getHeightRenderingFactor() {
        return 0;
    }

    @Override
    public FormulaField getVerAlignFormula() {
        return null;
    }

    @Override
    public void setVerAlignFormula(FormulaField proportional) {
    }

    @Override
    public void setVerAlign(int vertical) {
    }

    @Override
    public int getVerAlign() {
        return 0;
    }

    @Override
    public boolean isCanShrink() {
        return false;
    }

    @Override
    public void setCanShrink(boolean canShrink) {

    }

    @Override
    public FormulaField getCanShrinkFormula() {
        return null;
    }

    @Override
    public void setCanShrinkFormula(FormulaField canShrinkFormula) {
    }

    /**
     * Kept as given, with no range check; zero or negative values pass straight through to the
     * scaling and position math in Decoder2.
     */
    @Override
    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public boolean isCanGrow() {
        return false;
    }

    @Override
    public void setCanGrow(boolean canGrow) {
    }

    @Override
    public FormulaField getCanGrowFormula() {
        return null;
    }

    @Override
    public void setCanGrowFormula(FormulaField canGrowFormula) {
    }

    @Override
    public FormulaField getHorAlignFormula() {
        return null;
    }

    @Override
    public void setHorAlignFormula(FormulaField horAlign) {
    }

    @Override
    public void setHorAlign(int horAlign) {
    }

    @Override
    public int getHorAlign() {
        return 0;
    }

    @Override
    public void setImageKeyFormula(FormulaField imageKeyFormula) {
    }

    @Override
    public FormulaField getImageKeyFormula() {
        return null;
    }

    /**
     * Returns null, so any caller of this method must handle a missing metadata object.
     */
    @Override
    public PictureMetaData createPictureMetaData() {
        return null;
    }

}
