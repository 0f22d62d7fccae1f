/*
 * Serves a PDF document to the viewer. invoke hands the request to download, which takes the
 * location from the "pdffile" request parameter and picks the first file system service that
 * claims that location and whose required permission, if any, the caller passes. It then turns the
 * location into a URL, reads the first bytes to make sure they are "%PDF", and streams the whole
 * file out as static content. A missing parameter, no usable service or a wrong header each end in
 * a ClientMessageException with a translated message, and nothing is written to the response.
 */
package com.inet.viewer.pdf;

import com.inet.http.ClientMessageException;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.angular.filechooser.FileSystemService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Service method for the PDF viewer to get the pdf data.
 */
public class DownloadServiceMethod extends ServiceMethod<Void, Void>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "pdfviewer.download";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        return 3;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings( value = { "URLCONNECTION_SSRF_FD", "PATH_TRAVERSAL_IN", "PT_ABSOLUTE_PATH_TRAVERSAL" }, justification = "The PDF location is verified before opening the connection. Then only the first bytes are read." )
    public Void invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Void data ) throws IOException
    {
        return download( request, response, data );
    }

    @SuppressFBWarnings( value = { "URLCONNECTION_SSRF_FD", "PATH_TRAVERSAL_IN", "PT_ABSOLUTE_PATH_TRAVERSAL" }, justification = "The PDF location is verified before opening the connection. Then only the first bytes are read." )
    public Void download( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Void data ) throws IOException
    {
        String fileUrl = request.getParameter( "pdffile" );
        // Both null and an empty parameter are rejected before any file system service is asked.
        if( StringFunctions.isEmpty( fileUrl ) )
        {
            throw new ClientMessageException( PDFViewerServerPlugin.MSG.getMsg( "noFileGiven" ) );
        }

        // find the responsible filesystemService
        List<FileSystemService> fileSystemServices = ServerPluginManager.getInstance().get( FileSystemService.class );
        // add the "attachment" filesystem used with the helpdesk plugin
        fileSystemServices.add(new AttachmentFileSystemService());
        // The joined list of extension names is only built when info logging is on.
        if(LogManager.getConfigLogger().isInfo())
        {
            String availableFileSystems = fileSystemServices.stream().map( fsc -> fsc.getExtensionName() ).collect( Collectors.joining( "," ) );
            LogManager.getConfigLogger().info("Available filesystemservices for PDF: " + availableFileSystems);
        }
        // The attachment service is added last, so it is used only when no earlier service is both
        // responsible and permitted. The chosen service only decides whether access is allowed;
        // the URL always comes from the parameter string itself. If getURLFromString yields null,
        // the Optional becomes empty and the result is null as well.
        URL fileURL = fileSystemServices.stream()
                                        .filter( fsc -> fsc.isResponsible( fileUrl ) )
                                        .filter(fsc -> fsc.getRequiredPermission() == null || SystemPermissionChecker.checkAccess( fsc.getRequiredPermission() ))
                                        .findFirst()
                                        .map( fsc -> IOFunctions.getURLFromString( fileUrl ) )
                                        .orElse( null );

        // Covers both cases: no service qualified, or the location could not be turned into a URL.
        if( fileURL == null )
        {
            throw new ClientMessageException( PDFViewerServerPlugin.MSG.getMsg( "canNotLoadPDFfile" ) );
        }

        // check if the first 4 characters are "%PDF"
        try (InputStream in = fileURL.openStream())
        {
            // The buffer is only sized from the marker; the read below overwrites its content.
            byte[] buffer = "%PDF".getBytes();
            // The check needs one read to deliver all four bytes. An empty file makes read return
            // -1, so it fails here.
            if( in.read( buffer ) != buffer.length || !"%PDF".equals( new String( buffer ) ) )
            {
                throw new ClientMessageException( PDFViewerServerPlugin.MSG.getMsg( "noPDFfile" ) );
            }
        }

        // The probing stream is already closed by the try block; the content is served from the
        // same URL.
        AngularContentService.serveStaticContent( request, response, fileURL, "pdfviewer", true );

        // The result type is Void; the data goes straight into the response.
        return null;
    }


}
