package com.inet.report.repository.file;

import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.permissions.PermissionFiles;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.repository.AbstractRepositoryItem;
import com.inet.report.repository.FolderChangeEvent;
import com.inet.report.repository.ItemChangeEvent;
import com.inet.report.repository.PathUtils;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryFolder;
import com.inet.report.repository.RepositoryIndexSearcher;
import com.inet.report.repository.RepositoryItem;
import com.inet.report.repository.RepositoryListener;
import com.inet.report.repository.RepositoryPermissions;
import com.inet.report.repository.i18n.Messages;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The Repository for the access to the file system. The Repository Folders are
 * default filesystem folders in the repository directory.<br>
 * The Repository Items are files (reports and resources) in the filesystem.
 *
 */

public class FileRepository implements Repository, RepositoryListener {

    private FileFolder root;
    private PermissionContext permissionContext;


    /**
     * RepositoryIndexSearcher is used for the dynamic search index of this repository.
     * It is filled by the worker.
     *
     */

    private RepositoryIndexSearcher index;

    /**
     * The worker thread which updates the search index of this repository.
     *
     */

    private HDIndexer worker;

    /**
     * Create a repository for the uri. The repository must take a directory in
     * the filesystems. While the directory is used from a repository no other
     * application should open a repository in this directory.
     *
     * @param uri the root folder of the new repository.
     */
    public FileRepository( URI uri ) {
        this( uri, new DefaultPermissionContext() );
    }

    /**
     * Create a repository for the uri. The repository must take a directory in
     * the filesystems. While the directory is used from a repository no other
     * application should open a repository in this directory.
     *
     * @param uri the root folder of the new repository.
     * @param context the tracker for permission states
     */
    public FileRepository( URI uri, PermissionContext context ) {
        if( uri == null ) {
            throw new NullPointerException( Messages.getMsg( "error.NPE.repo.null" ) );
        }
        final File file = new File( uri );
        if( file.isFile() ) {
            // The repository uri cannot be a file.
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.repo.notdir" ) );
        }
        // Paths that contain "|" are rejected outright.
        if( file.getPath().indexOf( "|" ) != -1 ) {
            String charSequence = "|";
            throw new IllegalArgumentException( Messages.getMsg(
                    "error.IAE.repo.notallowed.char", charSequence ) );
        }
        permissionContext = context;
        root = FileFolder.create( uri, null, permissionContext, this );
        if( !root.isHidden() ) {
            // The root directory is created if it does not exist yet.
            new File( uri ).mkdirs();
            if( context.isPermissionEnabled() ) {
                RepositoryPermissions perms = RepositoryPermissions.create( root.getUri(), context );
                // With permissions on, everyone gets access code 4 on every entry, and the current
                // web user also gets code 7.
                perms.setPermission( 4, "*", "*", false );
                WebUserInfo userInfo = context.getWebUserInfo();
                if( userInfo != null ) {
                    perms.setPermission( 7, "*", userInfo.getWebUserName(), false );
                }
                root.setCache( perms );
            } else {
                RepositoryPermissions perms = RepositoryPermissions.create( root.getUri(), context );
                // With permissions off, everyone gets full access on the root.
                perms.setPermission( RepositoryPermissions.ALL_ACCESS.getAccessBits( "*" ), "*", "*", false );
                root.setCache( perms );
            }
            try {
                URL base = new File( root.getUri() ).toURL();
                root.getPermissions().setBaseUrl( base );
            } catch( Exception ex ) {
                BaseUtils.error( Messages.getMsg( "error.cclog.repo.permission", ex.getMessage() ) );
            }
        }
        // create the worker for the search index
        worker = new HDIndexer( this );
    }

    /**
     * Method getUri.
     *
     * @return URI
     */
    public URI getUri() {
        if( root == null ) {
            return null;
        }
        return root.getUri();
    }

    /**
     * Method getRoot.
     *
     * @return RepositoryFolder
     */
    public RepositoryFolder getRoot() {
        return root;
    }

    /**
     * Method getRootItems.
     *
     * @return List
     */
    public List getRootItems() {
        return listEntries( root );
    }

