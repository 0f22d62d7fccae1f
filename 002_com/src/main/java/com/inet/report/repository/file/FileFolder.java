/*
 * Maps a repository folder onto a directory on disk. It lists subdirectories and resource files,
 * creates, renames and resolves children, and reports access from the file system's read and write
 * flags. Every child name goes through resolveChild, which rejects any name that would land
 * outside this directory or on the directory itself. Folder and resource wrappers are not built
 * here; they come from the FolderOperations context, which ties each FileFolder to its
 * AbstractFolder. Permissions are fetched from that context once and cached until a rename, and
 * the rename brackets the move on disk with permission-mode calls to the context.
 */
package com.inet.report.repository.file;

import com.inet.report.BaseUtils;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.abstracts.AbstractFolder;
import com.inet.report.repository.abstracts.AbstractResource;
import com.inet.report.repository.abstracts.FolderImpl;
import com.inet.report.repository.abstracts.FolderOperations;
import com.inet.report.repository.i18n.Messages;
import com.inet.report.repository.permission.FolderPermissions;
import com.inet.report.repository.RepositoryUtils;

import java.io.File;
import java.io.FileFilter;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * A file representation of a folder implementation for the repository.
 */
public class FileFolder implements FolderImpl
{

    /**
     * Last path element of the location, recomputed after a rename; stays null when the folder was
     * built with a null location.
     */
    private String name;

    /**
     * Directory URI; it is replaced only when a rename succeeds, so every later child lookup uses
     * the new directory.
     */
    private URI location;

    /**
     * Source of every folder and resource wrapper this class returns, and of the permission info.
     */
    private FolderOperations context;

    /**
     * Filled lazily by getFolderPermissions and reset to null after a rename, so the next call
     * asks the context again.
     */
    private FolderPermissions folderPermissions;

    /**
     * Filter for all subfolders except the ".index" folder.
     */
    public static final FileFilter nonIndexDirectoryFilter = new FileFilter()
    {

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean accept( File file )
        {
            // indexDirectoryFilter is read when accept runs, not when this field is initialised,
            // so its later declaration does no harm.
            return file.isDirectory() && !indexDirectoryFilter.accept( file );
        }

    };

    /**
     * Filter for all files and folders whose names do not start with a dot.
     */
    public static final FileFilter visibleFilter = new FileFilter()
    {

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean accept( File file )
        {
            // Rejects every dot-prefixed entry, such as the ".index" directory or the dot-prefixed
            // tag files that FileResource2 keeps beside each resource.
            return !file.getName().startsWith( "." );
        }
    };

    /**
     * Filter for subfolder with the name ".index".
     */
    public static final FileFilter indexDirectoryFilter = new FileFilter()
    {

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean accept( File file )
        {
            // Matches only a directory; a plain file named ".index" is not accepted.
            return file.isDirectory() && file.getName().equals( ".index" );
        }
    };

