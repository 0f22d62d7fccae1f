/*
 * Milton resource factory that maps request paths under a context path onto the active repository.
 * initialize picks the connector for the registry's active location. getResource repeats it
 * whenever the connector is null or its repository no longer matches the active location, then
 * delegates the part of the path behind the context path to the connector.
 */
package com.inet.report.milton;

import com.bradmcevoy.http.Resource;
import com.bradmcevoy.http.ResourceFactory;
import com.inet.report.BaseUtils;
import com.inet.report.repository.CcRepositoryRegistry;
import com.inet.report.repository.Repository;
import com.inet.report.repository.file.FileRepository;

/**
 * Milton resource factory that provides the resources of the active repository.
 */
public class ReportResourceFactory implements ResourceFactory {

    private final String contextPath;

    private RepositoryContext connector;

    private boolean valid;

    private LockManager lockManager;

    public ReportResourceFactory(String contextPath, LockManager lockManager) {
        this.contextPath = contextPath;
        this.lockManager = lockManager;
        this.valid = initialize();
    }

    private boolean initialize() {
        CcRepositoryRegistry registry = CcRepositoryRegistry.getInstance();
        if (registry != null) {
            Repository repo = registry.getActiveLocation();
            if (repo != null) {
                if (repo instanceof FileRepository) {
                    connector = new HDRepositoryConnector((FileRepository)repo, this);
                } else {
                    connector = null;
                    BaseUtils.error("Only HDRepository is implemented");
                }
            } else {
                connector = new RepositoryContext(null, this);
            }
        }
        // The factory is usable only with a context path and a connector; an active location that
        // is not a FileRepository leaves the connector null.
        return contextPath != null && connector != null;
    }

    /**
     * Returns the resource which can be a folder or a report file
     */
    @Override
    public Resource getResource(String host, String path) {
        if (connector == null || connector.getRepository() != CcRepositoryRegistry.getInstance().getActiveLocation()) {
            valid = initialize();
        }
        if (!valid) {
            BaseUtils.error("get resource failed: context path null");
            return null;
        }

        // Paths outside the context path yield null, except the server root "/", which is served
        // as a virtual folder "/" holding one virtual child "repository".
        if (!path.startsWith(contextPath)) {
            if ("/".equals(path)) {
                return new RepositoryFolderResource(new VirtualFolder("/", new VirtualFolder("repository", null, connector),
                                                                      connector),
                        connector);
            }
            return null;
        }

        // With a context path of "/dav/", the path "/dav/a/b.rpt" is passed on as "a/b.rpt".
        String resPath = path.substring(contextPath.length());

        return connector.getResource(resPath.toString());
    }

    @Override
    public String getSupportedLevels() {
        // WebDAV compliance classes 1 and 2; class 2 announces locking support.
        return "1,2";
    }

    LockManager getLockManager() {
        return lockManager;
    }

    public String getContextPath() {
        return contextPath;
    }

}
