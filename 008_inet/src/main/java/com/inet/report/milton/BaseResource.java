/*
 * Shared base for WebDAV resources that map a repository URI to a local file. The constructor
 * takes the file and an id from the URI, and the lock manager from the context's resource factory.
 * The four lock operations pass this resource to that manager, which keys locks by the file.
 */
package com.inet.report.milton;

import com.bradmcevoy.http.LockInfo;
import com.bradmcevoy.http.LockResult;
import com.bradmcevoy.http.LockTimeout;
import com.bradmcevoy.http.LockToken;
import com.bradmcevoy.http.LockableResource;
import com.bradmcevoy.http.Request;

import java.io.File;
import java.net.URI;

/**
 * Base Milton Class for the HDFolder and the HDFile
 */
public abstract class BaseResource implements LockableResource {

    private final File file;

    private final ReportResourceFactory connector;

    private final String uniqueId;

    /**
     * The context's resource factory must be a ReportResourceFactory or the cast throws. The
     * unique id is the decimal string of the URI path's hashCode.
     */
    BaseResource(URI uri, RepositoryContext context) {
        this.connector = (ReportResourceFactory)context.getResourceFactory();
        this.file = new File(uri);
        this.uniqueId = String.valueOf(uri.getPath().hashCode());
    }

    @Override
    public LockResult lock(LockTimeout timeout, LockInfo lockInfo) {
        return connector.getLockManager().createLock(timeout, lockInfo, this);
    }

    @Override
    public LockResult refreshLock(String token) {
        return connector.getLockManager().refreshLock(token, this);
    }

    @Override
    public void unlock(String tokenId) {
        connector.getLockManager().unlock(tokenId, this);
    }

    @Override
    public LockToken getCurrentLock() {
        return connector.getLockManager().getLockToken(this);
    }

    @Override
    public Object authenticate(String user, String password) {
        // The user name itself serves as the authentication object; the password is not read.
        return user;
    }

    @Override
    public String checkRedirect(Request request) {
        return null;
    }

    @Override
    public String getRealm() {
        return null;
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    File getFile() {
        return file;
    }
}
