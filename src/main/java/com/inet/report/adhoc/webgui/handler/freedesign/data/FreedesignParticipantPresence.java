/*
 * Holds one participant's presence as immutable JSON data: ids, a color and the ids of the
 * elements they have selected. The constructor sets every final field once, and each getter
 * returns its field unchanged.
 */
package com.inet.report.adhoc.webgui.handler.freedesign.data;

import com.inet.annotations.JsonData;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Presence information for one participant.
 */
@JsonData
public class FreedesignParticipantPresence {

    @Nonnull
    private final String participantId;
    @Nonnull
    private final String userId;
    @Nonnull
    private final String color;
    @Nonnull
    private final List<@Nonnull String> selectedElementIds;

    /**
     * Create presence information.
     *
     * @param participantId participant id
     * @param userId user id
     * @param color collaboration color
     * @param selectedElementIds selected element ids
     */
    public FreedesignParticipantPresence( @Nonnull String participantId, @Nonnull String userId, @Nonnull String color,
                                          @Nonnull List<@Nonnull String> selectedElementIds ) {
        this.participantId = participantId;
        this.userId = userId;
        this.color = color;
        // List.copyOf makes an unmodifiable copy, so later edits to the caller's list are not seen
        // here; a null list or a null entry throws NullPointerException.
        this.selectedElementIds = List.copyOf( selectedElementIds );
    }

    @Nonnull
    public String getParticipantId() {
        return participantId;
    }

    @Nonnull
    public String getUserId() {
        return userId;
    }

    @Nonnull
    public String getColor() {
        return color;
    }

    /**
     * The returned list cannot be modified; calls such as add or remove throw
     * UnsupportedOperationException.
     */
    @Nonnull
    public List<@Nonnull String> getSelectedElementIds() {
        return selectedElementIds;
    }
}
