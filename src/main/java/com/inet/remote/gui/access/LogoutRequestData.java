package com.inet.remote.gui.access;

/**
 * The logout request data to tell the server to close the session.
 */
public class LogoutRequestData {

    /**
     * Set only from request data; true asks the server to end the session.
     */
    private boolean logout;

    public LogoutRequestData() {
    }

    /**
     * @return If true, logout should be performed
     */
    public boolean isLogout() {
        return logout;
    }
}
