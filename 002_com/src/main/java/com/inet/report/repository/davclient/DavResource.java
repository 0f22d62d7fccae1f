package com.inet.report.repository.davclient;

import com.inet.report.util.Base64;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.httpclient.HttpException;
import org.apache.webdav.lib.PropertyName;
import org.apache.webdav.lib.WebdavResource;

/**
 * A Resource, that is represented by an webdav server.
 */
public class DavResource implements Comparable<DavResource>
{

    /**
     * The underlining webdav resource
     */
    private final WebdavResource resource;

    /**
     * The folder that contains the resource.
     */
    private final DavFolder parent;

    /**
     * The content length of the resource.
     */
    private long length;

    /**
     * The last modification date.
     */
    private Date lastModified;

    /**
     * The permission of the resource.
     */
    private int permission;

    /**
     * Then location of the resource.
     */
    private String location;

    /**
     * True, when the resource has been initialized.
     */
    private boolean initialized = false;

    /**
     * True, when the thumbnail has been loaded.
     */
    private boolean thumbnailCached = false;

    /**
     * The tags attached to the resource.
     */
    private List<String> tags;

    /**
     * The thumbnail of the resource.
     */
    private BufferedImage thumbnail;

    /**
     * @param res the underlying webdav resource.
     * @param folder The parent of the resource.
     */
    public DavResource( final WebdavResource res, final DavFolder folder )
    {
        this.resource = res;
        this.parent = folder;
    }

    /**
     * @return see title
     */
    public WebdavResource getResource()
    {
        return resource;
    }

    /**
     * @return see title
     */
    public DavFolder getParent()
    {
        return parent;
    }

    /**
     * @return see title
     */
    public String getName()
    {
        return resource.getName();
    }

    @Override
    public String toString()
    {
        return getName();
    }

    /**
     * @return see title
     */
    public long getLength()
    {
        loadProperties();
        return length;
    }

    /**
     * @return see title
     */
    public Date getLastModifiedDate()
    {
        loadProperties();
        return lastModified;
    }

    /**
     * @return see title
     */
    public int getPermission()
    {
        loadProperties();
        return permission;
    }

