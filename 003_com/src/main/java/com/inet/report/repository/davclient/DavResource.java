package com.inet.report.repository.davclient;

import com.inet.report.util.Base64Util;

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
 * Wrapper class for WebdavResource objects.
 */
public class DavResource implements Comparable<DavResource>
{

    private final WebdavResource resource;

    private final DavFolder parent;

    private long length;

    private Date lastModifiedDate;

    private int permission;

    private String location;

    private boolean initialized = false;

    private boolean thumbnailCached = false;

    private List<String> tags;

    private BufferedImage thumbnail;

    /**
     * Create new WebDavResource
     * 
     * @param resource the web dav resource
     * @param parent the parent folder
     */
    public DavResource( WebdavResource resource, DavFolder parent )
    {
        this.resource = resource;
        this.parent = parent;
    }

    /**
     * @return Returns the resource.
     */
    public WebdavResource getResource()
    {
        return resource;
    }

    /**
     * @return Returns the parent.
     */
    public DavFolder getParent()
    {
        return parent;
    }

    /**
     * Get the name of the DavResource.
     * 
     * @return the name of the DavResource
     */
    public String getName()
    {
        String name;
        name = resource.getDisplayName();
        try
        {
            name = URLDecoder.decode( name, "UTF8" );
        }
        catch( UnsupportedEncodingException e )
        {
            // ignore, cannot happen
        }
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return getName();
    }

    /**
     * Get length of the resource
     * 
     * @return length of the resource
     */
    public long getLength()
    {
        loadProperties();
        return length;
    }

    /**
     * Get the last modify date of the resource
     * 
     * @return last modify date of the resource
     */
    public Date getLastModifiedDate()
    {
        loadProperties();
        return lastModifiedDate;
    }

    /**
     * @return the resource permission
     */
    public int getPermission()
    {
        loadProperties();
        return permission;
    }

