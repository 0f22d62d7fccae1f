package com.inet.pdfc.plugin.interfaces.ui;

import com.inet.annotations.InternalApi;
import com.inet.lib.ui.UICondition;
import com.inet.lib.ui.UIProperty;
import com.inet.lib.ui.UIPropertyContainer;
import com.inet.lib.ui.UISliderProperty;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Internal builder for PDFC sliders.
 */
@InternalApi
public final class PdfcSliderBuilder {

    private PdfcSliderBuilder() {
    }

    /**
     * Creates a PDFC slider descriptor.
     *
     * @param group target container
     * @param key property key used as field identifier
     * @param label field label
     * @param tooltip optional tooltip for the field
     * @param min minimum value
     * @param max maximum value
     * @param step logical step
     * @param format preview format such as percentage
     * @param suffix optional suffix such as KB
     * @return created property descriptor
     */
    public static @Nonnull UIProperty create(@Nonnull UIPropertyContainer group, @Nonnull String key,
                                             @Nullable String label, @Nullable String tooltip,
                                             double min, double max, double step,
                                             @Nonnull UISliderProperty.Format format,
                                             @Nullable String suffix) {
        // Passes null help on to the help overload, which in turn nulls both hint arguments.
        return create(group, key, label, tooltip, min, max, step, format, suffix, null);
    }

    /**
     * Creates a PDFC slider descriptor with optional help content.
     */
    public static @Nonnull UIProperty create(@Nonnull UIPropertyContainer group, @Nonnull String key,
                                             @Nullable String label, @Nullable String tooltip,
                                             double min, double max, double step,
                                             @Nonnull UISliderProperty.Format format,
                                             @Nullable String suffix,
                                             @Nullable PdfcHelpContent help) {
        // Both hint arguments are null here, so this slider never shows a disabled hint.
        return group.custom(new UIPdfcSliderProperty(key, label, tooltip, min, max, step, format, suffix,
                                                      null, null, help));
    }

    /**
     * Creates a PDFC slider descriptor with a hint shown when the given condition applies.
     */
    public static @Nonnull UIProperty create(@Nonnull UIPropertyContainer group, @Nonnull String key,
                                             @Nullable String label, @Nullable String tooltip,
                                             double min, double max, double step,
                                             @Nonnull UISliderProperty.Format format,
                                             @Nullable String suffix, @Nullable String disabledHint,
                                             @Nullable UICondition disabledHintWhen) {
        // This overload delegates to the full form with null help, so the hint and its condition
        // are passed through unchanged.
        return create(group, key, label, tooltip, min, max, step, format, suffix,
                disabledHint, disabledHintWhen, null);
    }

    /**
     * Creates a full-featured PDFC slider descriptor with hint and optional help content.
     */
    public static @Nonnull UIProperty create(@Nonnull UIPropertyContainer group, @Nonnull String key,
                                             @Nullable String label, @Nullable String tooltip,
                                             double min, double max, double step,
                                             @Nonnull UISliderProperty.Format format,
                                             @Nullable String suffix, @Nullable String disabledHint,
                                             @Nullable UICondition disabledHintWhen,
                                             @Nullable PdfcHelpContent help) {
        // The constructor derives the displayed fraction digits from step. For example, step 0.05
        // gives 2 digits, and steps of 0.1 or more give 1 digit. Min, max and step are not checked
        // against each other here.
        return group.custom(new UIPdfcSliderProperty(key, label, tooltip, min, max, step, format, suffix,
                                                      disabledHint, disabledHintWhen, help));
    }
}
