package com.inet.report.repository.filesystem;

import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.permissions.AccessDeniedException;
import com.inet.report.permissions.PermissionException;
import com.inet.report.permissions.PermissionFiles;
import com.inet.report.permissions.PermissionUrlObject;
import com.inet.report.permissions.ReportLocationChecker;
import com.inet.report.repository.BaseResource;
import com.inet.report.repository.Folder;
import com.inet.report.repository.FolderEvent;
import com.inet.report.repository.PathUtils;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryManager;
import com.inet.report.repository.Resource2;
import com.inet.report.repository.ResourceEvent;
import com.inet.report.repository.ResourceListener;
import com.inet.report.repository.i18n.Messages;
import com.inet.report.repository.permission.ConfigPermissionContext;
import com.inet.report.repository.permission.FolderPermissions;
import com.inet.report.repository.permission.PermissionContext;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Represents a folder in the local file system.
 */
public class LocalFolder2 implements Folder {

    /**
     * This flag lies far above the access bits 1, 2 and 4, so it never mixes with them.
     */
    public static final int TYPE_EXISTS = 1 << 10;

    private URI location;

    private String name;

    private ResourceListener store;

    private FolderPermissions permissions;

    private PermissionContext permissionHandler;

    /**
     * Filter that will discard any hidden folder
     */
    public static final FileFilter folderFilter = new FileFilter() {
        @Override
        public boolean accept( File pathname ) {
            // Only visible directories pass, because names starting with "." are excluded by the
            // hidden folder filter.
            return pathname.isDirectory() && !hiddenFolderFilter.accept( pathname );
        }
    };

    public static final FileFilter hiddenFolderFilter = new FileFilter() {
        @Override
        public boolean accept( File pathname ) {
            return pathname.isDirectory() && pathname.getName().startsWith( "." );
        }
    };

    private final LocalFolder2 parent;

    LocalFolder2( URI location, LocalFolder2 parent, PermissionContext permissionHandler ) {
        this.location = location;
        this.parent = parent;
        this.permissionHandler = permissionHandler;
        this.name = PathUtils.getFileName( location.getPath() );
    }

    /**
     * Creates a folder without a location.
     * @param parent the parent
     * @param permissionHandler the PermissionHandler
     */
    LocalFolder2( LocalFolder2 parent, PermissionContext permissionHandler ) {
        this.parent = parent;
        this.permissionHandler = permissionHandler;
    }

    public static LocalFolder2 create( URI location, LocalFolder2 parent, PermissionContext permHandler, ResourceListener store ) {
        LocalFolder2 folder = new LocalFolder2( location, parent, permHandler );
        folder.addListener( store );
        return folder;
    }

    @Override
    public Folder getFolder( String name ) {
        // Creating a subfolder requires both read and write access (4 | 2) on this folder.
        if( !PathUtils.hasPermission( this, 6 ) ) {
            throw new AccessDeniedException( Messages.getMsg( "error.ADE.subfolder.nowrite" ) );
        }
        Folder newFolder = null;
        File newLocation = new File( new File( location ), name );
        // Hidden names starting with "." are rejected; the hidden filter only matches existing
        // directories, so an existing hidden directory is what it catches.
        if( !hiddenFolderFilter.accept( newLocation ) && PathUtils.isValidFileName( name ) ) {
            newFolder = new LocalFolder2( newLocation.toURI(), this, permissionHandler );
            // An already existing directory also returns null, so this method only ever returns
            // freshly created folders.
            if( !createDirectory( newLocation.toURI() ) ) {
                return null;
            }
            newFolder.addListener( store );
            // take over the permissions of this folder without the temp file patterns
            FolderPermissions permissions = FolderPermissions.create( getUri(), getPermissionHandler() );
            PermissionUrlObject perms = permissions.loadPermissions();
            if( perms != null ) {
                String[] paths = perms.getPatterns();
                if( paths != null ) {
                    for( String path : paths ) {
                        // Patterns starting with ".~" belong to temporary files and are not
                        // inherited by the new subfolder.
                        if( path.startsWith( ".~" ) ) {
                            perms.removeReportPattern( path );
                        }
                    }
                }
            }
            ( (LocalFolder2)newFolder ).setPermissions( permissions );
            // A failure to store the copied permissions is ignored, so the new folder still exists
            // but may lack its own permission file.
            try {
                permissions.save( new File( newFolder.getUri() ).toURL() );
            } catch( Exception e1 ) {
                //ignore
            }
        } else {
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.subfolder.invalide", name ) );
        }
        return newFolder;
    }

