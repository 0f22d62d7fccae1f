package com.inet.pdfc.plugin.interfaces.ui;

import com.inet.annotations.JsonData;
import com.inet.field.SelectOption;
import com.inet.lib.ui.UIProperty;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * PDFC single-choice select descriptor.
 */
@JsonData
public class UIPdfcSelectProperty extends UIProperty {

    /** JSON type identifier for the PDFC select component. */
    public static final String TYPE_PDFC_SELECT = "ui-pdfc-select";

    @Nonnull
    private List<SelectOption> options;
    @Nullable
    private PdfcHelpContent help;
    @Nullable
    private String recommendationText;

    /**
     * Creates a PDFC select descriptor.
     *
     * @param key property key
     * @param label field label
     * @param tooltip optional tooltip
     * @param options selectable choices
     */
    public UIPdfcSelectProperty(@Nonnull String key, @Nullable String label, @Nullable String tooltip,
                                @Nonnull List<SelectOption> options) {
        // Missing help and missing recommendation text both default to null.
        this(key, label, tooltip, options, null);
    }

    /**
     * Creates a PDFC select descriptor with optional help content.
     */
    public UIPdfcSelectProperty(@Nonnull String key, @Nullable String label, @Nullable String tooltip,
                                @Nonnull List<SelectOption> options, @Nullable PdfcHelpContent help) {
        this(key, label, tooltip, options, help, null);
    }

    /**
     * Creates a PDFC select descriptor with optional help content and recommendation text.
     */
    public UIPdfcSelectProperty(@Nonnull String key, @Nullable String label, @Nullable String tooltip,
                                @Nonnull List<SelectOption> options, @Nullable PdfcHelpContent help,
                                @Nullable String recommendationText) {
        // The type is fixed to the PDFC select component. The options list is kept as passed,
        // without a copy, so the caller must not change it afterwards.
        super(TYPE_PDFC_SELECT, key, label, tooltip);
        this.options = options;
        this.help = help;
        this.recommendationText = recommendationText;
    }

    public @Nonnull List<SelectOption> getOptions() {
        return options;
    }

    /**
     * Returns optional descriptor-owned help content.
     */
    public @Nullable PdfcHelpContent getHelp() {
        return help;
    }

    /**
     * Returns optional recommendation text.
     */
    public @Nullable String getRecommendationText() {
        return recommendationText;
    }
}