    /**
     * Get the thumbnail of this resource. It is requested from the server only once and then cached.
     * 
     * @return the thumbnail of this resource
     */
    public Image getThumbnail()
    {
        // The thumbnail is fetched once. A failed fetch or a missing value is also cached, and
        // null is returned from then on.
        if( !thumbnailCached )
        {
            try
            {
                synchronized( WebDavUtils.SYNC_OBJECT )
                {
                    Enumeration<?> en = resource.propfindMethod( "thumbnail" );
                    while( en.hasMoreElements() )
                    {
                        Object elem = en.nextElement();
                        if( elem != null )
                        {
                            // The property holds a Base64-encoded image. If several elements
                            // arrive, the last one readable as an image wins.
                            thumbnail = ImageIO.read( new ByteArrayInputStream( Base64Util.decode( elem.toString() ) ) );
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
            // Set even when the request throws, so the server is never asked twice.
            thumbnailCached = true;
        }
        return thumbnail;
    }

    /**
     * @return true if this resource exists on server
     */
    public boolean exists()
    {
        return resource.exists();
    }

    /**
     * @return Returns the tag list of the report
     */
    public List<String> getTags()
    {
        loadProperties();
        return tags;
    }

    /**
     * @return the location of the report
     */
    public String getLocation()
    {
        loadProperties();
        return location;
    }

    /**
     * Rename the resource an apply it to the server.
     * 
     * @param name the new name of the resource
     * @return true if the operation was successful
     */
    public boolean rename( String name )
    {
        DavFolder parent = getParent();
        if( parent != null )
        {
            try
            {
                synchronized( WebDavUtils.SYNC_OBJECT )
                {
                    return resource.moveMethod( parent.getFolder().getPath() + "/" + name );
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
     * Move the resource to the location.
     * 
     * @param location the new location of the resource
     * @return true if the operation was successful
     */
    public boolean move( String location )
    {
        if( location != null )
        {
            try
            {
                synchronized( WebDavUtils.SYNC_OBJECT )
                {
                    return resource.moveMethod( location );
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
     * Copy the resource to the location.
     * 
     * @param location the new location of the resource
     * @return true if the operation was successful
     */
    public boolean copy( String location )
    {
        if( location != null )
        {
            try
            {
                synchronized( WebDavUtils.SYNC_OBJECT )
                {
                    return resource.copyMethod( location );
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
     * Delete this resource from the remote system.
     * 
     * @return true if the operation was successful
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
     * Write the tags to the remote system. The local values will be changed only when remote set is ok.
     * 
     * @param list the tags to save
     * @return if the remote tags are modified
     */
    public boolean saveTags( List<String> list )
    {
        // update property
        StringBuffer val = new StringBuffer();
        // Each tag is URL-encoded and the tags are joined with ", ". Loading splits on "," and
        // trims, so a literal comma inside a tag survives as "%2C".
        for( String tag : list )
        {
            if( val.length() > 0 )
            {
                val.append( ", " );
            }
            try
            {
                val.append( URLEncoder.encode( tag, "UTF-8" ) );
            }
            catch( UnsupportedEncodingException e )
            {
                val.append( tag );
            }
        }
        try
        {
            boolean b;
            synchronized( WebDavUtils.SYNC_OBJECT )
            {
                b = resource.proppatchMethod( new PropertyName( "CCRepository", "tags" ), val.toString(), true );
            }
            // The local tag list changes only after the server has accepted the update; on failure
            // the old tags stay.
            if( b )
            {
                // if set was ok refresh the local list
                List<String> newTags = new ArrayList<String>( list );
                if( tags == null )
                {
                    tags = new ArrayList<String>();
                }
                else
                {
                    tags.clear();
                }
                tags.addAll( newTags );
            }
            return b;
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

    private void loadProperties()
    {
        // The flag is checked outside the lock for speed and again inside it, so the properties
        // are loaded only once.
        if( !initialized )
        {
            synchronized( WebDavUtils.SYNC_OBJECT )
            {
                // check again after acquiring the lock
                if( initialized )
                {
                    return;
                }
                length = resource.getGetContentLength();
                lastModifiedDate = new Date( resource.getGetLastModified() );
                // The defaults stay in place when the request fails or returns nothing: 0
                // permission, an empty location and no tags.
                permission = 0;
                location = "";
                tags = new ArrayList<String>();
                try
                {
                    Enumeration<?> en = resource.propfindMethod( "rightsRepolocationTags" );
                    while( en.hasMoreElements() )
                    {
                        Object elem = en.nextElement();
                        if( elem != null )
                        {
                            String prop = elem.toString();
                            try
                            {
                                // The property text is decoded as a whole before splitting, so an
                                // encoded newline becomes a real line break.
                                prop = URLDecoder.decode( prop, "UTF8" );
                            }
                            catch( UnsupportedEncodingException e1 )
                            {
                                // ignore, cannot happen
                            }
                            // The expected format is permission, location and comma-separated tags
                            // on separate lines; missing lines leave their defaults.
                            String[] values = prop.split( "\n" );
                            if( values.length >= 1 && values[0] != null )
                            {
                                try
                                {
                                    permission = Integer.parseInt( values[0] );
                                }
                                catch( NumberFormatException e )
                                {
                                    // ignore
                                }
                            }
                            if( values.length >= 2 && values[1] != null )
                            {
                                location = values[1];
                            }
                            if( values.length >= 3 && values[2] != null )
                            {
                                String[] tags = values[2].split( "," );
                                if( tags != null )
                                {
                                    for( String tag : tags )
                                    {
                                        tag = tag.trim();
                                        this.tags.add( tag.trim() );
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
                initialized = true;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public int compareTo( DavResource o )
    {
        // The arguments are compared in reverse, so sorting orders resources by name descending
        // and case-sensitive.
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
     * @return the initialized
     */
    public boolean isInitialized()
    {
        return initialized;
    }
}
