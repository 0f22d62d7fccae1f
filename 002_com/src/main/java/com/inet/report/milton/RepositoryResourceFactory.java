/*
 * Maps request URLs to WebDAV resources in the repository that is currently active. The
 * RepositoryConnector is built at construction and rebuilt whenever the active repository changes,
 * and connected records whether both a context path and a connector exist. URLs under the context
 * path have that prefix stripped and are resolved by the connector; the bare "/" gets a synthetic
 * root folder, and any other URL yields null. The LockManager is only stored and handed out.
 */
package com.inet.report.milton;

import com.bradmcevoy.http.Resource;
import com.bradmcevoy.http.ResourceFactory;
import com.inet.report.BaseUtils;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryManager;

public class RepositoryResourceFactory implements ResourceFactory {

    private final String contextPath;

    private RepositoryConnector connector;

    private boolean connected;

    private LockManager lockManager;

    public RepositoryResourceFactory( String contextPath, LockManager lockManager ) {
        this.contextPath = contextPath;
        this.lockManager = lockManager;
        this.connected = initRepository();
    }

    private boolean initRepository() {
        RepositoryManager repositoryManager = RepositoryManager.getInstance();
        if( repositoryManager != null ) {
            Repository repo = repositoryManager.getActiveRepository();
            this.connector = new RepositoryConnector( repo, this );
        }
        return contextPath != null && connector != null;
    }

    /** {@inheritDoc} */
    @Override
    public Resource getResource( String host, String url ) {
        // Repositories are compared by identity, so switching the active repository rebuilds the
        // connector before any lookup.
        if( connector == null || connector.getRepository() != RepositoryManager.getInstance().getActiveRepository() ) {
            // repository changed
            connected = initRepository();
        }
        if( !connected ) {
            BaseUtils.error( "get resource failed: context path null" );
            return null;
        }
        // For contextPath "/dav/repository", the URL "/dav/repository/a/b.rpt" becomes "/a/b.rpt",
        // and findResource then drops the leading slash.
        if( !url.startsWith( contextPath ) ) {
            if( "/".equals( url ) ) {
                // generate a "fake" resource for the root
                return new RepositoryFolderResource( new RepositoryFolder( "/", new RepositoryFolder( "repository", null, connector ), connector ), connector );
            }
            BaseUtils.error( "get resource failed: '" + url + "' outside of the repository '" + contextPath + "\'" );
            return null;
        }
        try {
            StringBuilder in = new StringBuilder();
            in.append( url.substring( contextPath.length() ) );
            Resource resource = connector.findResource( in.toString() );
            if( resource == null ) {
                if( BaseUtils.isParanoid() ) {
                    BaseUtils.paranoid( "get resource failed: '" + in.toString() + "\'" );
                }
            }
            return resource;
        } catch( IllegalArgumentException e ) {
            return null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getSupportedLevels() {
        // Advertises WebDAV compliance classes 1 and 2; class 2 is the one that covers locking.
        return "1,2";
    }

    LockManager getLockManager () {
        return lockManager;
    }
    
    public String getContextPath() {
        return contextPath;
    }
}