    /**
     * @return the thumbnail
     */
    public Image getThumbnail()
    {
        // Loaded at most once; thumbnailCached is set even when loading fails, so a failure is not
        // retried and the result stays null.
        if( !thumbnailCached )
        {
            try
            {
                synchronized( WebDavUtils.SYNC_OBJECT )
                {
                    Enumeration<?> propertyEnumeration = resource.propfindMethod( "thumbnail" );
                    while( propertyEnumeration.hasMoreElements() )
                    {
                        Object nextElement = propertyEnumeration.nextElement();
                        if( nextElement != null )
                        {
                            String name = nextElement.toString();
                            // If several elements are returned, the last one decoded wins.
                            thumbnail = ImageIO.read( new ByteArrayInputStream( Base64.decode( name ) ) );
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
            thumbnailCached = true;
        }
        return thumbnail;
    }

    /**
     * @return true, when the file exists.
     */
    public boolean exists()
    {
        return resource.exists();
    }

    /**
     * @return see title
     */
    public List<String> getTags()
    {
        loadProperties();
        return tags;
    }

    /**
     * @return see title
     */
    public String getLocation()
    {
        loadProperties();
        return location;
    }

    /**
     * Rename the file within the webdav connection.
     *
     * @param title The new name of the file.
     * @return true when the rename was successful
     */
    public boolean rename( String title )
    {
        DavFolder folder = getParent();
        if( folder == null )
        {
            return false;
        }
        try
        {
            synchronized( WebDavUtils.SYNC_OBJECT )
            {
                // Moves the resource within its parent folder; the parent's cached resource list
                // is not updated.
                return resource.moveMethod( folder.getFolder().getPath() + "/" + title );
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
     *
     * @param destination the destination path
     * @return true if move was success
     */
    public boolean move( String destination )
    {
        // A null destination returns false without contacting the server.
        if( null != destination )
        {
            try
            {
                synchronized( WebDavUtils.SYNC_OBJECT )
                {
                    return resource.moveMethod( destination );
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
     *
     * @param destination the destination path
     * @return true if copy was success
     */
    public boolean copy( String destination )
    {
        if( null != destination )
        {
            try
            {
                synchronized( WebDavUtils.SYNC_OBJECT )
                {
                    return resource.copyMethod( destination );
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
     * Delete the resource from the webdav server.
     *
     * @return true when the deletion was successful.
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
     * Save the tags.
     *
     * @param tagList The tags to save.
     * @return true, when the save was successful.
     */
    public boolean saveTags( List<String> tagList )
    {
        // Each tag is URL-encoded and the tags are joined by ", ", e.g. ["a b", "c"] gives "a+b,
        // c".
        StringBuffer buf = new StringBuffer();
        for( String s : tagList )
        {
            if( buf.length() > 0 )
            {
                buf.append( ", " );
            }
            try
            {
                buf.append( URLEncoder.encode( s, "UTF-8" ) );
            }
            catch( UnsupportedEncodingException e )
            {
                buf.append( s );
            }
        }
        try
        {
            synchronized( WebDavUtils.SYNC_OBJECT )
            {
                // The cache is updated only when the server accepts the change; it copies the list
                // passed in.
                if( resource.proppatchMethod( new PropertyName( "CCRepository", "tags" ), buf.toString(), true ) )
                {
                    // update cache
                    List<String> newTags = new ArrayList<String>( tagList );
                    if( tags == null )
                    {
                        tags = new ArrayList<String>();
                    }
                    else
                    {
                        tags.clear();
                    }
                    tags.addAll( newTags );
                    return true;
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
        return false;
    }

    /**
     * Load all properties from the webdav server.
     */
    private void loadProperties()
    {
        // Checked again under the lock so that only one thread queries the server.
        if( !initialized )
        {
            synchronized( WebDavUtils.SYNC_OBJECT )
            {
                if( !initialized )
                {
                    // Length and date come from properties the resource already holds.
                    length = resource.getGetContentLength();
                    lastModified = new Date( resource.getGetLastModified() );
                    permission = 0;
                    location = "";
                    tags = new ArrayList<String>();
                    try
                    {
                        // One request returns rights, location and tags on separate lines, e.g.
                        // "6\n/rep\nsales, q1" gives permission 6, location "/rep" and tags
                        // ["sales", "q1"].
                        Enumeration<?> propertyEnumeration = resource.propfindMethod( "rightsRepolocationTags" );
                        while( propertyEnumeration.hasMoreElements() )
                        {
                            Object nextElement = propertyEnumeration.nextElement();
                            if( nextElement != null )
                            {
                                String[] name = nextElement.toString().split( "\n" );
                                if( name.length >= 1 && name[0] != null )
                                {
                                    try
                                    {
                                        permission = Integer.parseInt( name[0] );
                                    }
                                    catch( NumberFormatException e )
                                    {
                                        // ignore
                                    }
                                }
                                if( name.length >= 2 && name[1] != null )
                                {
                                    location = name[1];
                                }
                                if( name.length >= 3 && name[2] != null )
                                {
                                    // A decoding failure is an IOException and ends parsing
                                    // through the catch below.
                                    name[2] = URLDecoder.decode( name[2], "UTF-8" );
                                    String[] tagArray = name[2].split( "," );
                                    if( tagArray != null )
                                    {
                                        for( String tag : tagArray )
                                        {
                                            tag = tag.trim();
                                            tags.add( tag.trim() );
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
                    // Set even after a failure, so the defaults 0, "" and an empty tag list remain
                    // and the load is not retried.
                    initialized = true;
                }
            }
        }
    }

    @Override
    public int compareTo( DavResource o )
    {
        // The arguments are swapped, so resources sort by name in descending order,
        // case-sensitive.
        return o.getName().compareTo( getName() );
    }

    /**
     * @return the thumbnailCached
     */
    public boolean isThumbnailCached()
    {
        return thumbnailCached;
    }

    /**
     * @return true, when the resource has been initialized
     */
    public boolean isInitialized()
    {
        return initialized;
    }
}
