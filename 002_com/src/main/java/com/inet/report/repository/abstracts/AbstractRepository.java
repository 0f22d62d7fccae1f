/*
 * Keeps a repository's folder tree reachable by paths split on "/" or "\" and feeds folder and
 * resource change events into one Indexer, which runs on a low-priority thread and backs search
 * and tag lookup. Path lookups walk down from getRoot() one segment at a time. Search turns index
 * hits back into resources, rewrites hits under the current user's directory to the home folder
 * name, and drops results without read permission. Folder copy and move recurse through the public
 * copy and move methods, so permission checks run on each resource. Many entry points call
 * initialize() before touching the root.
 */
package com.inet.report.repository.abstracts;

import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.repository.CCElement;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.FolderChangeEvent;
import com.inet.report.repository.Indexer;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryChangeListener;
import com.inet.report.repository.RepositoryUtils;
import com.inet.report.repository.ResourceChangeEvent;
import com.inet.report.repository.SearchIndex;
import com.inet.report.repository.VirtualHomeInfo;
import com.inet.report.repository.permission.PermissionsInfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Base class for repositories that keep an index of their resources
 */
public abstract class AbstractRepository implements Repository, RepositoryChangeListener
{
    /**
     * The pattern to split a path into tokens separated by "/" or "\"
     */
    public static final Pattern SEPARATOR_PATTERN = Pattern.compile( "[/\\\\]" );

    /**
    * Information about permissions
    */
    private final PermissionsInfo permissionsInfo;

    /**
     * The indexer.
     */
    private final Indexer indexer;

    /**
     * Thread that runs the indexer.
     */
    private Thread indexerThread;

