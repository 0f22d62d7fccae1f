/*
 * Resolves milton request paths to repository resources. It keeps a RepositoryConnector for the
 * currently active repository and replaces it whenever RepositoryManager reports a different
 * active repository. Paths must start with the context path; the bare path '/' instead gets a
 * virtual root holding a 'repository' folder. The LockManager is only stored here and handed out.
 */
package com.inet.report.milton;

import com.bradmcevoy.http.Resource;
import com.bradmcevoy.http.ResourceFactory;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryManager;
import com.inet.report.repository.RepositoryServerPlugin;

/**
 * Provides report resource to the Milton engine. For the path "/" the factory returns a virtual
 * root folder which contains a folder under which the repository is mounted.
 *
 */
public class RepositoryResourceFactory implements ResourceFactory {

	private final String contextPath;

	private RepositoryConnector connector;

	private boolean connected;

	private LockManager lockManager;

	public RepositoryResourceFactory(String contextPath, LockManager lockManager) {
		this.contextPath = contextPath;
		this.lockManager = lockManager;
		connected = initConnector();
	}

	/**
	 * Without a RepositoryManager the previous connector, if any, is kept; the factory counts as
	 * connected only when it has both a context path and a connector.
	 */
	private boolean initConnector() {
		RepositoryManager rm = RepositoryManager.getInstance();
		if (rm != null) {
			Repository repos = rm.getActiveRepository();
			connector = new RepositoryConnector(repos, this);
		}
		return contextPath != null && connector != null;
	}

	/**
	 * Corresponds to URLs with the following schemes
	 *
	 * <pre>
	 *         http://127.0.0.1/repo/ -> root
	 *         http://127.0.0.1/repo/repository/ -> repository root
	 *         http://127.0.0.1/repo/repository/my_report.rpt
	 *         http://127.0.0.1/repo/repository/folder1/my_sub_report.rpt
	 * </pre>
	 */
	@Override
	public Resource getResource(String host, String path) {
		// The repositories are compared by identity, so any different active Repository object
		// triggers a rebuild.
		if (connector == null || connector.getRepository() != RepositoryManager.getInstance().getActiveRepository()) {
			connected = initConnector();
		}
		if (!connected) {
			RepositoryServerPlugin.LOGGER.error("get resource failed: context path null");
			return null;
		}
		// Any other path outside the context path is logged and refused with null.
		if (!path.startsWith(contextPath)) {
			if ("/".equals(path)) {
				return new FolderResource(new VirtualFolder2("/", new VirtualFolder2("repository", null, connector), connector), connector);
			}
			RepositoryServerPlugin.LOGGER.error("get resource failed: '" + path + "' outside of the repository '" + contextPath + '\'');
			return null;
		}
		try {
			// With a context path of '/repo/repository', the path '/repo/repository/folder1/x.rpt'
			// hands '/folder1/x.rpt' to the connector.
			String relPath = path.substring(contextPath.length());
			Resource res = connector.findResource(relPath.toString());
			if (res == null && RepositoryServerPlugin.LOGGER.isDebug()) {
				RepositoryServerPlugin.LOGGER.debug("get resource failed: '" + relPath + '\'');
			}
			return res;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	public String getSupportedLevels() {
		// These are WebDAV compliance classes 1 and 2; class 2 adds locking.
		return "1,2";
	}

	LockManager getLockManager() {
		return lockManager;
	}

	public String getContextPath() {
		return contextPath;
	}
}
