/*
 * Serves a repository whose content lives below one directory given as a URI. The constructor only
 * validates that URI. The root folder node is built lazily by ensureInitialized, which getRoot
 * calls, and the directory itself is created there when missing. Folder and resource lookups are
 * delegated to the base class, and any result whose normalized location does not lie under the
 * root location comes back as null.
 */
package com.inet.report.repository.filesystem;

import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.report.repository.Utils;
import com.inet.report.repository.abstracts.AbstractFolder;
import com.inet.report.repository.abstracts.AbstractRepository;

import java.io.File;
import java.net.URI;

/**
 * <p>
 * A repository implementation based on a simple file system.
 * </p>
 */
public class FileRepository extends AbstractRepository {

    private AbstractFolder rootFolder;

    private final URI baseUri;

    /**
     * Create a new repository
     *
     * @param uri URI of the repository folder
     */
    public FileRepository(URI uri) {
        baseUri = uri;

        if (uri == null) {
            throw new NullPointerException(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.NPE.repo.null"));
        }

        // new File(URI) throws IllegalArgumentException for a URI that is not an absolute file
        // URI, so only file locations get past this point.
        File data = new File(uri);
        if (data.isFile()) {
            throw new IllegalArgumentException(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.IAE.repo.notdir"));
        }

        // The repository directory may be missing, but its parent must already be a directory,
        // because ensureInitialized creates the directory with mkdir, which makes one level only.
        File s = data.getParentFile();
        if (s != null && !s.isDirectory()) {
            throw new IllegalArgumentException(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.IAE.repo.noparent"));
        }

        if (data.getPath().indexOf("|") != -1) {
            throw new IllegalArgumentException(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.IAE.repo.notallowed.char", "|"));
        }
    }

    /**
     * Creates the root folder if it is missing or does no longer exist.
     */
    @Override
    protected synchronized void ensureInitialized() {
        // Rebuilds the root node also when the directory has vanished since the last call, so a
        // deleted repository directory is recreated on the next access; synchronized stops
        // concurrent callers from building two roots.
        if (rootFolder == null || !rootFolder.exists()) {
            rootFolder = new FileNodeFactory(null, this).createFolder(baseUri);

            if (!rootFolder.exists()) {
                File file = new File(baseUri);
                file.mkdir();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URI getLocation() {
        return baseUri;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CCFolder getRoot() {
        ensureInitialized();
        return rootFolder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CCFolder getFolder(String path) {
        CCFolder folder = super.getFolder(path);
        // The root itself has no parent and is returned unchecked.
        if (folder != null && folder.getParent() != null) {
            // Example: with root file:/data/repo/, folder file:/data/repo/a/ relativizes to a/ and
            // is kept; for file:/data/other/ relativize cannot strip the root prefix and returns
            // the URI unchanged, which is absolute and so rejected, as is any result starting with
            // "..".
            URI relFolder = rootFolder.getLocation().normalize().relativize(folder.getLocation().normalize());
            String absParent = relFolder.getPath();
            String rootParent = rootFolder.getLocation().normalize().getPath();

            if (relFolder.isAbsolute() || absParent.startsWith("..") || (absParent.length() > 0 && rootParent.startsWith(absParent) && rootParent.length() > absParent.length())) {
                folder = null;
            }
        }
        return folder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CCResource getResource(String path) {
        CCResource resource = super.getResource(path);
        if (resource != null) {
            // The parent is looked up through the base class rather than this class's getFolder,
            // so the same location check is applied here to the resource's parent directory.
            CCFolder parent = super.getFolder(resource.getParent().getRelativePath());
            if (parent != null) {
                URI relParent = rootFolder.getLocation().normalize().relativize(parent.getLocation().normalize());
                String absParent = relParent.getPath();
                String rootParent = rootFolder.getLocation().normalize().getPath();

                if (relParent.isAbsolute() || absParent.startsWith("..") || (absParent.length() > 0 && rootParent.startsWith(absParent) && rootParent.length() > absParent.length())) {
                    resource = null;
                }
            }

        }
        return resource;
    }

    /**
     * Check if two repositories have a common path.
     *
     * @param newRepo the new repository to control
     * @param oldRepo the the old repository to control
     * @return true if the repositories are overlapping, else false
     */
    public static boolean scopesOverlap(URI newRepo, URI oldRepo) {
        if (newRepo == null) {
            RepositoryServerPlugin.LOGGER.error(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.cclog.repo.scope.urinull"));
            return false;
        }
        if (oldRepo == null) {
            RepositoryServerPlugin.LOGGER.error(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.cclog.repo.scope.rootnull"));
            return false;
        }
        // Delegates to Utils with the old path first; a null URI on either side is logged and
        // counted as not overlapping.
        if (Utils.isScopesOverlapping(oldRepo.getPath(), newRepo.getPath())) {
            return true;
        }
        return false;
    }
}
