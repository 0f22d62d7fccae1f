package com.inet.authentication.stayloggedin;

import com.inet.annotations.JsonData;
import com.inet.http.utils.Browser;
import com.inet.http.utils.UserAgent;
import com.inet.lib.core.OS;
import com.inet.lib.util.PasswordHashing;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

/**
 * This structure is stored for each session to provide additional info.
 */
@JsonData
public class StayLoggedInSession {

    private Browser browser;

    private OS os;

    private long lastUse;

    private String provider;

    private String clientID;

    private String hashToken;

    @SuppressWarnings("unused")
    private StayLoggedInSession() {
        // used for JSON deserialization
    }

    /**
     * Create a new session
     *
     * @param request Http Request
     * @param provider login provider
     * @param token the token created for the session [user ID, clientID, plain text token]
     */
    public StayLoggedInSession(@Nonnull HttpServletRequest request, String provider, @Nonnull String[] token) {
        UserAgent userAgent = new UserAgent(request.getHeader("User-Agent"));
        browser = userAgent.browser;
        os = userAgent.os;
        lastUse = System.currentTimeMillis();
        this.provider = provider;
        clientID = token[1];
        hashToken = PasswordHashing.hash(token[2].toCharArray());

        Objects.requireNonNull(browser);
        Objects.requireNonNull(os);
        // A session without provider could not later be checked against the active stay-login
        // providers.
        Objects.requireNonNull(this.provider);
        Objects.requireNonNull(clientID);
    }

    /**
     * Get the client ID for this session
     *
     * @return the id
     */
    public String getClientID() {
        return clientID;
    }

    /**
     * Get the server time of the last use
     *
     * @return the time in milliseconds since January 1, 1970 UTC.
     */
    public long getLastUse() {
        return lastUse;
    }

    /**
     * Get the hashed token of this session
     *
     * @return the token
     */
    public String getHashToken() {
        return hashToken;
    }

    /**
     * Get the login provider for this session.
     *
     * @return the login provider
     */
    @Nonnull
    public String getProvider() {
        return provider;
    }

    /**
     * Get the browser description
     *
     * @return the browser
     * @see com.inet.http.utils.Browser
     */
    @Nonnull
    public Browser getBrowser() {
        return browser;
    }

    /**
     * Get the OS description
     *
     * @return the OS
     * @see com.inet.lib.core.OS
     */
    public OS getOS() {
        return os;
    }

    @Override
    public int hashCode() {
        // Hash on client ID alone stays consistent with equals, which also compares the hash
        // token.
        return clientID.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        StayLoggedInSession other = (StayLoggedInSession)obj;
        // Both client ID and hashed token must match, so a rotated token for the same client is a
        // different entry.
        return Objects.equals(clientID, other.clientID) && Objects.equals(hashToken, other.hashToken);
    }

}
