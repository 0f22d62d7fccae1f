package com.inet.pdfc.plugin.interfaces.ui;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Server-owned default values used when a PDFC list row is created from an add preset.
 * The map is copied and stored as an unmodifiable map.
 */
@JsonData
@InternalApi
public final class PdfcListPreset {

    @Nonnull
    private String label;
    @Nonnull
    private Map<String, Object> initialValue;

    /**
     * Creates an immutable add-menu preset.
     */
    public PdfcListPreset(@Nonnull String label, @Nonnull Map<String, Object> initialValue) {
        this.label = label;
        // The copy is a LinkedHashMap, which keeps the caller's key order in the stored map.
        this.initialValue = Collections.unmodifiableMap(new LinkedHashMap<>(initialValue));
    }

    public @Nonnull String getLabel() {
        return label;
    }

    public @Nonnull Map<String, Object> getInitialValue() {
        return initialValue;
    }
}
