/*
 * Resolves WebDAV paths against a file-based repository. getResource looks the path up on disk
 * below the repository directory. An existing file becomes a ReportResource, and a missing path
 * that passes the report filter yields null. Anything else is treated as a folder: its parent
 * chain is obtained through createFolder from the repository root, and a FileFolder is created for
 * it. getFolder walks a folder id segment by segment from the root, creating each folder through
 * createFolder.
 */
package com.inet.report.milton;

import com.bradmcevoy.http.FolderResource;
import com.bradmcevoy.http.Resource;
import com.bradmcevoy.http.ResourceFactory;
import com.inet.report.BaseUtils;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.repository.AbstractRepositoryItem;
import com.inet.report.repository.PathUtils;
import com.inet.report.repository.ReportItem;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryFolder;
import com.inet.report.repository.RepositoryListener;
import com.inet.report.repository.file.FileFolder;
import com.inet.report.repository.file.FileRepository;
import com.inet.report.repository.file.PermissionContext;

import java.io.File;
import java.net.URI;
import java.util.regex.Pattern;

public class HDRepositoryConnector extends RepositoryContext {

    HDRepositoryConnector(FileRepository repository, ResourceFactory resourceFactory) {
        super(repository, resourceFactory);
    }

    @Override
    Resource getResource(String path) {
        // first we try to find a resource with the given path in the
        // repository
        URI repositoryUri = getRepository().getUri();
        File localFile = new File(new File(repositoryUri), path);

        if (localFile.isFile()) {
            try {
                // A PermissionDeniedException turns into a null result, the same as a missing
                // resource.
                ReportItem resource = getRepository().getItem(path);
                return wrapFile(resource);
            } catch (PermissionDeniedException pde) {
                return null;
            }
        }

        // A path that does not exist but is accepted by the report filter names a missing report,
        // so it is not turned into a folder.
        if (!localFile.exists() && AbstractRepositoryItem.reportFilter.accept(localFile)) {
            return null;
        }

        URI uri = localFile.toURI();
        Repository repository = getRepository();
        PermissionContext tracker = repository.getTracker();
        RepositoryFolder root = repository.getRoot();
        // Segments are split on either slash or backslash, and all but the last are passed to
        // createFolder. For "a/b/c" the loop visits a and b, so root ends at the folder for b, the
        // parent of the new folder.
        String[] names = Pattern.compile("[/\\\\]").split(path);
        for (int i = 0; i < names.length - 1; i++) {
            if (root != null) {
                root = root.createFolder(names[i]);
            }
        }
        RepositoryListener listener = repository instanceof RepositoryListener
            ? (RepositoryListener)repository
            : null;
        FileFolder newFolder = FileFolder.create(uri, (FileFolder)root, tracker, listener);
        if (!newFolder.isHidden()) {
            return null;
        }

        return wrapFolder(newFolder);
    }

    /**
     * Wraps the given report into a ReportResource.
     */
    private ReportResource wrapFile(ReportItem report) {
        return new ReportResource(report, this);
    }

    /**
     * Wraps the given folder into a RepositoryFolderResource.
     */
    private FolderResource wrapFolder(FileFolder newFolder) {
        return new RepositoryFolderResource(newFolder, this);
    }

    @Override
    RepositoryFolder getFolder(String id) {
        if (BaseUtils.isInfo()) {
            BaseUtils.info("HDRepositoryConnector.getFolder folderPath: " + id);
        }

        // Segments that are empty after trimming are skipped; createFolder is then called with the
        // untrimmed segment.
        String paths[] = PathUtils.splitPath(id, true);
        RepositoryFolder subFolder = getRepository().getRoot(); // start at the Repository root
        String subFolderName = null;

        try {

            for (int i = 0; i < paths.length; i++) {

                subFolderName = paths[i].trim();

                if (subFolderName.length() != 0) {
                    subFolder = subFolder.createFolder(paths[i]);
                }
            }

            return subFolder;

        } catch (IllegalArgumentException e2) {
            if (subFolderName == null) {
                BaseUtils.error("subfolder can not be created: name is null");
            } else {
                BaseUtils.error("subfolder with the name " + subFolderName + " can not be created");
            }
        }

        return null;
    }
}
