/*
 * Supplies the root ad hoc folder for a fixed sub path of the currently active repository.
 * getRootFolder caches that folder per repository location and rebuilds it only when the active
 * repository's location differs from the cached one. When the repository, its root or the sub path
 * is missing, it hands out an EmptyFolder and logs the cause at most once. getFolder walks a path
 * segment by segment and is also used by RepoFolder to resolve its root.
 */
package com.inet.adhoc.server.cache.impl.repostore;

import com.inet.adhoc.server.cache.impl.EmptyFolder;
import com.inet.adhoc.server.cache.intf.AdHocFolder;
import com.inet.adhoc.server.cache.intf.IStore;
import com.inet.report.BaseUtils;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.repository.CCElement;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryManager;

import java.net.URI;

/**
 * Resource based implementation of IStore.
 */
public class RepoStore implements IStore
{

    /**
     * Result of the last getRootFolder build, reused while the active repository's location equals
     * rootLocation.
     */
    private AdHocFolder rootFolder;

    private URI rootLocation;

    private final String basePath;

    /**
     * Set after the first logged error, so later failures of this store stay silent.
     */
    private boolean errorReported = false;

    /**
     * @param path
     *            The path to the subfolder in the repository.
     */
    public RepoStore( String path )
    {
        // Normalizes the path to forward slashes with a trailing slash. For example, null becomes
        // "/" and " data\csv " becomes "data/csv/". RepoFolder returns this as the root path, so
        // file names can be appended to it directly.
        if( path == null )
        {
            path = "";
        }
        path = path.replace( '\\', '/' ).trim();
        if( !path.endsWith( "/" ) )
        {
            path += "/";
        }
        this.basePath = path;
    }

    @Override
    public AdHocFolder getRootFolder()
    {
        AdHocFolder newRootFolder;
        Repository repo = RepositoryManager.getInstance().getActiveRepository();
        if( repo != null )
        {
            URI currentRepoLocation = repo.getLocation();
            // On the first call rootLocation is null, so the comparison fails and the folder is
            // built. Later calls reuse the cached folder, including an EmptyFolder for a missing
            // sub folder, until the location changes.
            if( currentRepoLocation.equals( rootLocation ) )
            {
                return rootFolder;
            }
            else
            {
                rootLocation = currentRepoLocation;
                CCFolder root = repo.getRoot();
                if( root != null )
                {
                    CCElement folder = getFolder( basePath, root );
                    if( folder != null )
                    {
                        newRootFolder = new RepoFolder( basePath, folder.getName(), repo );
                    }
                    else
                    {
                        reportError( ErrorCode.errorCreatingStoreMissingSubFolder, basePath );
                        newRootFolder = new EmptyFolder( "---" );
                    }
                }
                else
                {
                    reportError( ErrorCode.errorCreatingStoreMissingRepoRoot );
                    newRootFolder = new EmptyFolder( "---" );
                }
            }
        }
        else
        {
            reportError( ErrorCode.errorCreatingStoreNoActiveRepo );
            newRootFolder = new EmptyFolder( "---" );
            // Clearing the location makes the next call rebuild once a repository is active again.
            rootLocation = null;
        }
        rootFolder = newRootFolder;
        return rootFolder;
    }

    /**
     * Only report the error message once.
     * 
     * @param code the error code
     * @param context context data
     */
    private void reportError( ErrorCode code, Object... context )
    {
        // When error logging is off, the flag stays unset, so a later failure can still be logged
        // once.
        if( BaseUtils.isError() && !errorReported )
        {
            BaseUtils.error( Msg.getMsg( code.name(), context ) );
            errorReported = true;
        }
    }

    /**
     * Get a folder in a folder by path.
     * 
     * @param pathname
     *            The relative Path to the folder. May contain / or \ as separator.
     * @param start
     *            The top folder to start searching for the folder.
     * @return The folder, if found. null if not found.
     */
    public static CCFolder getFolder( String pathname, CCFolder start )
    {
        // Null, an empty string, "/" or "\" all mean the start folder itself.
        if( start != null && pathname != null && pathname.length() != 0 && !"/".equals( pathname ) && !"\\".equals( pathname ) )
        {
            CCFolder path = start;
            // The pattern splits on "/". Empty segments are skipped, so "a//b/" descends into a
            // and then b. Any segment that is not found yields null.
            String[] dirs = pathname.split( "[\\/]" );
            for( String dir : dirs )
            {
                if( dir.length() != 0 )
                {
                    path = path.getFolder( dir );
                    if( path == null )
                    {
                        return null;
                    }
                }
            }
            return path;
        }
        else
        {
            return start;
        }
    }

}
