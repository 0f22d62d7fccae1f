package com.inet.report.repository.file;

import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.permissions.PermissionFiles;
import com.inet.report.permissions.PermissionSet;
import com.inet.report.permissions.RemoteWebUserInfo;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.repository.AbstractRepositoryItem;
import com.inet.report.repository.CcRepositoryRegistry;
import com.inet.report.repository.FolderChangeEvent;
import com.inet.report.repository.ItemChangeEvent;
import com.inet.report.repository.PathUtils;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryFolder;
import com.inet.report.repository.RepositoryItem;
import com.inet.report.repository.RepositoryListener;
import com.inet.report.repository.RepositoryPermissions;
import com.inet.report.repository.i18n.Messages;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is the file implementation of the RepositoryFolder interface.
 */
public class FileFolder implements RepositoryFolder {

    private URI location;

    private String name;

    private RepositoryListener context;

    private RepositoryPermissions cache;

    private PermissionContext settings;

    /**
     * Accept mothod for files. This filter accepts only non hidden directories.
     */
    public static final FileFilter visibleDirFilter = new FileFilter()
    {
        public boolean accept( File pathname )
        {
            // Hidden means the name starts with "."; these directories are skipped when folders
            // are listed.
            return pathname.isDirectory() && !hiddenDirFilter.accept( pathname );
        }
    };

    /**
     * Accept mothod for files. This filter accepts only hidden directories.
     */
    public static final FileFilter hiddenDirFilter = new FileFilter()
    {
        public boolean accept( File pathname )
        {
            return pathname.isDirectory() && pathname.getName().startsWith( "." );
        }
    };

    private final FileFolder parent;

    FileFolder( URI location, FileFolder parent, PermissionContext settings )
    {
        this.location = location;
        this.parent = parent;
        this.settings = settings;
        name = PathUtils.getLastPathSegment( location.getPath() );
    }

    /**
     * creates a new folder object based on uri, a permission context and listener.
     *  
     * @param uri the location of the folder
     * @param parent the parent folder
     * @param settings the permission context 
     * @param listener to listen to changes to this resource
     * @return the new folder
     */
    public static FileFolder create( URI uri, FileFolder parent, PermissionContext settings, RepositoryListener listener )
    {
        FileFolder ret = new FileFolder( uri, parent, settings );
        ret.addListener( listener );
        return ret;
    }

    /**
     * Creates a new sub folder with the given name. This needs read and write access to this folder.
     */
    public RepositoryFolder getFolder( String name )
    {
        // Mask 6 requires both read (4) and write (2) on this folder.
        if( !hasAccess( this, 6 ) )
            throw new PermissionDeniedException( Messages.getMsg( "error.ADE.subfolder.nowrite" ) );

        File file = null;
        // Names starting with "." would yield hidden folders, which the listings filter out, so
        // they are rejected.
        if( hiddenDirFilter.accept( file = new File( new File( location ), name ) ) || !PathUtils.isValidFileName( name ) )
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.subfolder.invalide", name ) );

        RepositoryFolder res = new FileFolder( file.toURI(), this, settings );
        // This returns null both when the directory already exists and when mkdirs fails.
        if( !createDirectory( file.toURI() ) )
            return null;

        // this folder has to propagate all calls to it's listener
        res.addListener( context );

        // The new sub folder's permission cache is built from the child's URI. Failures while
        // loading the child's permissions are ignored, so the folder is still returned.
        RepositoryPermissions perm = RepositoryPermissions.create( res.getUri(), getSettings() );
        ((FileFolder)res).setCache( perm );
        try
        {
            perm.loadPermissions( new File( res.getUri() ).toURL() );
        }
        catch( Exception ex )
        {
            // ignore
        }
        return res;
    }

    /**
     * Returns the existing sub folder with the given name, or <code>null</code> if there is none.
     */
    @Override
    public RepositoryFolder createFolder( String folderName )
    {
        File file = null;
        RepositoryFolder res = null;
        if( hiddenDirFilter.accept( file = new File( new File( location ), folderName ) ) )
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.subfolder.invalide", folderName ) );

        if( file.isDirectory() )
            res = new FileFolder( file.toURI(), this, settings );
        if( res != null )
            res.addListener( context );

        return res;
    }

