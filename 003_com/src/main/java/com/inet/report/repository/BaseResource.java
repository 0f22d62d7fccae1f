package com.inet.report.repository;

import com.inet.report.BaseUtils;
import com.inet.report.parser.RFReader;
import com.inet.report.repository.i18n.Messages;
import com.inet.report.repository.permission.PermissionContext;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Basic implementation of the resource interface.
 */
public abstract class BaseResource implements Resource2
{

    private Folder folder;

    private String name;

    private byte[] data;

    private ArrayList<String> tags = new ArrayList<String>();

    private Date createdDate;

    private Date lastModifiedDate;

    private boolean saved = false;

    private ResourceListener listener;

    /** The separator for tags. */
    public static final String TAG_SEPARATOR = ",";

    /** Numeric value used to represent if the size of a resource data is not set. */
    public static final int DATA_NOT_SET = -1;

    private PermissionContext permissions;

    private static final FileFilter hiddenFileFilter = new FileFilter()
    {
        public boolean accept( File pathname )
        {
            //accept hidden files, except those starting with "._" or ".~" and the ".directoryName" file
            if( pathname.isFile() && pathname.getName().startsWith( "." ) && !pathname.getName().startsWith( "._" )
                && !pathname.getName().startsWith( ".~" ) && !pathname.getName().equals( ".directoryName" ) )
            {
                return true;
            }
            return false;
        }
    };

