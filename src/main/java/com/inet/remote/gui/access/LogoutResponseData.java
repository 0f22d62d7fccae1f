package com.inet.remote.gui.access;

/**
 * The response of a logout request with the path to redirect to.
 */
public class LogoutResponseData {

    /**
     * Absolute URL the client should open after logout.
     */
    private String redirectPath = null;

    public LogoutResponseData() {
    }

    /**
     * Creates a new Logout response with the given path as data
     * @param redirectPath the redirectPath
     */
    public LogoutResponseData(String redirectPath) {
        this.redirectPath = redirectPath;
    }

}
