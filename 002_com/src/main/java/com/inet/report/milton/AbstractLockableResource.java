/*
 * Implements a lockable WebDAV resource for the Milton library by passing every lock, refresh,
 * unlock and current-lock request to the lock manager of the connector's resource factory, with
 * this object as the locked resource. The location and a unique id derived from its path are fixed
 * at construction and shared by all of these calls.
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
 * Abstract class which represents a lockable resource.
 */
public abstract class AbstractLockableResource implements LockableResource
{
    private final URI location;

    private final RepositoryResourceFactory resourceFactory;

    private final String uniqueId;

    /**
     * Create an instance.
     *
     * @param location the current location
     * @param connector the connector which provides the resource factory
     */
    AbstractLockableResource(URI location, RepositoryConnector connector)
    {
        // The cast requires that the connector's factory is a RepositoryResourceFactory; any other
        // factory type fails here with a ClassCastException.
        this.resourceFactory = (RepositoryResourceFactory) connector.getResourceFactory();
        this.location = location;
        // The id is the decimal string of the path's hash code, so two resources with equal paths
        // get the same id.
        this.uniqueId = String.valueOf( this.location.getPath().hashCode() );
    }

    @Override
    public LockResult lock( LockTimeout timeout, LockInfo lockInfo )
    {
        return resourceFactory.getLockManager().lock( timeout, lockInfo, this );
    }

    @Override
    public LockResult refreshLock( String token )
    {
        return resourceFactory.getLockManager().refresh( token, this );
    }

    @Override
    public void unlock( String tokenId )
    {
        resourceFactory.getLockManager().unlock( tokenId, this );
    }

    @Override
    public LockToken getCurrentLock()
    {
        return resourceFactory.getLockManager().getLockToken( this );
    }

    @Override
    public Object authenticate( String username, String password )
    {
        // Returns the user name as the authentication result without looking at the password.
        return username;
    }

    @Override
    public String checkRedirect( Request request )
    {
        // Null tells Milton that no redirect is needed.
        return null;
    }

    @Override
    public String getRealm()
    {
        return null;
    }

    @Override
    public String getUniqueId()
    {
        return uniqueId;
    }

    URI getLocation()
    {
        return location;
    }

}
