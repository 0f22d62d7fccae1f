package com.inet.report.repository.abstracts;

import com.inet.report.BaseUtils;
import com.inet.report.parser.RFReader;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.InvalidNameException;
import com.inet.report.repository.RepositoryChangeListener;
import com.inet.report.repository.RepositoryUtils;
import com.inet.report.repository.ResourceChangeEvent;
import com.inet.report.repository.i18n.Messages;
import com.inet.report.repository.permission.PermissionsInfo;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Abstract base class for all resources.<br>
 * The resources are represented by the {@link CCResourceImpl}.
 */
public class AbstractResource implements CCResource
{

    /**
     * the parent folder
     */
    private AbstractFolder parent;

    /**
     * The tags of this resources
     */
    private ArrayList<String> tags = new ArrayList<String>();

    /**
     * The change listener
     */
    private RepositoryChangeListener changeListener;

    /**
     * No data set. The value is -1.
     */
    public static final int DATA_NOT_SET = -1;

    /**
     * Information about permissions
     */
    private PermissionsInfo permissionsInfo;

    /**
     * filter for hidden files starting with ".", except "._" and ".~" files and ".directoryName"
     */
    private static final FileFilter HIDDEN_FILE_FILTER = new FileFilter()
    {

        @Override
        public boolean accept( File pathname )
        {
            // nothing that startWith "." is allowed
            // but some special files starting with '.' are allowed anyway
            if( !pathname.isFile() || !pathname.getName().startsWith( "." ) || pathname.getName().startsWith( "._" ) || pathname.getName().startsWith( ".~" )
                || pathname.getName().equals( ".directoryName" ) )
            {
                return false;
            }
            return true;
        }
    };

