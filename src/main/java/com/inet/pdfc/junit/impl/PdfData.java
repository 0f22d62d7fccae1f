package com.inet.pdfc.junit.impl;

import com.inet.pdfc.remote.client.impl.ByteBufferInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.http.HttpRequest;
import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Wrap pdf content of several type with common access methods.
 */
public class PdfData
{
    private File file;
    private String name;
    private ByteBuffer content;
    private URL url;
    private InputStream input;

    /**
     * Create a wrapper for a pdf file on disk.
     *
     * @param file pdf file, must not be null
     */
    public PdfData( @Nonnull File file )
    {
        this.file = file;
        this.name = file.getName();
    }

    /**
     * Create a wrapper for a pdf file referenced by a URL.
     *
     * @param url pdf url, must not be null
     */
    public PdfData( @Nonnull URL url )
    {
        this.url = url;
        this.name = url.getPath();
    }

    /**
     * Create a wrapper for a pdf file read from a stream.
     *
     * @param name name of the pdf file if known
     * @param input pdf inputSream, must not be null
     */
    public PdfData( @Nullable String name, @Nonnull InputStream input )
    {
        this.name = name;
        this.input = input;
    }

    /**
     * Create a wrapper for a pdf file content from a memory source.
     *
     * @param name name of the pdf file if known
     * @param content pdf file content, must not be null
     */
    public PdfData( @Nullable String name, @Nonnull ByteBuffer content )
    {
        this.name = name;
        this.content = content;
    }

    /**
     * Each constructor sets exactly one source, so at most one branch matches. For a wrapped
     * stream the caller's own stream is returned, so it can be read only once.
     */
    @Nonnull
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "client site code, library user must check")
    private InputStream getInputStream() throws IOException
    {
        if( file != null )
        {
            return new FileInputStream( file );
        }
        else if( content != null )
        {
            return new ByteBufferInputStream( content );
        }
        else if( url != null )
        {
            return url.openStream();
        }
        else if( input != null )
        {
            return input;
        }
        // Reached only when a stream or buffer constructor was given null.
        throw new IOException( "No file content available" );
    }

    /**
     * Get the name of the pdf file if set or default value
     *
     * @return file name
     */
    @Nonnull
    public String getFileName()
    {
        // A file's own name takes precedence. Streams and buffers without a name fall back to
        // "document.pdf", and a URL yields its full path, e.g. "/docs/a.pdf".
        if( file != null )
        {
            return file.getName();
        }
        return name != null ? name : "document.pdf";
    }

    /**
     * Get the processor to add the data.
     *
     * @return publisher
     * @throws FileNotFoundException if file not exists
     */
    @Nullable
    public HttpRequest.BodyPublisher toPublisher() throws FileNotFoundException
    {
        if( file != null )
        {
            return HttpRequest.BodyPublishers.ofFile( file.toPath() );
        }
        else if( content != null )
        {
            return HttpRequest.BodyPublishers.ofByteArray( content.array() );
        }
        else if( input != null )
        {
            // The supplier returns the same stream every time, so this body can be sent only once.
            return HttpRequest.BodyPublishers.ofInputStream( () ->
            {
                return input;
            } );
        }
        else if( url != null )
        {
            // For a URL the body is the URL text itself, not the content it points to.
            return HttpRequest.BodyPublishers.ofString( url.toString() );
        }
        return null;
    }

}
