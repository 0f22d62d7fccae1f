package com.inet.report.milton;

import com.bradmcevoy.http.Resource;
import com.bradmcevoy.http.ResourceFactory;
import com.inet.report.BaseUtils;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryManager;

/**
 * The {@link RepositoryResourceFactory} resolves the resources of the active repository below a context path.
 * <p>
 * The context is initialized again if the active repository changes.
 */
public class RepositoryResourceFactory implements ResourceFactory {

    private final String contextPath;

    private PathResolver resolver;

    private boolean contextValid;

    private LockManager host;

    /**
     * @param contextPath the servlet container context path for the access
     * @param host used for the lock management
     */
    public RepositoryResourceFactory(String contextPath, LockManager host) {
        this.contextPath = contextPath;
        this.host = host;
        // The context is built once here and again in getResource whenever the active repository
        // changes.
        contextValid = initContext();
    }

    private boolean initContext() {
        final RepositoryManager repositoryManager = RepositoryManager.getInstance();
        if (repositoryManager != null) {
            final Repository activeRepository = repositoryManager.getActive();
            this.resolver = new PathResolver(activeRepository, this);
        }
        // Stays false while the context path is null, so every lookup fails until then.
        return contextPath != null && resolver != null;
    }

    /**
     * Returns the resource if one exists at the given context.
     * <p>
     * @param host ignored
     * @param path the full path as used in the URI
     * @return null if the path is invalid or unknown. Returns the resource else
     */
    public Resource getResource(final String host, final String path) {
        // Compares by identity, so a new repository instance rebuilds the resolver even if it is
        // equal to the old one.
        if (resolver == null || resolver.getRepository() != RepositoryManager.getInstance().getActive()) {
            // if the active repository is deleted or changed
            contextValid = initContext();
        }
        if (!contextValid) {
            // contextPath must not be null
            BaseUtils.error("get resource failed: context path null");
            return null;
        }
        if (!path.startsWith(contextPath)) {
            // Only the bare root is served outside the context path, as a virtual folder whose
            // single child is "repository".
            if ("/".equals(path)) {
                // the root: a virtual folder that contains the repository folder
                return new RepositoryFolderResource(new VirtualFolder("/", new VirtualFolder("repository", null, resolver), resolver), resolver);
            }
            BaseUtils.error("get resource failed: '" + path + "' outside of the repository '" + contextPath + '\'');
            return null;
        }
        // The rest after the context path is passed on; for context "/dav" and path "/dav/a/b" it
        // is "/a/b".
        String relativePath = path.substring(contextPath.length());
        Resource resource = resolver.findResource(relativePath);
        if (resource == null) {
            if (BaseUtils.isParanoid()) {
                BaseUtils.paranoid("get resource failed: '" + relativePath + '\'');
            }
        }
        return resource;
    }

    /**
     * @return the supported DAV compliance classes
     */
    public String getSupportedLevels() {
        // Class 2 is announced because locking is handled through the LockManager host.
        return "1,2";
    }

    /**
     * @return the host
     */
    LockManager getHost() {
        return host;
    }

    /**
     * @return the contextPath
     */
    public String getContextPath() {
        return contextPath;
    }

}
