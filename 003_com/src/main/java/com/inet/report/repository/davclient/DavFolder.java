package com.inet.report.repository.davclient;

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

/**
 * Folder for webdav resources.
 */
public class DavFolder implements Comparable<DavFolder>
{

    private WebdavResource folder;

    private final DavFolder parent;

    private boolean initialized;

    private int permission;

    private ArrayList<DavResource> resources;

    private ArrayList<DavFolder> folders;

    private final String cookie;

    /**
     * @param folder the WebdavResource for this folder
     * @param parent the parent folder
     * @param cookie the cookie used for requests
     */
    public DavFolder( WebdavResource folder, DavFolder parent, String cookie )
    {
        this.folder = folder;
        this.parent = parent;
        this.cookie = cookie;
    }

    /**
     * @return the cookie used for requests
     */
    public String getCookie()
    {
        return cookie;
    }

    /**
     * @return webdav resource of this folder
     */
    public WebdavResource getFolder()
    {
        return folder;
    }

    /**
     * @return returns the parent folder or null if there is no
     */
    public DavFolder getParent()
    {
        return parent;
    }

    /**
     * Fetches all sub folder of this folder.
     *
     * @return the sub folder
     */
    public synchronized List<DavFolder> getFolders()
    {
        // The sub-folders are loaded once and cached until clearCache; the method is synchronized
        // so concurrent callers do not build two lists.
        if( folders == null )
        {
            folders = new ArrayList<DavFolder>();
            for( WebdavResource f : WebDavUtils.getFolders( folder, cookie ) )
            {
                folders.add( new DavFolder( f, this, cookie ) );
            }
        }
        return folders;
    }

    /**
     * @return the webdav resources of this folder.
     */
    public List<DavResource> getResources()
    {
        if( resources == null )
        {
            // The list is filled in a local variable and published only when complete, so callers
            // never see a partly filled cache.
            ArrayList<DavResource> resources = new ArrayList<DavResource>();
            for( WebdavResource resource : WebDavUtils.getResources( folder, cookie ) )
            {
                resources.add( new DavResource( resource, this ) );
            }
            this.resources = resources;
        }
        return resources;
    }

    /**
     * Get the webdav resource with the given name.
     *
     * @param name the name of the resource
     * @return the resource or null.
     */
    public DavResource getResource( String name )
    {
        for( DavResource res : getResources() )
        {
            if( res.getName().equals( name ) )
            {
                return res;
            }
        }
        return null;
    }

    /**
     * Get the webdav folder with the given name.
     *
     * @param name the name of the folder
     * @return the folder or null.
     */
    public DavFolder getFolder( String name )
    {
        // Goes through the cached list, so a folder created on the server after the first load is
        // found only after clearCache.
        for( DavFolder folder : getFolders() )
        {
            if( folder.getName().equals( name ) )
            {
                return folder;
            }
        }
        return null;
    }

    /**
     * Clear folder cache
     */
    public synchronized void clearCache()
    {
        resources = null;
        folders = null;
    }

    /**
     * @return true if the folder exists on server
     */
    public boolean exists()
    {
        return folder.exists();
    }