    /**
     * file filter for permissions files like "reportPermissions.xml"
     */
    public static final FileFilter PERMISSIONS_FILE_FILTER = new FileFilter()
    {

        @Override
        public boolean accept( File pathname )
        {
            for( int i = 0; i < PERMISSIONS_FILE_FILTERS.length; i++ )
            {
                // check if it is a permission file name and a file
                if( pathname.isFile() && pathname.getName().startsWith( PERMISSIONS_FILE_FILTERS[i] ) )
                {
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * file filter for resources like "export.xml" or "export.rpt" or "directoryName.xml"
     * or filter for reporttemplates like ".dataview"
     * 
     */
    public static final FileFilter EXTENDED_RESOURCE_FILE_FILTER = new FileFilter()
    {
        @Override
        public boolean accept( File pathname )
        {
            // check if the name has an allowed ending and it is no hidden or permissions file
            String name = pathname.getName().toLowerCase();
            boolean endsWith = false;
            for( int i = 0; i < RESOURCE_FILE_ENDING.length; i++ )
            {
                if( name.endsWith( RESOURCE_FILE_ENDING[i] ) )
                {
                    endsWith = true;
                    break;
                }
            }
            // A name needs an allowed ending and must be neither a hidden nor a permissions file.
            return endsWith && !HIDDEN_FILE_FILTER.accept( pathname ) && !PERMISSIONS_FILE_FILTER.accept( pathname );
        }
    };

    /**
     * file filter for resource files, all files that are no hidden or permissions files
     */
    public static final FileFilter RESOURCE_FILE_FILTER = new FileFilter()
    {
        @Override
        public boolean accept( File pathname )
        {
            return pathname.isFile() && !HIDDEN_FILE_FILTER.accept( pathname ) && !PERMISSIONS_FILE_FILTER.accept( pathname );
        }
    };

    /**
     * All file endings that are allowed in the repository
     */
    public static final String[] RESOURCE_FILE_ENDING = { ".rpt", ".xml", ".directoryName", ".dataview" };

    /**
     * The names of permissions files
     */
    public static final String[] PERMISSIONS_FILE_FILTERS = { "reportPermissions.xml" };

    /** 
     * The tag prefix
     */
    public static final String START_TAG_PREFIX = ".";

    /**
     * The implementation of this resource
     */
    private final CCResourceImpl resourceImpl;

    /**
     * Create a new resource. Please do not use this resource directly but use
     * {@link AbstractFolder#getResource(String)}
     * 
     * @param parent parent folder
     * @param changeListener repository change listener
     * @param permissionsInfo information about permissions
     * @param resourceImpl implementation of this resource. Must exist
     */
    public AbstractResource( AbstractFolder parent, RepositoryChangeListener changeListener, PermissionsInfo permissionsInfo, CCResourceImpl resourceImpl )
    {
        // Stored before the null check on parent, and reloadTags below needs it, so resourceImpl
        // must not be null.
        this.resourceImpl = resourceImpl;
        if( parent == null )
        {
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.folder.null" ) );
        }
        this.parent = parent;
        this.changeListener = changeListener;
        setPermissionsInfo( permissionsInfo );
        reloadTags();
    }

    /**
     * Load the tags from disk
     */
    protected void reloadTags()
    {
        tags.clear();
        List<String> tags2 = resourceImpl.loadTags();
        if( tags2 != null )
        {
            tags.addAll( tags2 );
        }
    }

    /**
     * Two resources are equal if their locations are equal
     */
    @Override
    public boolean equals( Object obj )
    {
        if( obj == this )
        {
            return true;
        }
        if( obj instanceof CCResource )
        {
            // if the element exists, then they are equals if they point to the same file
            URI uriThis = getLocation();
            // Resources are equal when their locations are equal, so two instances for the same
            // file compare equal.
            URI uriElement = ( (CCResource)obj ).getLocation();
            if( uriThis == null )
            {
                return uriElement == null;
            }
            else
            {
                return uriThis.equals( uriElement );
            }
        }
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
    @Override
    public boolean addTag( String tag )
    {
        if( tag == null || tag.trim().length() == 0 )
        {
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.tag" ) );
        }
        // Tags are kept trimmed and lowercase, so "Foo " and "foo" are the same tag.
        tag = tag.trim().toLowerCase();
        checkAccess( resourceImpl.getName(), CCResource.WRITE );
        // Reloads from storage before the duplicate check, so tags saved by other instances are
        // not overwritten.
        reloadTags();
        if( !tags.contains( tag ) )
        {
            tags.add( tag );
            saveTags();
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getCreationDate()
    {
        checkAccess( resourceImpl.getName(), CCResource.READ );
        if( exists() )
        {
            return resourceImpl.getCreationDate();
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getLastModifiedDate()
    {
        checkAccess( resourceImpl.getName(), CCResource.READ );
        if( exists() )
        {
            return resourceImpl.getLastModifiedDate();
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return resourceImpl.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getTags()
    {
        checkAccess( resourceImpl.getName(), CCResource.READ );
        reloadTags();
        ArrayList<String> result = new ArrayList<String>( tags );
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean rename( String name )
    {
        if( !RepositoryUtils.isValidName( name, false ) )
        {
            throw new InvalidNameException( true, name );
        }

        // The new name must pass the same ending and hidden/permissions rules as stored resources.
        if( !EXTENDED_RESOURCE_FILE_FILTER.accept( new File( name )
        {
            @Override
            public boolean isFile()
            {
                return true;
            }
        } ) )
        {
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.rpt.rename.char", name ) );
        }
        // Mask 6 is required both on the old name and on the new name.
        checkAccess( resourceImpl.getName(), 6 );
        checkAccess( name, 6 );

        // Fetched before renaming so the removal event below carries the resource under its old
        // name.
        CCResource resource = getParent().getResource( resourceImpl.getName() );

        if( resourceImpl.rename( name ) )
        {
            // delete from map and add it under the new name
            getChangeListener().stateChanged( new ResourceChangeEvent( resource, 2 ) );
            getChangeListener().stateChanged( new ResourceChangeEvent( this, 0 ) );
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean delete()
    {
        checkAccess( resourceImpl.getName(), 6 );

        if( resourceImpl.delete() )
        {
            tags.clear();
            getChangeListener().stateChanged( new ResourceChangeEvent( this, 2 ) );
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReadable()
    {
        // Any single set READ bit is enough here, unlike the full-mask test in
        // isPermissionGranted.
        return ( ( getParent().getPermission( resourceImpl.getName() ) & READ ) != 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isExecutable()
    {
        return ( ( getParent().getPermission( resourceImpl.getName() ) & EXECUTE ) != 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWritable()
    {
        return ( ( getParent().getPermission( resourceImpl.getName() ) & WRITE ) != 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Image getThumbnail()
    {
        checkAccess( resourceImpl.getName(), CCResource.READ );
        BufferedImage img = null;
        InputStream is = getDataStream();
        if( is != null )
        {
            try
            {
                byte[] thumbnail = new RFReader( is ).getThumbnail();
                if( thumbnail != null )
                {
                    img = ImageIO.read( new ByteArrayInputStream( thumbnail ) );
                }
            }
            catch( MalformedURLException e )
            {
                BaseUtils.error( e );
            }
            catch( IOException e )
            {
                BaseUtils.error( e );
            }
            finally
            {
                try
                {
                    if( is != null )
                    {
                        is.close();
                    }
                }
                catch( IOException e )
                {
                    // ignore
                }
            }
        }
        return img;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean removeTag( String tag )
    {
        if( tag == null )
        {
            return false;
        }
        checkAccess( resourceImpl.getName(), CCResource.WRITE );
        reloadTags();
        if( tags.remove( tag.trim().toLowerCase() ) )
        {
            saveTags();
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setTags( List<String> list )
    {
        checkAccess( resourceImpl.getName(), CCResource.WRITE );
        // Replaces all tags without reloading; null clears them. Each element is trimmed and
        // lowercased and duplicates collapse, so a null element throws.
        tags.clear();
        if( list != null )
        {
            for( String element : list )
            {
                element = element.trim().toLowerCase();
                if( !tags.contains( element ) )
                {
                    tags.add( element );
                }
            }
        }
        saveTags();
        return true;
    }

    /**
     * Retrieve the parent folder
     * 
     * @return the parent folder
     */
    @Override
    public AbstractFolder getParent()
    {
        return parent;
    }

    /**
     * Get the repository changeListener
     * 
     * @return changeListener
     */
    protected RepositoryChangeListener getChangeListener()
    {
        return changeListener;
    }

    /**
     * Get the information about permissions
     * 
     * @return permission info
     */
    protected PermissionsInfo getPermissionsInfo()
    {
        return permissionsInfo;
    }

    /**
     * Check the access on this resource.
     * 
     * @param resourceName the name of the resource
     * @param requestedPermissions the permissions that should be checked
     */
    protected void checkAccess( String resourceName, int requestedPermissions )
    {
        if( getPermissionsInfo().isPermissionsActivated() )
        {
            RepositoryUtils.checkPermission( parent, resourceName, requestedPermissions );
        }
    }

    /**
     * Set the information about the permissions
     * 
     * @param permissionsInfo permission info
     */
    protected void setPermissionsInfo( PermissionsInfo permissionsInfo )
    {
        this.permissionsInfo = permissionsInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean copyTo( CCFolder folder )
    {
        // An existing resource with the same name in the target is deleted and replaced, not
        // merged.
        CCResource resource = folder.getResource( getName() );
        // if resource exists so delete it
        if( resource != null && resource.exists() )
        {
            resource.delete();
        }
        resource = folder.createResource( getName() );
        if( resource == null )
        {
            return false;
        }
        InputStream dataStream = getDataStream();

        try
        {
            resource.setData( dataStream );
        }
        catch( IOException e1 )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.copy.fail", e1.getLocalizedMessage() ) ); // invalid datastream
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
                //Nothing
            }
        }
        // Keeps the source's modification date and tags on the copy; the returned value is the tag
        // save result.
        resource.setLastModifiedDate( this.getLastModifiedDate() );

        boolean bool = resource.setTags( getTags() );
        return bool;
    }

    @Override
    public String toString()
    {
        return getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRelativePath()
    {
        return ( getParent() != null ? getParent().getRelativePath() : "/" ) + getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URI getLocation()
    {
        String loc = getParent().getLocation().toString();
        if( !loc.endsWith( "/" ) )
        {
            loc += "/";
        }
        try
        {
            //the file name has to be encoded for the URI
            return URI.create( loc + URLEncoder.encode( getName(), "UTF-8" ) );
        }
        catch( UnsupportedEncodingException e )
        {
            return URI.create( loc + getName() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists()
    {
        checkAccess( resourceImpl.getName(), CCResource.READ );
        return resourceImpl.exists();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLastModifiedDate( Date date )
    {
        checkAccess( resourceImpl.getName(), CCResource.WRITE );

        if( exists() )
        {
            resourceImpl.setLastModifiedDate( date );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getSize()
    {
        checkAccess( resourceImpl.getName(), CCResource.READ );
        if( exists() )
        {
            return resourceImpl.getSize();
        }
        // return 0, if file not exists
        return 0;
    }

    /**
     * Set the data to the corresponding resource
     * 
     * @param inputStream the file as inputstream
     * @return returns true if the process was successful
     * @throws IOException if the data can not be written
     */
    @Override
    public boolean setData( InputStream inputStream ) throws IOException
    {
        checkAccess( resourceImpl.getName(), CCResource.WRITE );
        if( resourceImpl.setData( inputStream ) )
        {
            // saveTags already fires a change event on success; this fires it only when no tags
            // were saved, so listeners get exactly one event.
            if( !saveTags() )
            {
                getChangeListener().stateChanged( new ResourceChangeEvent( this, 1 ) );
            }
            return true;
        }
        return false;
    }

    /**
     * A helper method to store the tags via {@link CCResourceImpl} on disk
     * 
     * @return true if the tags were saved
     */
    private boolean saveTags()
    {
        if( resourceImpl.saveTags( tags ) )
        {
            // Every successful tag save notifies the listener, which re-indexes the resource.
            getChangeListener().stateChanged( new ResourceChangeEvent( this, 1 ) );
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getDataStream()
    {
        checkAccess( resourceImpl.getName(), CCResource.READ );
        return resourceImpl.getDataStream();
    }

    /**
     * Get the resource implementation
     * 
     * @return the resource implementation
     */
    public CCResourceImpl getCcResouceImpl()
    {
        return resourceImpl;
    }

}
