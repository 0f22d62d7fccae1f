/*
 * Maps one repository folder onto a directory of the local file system, identified by a file URI.
 * Lookups build java.io.File objects under that location and filter the listing. Each child is
 * handed back to the FolderFactory, which wraps subdirectories as folders and file names as
 * resources belonging to this folder. The location and name can change: renameImpl moves the
 * directory and repoints both, so later calls work on the new path. Permissions are fetched lazily
 * from the factory and cached until a rename clears them.
 */
package com.inet.report.repository.file;

import com.inet.permissions.AccessDeniedException;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.report.repository.Utils;
import com.inet.report.repository.abstracts.AbstractFolder;
import com.inet.report.repository.abstracts.AbstractResource;
import com.inet.report.repository.abstracts.CCFolderImpl;
import com.inet.report.repository.abstracts.FolderFactory;
import com.inet.report.repository.i18n.RepositoryMessages;
import com.inet.report.repository.permission.FolderPermissions;

import java.io.File;
import java.io.FileFilter;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class FileSystemFolder implements CCFolderImpl
{
    /**
     * Last path segment of the location; stays null when the constructor gets a null location.
     */
    private String name;

    /**
     * Must be an absolute file URI, because most methods pass it to the File(URI) constructor,
     * which rejects other URIs.
     */
    private URI    location;

    private FolderFactory repository;

    /**
     * Cache for getFolderPermissions; null means not yet fetched or reset by a successful rename.
     */
    private FolderPermissions permissions;

    /** accepts all directories except the index directory */
    public static final FileFilter DIRECTORY_FILTER = new FileFilter()
                                                    {
                                                        @Override
                                                        public boolean accept( File f )
                                                        {
                                                            // INDEX_FILTER is declared further down but is only
                                                            // read when accept runs, after class initialization,
                                                            // so the forward reference works. Hidden directories
                                                            // other than .index still pass this filter.
                                                            return f.isDirectory() && !INDEX_FILTER.accept( f );
                                                        }
                                                    };

    /** accepts all visible files, i.e. names not starting with a dot */
    public static final FileFilter VISIBLE_FILTER   = new FileFilter()
                                                    {
                                                        @Override
                                                        public boolean accept( File f )
                                                        {
                                                            return !f.getName().startsWith( "." );
                                                        }
                                                    };

    /** filter for the folder index directory (index is not allowed as folder name) */
    public static final FileFilter INDEX_FILTER     = new FileFilter()
                                                    {
                                                        @Override
                                                        public boolean accept( File f )
                                                        {
                                                            // Matches only an existing directory named exactly
                                                            // .index, so a plain file of that name is not
                                                            // caught.
                                                            return f.isDirectory() && f.getName().equals( ".index" );
                                                        }
                                                    };

    public FileSystemFolder(FolderFactory repository, URI location)
    {
        this.repository = repository;
        this.location = location;
        if( location != null )
        {
            this.name = Utils.getNameFromPath( location.getPath() );
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * Create a new Folder instance
     */
    @Override
    public AbstractFolder createFolderImpl( String name )
    {
        // Returns null both when the directory already exists and when it cannot be made; on
        // success the new directory is looked up again and wrapped by the factory.
        if( createDirectory( name ) )
        {
            return getFolderImpl( name );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractFolder getFolderImpl( String name )
    {
        // Resolves the child under this folder's directory, for example location file:/data/repo/
        // and name sales give /data/repo/sales.
        File f = new File( new File( location ), name );
        // The index directory is rejected with an exception rather than a null, so it can never be
        // opened as a subfolder; a .index name that is not an existing directory falls through and
        // yields null below.
        if( INDEX_FILTER.accept( f ) )
        {
            throw new IllegalArgumentException(
                                                RepositoryMessages.getMessage( "error.IAE.subfolder.invalide", name ) );
        }
        if( f.isDirectory() )
        {
            // Wrapping goes through the factory, which makes this folder the parent of the
            // returned one.
            return repository.createFolder( f.toURI() );
        }
        return null;
    }


    @Override
    public CCResource createResourceImpl( String name )
    {
        // No existence check: the factory builds the resource under this folder's location whether
        // or not the file is there.
        return repository.createResource( name );
    }


    @Override
    public List<CCFolder> getFoldersImpl()
    {
        // Every failure path below returns this empty list, not null, whereas getResourcesImpl
        // returns null on failure.
        List<CCFolder> list = new ArrayList<CCFolder>();
        if( !isReadableImpl() )
        {
            return list;
        }
        File directoryFile = getDirectoryFile();
        if( directoryFile == null )
        {
            RepositoryServerPlugin.LOGGER.error( RepositoryMessages.getMessage( "error.cclog.folder.notexist", name ) );
            return list;
        }
        // listFiles returns null on an I/O error or if the path stopped being a directory after
        // the check above.
        File[] newFiles = directoryFile.listFiles( DIRECTORY_FILTER );
        if( newFiles == null )
        {
            RepositoryServerPlugin.LOGGER.error( RepositoryMessages.getMessage( "error.cclog.folder.notdir", name ) );
            return list;
        }

        for( int i = 0; i < newFiles.length; i++ )
        {
            URI newFileLocation = newFiles[i].toURI();
            // Each call wraps fresh folder objects, in whatever order listFiles returned them;
            // nothing is sorted.
            list.add( repository.createFolder( newFileLocation ) );
        }

        return list;
    }


    @Override
    public boolean renameImpl( String otherFoldername )
    {
        File folder = new File( location );
        // getParentFile is null when the location is a root directory, which cannot be renamed in
        // place.
        File parent = folder.getParentFile();
        if( parent == null )
        {
            RepositoryServerPlugin.LOGGER.error( RepositoryMessages.getMessage( "error.cclog.folder.rename", name ) );
            return false;
        }
        // The new name is resolved against the same parent directory, and an existing entry of
        // that name blocks the rename.
        File nachfolger = new File( parent, otherFoldername );
        if( nachfolger.exists() )
        {
            RepositoryServerPlugin.LOGGER
                                         .error( RepositoryMessages.getMessage(
                                                                                "error.cclog.folder.rename.exist",
                                                                                name ) );
            return false;
        }
        // Listeners hear of the change before the move is attempted, and again afterwards with a
        // code that depends on the outcome.
        repository.notifyChange( 2 );
        if( folder.renameTo( nachfolger ) )
        {
            // Location, name and cached permissions are updated only after a successful move, so a
            // failed rename leaves this object pointing at the old directory.
            this.location = nachfolger.toURI();
            this.name = Utils.getNameFromURI( location );
            this.permissions = null;
            repository.notifyChange( 0 );
            return true;
        }
        else
        {
            repository.notifyChange( 2 );
            return false;
        }
    }

    /**
     * Creates the sub directory with the given name.
     * 
     * @param name the name of the sub directory
     * @return false if the directory already exists or could not be created
     */
    private boolean createDirectory( String name )
    {
        // Only an existing directory is caught here; a plain file of that name makes mkdirs fail
        // and also gives false.
        File directory = new File( new File( location ), name );
        if( directory.isDirectory() )
        {
            RepositoryServerPlugin.LOGGER.error(
                                                 RepositoryMessages.getMessage( "error.cclog.folder.rename.exist",
                                                                                 directory.getName() ) );
            return false;
        }
        // mkdirs also creates any missing intermediate directories.
        return directory.mkdirs();
    }

    /**
     * @return the directory at the location or null if it does not exists
     */
    private File getDirectoryFile()
    {
        File directory = new File( location );
        if( !directory.isDirectory() )
        {
            return null;
        }
        return directory;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPermissionImpl( String resourcename, int defaultPermission )
    {
        try
        {
            // Only a regular file can narrow the permission; folders, missing files and other
            // entries return defaultPermission unchanged.
            File file = new File( new File( location ), resourcename );
            if( file.isFile() )
            {
                // Bit 4 is dropped when the file is not readable and bit 2 when it is not
                // writable, each only if set, so the subtraction never borrows. Example: default 6
                // on a readable but not writable file keeps 4 and drops 2, giving 4.
                if( !file.canRead() && ( defaultPermission & 4 ) == 4 )
                {
                    defaultPermission = defaultPermission - 4;
                }
                if( !file.canWrite() && ( defaultPermission & 2 ) == 2 )
                {
                    defaultPermission = defaultPermission - 2;
                }
            }
        }
        catch( Throwable e )
        {
            // Any error is logged and the value as reduced so far is returned.
            RepositoryServerPlugin.LOGGER.error( e );
        }
        return defaultPermission;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FolderPermissions getFolderPermissions()
    {
        if( this.permissions == null )
        {
            // May stay null when the factory has no parent folder, in which case every call asks
            // the factory again.
            this.permissions = repository.getPermissions();
        }
        return this.permissions;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CCResource> getResourcesImpl()
    {
        // Failures here return null rather than the empty list getFoldersImpl uses.
        if( !existsImpl() )
        {
            RepositoryServerPlugin.LOGGER.error( RepositoryMessages.getMessage( "error.cclog.folder.notexsist", name ) );
            return null;
        }
        // The shared resource file filter pre-selects entries; the name checks below then hide
        // more.
        File[] content = getDirectoryFile().listFiles( AbstractResource.RESOURCE_FILE_FILTER );
        if( content == null )
        {
            RepositoryServerPlugin.LOGGER.error( RepositoryMessages.getMessage( "error.cclog.folder.ioerror", name ) );
            return null;
        }
        List<CCResource> list = new ArrayList<CCResource>();
        for( int i = 0; i < content.length; i++ )
        {
            String resourceName = content[i].getName();
            // hide all files with the pattern ".~123" and version files
            if( resourceName == null || ( !resourceName.startsWith( ".~" ) && !resourceName.startsWith( ".version" ) ) )
            {
                try
                {
                    // An AccessDeniedException from the factory drops just that resource and the
                    // listing goes on.
                    CCResource newResource = repository.createResource( resourceName );
                    list.add( newResource );
                }
                catch( AccessDeniedException e )
                {
                    // do not accept this resource
                }
            }
        }
        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean deleteImpl()
    {
        // False when the location is missing or not a directory; otherwise the result of the
        // recursive delete.
        File directory = getDirectoryFile();
        if( directory == null )
        {
            return false;
        }
        return FileUtils.deleteRecursively( directory );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean existsImpl()
    {
        // Checks the path afresh on every call, so it reflects changes made outside this object.
        return new File( location ).isDirectory();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReadableImpl()
    {
        File directory = getDirectoryFile();
        // A missing directory counts as neither readable nor writable.
        if( directory == null )
        {
            return false;
        }
        return directory.canRead();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWritableImpl()
    {
        File directory = getDirectoryFile();
        if( directory == null )
        {
            return false;
        }
        return directory.canWrite();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CCResource> listTempResourcesImpl()
    {
        // Same failure handling as getResourcesImpl: log and return null.
        File folder = getDirectoryFile();
        if( folder == null )
        {
            RepositoryServerPlugin.LOGGER.error( RepositoryMessages.getMessage( "error.cclog.folder.notexsist", name ) );
            return null;
        }
        File[] content = folder.listFiles( AbstractResource.RESOURCE_FILE_FILTER );
        if( content == null )
        {
            RepositoryServerPlugin.LOGGER.error( RepositoryMessages.getMessage( "error.cclog.folder.ioerror", name ) );
            return null;
        }
        List<CCResource> list = new ArrayList<CCResource>();
        for( int i = 0; i < content.length; i++ )
        {
            String resourceName = content[i].getName();
            // only temporary files with the pattern ".~123"
            if( resourceName != null && resourceName.startsWith( ".~" ) )
            {
                try
                {
                    // Resources refused with AccessDeniedException are skipped, as in
                    // getResourcesImpl.
                    CCResource newResource = repository.createResource( resourceName );
                    list.add( newResource );
                }
                catch( AccessDeniedException e )
                {
                    // do not accept this resource
                }
            }
        }
        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URI getLocation()
    {
        // Reflects the latest successful rename.
        return location;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return name;
    }
}