    @Override
    public Folder createFolder( String name ) {
        Folder newFolder = null;
        File newLocation = new File( new File( location ), name );
        // Unlike getFolder, nothing is created here; null is returned when the directory does not
        // exist yet.
        if( !hiddenFolderFilter.accept( newLocation ) ) {
            if( newLocation.isDirectory() ) {
                newFolder = new LocalFolder2( newLocation.toURI(), this, permissionHandler );
            }
        } else {
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.subfolder.invalide", name ) );
        }
        if( newFolder != null ) {
            newFolder.addListener( store );
        }
        return newFolder;
    }

    @Override
    public Resource2 getResource( String fileName ) {
        if( !exists() ) {
            throw new IllegalStateException( Messages.getMsg( "error.cclog.folder.removed" ) );
        }
        if( permissionHandler.isPermissionEnabled() ) {
            PathUtils.checkAccess( this, fileName, 2 );
        }
        if( PathUtils.isValidFileName( fileName ) && BaseResource.resourceNameFilter.accept( new File( fileName ) ) ) {
            if( findResource( fileName ) != null ) {
                BaseUtils.error( Messages.getMsg( "error.cclog.resource.create", fileName ) );
                return null;
            }
            return newResource( fileName );
        }
        throw new IllegalArgumentException( Messages.getMsg( "error.IAE.rpt.rename.char", fileName ) );
    }

    @Override
    public boolean clear() {
        try {
            // Listeners learn about the clearing before anything is removed; a missing store is
            // only logged.
            getStore().folderChanged( new FolderEvent( this, 2 ) );
        } catch( NullPointerException e ) {
            e.printStackTrace();
        }
        File directory = getDirectory();
        if( directory == null ) {
            throw new IllegalStateException( Messages.getMsg( "error.ISE.clear.file" ) );
        }
        // Clearing is refused unless every resource in the tree is writable.
        if( permissionHandler.isPermissionEnabled() ) {
            List<Resource2> list = listResources( 2, true );
            if( !isListComplete( list ) ) {
                throw new AccessDeniedException( Messages.getMsg( "error.ADE.clear.nopermission" ) );
            }
        }
        // Subfolders are removed only if all data files could be deleted first.
        boolean success = deleteFiltered( directory, BaseResource.dataFileFilter );
        if( success ) {
            List<Folder> folders = getFolders();
            if( folders != null ) {
                for( int i = 0; i < folders.size(); i++ ) {
                    Folder folder = folders.get( i );
                    folder.delete( true );
                }
            }
        }
        return success;
    }

    @Override
    public boolean delete() {
        return delete( false );
    }

    /**
     * Deletes the resource with the given name.
     * @param name the name of the resource
     * @return true if the resource was deleted.
     */
    public boolean hasFolder( String name ) {
        if( permissionHandler.isPermissionEnabled() ) {
            PathUtils.checkAccess( this, name, 2 );
        }
        // The resource object is created without an existence check, and delete reports whether a
        // file was really removed.
        return newResource( name ).delete();
    }

    /**
    * Creates a new Resource object but does not check if it exists.
    * @param fileName Name of the file
    * @return the new resource.
    */
    protected FileReport newResource( String fileName ) {
        return new FileReport( this, fileName, store, permissionHandler );
    }

    /**
     * returns a list of all not hidden folder in the location directory.
     *
     * @return a new ArrayList containing the folders.
     */
    @Override
    public List<Folder> getFolders() {
        List<Folder> folders = new ArrayList<Folder>();
        // An unreadable folder yields an empty list rather than null, so callers can iterate
        // without checks.
        if( !isReadable() ) {
            return folders;
        }
        File directory = getDirectory();
        if( directory == null ) {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.notexist", getName() ) );
            return folders;
        }
        File[] files = directory.listFiles( folderFilter );
        if( files != null ) {
            for( int i = 0; i < files.length; i++ ) {
                URI folderLocation = files[i].toURI();
                Folder folder = new LocalFolder2( folderLocation, this, permissionHandler );
                // Subfolders without read access are left out of the list.
                if( folder.isReadable() ) {
                    folder.addListener( store );
                    folders.add( folder );
                }
            }
        } else {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.notdir", getName() ) );
            return folders;
        }
        return folders;
    }

