/*
 * Implements the "drive" URL protocol, which turns a URL path into a drive file and streams its
 * content. openConnection only builds the connection; the lookup happens in connect. connect
 * decodes the URL path, resolves it through the Drive instance, and keeps the entry for later
 * calls. Every getter calls connect first, so callers need not call it themselves. The header
 * getters swallow failures and return a fallback value instead.
 */
package com.inet.drive.api;

import com.inet.drive.api.feature.Content;
import com.inet.lib.util.EncodingFunctions;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The URL protocol "drive": "drive:&lt;id&gt;" or "drive:&lt;URL encoded path&gt;" reads the content of a file of
 * the {@link Drive}.
 */
class DriveURLHandler extends URLStreamHandler
{
    /**
     * {@inheritDoc}
     */
    @Override
    protected URLConnection openConnection( URL url ) throws IOException
    {
        return new DriveURLConnection( url );
    }

    /**
     * A connection to a file of the drive.
     */
    private static class DriveURLConnection extends URLConnection
    {
        private DriveEntry entry;

        DriveURLConnection( URL url )
        {
            super( url );
        }

        @Override
        public void connect() throws IOException
        {
            if( connected )
            {
                return;
            }
            // The path is URL-decoded before it is resolved, so the drive sees the plain name
            // rather than its encoded form.
            entry = Drive.getInstance().resolve( EncodingFunctions.decodeUrlPath( url.getPath() ) );
            // hasFeature is false for folders and deleted entries, so both fail here like a
            // missing path.
            if( entry == null || !entry.hasFeature( Content.class ) )
            {
                throw new FileNotFoundException( url.toString() );
            }
            // Set only after a successful lookup, so a failed connect is tried again on the next
            // call.
            connected = true;
        }

        @Override
        public InputStream getInputStream() throws IOException
        {
            connect();
            return entry.getFeature( Content.class ).getInputStream();
        }

        @Override
        public long getContentLengthLong()
        {
            try
            {
                connect();
                return entry.getFeature( Content.class ).getSize();
            }
            catch( IOException | RuntimeException ex )
            {
                // -1 is the URLConnection value for an unknown length.
                return -1;
            }
        }

        @Override
        public long getLastModified()
        {
            try
            {
                connect();
                return entry.getLastModified();
            }
            catch( IOException | RuntimeException ex )
            {
                // 0 is the URLConnection value for an unknown time.
                return 0;
            }
        }

        @Override
        public String getContentType()
        {
            try
            {
                connect();
                // The type comes from the name's extension alone, and is null when it is not
                // known.
                return guessContentTypeFromName( entry.getName() );
            }
            catch( IOException | RuntimeException ex )
            {
                return null;
            }
        }
    }
}
