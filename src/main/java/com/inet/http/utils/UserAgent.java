package com.inet.http.utils;

import com.inet.lib.core.OS;

import javax.annotation.Nullable;

/**
 * Structure for OS and Browser
 */
public class UserAgent {

    /** OS client platfrom */
    public final OS      os;

    /** Browser application */
    public final Browser browser;

    /**
     * Create a instance
     *
     * @param agentStr the user agent string
     */
    public UserAgent(@Nullable String agentStr) {
        // Both parsers get the same string. parseBrowser returns Unknown for null.
        this.os = OS.parseOS(agentStr);
        this.browser = Browser.parseBrowser(agentStr);
    }
}
