/*
 * Represents a WebDAV collection as a node in a folder tree, wrapping a WebdavResource with its
 * parent node and a cookie that is passed on to child nodes and listing calls. Sub folders and
 * contained resources are listed through WebDavUtils on first request and cached until clearCache.
 * Name lookups, toString and compareTo build on those lists and on the root, which is found by
 * following parent links. Uploads, renames, folder creation, deletion and the permission lookup
 * each run while holding WebDavUtils.SYNC_OBJECT, and isWritable derives write access from the
 * permission, which is read once per instance.
 */
package com.inet.report.repository.davclient;

import com.inet.report.filechooser.i18n.Msg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.webdav.lib.WebdavResource;

public class DavFolder implements Comparable<DavFolder>
{

    /**
     * Not final because a successful rename replaces it with the resource found under the new
     * name.
     */
    private WebdavResource folder;

    private final DavFolder parent;

    /**
     * Set before the permission request is sent, so a failed request is not retried and permission
     * stays 0.
     */
    private boolean initialized;

    /**
     * Last integer parsed from the rights property, or 0 when none was found.
     */
    private int permission;

    /**
     * Null means not yet loaded; clearCache resets both caches to null, so the next call reads the
     * server again.
     */
    private ArrayList<DavResource> resourcesCache;

    private ArrayList<DavFolder> foldersCache;

    /**
     * Handed to every child folder and to the WebDavUtils listing calls.
     */
    private final String cookie;

    /**
     * @param folder the underlying webdav folder
     * @param parent the parent folder or null for the root
     * @param cookie the cookie sent with requests
     */
    public DavFolder( final WebdavResource folder, final DavFolder parent, final String cookie )
    {
        this.folder = folder;
        this.parent = parent;
        this.cookie = cookie;
    }

    public String getCookie()
    {
        return cookie;
    }

    public WebdavResource getFolder()
    {
        return folder;
    }

    public DavFolder getParent()
    {
        return parent;
    }

    /**
     * @return the sub folders, cached after the first call
     */
    public synchronized List<DavFolder> getFolders()
    {
        // The method is synchronized, so concurrent first calls list the server once and share one
        // list.
        if( foldersCache == null )
        {
            foldersCache = new ArrayList<DavFolder>();
            for( WebdavResource child : WebDavUtils.getFolders( folder, cookie ) )
            {
                // Each child shares this folder's cookie and has this folder as parent, which
                // getRoot and toString rely on.
                foldersCache.add( new DavFolder( child, this, cookie ) );
            }
        }
        return foldersCache;
    }

    /**
     * @return the resources of this folder, cached after the first call
     */
    public List<DavResource> getResources()
    {
        if( resourcesCache == null )
        {
            // The list is filled locally, so the field is assigned only once the listing has
            // finished.
            ArrayList<DavResource> resources = new ArrayList<DavResource>();
            for( WebdavResource child : WebDavUtils.getResources( folder, cookie ) )
            {
                resources.add( new DavResource( child, this ) );
            }
            resourcesCache = resources;
        }
        return resourcesCache;
    }

    /**
     * @param name the resource name
     * @return the resource with the given name or null
     */
    public DavResource getResource( String name )
    {
        // Exact, case-sensitive name match; it loads the resource list on first use and returns
        // the first match.
        for( DavResource r : getResources() )
        {
            if( r.getName().equals( name ) )
            {
                return r;
            }
        }
        return null;
    }

    /**
     * @param name the folder name
     * @return the sub folder with the given name or null
     */
    public DavFolder getFolder( String name )
    {
        // Same lookup over the sub folders only, so a name that belongs to a resource is not found
        // here.
        for( DavFolder f : getFolders() )
        {
            if( f.getName().equals( name ) )
            {
                return f;
            }
        }
        return null;
    }

    /**
     * Drops both lists; the next getFolders or getResources call lists the server again.
     */
    public synchronized void clearCache()
    {
        resourcesCache = null;
        foldersCache = null;
    }

