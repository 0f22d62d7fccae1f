package com.inet.report.repository.davclient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpURL;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.WebdavResources;

/**
 * This class contains some utils methods that are common usable
 */
public class WebDavUtils {

    /**
     * Webdav is not threadsafe. To prevent any errors, it is needed to synchronize around that object
     */
    public static final Object SYNC_OBJECT = new Object();

    /**
     * @param resource resource to check
     * @return list of webdav resources
     */
    public static List getFolders( WebdavResource resource )
    {
        List result = new ArrayList();
        if( resource == null )
        {
            return result;
        }
        try
        {
            synchronized( WebDavUtils.SYNC_OBJECT )
            {
                WebdavResources resources = resource.getChildResources();
                if( resources != null )
                {
                    Enumeration list = resources.getResources();
                    if( list != null )
                    {
                        while( list.hasMoreElements() )
                        {
                            Object next = list.nextElement();

                            if( next instanceof WebdavResource )
                            {
                                WebdavResource assignedResource = ( WebdavResource )next;
                                if( assignedResource.isCollection() )
                                {
                                    result.add( assignedResource );
                                }
                            }
                        }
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
            e.printStackTrace();
        }
        return result;
    }

    /**
     * @param resource resource to check
     * @return list of webdav resources
     */
    public static List getResources( WebdavResource resource )
    {
        List result = new ArrayList();
        if( resource == null )
        {
            return result;
        }
        try
        {
            synchronized( WebDavUtils.SYNC_OBJECT )
            {
                WebdavResources resources = resource.getChildResources();
                if( resources != null )
                {
                    Enumeration list = resources.getResources();
                    if( list != null )
                    {
                        while( list.hasMoreElements() )
                        {
                            Object next = list.nextElement();

                            if( next instanceof WebdavResource )
                            {
                                WebdavResource assignedResource = ( WebdavResource )next;
                                if( !assignedResource.isCollection() )
                                {
                                    result.add( assignedResource );
                                }
                            }
                        }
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
            e.printStackTrace();
        }
        return result;
    }

    /**
     * @param mainResource the main resource to search in child resources
     * @param name the name of the resource to search for.
     * @return resource or null if not found
     * @throws HttpException see {@link WebdavResource#getChildResources()}
     * @throws IOException see {@link WebdavResource#getChildResources()}
     */
    public static WebdavResource getResource( WebdavResource mainResource, String name ) throws HttpException, IOException
    {
        synchronized( WebDavUtils.SYNC_OBJECT )
        {
            // A missing child gives null. getChildResources runs a request each time.
            return mainResource.getChildResources().getResource( name );
        }
    }

    /**
     * @param connector the connector to the webdav server
     * @param file the path and name of the resource, relative to the connector's path
     * @return the resource
     * @throws HttpException if creating the webdav resource fails
     * @throws IOException if creating the webdav resource fails
     */
    public static DavResource getResource( WebDavConnector connector, String file ) throws HttpException, IOException
    {
        synchronized( WebDavUtils.SYNC_OBJECT )
        {
            // connect so that the http url is initialized
            connector.getRootFolder( );
            HttpURL url = connector.getHttpUrl();
            // The file is decoded before it goes into the URL, so a caller may pass either encoded
            // or plain names.
            String decodedFile = URLDecoder.decode( file, "UTF-8" );
            HttpURL dest = new HttpURL( url.getHost(), url.getPort(), url.getPath() + decodedFile );
            if( url.getUser() != null && url.getUser().length() > 0 )
            {
                dest.setUserinfo( url.getUser(), url.getPassword() );
            }
            WebdavResource childRes = new WebdavResource( dest );
            // The resource has no parent, so rename on it always returns false.
            return new DavResource( childRes, null );
        }
    }

    /**
     * @param connector the connector to the webdav server
     * @param file the path and name of the resource, relative to the connector's path
     * @param data the content of the new resource
     * @return resource if created or null if not created
     * @throws HttpException if the upload fails
     * @throws IOException if the upload fails
     */
    public static DavResource createResource( WebDavConnector connector, String file, InputStream data ) throws HttpException, IOException
    {
        // The wrapper is built first, and the lock is taken again here only for the upload.
        DavResource resource = getResource( connector, file );

        synchronized( WebDavUtils.SYNC_OBJECT )
        {
            boolean ret = resource.getResource().putMethod( data );
            if( !ret )
            {
                return null;
            }
            if( resource.getResource() != null )
            {
                // reload the properties of the new resource
                resource.getResource().setProperties( 1 );
            }

            return resource;
        }
    }

}
