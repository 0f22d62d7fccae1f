package com.inet.lib.ui;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A slider between a minimum and a maximum in steps, with a format for the value it shows.
 */
@JsonData
public class UISliderProperty extends UIProperty {

    /**
     * How the slider shows its value.
     */
    public enum Format {
        /** The plain number. */
        NUMBER,
        /** The value as percentage, 0.5 shows as 50 %. */
        PERCENT
    }

    private double min;
    private double max;
    private double step;
    @Nonnull
    private Format format = Format.NUMBER;
    @Nullable
    private String suffix;
    private int maximumFractionDigits;

    /**
     * Creates a slider.
     *
     * @param type the type of the control
     * @param key the key of the edited value
     * @param label the label
     * @param tooltip the tooltip
     * @param min the minimum
     * @param max the maximum
     * @param step the step
     */
    public UISliderProperty(@Nonnull String type, @Nonnull String key, @Nullable String label, @Nullable String tooltip,
                            double min, double max, double step) {
        super(type, key, label, tooltip);
        this.min = min;
        this.max = max;
        this.step = step;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public double getStep() {
        return step;
    }

    /**
     * Sets how the value is shown.
     *
     * @param format the format
     */
    public void setFormat(@Nonnull Format format) {
        this.format = format;
    }

    /**
     * Sets the text behind the value, for example a unit.
     *
     * @param suffix the suffix or null
     */
    public void setSuffix(@Nullable String suffix) {
        this.suffix = suffix;
    }

    /**
     * Sets how many fraction digits the value shows at most.
     *
     * @param digits the number of digits
     */
    public void setMaximumFractionDigits(int digits) {
        this.maximumFractionDigits = digits;
    }
}