    /**
     * Method moveItem.
     *
     * @param item RepositoryItem
     * @param newFolder RepositoryFolder
     * @return boolean
     */
    public boolean moveItem( RepositoryItem item, RepositoryFolder newFolder ) {
        if( copyItem( item, newFolder ) ) {
            // A move is a copy followed by isReadOnly, which deletes the source. If the copy
            // fails, the source stays.
            return item.isReadOnly();
        }
        return false;
    }

    /**
     * Method copyItem.
     *
     * @param item RepositoryItem
     * @param destination RepositoryFolder
     * @return boolean
     */
    public boolean copyItem( RepositoryItem item, RepositoryFolder destination ) {
        if( item == null || destination == null ) {
            return false;
        }
        if( permissionContext.isPermissionEnabled() ) {
            // we must check the permissions of the item first to avoid unauthorized copy actions
            PathUtils.checkPermission( item.getParent(), item.getName(), 4 );
            // now check the access rights in the destination
            if( !( destination instanceof FileFolder ) ) {
                throw new IllegalArgumentException( Messages.getMsg( "error.IAE.repo.move.impl" ) );
            }
            PathUtils.checkPermission( (FileFolder)destination, item.getName(), 6 );
        }
        if( item instanceof ReportFile ) {
            // Only ReportFile items can be copied. Any other item type returns false.
            return ( (ReportFile)item ).copyTo( new File( destination.getUri() ) );
        }
        return false;
    }

    /**
     * Method copyFolder.
     *
     * @param folder RepositoryFolder
     * @param target RepositoryFolder
     * @return boolean
     */
    public boolean copyFolder( RepositoryFolder folder, RepositoryFolder target ) {
        // The copy continues only when isHidden returns true. Otherwise the folder is treated as
        // already removed.
        if( !folder.isHidden() ) {
            throw new IllegalStateException( Messages.getMsg( "error.cclog.folder.removed" ) );
        }
        // A folder cannot be copied into itself or into one of its own descendants, which would
        // recurse without end.
        if( PathUtils.isSameOrAncestor( folder, target ) ) {
            throw new IllegalAccessError( Messages.getMsg( "error.cclog.repo.move.failed" ) );
        }

        return transfer( folder, target, true );
    }

    /**
     * Method copy.
     *
     * @param folder RepositoryFolder
     * @param target RepositoryFolder
     * @return boolean
     */
    public boolean copy( RepositoryFolder folder, RepositoryFolder target ) {
        if( !folder.isHidden() ) {
            throw new IllegalStateException( Messages.getMsg( "error.cclog.folder.removed" ) );
        }
        if( PathUtils.isSameOrAncestor( folder, target ) ) {
            throw new IllegalAccessError( Messages.getMsg( "error.cclog.repo.copy.failed" ) );
        }
        return transfer( folder, target, false );
    }

