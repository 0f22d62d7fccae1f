/*
 * Common base for repository resources served through the Milton WebDAV library. Each locking call
 * is handed to the lock manager of the resource factory taken from the connector, with this
 * resource passed as the target.
 */
package com.inet.report.milton;

import com.bradmcevoy.http.LockInfo;
import com.bradmcevoy.http.LockResult;
import com.bradmcevoy.http.LockTimeout;
import com.bradmcevoy.http.LockToken;
import com.bradmcevoy.http.LockableResource;
import com.bradmcevoy.http.Request;

import java.net.URI;

public abstract class ResourceBase implements LockableResource {

    private final URI uri;
    private final RepositoryResourceFactory lockManager;
    private final String uniqueId;

    ResourceBase(URI uri, RepositoryConnector resourceFactory) {
        // The connector's resource factory must be a RepositoryResourceFactory, or this cast
        // throws ClassCastException.
        this.lockManager = (RepositoryResourceFactory) resourceFactory.getResourceFactory();
        this.uri = uri;
        // The id is the hash of the URI path written as decimal text, so two instances for the
        // same path report the same id.
        uniqueId = String.valueOf(uri.getPath().hashCode());
    }

    @Override
    public String checkRedirect(Request arg0) {
        return null;
    }

    @Override
    public String getRealm() {
        return null;
    }

    @Override
    public Object authenticate(String user, String password) {
        return user;
    }

    @Override
    public LockResult lock(LockTimeout timeout, LockInfo lockInfo) {
        return lockManager.getLockManager().lock(timeout, lockInfo, this);
    }

    @Override
    public LockResult refreshLock(String token) {
        return lockManager.getLockManager().refresh(token, this);
    }

    @Override
    public void unlock(String tokenId) {
        lockManager.getLockManager().unlock(tokenId, this);
    }

    @Override
    public LockToken getCurrentLock() {
        return lockManager.getLockManager().getLockToken(this);
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    URI getUri() {
        return uri;
    }
}
