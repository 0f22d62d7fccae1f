package com.inet.report.adhoc.webgui.handler.freedesign.data;

import com.inet.annotations.JsonData;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Aggregated presence update sent to one freedesign session.
 */
@JsonData
public class FreedesignPresenceUpdate {

    /**
     * Immutable once built.
     */
    @Nonnull
    private final String sessionId;
    @Nonnull
    private final List<@Nonnull FreedesignParticipantPresence> participants;

    /**
     * Create a presence update.
     *
     * @param sessionId session id
     * @param participants participant presence information
     */
    public FreedesignPresenceUpdate( @Nonnull String sessionId,
                                     @Nonnull List<@Nonnull FreedesignParticipantPresence> participants ) {
        this.sessionId = sessionId;
        // Copied into an unmodifiable list, so the update cannot change after creation; a null
        // list or null entries throw.
        this.participants = List.copyOf( participants );
    }

    @Nonnull
    public String getSessionId() {
        return sessionId;
    }

    @Nonnull
    public List<@Nonnull FreedesignParticipantPresence> getParticipants() {
        return participants;
    }

}
