/*
 * Resolves a report for the ad-hoc web GUI from uploaded multipart attachments, from a "shared_"
 * ID that carries the report itself, or from a Drive entry. invoke picks the source and hands the
 * stream to readReport. readReport opens a designer session for .rpt files, or sniffs the leading
 * bytes to parse zip, XML or JSON content. LoadedReport carries either result back to invoke. An
 * upload whose reportId is "upload" is re-encoded into a "shared_" ID, which the shared branch
 * later decodes. ClientMessageExceptions pass through unchanged, and other failures become a
 * "report not valid" message.
 */
package com.inet.report.adhoc.webgui.handler;

import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Content;
import com.inet.http.ClientMessageException;
import com.inet.http.upload.AttachmentDescription;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.json.Json;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.designer.DesignerSessionManager;
import com.inet.report.adhoc.designer.ReportRenderingUpdate;
import com.inet.report.adhoc.server.api.model.AdHocReport;
import com.inet.report.adhoc.server.migration.ReportMigrator;
import com.inet.report.adhoc.server.renderer.RendererHelper;
import com.inet.report.adhoc.webgui.handler.data.AdHocReportDescription;
import com.inet.report.adhoc.webgui.handler.data.LoadReportDataRequest;
import com.inet.report.adhoc.webgui.handler.data.LoadReportDataResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * ServiceMethod for loading a report.
 * This method accepts a FormData Object containing a user selected file.
 */
public class LoadReportDataMethod extends ServiceMethod<LoadReportDataRequest, LoadReportDataResponse>
{
  /**
   * Evaluated once when the class initialises, so whether invoke uses the Drive branch depends on
   * whether the "drive" plugin was loaded at that moment.
   */
  private static final boolean driveLoaded = ServerPluginManager.getInstance().isPluginLoaded( "drive" );