    /**
     * Return the parent store.
     * @return parent Store
     */
    protected ResourceListener getStore() {
        return store;
    }

    /**
     * Returns the current location of this folder.
     * @return the location
     */
    @Override
    public URI getUri() {
        return location;
    }

    /**
     * only the folder name without the path
     * @return the name of the folder
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Find a Resource with the name of resourceString in this folder.<br>
     * This operation does not depend on any cache.
     * @param resourceString Name of the resource to search
     * @return the found Resource or null if not found.
     */
    @Override
    public Resource2 findResource( String resourceString ) {
        if( permissionHandler.isPermissionEnabled() ) {
            PathUtils.checkAccess( this, resourceString, 4 );
        }
        File newLocation = new File( new File( getUri() ), resourceString );
        if( newLocation.isFile() ) {
            FileReport resource = newResource( resourceString );
            // The resource is marked as saved because its file already exists on disk.
            resource.setSaved( true );
            return resource;
        }
        return null;
    }

    /**
     * Get all files inside the folder.
     * @return the List of the resources.
     */
    @Override
    public List<Resource2> getResources() {
        return listResources( 4, false );
    }

    @Override
    public boolean rename( String filename ) {

        if( permissionHandler.isPermissionEnabled() ) {
            List<Resource2> list = listResources( 2, true );
            if( !isListComplete( list ) ) {
                throw new AccessDeniedException( Messages.getMsg( "error.ADP.folder.rename" ) );
            }
        }
        if( !PathUtils.isValidFileName( filename ) ) {
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.file.invalide", filename ) );
        }
        String currentLocation = getPath();
        // The last occurrence of the name in the path is replaced, so parent folders with the same
        // name are left untouched.
        int pos = currentLocation.lastIndexOf( getName() );

        if( pos == -1 ) {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.rename", getName() ) );
            return false;
        }
        String pathResult = currentLocation.substring( 0, pos ) + filename + '/';
        File oldFolder = getDirectory();
        if( oldFolder == null || !oldFolder.exists() ) {
            throw new IllegalStateException( Messages.getMsg( "error.cclog.folder.removed" ) );
        }
        File newLocation = new File( pathResult );
        if( newLocation.exists() ) {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.rename.exist", getName() ) );
            return false;
        }
        // Listeners are notified before the rename and again afterwards, with event type 0 on
        // success or type 2 again on failure.
        try {
            getStore().folderChanged( new FolderEvent( this, 2 ) );
        } catch( NullPointerException e ) {
            e.printStackTrace();
        }
        boolean renamed = oldFolder.renameTo( newLocation );
        if( renamed ) {
            this.location = newLocation.toURI();
            // The name is recomputed from the new URI instead of taking the passed filename
            // directly.
            name = PathUtils.getFolderName( this.location );
            // The cached permission set belongs to the old location and is rebuilt lazily from the
            // new one by getPermissionSet.
            permissions = null;
            try {
                getStore().folderChanged( new FolderEvent( this, 0 ) );
            } catch( NullPointerException e ) {
                e.printStackTrace();
            }
        } else {
            try {
                getStore().folderChanged( new FolderEvent( this, 2 ) );
            } catch( NullPointerException e ) {
                e.printStackTrace();
            }
        }
        return renamed;
    }

    private boolean createDirectory( URI location ) {
        File dir = new File( location );
        if( dir.isDirectory() ) {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.rename.exist" ) );
            return false;
        }
        return dir.mkdirs();
    }

    File getDirectory() {
        File directory = new File( getUri() );
        if( !directory.isDirectory() ) {
            return null;
        }
        return directory;
    }

