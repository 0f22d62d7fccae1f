package com.inet.adhoc.server.cache.impl.repostore;

import com.inet.adhoc.server.cache.impl.PlaceholderFolder;
import com.inet.adhoc.server.cache.intf.FileSystem;
import com.inet.adhoc.server.cache.intf.Folder;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryDirectory;
import com.inet.report.repository.RepositoryManager;

import java.net.URI;

/**
 * Resolves a path in the repository as folder.
 * <p>
 * You can define a sub folder of the repository as work directory. Pass this path to the constructor.
 */
public class RepositoryFolderResolver implements FileSystem {

    private Folder cachedFolder;

    private URI cachedUri;

    private final String rootPath;

    /**
     * Default constructor.
     *
     * @param rootPath repository path.
     */
    public RepositoryFolderResolver( String rootPath ) {
        // A null root becomes "" and then "/". Backslashes become slashes and a trailing "/" is
        // ensured, so "a\\b" gives "a/b/".
        if( rootPath == null ) {
            rootPath = "";
        }
        // convert virtual root folder
        String rootPath2 = rootPath.replace( '\\', '/' ).trim();
        if( !rootPath2.endsWith( "/" ) ) {
            rootPath2 += "/";
        }
        this.rootPath = rootPath2;
    }

    @Override
    public Folder getRootFolder() {
        Folder folder;
        Repository repository = RepositoryManager.getInstance().getActive();
        if( repository != null ) {
            URI uri = repository.getRepositoryUri();
            // The folder is rebuilt only when the active repository URI changes. Otherwise the
            // cached folder is returned, even a placeholder.
            if( uri.equals( cachedUri ) ) {
                return cachedFolder;
            }
            cachedUri = uri;

            RepositoryDirectory repoFolder = repository.getRootFolder();
            if( repoFolder != null ) {
                repoFolder = resolve( rootPath, repoFolder );
                if( repoFolder != null ) {
                    folder = new RepositoryFolder( rootPath, repoFolder.getName(), repository );
                } else {
                    folder = new PlaceholderFolder( "---" );
                }
            } else {
                folder = new PlaceholderFolder( "---" );
            }
        } else {
            folder = new PlaceholderFolder( "---" );
            // Clearing the URI forces a rebuild once a repository becomes active.
            cachedUri = null;
        }
        cachedFolder = folder;
        return folder;
    }

    /**
     * Resolves a path relative to the given folder.
     *
     * @param path path separated by slashes or backslashes
     * @param folder the folder to start from
     * @return the requested folder or null if not found.
     */
    public static RepositoryDirectory resolve( String path, RepositoryDirectory folder ) {
        // Null or empty paths and a bare separator return the start folder itself, and a null
        // folder is passed through.
        if( folder == null || path == null || path.length() == 0 || "/".equals( path ) || "\\".equals( path ) ) {
            return folder;
        }
        // Splits on both separators and skips empty segments, so "/a//b/" walks just "a" then "b".
        // Any missing segment yields null.
        for( String name : path.split( "[\\/]" ) ) {
            if( name.length() == 0 ) {
                continue;
            }
            folder = folder.createFolder( name );
            if( folder == null ) {
                return null;
            }
        }
        return folder;
    }
}
