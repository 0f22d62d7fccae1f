/*
 * Turns slash-separated paths below the repository root into milton resources and repository
 * folders by walking the folder tree from the root, one segment at a time. The Repository is fixed
 * at construction, and RepositoryResourceFactory builds a new connector when the active repository
 * changes. FolderResource and ReportFileResource receive this connector to reach the repository
 * and to resolve destination folders.
 */
package com.inet.report.milton;

import com.bradmcevoy.http.Resource;
import com.bradmcevoy.http.ResourceFactory;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.report.repository.Utils;

/**
 * Implementation class that ties the repository protocol neutral resources to the WebDAV
 * resources of milton
 * 
 */
public class RepositoryConnector {

    private Repository repository;

    private ResourceFactory resourceFactory;

    RepositoryConnector(Repository repository, ResourceFactory resourceFactory) {
        this.repository = repository;
        this.resourceFactory = resourceFactory;
    }

    /**
     * A leading slash is dropped and empty segments are skipped, so '' or '/' yields the root
     * folder. The last segment is tried first as a folder and then as a report, and access denial
     * there counts as not found; earlier segments must be folders, and a missing one gives null.
     * For 'folder1/my.rpt' the walk enters folder1 and returns a ReportFileResource if my.rpt is
     * an existing report there.
     */
    Resource findResource(String relative) {
        if (relative.startsWith("/")) {
            relative = relative.substring(1);
        }

        CCFolder folder = repository.getRoot();

        String[] names = relative.split("/");
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            if (name.length() == 0) {
                continue;
            }

            if (i == (names.length - 1)) {
                CCFolder f = null;
                try {
                    f = folder.getFolder(name);
                } catch (AccessDeniedException e) {
                    // ignore
                }
                if (f != null && f.exists()) {
                    return new FolderResource(f, this);
                }
                CCResource r = null;
                try {
                    r = folder.getResource(name);
                } catch (AccessDeniedException e) {
                    // ignore
                }
                if (r != null && r.exists()) {
                    return new ReportFileResource(r, this);
                }
                return null;
            }
            // An AccessDeniedException for an intermediate folder is not caught here and reaches
            // the caller.
            folder = folder.getFolder(name);
            if (folder == null) {
                return null;
            }
        }
        return folder != null ? new FolderResource(folder, this) : null;
    }

    Repository getRepository() {
        return repository;
    }

    /**
     * @param folderPath the path of the folder relative to the repository root
     * @return the folder, or null if it can not be resolved
     */
    CCFolder getFolder(String folderPath) {
        if (RepositoryServerPlugin.LOGGER.isDebug()) {
            RepositoryServerPlugin.LOGGER.debug("RepositoryConnector.getFolder folderPath: " + folderPath);
        }
        // Blank segments are detected by their trimmed form, but each lookup uses the segment
        // untrimmed.
        String[] names = Utils.getPathSegments(folderPath, true);
        CCFolder oSrcParentFolder = getRepository().getRoot();
        String name = null;
        try {
            for (int i = 0; i < names.length; i++) {
                name = names[i].trim();
                if (name.length() == 0) {
                    continue;
                }
                // A null folder at any step makes the result null.
                if (oSrcParentFolder == null) {
                    return null;
                }
                oSrcParentFolder = oSrcParentFolder.getFolder(names[i]);
            }
            return oSrcParentFolder;
        } catch (IllegalArgumentException ex) {
            if (name == null) {
                if (RepositoryServerPlugin.LOGGER.isDebug()) {
                    RepositoryServerPlugin.LOGGER.debug("subfolder can not be created: name is null");
                }
            } else {
                if (RepositoryServerPlugin.LOGGER.isDebug()) {
                    RepositoryServerPlugin.LOGGER.debug("subfolder with the name " + name + " can not be created");
                }
            }
        }
        return null;
    }

    ResourceFactory getResourceFactory() {
        return resourceFactory;
    }
}
