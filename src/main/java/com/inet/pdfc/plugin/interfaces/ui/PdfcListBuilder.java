/*
 * Builds a sub-schema list in a fixed order. It creates the list with the parent's translator and
 * lets the caller's consumer add row properties to the list itself. It then checks the add presets
 * against those rows and only after that registers the list in the parent. If the schema or a
 * preset is rejected, IllegalArgumentException is thrown before parent.custom runs, so the parent
 * never receives a half-checked list.
 */
package com.inet.pdfc.plugin.interfaces.ui;

import com.inet.annotations.InternalApi;
import com.inet.lib.ui.UIPropertyContainer;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Internal builder for heterogeneous PDFC list row schemas.
 */
@InternalApi
public final class PdfcListBuilder {

    private PdfcListBuilder() {
    }

    /**
     * Creates a list property. The schema consumer may add only top-level, non-container rows.
     */
    public static @Nonnull UIPdfcListProperty create(@Nonnull UIPropertyContainer parent, @Nonnull String key,
                                                     @Nullable String label, @Nullable String tooltip,
                                                     @Nonnull String itemLabel,
                                                     @Nonnull Consumer<UIPropertyContainer> itemSchema,
                                                     @Nonnull List<PdfcListPreset> addPresets) {
        return create(parent, key, label, tooltip, itemLabel, itemSchema, addPresets, null);
    }

    /**
     * Creates a list property and optionally attaches descriptor help.
     */
    public static @Nonnull UIPdfcListProperty create(@Nonnull UIPropertyContainer parent, @Nonnull String key,
                                                     @Nullable String label, @Nullable String tooltip,
                                                     @Nonnull String itemLabel,
                                                     @Nonnull Consumer<UIPropertyContainer> itemSchema,
                                                     @Nonnull List<PdfcListPreset> addPresets,
                                                     @Nullable PdfcHelpContent help) {
        // The parent's translator is handed on so the list can return it from getTranslator while
        // the schema is being added.
        UIPdfcListProperty list = new UIPdfcListProperty(parent.getTranslator(), key, label, tooltip, itemLabel,
                addPresets, help);
        // Each property the consumer adds goes through UIPdfcListProperty.custom. That call
        // rejects nested containers and duplicate row keys.
        itemSchema.accept(list);
        // Must run after the schema is filled, because it compares preset keys against the rows
        // added so far. If it ran before, any preset with a key would be rejected.
        list.validatePresets();
        return parent.custom(list);
    }
}
