package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.annotations.JsonData;

import java.util.ArrayList;

/**
 * Definition of sessions to delete or logout a user or of all session of the user.
 */
@JsonData
public class StayLoggedInSessionDefinition
{
    private ArrayList<StayLoggedInSessionDescription> sessions;

    /**
     * Initialized here so that getDeleted never returns null when the JSON has no "deleted" entry.
     * The private constructor leaves sessions null in that case.
     */
    private ArrayList<StayLoggedInSessionDescription> deleted = new ArrayList<StayLoggedInSessionDescription>();

    private StayLoggedInSessionDefinition()
    {
        // for JSON deserialization
    }

    /**
     * @param list the sessions of the user
     */
    public StayLoggedInSessionDefinition( ArrayList<StayLoggedInSessionDescription> list )
    {
        // The list is stored as given, not copied.
        sessions = list;
    }

    /**
     * The list of all sessions that should be deleted.
     *
     * @return a non null array list.
     */
    public ArrayList<StayLoggedInSessionDescription> getDeleted()
    {
        return deleted;
    }

    /**
     * The list of all active sessions.
     *
     * @return the sessions
     */
    public ArrayList<StayLoggedInSessionDescription> getSessions()
    {
        return sessions;
    }
}
