package com.inet.report.repository.abstracts;

import com.inet.lib.util.IOFunctions;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.CCResourceChangeListener;
import com.inet.report.repository.IllegalNameException;
import com.inet.report.repository.RepositoryEventLog;
import com.inet.report.repository.RepositorySearchEngine;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.report.repository.ResourceChangeEvent;
import com.inet.report.repository.Utils;
import com.inet.report.repository.i18n.Messages;
import com.inet.report.repository.permission.FolderPermissions;
import com.inet.report.repository.persistence.PersistenceResource;
import com.inet.report.repository.virtual.VirtualResource;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Base class for the implementation of {@link CCResource}. It handles tags and uses a backend, which does the loading and
 * saving, of files. Checks the permission and handles the exception. Furthermore, it does the logging of repository
 * events {@link RepositoryEventLog}.<br>
 * <br>
 * The tags are internally handled. All read and write access to tags are implemented with the {@link #loadTags()} and
 * {@link #saveTags()} methods.
 */
public class AbstractResource implements CCResource
{
    /** Folder to which this resource belongs. */
    private AbstractFolder folder;

    /** List with current tags of this report. */
    private ArrayList<String> tags = new ArrayList<String>();

    private CCResourceChangeListener changeListener;

    /** Marker for data that has not been set. */
    public static final int DATA_NOT_SET = -1;

    /** Accepts hidden files, except the special and temporary files. */
    private static final FileFilter hiddenFileFilter = new FileFilter()
    {
        public boolean accept( File f )
        {
            // A hidden file is a regular file whose name starts with a dot. Names starting with
            // "._" or ".~" and the exact names ".directoryName" and ".version" are not treated as
            // hidden. The comparison is case-sensitive.
            if( f.isFile() && f.getName().startsWith( "." ) && !f.getName().startsWith( "._" )
                && !f.getName().startsWith( ".~" ) && !f.getName().equals( ".directoryName" )
                && !f.getName().equals( ".version" ) )
            {
                return true;
            }
            return false;
        }
    };

    /** Checks if the file name starts with one of the permission file names. */
    public static final FileFilter PERMISSIONS_FILE_FILTER = new FileFilter()
    {
        public boolean accept( File f )
        {
            for( int i = 0; i < PERMISSIONS_FILE_FILTERS.length; i++ )
            {
                if( f.isFile() && f.getName().startsWith( PERMISSIONS_FILE_FILTERS[i] ) )
                {
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Checks if the file ends with a specific filter and is not hidden or a permission file. Than it can be used as
     * resource.
     */
    public static final FileFilter EXTENDED_RESOURCE_FILE_FILTER = new FileFilter()
    {
        public boolean accept( File f )
        {
            // The name is lowercased once, so "Report.RPT" matches ".rpt". That is why every entry
            // in RESOURCE_FILE_ENDING must be lowercase, for example ".directoryname".
            String s = f.getName().toLowerCase();
            boolean result = false;
            for( int i = 0; i < RESOURCE_FILE_ENDING.length; i++ )
            {
                if( s.toLowerCase().endsWith( RESOURCE_FILE_ENDING[i] ) )
                {
                    result = true;
                    break;
                }
            }
            // A matching suffix alone is not enough: hidden files and permission files are still
            // excluded. ".directoryName" passes, because the hidden filter excepts it.
            return result && !hiddenFileFilter.accept( f ) && !PERMISSIONS_FILE_FILTER.accept( f );
        }
    };

    /**
     * If the file is not a hidden file and not a permission file.
     */
    public static final FileFilter RESOURCE_FILE_FILTER = new FileFilter()
    {
        public boolean accept( File f )
        {
            return f.isFile() && !hiddenFileFilter.accept( f ) && !PERMISSIONS_FILE_FILTER.accept( f );
        }
    };

    /**
     * If the file is not a hidden file and not a permission file.
     */
    public static final FileFilter RESOURCE_FILENAME_FILTER = new FileFilter()
    {
        public boolean accept( File f )
        {
            // Unlike RESOURCE_FILE_FILTER, this adds no isFile test of its own, so it is used on a
            // bare name in rename.
            return !hiddenFileFilter.accept( f ) && !PERMISSIONS_FILE_FILTER.accept( f );
        }
    };

    /** Suffixes, which marks resources. */
    public static final String[] RESOURCE_FILE_ENDING = new String[]{".rpt", ".xml", ".directoryname", ".dataview"};

    /** Filename prefixes, which marks permission files. */
    public static final String[] PERMISSIONS_FILE_FILTERS = new String[]{".inet.permissions", "reportPermissions.xml"};

    /**
     * The permission masks passed to checkPermission match the bits the is methods test: 4 is
     * read, 2 is write and 1 is execute. So 6 is read plus write and 3 is write plus execute.
     */
    public static final String START_TAG_PREFIX = ".";

    private final CCResourceImpl backend;

    /**
     * Constructor. <b>It does NOT generate a CCResource event!</b>
     *
     * @param folder the parent folder of this object. It must not be null.
     * @param changeListener the Changelistener, which will be called on changes.
     * @param backend the backend to do the actions
     * @throws IllegalArgumentException - if folder is null
     */
    public AbstractResource( AbstractFolder folder, CCResourceChangeListener changeListener,
            CCResourceImpl backend ) throws IllegalArgumentException
    {
        // The backend is stored before the folder check. loadTags at the end of the constructor
        // reads through it, so it must be set before then.
        this.backend = backend;
        if( folder == null )
        {
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.folder.null" ) );
        }
        this.folder = folder;
        this.changeListener = changeListener;
        // Tags start out as whatever the backend holds. No change event is fired here, as the
        // class comment says.
        loadTags();
    }

    /**
     * Loads the tags file. Reads the tags and saves them into the tags field.
     */
    protected void loadTags()
    {
        tags.clear();
        List<String> list = backend.getTags();
        if( list != null )
        {
            tags.addAll( list );
        }
    }

    /**
     * {@inheritDoc} Checks if both objects have the same location.
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals( Object obj )
    {
        if( obj == this )
        {
            return true;
        }
        else if( obj instanceof CCResource )
        {
            URI uri = getLocation();
            URI uri2 = ( (CCResource)obj ).getLocation();
            if( uri == null )
            {
                return uri2 == null;
            }
            else
            {
                return uri.equals( uri2 );
            }
        }
        // Objects that are not CCResource fall back to identity, which is already false at this
        // point.
        return super.equals( obj );
    }

    /**
     * The hash code is based on the location, consistent with {@link #equals(Object)}
     */
    @Override
    public int hashCode()
    {
        URI uri = getLocation();
        return uri == null ? 0 : uri.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    public boolean addTag( String tag ) throws IllegalArgumentException
    {
        // Null and blank tags are rejected. Stored tags are always trimmed and lowercased, so "
        // Sales" and "sales" count as one tag.
        if( tag == null || tag.trim().length() == 0 )
        {
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.tag" ) );
        }

        tag = tag.trim().toLowerCase();
        // Check permission
        checkPermission( backend.getName(), 2 );

        // Add tag, if it does not already exist
        loadTags();
        if( !tags.contains( tag ) )
        {
            tags.add( tag );

            // Log the success
            RepositoryEventLog.AddTag.log( getRelativePath(), tag );
            saveTags();
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc} Operates on the base path of this resource.
     */
    public long getCreationDate()
    {
        checkPermission( backend.getName(), 4, 1 );
        if( exists() )
        {
            return backend.getCreationTime();
        }
        return 0;
    }

    /**
     * {@inheritDoc} Operates on the base path of this resource.
     */
    public long getLastModifiedDate()
    {
        checkPermission( backend.getName(), 4, 1 );
        if( exists() )
        {
            return backend.getLastModified();
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public String getName()
    {
        return backend.getName();
    }

    /**
     * {@inheritDoc}
     */
    public List<String> getTags()
    {
        checkPermission( backend.getName(), 4, 1 );
        loadTags();
        return new ArrayList<String>( tags );
    }

    /**
     * {@inheritDoc} Renames this resource through the backend.
     */
    public boolean rename( String newName ) throws IllegalNameException
    {
        if( !Utils.isValidFileName( newName, false ) )
        {
            throw new IllegalNameException( true, newName );
        }

        if( !RESOURCE_FILENAME_FILTER.accept( new File( newName )
        {
            @Override
            public boolean isFile()
            {
                return true;
            }
        } ) )
        {
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.rpt.rename.char", newName ) );
        }

        // Check permission
        checkPermission( backend.getName(), 6, 3 );
        // Check permission for the new name
        checkPermission( newName, 6, 3 );

        HashMap<String, Object> properties;
        // The search properties are taken under a privileged scope and before the backend rename.
        // They therefore describe the resource under its old name, and the lookup is not limited
        // by the current user's rights.
        try (UserAccountScope scope = UserAccountScope.createPrivileged())
        {
            CCResource resource = getParent().getResource( backend.getName() );
            RepositorySearchEngine engine = RepositorySearchEngine.getInstance();
            if( engine != null )
            {
                properties = engine.createProperties( resource );
            }
            else
            {
                properties = new HashMap<>();
            }
        }
        String oldName = getName();

        if( backend.rename( newName ) )
        {
            // Log the success in Info-Log, but not if it is a temp file
            if( !oldName.startsWith( ".~" ) )
            {
                RepositoryEventLog.RenameResource.log( getParent().getRelativePath(), oldName, newName );
            }
            getChangeListener()
                    .stateChanged( new ResourceChangeEvent( this, 1, properties ) );
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc} Deletes this resource through the backend.
     */
    public boolean delete()
    {
        // Check permission
        checkPermission( backend.getName(), 6, 3 );

        HashMap<String, Object> properties;
        // Properties are built before the delete, while the resource can still be looked up by
        // name.
        RepositorySearchEngine engine = RepositorySearchEngine.getInstance();
        if( engine != null )
        {
            properties = engine.createProperties( getParent().getResource( backend.getName() ) );
        }
        else
        {
            properties = new HashMap<>();
        }
        if( backend.delete() )
        {
            // The in-memory tags are dropped only after the backend delete succeeds. On failure
            // they stay as they were.
            tags.clear();
            // Log the success in Info-Log, but not if it is a temp file
            if( !getName().startsWith( ".~" ) )
            {
                RepositoryEventLog.DeleteResource.log( getParent().getRelativePath(), getName() );
            }
            getChangeListener()
                    .stateChanged( new ResourceChangeEvent( this, 2, properties ) );
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc} Checks the permission of this resource.
     */
    public boolean isReadable()
    {
        return ( getParent().getPermission( backend.getName() ) & 4 ) != 0;
    }

    /**
     * {@inheritDoc} Checks the permission of this resource.
     */
    public boolean isExecutable()
    {
        return ( getParent().getPermission( backend.getName() ) & 1 ) != 0;
    }

    /**
     * {@inheritDoc} Checks the permission of this resource.
     */
    public boolean isWritable()
    {
        return ( getParent().getPermission( backend.getName() ) & 2 ) != 0;
    }

    /**
     * {@inheritDoc}
     */
    public byte[] getThumbnail()
    {
        checkPermission( backend.getName(), 4, 1 );
        ZipInputStream stream = null;
        try
        {
            InputStream inputStream = backend.getInputStream();
            if( inputStream != null )
            {
                stream = new ZipInputStream( inputStream );
                ZipEntry entry;
                // Entries are scanned until "Thumbnails/thumbnail.png" is found. Null is returned
                // if the backend has no stream, the entry is absent, or an IOException occurs.
                // Data that is not a ZIP ends in the same null. The finally block also closes the
                // stream after the early return.
                while( ( entry = stream.getNextEntry() ) != null )
                {
                    if( "Thumbnails/thumbnail.png".equals( entry.getName() ) )
                    {
                        return IOFunctions.readBytes( stream );
                    }
                }

            }
        }
        catch( IOException e )
        {
            RepositoryServerPlugin.LOGGER.error( e );
        }
        finally
        {
            try
            {
                if( stream != null )
                {
                    stream.close();
                }
            }
            catch( IOException e )
            {
                RepositoryServerPlugin.LOGGER.error( e );
            }
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    public boolean removeTag( String tag )
    {
        if( tag == null )
        {
            return false;
        }
        // Check permission
        checkPermission( backend.getName(), 2 );

        // Remove tag, if it does exist
        loadTags();
        // The tag is normalised the same way as in addTag before removal. The event log gets the
        // tag as passed in.
        if( tags.remove( tag.trim().toLowerCase() ) )
        {
            // Log the success
            RepositoryEventLog.RemoveTag.log( getRelativePath(), tag );
            saveTags();
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean setTags( List<String> tagsList )
    {
        checkPermission( backend.getName(), 2 );
        // Override tags (Clear only in memory)
        tags.clear();

        // If null, then it only clear the tags file
        if( tagsList != null )
        {
            String addTag;
            for( String tag : tagsList )
            {
                addTag = tag.trim().toLowerCase();
                if( !tags.contains( addTag ) )
                {
                    tags.add( addTag );

                    // Log the success
                    RepositoryEventLog.AddTag.log( getRelativePath(), addTag );
                }
            }
        }
        saveTags();
        return true;
    }

    /** {@inheritDoc} */
    public AbstractFolder getParent()
    {
        return folder;
    }

    /**
     * Get Changelistener.
     * 
     * @return the changelistener this object is currently associated with or null
     */
    protected CCResourceChangeListener getChangeListener()
    {
        return changeListener;
    }

    /**
     * Checks the permissions of this resource, if the permissions are activated.
     *
     * @param n Filtername to check. Must not be null
     * @param right Mask of the right to check.
     */
    protected void checkPermission( String n, int... right )
    {
        // If the permission service is not active, ignore it
        if( FolderPermissions.isPermissionsActivated() )
        {
            Utils.checkPermissionLevel( folder, n, right );
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean copyTo( CCFolder targetFolder )
    {
        // Check if the resource exists
        CCResource resource = targetFolder.getResource( getName() );
        // An existing target of the same name is deleted first, whether it is a folder or a file.
        if( resource != null && resource.exists() )
        {
            // If it exists, delete the old one, because it doesn't matter whether it is a directory or a file. It is
            // overwritten.
            resource.delete();
        }

        CCResource newResource = targetFolder.createResource( getName() );
        if( newResource != null )
        {
            InputStream dataStream = this.getDataStream( true );
            try
            {
                newResource.setData( dataStream );
            }
            catch( IOException e )
            {
                RepositoryServerPlugin.LOGGER.error( Messages.getMsg( "error.cclog.folder.copy.fail", e.getLocalizedMessage() ) );
                return false;
            }
            finally
            {
                try
                {
                    if( dataStream != null )
                    {
                        dataStream.close();
                    }
                }
                catch( IOException e )
                {
                    // closing errors are ignored
                }
            }
            // Take over the modified date
            newResource.setLastModifiedDate( getLastModifiedDate() );
            // Set tags
            return newResource.setTags( getTags() );
        }
        return false;
    }

    /**
     * {@inheritDoc} Returns the name as string.
     * 
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return this.getName();
    }

    /**
     * {@inheritDoc}
     */
    public String getRelativePath()
    {
        return ( getParent() != null ? getParent().getRelativePath() : "/" ) + getName();
    }

    /**
     * {@inheritDoc}
     */
    public URI getLocation()
    {
        URI parentLocation = getParent().getLocation();
        String path = parentLocation.getPath();
        // A trailing slash is added so that "/reports" plus "x.rpt" becomes "/reports/x.rpt". Only
        // the scheme, host, path and fragment of the parent are carried over.
        if( !path.endsWith( "/" ) )
        {
            path += "/";
        }
        try
        {
            String name = getName();
            // Persistence-backed names are Base64url encoded without padding, using the platform
            // default charset. For example, "a b" becomes "YSBi", so blanks and slashes never
            // reach the URI path.
            if( backend instanceof PersistenceResource )
            {
                // get a URL safe name
                name = Base64.getUrlEncoder().withoutPadding().encodeToString( name.getBytes() );
            }
            return new URI( parentLocation.getScheme(), parentLocation.getHost(), path + name,
                    parentLocation.getFragment() );
        }
        catch( URISyntaxException e )
        {
            // The fallback joins the raw, unencoded name. URI.create throws
            // IllegalArgumentException if that string is invalid too.
            return URI.create( path + getName() );
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean exists()
    {
        // exists requires read-or-execute rights, so the getters that call it check twice.
        checkPermission( backend.getName(), 4, 1 );
        return backend.exists();
    }

    /**
     * {@inheritDoc}
     */
    public void setLastModifiedDate( long modified )
    {
        checkPermission( backend.getName(), 2 );

        // Set modified date
        if( exists() )
        {
            backend.setLastModified( modified );
        }
    }

    /**
     * {@inheritDoc} Returns 0, if the resource does not exist.
     */
    public long getSize()
    {
        checkPermission( backend.getName(), 4, 1 );
        if( exists() )
        {
            return backend.getSize();
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public boolean setData( InputStream data ) throws IOException
    {
        checkPermission( backend.getName(), 2 );

        HashMap<String, Object> properties;
        RepositorySearchEngine engine = RepositorySearchEngine.getInstance();
        if( engine != null )
        {
            properties = engine.createProperties( getParent().getResource( backend.getName() ) );
        }
        else
        {
            properties = new HashMap<>();
        }

        if( backend.save( data ) )
        {
            // The current in-memory tags are written again after new data is stored.
            saveTags();
            getChangeListener()
                    .stateChanged( new ResourceChangeEvent( this, 1, properties ) );
            return true;
        }
        return false;
    }

    /**
     * Saves the tags to a file or to config. data
     *
     * @return true, if the tags has been written successfull.
     */
    private boolean saveTags()
    {
        HashMap<String, Object> properties = null;
        CCResource resource = getParent().getResource( backend.getName() );
        // For a virtual resource, the search properties are built from the wrapped resource.
        if( resource instanceof VirtualResource )
        {
            resource = ( (VirtualResource)resource ).getWrappedResource();
        }
        RepositorySearchEngine engine = RepositorySearchEngine.getInstance();
        if( engine != null )
        {
            properties = engine.createProperties( resource );
        }
        else
        {
            properties = new HashMap<>();
        }
        if( backend.setTags( tags ) )
        {
            if( properties != null )
            {
                getChangeListener()
                        .stateChanged( new ResourceChangeEvent( this, 1, properties ) );
            }
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public InputStream getDataStream( boolean withPermissionCheck )
    {
        // copyTo passes true. With false, no permission is checked at all.
        if( withPermissionCheck )
            checkPermission( backend.getName(), 4 );
        return backend.getInputStream();
    }

    public CCResourceImpl getCcResouceImpl()
    {
        return backend;
    }
}
