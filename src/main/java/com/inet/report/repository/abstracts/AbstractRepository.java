/*
 * Provides shared repository behaviour: looking up folders and resources by slash- or
 * backslash-separated paths, moving and copying folders and resources recursively under folder
 * permission checks, and searching through one search engine held for the repository's lifetime. A
 * search query is rewritten from virtual home paths to real paths, sent to the engine, and the
 * returned paths are mapped back, resolved through getResource and filtered by permission.
 * Resource and folder change events keep that same engine's index current, and startIndexer fills
 * it on a background thread that stopIndexer can flag to stop. ensureInitialized is left to
 * subclasses, and getRoot is not defined here; most public lookups call ensureInitialized before
 * walking the tree from getRoot.
 */
package com.inet.report.repository.abstracts;

import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.url.PermissionUrlObject;
import com.inet.report.repository.CCElement;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.CCResourceChangeListener;
import com.inet.report.repository.FolderChangeEvent;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryEventLog;
import com.inet.report.repository.RepositorySearchEngine;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.report.repository.ResourceChangeEvent;
import com.inet.report.repository.Utils;
import com.inet.report.repository.VirtualHomeInfo;
import com.inet.report.repository.i18n.Messages;
import com.inet.report.repository.permission.FolderPermissions;
import com.inet.report.repository.virtual.VirtualFolder;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 
 * A abstract Repository
 *
 */
public abstract class AbstractRepository implements CCResourceChangeListener, Repository
{

    /**
     * Pattern to split /sub1/sub2/**** to String[] {"sub1", "sub2", "****"}
     */
    public static final Pattern      SEPARATOR_PATTERN = Pattern.compile( "[/\\\\]" );

    /**
     * Created once in the constructor; every index update, search and indexer call goes through
     * this instance, and getSearchEngine also registers it as the global engine.
     */
    private final RepositorySearchEngine searchEngine;

    /**
     * Holds the thread from the last startIndexer call and stays null until then; stopIndexer uses
     * it only to decide whether the engine must be flagged as stopped.
     */
    Thread indexerThread = null;

    /**
     * create a new abstractRepository
     */
    public AbstractRepository()
    {
        // The engine receives a reference to this repository while the constructor is still
        // running, so subclass fields are not yet set at this point.
        this.searchEngine = new RepositorySearchEngine( this, false );
    }

    /**
     * trigger initialize for lazy initializer
     */
    protected abstract void ensureInitialized();

    @Override
    public void stateChanged( ResourceChangeEvent event )
    {
        // Resource events reach the index only while the indexer runs; events before startIndexer
        // or after stopIndexer are dropped and not replayed.
        if( this.searchEngine.getIndexer().isRunning() )
        {
            // Change type 0 adds an entry, 2 updates it, and 1 refreshes it with the event
            // parameters; any other type leaves the index untouched.
            if( event.getChangeType() == 0 )
            {
                this.searchEngine.addEntry( event.getResource() );
            }
            else if( event.getChangeType() == 2 )
            {
                this.searchEngine.updateEntry( event.getResource() );
            }
            else if( event.getChangeType() == 1 )
            {
                Map<String, Object> tags = event.getParameters();
                // With a null or empty parameter map there is nothing to refresh, so the resource
                // is added as a whole entry instead.
                if( tags == null || tags.isEmpty() )
                {
                    this.searchEngine.addEntry( event.getResource() );
                }
                else
                {
                    this.searchEngine.refreshEntry( event.getResource(), tags );
                }
            }
        }
    }

