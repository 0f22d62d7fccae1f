package com.inet.pdfc.comparisonapi.model.compare;

import com.inet.annotations.JsonData;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.json.Json;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.command.guid.results.ResultType;
import com.inet.pdfc.comparisonapi.model.ComparisonInputFile;
import com.inet.pdfc.comparisonapi.server.MultiPartRequestParser;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Data to start a comparison
 */
@JsonData
@Schema(description = "Request data for initiating a PDF comparison")
public class CompareRequestData
{
    /**
     * The first file for the comparison.
     */
    @Schema(description = "First PDF file to compare", required = true)
    private PDFFileRequestData file1;

    /**
     * To second file for the comparison.
     */
    @Schema(description = "Second PDF file to compare", required = true)
    private PDFFileRequestData file2;

    /**
     * The config file.
     */
    @Schema(description = "Comparison profile configuration file")
    private FileRequestData profile;

    /**
     * The name of an existing Profile
     */
    @Schema(description = "Name of an existing comparison profile to use")
    private String profileName;

    /**
     * The name of the givin job.
     */
    @Schema(description = "Custom name for the comparison")
    private String name;

    /**
     * Pdf, html, xml,...
     */
    @Schema(description = "Type of result to generate", example = "pdf,html,xml")
    private String result;

    /**
     * Should the free plugin be used
     */
    @Schema(description = "Whether to use free comparison mode", defaultValue = "false")
    private boolean free;

    /**
     * Dummy to Protect from instances.
     */
    protected CompareRequestData()
    {
    }

    /**
     * Create a comparison data object from a request
     *
     * @param request request
     * @return the data
     * @throws IOException if the request can not read
     */
    @SuppressFBWarnings( value = "SERVLET_CONTENT_TYPE",
                         justification = "The data is required to have the application/json content type. The user actively decides to deliver data in a specific way." )
    public static CompareRequestData from( HttpServletRequest request ) throws IOException
    {
        MultiPartRequestParser parseRequest = new MultiPartRequestParser( request );

        String sessionId = SessionStore.getHttpSessionId();
        ComparisonAPIPlugin.LOGGER.debug( sessionId + " for api call compare parameter ->" + parseRequest );
        CompareRequestData data;
        String contentType = request.getContentType();

        Optional<ComparisonInputFile> findFirst = parseRequest.getParts().stream()
                                                              .filter( item -> item.getContentType() != null && item.getContentType().toLowerCase().startsWith( "application/json" ) )
                                                              .findFirst();
        if( findFirst.isPresent() )
        {
            // If we get JSON data, we expect this data to represent the CompareRequestData, and therefore parse it
            final ComparisonInputFile jsonData = findFirst.get();
            parseRequest.getParts().remove( jsonData );
            try (InputStream openStream = jsonData.openStream())
            {
                data = new Json().fromJson( openStream, CompareRequestData.class );
            }
        }
        else if( "application/json; charset=utf-8".equalsIgnoreCase( contentType ) )
        {
            data = new Json().fromJson( request.getInputStream(), CompareRequestData.class );
        }
        else
        {
            data = new CompareRequestData();
        }

        data.name = data.name != null ? data.name : parseRequest.getParameter( "name" );
        data.free = data.free || parseRequest.getParameter( "free" ) != null;
        data.result = data.result != null ? data.result : parseRequest.getParameter( "result" );
        data.profileName = data.profileName != null ? data.profileName : parseRequest.getParameter( "profile" );

        // If the request parameters contain the CompareRequestData (file1, file2 and profile within the JSON data),
        // we directly construct it from data. If not, we are either missing one or more files, or they are part of the
        // file upload that we have to extract and use
        if( isObjectValid( data.file1 ) && isObjectValid( data.file2 )
            && ( isObjectValid( data.profile ) || data.profileName != null ) )
        {
            return data;
        }

        if( parseRequest.getParts().size() > 3 )
        {
            throw new ClientMessageException( ComparisonAPIPlugin.MSG.getMsg( "error.toManyFiles" ) );
        }
        List<ComparisonInputFile> parts = parseRequest.getParts();
        ComparisonInputFile f1 = getFileStream( parts, "file1", false );
        ComparisonInputFile f2 = getFileStream( parts, "file2", false );
        ComparisonInputFile config = getFileStream( parts, "profile", true );
        for( ComparisonInputFile e : parts )
        {
            // now try to figure out what type of files are safed into parts.
            if( e.isReadable() )
            {
                if( f1 == null )
                {
                    f1 = e;
                    continue;
                }
                if( f2 == null )
                {
                    f2 = e;
                    continue;
                }
                else if( config != null || !e.isXml() )
                {
                    throw new ClientMessageException( ComparisonAPIPlugin.MSG.getMsg( "error.toManyPDFFiles" ) );
                }
            }
            if( e.isXml() )
            {
                if( config != null )
                {
                    throw new ClientMessageException( ComparisonAPIPlugin.MSG.getMsg( "error.doubleconfig" ) );
                }
                config = e;
                continue;
            }
            ComparisonAPIPlugin.LOGGER.warn( "For Parameter " + e.getName() + " with filename '" + e.getFileName()
                                             + " and conten-type " + e.getContentType() );
            ComparisonAPIPlugin.LOGGER.warn( "For Parameter " + e.getName() + " with filename '" + e.getFileName()
                                             + " received " + e.getSize() + " bytes." );
            throw new ClientMessageException( ComparisonAPIPlugin.MSG.getMsg( "error.unknowFileFormat", e.getFileName() ) );
        }

        // set file and url accordingly, check if fileRequestData contains stream or url
        data.file1 = setAndCheckFileParameter( data.getFile1(), parseRequest, "file1", f1, true );
        data.file2 = setAndCheckFileParameter( data.getFile2(), parseRequest, "file2", f2, true );
        data.profile = setAndCheckFileParameter( data.getProfile(), parseRequest, "profile", config, false );
        return data;
    }

