package com.inet.report.repository.davclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpURL;
import org.apache.webdav.lib.WebdavResource;

/**
 * Wraps a webdav folder.
 */
public class DavFolder {

    /**
     * internal resource
     */
    private final WebdavResource resource;

    /**
     * internal parent
     */
    private final DavFolder parent;

    /**
     * Set once by loadPermissions and never reset, so the permission is fetched from the server at
     * most once per DavFolder instance.
     */
    private boolean permissionsLoaded;

    private int permission;

    /**
     * Lazily filled list of DavResource children; null means not loaded yet, and clearCache resets
     * it to null to force a reload.
     */
    private ArrayList resources;

    /**
     * Creates a webdav folder wrapper
     * 
     * @param resource the webdav folder
     * @param parent the parent of this folder
     */
    public DavFolder( WebdavResource resource, DavFolder parent )
    {
        this.resource = resource;
        this.parent = parent;
    }

    /**
     * Gets the matching webdav folder
     * 
     * @return webdav folder
     */
    public WebdavResource getFolder()
    {
        return this.resource;
    }

    /**
     * Gets the parent
     * 
     * @return parent, can be null
     */
    public DavFolder getParent()
    {
        return this.parent;
    }

    /**
     * Gets all subfolders of this folder
     * 
     * @return subfolders
     */
    public List getFolders()
    {
        // A new list with new DavFolder wrappers is built on every call, so unlike getResources
        // nothing is cached here.
        List result = new ArrayList();

        List folders = WebDavUtils.getFolders( resource );
        Iterator iter = folders.iterator();
        while( iter.hasNext() )
        {
            WebdavResource folder = ( WebdavResource )iter.next( );
            result.add( new DavFolder( folder, this ) );
        }

        return result;
    }

    /**
     * Gets all contained resources
     * 
     * @return resources
     */
    public List getResources()
    {
        // The first call fetches the children from the server; later calls return the same cached
        // list, so files added or removed on the server are not seen until clearCache is called.
        if( resources == null )
        {
            resources = new ArrayList();
            List list = WebDavUtils.getResources( resource );
            Iterator iter = list.iterator();
            while( iter.hasNext() )
            {
                WebdavResource resource = ( WebdavResource )iter.next( );
                resources.add( new DavResource( resource, this ) );
            }
        }
        return resources;
    }

    /**
     * clears the cache for this folder
     */
    public void clearCache()
    {
        resources = null;
    }

    /**
     * Replica of {@link WebdavResource#exists()}
     * 
     * @return see {@link WebdavResource#exists()}
     * @see WebdavResource#exists()
     */
    public boolean exists()
    {
        return resource.exists();
    }

    /**
     * Gets the display name of this folder
     * 
     * @return name
     */
    public String getName()
    {
        String displayName = resource.getDisplayName();
        try
        {
            // The display name is percent-encoded by the server, so "My%20Report" becomes "My
            // Report". If the decode fails, the raw name is returned.
            displayName = URLDecoder.decode( displayName, "UTF8" );
        }
        catch( UnsupportedEncodingException e )
        {
            // ignore
        }
        return displayName;
    }

    /**
     * {@inheritDoc}
     */
    public String toString()
    {
        DavFolder root = getRoot();
        // Shows the path relative to the root folder, starting with the root's display name. For
        // example, with root path "/dav/repo" named "repo", "/dav/repo/a/b" is shown as
        // "/repo/a/b".
        return getFolder().getPath().replace( root.getFolder().getPath(), "/" + root.getName() );
    }

    /**
     * create a new resource in that folder
     * 
     * @param name filename
     * @param data stream for the content
     * @return the new resource
     * @throws HttpException see {@link WebdavResource#putMethod(String)}
     * @throws IOException see {@link WebdavResource#putMethod(String)}
     */
    public DavResource createResource( String name, InputStream data ) throws HttpException, IOException
    {
        // Everything here, the PUT and the creation of the child wrapper, runs under the shared
        // lock because the webdav library must not be used concurrently.
        synchronized( WebDavUtils.SYNC_OBJECT )
        {
            if( !resource.putMethod( resource.getPath() + "/" + name, data ) )
            {
                // A rejected PUT gives null, not an exception; only transport errors are thrown.
                return null;
            }
            // create a separate resource for the new child with the same credentials
            HttpURL url = resource.getHttpURL();
            HttpURL dest = new HttpURL( url.getHost(), url.getPort(), resource.getPath() + "/" + name );
            // The user info is copied only when a user name is set, so an anonymous connection
            // gives an anonymous child.
            if( url.getUser() != null && url.getUser().length() > 0 )
            {
                dest.setUserinfo( url.getUser(), url.getPassword() );
            }
            WebdavResource child = new WebdavResource( dest );
            return new DavResource( child, this );
        }
    }

