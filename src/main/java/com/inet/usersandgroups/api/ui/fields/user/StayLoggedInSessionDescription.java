package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.annotations.JsonData;

/**
 * Description of a Authentications StayLoggedInSession.
 */
@JsonData
public class StayLoggedInSessionDescription
{
    /**
     * Together with clientID, this identifies a session when deletions are matched in
     * StayLoggedInSessionsUserFieldDefinition.save.
     */
    private String hashToken;

    private String clientID;

    private String provider;

    private String os;

    private String browser;

    /**
     * Time of last use, as returned by StayLoggedInSession.getLastUse.
     */
    private long lastUse;

    private String osID;

    private String browserID;

    /**
     * True only for the session that StayLoggedInHandler.getActiveSession returned for this
     * request.
     */
    private boolean current;

    /**
     * True if a matching HTTP session was accessed within the last three minutes. Always false
     * when current is true.
     */
    private boolean active;

    private StayLoggedInSessionDescription()
    {
        // for JSON deserialization
    }

    /**
     * @param hashToken the hash token of the session
     * @param clientID the client ID of the session
     * @param provider the display name of the authentication provider
     * @param os the display name of the operating system
     * @param osID the ID of the operating system
     * @param browser the display name of the browser
     * @param browserID the ID of the browser
     * @param lastUse the time of the last use
     * @param current if it is the current session
     * @param active if a user is logged in and has a session open for the client ID
     */
    public StayLoggedInSessionDescription( String hashToken, String clientID, String provider, String os, String osID,
                                           String browser, String browserID, long lastUse, boolean current, boolean active )
    {
        this.hashToken = hashToken;
        this.clientID = clientID;
        this.provider = provider;
        this.os = os;
        this.osID = osID;
        this.browser = browser;
        this.browserID = browserID;
        this.lastUse = lastUse;
        this.current = current;
        this.active = active;
    }

    /**
     * Returns the clientID of the session.
     *
     * @return the clientID of the session.
     */
    public String getClientID()
    {
        return clientID;
    }

    /**
     * Returns the hashtoken of the session.
     *
     * @return a hashToken.
     */
    public String getHashToken()
    {
        return hashToken;
    }

}
