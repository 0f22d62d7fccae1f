/*
 * Maps a directory tree on disk to a repository of folders and report resources, and answers
 * counts, sizes, lookups, searches and folder transfers over it. Most public methods first call
 * initialize, which builds the root LocalFolder2 from the root URI, creates a missing directory
 * with a starting permission set, and registers this object as a listener so that folder and
 * resource events reach the Indexer. Searches go through a RepositorySearcher built over that
 * indexer; refresh starts a low-priority indexing thread and reset stops it. When the permission
 * context is enabled, lookups, listings, transfers and searches check access values and may throw
 * AccessDeniedException.
 */
package com.inet.report.repository.filesystem;

import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.permissions.AccessDeniedException;
import com.inet.report.permissions.PermissionFiles;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.repository.BaseResource;
import com.inet.report.repository.Folder;
import com.inet.report.repository.FolderEvent;
import com.inet.report.repository.Indexer;
import com.inet.report.repository.PathUtils;
import com.inet.report.repository.Resource2;
import com.inet.report.repository.RepositorySearcher;
import com.inet.report.repository.Repository;
import com.inet.report.repository.ResourceEvent;
import com.inet.report.repository.ResourceListener;
import com.inet.report.repository.i18n.Messages;
import com.inet.report.repository.permission.ConfigPermissionContext;
import com.inet.report.repository.permission.FolderPermissions;
import com.inet.report.repository.permission.PermissionContext;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A repository allocates a directory with report files. The repository can
 * contain subdirectories in which the report files are also searched. Each
 * directory corresponds to a {@link Folder} and each file corresponds to a
 * {@link Resource2}.
 */
