/*
 * Supplies the shared WebDAV behaviour for folder resources, chiefly locking: lock, refresh,
 * unlock and current-lock each pass this resource to the lock manager of the server taken from the
 * repository context at construction. The unique id is the decimal hash code of the URI path, so
 * two resources built for the same path report the same id.
 */
package com.inet.report.milton;

import com.bradmcevoy.http.LockInfo;
import com.bradmcevoy.http.LockResult;
import com.bradmcevoy.http.LockTimeout;
import com.bradmcevoy.http.LockToken;
import com.bradmcevoy.http.LockableResource;
import com.bradmcevoy.http.Request;

import java.net.URI;

/**
 * Base resource implements only the locking.
 *
 */
public abstract class BaseFolderResource implements LockableResource {

    private final URI uri;
    private final ServerInfo lockingHost;
    private final String pathHash;

    BaseFolderResource( URI uri, RepositoryContext context ) {
        super();
        // The cast requires the context's server to be a ServerInfo; any other type makes
        // construction fail with a ClassCastException.
        this.lockingHost = (ServerInfo)context.getServer();
        this.uri = uri;
        // Example: a path of "/" hashes to 47, giving the id "47".
        this.pathHash = String.valueOf( uri.getPath().hashCode() );
    }

    @Override
    public LockResult lock( LockTimeout timeout, LockInfo lockInfo ) {
        return lockingHost.getLockManager().lock( timeout, lockInfo, this );
    }

    @Override
    public LockResult refreshLock( String token ) {
        return lockingHost.getLockManager().refresh( token, this );
    }

    @Override
    public void unlock( String tokenId ) {
        lockingHost.getLockManager().unlock( tokenId, this );
    }

    @Override
    public LockToken getCurrentLock() {
        return lockingHost.getLockManager().getCurrentToken( this );
    }

    @Override
    public Object authenticate( String user, String password ) {
        return user;
    }

    @Override
    public String checkRedirect( Request request ) {
        return null; // means no redirect
    }

    @Override
    public String getRealm() {
        // No realm name is supplied; null is returned for every resource.
        return null;
    }

    @Override
    public String getUniqueId() {
        return pathHash;
    }

    /**
     * @return the uri
     */
    URI getUri() {
        return uri;
    }
}
