package com.inet.report.repository.davclient;

import com.inet.report.util.BinaryCodec;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.httpclient.HttpException;
import org.apache.webdav.lib.PropertyName;
import org.apache.webdav.lib.WebdavResource;

/**
 * A wrapper for the webdav resource
 */
public class DavResource implements Comparable
{

    /**
     * Matching webdav resource
     */
    private final WebdavResource resource;

    /**
     * the parent resource
     */
    private final DavFolder parent;

    /**
     * length of the file in bytes
     */
    private long length;

    /**
     * Last modification date
     */
    private Date lastModified;

    /**
     * permission for that resource inside the webdav context
     */
    private int permission;

    /**
     * location for that resource inside the webdav context
     */
    private String location;

    /**
     * Flag to signalize if the load-method has been called
     */
    private boolean loaded = false;

    /**
     * Flag to signalize if the thumbnail has been called
     */
    private boolean thumbnailLoaded = false;

    /**
     * List with the tags of that resource
     */
    private List tags;

    /**
     * cached thumbnail image
     */
    private BufferedImage thumbnail;

    /**
     * Creates a webdav resource object
     * 
     * @param resource webdav resource
     * @param parent webdav parent folder
     */
    public DavResource( WebdavResource resource, DavFolder parent )
    {
        this.resource = resource;
        this.parent = parent;
    }

    /**
     * @return webdav resource
     */
    public WebdavResource getResource()
    {
        return this.resource;
    }

    /**
     * @return parent folder
     */
    public DavFolder getParent()
    {
        return this.parent;
    }

    /**
     * returns the name of the resource
     * 
     * @return name
     */
    public String getName()
    {
        String displayName = resource.getDisplayName();
        try
        {
            displayName = URLDecoder.decode( displayName, "UTF8" );
        }
        catch( UnsupportedEncodingException e )
        {
            // ignore
        }
        return displayName;
    }

    /**
     * Same as {@link #getName()}
     * 
     * @return name
     */
    public String toString()
    {
        return getName();
    }

    /**
     * @return size of the file
     */
    public long getLength()
    {
        loadProperties();

        return this.length;
    }

    /**
     * @return the last date when the file was saved
     */
    public Date getLastModifiedDate()
    {
        loadProperties();
        
        return this.lastModified;
    }

    /**
     * The permission of the file inside the current webdav context
     * 
     * @return permission
     */
    public int getPermission()
    {
        loadProperties();
        return this.permission;
    }

    /**
     * @return the thumbnail
     */
    public Image getThumbnail()
    {
        // The flag is set after the request, even when it fails, so a failed thumbnail fetch is
        // not retried and null is returned from then on.
        if( !thumbnailLoaded )
        {
            try
            {
                synchronized( WebDavUtils.SYNC_OBJECT )
                {
                    Enumeration rights = resource.propfindMethod( "thumbnail" );
                    while( rights.hasMoreElements() )
                    {
                        Object data = rights.nextElement( );
                        if( data != null )
                        {
                            // The property holds encoded binary image data. ImageIO.read returns
                            // null for formats it cannot read.
                            thumbnail = ImageIO.read( new ByteArrayInputStream( BinaryCodec.decode( data.toString() ) ) );
                        }
                    }
                }
            }
            catch( HttpException e )
            {
                // ignore
            }
            catch( IOException e )
            {
                // ignore
            }
            thumbnailLoaded = true;
        }
        return thumbnail;
    }

    /**
     * see {@link WebdavResource#exists()}
     * 
     * @return true if this resource exists in file system
     */
    public boolean exists()
    {
        return resource.exists();
    }

    /**
     * @return the tags
     */
    public List getTags()
    {
        loadProperties();
        return tags;
    }

    /**
     * @return the location
     */
    public String getLocation()
    {
        loadProperties();
        return location;
    }

    /**
     * rename this resource
     * 
     * @param newName new displayName
     * @return true if the rename action was a success
     * @see WebdavResource#moveMethod(String)
     */
    public boolean rename( String newName )
    {
        DavFolder parent = getParent();
        if( parent != null )
        {
            try
            {
                synchronized( WebDavUtils.SYNC_OBJECT )
                {
                    return resource.moveMethod( parent.getFolder().getPath() + "/" + newName );
                }
            }
            catch( HttpException e )
            {
                return false;
            }
            catch( IOException e )
            {
                return false;
            }
        }
        return false;
    }

    /**
     * move this resource to a new place inside the webdav context
     * 
     * @param newPath new path
     * @return true if the move action was a success
     * @see WebdavResource#moveMethod(String)
     */
    public boolean move( String newPath )
    {
        if( newPath != null )
        {
            try
            {
                synchronized( WebDavUtils.SYNC_OBJECT )
                {
                    return resource.moveMethod( newPath );
                }
            }
            catch( HttpException e )
            {
                return false;
            }
            catch( IOException e )
            {
                return false;
            }
        }
        return false;
    }

