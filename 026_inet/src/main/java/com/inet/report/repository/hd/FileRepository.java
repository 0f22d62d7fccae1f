/*
 * Serves a report repository kept in a directory on the local file system. The constructor only
 * validates the directory URI. The root folder object is built, and the directory created if
 * absent, by ensureInitialized, which getRoot runs on each call. getFolder and getResource filter
 * the lookups of the base class so that folders lying on the path above the root are not returned.
 * isScopeOverlapping is a static, null-checked entry to the scope test in Utils.
 */
package com.inet.report.repository.hd;

import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.report.repository.Utils;
import com.inet.report.repository.abstracts.AbstractFolder;
import com.inet.report.repository.abstracts.AbstractRepository;
import com.inet.report.repository.i18n.Messages;

import java.io.File;
import java.net.URI;

public class FileRepository extends AbstractRepository
{

    private AbstractFolder rootFolder;

    private final URI location;

    public FileRepository( URI uri )
    {
        location = uri;
        if (uri == null) {
            throw new NullPointerException( Messages.getMsg( "error.NPE.repo.null" ) );
        }
        // java.io.File accepts only absolute, hierarchical file-scheme URIs and throws
        // IllegalArgumentException for others. The directory need not exist yet, but it must not
        // be a regular file, and its parent, when there is one, must be a directory.
        File homeFolder = new File( uri );
        if (homeFolder.isFile()) {
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.repo.notdir" ) );
        }
        final File parentHomeFolder = homeFolder.getParentFile();
        if (parentHomeFolder != null && !parentHomeFolder.isDirectory()) {
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.repo.noparent" ) );
        }
        if (homeFolder.getPath().indexOf( "|" ) != -1) {
            throw new IllegalArgumentException(
                Messages.getMsg( "error.IAE.repo.notallowed.char", "|" ) );
        }
    }

    @Override
    protected synchronized void ensureInitialized()
    {
        // The root is rebuilt on first use and also whenever its directory has disappeared. mkdir
        // creates only the last path element and relies on the parent check made in the
        // constructor.
        if (rootFolder == null || !rootFolder.exists()) {
            rootFolder = new FileFolder( null, this ).createFolder( location );
            if (!rootFolder.exists()) {
                File file = new File( location );
                file.mkdir();
            }
        }
    }

    @Override
    public URI getLocation()
    {
        return location;
    }

    @Override
    public CCFolder getRoot()
    {
        ensureInitialized();
        return rootFolder;
    }

    @Override
    public CCFolder getFolder( String fullURIPath )
    {
        CCFolder folder = super.getFolder( fullURIPath );
        // Example: with root file:/data/repo/, a lookup of file:/data/ relativizes to the
        // unchanged path /data/. That path is a shorter prefix of /data/repo/, so the folder is
        // hidden. file:/data/repo/sub/ yields sub/ and the root itself yields an empty path, and
        // both are kept. Folders without a parent are returned unchanged.
        if (folder != null && folder.getParent() != null) {
            // hide folders that lie above the repository root
            String scope = rootFolder.getLocation().relativize( folder.getLocation() ).normalize().getPath();
            String root = rootFolder.getLocation().normalize().getPath();
            if (scope.length() > 0 && root.startsWith( scope ) && root.length() > scope.length()) {
                folder = null;
            }
        }
        return folder;
    }

    @Override
    public CCResource getResource( String fullURIPath )
    {
        CCResource resource = super.getResource( fullURIPath );
        if (resource != null) {
            // A resource is hidden by the same prefix test, applied to its parent folder.
            CCFolder folder = super.getFolder( resource.getParent().getRelativePath() );
            if (folder != null) {
                String scope = rootFolder.getLocation().relativize( folder.getLocation() ).normalize().getPath();
                String root = rootFolder.getLocation().normalize().getPath();
                if (scope.length() > 0 && root.startsWith( scope ) && root.length() > scope.length()) {
                    resource = null;
                }
            }
        }
        return resource;
    }

    public static boolean isScopeOverlapping( URI scope, URI root )
    {
        if (scope == null) {
            RepositoryServerPlugin.LOGGER.error( Messages.getMsg( "error.cclog.repo.scope.urinull" ) );
            return false;
        }
        if (root == null) {
            RepositoryServerPlugin.LOGGER.error( Messages.getMsg( "error.cclog.repo.scope.rootnull" ) );
            return false;
        }
        // Both URIs must be non-null; a null one is logged and answered with false. Otherwise the
        // root path is passed first and the scope path second.
        if ( Utils.isScopesOverlapping( root.getPath(), scope.getPath() ) ) {
            return true;
        }
        return false;
    }

}
