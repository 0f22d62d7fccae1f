/*
 * Describes a slider with the PDFC type id, optional help, and a hint that goes with a
 * UICondition. The two shorter constructors fill the missing trailing arguments with null and
 * delegate to the eleven-argument constructor, which does all the setup. That constructor passes
 * min, max and step to UISliderProperty, then sets the format, the suffix and the number of
 * fraction digits, which depends on the step.
 */
package com.inet.pdfc.plugin.interfaces.ui;

import com.inet.annotations.JsonData;
import com.inet.lib.ui.UICondition;
import com.inet.lib.ui.UISliderProperty;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * PDFC slider descriptor.
 */
@JsonData
public class UIPdfcSliderProperty extends UISliderProperty {

    /** JSON type identifier for the PDFC slider component. */
    public static final String TYPE_PDFC_SLIDER = "ui-pdfc-slider";

    /**
     * Set together with disabledHintWhen. Both are null when built through the eight-argument
     * constructor.
     */
    @Nullable
    private String disabledHint;
    @Nullable
    private UICondition disabledHintWhen;
    @Nullable
    private PdfcHelpContent help;

    public UIPdfcSliderProperty(@Nonnull String key, @Nullable String label, @Nullable String tooltip,
                                double min, double max, double step, @Nonnull Format format,
                                @Nullable String suffix) {
        // Passes null for the hint, its condition and the help.
        this(key, label, tooltip, min, max, step, format, suffix, null, null, null);
    }

    public UIPdfcSliderProperty(@Nonnull String key, @Nullable String label, @Nullable String tooltip,
                                double min, double max, double step, @Nonnull Format format,
                                @Nullable String suffix, @Nullable String disabledHint,
                                @Nullable UICondition disabledHintWhen) {
        // Passes null only for the help.
        this(key, label, tooltip, min, max, step, format, suffix, disabledHint, disabledHintWhen, null);
    }

    public UIPdfcSliderProperty(@Nonnull String key, @Nullable String label, @Nullable String tooltip,
                                double min, double max, double step, @Nonnull Format format,
                                @Nullable String suffix, @Nullable String disabledHint,
                                @Nullable UICondition disabledHintWhen,
                                @Nullable PdfcHelpContent help) {
        // The range and step go to the superclass. For the digits, a step of 0.05 gives 2 fraction
        // digits, while a step of 0.1 or 1 gives 1, since 0.1 < 0.1 is false.
        super(TYPE_PDFC_SLIDER, key, label, tooltip, min, max, step);
        setFormat(format);
        setSuffix(suffix);
        // finer steps need two fraction digits
        setMaximumFractionDigits(step < 0.1d ? 2 : 1);
        this.disabledHint = disabledHint;
        this.disabledHintWhen = disabledHintWhen;
        this.help = help;
    }

    /**
     * This override and the next two only pass through to UISliderProperty unchanged.
     */
    @Override
    public double getMin() {
        return super.getMin();
    }

    @Override
    public double getMax() {
        return super.getMax();
    }

    @Override
    public double getStep() {
        return super.getStep();
    }

    public @Nullable String getDisabledHint() {
        return disabledHint;
    }

    public @Nullable UICondition getDisabledHintWhen() {
        return disabledHintWhen;
    }

    /**
     * Returns optional descriptor-owned help content.
     */
    public @Nullable PdfcHelpContent getHelp() {
        return help;
    }
}
