package com.inet.pdfc.comparisonapi.model.compare;

import com.inet.annotations.JsonData;
import com.inet.lib.util.IOFunctions;
import com.inet.pdfc.comparisonapi.model.ComparisonInputFile;
import com.inet.permissions.AccessDeniedException;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Information necessary to provide a file in an API request
 */
@JsonData
@Schema(description = "Request data for a file that can be provided via URL or direct upload")
public class FileRequestData implements Closeable, AutoCloseable
{

    /**
     * The URL to download the file from.
     */
    @Schema(description = "URL to download the file from")
    private String url;

    /**
     * The headers that should be send with the request.
     */
    @Schema(description = "HTTP headers to use when downloading from URL")
    private Map<String, String> headers = new HashMap<>();

    /**
     * The file stream. May be null until it is loaded from the url.
     */
    @Schema(hidden = true, description = "File data when provided as direct upload")
    private ComparisonInputFile fileStream;

    /**
     * Dummy to Protect from instances.
     */
    protected FileRequestData()
    {
    }

    /**
     * The URL to download the file from.
     *
     * @return the url to the pdf document
     */
    public String getUrl()
    {
        return url;
    }

    /**
     * The URL to download the file from.
     *
     * @param url to the document
     */
    public void setUrl( String url )
    {
        this.url = url;
    }

    /**
     * The headers that should be send with the request.
     *
     * @return the header map
     */
    public Map<String, String> getHeaders()
    {
        return headers;
    }

    /**
     * Set the file stream.
     *
     * @param fileStream new file stream
     */
    public void setFileStream( ComparisonInputFile fileStream )
    {
        this.fileStream = fileStream;
    }

    @Override
    public void close() throws IOException
    {
        if( fileStream != null )
        {
            fileStream.dispose();
            fileStream = null;
        }
    }

    /**
     * The file stream sent as multiform data, or downloaded from {@link #getUrl()} if not set yet.
     *
     * @return the stream or null if neither a stream nor a url is given
     * @throws IOException if the data can not load
     */
    public ComparisonInputFile getFileStream() throws IOException
    {
        if( fileStream == null && url != null && !url.trim().isEmpty() )
        {
            fileStream = new ComparisonInputFile( IOFunctions.getURLFromString( url ),
                                                  System.currentTimeMillis(),
                                                  headers );
        }
        return fileStream;
    }

    /**
     * Can also download the stream.
     *
     * @return if a stream exists.
     */
    public boolean hasFileStream()
    {
        try
        {
            return getFileStream() != null;
        }
        catch( IOException | AccessDeniedException e )
        {
            return false;
        }
    }

}
