package com.inet.report.repository.davclient;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.webdav.lib.WebdavResource;

/**
 * A webdav resource that can additionally send parameters with a POST request.
 */
public class PostableWebdavResource extends WebdavResource {

    /**
     * @param url URL of the WebDAV resource (e.g. http://webdav.example/webdav/).
     * @throws HttpException - Failure to create properly initialized WebDAV resource.
     * @throws IOException - IO error creating WebDAV resource
     * @see WebdavResource#WebdavResource(HttpURL)
     */
    public PostableWebdavResource( HttpURL url ) throws HttpException, IOException
    {
        super( url );
    }

    /**
     * Post parameters
     * 
     * @param query the key/value data list
     * @return an inputstream
     * @throws IOException if an error occurred
     */
    public InputStream postParameters(HashMap query) throws IOException {

        // Makes sure the HTTP client of the superclass is set up before client is used below.
        setClient();

        PostMethod pm = new PostMethod( URIUtil.encodePathQuery( getPath() ) );

        Iterator entrySetIterator = query.entrySet().iterator();
        while( entrySetIterator.hasNext() )
        {
            Map.Entry n = (Map.Entry)entrySetIterator.next( );
            String key = (String)n.getKey( );
            String value = (String)n.getValue( );
            pm.addParameter( key, value );
        }

        // Adds the same transaction and extra headers that the library's own WebDAV methods send.
        generateTransactionHeader( pm );
        generateAdditionalHeaders( pm );

        client.executeMethod( pm );
        int status = pm.getStatusLine().getStatusCode();
        // The status is stored so that callers can read it through getStatusCode, as with the
        // other methods.
        setStatusCode( status );

        // Only 2xx responses give a body stream; any other status, including 3xx redirects, throws
        // an IOException.
        if( status >= HttpStatus.SC_OK && status < HttpStatus.SC_MULTIPLE_CHOICES )
        {
            return pm.getResponseBodyAsStream();
        }
        else
        {
            throw new IOException( "Couldn't get file" );
        }

    }
}