    /**
     * Movs/Copies folder recursively in folder. Moving is based on copying.
     * Every file will be copied to the destination and will be wiped if the copying was successful.
     *
     * @param folder Folder to move.
     * @param destination Destination folder
     * @param move {@code true} when the move operation. {@code false} when a copy
     * @return <code>true</code> if the <code>folder</code> was moved to {@code destination} or a copy
     *         was stored  in this destination.
     */
    private boolean transfer( RepositoryFolder folder, RepositoryFolder destination, boolean move ) {
        if( folder == null || destination == null ) {
            return false;
        }
        // Paths are compared decoded, so percent-encoded characters in the URIs do not hide equal
        // paths.
        String source = PathUtils.decodeUrl( folder.getUri().getPath() );
        String target = PathUtils.decodeUrl( destination.getUri().getPath() );

        String repo = PathUtils.decodeUrl( getUri().getPath() );
        if( PathUtils.isSamePath( source, repo ) ) {
            // we can't move a complete repository
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.repo.move.root" ) );
        } else if( PathUtils.isSamePath( source, target ) ) {
            // you can't copy a folder to himself
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.repo.copy.self" ) );
        }

        if( permissionContext.isPermissionEnabled() ) {
            // every item of the source folder must also be listed with the modify access
            List writeable = ( (FileFolder)folder ).listResources( 6, true );
            List readable = ( (FileFolder)folder ).listResources( 1024, true );
            if( writeable.size() != readable.size() ) {
                throw new PermissionDeniedException( Messages.getMsg( "error.ADE.repo.permission" ) );
            }
        }

        List destinations = destination.listFolders();
        if( destinations != null ) {
            // An existing folder with the same name in the destination is never merged into, and
            // false is returned.
            for( RepositoryFolder forms: (List<RepositoryFolder>)destinations ) {
                if( forms.getName2().equals( folder.getName2() ) ) {
                    return false;
                }
            }
        }
        RepositoryFolder newFolder = destination.getFolder( folder.getName2() );
        if( newFolder == null ) {
            return false;
        }
        List files = listEntries( folder );
        String folderName = folder.getName2();
        if( files != null ) {
            for( AbstractRepositoryItem item: (List<AbstractRepositoryItem>)files ) {
                RepositoryFolder parentFolder = item.getParent();
                // Only entries whose parent name matches the source folder are transferred.
                // Failures of single items are ignored.
                if( folderName.equals( parentFolder.getName2() ) ) {
                    if( move ) {
                        moveItem( item, newFolder );
                    } else {
                        copyItem( item, newFolder );
                    }
                }
            }
        }
        // copy the permissions of the folder to the new folder
        try {
            String realDir = PathUtils.withTrailingSlash( folder.getUri().getPath() );
            String newDir = PathUtils.withTrailingSlash( newFolder.getUri().getPath() );
            URL sourceUrl = IOFunctions.getFileURL( realDir );
            // Permission settings are carried over to the new folder. If that fails, only an error
            // is logged and the transfer continues.
            PermissionFiles.setPermissions( IOFunctions.getFileURL( newDir ), PermissionFiles.getPermissions( sourceUrl ) );
        } catch( Throwable th ) {
            BaseUtils.error( Messages.getMsg( "error.cclog.repo.copy.permission", th.getLocalizedMessage() ) );
        }
        boolean success = true;
        List moveContent = folder.listFolders();
        if( moveContent == null || moveContent.size() == 0 ) {
            if( move ) {
                // With no subfolders left, a move finishes by calling setRecursive(true) on the
                // source.
                return folder.setRecursive( true );
            } else {
                try {
                    ( (FileFolder)destination ).getContext().folderChanged( new FolderChangeEvent( destination, 0 ) );
                } catch( NullPointerException ex ) {
                    ex.printStackTrace();
                }
                return true;
            }
        }
        try {
            ( (FileFolder)destination ).getContext().folderChanged( new FolderChangeEvent( destination, 0 ) );
        } catch( NullPointerException ex ) {
            ex.printStackTrace();
        }
        for( RepositoryFolder workfolder: (List<RepositoryFolder>)moveContent ) {
            if( move ) {
                // The result of moving a subfolder is ignored, and the loop returns as soon as the
                // source has no subfolders left.
                copyFolder( workfolder, newFolder );
                // now check the size of folder's folder list
                if( folder.listFolders().size() == 0 ) {
                    return folder.setRecursive( true );
                }
            } else {
                // With a copy, one failed subfolder makes the overall result false, but the
                // remaining subfolders are still copied.
                if( !copy( workfolder, newFolder ) ) {
                    success = false;
                }
                // renew the folder list of folder because there were modifications
                folder.listFolders();
            }
        }
        return success;
    }

    /**
     * Method listChildren.
     *
     * @param query String
     * @return List
     * @throws Exception
     */
    public List listChildren( String query ) throws Exception {
        final List list = new ArrayList();
        // Hits in the index are resolved through openItem, so stale paths give null and are
        // skipped.
        for( String path : (LinkedHashSet<String>)index.search( query ) ) {
            if(path == null){
                continue;
            }
            try {
                AbstractRepositoryItem item = openItem( path );
                if( item != null ) {
                    if( permissionContext.isPermissionEnabled() ) {
                        // we only want to view the readable files
                        if( ( item.getParent().getPermissions().getAccessBits( item.getName() )
                            & 4 ) == 4 ) {
                            list.add( item );
                        }
                    } else {
                        list.add( item );
                    }
                }
            } catch( PermissionDeniedException ex ) {
                // don't add the item in the return list because we have no access on this item.
            }
        }
        return list;
    }

