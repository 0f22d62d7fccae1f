package com.inet.protocol.repo;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * URL handler for report repository access.
 *
 */
public class Handler extends URLStreamHandler
{
    /**
     * Creates an URLConnection class for this handler type
     * 
     * @param url the URL to open
     * @return the connection
     * @throws IOException if access failed
     */
    @Override
    protected URLConnection openConnection( URL url ) throws IOException
    {
        // A new connection is made per URL; nothing is opened until connect or a stream is
        // requested.
        return new RepoUrlConnection( url );
    }
}