    /**
     * Get a subfolder
     * 
     * @param name the name of the subfolder
     * @return a folder or {@code null} if not present
     */
    public DavFolder getFolder( String name )
    {
        synchronized( WebDavUtils.SYNC_OBJECT )
        {
            try
            {
                // Lists the children of this folder under the lock and picks the one named name. A
                // missing entry, a non-existing entry or a plain file all give null.
                WebdavResource childRes = resource.getChildResources().getResource( name );
                if( childRes == null || !childRes.exists() || !childRes.isCollection() )
                {
                    // not an existing subfolder
                    return null;
                }
                return new DavFolder( childRes, this );
            }
            catch( HttpException e )
            {
                // Network errors are reported as "not present", the same as a missing folder.
                return null;
            }
            catch( IOException e )
            {
                return null;
            }
        }
    }

    /**
     * Gets the top of the hierachie of this folder system
     * 
     * @return the top parent
     */
    public DavFolder getRoot()
    {
        DavFolder parent = this;
        // Walks up the parent chain; a folder built with a null parent is its own root.
        while( parent.getParent() != null )
        {
            parent = parent.getParent();
        }
        return parent;
    }

    /**
     * Compares to other folder
     * 
     * @param folder other davFolder
     * @return if {@code true} both have the same webdav folder path
     */
    public boolean equals( DavFolder folder )
    {
        // Folders are equal when their server paths match. A null argument is compared with null,
        // so the result is false.
        return resource.getPath().equals( folder != null ? folder.getFolder().getPath() : null );
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals( Object data )
    {
        if( data instanceof DavFolder )
        {
            return equals( ( DavFolder )data );
        }
        // Any other type falls back to identity equality. hashCode is not overridden to match path
        // equality.
        return super.equals( data );
    }

    /**
     * Rename a folder
     * 
     * @param newName the new name
     * @return if {@code true} success, if {@code false} failed
     * @see WebdavResource#moveMethod(String)
     */
    public boolean rename( String newName )
    {
        DavFolder parent = getParent();
        // The root has no parent to rename within, so the rename fails for it at once.
        if( parent != null )
        {
            try
            {
                synchronized( WebDavUtils.SYNC_OBJECT )
                {
                    // A rename is a WebDAV MOVE to a sibling path under the parent folder.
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
     * Create a new folder inside that folder.
     * 
     * @param name the new name
     * @return if {@code true} success creation
     */
    public boolean createFolder( String name )
    {
        try
        {
            synchronized( WebDavUtils.SYNC_OBJECT )
            {
                // Returns the server's MKCOL result. Network errors give false.
                return resource.mkcolMethod( getFolder().getPath() + "/" + name );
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
     * Deletes this folder
     * 
     * @return if {@code true} success deletion
     * @see WebdavResource#deleteMethod()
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
            // ignore
        }
        catch( IOException e )
        {
            // ignore
        }
        return false;
    }

    /**
     * @return the permission of this resource inside the current webdav context
     */
    public int getPermission()
    {
        loadPermissions();
        return permission;
    }

    /**
     * load permissions, will be called if the permission or writable is requested for the first time.
     */
    private void loadPermissions()
    {
        // The flag is set before the request, so a failed or empty PROPFIND still counts as loaded
        // and is not retried; the permission then stays 0.
        if( !permissionsLoaded )
        {
            permissionsLoaded = true;

            permission = 0;
            try
            {
                synchronized( WebDavUtils.SYNC_OBJECT )
                {
                    Enumeration rights = resource.propfindMethod( "rights" );
                    while( rights.hasMoreElements() )
                    {
                        Object data = rights.nextElement( );
                        if( data != null )
                        {
                            String prop = data.toString();
                            try
                            {
                                // The property value comes URL-encoded and is decoded before it is
                                // parsed as a number.
                                prop = URLDecoder.decode( prop, "UTF8" );
                            }
                            catch( UnsupportedEncodingException e )
                            {
                                // ignore
                            }
                            // When several values come back, the last one wins. A value that is
                            // not a number throws NumberFormatException out of getPermission.
                            permission = Integer.parseInt( prop );
                        }
                    }
                }
            }
            catch( HttpException e )
            {
                e.printStackTrace();
            }
            catch( IOException e )
            {
                // The permission stays 0 on failure, which isWritable reads as not writable.
                e.printStackTrace();
            }
        }
    }

    /**
     * @return {@code true} if this resource is writable inside the webdav context, {@code false} otherwise.
     */
    public boolean isWritable()
    {
        // bit 2 is the write permission
        return ( getPermission( ) & 2 ) == 2;
    }

}