    @Override
    public void stateChanged( FolderChangeEvent event )
    {
        // Unlike resource events, folder events go to the engine whether or not the indexer runs;
        // type 2 updates the folder and every other type adds it.
        if( event.getType() == 2 )
        {
            this.searchEngine.updateFolder( event.getFolder() );
        }
        else
        {
            this.searchEngine.addFolder( event.getFolder() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startIndexer()
    {
        // No root means nothing to index, and a running indexer is not restarted; startIndex runs
        // before the thread starts, so isRunning is already true and change events during
        // initialization are indexed.
        if( getRoot() != null && !getSearchEngine().getIndexer().isRunning() )
        {
            getSearchEngine().getIndexer().startIndex();

            indexerThread = new Thread( "SearchEngine.initialize" )
            {
                @Override
                public void run()
                {
                    try
                    {
                        // The field is used directly rather than getSearchEngine, so this thread
                        // does not register the global instance; an IOException is logged only
                        // when error logging is enabled and then ends the thread.
                        searchEngine.initialize();
                    }
                    catch( IOException e )
                    {
                        if( RepositoryServerPlugin.LOGGER.isError() )
                        {
                            RepositoryServerPlugin.LOGGER.error( e );
                        }
                    }
                }

            };
            indexerThread.start();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopIndexer()
    {
        // The stop flag is set only while the initialization thread is still alive; the indexer
        // itself is stopped in every case.
        if( indexerThread != null && indexerThread.isAlive() )
        {
            searchEngine.setStopped( true );
        }
        getSearchEngine().getIndexer().stopIndex();
    }

    @Override
    public RepositorySearchEngine getSearchEngine()
    {
        // Whenever no global engine is registered, or a different one is, this repository's engine
        // replaces it, so the last repository to call this method becomes the global one.
        if( RepositorySearchEngine.getInstance() == null || !RepositorySearchEngine.getInstance().equals( searchEngine ) )
        {
            RepositorySearchEngine.setInstance( searchEngine );
        }

        return searchEngine;
    }

    @Override
    public List<CCResource> search( String searchquery ) throws Exception
    {
        ensureInitialized();
        // Virtual home paths in the query are turned into real paths before searching, because the
        // index stores real paths.
        searchquery = replaceVirtualPath( new VirtualHomeInfo(), searchquery );
        return resolveResources( searchEngine.search2( searchquery ) );
    }

    @Override
    public List<CCResource> search( SearchCommand searchCommand ) throws Exception
    {
        ensureInitialized();
        // Same flow as the string search, but the rewrite walks the expression tree of the
        // command.
        searchCommand = rewriteSearchCommand( new VirtualHomeInfo(), searchCommand );
        return resolveResources( searchEngine.executeSearch( searchCommand ) );
    }

    /**
     * Convert the search result from {@link RepositorySearchEngine#search2(String)} into a List of {@link CCResource}.
     * Check for every {@link CCResource} if the current user has read permissions to the resource.
     * 
     * @param pathes from the search.
     * @return List of {@link CCResource}s where the current user has read permissions.
     */
    private List<CCResource> resolveResources( LinkedHashSet<String> pathes )
    {
        List<CCResource> result = new ArrayList<>();
        VirtualHomeInfo info = new VirtualHomeInfo();

        // 
        // for read permissions on virtual home folders (/users/abc)
        //
        String vhomeRealPath = null;
        String virtualHomePath = null;
        // The virtual-to-real path mapping is built only for an active virtual home with a known
        // user name; otherwise paths are resolved unchanged.
        if( info.isActive() && info.hasUserName() )
        {
            vhomeRealPath = AbstractFolderChecks.getVirtualHomeFolderName( getRoot());
            UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
            // The logged-in account's ID is used when there is one; otherwise the optional domain
            // and the user name, each followed by a slash.
            String userpath = currentUserAccount != null ? String.valueOf( currentUserAccount.getID() ) :
                (info.getDomainName() != null ? info.getDomainName() + "/" : "") + info.getUserName() + "/";

            // userpath must have at least three characters or substring throws; for user name
            // "max" without domain and account this gives "_max/max/", and so the prefix
            // "/users/_max/max/".
            String relativePath = "_" + userpath.substring( 0, 3 ) + "/" + userpath;
            virtualHomePath = "/users/" + relativePath;
            // Lower-casing, together with s.toLowerCase() below, makes the prefix match
            // case-insensitive.
            virtualHomePath = virtualHomePath.toLowerCase();
        }
        for( String s : pathes )
        {
            if( s == null )
            {
                continue;
            }
            try
            {
                //
                // check read permissions on virtual home folder and his sub-elements
                //
                if( virtualHomePath != null && vhomeRealPath != null && s.toLowerCase().startsWith( virtualHomePath ) )
                {
                    // Swaps the virtual prefix for the real home folder name: with real name
                    // "home", "/users/_max/max/r.rpt" becomes "home/r.rpt", and getResource
                    // accepts it without a leading slash.
                    s = vhomeRealPath + "/" + s.substring( virtualHomePath.length() );
                }

                // getResource may throw AccessDeniedException from its permission check; the catch
                // below then skips just this path.
                CCResource resource = getResource( s );
                // check to avoid exception if index was updated
                if( resource != null )
                {
                    if( FolderPermissions.isPermissionsActivated() )
                    {
                        // The permission is read from the parent folder's settings for this
                        // resource's name; the resource is kept if bit 4 or bit 1 is set, so 5
                        // passes and 2 does not.
                        int permission = resource.getParent().getFolderPermissions().getPermission( resource.getName() );
                        if( (permission & 4) == 4
                            || (permission & 1) == 1 )
                        {
                            result.add( resource );
                        }
                    }
                    else
                    {
                        // Without activated folder permissions every resolved resource is
                        // returned.
                        result.add( resource );
                    }
                }
            }
            catch( AccessDeniedException e )
            {
                // ignore
            }
        }
        // Order follows the engine's LinkedHashSet; null paths and paths whose resource no longer
        // exists are left out.
        return result;
    }

    /**
     * Replace the virtual home path ({@link Repository#getHomeFolder()}) in the query with the real path.
     * 
     * @param search the query.
     * @param info the {@link VirtualHomeInfo} object.
     * @return the adjusted query.
     */
    private String replaceVirtualPath( VirtualHomeInfo info, String search )
    {
        if( info.isActive() )
        {
            String path = RepositorySearchEngine.SearchField.PATH + ":";
            // Only the first "PATH:" in the query is rewritten.
            int pathIndex = search.indexOf( path );
            if( pathIndex != -1 )
            {
                int searchIndex = pathIndex + path.length();
                // A ")" must follow the path or close is -1 and substring throws; the character
                // just before ")" is left out of pathInSearch.
                int close = search.indexOf( ")", searchIndex );
                String pathInSearch = search.substring( searchIndex, close - 1 );
                String vhomeRealPath = AbstractFolderChecks.getVirtualHomeFolderName( getRoot());
                // The prefix test is case-insensitive and needs a slash after the home folder
                // name, so the home folder path alone is not rewritten.
                if( vhomeRealPath != null && pathInSearch.toLowerCase().startsWith( "/" + vhomeRealPath.toLowerCase() + "/" ) )
                {
                    // Only a VirtualFolder is rewritten; a plain folder with that name leaves the
                    // query unchanged.
                    CCFolder folder = getRoot().getFolder( vhomeRealPath );
                    if( folder instanceof VirtualFolder )
                    {
                        String relativePath = ((VirtualFolder)folder).getWrappedFolder().getRelativePath();
                        // srcStart is the slash after the home folder name: for "/home/sub/a" it
                        // is 5, so "sub/a" is appended to the wrapped folder's relative path;
                        // String.replace changes every occurrence of pathInSearch in the query.
                        int srcStart = pathInSearch.indexOf( '/', 1 );
                        search = search.replace( pathInSearch, relativePath + pathInSearch.substring( srcStart + 1 ) );
                    }
                }
            }
        }
        return search;
    }

    /**
     * Replace the virtual home path ({@link Repository#getHomeFolder()}) in the search with the real path.
     * 
     * @param search the {@link SearchCommand}.
     * @param info the {@link VirtualHomeInfo} object.
     * @return the adjusted {@link SearchCommand}.
     */
    private SearchCommand rewriteSearchCommand( VirtualHomeInfo info, SearchCommand search )
    {
        if( info.isActive() )
        {
            // rewriteExpression returns the same And instance, changed in place, so this cast
            // holds only when the command's top-level expression is an AndSearchExpression.
            AndSearchExpression expression = (AndSearchExpression)rewriteExpression( search.getSearchExpression() );
            // The new command keeps the priorities; the original command's expression tree has
            // already been changed in place.
            search = new SearchCommand( expression, search.getPriorities() );
        }
        return search;
    }

    /**
     * Recursively walks And and Or nodes and replaces each PATH condition that points into a
     * virtual home folder with a condition on the real path.
     */
    private SearchExpression rewriteExpression( SearchExpression expression )
    {
        if( expression.getType().equals( SearchExpression.Type.And ) )
        {
            // Iterates over an array copy because each child is removed and its rewritten form
            // added to the same collection inside the loop.
            for( SearchExpression expr : ((AndSearchExpression)expression).toArray( new SearchExpression[((AndSearchExpression)expression).size()] ) )
            {
                ((AndSearchExpression)expression).remove( expr );
                ((AndSearchExpression)expression).add( rewriteExpression( expr ) );
            }
        }
        else if( expression.getType().equals( SearchExpression.Type.Or ) )
        {
            for( SearchExpression expr : ((OrSearchExpression)expression).toArray( new SearchExpression[((OrSearchExpression)expression).size()] ) )
            {
                ((OrSearchExpression)expression).remove( expr );
                ((OrSearchExpression)expression).add( rewriteExpression( expr ) );
            }
        }
        else if( RepositorySearchEngine.SearchField.PATH.name().equals( ((SearchCondition)expression).getLeftOperand() ) )
        {
            // Any expression that is neither And nor Or is cast to SearchCondition here; only
            // conditions on the PATH field get this far.
            String pathInSearch = ((SearchCondition)expression).getRightOperand().toString();
            String vhomeRealPath = AbstractFolderChecks.getVirtualHomeFolderName( getRoot());
            if( vhomeRealPath != null && pathInSearch.toLowerCase().startsWith( "/" + vhomeRealPath.toLowerCase() + "/" ) )
            {
                CCFolder folder = getRoot().getFolder( vhomeRealPath );
                if( folder instanceof VirtualFolder )
                {
                    String relativePath = ((VirtualFolder)folder).getWrappedFolder().getRelativePath();
                    int srcStart = pathInSearch.indexOf( '/', 1 );
                    String dst = relativePath + pathInSearch.substring( srcStart + 1 );
                    // A new condition keeps the field and operator and replaces only the path
                    // operand; every other condition is returned unchanged.
                    return new SearchCondition( RepositorySearchEngine.SearchField.PATH.name(),((SearchCondition)expression).getOperator(), dst );
                }
            }
        }
        return expression;
    }

    @Override
    public CCResource getResource( String location )
    {
        if( location == null )
        {
            return null;
        }
        ensureInitialized();
        // "/a/b/r.rpt" splits into "", "a", "b" and "r.rpt"; the last part is the resource name
        // and the others are folders.
        String[] path = SEPARATOR_PATTERN.split( location );
        int length = path.length;
        // A location of only separators, such as "/", splits into no parts because trailing empty
        // strings are dropped, so there is no resource name.
        if( length == 0 )
        {
            return null;
        }
        String resourceName = path[length - 1];
        CCFolder folder = getRoot();
        folder = findFolder( folder, path, length );
        if( folder == null )
        {
            return null;
        }
        if( FolderPermissions.isPermissionsActivated() )
        {
            // With permissions active, a missing permission is reported by this check rather than
            // by a null result.
            Utils.checkPermissionLevel( folder, resourceName, 4, 1 );
        }
        return folder.getResource( resourceName );
    }

    private CCFolder findFolder( CCFolder folder, String[] path, int length )
    {
        // The last part is the resource name, so only the parts before it are walked; blank parts
        // from a leading or doubled separator are skipped.
        for( int i = 0; i < length - 1; i++ )
        {
            String string = path[i];
            if( string.trim().length() == 0 )
            {
                continue;
            }
            folder = folder.getFolder( string );
            if( folder == null )
            {
                return null;
            }
        }
        return folder;
    }

    @Override
    public CCFolder getFolder( String location )
    {
        if( location == null )
        {
            return null;
        }
        ensureInitialized();
        String[] path = SEPARATOR_PATTERN.split( location );
        int length = path.length;
        CCFolder folder = getRoot();
        // Unlike getResource, every part is treated as a folder, so "" or "/" yields the root
        // itself.
        for( int i = 0; i < length; i++ )
        {
            String string = path[i];
            folder = string.trim().length() == 0 ? folder : folder.getFolder( string );
            if( folder == null )
            {
                return null;
            }
        }
        return folder;
    }

    /**
     * Collect ALL {@link CCResource}s from all {@link CCFolder}s.
     * 
     * @return all resources.
     */
    @Override
    public List<CCResource> getAllResources()
    {
        // Does not call ensureInitialized; a null root gives an empty list.
        CCFolder root = getRoot();
        return collectResources( root );
    }

    /**
     * Collect all {@link CCResource}s from the given {@link CCFolder} and its sub-folders.
     * 
     * @param folder the {@link CCFolder} to collect all {@link CCResource}s.
     * @return the list of {@link CCResource}s.
     */
    private ArrayList<CCResource> collectResources( final CCFolder folder )
    {
        // Depth-first: a folder's own resources come before those of its subfolders, and a null
        // resource list counts as empty.
        ArrayList<CCResource> result = new ArrayList<CCResource>();
        if( folder != null )
        {
            List<CCResource> resources = folder.getResources();
            if( resources != null )
            {
                result.addAll( resources );
            }
            Iterator<CCFolder> iter = folder.getFolders().iterator();
            while( iter.hasNext() )
            {
                CCFolder next = iter.next();
                result.addAll( collectResources( next ) );
            }
        }
        return result;
    }

    @Override
    public boolean move( CCFolder src, CCFolder dst )
    {
        boolean result = moveOrCopyFolder( src, dst, true );
        if( result )
        {
            // Logged only after a successful move.
            RepositoryEventLog.MoveFolder.log( src.getRelativePath(), dst.getRelativePath() );
        }
        return result;
    }

    /**
     * copy a folder from source to target location
     *
     * @param dst the target folder
     * @param src the source folder
     * @return is true for success
     */
    @Override
    public boolean copy( CCFolder src, CCFolder dst )
    {
        boolean result = moveOrCopyFolder( src, dst, false );
        if( result )
        {
            RepositoryEventLog.CopyFolder.log( src.getRelativePath(), dst.getRelativePath() );
        }
        return result;
    }

    /**
     * Shared logic for the operations move or copy folder from source to target location
     *
     * @param src the source folder
     * @param dst the target folder
     * @param isMove true for a move operations, false for a copy operation
     * @return true on success, false otherwise.
     */
    private boolean moveOrCopyFolder( CCFolder src, CCFolder dst, boolean isMove )
    {
        ensureInitialized();
        // A missing source is checked before the target, so it throws even when dst is null.
        if( src == null || !src.exists() )
        {
            throw new IllegalStateException( Messages.getMsg( "error.cclog.folder.removed" ) );
        }
        // The containment check runs before the null test for dst; it throws IllegalAccessError,
        // an Error, which catch blocks for Exception do not catch.
        if( Utils.checkTargetInParentFolder( src, dst ) )
        {
            throw new IllegalAccessError( Messages.getMsg( "error.cclog.repo." + (isMove ? "move" : "copy") + ".failed" ) );
        }
        // A null target returns false instead of throwing.
        if( dst == null )
        {
            return false;
        }
        // The root folder has no parent and can be neither moved nor copied.
        if( src.getParent() == null )
        {
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.repo.move.root" ) );
        }
        if( src.equals( dst ) )
        {
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.repo.copy.self" ) );
        }
        //
        // check all permissions in source folder, only if there are the same amount of read and write permission
        // we can allow the copy operation.
        //
        if( FolderPermissions.isPermissionsActivated() )
        {
            // Resources of the source tree are listed once filtered with level 6 and once with
            // level 0; if the counts differ the whole operation is refused before anything is
            // created.
            List<CCResource> writeRessources = ((AbstractFolder)src).getAllResources( 6, true );
            List<CCResource> readRessources = ((AbstractFolder)src).getAllResources( 0, true );
            if( writeRessources.size() != readRessources.size() )
            {
                throw new AccessDeniedException( Messages.getMsg( "error.ADE.repo.permission" ) );
            }
        }
        // The name test is case-sensitive; an existing subfolder with the same name returns false
        // without changing anything.
        List<CCFolder> dstFolders = dst.getFolders();
        if( dstFolders != null )
        {
            for( CCElement dstFolder : dstFolders )
            {
                if( (dstFolder).getName().equals( src.getName() ) )
                {
                    // The directory already exists at the destination location. So disallow copying...
                    return false;
                }
            }
        }
        // try to create the folder at the destination location
        CCFolder tmpDir = dst.createFolder( src.getName() );
        if( tmpDir == null )
        {
            // the folder could not be created at the destination location
            return false;
        }
        // The source folder's permissions are copied to the new folder before any children are
        // moved or copied into it.
        src.getFolderPermissions().copyTo( tmpDir );
        // Combined with &=, so one failed child makes the result false while the remaining
        // children are still processed.
        boolean result = true;
        List<CCResource> sourceFiles = src.getResources();
        if( sourceFiles != null )
        {
            for( CCResource child : sourceFiles )
            {
                if( isMove )
                {
                    result &= move( child, tmpDir );
                }
                else
                {
                    result &= copy( child, tmpDir );
                }
            }
        }
        List<CCFolder> sourceFolders = src.getFolders();
        if( sourceFolders != null )
        {
            for( CCFolder child : sourceFolders )
            {
                if( isMove )
                {
                    // Calls the folder overload, so nested folders go recursively through
                    // moveOrCopyFolder and each is logged by move or copy.
                    result &= move( child, tmpDir );
                }
                else
                {
                    result &= copy( child, tmpDir );
                }
            }
        }
        // notify the change listener of the target folder
        dst.getChangeListener().stateChanged( new FolderChangeEvent( dst, 0 ) );
        // On a move, the source is deleted only if every child succeeded; after a partial failure
        // both trees stay and false is returned.
        return isMove && result ? src.delete( false ) : result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean copy( CCResource src, CCFolder dst )
    {
        ensureInitialized();
        if( src == null || dst == null )
        {
            return false;
        }
        if( FolderPermissions.isPermissionsActivated() )
        {
            // Level 4 is required on the source's name in its parent and level 6 on the same name
            // in the target.
            Utils.checkPermissionLevel( src.getParent(), src.getName(), 4 );
            Utils.checkPermissionLevel( dst, src.getName(), 6 );
        }
        return src.copyTo( dst );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean move( CCResource src, CCFolder dst )
    {
        // The source is deleted only when the copy returned true, and the delete result then
        // becomes the return value.
        return copy( src, dst ) ? src.delete() : false;
    }

    @Override
    public Set<String> getRegisteredTags()
    {
        Set<String> tags = new HashSet<String>();
        // Collects the names of every search field; the HashSet gives no order.
        RepositorySearchEngine.SearchField[] values = RepositorySearchEngine.SearchField.copyValues();
        for( RepositorySearchEngine.SearchField searchTag : values )
        {
            tags.add( searchTag.name() );
        }
        return tags;
    }

    @Override
    public boolean hasHomeFolder()
    {
        VirtualHomeInfo vhomeInfo = new VirtualHomeInfo();
        if( vhomeInfo.isActive() && vhomeInfo.hasUserName() )
        {
            PermissionUrlObject permission = FolderPermissions.getVirtualHomePermission();
            // With permissions activated, an access value of 0 on the virtual home permission
            // hides the home folder; without permissions, an active virtual home with a user name
            // is enough.
            if( FolderPermissions.isPermissionsActivated() && permission.getAccess() == 0 )
            {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public CCFolder getHomeFolder()
    {
        if( !hasHomeFolder() )
        {
            return null;
        }
        CCFolder repoRoot = getRoot();
        if( repoRoot == null )
        {
            return null;
        }
        // Looks up the virtual home folder by name directly under the root and returns null if it
        // is not found there.
        return repoRoot.getFolder( AbstractFolderChecks.getVirtualHomeFolderName( repoRoot ) );
    }
}
