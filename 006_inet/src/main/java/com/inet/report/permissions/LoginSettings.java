package com.inet.report.permissions;

/**
 * Represents every related setting for login.
 */
public interface LoginSettings {



    /**
     * The constant names are lowercase, so their name() strings are lowercase too, and renaming
     * one changes those strings.
     */
    public enum LoginType {
        automatic, external, windows, pam, internal, ldap, master
    }

    /**
     * Returns the login type
     * 
     * @return the type for login
     */
    public LoginType getLoginType();

    /**
     * Returns url for additionally data like login url
     * 
     * @return url as string
     */
    public String getLoginURL();


    /**
     * Returns whether to trust all https
     *
     * @return true for trust all https connections, false otherwise
     */
    public boolean getTrustAllHttps();

    /**
     * Tell whether authentication is enabled
     * 
     * @return true if user authentication is enabled
     */
    public boolean isAuthenticationActivated();
}
