/*
 * Registers a checkbox descriptor in a container through static overloads. The four- and
 * five-argument forms pass null for the help and then for the recommendation text, so every call
 * ends in the six-argument form. That form builds a UIPdfcCheckboxProperty with no prelabel and
 * hands it to group.custom.
 */
package com.inet.pdfc.plugin.interfaces.ui;

import com.inet.annotations.InternalApi;
import com.inet.lib.ui.UIProperty;
import com.inet.lib.ui.UIPropertyContainer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Internal builder for PDFC checkboxes.
 */
@InternalApi
public final class PdfcCheckboxBuilder {

    /**
     * Private so the class is used only through its static methods.
     */
    private PdfcCheckboxBuilder() {
    }

    /**
     * Creates a PDFC checkbox descriptor.
     */
    public static @Nonnull UIProperty create(@Nonnull UIPropertyContainer group, @Nonnull String key,
                                             @Nullable String label, @Nullable String tooltip) {
        return create(group, key, label, tooltip, null);
    }

    /**
     * Creates a PDFC checkbox with optional help content.
     */
    public static @Nonnull UIProperty create(@Nonnull UIPropertyContainer group, @Nonnull String key,
                                             @Nullable String label, @Nullable String tooltip,
                                             @Nullable PdfcHelpContent help) {
        return create(group, key, label, tooltip, help, null);
    }

    /**
     * Creates a PDFC checkbox with optional help content and recommendation text.
     */
    public static @Nonnull UIProperty create(@Nonnull UIPropertyContainer group, @Nonnull String key,
                                             @Nullable String label, @Nullable String tooltip,
                                             @Nullable PdfcHelpContent help,
                                             @Nullable String recommendationText) {
        // The prelabel slot is always null here. The result is whatever group.custom returns for
        // the new descriptor.
        return group.custom(new UIPdfcCheckboxProperty(key, label, tooltip, null, help, recommendationText));
    }
}