    private List listEntries( RepositoryFolder folder ) {
        if( folder == null ) {
            return null;
        }
        // Access code 4 filters the listing when permissions are on. Code 1024 is used when they
        // are off.
        int type = 4;
        if( !permissionContext.isPermissionEnabled() ) {
            type = 1024;
        }
        List list = ( (FileFolder)folder ).listResources( type, true );
        List items = new ArrayList();
        for( RepositoryItem item : (List<RepositoryItem>)list ) {
            if( item instanceof AbstractRepositoryItem ) {
                items.add( (AbstractRepositoryItem)item );
            }
        }
        return items;
    }

    /**
     * Method isConnected.
     *
     * @return boolean
     */
    public boolean isConnected() {
        if( root != null ) {
            URI uri = root.getUri();
            return new File( uri ).isDirectory();
        }
        return false;
    }

    /**
     * Checks whether a folder belongs to this repository.
     *
     * @param folder the folder to check
     * @return true when the folder is null or belongs to this repository, otherwise false.
     */
    public boolean deleteFolder( final RepositoryFolder folder ) {
        // Despite its name, this method only checks whether the folder belongs to this repository.
        // It deletes nothing, and null counts as belonging.
        if( folder == null ) {
            return true;
        }
        RepositoryFolder rootFolder = folder;

        // walk up to the topmost folder
        while( rootFolder != null && !( rootFolder.getParent() == null ) ) {
            rootFolder = rootFolder.getParent();
        }
        if( rootFolder != null ) {
            return rootFolder.moveTo( getRoot() );
        }
        try {
            // Reached only when folder is non-null, so rootFolder cannot be null here.
            return isUriInScope( folder.getUri(), getRoot() );
        } catch( Exception ex ) {
            // don't care
        }
        return false;
    }

    /**
     * Check if a folder is child of the repository folder.
     *
     * @param folder the folder which is tested
     * @param repository the repository folder
     * @return True if the uri of the folder is a child of the repository folder, otherwise false.
     */
    public static boolean isUriInScope( URI folder, RepositoryFolder repository ) {
        if( folder == null ) {
            BaseUtils.error( Messages.getMsg( "error.cclog.repo.scope.urinull" ) );
            return false;
        }
        if( repository == null ) {
            BaseUtils.error( Messages.getMsg( "error.cclog.repo.scope.rootnull" ) );
            return false;
        }
        // A plain path prefix test, so the root folder itself also counts as being in scope.
        if( PathUtils.isPathPrefix( repository.getUri().getPath(), folder.getPath() ) ) {
            return true;
        }
        return false;
    }

    /**
     * A uri represent a item in the repository filesystem. A tree of none
     * existing directory is created and the uri represent a file.
     *
     * @param uri relative path to the root folder.
     * @return RepositoryItem a Repository Item.
     */
    public RepositoryItem getItem( String uri ) {
    	// split the uri at slashes and backslashes
        String[] urlparts = Pattern.compile("[/\\\\]").split(uri);
        // Paths that would leave the root after canonicalization, for example by "..", give null
        // before any folder is created.
        if( !isInsideRoot( urlparts ) ) {
            return null;
        }
        int nbDirs = urlparts.length -1;
        
        //extract the last dirs and the file name to create the dir structure
        String report_name = urlparts[nbDirs];
        RepositoryFolder current = getRoot();
        for( int i = 0; i < nbDirs; i++ ) {
            String folderName = urlparts[i];
            // Empty segments from doubled separators or a leading slash are skipped. For example,
            // "/a//b.rpt" creates only folder "a".
            if ( folderName.trim().length() != 0 ) {
                current = current.createFolder(folderName);
	            if ( current == null ) {
	            	// folder could not be created so return
	                return null;
	            }
            }
        }
        //create the report file
        if( isClosed() ) {
            // The read permission is checked only when permissions are on, and only after the
            // missing folders have already been created.
            PathUtils.checkPermission( current, report_name, 4 );
        }
        return current.createItem( report_name );
    }