    /**
     * Creates a new item with the given name. Returns <code>null</code> if the item already exists.
     */
    public RepositoryItem getItem( String name )
    {
        // Despite its name, isHidden() checks that the directory exists; a folder removed from
        // disk refuses to create items.
        if( !isHidden() )
            throw new IllegalStateException( Messages.getMsg( "error.cclog.folder.removed" ) );

        if( settings.isPermissionEnabled() )
        {
            PathUtils.checkPermission( this, name, 2 );
        }

        if( !AbstractRepositoryItem.reportFilter.accept( new File( name ) ) )
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.rpt.rename.char", name ) );

        // createItem is used here as an existence test: a non-null result means the file is
        // already present, so nothing is created.
        RepositoryItem item = createItem( name );
        if( item != null )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.resource.create", name ) );
            return null;
        }
        return newResource( name );
    }

    /**
     * Deletes this folder if it contains no items.
     */
    public boolean exists()
    {
        // This deletes the folder without recursion: it throws if any item is found below it.
        return setRecursive( false );
    }

    /**
     *  This creates a new resource.
     */
    protected ReportFile newResource( String name )
    {
        return new ReportFile( this, name, context, settings );
    }

    /**
     * Lists the readable, non hidden sub folders.
     */
    public List listFolders()
    {
        List ret = new ArrayList();
        if( !isModified() )
        {
            return ret;
        }
        File dir = getFile();
        if( dir == null )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.notexist", getName2() ) );
            return ret;
        }
        File[] list = dir.listFiles( visibleDirFilter );
        if( list == null )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.notdir", getName2() ) );
            return ret;
        }
        for( int i = 0; i < list.length; i++ )
        {
            URI uri = list[i].toURI();
            FileFolder folder = new FileFolder( uri, this, settings );

            if( !folder.isModified() )
            {
                continue;
            }
            folder.addListener( context );
            ret.add( folder );
        }
        return ret;
    }

    /**
     * @return the context
     */
    protected RepositoryListener getContext()
    {
        return context;
    }

    public URI getUri()
    {
        return location;
    }

    public String getName2()
    {
        return name;
    }

    /**
     * Returns the existing item with the given name, or <code>null</code> if there is no such file.
     */
    public RepositoryItem createItem( String name )
    {
        if( settings.isPermissionEnabled() )
        {
            PathUtils.checkPermission( this, name, 4 );
        }

        File file = new File( new File( getUri() ), name );
        if( file.isFile() )
        {
            ReportFile item = newResource( name );
            item.setLoaded( true );
            return item;
        }
        return null;
    }

    /**
     * Lists the readable items of this folder.
     */
    public List listItems()
    {
        return listResources( 4, false );
    }

    /**
     * Renames this folder.
     */
    public boolean containsItem( String name )
    {
        if( settings.isPermissionEnabled() )
        {
            List l = listResources( 2, true );
            if( !verifyAllAccessible( l ) )
            {
                throw new PermissionDeniedException( Messages.getMsg( "error.ADP.folder.rename" ) );
            }
        }
        if( !PathUtils.isValidFileName( name ) )
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.file.invalide", name ) );
        String absolute = getAbsolutePath();

        // The last occurrence of the folder name inside the absolute path marks where the new name
        // is spliced in. Example: "/r/a/b" renamed to "c" gives "/r/a/c/".
        int nameIndex = absolute.lastIndexOf( getName2() );
        if( nameIndex == -1 )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.rename", getName2() ) );
            return false;
        }

        String newAbsolute = absolute.substring( 0, nameIndex ) + name + "/";

        File oldFile = getFile();
        // Check existing files
        if( oldFile == null || !oldFile.exists() )
            throw new IllegalStateException( Messages.getMsg( "error.cclog.folder.removed" ) );

        File newFile = new File( newAbsolute );
        if( newFile.exists() )
        {
            //already exists
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.rename.exist", getName2() ) );
            return false;
        }

        // Rename directory
        try
        {
            // Listeners get event type 2 before the rename and again if it fails, and type 0 only
            // on success. A missing listener causes a NullPointerException, which is caught and
            // printed.
            getContext().folderChanged( new FolderChangeEvent( this, 2 ) );
        }
        catch( NullPointerException ne )
        {
            ne.printStackTrace();
        }
        boolean ret = oldFile.renameTo( newFile );
        if( ret )
        {
            // The location and name are updated only after renameTo succeeds, so a failed rename
            // leaves this object unchanged.
            location = newFile.toURI();
            name = PathUtils.getFileName( location );
            try
            {
                getContext().folderChanged( new FolderChangeEvent( this, 0 ) );
            }
            catch( NullPointerException ne )
            {
                ne.printStackTrace();
            }
        }
        else
        {
            try
            {
                getContext().folderChanged( new FolderChangeEvent( this, 2 ) );
            }
            catch( NullPointerException ne )
            {
                ne.printStackTrace();
            }
        }
        return ret;
    }

    private boolean createDirectory( URI uri )
    {
        final File dir = new File( uri );
        if( !dir.isDirectory() )
        {
            return dir.mkdirs();
        }
        else
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.rename.exist" ) );
            return false;
        }
    }

    /**
     * @return the file object for this resource
     */
    File getFile()
    {
        File dir = new File( getUri() );
        if( !dir.isDirectory() )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.rename.exist", getName2() ) );
            return null;
        }
        return dir;
    }

    /**
     * Copies the sub folders, items and permissions of this folder into the target folder.
     */
    public boolean containsFolder( RepositoryFolder target )
    {
        // Copying into itself or into one of its own descendants would recurse into the data being
        // written, so it is refused.
        if( PathUtils.isSameOrAncestor( this, target ) )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.copy.source" ) );
            return false;
        }
        List list = listFolders();
        copyContents( (FileFolder)target, list );
        try
        {
            getContext().folderChanged( new FolderChangeEvent( target, 0 ) );
        }
        catch( NullPointerException ne )
        {
            ne.printStackTrace();
        }
        return true;
    }

    private void copyContents( FileFolder targetFolder, List list )
    {
        if( !canCopyTo( targetFolder ) )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.copy.target" ) );
            return;
        }
        Iterator it = list.iterator();
        while( it.hasNext() )
        {
            RepositoryFolder folder = (RepositoryFolder)it.next();
            List subFolders = folder.listFolders();
            // getFolder creates the target sub folder and returns null if it already exists; in
            // that case that branch is skipped.
            RepositoryFolder subTarget = targetFolder.getFolder( folder.getName2() );
            if( subTarget != null )
                ((FileFolder)folder).copyContents( (FileFolder)subTarget, subFolders );
        }
        // Sub folders are copied first. Then this folder's permission file and the items it can
        // read and write (mask 6) go into the target.
        copyPermissions( targetFolder );
    }

    private boolean canCopyTo( RepositoryFolder target )
    {
        if( !(target instanceof FileFolder) )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.copy.impl" ) );
            return false;
        }
        File targetFolder = new File( ((FileFolder)target).getUri() );
        // getFile() returns null for a non-directory, so the plain file of the location is used
        // here to reach these branches.
        if( targetFolder.exists() )
        {
            if( !targetFolder.isDirectory() )
            {
                BaseUtils.error( Messages.getMsg( "error.cclog.folder.copy.destfile", target.getUri().getPath() ) );
                return false;
            }
        }
        else
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.copy.destdir", target.getUri().getPath() ) );
            return false;
        }
        return true;
    }

    private void copyPermissions( FileFolder target )
    {
        // Copy the permissions
        File targetFolder = target.getFile();
        String fromPath = PathUtils.withTrailingSlash( getUri().getPath() );
        String toPath = PathUtils.withTrailingSlash( target.getUri().getPath() );
        try
        {
            URL fromPermissionURL = IOFunctions.getFileURL( fromPath );
            URL toPermissionURL = IOFunctions.getFileURL( toPath );
            String[] readPermission = PermissionFiles.readPermissions( fromPermissionURL );
            PermissionFiles.writePermissions( toPermissionURL, readPermission );
        }
        catch( Throwable th )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.copy.fail", th.getLocalizedMessage() ) );
        }
        // Copy the Items
        List items = listResources( 6, false );
        Iterator it = items.iterator();
        while( it.hasNext() )
        {
            ReportFile file = (ReportFile)it.next();
            // targetFolder may be null if the target is not a directory.
            file.copyTo( targetFolder );
        }
    }

    // ------------------------------------------------------------------------

    /**
     * Returns the access bits of the item, reduced by the read and write rights of the file system.
     */
    public int getItemIndex( String name )
    {
        int ret = getPermissions().getAccessBits( name );

        // getFile() returns null when the location is not a directory. In that case the result is
        // 0 no matter what the permission bits say.
        boolean isDir = getFile() == null;
        if( isDir )
            return 0;

        try
        {
            File file = new File( new File( getUri() ), name );
            if( file.isFile() )
            {
                // The read (4) and write (2) bits are subtracted only when they are set, so they
                // can never go negative. Example: bits 6 on a read-only file become 4.
                if( !file.canRead() && (ret & 4) == 4 )
                {
                    ret -= 4;
                }
                if( !file.canWrite() && (ret & 2) == 2 )
                {
                    ret -= 2;
                }
            }
        }
        catch( Throwable th )
        { // ignore that's a pure feature
        }
        return ret;
    }

    public RepositoryPermissions getPermissions()
    {
        // The permissions are created lazily on first use and then kept; setCache can replace
        // them.
        if( cache == null )
        {
            cache = RepositoryPermissions.create( location, settings );
        }
        return cache;
    }

    /**
     * Checks whether this folder is the root of a registered repository.
     */
    public boolean isReadOnly()
    {
        Repository repository = getRepository();
        // This is true only when this folder's path equals the root of the repository that
        // contains it.
        return repository != null && moveTo( repository.getRoot() );
    }

    /**
     * Returns the registered repository that contains this folder, or <code>null</code>.
     */
    public Repository getRepository()
    {
        CcRepositoryRegistry reg = CcRepositoryRegistry.getInstance();
        @SuppressWarnings("unchecked")
        List<Repository> version2 = reg.getLocations();
        Iterator<Repository> it = version2.iterator();
        while( it.hasNext() )
        {
            Repository location = it.next();
            // The first repository whose deleteFolder(this) returns true is taken as the
            // containing one.
            if( location.deleteFolder( this ) )
                return location;
        }
        return null;
    }

    /**
     * Some special implementations needs the cache to be set
     * 
     * @param cache the cache to set.
     */
    void setCache( RepositoryPermissions cache )
    {
        this.cache = cache;
    }

    /**
     * Add or exchange the listener for changing resources in this folder..
     */
    public void addListener( RepositoryListener listener )
    {
        // Only one listener is kept; each call replaces the previous one.
        this.context = listener;
    }

    /**
     * Lists the items of this folder.<br>
     * 
     * @param permissionMask All items with this bits would included into the returned list. With the bit 0x400
     * the permissions are not checked.
     * @param deep iterate my contains for items too. 
     * @return the items, or <code>null</code> if the folder does not exist or can not be read
     */
    public List listResources( int permissionMask, boolean deep )
    {
        RepositoryPermissions perm = getPermissions();

        File dir = getFile();
        if( dir == null )
        {
            //does not exist
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.notexsist", getName2() ) );
            return null;
        }

        File[] list = dir.listFiles( AbstractRepositoryItem.visibleFilter );
        if( list == null )
        {
            //can not read directory listing
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.ioerror", getName2() ) );
            return null;
        }
        List ret = new ArrayList();
        for( int i = 0; i < list.length; i++ )
        {
            String fileName = list[i].getName();

            //filter temporary aliens
            if( fileName != null && fileName.startsWith( ".~" ) )
                continue;

            if( settings.isPermissionEnabled() )
            {
                int n = perm.getAccessBits( fileName );
                // Bit 0x400 (1024) turns the filter off, so callers that pass 1024 get every
                // visible file regardless of its access bits.
                if( (permissionMask & 0x400) == 0 )
                {
                    // An item is listed only if it carries every bit of the mask. Example: mask 6
                    // with access bits 4 gives 4 != 6, so the item is skipped.
                    if( (permissionMask & n) != permissionMask )
                    {
                        continue;
                    }
                }
            }
            try
            {
                // A ReportFile that throws PermissionDeniedException is left out of the result
                // instead of aborting the whole listing.
                ret.add( new ReportFile( this, fileName, context, settings ) );
            }
            catch( PermissionDeniedException pe )
            {
                // ignore
            }
        }

        // With deep set, the items of all readable, visible sub folders are appended after this
        // folder's own items, recursively.
        if( deep )
        {
            List folders = listFolders();
            // listResources can return null for an unreadable sub folder, which addAll would
            // reject with a NullPointerException.
            if( folders != null )
            {
                Iterator it = folders.iterator();
                while( it.hasNext() )
                {
                    FileFolder folder = (FileFolder)it.next();
                    List subItems = folder.listResources( permissionMask, deep );
                    if( subItems != null )
                        ret.addAll( subItems );
                }
            }
        }

        return ret;
    }

    /**
     * Copy the content of one file to a new one
     * 
     * @param source the source file
     * @param target the target file
     * @param override <code>true</code> always override data or <code>false</code> does not override data
     * @return <code>true</code> if the file was copied
     */
    static boolean copyFile( File source, File target, boolean override )
    {
        if( !source.isFile() )
        {
            // name is not a file
            BaseUtils.error( Messages.getMsg( "error.cclog.file.copy.source", source.getName() ) );
            return false;
        }
        if( target.exists() )
        {
            if( !override )
            {
                //not allowed to override 
                BaseUtils.error( Messages.getMsg( "error.cclog.file.copy.target", target.getName() ) );
                return false;
            }
            else
            {
                // With override set, the existing target is deleted first; if that delete fails,
                // nothing is written.
                if( !target.delete() )
                {
                    //can not be deleted
                    BaseUtils.error( Messages.getMsg( "error.cclog.file.copy.delete", target.getName() ) );
                    return false;
                }
            }
        }
        byte[] data = readBytes( source );
        if( data == null )
        {
            //can not read data
            BaseUtils.error( Messages.getMsg( "error.cclog.file.copy.read", source.getName() ) );
            return false;
        }
        // By this point the target has been deleted or never existed, so FileOutputStream creates
        // it fresh.
        return writeFile( target, data, override );
    }

    /**
     * Open a file and save the passed data.
     * 
     * @param data the file data to save
     * @param target the target file
     * @param override <code>true</code> always override data or <code>false</code> does not override data
     * @return <code>true</code> if the file was saved
     */
    static boolean saveBytes( byte[] data, File target, boolean override )
    {
        if( data == null )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.file.copy.datanull" ) );
            return false;
        }
        if( target.exists() )
        {
            if( !override )
            {
                //not allowed to override 
                BaseUtils.error( Messages.getMsg( "error.cclog.file.copy.target", target.getName() ) );
                return false;
            }
            else
            {
                if( !target.delete() )
                {
                    //can not be deleted
                    BaseUtils.error( Messages.getMsg( "error.cclog.file.copy.delete", target.getName() ) );
                    return false;
                }
            }
        }
        return writeFile( target, data, override );
    }

    /**
     * Open a file and read all passed data.
     * 
     * @param source the source file
     * @return all bytes of the given file
     */
    public static byte[] readBytes( File source )
    {
        if( !source.isFile() )
            return null;

        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream( source );
            // The buffer size comes from available(), and a single read() may return fewer bytes
            // than requested; the unread tail of the array then stays zero.
            byte[] ret = new byte[fis.available()];
            fis.read( ret );
            return ret;
        }
        catch( Exception e )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.file.copy.read", e.getMessage() ) );
            return null;
        }
        finally
        {
            try
            {
                if( fis != null )
                    fis.close();
            }
            catch( Exception e )
            {
                //ignore
            }
        }
    }

    /**
     * Write all paskes data to a new file
     * 
     * @param target the target file
     * @param data all data to save
     * @param override <code>true</code> always override data or <code>false</code> does not override data
     * @return <code>true</code> if the file was saved
     */
    public static boolean writeFile( File target, byte[] data, boolean override )
    {
        // write data
        if( data == null )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.file.copy.write" ) );
            return false;
        }
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream( target );
            fos.write( data );
            return true;
        }
        catch( Exception e )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.file.copy.write", e.getMessage() ) );
            return false;
        }
        finally
        {
            try
            {
                if( fos != null )
                    fos.close();
            }
            catch( Exception e )
            {
                //ignore
            }
        }
    }

    /**
     * Remove an existing directory recursiv
     * 
     * @param dir the directory to remove.
     * @return <code>true</code> if the folder was removed
     */
    static boolean deleteDirectory( File dir )
    {
        boolean ok = true;
        if( dir.isDirectory() )
        {
            File[] list = dir.listFiles();
            for( int i = 0; i < list.length; i++ )
            {
                if( !list[i].isDirectory() )
                {
                    // The delete runs before "&& ok", so one failed entry never stops the rest
                    // from being tried; ok only remembers that some delete failed.
                    ok = list[i].delete() && ok; // false or ok
                }
                else
                {
                    ok = deleteDirectory( list[i] ) && ok; // false or ok
                }
            }
            // The directory itself is removed last, because File.delete() only succeeds on an
            // empty directory.
            ok = dir.delete() && ok; // false or ok
        }
        return ok;
    }

    /**
     * Delete this resource from the folder. This removes the metadata and resources recursive.
     * 
     * @param recursive resources in the folder should be deleted too
     * @return <code>true</code> if the folder was removed
     */
    public boolean setRecursive( boolean recursive )
    {
        boolean removeFolder = false;
        // A folder that is a repository root can be deleted only with recursive set; otherwise an
        // IllegalArgumentException is thrown before anything is changed.
        if( isReadOnly() )
        {
            /**
             * if a folder is an CCRepository then we have to remove the folder
             * as an repository, but only if removal was granted by parameter 'recursive'
             */
            if( recursive )
                removeFolder = true;
            else
                throw new IllegalArgumentException( Messages.getMsg( "error.IAE.folder.delete" ) );
        }

        List folderEntries = null;
        if( settings.isPermissionEnabled() )
        {
            // Under permissions, every item below this folder must carry the write bit (2);
            // otherwise verifyAllAccessible fails and the delete is refused.
            folderEntries = listResources( 2, true );
            if( !verifyAllAccessible( folderEntries ) )
            {
                throw new PermissionDeniedException( Messages.getMsg( "error.ADE.folder.delete.permission" ) );
            }
        }
        else
        {
            folderEntries = listResources( 1024, true );
        }
        // Without recursive, any item found anywhere below the folder blocks the delete.
        if( folderEntries.size() != 0 && !recursive )
        {
            throw new PermissionDeniedException( Messages.getMsg( "error.ADE.folder.delete" ) );
        }

        // The registry entry is removed before the directory is deleted, so it stays removed even
        // if deleting the files later fails.
        if( removeFolder )
        {
            Repository location = getRepository();
            CcRepositoryRegistry reg = CcRepositoryRegistry.getInstance();
            reg.removeLocation( location.getUri() );
        }
        Iterator it = folderEntries.iterator();
        while( it.hasNext() )
        {
            RepositoryItem item = (RepositoryItem)it.next();
            try
            {
                // Listeners hear about each item removal (event type 2) before the files are
                // deleted.
                getContext().itemChanged( new ItemChangeEvent( (AbstractRepositoryItem)item, 2 ) );
            }
            catch( NullPointerException ne )
            {
                ne.printStackTrace();
            }
        }
        return deleteDirectory( getFile() );
    }

    public boolean verifyAllAccessible( List folderEntries )
    {
        if( settings.isPermissionEnabled() )
        {
            // Entries are counted twice, filtered and unfiltered (1024). The check passes only if
            // no item was dropped by the permission filter, comparing sizes only.
            List l = listResources( 1024, true );
            if( folderEntries == null || l == null )
            {
                return false;
            }
            if( folderEntries.size() != l.size() )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the absolute representation of this folder.
     * 
     * @return the absolute path of this folder object.
     */
    protected String getAbsolutePath()
    {
        return new File( location ).getPath();
    }

    /**
     * Checks whether the given folder has the same path as this folder.
     */
    public boolean moveTo( RepositoryFolder folder )
    {
        // Equality, the repository-root test and this method all compare paths only, not the
        // parent or the settings.
        return PathUtils.isSamePath( getUri().getPath(), folder.getUri().getPath() );
    }

    @Override
    public boolean equals( Object folder )
    {
        if( folder instanceof RepositoryFolder )
            return moveTo( (RepositoryFolder)folder );
        // equals is overridden without hashCode, so two equal folders may still hash differently.
        return super.equals( folder );
    }

    /**
     * Tests if this folder exists as a directory.
     * 
     * @return <code>true</code> if the directory exists, or <code>false</code> if not
     */
    public boolean isHidden()
    {
        return new File( getUri() ).isDirectory();
    }

    /**
     * Returns the configured PermissionContext.
     * 
     * @return the settings
     */
    PermissionContext getSettings()
    {
        return settings;
    }

    @Override
    public RepositoryFolder getParent()
    {
        return parent;
    }

    @Override
    public String toString()
    {
        return getName2();
    }

    private boolean hasAccess( RepositoryFolder folder, int permission )
    {
        if( folder == null )
            return false;
        RepositoryPermissions perms = folder.getPermissions();
        if( perms == null )
            return false;
        // When the repository has no permissions enabled, every access is granted.
        boolean restricted = perms.getRepository().isPermissionEnabled();
        if( !restricted )
            return true;
        boolean access;
        // Rights granted to "*" in the repository or folder permission set apply to everyone. The
        // session web user is checked only if these fail.
        access = checkPermission( perms.getRepository().getPermissionSet(), null, permission );
        if( access )
            return true;
        if( checkPermission( perms.getFilePermissions(), null, permission ) )
            return true;
        // check now the web user of the session
        WebUserInfo webUser = RemoteWebUserInfo.getSessionWebUserInfo();
        if( webUser != null )
        {
            access = checkPermission( perms.getRepository().getPermissionSet(), webUser, permission );
            if( access )
                return true;
            if( checkPermission( perms.getFilePermissions(), webUser, permission ) )
                return true;
        }
        return false;
    }

    private boolean checkPermission( PermissionSet perms, WebUserInfo webUser, int permission )
    {
        if( perms == null )
            return false;
        String[] roles = perms.getEntries();
        if( roles != null )
        {
            // Without a web user, each role is checked on its own, and a single role must hold
            // every requested bit.
            if( webUser == null )
            {
                for( String role : roles )
                {
                    int rights = perms.getUserPermission( role, "*" );
                    if( (rights & permission) == permission )
                        return true;
                }
            }
            else
            {
                int access = 0;
                for( String role : roles )
                {
                    // compare user
                    String webUserName = webUser.getWebUserName();
                    if( webUserName != null )
                    {
                        int all_user_rights = perms.getUserPermission( role, webUserName );
                        // For a web user, rights are OR-ed across all roles, the user's own
                        // entries and the groups the user is in, so the requested bits may come
                        // from different entries.
                        access |= all_user_rights;
                        String[] user = perms.getUsers( role );
                        // getUsers is assumed to return a non-null array for every entry.
                        for( int j = 0; j < user.length; j++ )
                        {
                            if( user[j].equalsIgnoreCase( webUserName ) )
                            {
                                int user_rights = perms.getUserPermission( role, user[j] );
                                access |= user_rights;
                            }
                        }
                    }
                    // compare roles
                    String[] webRoles = perms.getGroups( role );
                    if( webRoles != null )
                    {
                        for( int j = 0; j < webRoles.length; j++ )
                        {
                            String webRole = webRoles[j];
                            if( webUser.isWebUserInRole( webRole ) )
                            {
                                int group_rights = perms.getGroupPermission( role, webRole );
                                access |= group_rights;
                            }
                        }
                    }
                }
                if( (access & permission) == permission )
                    return true;
            }
        }
        return false;
    }

    /**
     * This checks for read-access of this folder.
     */
    public boolean isModified()
    {
        File dir = getFile();
        // Read access needs both the file system's read right and permission bit 4.
        if( dir != null && dir.canRead() )
        {
            return hasAccess( this, 4 );
        }
        return false;
    }

    /**
     * This checks the permissions for write-access.
     */
    public boolean isEmpty()
    {
        File dir = getFile();
        // Write access needs both the file system's write right and permission bit 2.
        if( dir != null && dir.canWrite() )
        {
            return hasAccess( this, 2 );
        }
        return false;
    }
}