    /**
     * @return the name of the folder
     */
    public String getName()
    {
        String name;
        name = folder.getDisplayName();
        try
        {
            // Display names arrive URL-encoded; if decoding is impossible, the raw name is kept.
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
        DavFolder root = getRoot();
        WebdavResource rootWr = root.getFolder();
        String path = getFolder().getPath();
        String rootPath = rootWr.getPath();
        // Replaces the root's server path with "/" plus the root's display name. Example: a root
        // path "/dav/rep" named "rep" turns "/dav/rep/x" into "/rep/x".
        return path.replace( rootPath, "/" + root.getName() );
    }

    /**
     * Create a new resource in this folder.
     *
     * @param name the name of the new file
     * @param inStream the stream to store as resource
     * @param repo the connector which provides the cookie
     * @return the new resource or null if the upload failed
     * @throws HttpException when error occours on upload
     * @throws IOException when error occours on upload
     */
    public DavResource createResource( String name, InputStream inStream, WebDavConnector repo ) throws HttpException, IOException
    {
        // All WebDAV calls share one lock, WebDavUtils.SYNC_OBJECT, so uploads are serialized with
        // every other request.
        synchronized( WebDavUtils.SYNC_OBJECT )
        {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            try
            {
                // The whole stream is buffered in memory before the PUT. A null stream uploads an
                // empty body.
                byte[] readbuffer = new byte[4096];
                if( inStream != null )
                {
                    int len;
                    while( ( len = inStream.read( readbuffer ) ) != -1 )
                    {
                        bout.write( readbuffer, 0, len );
                    }
                }
                bout.close();
            }
            catch( OutOfMemoryError e )
            {
                e.printStackTrace();
                throw new IOException( e.toString() );
            }
            if( !folder.putMethod( folder.getPath() + "/" + name, bout.toByteArray() ) )
            {
                return null;
            }

            // build the URL of the new resource, omitting default ports
            HttpURL httpurl = folder.getHttpURL();
            HttpURL destURL;

            int port = httpurl.getPort();

            // The default port (443 for https, 80 for http) is replaced with -1 so the URL carries
            // no explicit port.
            if( port == 443 && httpurl instanceof HttpsURL )
            {
                port = -1;
            }
            else if( port == 80 && !( httpurl instanceof HttpsURL ) )
            {
                port = -1;
            }
            if( httpurl instanceof HttpsURL )
            {
                destURL = new HttpsURL( httpurl.getHost(), port, folder.getPath() + "/" + name );
            }
            else
            {
                destURL = new HttpURL( httpurl.getHost(), port, folder.getPath() + "/" + name );
            }
            // User credentials are copied over so the new resource can authenticate like its
            // folder.
            if( httpurl.getUser() != null && httpurl.getUser().length() > 0 )
            {
                destURL.setUserinfo( httpurl.getUser(), httpurl.getPassword() );
            }
            WebdavResource resource = new WebdavResource( destURL, 1, 0 );

            // The cookie comes from the connector argument, not from this folder's own cookie
            // field.
            if( repo.getCookie() != null )
            {
                resource.addRequestHeader( "Cookie", repo.getCookie() );
            }
            // errors of setProperties are ignored
            try
            {
                // The upload has already succeeded, so a failure while reading properties still
                // returns the new resource.
                resource.setProperties( 0 );
            }
            catch( Exception e )
            {
            }
            return new DavResource( resource, this );
        }
    }

    /**
     * @return the root folder.
     */
    public DavFolder getRoot()
    {
        DavFolder root = this;
        // get root folder
        while( root.getParent() != null )
        {
            root = root.getParent();
        }
        return root;
    }

    /**
     * Check if passed folder is the same as this one.
     *
     * @param folder the other folder
     * @return true if folder is equals this DavFolder
     */
    public boolean equals( DavFolder folder )
    {
        // Folders are equal when their server paths match as strings; a null argument gives false.
        return this.folder.getPath().equals( folder != null ? folder.getFolder().getPath() : null );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( obj instanceof DavFolder )
        {
            return equals( (DavFolder)obj );
        }
        // Non-DavFolder objects fall back to identity comparison.
        return super.equals( obj );
    }

    /**
     * Rename the folder an apply it to the resource.
     *
     * @param name the new name of the folder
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
                    boolean result = folder.moveMethod( parent.getFolder().getPath() + "/" + name );
                    if( result )
                    {
                        parent.clearCache();
                        folder = parent.getFolder( name ).getFolder();
                    }
                    return result;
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
     * Create a sub folder of this folder on the remote web server.
     *
     * @param folderName the name of the new folder
     * @return true if the operation was successful
     */
    public boolean createFolder( String folderName )
    {
        try
        {
            synchronized( WebDavUtils.SYNC_OBJECT )
            {
                return folder.mkcolMethod( getFolder().getPath() + "/" + folderName );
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
     * Delete this folder from the remote system.
     *
     * @return true if the operation was successful
     */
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

    /**
     * @return flag with the permissions for the user on server.
     */
    public int getPermission()
    {
        loadPermission();
        return permission;
    }

    /**
     * Load the permission flags from the remote repo and store it local in the permission field.
     */
    private void loadPermission()
    {
        // cache the permission
        if( !initialized )
        {
            // The flag is set before the request, so a failed request leaves the permission cached
            // as 0 until a new DavFolder is made.
            initialized = true;
            permission = 0;
            try
            {
                synchronized( WebDavUtils.SYNC_OBJECT )
                {
                    Enumeration<?> en = folder.propfindMethod( "rights" );
                    while( en.hasMoreElements() )
                    {
                        Object elem = en.nextElement();
                        if( elem != null )
                        {
                            String prop = elem.toString();
                            try
                            {
                                prop = URLDecoder.decode( prop, "UTF8" );
                            }
                            catch( UnsupportedEncodingException e1 )
                            {
                                // ignore, cannot happen
                            }
                            try
                            {
                                // If several elements can be parsed, the last one wins; elements
                                // that are not numbers are skipped.
                                permission = Integer.parseInt( prop );
                            }
                            catch( NumberFormatException e )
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
                e.printStackTrace();
            }
        }
    }

    /**
     * @return true if this folder is writable
     */
    public boolean isWritable()
    {
        // Bit 2 is the write flag, the same bit describeAccess shows as Write.
        return ( getPermission() & 2 ) == 2;
    }

    /**
     * {@inheritDoc}
     */
    public int compareTo( DavFolder o )
    {
        // Ordering is by the display path from toString, ignoring case.
        return toString().compareToIgnoreCase( o.toString() );
    }
}