    /**
     *
     * @return true if the folder exists
     */
    public boolean exists()
    {
        return folder.exists();
    }

    /**
     * @return the folder name
     * @see WebdavResource#getName()
     */
    public String getName()
    {
        return folder.getName();
    }

    @Override
    public String toString()
    {
        DavFolder root = getRoot();
        // Replaces the root's path with a slash and the root's name; for example, a root with path
        // /dav/repo named repo and this path /dav/repo/a/b give /repo/a/b.
        return getFolder().getPath().replace( root.getFolder().getPath(), "/" + root.getName() );
    }

    /**
     * @param title the name of the new resource
     * @param file the content, may be null
     * @param connector the connector providing the cookie
     * @return the new resource, or null if it could not be stored
     */
    public DavResource createResource( String title, InputStream file, WebDavConnector connector ) throws HttpException,
        IOException
    {
        // The upload and the creation of the new resource object both happen under the shared
        // lock.
        synchronized( WebDavUtils.SYNC_OBJECT )
        {
            // build new content
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // copy in reading mode
            try
            {
                // Copies the whole stream into memory in 4096-byte chunks; a null stream uploads
                // an empty body, and running out of memory is rethrown as an IOException.
                byte[] b = new byte[4096];
                int n;
                if( file != null )
                {
                    while( ( n = file.read( b ) ) != -1 )
                    {
                        buffer.write( b, 0, n );
                    }
                }
                buffer.close();
            }
            catch( OutOfMemoryError e )
            {
                e.printStackTrace();
                throw new IOException( e.toString() );
            }
            // publish to server
            if( !folder.putMethod( folder.getPath() + "/" + title, buffer.toByteArray() ) )
            {
                // When the PUT fails, status 401 and 403 become IOExceptions with localized
                // messages, and any other status returns null.
                if( folder.getStatusCode() == 401 )
                {
                    throw new IOException( Msg.getMsg( "save.error.401" ) );
                }
                else if( folder.getStatusCode() == 403 )
                {
                    throw new IOException( Msg.getMsg( "save.error.403" ) );
                }
                return null;
            }

            // add the new resources
            HttpURL httpURL = folder.getHttpURL();
            HttpURL url = null;
            // Default ports become -1 so the new URL carries no port: 443 for HTTPS and 80 for
            // plain HTTP; an HTTPS folder on port 8443, for example, keeps 8443.
            int port = httpURL.getPort();
            if( port == 443 && httpURL instanceof HttpsURL )
            {
                port = -1;
            }
            else if( port == 80 && !( httpURL instanceof HttpsURL ) )
            {
                port = -1;
            }
            // The new resource uses the same scheme as the folder, with the path folder path + / +
            // title.
            if( httpURL instanceof HttpsURL )
            {
                url = new HttpsURL( httpURL.getHost(), port, folder.getPath() + "/" + title );
            }
            else
            {
                url = new HttpURL( httpURL.getHost(), port, folder.getPath() + "/" + title );
            }

            // User info is copied only when the folder URL has a non-empty user.
            if( httpURL.getUser() != null && httpURL.getUser().length() > 0 )
            {
                url.setUserinfo( httpURL.getUser(), httpURL.getPassword() );
            }

            WebdavResource res = new WebdavResource( url, 1, 0 );
            // The cookie comes from the connector argument, not from the cookie field.
            if( connector.getCookie() != null )
            {
                res.addRequestHeader( "Cookie", connector.getCookie() );
            }
            // this loads the resource
            try
            {
                // Any failure while loading properties is ignored, so a resource object is
                // returned even if that request fails.
                res.setProperties( 0 );
            }
            catch( Exception e )
            {
                // ignore
            }

            return new DavResource( res, this );
        }
    }

    /**
     * @return the root
     */
    public DavFolder getRoot()
    {
        // Follows parent links up to the node with no parent; for a root, this is the folder
        // itself.
        DavFolder root = this;
        while( root.getParent() != null )
        {
            root = root.getParent();
        }
        return root;
    }

