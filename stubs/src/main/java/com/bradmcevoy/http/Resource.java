// Stand-in for the WebDAV server library milton 1.x (com.bradmcevoy.http), which no served artifact holds
// (io.milton 2.x has other packages and another API). It carries only the members the repository code uses.
package com.bradmcevoy.http;

import java.util.Date;

/**
 * A WebDAV resource: a file or a collection that the server can address by a URL.
 */
public interface Resource {

    /**
     * @return an id that stays the same for the resource, or null
     */
    String getUniqueId();

    /**
     * @return the name of the resource, the last segment of its URL
     */
    String getName();

    /**
     * Checks the credentials of a user.
     * @param user the user name
     * @param password the password
     * @return an object that stands for the user, or null if the credentials are not valid
     */
    Object authenticate( String user, String password );

    /**
     * Tells whether the request may be carried out on this resource.
     * @param request the request
     * @param method the HTTP method of the request
     * @param auth the authorization of the request, or null
     * @return true if allowed
     */
    boolean authorise( Request request, Request.Method method, Auth auth );

    /**
     * @return the realm for the authentication, or null
     */
    String getRealm();

    /**
     * @return the last modification time, or null
     */
    Date getModifiedDate();

    /**
     * @param request the request
     * @return a URL to redirect the request to, or null for no redirect
     */
    String checkRedirect( Request request );
}