    /**
     * Create a new repository
     * 
     * @param permissionsInfo Information about permissions
     */
    public AbstractRepository( PermissionsInfo permissionsInfo )
    {
        this.permissionsInfo = permissionsInfo;

        // The indexer is built once, with a reference back to this repository, so it exists before
        // startIndexer creates any thread; this same instance is reused across restarts and shared
        // with search.
        this.indexer = new Indexer( this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean clear()
    {
        // initialize() runs before getRoot() so the root reflects the initialized repository; a
        // missing root counts as already cleared and returns true.
        initialize();
        AbstractFolder root = (AbstractFolder)getRoot();
        if( root == null )
        {
            return true;
        }

        // delete the complete folder (independent from permissions)
        // check if all resources can be deleted
        if( getPermissionsInfo().isPermissionsActivated() )
        {
            // Compares the resources passing mask 2 with all resources; if the mask filters out
            // even one, clearing is refused as a whole before anything is deleted.
            List<CCResource> list = root.getAllResources( 2, true );
            List<CCResource> listAll = root.getAllResources( CCResource.NONE, true );

            // if NOT all resources can be deleted
            if( list.size() != listAll.size() )
            {
                throw new PermissionDeniedException( com.inet.report.repository.i18n.Messages.getMsg( "error.ADE.repo.del.permission" ) );
            }
        }
        return root.clear();
    }

    /** initialize the repo */
    protected abstract void initialize();

    /**
     * {@inheritDoc}
     */
    @Override
    public PermissionsInfo getPermissionsInfo()
    {
        return permissionsInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stateChanged( ResourceChangeEvent resourceEvent )
    {
        // Type 2 is routed to removal and every other type to addition, so types 0 and 1 both
        // re-add the resource; flush runs after each single event.
        if (resourceEvent.getType() == 2)
        {
            indexer.resourceRemoved( resourceEvent.getResource() );
        }
        else
        {
            indexer.resourceAdded( resourceEvent.getResource() );
        }
        indexer.flush();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stateChanged( FolderChangeEvent folderEvent )
    {
        // Same routing as for resources: type 2 removes the folder from the index, any other type
        // adds it, then the index is flushed.
        if (folderEvent.getType() == 2)
        {
            indexer.folderRemoved( folderEvent.getFolder() );
        }
        else
        {
            indexer.folderAdded( folderEvent.getFolder() );
        }
        indexer.flush();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startIndexer( boolean restart )
    {
        // Without a root there is nothing to index, so no thread is created and the indexer is not
        // initialized.
        if( getRoot() == null )
        {
            return;
        }

        if( restart )
        {
            // A restart first waits for the current pass through stopIndexer, which may leave the
            // old thread dead so that a new one is created below.
            stopIndexer();
        }

        // A live thread is reused, while a dead or absent one is replaced, because a Java Thread
        // cannot be started twice. init and setRunning(true) run in both cases, so a reused thread
        // picks up a fresh pass. A new thread is started only after the indexer is marked running.
        boolean createNew = indexerThread == null || !indexerThread.isAlive();
        if( createNew )
        {
            indexerThread = new Indexer.IndexerThread( indexer );
        }
        indexer.init();
        indexer.setRunning( true );
        if( createNew )
        {
            indexerThread.setPriority( Thread.MIN_PRIORITY );
            indexerThread.setName( "Repository Indexer" );
            indexerThread.start();
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopIndexer()
    {
        // Polls up to 50 times at 100 ms, about five seconds, for the indexer to finish before
        // telling it to stop. Interrupts are swallowed, so the loop simply continues.
        for( int i = 0; i < 50; i++ )
        {
            if( indexer.isFinished() || indexerThread == null || !indexerThread.isAlive() )
            {
                break;
            }
            try
            {
                Thread.sleep( 100 );
            }
            catch( InterruptedException e )
            {
            }
        }
        // Once running is cleared, the thread gets up to two more seconds to end; if it is still
        // alive after that, the method returns anyway.
        indexer.setRunning( false );
        try
        {
            if( indexerThread != null && indexerThread.isAlive() )
            {
                indexerThread.join( 2000 );
            }
        }
        catch( InterruptedException e )
        {
        }
    }

    /**
     * Get the indexer
     * 
     * @return the indexer
     */
    public Indexer getIndexer()
    {
        initialize();
        return indexer;
    }

    /**
     * Get the indexer thread
     * 
     * @return the indexer thread
     */
    public Thread getIndexerThread()
    {
        initialize();
        return indexerThread;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CCResource> search( String term ) throws Exception
    {
        initialize();
        List<CCResource> results = new ArrayList<>();
        // A fresh SearchIndex is built over the shared indexer on each call; the LinkedHashSet
        // keeps the query's hit order, and the result list follows that order.
        SearchIndex searchIndex = new SearchIndex( indexer );
        LinkedHashSet<String> queryResults = searchIndex.query( term );
        // results inside the user directory of the current user are mapped to the home folder
        VirtualHomeInfo webInfo = new VirtualHomeInfo( permissionsInfo );
        // Both values stay null unless virtual homes and user directories are both active, and a
        // null value disables the rewrite in the loop.
        String virtualHomeLower = null;
        String userDirectoryName = null;
        if( webInfo.isActive() && webInfo.isUserDirectory() )
        {
            // getAvailableHomeName gives the first reserved name, such as "~", that no real root
            // subfolder uses, or null when all are taken.
            userDirectoryName = HomeFolderUtils.getAvailableHomeName( getRoot() );
            // With user directory "sales" and user name "user1" the prefix is
            // "/users/sales/user1/", and without a directory it is "/users/user1/". Lowercasing
            // the prefix and each hit makes the match case-insensitive.
            virtualHomeLower = "/users/" + ( webInfo.getUserDirectory() != null ? webInfo.getUserDirectory() + "/" : "" ) + webInfo.getUserName() + "/";
            virtualHomeLower = virtualHomeLower.toLowerCase();
        }
        for( String name : queryResults )
        {
            //name can be null, so we will not add this results to the search result
            if( name == null )
            {
                continue;
            }
            try
            {
                if( virtualHomeLower != null && userDirectoryName != null && name.toLowerCase().startsWith( virtualHomeLower ) )
                {
                    // The hit "/users/user1/a.rpt" with home name "~" becomes "~/a.rpt" before the
                    // lookup.
                    name = userDirectoryName + "/" + name.substring( virtualHomeLower.length() );
                }
                // getResource may throw PermissionDeniedException from its read check; the catch
                // below drops such a hit instead of failing the whole search.
                CCResource res = getResource( name );
                if( res != null )
                {
                    if( getPermissionsInfo().isPermissionsActivated() )
                    {
                        // The permission comes from the parent folder's permissions for this name,
                        // and it must contain every READ bit.
                        int act = res.getParent().getFolderPermissions().getPermission( res.getName() );
                        if( ( act & CCResource.READ ) == CCResource.READ )
                        {
                            results.add( res );
                        }
                    }
                    else
                    {
                        results.add( res );
                    }
                }
            }
            catch( PermissionDeniedException ex )
            {
                // no permissions so no resource
            }
        }
        return results;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CCResource getResource( String path )
    {
        if( path == null )
        {
            return null;
        }
        initialize();
        // "/home/reports/a.rpt" splits into "", "home", "reports", "a.rpt": the last part is the
        // resource and the others are folders, with blank parts skipped. A path made only of
        // separators splits to an empty array and yields null. split drops a trailing empty part,
        // so "a/b/" looks up resource "b" in folder "a".
        String[] parts = SEPARATOR_PATTERN.split( path );
        int length = parts.length;
        if( length == 0 )
        {
            return null;
        }
        String resourceName = parts[length - 1];

        // find folder
        CCFolder aktFolder = getRoot();
        for( int i = 0; i < length - 1; i++ )
        {
            String name = parts[i];
            if( name.trim().length() != 0 ) // skip "/", "/home/reports///" and so on 
            {
                aktFolder = aktFolder.getFolder( name );
                if( aktFolder == null )
                {
                    return null;
                }
            }
        }

        // The read check runs against the folder and name before the lookup, whether or not the
        // resource exists.
        if( isCheckPermissionsActivated() )
        {
            RepositoryUtils.checkPermission( aktFolder, resourceName, CCResource.READ );
        }
        return aktFolder.getResource( resourceName );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CCFolder getFolder( String path )
    {
        if( path == null )
        {
            return null;
        }
        initialize();
        // Here every part names a folder, so an empty or separator-only path returns the root
        // itself, and any missing segment returns null.
        String[] parts = SEPARATOR_PATTERN.split( path );
        int length = parts.length;

        // find folder
        CCFolder aktFolder = getRoot();
        for( int i = 0; i < length; i++ )
        {
            String name = parts[i];
            if( name.trim().length() != 0 ) // skip "/", "/home/reports///" and so on  
            {
                aktFolder = aktFolder.getFolder( name );
            }
            if( aktFolder == null )
            {
                return null;
            }
        }
        return aktFolder;
    }

    /**
     * Return true if check permissions activated
     * 
     * @return true if permissions activated
     */
    @Override
    public boolean isCheckPermissionsActivated()
    {
        // A null permissionsInfo counts as permissions switched off.
        return permissionsInfo != null && permissionsInfo.isPermissionsActivated();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getReportCount()
    {
        CCFolder rootFolder = getRoot();
        if( !( rootFolder instanceof AbstractFolder ) )
        {
            return 0;
        }
        // With permissions on, only resources that carry READ are counted; otherwise NONE counts
        // all of them. A root that is not an AbstractFolder, including null, gives 0.
        int permission = getPermissionsInfo().isPermissionsActivated() ? CCResource.READ : CCResource.NONE;

        List<CCResource> resources = ( (AbstractFolder)rootFolder ).getAllResources( permission, true );
        return resources.size();
    }

    /**
     * Check if a specified permission is granted.
     * 
     * @param mask a mask to specify which permissions check.
     * @param resourceName a resource name
     * @param folder the parent folder.
     * @return true, if the permission is granted.
     */
    @Override
    public boolean isPermissionGranted( int mask, String resourceName, CCFolder folder )
    {
        initialize();
        if( !isCheckPermissionsActivated() )
        {
            return true;
        }
        {
            // Every bit in mask must be granted: mask 3 against permission 1 gives 3 & 1 = 1,
            // which is not 3, so the result is false.
            if( ( mask & folder.getFolderPermissions().getPermission( resourceName ) ) == mask )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CCResource> getAllResources()
    {
        CCFolder root = getRoot();
        return collectResources( root );
    }

    /**
     * Private method for getAllResources() to collect resources by recursion.
     * 
     * @param rootFolder the root folder.
     * @return a collection of resources.
     */
    private ArrayList<CCResource> collectResources( CCFolder rootFolder )
    {
        // Depth-first: a folder's own resources come before the resources of its subfolders, and
        // no permission filter is applied.
        ArrayList<CCResource> result = new ArrayList<CCResource>();
        if( rootFolder != null )
        {
            List<CCResource> resources = rootFolder.getResources();
            if( resources != null )
            {
                result.addAll( resources );
            }
            List<CCFolder> folders = rootFolder.getFolders();
            for( CCFolder folder : folders )
            {
                result.addAll( collectResources( folder ) );
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean move( CCFolder source, CCFolder target )
    {
        return copyOrMove( source, target, true );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean copy( CCFolder source, CCFolder target )
    {
        return copyOrMove( source, target, false );
    }

    /**
     * Copies or moves a folder to a target
     * 
     * @param source the source folder
     * @param target the targetFolder
     * @param move move = true, copy = false 
     * @return true if successful
     */
    @SuppressWarnings("deprecation")
    private boolean copyOrMove( CCFolder source, CCFolder target, boolean move )
    {
        initialize();
        if( source == null || !source.exists() )
        {
            throw new IllegalStateException( com.inet.report.repository.i18n.Messages.getMsg( "error.cclog.folder.removed" ) );
        }

        // RepositoryUtils.isTargetInside is consulted before the null check on target. When it
        // holds, the call fails with an error whose message key ends in move.failed or
        // copy.failed.
        if( RepositoryUtils.isTargetInside( source, target ) )
        {
            throw new IllegalAccessError( com.inet.report.repository.i18n.Messages.getMsg( "error.cclog.repo." + ( move ? "move" : "copy" ) + ".failed" ) );
        }

        if( target == null )
        {
            return false;
        }
        else if( source.getParent() == null )
        {
            // Only the root has no parent, so the root can be neither copied nor moved.
            throw new IllegalArgumentException( com.inet.report.repository.i18n.Messages.getMsg( "error.IAE.repo.move.root" ) );
        }
        else if( source.equals( target ) )
        {
            throw new IllegalArgumentException( com.inet.report.repository.i18n.Messages.getMsg( "error.IAE.repo.copy.self" ) );
        }

        // ist es erlaubt von hier ALLE löschen
        // check if all resource can be deleted
        if( getPermissionsInfo().isPermissionsActivated() )
        {
            // Used for copy as well as move: every resource under the source must pass mask 6,
            // compared against the full list, or nothing is changed.
            List<CCResource> listDeleteAble = ( (AbstractFolder)source ).getAllResources( 6, true );
            List<CCResource> listAll = ( (AbstractFolder)source ).getAllResources( CCResource.NONE, true );

            // if NOT all resources can be deleted
            if( listDeleteAble.size() != listAll.size() )
            {
                throw new PermissionDeniedException( com.inet.report.repository.i18n.Messages.getMsg( "error.ADE.repo.permission" ) );
            }
        }

        // An existing subfolder with exactly the same name (case-sensitive) makes the call return
        // false before anything is created.
        List<CCFolder> allTargetFolder = target.getFolders();
        if( allTargetFolder != null )
        {
            for( CCElement f : allTargetFolder )
            {
                if( f.getName().equals( source.getName() ) )
                {
                    return false;
                }
            }
        }
        // create new Folder
        CCFolder newFolder = target.createFolder( source.getName() );
        // If the new folder cannot be created, nothing has been copied yet, so returning false
        // leaves the source untouched.
        if( newFolder == null )
        {
            return false;
        }

        // copy folder permissions
        source.getFolderPermissions().copyTo( newFolder );

        // recursive
        List<CCResource> resources = source.getResources();
        // success accumulates with &=, so every child is still attempted after a failure, and the
        // result is false if any one of them failed.
        boolean success = true;
        if( resources != null )
        {
            for( CCResource resource : resources )
            {
                if( move )
                {
                    // Resources go through copy or move(CCResource, CCFolder), which check
                    // permissions per resource; subfolders recurse through copyOrMove with
                    // newFolder as the target.
                    success &= this.move( resource, newFolder );
                }
                else
                {
                    success &= this.copy( resource, newFolder );
                }
            }
        }
        List<CCFolder> folders = source.getFolders();
        if( folders != null )
        {
            for( CCFolder folder : folders )
            {
                if( move )
                {
                    success &= this.move( folder, newFolder );
                }
                else
                {
                    success &= this.copy( folder, newFolder );
                }
            }
        }
        // A single type-0 event goes to the target's listener after the whole subtree is handled,
        // not one event per child.
        target.getChangeListener().stateChanged( new FolderChangeEvent( target, 0 ) );
        if( move && success )
        {
            // The source is deleted only when every child succeeded; after a partial failure,
            // content stays in both places and false is returned.
            return source.delete( false );
        }
        return success;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean copy( CCResource resource, CCFolder targetFolder )
    {
        initialize();
        if( resource == null || targetFolder == null )
        {
            return false;
        }

        // check if in targetFolder the user has permission to create new reports 
        if( getPermissionsInfo().isPermissionsActivated() )
        {
            com.inet.report.repository.RepositoryUtils.checkPermission( resource.getParent(), resource.getName(), CCResource.READ ); // the user needs read permissions on source
            com.inet.report.repository.RepositoryUtils.checkPermission( targetFolder, resource.getName(), 6 ); // to copy into a folder needs permissions
        }

        // Both permission checks run before copyTo, so a denied check stops the call before
        // anything is written to the target.
        return resource.copyTo( targetFolder );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean move( CCResource resource, CCFolder targetFolder )
    {
        // A move is a copy followed by delete; if the delete fails, the resource exists in both
        // folders and false is returned.
        if( copy( resource, targetFolder ) )
        {
            return resource.delete();
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void waitForIndexer( int ms )
    {
        int i = 0;
        // Waits in 10 ms steps, so ms is rounded up to a multiple of 10: 25 sleeps at i = 0, 10
        // and 20, about 30 ms. It returns at once when no thread is alive or ms is at most 0, and
        // an interrupt ends the wait early.
        while( i < ms && !indexer.isFinished() && indexerThread != null && indexerThread.isAlive() )
        {
            try
            {
                Thread.sleep( 10 );
                i += 10;
            }
            catch( InterruptedException e )
            {
                break;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> getRegisteredTags()
    {
        return indexer.getRegisteredTags();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasHomeFolder()
    {
        VirtualHomeInfo webInfo = new VirtualHomeInfo( permissionsInfo );
        if( webInfo.isActive() && webInfo.getVirtualHome() != null )
        {
            // there are home folders, so check if the logged-in user has access to them
            int userHasHomeFolder = permissionsInfo.getVirtualHomePermission().getAccess( permissionsInfo.getCurrentWebUserInfo(), "*" );
            if( userHasHomeFolder == 0 )
            {
                return false;
            }
            return true;
        }
        return false;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CCFolder getHomeFolder()
    {
        if( !hasHomeFolder() )
        {
            return null;
        }

        CCFolder rootFolder = getRoot();
        if( rootFolder == null )
        {
            return null;
        }

        // The home folder is looked up under the first reserved name that no real root subfolder
        // uses; when every reserved name is taken, that name is null.
        String name = HomeFolderUtils.getAvailableHomeName( rootFolder );
        return rootFolder.getFolder( name );
    }
}
