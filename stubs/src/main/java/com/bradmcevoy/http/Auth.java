// Stand-in for the WebDAV server library milton 1.x (com.bradmcevoy.http), which no served artifact holds
// (io.milton 2.x has other packages and another API). It carries only the members the repository code uses.
package com.bradmcevoy.http;

/**
 * The authorization of a request: the user and what the authentication returned for it.
 */
public class Auth {

    private final String user;

    private final Object tag;

    /**
     * @param user the user name
     * @param tag what the authentication returned for the user
     */
    public Auth( String user, Object tag ) {
        this.user = user;
        this.tag = tag;
    }

    /**
     * @return the user name
     */
    public String getUser() {
        return user;
    }

    /**
     * @return what the authentication returned for the user
     */
    public Object getTag() {
        return tag;
    }
}
