/*
 * Stream handler that opens every URL it handles as a new PersistenceURLConnection built from that
 * URL.
 */
package com.inet.persistence.spi;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * This class creates a {@link PersistenceURLConnection}.
 *
 */
public class PersistenceURLHandler extends URLStreamHandler
{

    /**
     * {@inheritDoc}
     */
    @Override
    protected URLConnection openConnection( URL u ) throws IOException
    {
        return new PersistenceURLConnection( u );
    }
}