    private static boolean isObjectValid( FileRequestData object )
    {
        return object != null && object.hasFileStream();
    }

    private static <T extends FileRequestData> T setAndCheckFileParameter( @Nonnull T fileRequestData,
                                                                           @Nonnull MultiPartRequestParser parseRequest,
                                                                           @Nonnull String fileParameterName,
                                                                           @Nonnull ComparisonInputFile fileStream,
                                                                           boolean error )
    {
        if( fileStream != null )
        {
            fileRequestData.setFileStream( fileStream );
        }
        else if( parseRequest.getParameter( fileParameterName ) != null )
        {
            fileRequestData.setUrl( parseRequest.getParameter( fileParameterName ) );
        }
        try
        {
            if( error && fileRequestData.getFileStream() == null )
            {
                throw new ClientMessageException( ComparisonAPIPlugin.MSG.getMsg( "error.fileRequiredWithParameter", fileParameterName ) );
            }
        }
        catch( IOException e )
        {
            // something went wrong here, in case we are expecting a file, we report the error
            if( error )
            {
                throw new ClientMessageException( ComparisonAPIPlugin.MSG.getMsg( "error.filenotfound", fileParameterName,
                                                              fileRequestData.getUrl(),
                                                              e.getMessage() ) );
            }
        }
        return fileRequestData;
    }

    /**
     * Clear all streams
     *
     * @throws IOException if io fails
     */
    public void clearTemporaryFiles() throws IOException
    {
        if( file1 != null )
        {
            file1.close();
        }
        if( file2 != null )
        {
            file2.close();
        }
        if( profile != null )
        {
            profile.close();
        }
    }

    private static ComparisonInputFile getFileStream( List<ComparisonInputFile> parts, String key, boolean isConfig )
    {
        Optional<ComparisonInputFile> findFirst = parts.stream()
                                                       .filter( item -> key == null || key.equalsIgnoreCase( item.getName() ) )
                                                       .findFirst();
        if( findFirst.isPresent() )
        {
            final ComparisonInputFile stream = findFirst.get();
            if( isConfig && !stream.isXml() )
            {
                return null;
            }
            if( !isConfig && !stream.isReadable() )
            {
                ComparisonAPIPlugin.LOGGER.warn( "For Parameter " + stream.getName() + " with filename '"
                                                 + stream.getFileName() + " and conten-type "
                                                 + stream.getContentType() );
                ComparisonAPIPlugin.LOGGER.warn( "For Parameter " + stream.getName() + " with filename '"
                                                 + stream.getFileName() + " received " + stream.getSize() + " bytes." );
                throw new ClientMessageException( ComparisonAPIPlugin.MSG.getMsg( "error.unknowFileFormat", stream.getFileName() ) );
            }
            parts.remove( stream );
            return stream;
        }
        return null;
    }

    /**
     * The first file data
     *
     * @return the first file
     */
    public PDFFileRequestData getFile1()
    {
        return file1 == null ? new PDFFileRequestData() : file1;
    }

    /**
     * The second file data
     *
     * @return the second file
     */
    public PDFFileRequestData getFile2()
    {
        return file2 == null ? new PDFFileRequestData() : file2;
    }

    /**
     * THe file of the profile
     *
     * @return the profile or a default file data
     */
    public FileRequestData getProfile()
    {
        return profile == null ? new FileRequestData() : profile;
    }

    /**
     * The name of the comparison
     *
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the name of the profile to use
     */
    public String getProfileName()
    {
        return profileName;
    }

    /**
     * The type of the output
     *
     * @return the type
     */
    public ResultType getResultType()
    {
        return ResultType.findByType( result );
    }

    /**
     * Should the plugin run in free mode
     *
     * @return if free
     */
    public boolean isFree()
    {
        return free || ResultType.WEBGUI.equals( getResultType() );
    }

}
