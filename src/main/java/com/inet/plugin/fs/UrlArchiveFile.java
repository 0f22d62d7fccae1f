package com.inet.plugin.fs;

import com.inet.annotations.InternalApi;
import com.inet.lib.io.FastBufferedInputStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.zip.ZipInputStream;

import javax.annotation.SuppressFBWarnings;

/**
 * Archive abstraction based on {@link URL}.
 */
@InternalApi
public class UrlArchiveFile extends BaseArchiveFile implements ArchiveFile {

    /**
     * Reopened on every openZipStream call, so the source must still be readable for as long as
     * this archive is used.
     */
    private final URL url;

    /**
     * @param url the source url
     * @throws FileNotFoundException if the source was not found
     * @throws IOException if opening fails
     */
    public UrlArchiveFile( URL url ) throws IOException, FileNotFoundException
    {
        super();
        this.url = url;
        // The stream is opened in the constructor, so a missing or unreadable URL fails right when
        // the object is created.
        open();
    }

    /**
     * {@inheritDoc}
     */
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Caller must check that only use save URLs")
    @Override
    ZipInputStream openZipStream() throws IOException
    {
        // every call opens a new stream of the URL
        FastBufferedInputStream bin = new FastBufferedInputStream( url.openStream(), 32768 );
        return new ZipInputStream( bin );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return url.toString();
    }

}