    /**
     * filter for system files.
     */
    public final static FileFilter systemFileFilter = new FileFilter()
    {
        public boolean accept( File pathname )
        {
            for( int i = 0; i < systemFileNames.length; i++ )
            {
                // Matching is by prefix, so a name like "reportPermissions.xml.bak" is also
                // treated as a system file.
                if( pathname.isFile() && pathname.getName().startsWith( systemFileNames[i] ) )
                {
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * filter for files with a resource extension.
     */
    public final static FileFilter resourceFileFilter = new FileFilter()
    {
        public boolean accept( File pathname )
        {
            // Lower-casing first lets ".RPT" or ".Xml" match the lower-case extensions in
            // resourceExtensions.
            String file = pathname.getName().toLowerCase();
            boolean matching = false;
            for( int i = 0; i < resourceExtensions.length; i++ )
            {
                if( file.endsWith( resourceExtensions[i] ) )
                {
                    matching = true;
                    break;
                }
            }
            // A matching extension is not enough: hidden and system files are excluded, so
            // "reportPermissions.xml" never counts as a resource despite ending in ".xml".
            return matching && !hiddenFileFilter.accept( pathname ) && !systemFileFilter.accept( pathname );
        }
    };

    /**
     * Filter for data files.
     */
    public final static FileFilter dataFileFilter = new FileFilter()
    {
        public boolean accept( File pathname )
        {
            return pathname.isFile() && !hiddenFileFilter.accept( pathname ) && !systemFileFilter.accept( pathname );
        }
    };

    /**
     * Extensions of possible resource files.
     */
    public final static String[] resourceExtensions = { ".rpt", ".xml", ".directoryName", ".dataview" };

    /**
     * System files.
     */
    public final static String[] systemFileNames = { "reportPermissions.xml" };

    /**
     * Prefix for hidden file.
     */
    public final static String START_TAG_PREFIX = ".";


    /**
     * Create an instance of a resource.
     * 
     * @param folder
     *            the parent folder.
     * @param name
     *            the name of the resource file.
     * @param listener
     *            the change listener.
     * @param permissions
     *            the permission context.
     */
    public BaseResource( Folder folder, String name, ResourceListener listener, PermissionContext permissions )
    {
        this.folder = folder;
        this.name = name;
        this.listener = listener;
        setPermissions( permissions );
    }

    /**
     * @param tag
     *            a tag; an empty tag is not added.
     * @return true if the tag was added; otherwise false.
     * @see Resource2#addTag(String)
     */
    public boolean addTag( String tag )
    {
        if( tag == null || tag.trim().length() == 0 )
        {
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.tag" ) );
        }

        // Tags are stored trimmed and lower-cased, so " Sales" and "sales" are duplicates and the
        // second add returns false.
        tag = tag.trim().toLowerCase();
        // The access check runs only after argument validation, so a blank tag throws
        // IllegalArgumentException even without write permission.
        logAccess( name, 2 );

        if( !tags.contains( tag ) )
        {
            tags.add( tag );
            return true;
        }
        return false;
    }

    /**
     * @see Resource2#getCreatedDate()
     */
    public Date getCreatedDate()
    {
        return createdDate;
    }

    /**
     * @see Resource2#getLastModifiedDate()
     */
    public Date getLastModifiedDate()
    {
        return lastModifiedDate;
    }

    /**
     * @see Resource2#getName()
     */
    public String getName()
    {
        return name;
    }

    /**
     * @see Resource2#getSize()
     */
    public int getSize()
    {
        logAccess( name, 4 );
        // Missing data reports 0 here, while getLength reports -1 (DATA_NOT_SET) for the same
        // state.
        return ( data != null ) ? data.length : 0;
    }

    /**
     * @see Resource2#getTags()
     */
    public List<String> getTags()
    {
        logAccess( name, 4 );
        // A shallow copy is returned so callers cannot change the internal tag list.
        return (List)tags.clone();
    }

    /**
     * @see Resource2#rename(String)
     */
    public boolean rename( String newName )
    {
        name = newName;
        return true;
    }

    /**
     * @see Resource2#delete()
     */
    public boolean delete()
    {
        //TODO to be implemented
        return false;
    }

    /**
     * @see Resource2#getData()
     */
    public byte[] getData()
    {
        return data;
    }

    /**
     * @return the resource permissions.
     */
    public int getPermission()
    {
        return folder.getPermission( name );
    }

    /**
     * @return true if the resource is flagged as readable; otherwise false.
     */
    public boolean isReadable()
    {
        // Permission bits follow the pattern 4 = read, 2 = write, 1 = execute; the same codes are
        // passed as the access argument to logAccess.
        return ( folder.getPermission( name ) & 4 ) != 0;
    }

    /**
     * @return true if the resource is flagged as executable; otherwise false.
     */
    public boolean canExecute()
    {
        return ( folder.getPermission( name ) & 1 ) != 0;
    }

    /**
     * @return true if the resource is flagged as writable; otherwise false.
     */
    public boolean isWritable()
    {
        return ( folder.getPermission( name ) & 2 ) != 0;
    }

    /**
     * @see Resource2#getThumbnail()
     */
    public Image getThumbnail()
    {
        logAccess( name, 4 );
        BufferedImage img = null;
        try
        {
            // getData may be null if no data was set, in which case the stream constructor fails
            // with an exception that is not caught here.
            ByteArrayInputStream bis = new ByteArrayInputStream( getData() );
            RFReader reader = new com.inet.report.parser.RFReader( bis );
            byte[] imgBytes = reader.getThumbnail();
            bis.close();
            if( imgBytes != null )
            {
                img = ImageIO.read( new ByteArrayInputStream( imgBytes ) );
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
        return img;
    }

    /**
     * @param tag
     *            the tag to remove.
     * @return true if the tag was removed; otherwise false.
     * @see Resource2#removeTag(String)
     */
    public boolean removeTag( String tag )
    {
        if( tag == null )
        {
            return false;
        }
        logAccess( name, 2 );
        // The tag is normalised the same way as in addTag, so removal matches regardless of case
        // or surrounding spaces.
        return tags.remove( tag.trim().toLowerCase() );
    }

    /**
     * @param tags
     *            the new tags
     * @return always true.
     * @see Resource2#setTags(List)
     */
    public boolean setTags( List<String> tags )
    {
        logAccess( name, 2 );
        this.tags.clear();
        if( tags != null )
        {
            Iterator<String> tagsIterator = tags.iterator();
            while( tagsIterator.hasNext() )
            {
                String tag = tagsIterator.next();
                // A null element in the list throws NullPointerException; the tags were already
                // cleared at that point, so the resource is left with a partial list.
                tag = tag.trim().toLowerCase();
                if( !this.tags.contains( tag ) )
                {
                    this.tags.add( tag );
                }
            }
        }
        return true;
    }

    /**
     * @return true if this resource is valid; otherwise false.
     * @see Resource2#isValid()
     */
    public abstract boolean isValid();

    /**
     * @param data
     *            the data to set.
     * @see Resource2#setData(byte[])
     */
    public boolean setData( byte[] data )
    {
        logAccess( name, 2 );
        if( data == null )
        {
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.send" ) );
        }
        this.data = data;
        return true;
    }


    /**
     * @return the parent folder of the resource file.
     * @see Resource2#getParent()
     */
    public Folder getParent()
    {
        logAccess( name, 4 );
        return folder;
    }

    /**
     * @return true if the resource has been saved; otherwise false.
     */
    public boolean isSaved()
    {
        return saved;
    }


    /**
     * @param saved
     *            indicator whether the resource has been saved or not.
     */
    protected void setSaved( boolean saved )
    {
        this.saved = saved;
    }

    /**
     * @return the change listener.
     */
    protected ResourceListener getListener()
    {
        return listener;
    }

    /**
     * @return the permission context holding the permission logic for the resource.
     */
    protected PermissionContext getPermissions()
    {
        return permissions;
    }


    /**
     * Checks the access right to a resource if permissions are enabled.
     * 
     * @param resName
     *            the name of the resource.
     * @param access
     *            the requested access to the resource.
     */
    protected void logAccess( String resName, int access )
    {
        if( getPermissions().isPermissionEnabled() )
        {
            // The check is skipped entirely when permissions are disabled; getPermissions must be
            // non-null before any logging method runs.
            PathUtils.checkAccess( folder, resName, access );
        }
    }

    /**
     * Sets the tag list.
     * 
     * @param tagArray
     *            the tag array
     */
    protected void setTagArray( String[] tagArray )
    {
        // Unlike addTag and setTags, these tags are only trimmed, not lower-cased or
        // de-duplicated, so loaded tags may not match later lookups.
        this.tags.clear();
        for( int i = 0; i < tagArray.length; i++ )
        {
            this.tags.add( tagArray[i].trim() );
        }
    }

    /**
     * {@inheritDoc}
     */
    public long getLength()
    {
        // Returns DATA_NOT_SET (-1) rather than 0 so callers can tell absent data from an empty
        // array.
        if( data != null )
        {
            return data.length;
        }
        return -1;
    }

    /**
     * @param permissions
     *            the permission context holding the permission logic for the resource.
     */
    protected void setPermissions( PermissionContext permissions )
    {
        this.permissions = permissions;
    }
}