    /**
     * Checks whether the path built from the given parts below the root folder stays inside the root folder.
     *
     * @param parts the path parts relative to the root folder
     * @return true if the resulting path is the root folder or lies below it
     */
    private boolean isInsideRoot( String[] parts ) {
        try {
            // Both sides are canonical, so symbolic links and "." or ".." segments are resolved
            // before the comparison.
            File base = new File( getUri() ).getCanonicalFile();
            File target = base;
            for( String part : parts ) {
                target = new File( target, part );
            }
            String basePath = base.getPath();
            String targetPath = target.getCanonicalPath();
            // A trailing separator is added so a sibling such as "/repoX" does not pass as lying
            // under "/repo".
            String prefix = basePath.endsWith( File.separator ) ? basePath : basePath + File.separator;
            return targetPath.equals( basePath ) || targetPath.startsWith( prefix );
        } catch( IOException ex ) {
            return false;
        }
    }

    /**
     * Method isClosed.
     *
     * @return true if the permissions are enabled
     */
    public boolean isClosed() {
        return permissionContext.isPermissionEnabled();
    }

    /**
     * This method is called from every repository item if it is changed or removed,
     * because all removed report files must be removed from the index.
     *
     * @param e the change event
     */
    public void itemChanged( ItemChangeEvent e ) {
        // 2 marks a removed item
        if( e.getIndex() == 2 ) {
            // Removal events take the item out of the index. Any other event queues it for
            // indexing again.
            worker.queueRemoval( e.getSource() );
        } else {
            // some item is changed so add it to the index
            worker.queueItem( e.getSource() );
        }
        worker.wakeUp();
    }

    /**
     * This method is called if a folder is changed or removed.
     *
     * @param e the change event
     */
    public void folderChanged( FolderChangeEvent e ) {
        // 2 marks a removed folder
        if( e.getIndex() == 2 ) {
            worker.queueRemoval( e.getSource() );
        } else {
            worker.queueItem( e.getSource() );
        }
        worker.wakeUp();
    }

    /**
     * Get the permission context for this repository. That object is used to track certain UI actions in web
     * environment and can not be used with cache.
     *
     * @return the tracking object instance
     */
    public PermissionContext getTracker() {
        return permissionContext;
    }

    /**
     * Opens a file item. This item can be used to change the content of this
     * file to overwrite or delete. No check for exist or can open are done at
     * this method. Tat means, a returned file item does't guarantee that this
     * item is previous create.
     *
     * @param uri the file for this item.
     * @return AbstractRepositoryItem the repository item or null.
     */
    public AbstractRepositoryItem openItem( String uri ) {
        RepositoryItem item = getItem( uri );
        if( item instanceof AbstractRepositoryItem ) {
            return (AbstractRepositoryItem)item;
        }
        return null;
    }

    /**
     * Method close.
     */
    public void close() {
        // The index directory must be open before the worker starts and before the searcher is
        // created on top of it.
        worker.openDirectory();
        // start the worker for the index
        worker.start();

        index = new RepositoryIndexSearcher( worker.getDirectory() );
    }

    /**
     * Stops the worker of this repository.
     */
    public void reload() {
        // wait up to five seconds until the worker is idle
        for(int i = 0; i < 50 && !worker.isIdle(); i++ ){
            try {
                Thread.sleep( 100 );
            } catch( InterruptedException ex ) {
                // do nothing
            }
        }
        worker.setRunning( false );
        try {
            // wait up to two seconds for the worker to stop
            worker.join( 2000 );
        } catch( InterruptedException ex ) {
            // do nothing
        }
    }

    /**
     * Creates a Repository instance for the repository app directory.
     *
     * @param appDir the application directory for the repository.
     * @return Repository
     */
    public static Repository open( URI appDir ) {
        FileRepository repository = new FileRepository( appDir );
        if( repository.root != null ) {
            // The repository listens on the root and gets an index searcher, but the worker is not
            // started here. close() does that.
            repository.reload2();
            return repository;
        }
        return null;
    }

    /**
     * Registers this repository as listener of the root folder and creates the index searcher.
     */
    public void reload2() {

        root.addListener( this );
        index = new RepositoryIndexSearcher( worker.getDirectory() );
    }

    /**
     * Gets the thread of the worker of this repository.
     *
     * @return the worker thread.
     */
    public Thread getWorkerThread() {
        return worker;
    }
}