    /**
     * @param folder the folder to compare with
     * @return true, if both folders have the same path
     */
    public boolean equals( DavFolder folder )
    {
        // Equal when the underlying paths match; a null argument compares the path with null and
        // gives false.
        return this.folder.getPath().equals( folder != null ? folder.getFolder().getPath() : null );
    }

    @Override
    public boolean equals( Object folder )
    {
        if( folder instanceof DavFolder )
        {
            return equals( (DavFolder)folder );
        }
        else
        {
            // Any other object falls back to the identity comparison of Object.
            return super.equals( folder );
        }
    }

    public boolean rename( String title )
    {
        DavFolder parent = getParent();
        // The root has no parent path to move within, so it cannot be renamed.
        if( parent == null )
        {
            return false;
        }
        try
        {
            synchronized( WebDavUtils.SYNC_OBJECT )
            {
                // MOVE to a sibling path under the same parent, so only the name changes.
                boolean renamed = folder.moveMethod( parent.getFolder().getPath() + "/" + title );
                if( renamed )
                {
                    // The parent's lists are cleared so the lookup below reads the renamed folder
                    // from the server, and this node then wraps that fresh resource.
                    parent.clearCache();
                    folder = parent.getFolder( title ).getFolder();
                }
                return renamed;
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
     * @param title the name of the new sub folder
     * @return true, if the folder was created
     * @throws IOException
     */
    public boolean createFolder( String title ) throws IOException
    {
        try
        {
            synchronized( WebDavUtils.SYNC_OBJECT )
            {
                boolean ret = folder.mkcolMethod( getFolder().getPath() + "/" + title );
                if( !ret )
                {
                    // The status is checked only when MKCOL fails; these IOExceptions, like any
                    // other IOException or HttpException in this block, reach the handlers below,
                    // which return false.
                    if( folder.getStatusCode() == 401 )
                    {
                        throw new IOException( Msg.getMsg( "save.error.401" ) );
                    }
                    else if( folder.getStatusCode() == 403 )
                    {
                        throw new IOException( Msg.getMsg( "save.error.403" ) );
                    }
                }
                return ret;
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

    public boolean delete()
    {
        try
        {
            synchronized( WebDavUtils.SYNC_OBJECT )
            {
                return folder.deleteMethod();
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

    public int getPermission()
    {
        loadPermission();
        return permission;
    }

    private void loadPermission()
    {
        // The request runs at most once per instance, and clearCache does not reset the flag.
        if( !initialized )
        {
            initialized = true;
            permission = 0;
            try
            {
                synchronized( WebDavUtils.SYNC_OBJECT )
                {
                    // Each non-null element is URL-decoded as UTF-8 and parsed as an integer; the
                    // last one that parses wins, and non-numeric values are skipped.
                    Enumeration<?> propertyEnumeration = folder.propfindMethod( "rights" );
                    while( propertyEnumeration.hasMoreElements() )
                    {
                        Object nextElement = propertyEnumeration.nextElement();
                        if( nextElement != null )
                        {
                            String name = nextElement.toString();
                            try
                            {
                                name = URLDecoder.decode( name, "UTF8" );
                            }
                            catch( UnsupportedEncodingException e )
                            {
                                // ignore
                            }

                            try
                            {
                                permission = Integer.parseInt( name );
                            }
                            catch( NumberFormatException e ) // NOSONAR
                            {
                                // ignore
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
                // The IOException is only printed; permission keeps any value parsed before it, or
                // 0 if none was.
                e.printStackTrace();
            }
        }
    }

    /**
     * @return true, when write access is given on this resource
     */
    public boolean isWritable()
    {
        // Write access is the bit with value 2: permission 6 gives 6 & 2 = 2, writable, while 5
        // gives 0, not writable.
        return ( getPermission() & 2 ) == 2;
    }

    @Override
    public int compareTo( DavFolder folder )
    {
        // Orders by the display path from toString, ignoring case.
        return toString().compareToIgnoreCase( folder.toString() );
    }
}
