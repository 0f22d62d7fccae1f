/*
 * Serves as a base for Milton resources that hand every lock, refresh, unlock and current-lock
 * query to the host of the resource factory. Each call passes this resource itself, so the host
 * keys its locks on it.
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
 * An abstract class which implements access to resources with locking support.
 */
public abstract class RepositoryResource implements LockableResource  {

	/*
	 * URI to resource, will not change when resource moved
	 */
	private final URI uri;
	
	private final RepositoryResourceFactory resourceManager;
	private final String uniqueKey;

	RepositoryResource(URI uri, PathResolver provider) {
		// The cast needs the resolver's factory to be a RepositoryResourceFactory; any other
		// factory fails here with a ClassCastException.
		this.resourceManager = (RepositoryResourceFactory)provider.getResourceFactory();
		this.uri = uri;
		// The id is the decimal string of the path's hashCode, so resources with equal paths share
		// one id. Because uri never changes, the id stays the same after a move.
		this.uniqueKey = String.valueOf(uri.getPath().hashCode());
	}

	public LockResult lock(LockTimeout timeout, LockInfo lockInfo) {
		return resourceManager.getHost().lock(timeout, lockInfo, this);
	}

	public LockResult refreshLock(String token) {
		return resourceManager.getHost().refreshLock(token, this);
	}

	public void unlock(String tokenId) {
		resourceManager.getHost().unlock(tokenId, this);
	}

	public LockToken getCurrentLock() {
		return resourceManager.getHost().getCurrentLock(this);
	}

	public Object authenticate(String user, String password) {
		return user;
	}

	public String checkRedirect(Request request) {
		return null;
	}

	public String getRealm() {
		return null;
	}

	public String getUniqueId() {
		return uniqueKey;
	}

	URI getUri() {
		return uri;
	}
	
}
