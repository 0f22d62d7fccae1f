/*
 * Registers a single-choice select descriptor through static overloads. The five- and six-argument
 * forms pass null for the help and then for the recommendation text, so every call reaches the
 * seven-argument form. That form builds a UIPdfcSelectProperty and hands it to group.custom, which
 * returns the result. The options list is passed on as given, and the descriptor keeps that same
 * reference.
 */
package com.inet.pdfc.plugin.interfaces.ui;

import com.inet.annotations.InternalApi;
import com.inet.field.SelectOption;
import com.inet.lib.ui.UIProperty;
import com.inet.lib.ui.UIPropertyContainer;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Internal builder for PDFC single-choice controls.
 */
@InternalApi
public final class PdfcSelectBuilder {

    /**
     * Private so the class is used only through its static methods.
     */
    private PdfcSelectBuilder() {
    }

    /**
     * Creates a PDFC select descriptor.
     */
    public static @Nonnull UIProperty create(@Nonnull UIPropertyContainer group, @Nonnull String key,
                                             @Nullable String label, @Nullable String tooltip,
                                             @Nonnull List<SelectOption> options) {
        return create(group, key, label, tooltip, options, null);
    }

    /**
     * Creates a PDFC select with optional help content.
     */
    public static @Nonnull UIProperty create(@Nonnull UIPropertyContainer group, @Nonnull String key,
                                             @Nullable String label, @Nullable String tooltip,
                                             @Nonnull List<SelectOption> options,
                                             @Nullable PdfcHelpContent help) {
        return create(group, key, label, tooltip, options, help, null);
    }

    /**
     * Creates a PDFC select with optional help content and recommendation text.
     */
    public static @Nonnull UIProperty create(@Nonnull UIPropertyContainer group, @Nonnull String key,
                                             @Nullable String label, @Nullable String tooltip,
                                             @Nonnull List<SelectOption> options,
                                             @Nullable PdfcHelpContent help,
                                             @Nullable String recommendationText) {
        // Help and recommendation text may be null. An empty options list is passed through
        // unchanged.
        return group.custom(new UIPdfcSelectProperty(key, label, tooltip, options, help, recommendationText));
    }
}
