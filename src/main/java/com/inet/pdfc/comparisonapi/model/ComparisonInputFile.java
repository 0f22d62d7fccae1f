package com.inet.pdfc.comparisonapi.model;

import com.inet.id.GUID;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Set;

import javax.annotation.SuppressFBWarnings;

/**
 * Represents a input file (either PDF or configuration) for the comparison data. This may be input as uploded file
 * data, as a temporary file, or as URL (file URLs require administrative permissions).
 */
public class ComparisonInputFile
{
    private String fileName = null;

    private long timestamp;

    private boolean readable = false;

    private File tempFile = null;

    private byte[] data = null;

    private String name = null;

    private String contentType = null;

    /**
     * Data added in a multipart request
     *
     * @param name the identifier of the data
     * @param fileName the filename if it is a file
     * @param data the data
     * @param timestamp the last-modified time stamp
     * @param contenttype the content type of the data
     */
    public ComparisonInputFile( String name, String fileName, byte[] data, long timestamp, String contenttype )
    {
        this( name, fileName, data, timestamp, DocumentReader.getInstance().canRead( fileName, data ) );
        this.contentType = contenttype;
    }

    /**
     * Data added in a multipart request as temporary file
     *
     * @param name the identifier of the data
     * @param fileName the filename if it is a file
     * @param data the temporary file holding the data
     * @param timestamp the last-modified time stamp
     * @param contenttype the content type of the data
     */
    public ComparisonInputFile( String name, String fileName, File data, long timestamp, String contenttype )
    {
        if( name != null && !name.isEmpty() )
        {
            this.name = decodeUrl( name );
        }
        this.fileName = extractFileName( fileName );
        this.timestamp = timestamp;
        readable = DocumentReader.getInstance().canRead( fileName, data );
        this.contentType = contenttype;
        tempFile = data;
    }

    /**
     * Data added in a multipart request
     *
     * @param name the identifier of the data
     * @param fileName the filename if it is a file
     * @param data the data
     * @param timestamp the last-modified time stamp
     * @param readable is the data readabel
     */
    private ComparisonInputFile( String name, String fileName, byte[] data, long timestamp, boolean readable )
    {
        if( name != null && !name.isEmpty() )
        {
            this.name = decodeUrl( name );
        }
        this.fileName = extractFileName( fileName );
        this.data = data;
        this.timestamp = timestamp;
        this.readable = readable;
    }

    /**
     * Set by the constructors using the {@link DocumentReader}.
     *
     * @return if a valid document reader exist for this data.
     */
    public boolean isReadable()
    {
        return readable;
    }

    /**
     * Checks the file name suffix.
     *
     * @return true if the file name ends with ".xml"
     */
    public boolean isXml()
    {
        return fileName.endsWith( ".xml" );
    }

    /**
     * The file name.
     *
     * @return the name of the data
     */
    public String getFileName()
    {
        return fileName;
    }

    /**
     * The name of the part in the multi-part data.
     *
     * @return the name of the data
     */
    public String getName()
    {
        return name;
    }

    /**
     * Open the input data as new {@link InputStream}.
     * 
     * @return the stream, never null
     * @throws IllegalStateException if the temporary file does not exist
     */
    public InputStream openStream()
    {
        try
        {

            return data != null ? new FastByteArrayInputStream( data ) : new FileInputStream( tempFile );
        }
        catch( FileNotFoundException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * @return the size of the input data
     */
    public long getSize()
    {
        return data != null ? data.length : tempFile.length();
    }

    /**
     * Get the last-modified time stamp of the stream.
     *
     * @return last-modified timestamp
     */
    public long getTimestamp()
    {
        return timestamp;
    }

    /**
     * Disposes the data. After calling dispose the data is not available anymore.
     */
    public void dispose()
    {
        if( tempFile != null )
        {
            tempFile.delete();
        }
        data = null;
    }

    /**
     * @return the content-type
     */
    public String getContentType()
    {
        return contentType;
    }

    @SuppressFBWarnings( value = { "PATH_TRAVERSAL_IN",
                                   "URLCONNECTION_SSRF_FD" }, justification = "Temporary file is created using well known, non-customizable information. If a non-file URL is given, that is intended behaviour. File-URLs require administrative permissions" )
    public ComparisonInputFile( URL url, long timestamp, Map<String, String> headers ) throws IOException
    {
        fileName = extractFileName( url.getPath() );
        String protocol = url.getProtocol();
        if( ( protocol == null || protocol.isEmpty() || protocol.equalsIgnoreCase( "file" ) )
                && !SystemPermissionChecker.checkHostingAccess( Permission.CONFIGURATION ) )
        {
            throw new AccessDeniedException( "File system access is restriced to administrators: " + fileName );
        }
        this.timestamp = timestamp;
        readable = false;
        tempFile = File.createTempFile( "filecheck" + GUID.generateNew(), "tmp" );

        URLConnection connection = url.openConnection();

        // Configure headers
        for( String key : headers.keySet() )
        {
            connection.setRequestProperty( key, headers.get( key ) );
        }

        if( connection instanceof HttpURLConnection )
        {
            HttpURLConnection httpConnection = (HttpURLConnection)connection;
            httpConnection.setDoOutput( true );
            if( httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK )
            {
                contentType = httpConnection.getHeaderField( "Content-Type" );
            }
        }
        try (InputStream inputStream = connection.getInputStream())
        {
            Files.copy( inputStream, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING );
        }
        readable = DocumentReader.getInstance().canRead( fileName, tempFile );
        if( !readable )
        {
            // if we have a file without suffix or text we assume its a text document
            boolean textOrUnknownFile = true;
            for( String suffix : DocumentReader.getInstance().getSupportedFileExtensions() )
            {
                if( fileName.toLowerCase().endsWith( suffix.toLowerCase() ) )
                {
                    textOrUnknownFile = false;
                    break;
                }
            }
            if( textOrUnknownFile )
            {
                fileName += ".txt";
            }
        }

    }

    private String extractFileName( String fileName )
    {
        if( fileName == null )
        {
            return null;
        }
        String[] split = fileName.split( "/" );
        return split.length == 0 ? "" : decodeUrl( split[split.length - 1] );
    }

    private String decodeUrl( String name )
    {
        try
        {
            return URLDecoder.decode( name, "UTF-8" );
        }
        catch( UnsupportedEncodingException e )
        {
            return name;
        }
    }
}