    /**
     * @param context the context used to create folders and resources
     * @param location the location of this folder
     */
    public FileFolder( FolderOperations context, URI location )
    {
        this.context = context;
        this.location = location;
        // A null location leaves name unset.
        if( location != null )
        {
            this.name = RepositoryUtils.getNameFromPath( location.getPath() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractFolder getSubFolder( String subFolder )
    {
        // create returns false both when the directory already exists and when mkdirs fails. So
        // this method returns only a newly made subfolder, never an existing one.
        if( !create( subFolder ) )
        {
            return null;
        }

        // After a successful mkdirs the path is a directory, so the wrapper from the context is
        // returned rather than null.
        AbstractFolder folder = getFolderByPath( subFolder );

        // The new folder receives a copy of this folder's permissions through copyTo.
        FolderPermissions folderPermissions = getFolderPermissions();
        folderPermissions.copyTo( folder );
        return folder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractFolder getFolderByPath( String subfoldername )
    {
        // resolveChild throws IllegalArgumentException before any disk check for a name that
        // escapes this directory or resolves to it, such as "../x" or ".".
        File file = resolveChild( new File( location ), subfoldername );
        // The ".index" subdirectory is refused outright rather than returned as a folder.
        if( indexDirectoryFilter.accept( file ) )
        {
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.subfolder.invalide", subfoldername ) );
        }
        // A missing path or a plain file gives null; only an existing directory gets a wrapper
        // from the context.
        if( file.isDirectory() )
        {
            return context.getFolderByLocation( file.toURI() );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CCResource getResourceByName( String resourcename )
    {
        return context.createResource( resourcename );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CCFolder> getFolders()
    {
        ArrayList<CCFolder> subfolderList = new ArrayList<CCFolder>();
        // A directory that is missing or unreadable yields an empty list with nothing logged, so
        // the logged branches below are reached only after this check passes.
        if( !isFolderExecutable() )
        {
            return subfolderList;
        }
        File dirLocation = getDirectory();
        if( dirLocation == null )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.notexist", name ) );
            return subfolderList;
        }
        // listFiles returns null on an I/O error. The filter skips plain files and the ".index"
        // directory but keeps other dot-named directories.
        File[] subDirectories = dirLocation.listFiles( nonIndexDirectoryFilter );
        if( subDirectories == null )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.notdir", name ) );
            return subfolderList;
        }
        for( int i = 0; i < subDirectories.length; i++ )
        {
            URI dirLocationUri = subDirectories[i].toURI();
            // Each subdirectory gets a fresh wrapper from the context, so repeated calls return
            // new objects.
            subfolderList.add( context.getFolderByLocation( dirLocationUri ) );
        }
        return subfolderList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean containsFolder( String newName )
    {
        // Renames this directory to newName within its parent and returns whether the move
        // happened. The local location shadows the field until the field is updated below.
        File location = new File( this.location );
        File dirLocation = location.getParentFile();
        // A location with no parent, such as a file system root, cannot be renamed.
        if( dirLocation == null )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.rename", name ) );
            return false;
        }
        // The new name is resolved against the parent. For example, with parent /repo the name
        // "../other" would leave it, so IllegalArgumentException is thrown.
        File newLocation = resolveChild( dirLocation, newName );
        // Refuses to replace any existing file or directory that has the new name.
        if( newLocation.exists() )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.rename.exist", name ) );
            return false;
        }
        // Mode 2 is signalled before the move. On success mode 0 follows; on failure mode 2 is
        // sent again.
        context.applyPermissionMode( 2 );
        if( location.renameTo( newLocation ) )
        {
            // Location and name change only after a successful move, so a failed rename leaves
            // this object pointing at the old directory.
            this.location = newLocation.toURI();
            this.name = RepositoryUtils.getNameFromUri( this.location );
            // Cached permissions belonged to the old location; clearing them makes
            // getFolderPermissions fetch them again.
            folderPermissions = null;
            context.applyPermissionMode( 0 );
            return true;
        }
        context.applyPermissionMode( 2 );
        return false;
    }

    /**
     * Creates the given subfolder if it does not already exist.
     */
    private boolean create( String subfolder )
    {
        // Resolved against the current directory, so an invalid name throws before anything is
        // created.
        File location = resolveChild( new File( this.location ), subfolder );
        // An existing directory is logged as an error and reported as false, which makes
        // getSubFolder return null.
        if( location.isDirectory() )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.rename.exist", location.getName() ) );
            return false;
        }
        // mkdirs also creates missing intermediate directories, so "a/b" creates both a and b.
        return location.mkdirs();
    }

    /**
     * Returns the file with the given name below the given directory.
     */
    private static File resolveChild( File dir, String childName )
    {
        File file = new File( dir, childName );
        // Both paths are made absolute and normalised so that "." and ".." segments are resolved
        // before comparing. For example, dir /repo/a with "../b" gives /repo/b.
        Path base = dir.toPath().toAbsolutePath().normalize();
        Path path = file.toPath().toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so /repo/ab is not under /repo/a. A name
        // resolving to the directory itself, such as "" or ".", is rejected too.
        if( path.equals( base ) || !path.startsWith( base ) )
        {
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.subfolder.invalide", childName ) );
        }
        return file;
    }

    /**
     * @return the directory of this folder or <code>null</code> if it is not a directory
     */
    private File getDirectory()
    {
        // Returns null both when the location does not exist and when it is a plain file.
        File dirLocation = new File( this.location );
        if( !dirLocation.isDirectory() )
        {
            return null;
        }
        return dirLocation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPermissionImpl( String resourceName, int permissionFlags )
    {
        try
        {
            // Any failure, including a rejected name, is caught below and the flags come back
            // unchanged.
            File resourceFile = resolveChild( new File( this.location ), resourceName );
            // For a missing file or a directory the flags pass through untouched.
            if( resourceFile.isFile() )
            {
                // Bit 4 is cleared only when it is set and the file cannot be read, and bit 2 when
                // it is set and the file cannot be written. For example, flags 7 on a readable but
                // write-protected file become 5.
                if( !resourceFile.canRead() && (permissionFlags & 4) == 4 )
                {
                    permissionFlags -= 4;
                }
                if( !resourceFile.canWrite() && (permissionFlags & 2) == 2 )
                {
                    permissionFlags -= 2;
                }
            }
        }
        catch( Throwable e )
        {
            // Errors are printed and swallowed, so the caller always gets a flag value.
            BaseUtils.printStackTrace( e );
        }
        return permissionFlags;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FolderPermissions getFolderPermissions()
    {
        if( folderPermissions == null )
        {
            // The context returns null while it has no folder. A null result is not cached, so the
            // context is asked again on the next call.
            folderPermissions = context.getFolderPermissionsInfo();
        }
        return folderPermissions;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CCResource> getResources()
    {
        // isFolderWritable only checks that the location is a directory. When it is not, null is
        // returned rather than an empty list.
        if( !isFolderWritable() )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.notexsist", name ) );
            return null;
        }
        // AbstractResource.RESOURCE_FILE_FILTER decides which entries count as resource files.
        File[] reportFile = getDirectory().listFiles( AbstractResource.RESOURCE_FILE_FILTER );
        if( reportFile == null )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.ioerror", name ) );
            return null;
        }
        List<CCResource> resources = new ArrayList<CCResource>();
        for( int i = 0; i < reportFile.length; i++ )
        {
            String fileName = reportFile[i].getName();
            // Entries starting with ".~" are skipped here; getChildResources returns exactly those
            // entries instead.
            if( fileName != null && fileName.startsWith( ".~" ) )
            {
                continue;
            }
            try
            {
                // A resource that the context refuses with PermissionDeniedException is left out
                // of the list.
                resources.add( context.createResource( fileName ) );
            }
            catch( PermissionDeniedException e )
            {
                // will not shown to the user
            }
        }
        return resources;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFolderReadable()
    {
        // Read access is delegated to RepositoryFiles.isReadable rather than File.canRead.
        File dir = getDirectory();
        if( dir == null )
        {
            return false;
        }
        return RepositoryFiles.isReadable( dir );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFolderWritable()
    {
        // Only checks that the location is an existing directory; no write flag is consulted.
        File location = new File( this.location );
        return location.isDirectory();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFolderExecutable()
    {
        // Uses the directory's File.canRead, the same test getFolders relies on before listing
        // entries.
        File dir = getDirectory();
        if( dir != null && dir.canRead() )
        {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFolderDeletable()
    {
        // Deletability is taken from the directory's own write flag.
        File dir = getDirectory();
        if( dir != null && dir.canWrite() )
        {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CCResource> getChildResources()
    {
        File dir = getDirectory();
        if( dir == null )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.notexsist", name ) );
            return null;
        }
        File[] reportFile = dir.listFiles( AbstractResource.RESOURCE_FILE_FILTER );
        if( reportFile == null )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.ioerror", name ) );
            return null;
        }
        List<CCResource> resources = new ArrayList<CCResource>();
        for( int i = 0; i < reportFile.length; i++ )
        {
            String fileName = reportFile[i].getName();
            // The reverse of getResources: only resource files whose names start with ".~" are
            // wrapped here.
            if( fileName != null && fileName.startsWith( ".~" ) )
            {
                try
                {
                    resources.add( context.createResource( fileName ) );
                }
                catch( PermissionDeniedException e )
                {
                    // will not shown to the user
                }
            }
        }
        return resources;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URI getLocation()
    {
        // Changes after a successful rename.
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
