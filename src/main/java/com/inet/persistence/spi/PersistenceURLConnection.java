package com.inet.persistence.spi;

import com.inet.lib.util.EncodingFunctions;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * A connection to an entry of the {@link Persistence} for URLs with the protocol "persistence", as created by
 * {@link PersistenceEntry#toURL()}. The path of the URL is the path of the entry.
 */
public class PersistenceURLConnection extends URLConnection
{

    private PersistenceEntry entry;

    /**
     * Create a connection.
     *
     * @param url the URL with the encoded path of the entry
     */
    public PersistenceURLConnection( URL url )
    {
        super( url );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void connect() throws IOException
    {
        if( connected )
        {
            return;
        }
        String path = EncodingFunctions.decodeUrlPath( url.getPath() );
        entry = Persistence.getInstance().resolve( path );
        connected = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getInputStream() throws IOException
    {
        connect();
        InputStream stream = entry.exists() ? entry.getInputStream() : null;
        if( stream == null )
        {
            throw new FileNotFoundException( url.toString() );
        }
        return stream;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OutputStream getOutputStream() throws IOException
    {
        if( !getDoOutput() )
        {
            throw new IOException( "The connection is not opened for output: " + url );
        }
        connect();
        return entry.getOutputStream();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getContentLengthLong()
    {
        try
        {
            connect();
            return entry.exists() ? entry.size() : -1;
        }
        catch( IOException | RuntimeException ex )
        {
            return -1;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLastModified()
    {
        try
        {
            connect();
            return entry.exists() ? entry.lastModified() : 0;
        }
        catch( IOException | RuntimeException ex )
        {
            return 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getContentType()
    {
        return guessContentTypeFromName( url.getPath() );
    }
}
