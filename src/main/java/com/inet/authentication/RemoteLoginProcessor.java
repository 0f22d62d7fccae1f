package com.inet.authentication;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A login processor whose login data come from the client of a request, for example the user name and password of an
 * Authorization header. If the data are missing or wrong, the processor asks the client for them, for example with a
 * status 401 and a WWW-Authenticate challenge.
 */
public abstract class RemoteLoginProcessor extends LoginProcessor
{
    /**
     * Create a login processor.
     *
     * @param description the description of the authentication that created this processor
     */
    protected RemoteLoginProcessor( AuthenticationDescription description )
    {
        super( description );
    }

    /**
     * Ask the client for login data, for example with a status 401 and a WWW-Authenticate challenge. A previous login of
     * this processor is dropped.
     *
     * @param request the request that needs a login
     * @param response the response to the client
     */
    public abstract void requestLoginData( HttpServletRequest request, HttpServletResponse response );

    /**
     * Take the login data that the client sent with the request and log in with them.
     *
     * @param request the request with the login data
     * @param response the response, used if the client must be asked again
     * @return false if the client was asked again for login data and the response is answered; true else, also if the
     *         request holds no login data; whether a user is logged in tells {@link #getLoginID()}
     */
    public abstract boolean transferClientLoginData( HttpServletRequest request, HttpServletResponse response );

    /**
     * @return true, if the user logged in with the master password instead of his own
     */
    public boolean isMasterPassword()
    {
        return false;
    }
}
