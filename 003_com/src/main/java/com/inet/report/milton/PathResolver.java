package com.inet.report.milton;

import com.bradmcevoy.http.Resource;
import com.bradmcevoy.http.ResourceFactory;
import com.inet.report.BaseUtils;
import com.inet.report.permissions.AccessDeniedException;
import com.inet.report.repository.Folder;
import com.inet.report.repository.PathUtils;
import com.inet.report.repository.Repository;
import com.inet.report.repository.Resource2;

/**
 * Resolves in Milton used URI paths to repository resources.
 */
class PathResolver {

    /**
     * The repository in which paths are resolved.
     */
    private Repository repository;

    private ResourceFactory resourceFactory;

    /**
     * The content type of report resources.
     */
    static final String CONTENT_TYPE = "application/crystalclear";

    /**
     * Create the resolver for the path to resources. 
     * @param repository the active repository. Not <code>null</code>
     * @param resourceFactory the {@link ResourceFactory} to be associated. Not <code>null</code>
     */
    PathResolver(Repository repository, ResourceFactory resourceFactory) {
        this.repository = repository;
        this.resourceFactory = resourceFactory;
    }

    /**
     * Resolves a path relative to the root folder of the repository to a folder or report resource.
     * 
     * @param path the path relative to the root folder
     * @return the resource or <code>null</code> if no resource could be found or access is not permitted
     */
    Resource findResource(String path) {
        // A leading slash is dropped so the first split part is not always empty; for "/a/b" the
        // parts are "a" and "b".
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        Folder current = repository.getRootFolder();
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            // Empty parts come from doubled or trailing slashes and are skipped; an empty path
            // resolves to the root folder.
            if (part.length() == 0) {
                continue;
            }
            // Only the last part may name a report; every earlier part must be a folder.
            if (i == parts.length - 1) {
                // last part of path: a folder or else a report
                Folder folder = null;
                try {
                    // A folder is tried first, so a folder and a report with the same name resolve
                    // to the folder.
                    folder = current.createFolder(part);
                } catch (AccessDeniedException e) {
                    // ignore it
                }
                if (folder != null && folder.exists()) {
                    return new RepositoryFolderResource(folder, this);
                }
                Resource2 resource = null;
                try {
                    resource = current.findResource(part);
                } catch (AccessDeniedException e) {
                    // ignore it
                }
                if (resource != null && resource.exists()) {
                    return new ReportResource(resource, this);
                } else {
                    return null; // resource not found
                }
            } else {
                // Unlike the last part, an AccessDeniedException here is not caught and leaves
                // this method.
                current = current.createFolder(part);
            }
            if (current == null) {
                return null;
            }
        }
        // Reached when the path has no parts or its last part is empty, as with a trailing slash;
        // the result is then the folder so far.
        if (current != null) {
            return new RepositoryFolderResource(current, this);
        } else {
            return null;
        }
    }

    /**
     * @return the {@link #repository}
     */
    Repository getRepository() {
        return repository;
    }

    /**
     * Find a {@link Folder} based on a path.
     * 
     * @param folderPath path as used {@link #findResource(String)}
     * @return the folder, <code>null</code> if no such resource exists or creation had exceptions
     * @see #findResource(String)
     */
    Folder getFolder(String folderPath) {
        if (BaseUtils.isParanoid()) {
            BaseUtils.paranoid("RepositoryConnector.getFolder folderPath: " + folderPath);
        }
        // Splits with the same flag as other repository paths; empty or blank entries are skipped
        // below.
        String[] parts = PathUtils.splitPath(folderPath, true);
        Folder current = getRepository().getRootFolder();
        String part = null; // remember the folder name for the error code
        try {
            for (int i = 0; i < parts.length; i++) {
                part = parts[i].trim();
                // The trimmed name only decides whether the entry is blank; the folder is looked
                // up with the untrimmed name.
                if (part.length() != 0 && current != null) { // skip empty path entries
                    current = current
                            .createFolder(parts[i]); // the untrimmed name is used here
                }
            }
            return current;
        } catch (IllegalArgumentException e) {
            if (part == null) {
                if (BaseUtils.isParanoid()) {
                    BaseUtils.paranoid("subfolder can not be created: name is null");
                }
            } else {
                if (BaseUtils.isParanoid()) {
                    BaseUtils.paranoid("subfolder with the name " + part + " can not be created");
                }
            }
            return null;
        }
    }

    /**
     * @return the associated resourceFactory.
     */
    ResourceFactory getResourceFactory() {
        return resourceFactory;
    }

}