    @Override
    public boolean copyFolder( Folder sourceFolder ) {
        // A true result from canCopy aborts the copy with an error.
        if( PathUtils.canCopy( this, sourceFolder ) ) {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.copy.source" ) );
            return false;
        }

        List<Folder> subfolders = getFolders();

        // The given folder is used as the copy target and must be a LocalFolder2, otherwise the
        // cast fails.
        copySubfolders( (LocalFolder2)sourceFolder, subfolders );
        try {
            getStore().folderChanged( new FolderEvent( sourceFolder, 0 ) );
        } catch( NullPointerException e ) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Copies the given subfolders of this folder recursively into the target folder.
     * @param currentFolder the target folder
     * @param subfolders the subfolders to copy
     */
    private void copySubfolders( LocalFolder2 currentFolder, List<Folder> subfolders ) {
        if( !isValidCopyTarget( currentFolder ) ) {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.copy.target" ) );
            return;
        }
        for( Folder sub : subfolders ) {
            List<Folder> dirs = sub.getFolders();
            // getFolder creates the target subfolder and returns null if it already exists, so
            // existing subfolders are skipped together with their content.
            LocalFolder2 dest = (LocalFolder2)currentFolder.getFolder( sub.getName() );
            if( dest != null ) {
                ( (LocalFolder2)sub ).copySubfolders( dest, dirs );
            }
        }
        // Resources and the permission file are copied after the subfolders have been handled.
        finishCopy( currentFolder );
    }

    private boolean isValidCopyTarget( Folder destFolder ) {
        if( !( destFolder instanceof LocalFolder2 ) ) {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.copy.impl" ) );
            return false;
        }
        File dir = ( (LocalFolder2)destFolder ).getDirectory();
        if( dir == null || !dir.exists() ) {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.copy.destdir", destFolder.getUri().getPath() ) );
            return false;
        }
        if( !dir.isDirectory() ) {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.copy.destfile", destFolder.getUri().getPath() ) );
            return false;
        }
        return true;
    }

    /**
     * Copy the resources to the destination folder and set iNet file permissions.
     * @param destFolder The destination folder.
     */
    private void finishCopy( LocalFolder2 destFolder ) {
        File newLocation = destFolder.getDirectory();
        String path = PathUtils.withTrailingSlash( getUri().getPath() );
        String newPath = PathUtils.withTrailingSlash( destFolder.getUri().getPath() );

        //copy the permissions file
        try {
            URL inetPermission = IOFunctions.getFileURL( path );
            PermissionFiles.save( IOFunctions.getFileURL( newPath ), PermissionFiles.load( inetPermission ) );
        } catch( Throwable e ) {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.copy.fail", e.getLocalizedMessage() ) );
        }
        // Only resources with read and write access are copied when permissions are enabled.
        List<Resource2> resources = listResources( 6, false );
        for( Resource2 fileReport : resources ) {
            ( (FileReport)fileReport ).copyTo( newLocation );
        }
    }

    @Override
    public int getPermission( String fileName ) {
        FolderPermissions permissions = getPermissionSet();
        int p = permissions.getAccess( fileName );

        File f = getDirectory();
        // A missing directory yields no access at all, even if the permission set would grant
        // some.
        if( f == null ) {  // shall normally not be
            return 0;
        }

        try {
            File newLocation = new File( new File( getUri() ), fileName );
            if( newLocation.isFile() ) {
                // Permission bits are 4 read, 2 write and 1 for repository access; each bit is
                // removed only if set, so the subtraction can never turn into borrowing from
                // another bit.
                if( !newLocation.canRead() && ( p & 4 ) == 4 ) {
                    p -= 4;
                }
                if( !newLocation.canWrite() && ( p & 2 ) == 2 ) {
                    p -= 2;
                }
                // The file name is URL encoded so characters such as spaces or '#' do not break
                // the URL resolved against the folder URI.
                URL url = new URL( getUri().toURL(), URLEncoder.encode( fileName, "UTF-8" ) );
                String path = PathUtils.relativePath( getRepository(), url.toURI() );
                if( path == null ) {
                    path = url.getPath();
                }
                if( path.startsWith( "/" ) ) {
                    path = path.substring( 1 );
                }
                boolean ok = false;
                try {
                    // The location is first checked as "repo:path" and then as "repo:/path";
                    // either form being accepted keeps bit 1.
                    URL logicURL = new URL( "repo:" + path );
                    ReportLocationChecker.checkLocation( logicURL, permissions.getContextProperties() );
                    ok = true;
                } catch( PermissionException e ) {
                } catch( MalformedURLException e ) {
                }
                if( !ok ) {
                    try {
                        URL logicURL = new URL( "repo:/" + path );
                        ReportLocationChecker.checkLocation( logicURL, permissions.getContextProperties() );
                        ok = true;
                    } catch( PermissionException e ) {
                    } catch( MalformedURLException e ) {
                    }
                }
                // Both checks failed, so bit 1 is dropped, e.g. an access of 7 becomes 6.
                if( !ok && ( p & 1 ) == 1 ) {
                    // the location is not accessible via the repository
                    p--;
                }
            }
        } catch( Throwable th ) {
            BaseUtils.printStackTrace( th );
        }
        return p;
    }

    /**
     * Returns the permissions of this folder and creates them on first use.
     *
     * @return the permissions of this folder.
     */
    public FolderPermissions getPermissionSet() {
        // The permission set is built on first use and reset by rename and setPermissionHandler.
        if( permissions == null ) {
            permissions = FolderPermissions.create( location, permissionHandler );
        }
        return permissions;
    }

    @Override
    public boolean isRoot() {
        Repository rep = getRepository();
        if( rep != null ) {
            // A folder is the root when its path equals the root folder path of the repository it
            // belongs to.
            return moveTo( rep.getRootFolder() );
        }
        return false;
    }

    @Override
    public Repository getRepository() {
        List<Repository> repositories = RepositoryManager.getInstance().getRepositories();
        for( Repository repository : repositories ) {
            // Repositories are asked in order, and the first one for which removeFolder returns
            // true is returned.
            if( repository.removeFolder( this ) ) {
                return repository;
            }
        }
        return null;
    }

    void setPermissions( FolderPermissions permissions ) {
        this.permissions = permissions;
    }

    @Override
    public void addListener( ResourceListener store ) {
        this.store = store;
    }

    @Override
    public List<Resource2> listResources( int searchedAccess, boolean recursive ) {

        FolderPermissions ps = getPermissionSet();
        File[] files;
        File parentFolder = getDirectory();
        if( parentFolder == null ) {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.notexsist", getName() ) );
            // A null result, not an empty list, signals a missing or unreadable directory.
            return null;
        }

        files = parentFolder.listFiles( BaseResource.dataFileFilter );
        if( files == null ) {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.ioerror", getName() ) );
            return null;
        }

        List<Resource2> list = new ArrayList<Resource2>();
        for( int i = 0; i < files.length; i++ ) {
            String fname = files[i].getName();
            // Temporary files starting with ".~" are skipped here and listed by listTempResources
            // instead.
            if( fname != null && fname.startsWith( ".~" ) ) {
                continue; //skip temp files.
            }
            if( permissionHandler.isPermissionEnabled() ) {
                int access = ps.getAccess( fname );
                // TYPE_EXISTS in the searched access disables the permission filter, so every
                // non-temp data file is listed; otherwise a file is kept only if its access holds
                // all bits of searchedAccess, e.g. searched 6 needs both 4 and 2.
                if( ( searchedAccess & TYPE_EXISTS ) == 0 && ( searchedAccess & access ) != searchedAccess ) {
                    continue; // the file does not fit
                }
            }
            try {
                FileReport resource = new FileReport( this, fname, store, permissionHandler );
                list.add( resource );
            } catch( AccessDeniedException e ) {
                continue;
            }
        }
        if( recursive ) {
            List<Folder> folders = getFolders();
            if( folders != null ) {
                for( Folder folder : folders ) {
                    // Resources of readable subfolders are appended after this folder's own files,
                    // depth first.
                    List<Resource2> resFolder = ( (LocalFolder2)folder ).listResources( searchedAccess, recursive );
                    list.addAll( resFolder );
                }
            }
        }
        return list;
    }

    /**
     * Returns true if the given directory contains resources, optionally also searching its subfolders.
     * @param parentFolder the directory to check
     * @param recursive if true the subfolders are checked too
     * @return true if the folder contains resources.
     */
    static boolean hasContent( File parentFolder, boolean recursive ) {
        if( parentFolder == null ) {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.notexsist.0" ) );
            return false;
        }
        // A single data file in this directory is enough, so subfolders are searched only when it
        // has none.
        File[] fileList = parentFolder.listFiles( BaseResource.dataFileFilter );
        if( fileList == null ) {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.ioerror", parentFolder.getName() ) );
            return false;
        } else {
            if( fileList.length != 0 ) {
                return true;
            }
        }
        if( recursive ) {
            // Hidden subfolders are never searched.
            fileList = parentFolder.listFiles( LocalFolder2.folderFilter );
            if( fileList == null ) {
                BaseUtils.error( Messages.getMsg( "error.cclog.folder.ioerror", parentFolder.getName() ) );
            } else {
                for( int i = 0; i < fileList.length; i++ ) {
                    if( hasContent( fileList[i], recursive ) ) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    void setPermissionHandler( PermissionContext contextProperties ) {
        this.permissionHandler = contextProperties;
        // The new handler is passed to all readable subfolders before this folder's permission set
        // is rebuilt.
        List<Folder> folders = getFolders();
        for( Folder folder : folders ) {
            ( (LocalFolder2)folder ).setPermissionHandler( contextProperties );
        }
        setPermissions( FolderPermissions.create( location, permissionHandler ) );
    }

    // file copy/delete functions

    /**
     * Create a copy of the source file.
     * @param source the original file
     * @param target the file to which the source will be copied
     * @param overwrite if True the file may overwrite the target
     * @return true if succeeded otherwise false
     */
    static boolean copyFile( File source, File target, boolean overwrite ) {
        if( !source.isFile() ) {
            BaseUtils.error( Messages.getMsg( "error.cclog.file.copy.source", source.getName() ) );
            return false;
        } else if( target.exists() ) {
            if( !overwrite ) {
                BaseUtils.error( Messages.getMsg( "error.cclog.file.copy.target", target.getName() ) );
                return false;
            }
            // An existing target is deleted first, so a failed write afterwards leaves neither the
            // old nor the new file.
            if( !target.delete() ) {
                BaseUtils.error( Messages.getMsg( "error.cclog.file.copy.delete", target.getName() ) );
                return false;
            }
        }
        byte[] data = readBytes( source );
        if( data == null ) {
            BaseUtils.error( Messages.getMsg( "error.cclog.file.copy.read", source.getName() ) );
            return false;
        }
        // Since the target was removed above, the overwrite flag has no further effect here.
        return writeBytes( target, data, overwrite );
    }

    /**
     *
     * @param data a byte array that represent the write file.
     * @param target the target file to write
     * @param overwrite if this flag is true then the file will overwrite if the file already exists.
     * @return true if the write operation succeeded otherwise false.
     */
    static boolean writeFileBytes( byte[] data, File target, boolean overwrite ) {
        if( data == null ) {
            BaseUtils.error( Messages.getMsg( "error.cclog.file.copy.datanull" ) );
            return false;
        }
        if( target.exists() ) {
            if( !overwrite ) {
                BaseUtils.error( Messages.getMsg( "error.cclog.file.copy.target", target.getName() ) );
                return false;
            }
            if( !target.delete() ) {
                BaseUtils.error( Messages.getMsg( "error.cclog.file.copy.delete", target.getName() ) );
                return false;
            }
        }
        return writeBytes( target, data, overwrite );

    }

    /**
     * Returns the whole not NULL file as a byte array
     * @param file not NULL file to read
     * @return the data as a byte array or NULL if the file is not readable
     */
    public static byte[] readBytes( File file ) {
        if( !file.isFile() ) {
            return null;
        }
        byte[] data = null;
        FileInputStream b = null;
        try {
            b = new FileInputStream( file );
            // The stream is closed in the finally block even when reading fails; errors while
            // closing are ignored.
            data = IOFunctions.readBytes( b );
        } catch( Exception e ) {
            BaseUtils.error( Messages.getMsg( "error.cclog.file.copy.read", e.getMessage() ) );
            return null;
        } finally {
            try {
                if( b != null ) {
                    b.close();
                }
            } catch( Exception e ) {
            }
        }
        return data;
    }

    /**
     * Writes the data to target
     * @param target the target file
     * @param data the data to write
     * @param overwrite ignored, an existing target is always overwritten
     * @return true if the process succeed
     */
    public static boolean writeBytes( File target, byte[] data, boolean overwrite ) {
        FileOutputStream out = null;
        if( data == null ) {
            BaseUtils.error( Messages.getMsg( "error.cclog.file.copy.write" ) );
            return false;
        }
        try {
            // FileOutputStream truncates an existing file, which is why the overwrite parameter is
            // ignored here.
            out = new FileOutputStream( target );
            out.write( data );
        } catch( Exception e ) {
            BaseUtils.error( Messages.getMsg( "error.cclog.file.copy.write", e.getMessage() ) );
            return false;
        } finally {
            try {
                if( out != null ) {
                    out.close();
                }
            } catch( Exception e ) {
            }
        }
        return true;
    }

    /**
     * Will remove all subdirectories and their content and this folder
     * @param directory the directory to remove
     * @return true if everything was removed.
     */
    static boolean deleteRecursively( File directory ) {
        boolean result = true;
        if( directory.isDirectory() ) {
            File[] files = directory.listFiles();
            // Results are combined with the new call first, so every entry is attempted even after
            // an earlier failure.
            for( int i = 0; i < files.length; i++ ) {
                if( files[i].isDirectory() ) {
                    result = deleteRecursively( files[i] ) && result;
                } else {
                    result = files[i].delete() && result;
                }
            }
            // The directory itself is removed last, once it is empty.
            result = directory.delete() && result;
        }
        return result;
    }

    /**
     * Delete the files the fileFilter accepts.
     * @param directory the directory
     * @param fileFilter the filter of the files to delete, null for all files
     * @return true if all accepted files of this directory and it's children could be deleted.
     */
    static boolean deleteFiltered( File directory, FileFilter fileFilter ) {
        boolean result = true;
        if( directory.isDirectory() ) {
            // Directories themselves are never deleted here, only accepted files in them and in
            // their subfolders.
            File[] files = directory.listFiles();
            for( int i = 0; i < files.length; i++ ) {
                if( files[i].isDirectory() ) {
                    result = deleteFiltered( files[i], fileFilter ) && result;
                } else {
                    if( fileFilter == null || fileFilter.accept( files[i] ) ) {
                        result = files[i].delete() && result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * deletes the folder with all resources.
     * @param force,
     *            false will throw an exception if the folder is not empty or is the root folder of a repository
     * @return true if the folder is successfully removed
     * @throws AccessDeniedException if the folder still contain resources
     */
    @Override
    public boolean delete( boolean force ) {

        //check if the folder is the root path of the repository

        boolean isRootFolder = isRoot();
        // Deleting the root folder of a repository requires force.
        if( isRootFolder && !force ) {
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.folder.delete" ) );
        }

        List<Resource2> list;
        if( permissionHandler.isPermissionEnabled() ) {
            // With permissions enabled, every resource in the tree must be writable before
            // anything is deleted.
            list = listResources( 2, true );
            if( !isListComplete( list ) ) {
                throw new AccessDeniedException( Messages.getMsg( "error.ADE.folder.delete.permission" ) );
            } else if( list.size() != 0 && !force ) {
                throw new AccessDeniedException( Messages.getMsg( "error.ADE.folder.delete" ) );
            }

        } else {
            // Without permissions, TYPE_EXISTS lists every non-temp resource so that a non-empty
            // folder is detected.
            list = listResources( TYPE_EXISTS, true );
            if( list == null ) {
                return false;
            }
            if( list.size() != 0 && !force ) {
                throw new AccessDeniedException( Messages.getMsg( "error.ADE.folder.delete" ) );
            }
        }
        // Removing the root folder also removes its repository from the manager's configuration
        // before the files are deleted.
        if( isRootFolder ) { // remove the folder from the configuration
            Repository repository = getRepository();
            RepositoryManager.getInstance().remove( repository.getUri() );
        }
        // Every listed resource is reported as changed with event type 2 before the directory is
        // removed.
        for( Resource2 resource : list ) {
            try {
                getStore().resourceChanged( new ResourceEvent( (BaseResource)resource, 2 ) );
            } catch( NullPointerException e ) {
                e.printStackTrace();
            }
        }
        // getDirectory is null when the directory is already gone.
        return deleteRecursively( getDirectory() );
    }

    @Override
    public boolean isListComplete( List<Resource2> list ) {
        // With permissions disabled any list, even null, is accepted as complete.
        if( permissionHandler.isPermissionEnabled() ) {
            // The reference list is taken with TYPE_EXISTS, so it counts every non-temp data file
            // regardless of permission; a filtered list of a different size means some file was
            // withheld.
            List<Resource2> list1 = listResources( TYPE_EXISTS, true );
            // A null from listResources means the directory is missing or unreadable, which counts
            // as incomplete.
            if( list == null || list1 == null ) {
                return false;
            }
            if( list.size() != list1.size() ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the file system path of this folder.
     * @return the path of the folder.
     */
    protected String getPath() {
        return new File( location ).getPath();
    }

    /**
     * Checks if this folder contains the same path as the given folder.
     * @param folder the folder to compare
     * @return true if the folder equal .
     */
    @Override
    public boolean moveTo( Folder folder ) {
        // Comparison is by path only, so two folder objects for the same directory are equal.
        return PathUtils.isSamePath( getUri().getPath(), folder.getUri().getPath() );
    }

    /**
     * Checks if this folder equals the passed object.
     * @return true if the folder equal .
     */
    @Override
    public boolean equals( Object obj ) {
        if( obj instanceof Folder ) {
            return moveTo( (Folder)obj );
        }
        // Objects that are not folders fall back to identity comparison.
        return super.equals( obj );
    }

    @Override
    public boolean exists() {
        File file = new File( getUri() );
        return file.isDirectory();
    }

    /**
     * opens a folder. this method only creates the object, do not use it to create a new folder.<br>
     * Use {@link #getFolder(String)} or {@link #createFolder(String)} instead to create a new folder.
     * @param uri the uri to loaded folder
     * @return the loaded folder or null if the folder doesn't exists.
     */
    static LocalFolder2 open( URI uri ) {
        // A folder opened here gets a fresh configuration-based permission context and has no
        // parent.
        ConfigPermissionContext permissionHandler = new ConfigPermissionContext();
        LocalFolder2 folder;
        folder = new LocalFolder2( uri, null, permissionHandler );
        if( !folder.exists() ) {
            String path = "";
            try {
                path = uri.toURL().getPath();
            } catch( Throwable e ) {
                path = e.getMessage();
            }
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.load", path ) );
            return null;
        }

        folder.permissions = FolderPermissions.create( uri, permissionHandler );
        return folder;
    }

    /**
     * @return The PermissionHandler that manages the Folder permissions.
     */
    PermissionContext getPermissionHandler() {
        return permissionHandler;
    }

    @Override
    public Date getLastModified() {
        File newLocation = new File( getUri() );
        Date newDate;
        if( newLocation.isDirectory() ) {
            long date = newLocation.lastModified();
            newDate = new Date( date );
        } else {
            // A missing directory reports the current time as its modification date.
            newDate = new Date();
        }
        return newDate;
    }

    @Override
    public Folder getParent() {
        return parent;
    }

    public String toString() {
        return getName();
    }

    @Override
    public boolean isReadable() {
        File directory = getDirectory();
        if( directory != null && directory.canRead() ) {
            // The file system must allow reading and the permission set must grant read access
            // (4).
            return PathUtils.hasPermission( this, 4 );
        }
        return false;
    }

    @Override
    public boolean isWritable() {
        File directory = getDirectory();
        if( directory != null && directory.canWrite() ) {
            return PathUtils.hasPermission( this, 2 );
        }
        return false;
    }

    @Override
    public List<Resource2> listTempResources() {
        File[] files;
        File parentFolder = getDirectory();
        if( parentFolder == null ) {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.notexsist", getName() ) );
            return null;
        }

        files = parentFolder.listFiles( BaseResource.dataFileFilter );
        if( files == null ) {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.ioerror", getName() ) );
            return null;
        }

        List<Resource2> list = new ArrayList<Resource2>();
        for( int i = 0; i < files.length; i++ ) {
            String fname = files[i].getName();
            // Only temporary ".~" files are collected here, from this folder and from all readable
            // subfolders.
            if( fname != null && fname.startsWith( ".~" ) ) {
                try {
                    FileReport resource = new FileReport( this, fname, store, permissionHandler );
                    list.add( resource );
                } catch( AccessDeniedException e ) {
                    continue;
                }
            }
        }
        List<Folder> folders = getFolders();
        if( folders != null ) {
            for( Folder folder : folders ) {
                List<Resource2> resFolder = ( (LocalFolder2)folder ).listTempResources();
                list.addAll( resFolder );
            }
        }
        return list;
    }
}