public class FileRepository
    implements ResourceListener, Repository
{
    /**
     * Assigned again on every initialize call from root, so a value set through setRootFolder
     * lasts only until the next public call that initializes.
     */
    private LocalFolder2 rootFolder;

    /**
     * Decides whether access checks run at all (isPermissionEnabled) and supplies the default
     * permission sets; replaced by setPermissions.
     */
    private PermissionContext permissions;

    /**
     * Created once in the constructor with this repository; it receives every folder and resource
     * change through the listener methods.
     */
    private Indexer indexer;

    /**
     * Null until initialize or refresh runs, so searchResources relies on its own initialize call
     * before using it.
     */
    private RepositorySearcher reportLookup;

    /**
     * Stays null until refresh starts the indexing thread; reset joins it.
     */
    private Thread indexerThread;

    /**
     * Stored before the null check below, so a null root still throws from the constructor.
     */
    private final URI root;

    /**
     * Initiate a new repository with the specified root-location.
     * 
     * @param root the URI of the root-location of this repository.
     */
    public FileRepository( URI root )
    {
        // Uses a ConfigPermissionContext as the permission source; create delegates here.
        this( root, new ConfigPermissionContext() );
    }

    /**
     * Creates a new repository with the specified location and permissions.
     * 
     * @param root the root location of the repository
     * @param permissions permissions used on the repository
     */
    public FileRepository( URI root, PermissionContext permissions )
    {
        this.root = root;

        if( root == null )
            throw new NullPointerException( Messages.getMsg( "error.NPE.repo.null" ) );
        // File(URI) itself rejects URIs that are not absolute, hierarchical "file" URIs with an
        // IllegalArgumentException, before the checks below run.
        File file = new File( root );
        // A missing path passes this check; only an existing regular file is refused, and the
        // directory is created later by initialize.
        if( file.isFile() )
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.repo.notdir" ) );
        // The check runs on the decoded file path, so an encoded "|" in the URI is refused as
        // well.
        if( file.getPath().indexOf( "|" ) != -1 )
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.repo.notallowed.char", "|" ) );

        this.permissions = permissions;
        // The indexer holds this repository, but no indexing thread starts until refresh.
        indexer = new Indexer( this );
    }

    /**
     * Creates the root folder and, if its directory does not exist yet,
     * creates the directory with default permissions.
     */
    private synchronized void initialize()
    {
        // Runs on each call, rebuilding the folder object; the permission context in force at that
        // moment is handed to it.
        rootFolder = LocalFolder2.create( root, null, permissions, this );
        if( !rootFolder.exists() )
        {
            // The return value of mkdirs is not checked; a failure only shows up later, for
            // example as exists returning false.
            new File( root ).mkdirs();
            if( permissions.isPermissionEnabled() )
            {
                FolderPermissions p = FolderPermissions.create( rootFolder.getUri(), permissions );
                // With permissions enabled, everyone gets access value 4 on every resource, and
                // the current web user, if known, additionally gets 7.
                p.addPermission( 4, "*", "*", false );
                WebUserInfo userInfo = permissions.getWebUserInfo();
                if( userInfo != null )
                {
                    p.addPermission( 7, "*", userInfo.getWebUserName(), false );
                }
                rootFolder.setPermissions( p );
            }
            else
            {
                FolderPermissions p = FolderPermissions.create( rootFolder.getUri(), permissions );
                // Without permission checks, everyone gets the unrestricted access taken from
                // FolderPermissions.UNRESTRICTED for "*".
                p.addPermission( FolderPermissions.UNRESTRICTED.getAccess( "*" ), "*", "*", false );

                rootFolder.setPermissions( p );
            }

            try
            {
                URL jar = new File( rootFolder.getUri() ).toURL();
                // The permission set is written into the root directory; any failure is only
                // logged, so the repository still initializes without a saved set.
                rootFolder.getPermissionSet().save( jar );
            }
            catch( Exception e )
            {
                BaseUtils.error( Messages.getMsg( "error.cclog.repo.permission", e.getMessage() ) );
            }
        }
        // Runs whether or not the directory was just created, so the listener and searcher are set
        // up on every initialize.
        initSearch();
    }

    /**
     * Returns the location of the root-repository.
     */
    public URI getLocation()
    {
        initialize();
        // Stays as a guard in case LocalFolder2.create yields null, in which case callers get
        // null.
        if( rootFolder == null )
        {
            return null;
        }
        return rootFolder.getUri();
    }

    /**
     * Gets the number of reports in the repository.
     * 
     * @return number of reports
     */
    public int getReportCount()
    {
        initialize();
        // With permissions enabled, only resources listed under access value 4 are counted;
        // otherwise value 1024 is used, and both listings include subfolders.
        return countReports( rootFolder );
    }

    /**
     * Returns the total size of all files in the repository directory and its
     * subdirectories.
     * 
     * @return total length.
     */
    public long getTotalLength()
    {
        initialize();
        URI uri = rootFolder.getUri();
        // Counts every file under the directory, not only reports, and adds nothing for files that
        // cannot be read.
        return getSizeOf( new File( uri ) );
    }

    /**
     * Returns the root-folder where the files of the repository are located.
     * 
     * @return root folder.
     */
    public Folder getRootFolder()
    {
        initialize();
        return rootFolder;
    }

    /**
     * Returns a list of the resources in this repository.
     * 
     * @return list of resources.
     */
    public List<BaseResource> listResources()
    {
        initialize();
        // Uses the same access value choice as getReportCount and keeps only BaseResource entries.
        return getReportsIn( rootFolder );
    }

    @Override
    public boolean moveResource( Resource2 source, Folder parentFolder )
    {
        initialize();
        // The source is deleted only after the save succeeded; the result is that of the delete,
        // so a saved copy can remain when deleting fails.
        if( saveResource( source, parentFolder ) )
            return source.delete();

        return false;
    }

    @Override
    public boolean saveResource( Resource2 source, Folder parentFolder )
    {
        initialize();
        // Null arguments give false rather than an exception.
        if( source == null || parentFolder == null )
        {
            return false;
        }

        if( permissions.isPermissionEnabled() )
        {
            // The source must allow access value 4 in its own folder and the target must allow 6;
            // with permission checks off, none of these checks run and any Folder type is
            // accepted.
            PathUtils.checkAccess( source.getParent(), source.getName(), 4 );
            if( !(parentFolder instanceof LocalFolder2) )
                throw new IllegalArgumentException( Messages.getMsg( "error.IAE.repo.move.impl" ) );

            PathUtils.checkAccess( (LocalFolder2)parentFolder, source.getName(), 6 );
        }

        // Only FileReport resources can be copied; any other Resource2 type gives false with
        // nothing written.
        if( source instanceof FileReport )
        {
            return ((FileReport)source).copyTo( new File( parentFolder.getUri() ) );
        }
        return false;
    }

    @Override
    public boolean copyFolder( Folder source, Folder target )
    {
        // Passes isMove true to transfer, so the source folder is deleted once its content has
        // been moved.
        initialize();
        if( !source.exists() )
        {
            throw new IllegalStateException( Messages.getMsg( "error.cclog.folder.removed" ) );
        }

        if( PathUtils.canCopy( source, target ) )
        {
            throw new IllegalAccessError( Messages.getMsg( "error.cclog.repo.move.failed" ) );
        }

        // Validation beyond existence, such as refusing the root or the target itself, happens
        // inside transfer.
        return transfer( source, target, true );
    }

    @Override
    public boolean duplicateFolder( Folder source, Folder target )
    {
        initialize();
        if( !source.exists() )
        {
            throw new IllegalStateException( Messages.getMsg( "error.cclog.folder.removed" ) );
        }

        if( PathUtils.canCopy( source, target ) )
        {
            throw new IllegalAccessError( Messages.getMsg( "error.cclog.repo.copy.failed" ) );
        }

        // Passes isMove false, so the source folder stays in place and only a copy is built under
        // the target.
        return transfer( source, target, false );
    }

    /**
     * Transfers a folder.
     * 
     * @param source Folder to be transfered.
     * @param target Destination folder.
     * @param isMove :true if move;false if copy.
     * @return <code>true</code> the transfer was successfully;
     *         <code>false</code> the transfer was unsuccessfully.
     */
    private boolean transfer( Folder source, Folder target, boolean isMove )
    {
        if( source == null || target == null )
        {
            return false;
        }

        // Both paths are decoded before comparison so that percent-encoded and plain forms of the
        // same path match.
        String folderPath = PathUtils.decode( source.getUri().getPath() );
        String targetPath = PathUtils.decode( target.getUri().getPath() );

        // The repository root itself may never be transferred.
        if( PathUtils.isSamePath( folderPath, PathUtils.decode( getLocation().getPath() ) ) )
        {
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.repo.move.root" ) );
        }

        if( PathUtils.isSamePath( folderPath, targetPath ) )
        {
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.repo.copy.self" ) );
        }

        if( permissions.isPermissionEnabled() )
        {
            // When permissions are enabled, every resource under the source must be listed both
            // with access value 6 and with 1024; if the counts differ, some resource lacks the
            // needed access and the whole transfer is refused before anything changes.
            List<Resource2> list1 = ((LocalFolder2)source).listResources( 6, true );
            List<Resource2> list2 = ((LocalFolder2)source).listResources( 1024, true );

            if( list1.size() != list2.size() )
            {
                throw new AccessDeniedException( Messages.getMsg( "error.ADE.repo.permission" ) );
            }
        }

        // Checks if target folder has the same sub-folder as source folder.
        List<Folder> list = target.getFolders();
        if( list != null )
        {
            // An existing subfolder with the source's name in the target stops the transfer with
            // false instead of merging into it.
            for( Folder tempFolder : list )
            {
                if( tempFolder.getName().equals( source.getName() ) )
                {
                    return false;
                }
            }
        }
        // The destination folder comes from the target by name; a null result ends the transfer
        // with false before any resource is touched.
        Folder realFolder = target.getFolder( source.getName() );
        if( realFolder == null )
        {
            return false;
        }

        // The listing includes resources of all subfolders, so only those whose direct parent has
        // the source's name are handled here; deeper ones are handled by the recursive calls
        // below.
        List<BaseResource> rlist = getReportsIn( source );
        String folderName = source.getName();

        if( rlist != null )
        {
            Resource2 report;
            for( Iterator<BaseResource> iterator = rlist.iterator(); iterator.hasNext(); )
            {
                report = iterator.next();
                if( folderName.equals( report.getParent().getName() ) )
                {
                    if( isMove )
                    {
                        // Per-resource results are ignored, so a failing move or copy of one
                        // report does not stop the folder transfer.
                        moveResource( report, realFolder );
                    }
                    else
                    {
                        saveResource( report, realFolder );
                    }
                }
            }
        }

        try
        {
            String sourceDir = PathUtils.withEndSlash( source.getUri().getPath() );
            String targetDir = PathUtils.withEndSlash( realFolder.getUri().getPath() );

            URL sourceUrl = IOFunctions.getFileURL( sourceDir );
            URL targetUrl = IOFunctions.getFileURL( targetDir );
            // Copies the permission file of the source directory into the new directory; failures
            // are logged and the transfer goes on.
            PermissionFiles.save( targetUrl, PermissionFiles.load( sourceUrl ) );
        }
        catch( Throwable e )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.repo.copy.permission", e.getLocalizedMessage() ) );
        }

        List<Folder> foldersList = null;
        boolean result = true;
        foldersList = source.getFolders();
        if( foldersList != null && foldersList.size() != 0 )
        {
            try
            {
                ((LocalFolder2)target).getStore().addListener( new FolderEvent( target, 0 ) );
            }
            catch( NullPointerException exp )
            {
                exp.printStackTrace();
            }
            for( Folder folder : foldersList )
            {
                if( isMove )
                {
                    // Each subfolder is moved recursively. Example: with subfolders B and C,
                    // moving B leaves C so the loop continues; after C is moved the source has
                    // none left, and the result of deleting the source is returned.
                    copyFolder( folder, realFolder );
                    if( source.getFolders().size() == 0 )
                    {
                        return source.delete( true );
                    }
                    else
                    {
                        continue;
                    }
                }
                else if( !duplicateFolder( folder, realFolder ) )
                {
                    result = false;
                }
                source.getFolders();
            }
            return result;
        }

        // A move of a folder without subfolders ends by deleting the source with its remaining
        // content.
        if( isMove )
        {
            return source.delete( true );
        }

        try
        {
            ((LocalFolder2)target).getStore().addListener( new FolderEvent( target, 0 ) );
        }
        catch( NullPointerException e )
        {
            e.printStackTrace();
        }
        // The copy of a folder without subfolders reports success once the change event has been
        // sent, whatever the per-resource results were.
        return true;
    }

    /**
     * Returns a list of found resources according to given text.
     * 
     * @return a list of found resources.
     */
    public List<BaseResource> searchResources( String searchKey )
        throws Exception
    {
        initialize();

        List<BaseResource> list = new ArrayList<>();
        // Search hits are resource paths, each resolved again through getResource so the usual
        // path and permission handling applies.
        List<String> reportsFound = reportLookup.search( searchKey );
        BaseResource report = null;
        for( String reportName : reportsFound )
        {
            if( reportName == null )
                continue;

            try
            {

                report = getResource( reportName );
                if( report != null )
                {
                    if( permissions.isPermissionEnabled() )
                    {
                        FolderPermissions p1 = report.getParent().getPermissionSet();
                        // With permissions enabled, a hit is kept only when the access for its
                        // name in the parent's permission set contains bit 4.
                        if( (p1.getAccess( report.getName() ) & 4) == 4 )
                            list.add( report );
                    }
                    else
                    {
                        list.add( report );
                    }
                }
            }
            catch( AccessDeniedException ade )
            {
                // resources without access are skipped
            }

        }
        return list;
    }

    private long getFileSize( File f )
    {
        if( f.canRead() )
        {
            return f.length();
        }
        return 0;
    }

    /**
     * Counts the number of reports in the folder <code>folder</code>.
     */
    private int countReports( LocalFolder2 folder )
    {
        // A null folder counts as zero reports.
        if( folder == null )
            return 0;
        int right = permissions.isPermissionEnabled() ? 4 : 1024;
        return folder.listResources( right, true ).size();
    }

    private long getSizeOf( File dir )
    {
        long size = 0;
        if( dir.isDirectory() )
        {
            File[] files = dir.listFiles();
            // Recurses into subdirectories, so the total covers the whole tree; a path that is not
            // a directory gives 0.
            for( int i = 0; i < files.length; i++ )
            {
                if( files[i].isDirectory() )
                {
                    size += getSizeOf( files[i] );
                }
                else
                {
                    size += getFileSize( files[i] );
                }
            }
        }
        return size;
    }

    /**
     * Returns a list of the reports.
     */
    private List<BaseResource> getReportsIn( Folder folder )
    {
        // A null folder gives null, not an empty list; transfer checks for that.
        if( folder == null )
            return null;
        int right = permissions.isPermissionEnabled() ? 4 : 1024;
        // The cast requires a LocalFolder2; any other Folder type throws ClassCastException.
        List<Resource2> arList = ((LocalFolder2)folder).listResources( right, true );
        List<BaseResource> resources = new ArrayList<>();
        if( arList != null )
        {
            for( Resource2 resource : arList )
            {
                if( resource instanceof BaseResource )
                {
                    resources.add( (BaseResource)resource );
                }
            }
        }
        return resources;
    }

    @Override
    public boolean exists()
    {
        initialize();
        if( rootFolder != null )
        {
            URI uri = rootFolder.getUri();
            File file = new File( uri );
            // True only when the root URI currently points to an existing directory.
            if( file.isDirectory() )
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isLocked()
    {
        initialize();
        if( permissions.isPermissionEnabled() )
        {
            // With permissions enabled, every resource must be listed under access value 2 as well
            // as 1024, otherwise AccessDeniedException is thrown before anything is removed.
            List<Resource2> listDelete = ((LocalFolder2)getRootFolder()).listResources( 2, true );
            List<Resource2> listList = ((LocalFolder2)getRootFolder()).listResources( 1024, true );

            if( listDelete.size() != listList.size() )
            {
                throw new AccessDeniedException( Messages.getMsg( "error.ADE.repo.del.permission" ) );
            }
        }
        // Returns the result of clearing the root folder, so this call empties the repository
        // content on disk.
        return ((LocalFolder2)getRootFolder()).clear();

    }

    /**
     * @see com.inet.report.repository.Repository#isEmpty()
     */
    @Override
    public boolean isEmpty()
    {
        initialize();
        // Passes true to include subdirectories, so content anywhere in the tree makes the
        // repository non-empty.
        return !LocalFolder2.hasContent( ((LocalFolder2)getRootFolder()).getDirectory(), true );
    }

    /**
     * @see com.inet.report.repository.Repository#removeFolder(com.inet.report.repository.Folder)
     */
    @Override
    public boolean removeFolder( Folder folder )
    {
        if( folder == null )
        {
            // A null folder counts as success.
            return true;
        }

        Folder parentFolder = folder;
        // Climbs to the topmost ancestor, which is then moved into the root folder.
        while( parentFolder != null && parentFolder.getParent() != null )
        {
            parentFolder = parentFolder.getParent();
        }

        if( parentFolder != null )
        {
            return parentFolder.moveTo( getRootFolder() );
        }

        try
        {
            return isUnderRoot( folder.getUri(), getRootFolder() );
        }
        catch( Exception e )
        {
            return false;
        }
    }

    /**
     * Checks if the specified <code>uri</code> is inside the scope of
     * <code>rootFolder</code>.
     * 
     * @param uri URL to be checked.
     * @param rootFolder Folder represent for root.
     * @return <code>true</code> is within the scope;<code>false</code> not
     *         within the scope.
     */
    public static boolean isUnderRoot( URI uri, Folder rootFolder )
    {
        // Null arguments are logged and answered with false rather than thrown.
        if( uri == null )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.repo.scope.urinull" ) );
            return false;
        }

        if( rootFolder == null )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.repo.scope.rootnull" ) );
            return false;
        }

        String path = rootFolder.getUri().getPath();
        String checkedPath = uri.getPath();

        // Compares raw URI paths, without the decoding that transfer applies.
        return PathUtils.isParentPath( path, checkedPath );
    }

    @Override
    public Resource2 findResource( String requestURL )
    {
        initialize();
        // Splitting on both separators accepts "a/b/x.rpt" as well as "a\b\x.rpt".
        Pattern p = Pattern.compile( "[/\\\\]" ); // "/" if required in URI,
                                                  // "\\\\" works for Windows
        String[] folders = p.split( requestURL );
        int length = folders.length;
        // The last segment is the resource name; for "reports/sales/q1.rpt" it is "q1.rpt" and the
        // folders walked are "reports" and "sales".
        String reportName = folders[length - 1];
        // Any ".." segment, in the name or a folder, makes the lookup return null so paths cannot
        // climb above the root.
        if( isParentReference( reportName ) )
        {
            return null;
        }
        Folder folder = getRootFolder();
        for( int i = 0; i < length - 1; i++ )
        {
            String fname = folders[i];
            // Empty segments from a leading separator or doubled separators are skipped, so
            // "/a//x.rpt" resolves like "a/x.rpt".
            if( fname.trim().length() == 0 )
                continue;
            if( isParentReference( fname ) )
            {
                return null;
            }

            // Each step goes through createFolder, so walking a path can create folders that did
            // not exist.
            folder = folder.createFolder( fname );
            if( folder == null )
            {
                return null;
            }
        }
        // With permissions enabled, the final folder must allow access value 4 for the resource
        // name, otherwise PathUtils throws.
        if( hasPermissions() )
            PathUtils.checkAccess( folder, reportName, 4 );

        return folder.findResource( reportName );
    }

    /**
     * Checks if the given path segment refers to the parent directory.
     */
    private static boolean isParentReference( String segment )
    {
        // Whitespace is trimmed first, so " .. " counts as a parent reference too.
        return segment != null && segment.trim().equals( ".." );
    }

    @Override
    public boolean setPermission( int permission, String rules, Folder folder )
    {
        initialize();
        // Without permission checks every request is granted.
        if( !hasPermissions() )
            return true;
        int test = folder.getPermissionSet().getAccess( rules );
        // All requested bits must be present. Example: permission 6 against access 7 gives 6 and
        // passes; against access 4 it gives 4 and fails.
        if( (permission & test) == permission )
            return true;

        return false;
    }

    @Override
    public boolean hasPermissions()
    {
        return permissions.isPermissionEnabled();
    }

    @Override
    public void folderChanged( ResourceEvent e )
    {
        // Resource events of type 2 remove the resource from the index; any other type updates it,
        // and the indexer is then told that changes are pending.
        if( e.getType() == 2 )
        {
            indexer.removeResource( e.getSource() );
        }
        else
        {
            indexer.updateResource( e.getSource() );
        }
        indexer.notifyChanges();
    }

    @Override
    public void resourceChanged( FolderEvent e )
    {
        // Folder events of type 2 remove the folder from the index; any other type updates it,
        // followed by the same change notice.
        if( e.getType() == 2 )
        {
            indexer.removeFolder( e.getSource() );
        }
        else
        {
            indexer.updateFolder( e.getSource() );
        }
        indexer.notifyChanges();
    }

    @Override
    public PermissionContext getPermissionManager()
    {
        return permissions;
    }

    void setPermissions( PermissionContext permissions )
    {
        // The root folder is rebuilt with the old context first, then handed the new context
        // below; later initialize calls build it with the new one.
        initialize();
        this.permissions = permissions;
        ((LocalFolder2)getRootFolder()).setPermissionHandler( permissions );
        // Without permission checks, grants access 7 to everyone on "*.*" in the existing root
        // permission set; nothing is added when the root has no set or permissions are enabled.
        int permission = 7;
        FolderPermissions ps = rootFolder.getPermissionSet();
        if( ps != null && !permissions.isPermissionEnabled() )
            ps.addPermission( permission, "*.*", "*", false );
    }

    void setRootFolder( LocalFolder2 rootFolder )
    {
        // Replaced again by the next initialize call.
        this.rootFolder = rootFolder;
    }

    @Override
    public BaseResource getResource( String path )
    {
        initialize();
        Resource2 resource = findResource( path );
        // Resources that are not BaseResource instances are answered with null.
        return resource instanceof BaseResource ? (BaseResource)resource : null;
    }

    @Override
    public void refresh()
    {
        initialize();
        if( rootFolder == null )
        {
            return;
        }

        if( indexer != null )
        {
            // A running indexer is stopped first so that two indexing threads do not work at once.
            reset();
        }

        indexerThread = new Indexer.ReportThread( indexer );
        // The indexer is initialized and marked running before its thread starts, so the thread
        // begins with a prepared, running indexer.
        indexer.init();
        indexer.setRunning( true );
        indexerThread.setPriority( Thread.MIN_PRIORITY );
        indexerThread.setName( "Repository Indexer" );
        indexerThread.start();
        // A fresh searcher over the restarted indexer replaces the old one.
        reportLookup = new RepositorySearcher( indexer );
    }

    public void reset()
    {
        if( indexer == null )
            return;
        // Waits up to 50 times 100 ms, about five seconds, for the indexer to finish; interrupts
        // are ignored and only cut one wait short.
        for( int i = 0; i < 50; i++ )
        {
            if( !indexer.isFinished() )
            {
                try
                {
                    Thread.sleep( 100 );
                }
                catch( InterruptedException e )
                {
                    // ignore
                }
            }
            else
            {
                break;
            }
        }

        // Afterwards the indexer is stopped in any case, and the thread gets up to two more
        // seconds to end.
        indexer.setRunning( false );
        try
        {
            if( indexerThread != null && indexerThread.isAlive() )
                indexerThread.join( 2000 );
        }
        catch( InterruptedException e )
        {
            // ignore
        }
    }

    /**
     * Create a new repository with the specified root location.
     */
    public static Repository create( URI rootLoc )
    {
        // Uses the default ConfigPermissionContext.
        return new FileRepository( rootLoc );
    }

    /**
     * Initialize the search after rootFolder is known.
     */
    private void initSearch()
    {
        // Registering this repository on the root folder is what routes folder and resource
        // changes into the indexer.
        rootFolder.addListener( this );
        reportLookup = new RepositorySearcher( indexer );
    }

    /**
     * @return the indexer
     */
    public Indexer getIndexer()
    {
        initialize();
        return indexer;
    }

    /**
     * @return the indexerThread
     */
    public Thread getIndexThread()
    {
        initialize();
        // Null until refresh has started a thread.
        return indexerThread;
    }
}
