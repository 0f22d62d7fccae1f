// Stand-in for the WebDAV server library milton 1.x (com.bradmcevoy.http), which no served artifact holds
// (io.milton 2.x has other packages and another API). It carries only the members the repository code uses.
package com.bradmcevoy.http;

import java.util.Date;

/**
 * A granted lock: its id, what was locked and for how long, from a start time.
 */
public class LockToken {

    public String tokenId;

    public LockInfo info;

    public LockTimeout timeout;

    private Date from = new Date();

    /**
     * An empty token whose fields the caller sets.
     */
    public LockToken() {
    }

    /**
     * @param tokenId the id
     * @param info what was locked
     * @param timeout the timeout
     */
    public LockToken( String tokenId, LockInfo info, LockTimeout timeout ) {
        this.tokenId = tokenId;
        this.info = info;
        this.timeout = timeout;
    }

    /**
     * Starts the timeout again from the given time.
     * @param from the new start
     */
    public void setFrom( Date from ) {
        this.from = from;
    }

    /**
     * @return the start of the timeout
     */
    public Date getFrom() {
        return from;
    }

    /**
     * @return true if the timeout has passed; a lock without timeout never expires
     */
    public boolean isExpired() {
        if( timeout == null || timeout.getSeconds() == null ) {
            return false;
        }
        return from.getTime() + timeout.getSeconds().longValue() * 1000 < System.currentTimeMillis();
    }
}