  /**
   * {@inheritDoc}
   */
  @Override
  public LoadReportDataResponse invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res,
                                        LoadReportDataRequest data )
      throws IOException
  {
    try
    {
      final String reportId = data.getReportId();
      List<AttachmentDescription> attachments = data.getAttachments();
      // If there are attachments, the report is given by the the request. Otherwise, the reportId references the
      // location of a report managed by another plugin or contains a shared report.
      if( attachments != null && !attachments.isEmpty() )
      {
        // Parts are looked up as attachment0, attachment1 and so on, in list order; i is
        // incremented even when a part is missing, so part names stay aligned with list positions.
        int i = 0;
        for( AttachmentDescription attachment : attachments )
        {
          Part part = req.getPart( "attachment" + i++ );
          if( part != null )
          {
            try (FastBufferedInputStream fin = new FastBufferedInputStream( part.getInputStream() ))
            {
              // The attachment's own name, not the reportId, decides whether the content is
              // treated as an .rpt file.
              LoadedReport read = readReport( fin, data, attachment.getName() );
              if( read.freedesignSessionId != null )
              {
                // Path is null because uploaded content has no storage location.
                return new LoadReportDataResponse( reportId, attachment.getName(), null, read.freedesignSessionId, read.freedesignInitialRender );
              }
              //for an upload, we create a shared ID from the report content
              if( "upload".equals( reportId ) )
              {
                //the whole report is compressed and encoded into the ID
                AdHocReport dest = read.report.convertToAdHocReport();
                // The shared ID holds the whole report: JSON, then gzip, then URL-safe Base64 with
                // a "shared_" prefix; the shared branch below reverses these steps.
                String json = new Json().toJson( dest );
                FastByteArrayOutputStream bout = new FastByteArrayOutputStream();
                // The gzip stream must be closed before toByteArray so that its trailer is
                // written; otherwise the encoded bytes could not be decompressed.
                try (GZIPOutputStream out = new GZIPOutputStream( bout ))
                {
                  out.write( json.getBytes( StandardCharsets.UTF_8 ) );
                }
                String url = "shared_" + Base64.getUrlEncoder().encodeToString( bout.toByteArray() );
                // The generated shared ID replaces "upload" as the report ID in the response.
                return new LoadReportDataResponse( url, attachment.getName(), null, read.report, read.migrated );
              }
              return new LoadReportDataResponse( reportId, attachment.getName(), null, read.report, read.migrated );
            }
          }
        }
      }
      else if( reportId.startsWith( "shared_" ) )
      {
        // After stripping the prefix, the rest is decoded as URL-safe Base64, gunzipped and parsed
        // as JSON.
        String encoded = reportId.substring( "shared_".length() );
        try
        {
          byte[] compressed = Base64.getUrlDecoder().decode( encoded );
          FastByteArrayInputStream bin = new FastByteArrayInputStream( compressed );
          try (GZIPInputStream in = new GZIPInputStream( bin ))
          {
            // There is no file name, so the name is a localized label. The migrated flag is false
            // because the JSON is read directly without ReportMigrator.
            return new LoadReportDataResponse( reportId, AdHocServerPlugin.CLIENT_MSG.getMsg( "adhoc.sharedreport" ),
                null, readJsonReport( in ), false );
          }
        }
        catch( Throwable e ) //should not happen if the url is not modified
        {
          // Any decoding failure, whether bad Base64, data that is not gzip, or invalid JSON, is
          // logged at debug level and reported as an undecodable URL. The outer catch rethrows
          // this message unchanged.
          AdHocServerPlugin.LOGGER.debug( e );
          throw new ClientMessageException( RendererHelper.messages.getMsg( "err.reportUrlNotDecodable" ) );
        }
      }
      else if( driveLoaded )
      {
        // The client sends the Drive ID URL-path encoded, so it is decoded before resolving.
        String id = EncodingFunctions.decodeUrlPath( reportId );
        DriveEntry file = Drive.getInstance().resolve( id );
        if( file != null )
        {
          // The response carries the entry's own ID rather than the string the client sent.
          id = file.getID();
          String name = file.getName();
          String path = file.getPath();
          // An .rpt entry is opened by its path in a designer session instead of being streamed
          // through readReport.
          if( isRptFile( path ) )
          {
            if( AdHocServerPlugin.isFreedesignerDisabled() )
            {
              throw new ClientMessageException( RendererHelper.messages.getMsg( "err.reportNotValid" ) );
            }
            DesignerSessionManager manager = DesignerSessionManager.getInstance();
            // Here the path is given and the bytes are null; readReport does the reverse for
            // uploaded content.
            String designerID = manager.createSessionFromRpt( data.getClientId(), path, null );
            // The first full render is produced immediately so that the response already contains
            // it.
            ReportRenderingUpdate initialRender = manager.getFullResult( designerID );
            return new LoadReportDataResponse( id, name, path, designerID, initialRender );
          }
          //if we have a file from Drive find the content
          if( file.hasFeature( Content.class ) )
          {
            Content content = file.getFeature( Content.class );
            if( content != null )
            {
              try (InputStream fin = content.getInputStream();
                           FastBufferedInputStream bfin = new FastBufferedInputStream( fin ))
              {
                LoadedReport read = readReport( bfin, data, name );
                if( read.freedesignSessionId != null )
                {
                  return new LoadReportDataResponse( id, name, path, read.freedesignSessionId, read.freedesignInitialRender );
                }
                return new LoadReportDataResponse( id, name, path, read.report, read.migrated );
              }
            }
          }
        }
      }
    }
    catch( ClientMessageException clientMessageException )
    {
      // Rethrown as is, so the user-facing message is not wrapped a second time by the generic
      // handler below.
      throw clientMessageException;
    }
    catch( Throwable e )
    {
      AdHocServerPlugin.LOGGER.debug( e );
      // Any other failure is reported as an invalid report, with a readable form of the cause
      // appended.
      throw new ClientMessageException(
          RendererHelper.messages.getMsg( "err.reportNotValid" ) + ": " + StringFunctions.getUserFriendlyErrorMessage( e ) );
    }
    // Reached when no attachment part exists, when Drive is not loaded, when the ID does not
    // resolve, or when the entry has no content.
    throw new ClientMessageException( RendererHelper.messages.getMsg( "err.reportNotFound" ) );
  }

  private static boolean isRptFile( @Nullable String name )
  {
    // Case-insensitive suffix test: "Sales.RPT" gives true, and null gives false.
    return name != null && name.toLowerCase().endsWith( ".rpt" );
  }

  private @Nonnull
  LoadedReport readReport( FastBufferedInputStream in, @Nonnull LoadReportDataRequest data, @Nullable String fileName )
      throws IOException
  {
    LoadedReport report = new LoadedReport();
    if( isRptFile( fileName ) )
    {
      if( AdHocServerPlugin.isFreedesignerDisabled() )
      {
        throw new ClientMessageException( RendererHelper.messages.getMsg( "err.reportNotValid" ) );
      }
      //we have rpt file so we need to read it to byte array
      byte[] rptBytes = in.readAllBytes();
      DesignerSessionManager manager = DesignerSessionManager.getInstance();
      String designerID = manager.createSessionFromRpt( data.getClientId(), null, rptBytes );
      ReportRenderingUpdate initialRender = manager.getFullResult( designerID );
      report.freedesignSessionId = designerID;
      report.freedesignInitialRender = initialRender;
    }
    else //check other possible formats
    {
      // Marking 32 bytes lets the sniffed header be reset back into the stream, so the parser
      // below still sees the content from its first byte.
      in.mark( 32 );
      byte[] buf = new byte[32];
      in.read( buf );
      in.reset();
      String mimeType = MimeTypes.getMimeTypeFromData( buf );
      switch( mimeType )
      {
        case "application/zip": //find the report data inside the zip
        {
          // Entries are skipped until one named "adhoc.data" is found, which leaves inz positioned
          // at that entry's data. Running out of entries rejects the archive.
          ZipInputStream inz = new ZipInputStream( in );
          ZipEntry ze;
          while( true )
          {
            if( (ze = inz.getNextEntry()) == null )
            {
              throw new ClientMessageException( RendererHelper.messages.getMsg( "err.reportNotValidZip" ) );
            }
            if( "adhoc.data".equals( ze.getName() ) )
            {
              break;
            }
          }
          // Zip content goes through ReportMigrator, so the result is flagged as migrated.
          report.report = AdHocReportDescription.from( ReportMigrator.convert( inz ) );
          report.migrated = true;
        }
        break;
        case "text/xml; charset=utf-8":
          report.report = AdHocReportDescription.from( ReportMigrator.convert( in ) );
          report.migrated = true;
          break;
        case "application/json; charset=utf-8":
          // JSON is parsed directly, so migrated keeps its default of false.
          report.report = readJsonReport( in );
          break;
        default:
          // Any other detected type is rejected, and the type is appended to the message.
          throw new ClientMessageException(
              RendererHelper.messages.getMsg( "err.reportNotValid" ) + ": " + mimeType );
      }
    }
    return report;
  }

  private @Nonnull
  AdHocReportDescription readJsonReport( InputStream in ) throws IOException
  {
    return AdHocReportDescription.from( new Json().fromJson( in, AdHocReport.class, Json.NULL_MAP, null ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName()
  {
    return "adhoc.loadreportdata";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public short getMethodType()
  {
    return 1;
  }

  /**
   * Holds one of two outcomes: a designer session ID with its initial render for .rpt files, or a
   * report with its migrated flag. Callers test freedesignSessionId first.
   */
  private static class LoadedReport
  {
    AdHocReportDescription report;
    boolean migrated;
    String freedesignSessionId;
    ReportRenderingUpdate freedesignInitialRender;
  }
}
