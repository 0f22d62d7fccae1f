package com.inet.report.permissions;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This extension of the WebUserInfo Interface will be used for remote logins into servlets and JSPs. It provides
 * additional methods to retrieve login data from a web client into a servlet.
 */
public interface RemoteWebUserInfo extends WebUserInfo {
    /**
     * Check for the needed login data to logon a user to an external login server. If the data is not available a
     * client login or form login page will be called to provide these information. Or it's a logout request.
     * 
     * @param request
     *            the http servlet request that was sent from the client
     * @param response
     *            the http servlet response that is sent to the client side
     * @param parameters
     *            the servlet config parameters
     * @param handler
     *            the handler for request errors
     */
    void requestLoginData(HttpServletRequest request, HttpServletResponse response, Properties parameters, RequestErrorHandler handler);

    /**
     * Transfers the logon data from the client side web login page to the server side user session.
     * 
     * @param request
     *            the http servlet request that was sent from the client
     * @param response
     *            the http servlet response that is sent to the client side
     * @return <code>true</code> if the data was transferred.
     */
    boolean transferClientLoginData(HttpServletRequest request, HttpServletResponse response);

    /**
     * Transfers the logon data from the server side web login page to the server side user session.
     * 
     * @param request
     *            the http servlet request that was sent from the client
     * @param response
     *            the http servlet response that is sent to the client side
     * @return <code>true</code> if the data was transferred.
     */
    boolean transferFormularLoginData(HttpServletRequest request, HttpServletResponse response);
    
    /**
     * forces a login delay on this session. 
     * This method should be used after login to make the user aware that he has to wait for his reports
     * @param loginDelay if set to <code>false</code> the login delay will disabled, otherwise it will be enabled
     */
    void setLoginDelay(boolean loginDelay);

    /**
     * Whether the user has logged in with the master password of the server. Such a login is accepted even if the
     * login server did not confirm it. Logins without a master password return <code>false</code>.
     * @return <code>true</code> if the login was done with the master password
     */
    default boolean isMasterPassword() {
        return false;
    }

    /**
     * Time to wait until the next login try
     */
    public static final int LOGIN_DELAY = 1000;
}
