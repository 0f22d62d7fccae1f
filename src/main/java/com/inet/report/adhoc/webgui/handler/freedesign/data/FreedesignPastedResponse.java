package com.inet.report.adhoc.webgui.handler.freedesign.data;

import com.inet.annotations.JsonData;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Response payload for paste operations.
 */
@JsonData
public class FreedesignPastedResponse {

    @Nonnull
    private final List<@Nonnull String> elementIds;

    /**
     * Create a paste response.
     *
     * @param elementIds pasted element ids
     */
    public FreedesignPastedResponse( @Nonnull List<@Nonnull String> elementIds ) {
        // Unmodifiable copy; throws NullPointerException on a null list or null IDs.
        this.elementIds = List.copyOf( elementIds );
    }

    /**
     * Get pasted element ids.
     *
     * @return element ids
     */
    @Nonnull
    public List<@Nonnull String> getElementIds() {
        return elementIds;
    }
}