    /**
     * copy this resource to a new place inside the webdav context
     * 
     * @param newPath new path
     * @return true if the copy action was a success
     * @see WebdavResource#copyMethod(String)
     */
    public boolean copy( String newPath )
    {
        if( newPath != null )
        {
            try
            {
                synchronized( WebDavUtils.SYNC_OBJECT )
                {
                    return resource.copyMethod( newPath );
                }
            }
            catch( HttpException e )
            {
                return false;
            }
            catch( IOException e )
            {
                return false;
            }
        }
        return false;
    }

    /**
     * @see WebdavResource#deleteMethod()
     * @return true if the delete action was a success
     */
    public boolean delete()
    {
        try
        {
            synchronized( WebDavUtils.SYNC_OBJECT )
            {
                return resource.deleteMethod();
            }
        }
        catch( HttpException e )
        {
            return false;
        }
        catch( IOException e )
        {
            return false;
        }
    }

    /**
     * save the given tags for this resource
     * 
     * @param tags list with Strings
     * @return true if the action was a success
     * @see WebdavResource#proppatchMethod(PropertyName, String, boolean)
     */
    public boolean saveTags( List tags )
    {
        // The tags are joined with ", ", which loadProperties splits back on ",". A tag that
        // contains a comma would therefore come back as two tags.
        StringBuffer str = new StringBuffer();
        Iterator iter = tags.iterator();
        while( iter.hasNext() )
        {
            String tag = ( String )iter.next( );
            if( str.length() > 0 )
            {
                str.append( ", " );
            }
            str.append( tag );
        }
        try
        {
            boolean ret;
            synchronized( WebDavUtils.SYNC_OBJECT )
            {
                // The property is written in the "CCRepository" namespace.
                ret = resource.proppatchMethod( new PropertyName( "CCRepository", "tags" ), str.toString(), true );
            }
            // The local cache is updated only after the server accepts the change, so a failed
            // save leaves the cached tags as they were.
            if( ret )
            {
                // all is good, so set it locally too.
                List newTags = new ArrayList( tags );
                if( this.tags == null )
                {
                    this.tags = new ArrayList();
                }
                else
                {
                    this.tags.clear();
                }
                this.tags.addAll( newTags );
            }
            return ret;
        }
        catch( HttpException e )
        {
            return false;
        }
        catch( IOException e )
        {
            return false;
        }
    }

    /**
     * Get some resource properties
     */
    private void loadProperties()
    {
        if( !loaded )
        {
            loaded = true;
            // The length and date come from properties the wrapped resource already holds, so no
            // extra request is made for them.
            length = resource.getGetContentLength( );
            lastModified = new Date( resource.getGetLastModified( ) );

            // set some default values
            permission = 0;
            location = "";
            // Defaults are set before the request, so getters never return null even if the
            // PROPFIND fails.
            tags = new ArrayList();
            synchronized( WebDavUtils.SYNC_OBJECT )
            {
                try
                {
                    // One combined property gives the permission, the location and the tags as
                    // lines separated by newlines. For example, "3\n/reports\nsales, q1" gives
                    // permission 3, location "/reports" and the tags [sales, q1].
                    Enumeration properties = resource.propfindMethod( "rightsRepolocationTags" );
                    while( properties.hasMoreElements() )
                    {
                        Object data = properties.nextElement( );
                        if( data != null )
                        {
                            String prop = data.toString();
                            try
                            {
                                prop = URLDecoder.decode( prop, "UTF8" );
                            }
                            catch( UnsupportedEncodingException e )
                            {
                                // ignore
                            }
                            String[] values = prop.split( "\n" );
                            if( values.length >= 1 && values[0] != null )
                            {
                                // A first line that is not a number throws NumberFormatException
                                // out of the public getter that called this.
                                permission = Integer.parseInt( values[0] );
                            }
                            if( values.length >= 2 && values[1] != null )
                            {
                                location = values[1];
                            }
                            if( values.length >= 3 && values[2] != null )
                            {
                                // The tags are comma separated and trimmed, the same format
                                // saveTags writes, with ", " between tags.
                                String[] tagsData = values[2].split( "," );
                                if( tagsData != null )
                                {
                                    for( int loop = 0; loop < tagsData.length; loop++ )
                                    {
                                        tags.add( tagsData[loop].trim() );
                                    }
                                }
                            }
                        }
                    }
                }
                catch( HttpException e )
                {
                    // ignore
                }
                catch( IOException e )
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Comparable method to that the list can be sorted alphabetically.
     * 
     * @param data other webdav resource
     * @return see {@link String#compareTo(String)}
     */
    public int compareTo( DavResource data )
    {
        // Sorting with this comparator orders names in ascending order.
        return getName( ).compareTo( data.getName( ) );
    }

    public boolean isThumbnailCached()
    {
        return thumbnailLoaded;
    }

    /**
     * Comparable method to that the list can be sorted alphabetically.
     * 
     * @param data other webdav resource
     * @return see {@link String#compareTo(String)}
     */
    public int compareTo( Object data )
    {
        // Any object that is not a DavResource throws ClassCastException.
        return compareTo( ( DavResource )data );
    }
}
