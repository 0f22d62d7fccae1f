/*
 * Answers a client request for an ad hoc report by finding its bytes in one of three places and
 * turning them into an AdHocReportDescription. An uploaded multipart attachment is read first.
 * Failing that, an id starting with "shared_" is decoded from the id itself; otherwise, when the
 * drive plugin is loaded, the id is resolved as a drive path. Uploaded and drive files go through
 * readReport, which sniffs the first bytes to choose XML, ZIP or JSON parsing, while shared ids go
 * straight to parseJsonReport. Errors reach the client as ClientMessageException, and a request
 * that matches no source ends with a not-found message.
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
import com.inet.report.adhoc.server.api.model.AdHocReport;
import com.inet.report.adhoc.server.migration.ReportMigration;
import com.inet.report.adhoc.server.renderer.RendererMessages;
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

/**
 * Loads report data from given file path
 *
 */
public class LoadReportDataMethod extends ServiceMethod<LoadReportDataRequest, LoadReportDataResponse>
{

	/**
	 * Pairs the parsed description with whether it passed through ReportMigration, so the response
	 * can carry that flag.
	 */
	private static class LoadedReport
	{
		AdHocReportDescription reportDescription;

		/**
		 * Set to true only for XML input and for the adhoc.data entry of a ZIP; JSON input leaves
		 * the default false.
		 */
		boolean migrated;
	}

	/**
	 * Read once when the class loads. When the plugin is absent, a request without attachments
	 * whose id lacks the "shared_" prefix skips the drive lookup and ends in the not-found error.
	 */
	private final static boolean drivePluginLoaded = ServerPluginManager.getInstance().isPluginLoaded( "drive" );

	/**
	 * @param req the HTTP request
	 * @param resp the HTTP response
	 * @param loadReportDataRequest the parameters object. See {@link LoadReportDataRequest}
	 * @return the loaded report data
	 * @throws IOException if data is not accessible or data could not be parsed
	 */
	public LoadReportDataResponse loadReportData( @Nonnull HttpServletRequest req,
	                                              @Nonnull HttpServletResponse resp,
	                                              LoadReportDataRequest loadReportDataRequest )
		throws IOException
	{
		try
		{
			String reportId = loadReportDataRequest.getReportId();
			List<AttachmentDescription> attachments = loadReportDataRequest.getAttachments();
			if( attachments != null && !attachments.isEmpty() )
			{
				// Parts are looked up under the names attachment0, attachment1 and so on, matched
				// to the descriptions by position. The counter advances even when a part is
				// missing, and the first part present decides the response.
				int i = 0;
				for( AttachmentDescription descr : attachments )
				{
					Part part = req.getPart( "attachment" + i++ );
					if( part != null )
					{
						try (FastBufferedInputStream inputStream = new FastBufferedInputStream( part.getInputStream() ))
						{
							LoadedReport loadedReport = readReport( inputStream );
							// For the id "upload" the report is packed into a self-contained id,
							// so a later request can rebuild it from the id alone through the
							// shared_ branch below; any other id is returned unchanged.
							if( "upload".equals( reportId ) )
							{
								// It is a new uploaded report, create a shared report id
								AdHocReport baseReport = loadedReport.reportDescription.convertToAdHocReport();
								String reportString = new Json().toJson( baseReport );

								FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
								try (GZIPOutputStream gzip = new GZIPOutputStream( bos ))
								{
									gzip.write( reportString.getBytes( StandardCharsets.UTF_8 ) );
								}
								// URL-safe Base64 keeps the id usable in URLs; the id grows with
								// the gzipped JSON, so a larger report gives a longer id.
								reportId = "shared_" + Base64.getUrlEncoder().encodeToString( bos.toByteArray() );
							}
							return new LoadReportDataResponse( reportId, descr.getName(), null,
								loadedReport.reportDescription, loadedReport.migrated );
						}
					}
				}
			}
			else if( reportId.startsWith( "shared_" ) )
			{
				try
				{
					// Reverses the upload encoding in order: strip the prefix, Base64-decode,
					// gunzip, then parse the JSON. Shared reports are never marked migrated.
					String encodedId = reportId.substring( "shared_".length() );
					byte[] compressed = Base64.getUrlDecoder().decode( encodedId );

					FastByteArrayInputStream bis = new FastByteArrayInputStream( compressed );
					try (GZIPInputStream gzip = new GZIPInputStream( bis ))
					{
						return new LoadReportDataResponse( reportId,
							AdHocServerPlugin.CLIENT_MSG.getMsg( "adhoc.sharedreport" ), null, parseJsonReport( gzip ),
							false );
					}
				}
				catch( Throwable e )
				{
					// Any failure while decoding, whether bad Base64, a payload that is not gzip
					// or invalid JSON, becomes one not-decodable message, and that
					// ClientMessageException passes the outer catch unchanged.
					AdHocServerPlugin.LOGGER.debug( e );
					throw new ClientMessageException(
						RendererMessages.MSG.getMsg( "err.reportUrlNotDecodable" ) );
				}
			}
			else if( drivePluginLoaded )
			{
				// Here the id is treated as an encoded drive path, and the response carries the
				// entry's own ID and path rather than the request's id.
				String filePath = EncodingFunctions.decodeUrlPath( reportId );
				DriveEntry entry = Drive.getInstance().resolve( filePath );
				if( entry != null )
				{
					String id = entry.getID();
					if( entry.hasFeature( Content.class ) )
					{
						Content contentFeature = entry.getFeature( Content.class );
						if( contentFeature != null )
						{
							try (InputStream inputStream = contentFeature.getInputStream();
								FastBufferedInputStream bufferedInputStream = new FastBufferedInputStream( inputStream ))
							{
								LoadedReport loadedReport = readReport( bufferedInputStream );
								return new LoadReportDataResponse( id, entry.getName(), entry.getPath(),
									loadedReport.reportDescription, loadedReport.migrated );
							}
						}
					}
				}
			}
		}
		catch( ClientMessageException e )
		{
			// Rethrown untouched so messages already meant for the client are not wrapped in the
			// generic report-not-valid text.
			throw e;
		}
		catch( Throwable e )
		{
			AdHocServerPlugin.LOGGER.debug( e );
			// Other failures are logged at debug level and turned into a client message made of
			// the not-valid text plus a readable form of the cause.
			throw new ClientMessageException(
				RendererMessages.MSG.getMsg( "err.reportNotValid" ) + ": "
					+ StringFunctions.getUserFriendlyErrorMessage( e ) );
		}
		// Reached when no attachment part exists, a drive entry is missing or has no Content
		// feature, or the drive plugin is absent.
		throw new ClientMessageException( RendererMessages.MSG.getMsg( "err.reportNotFound" ) );
	}

	/**
	 * Chooses the parser from the content type sniffed at the stream head, so the stream must
	 * support mark and reset; both callers wrap their input in FastBufferedInputStream for that
	 * reason.
	 */
	private @Nonnull LoadedReport readReport( FastBufferedInputStream inputStream ) throws IOException
	{
		LoadedReport loadedReport = new LoadedReport();

		// peek at the first 32 bytes to detect the mime type
		inputStream.mark( 32 );
		byte[] buffer = new byte[32];
		inputStream.read( buffer );
		// Resetting after the peek puts the bytes back, so the parser below reads the stream from
		// its first byte.
		inputStream.reset();

		String mimeType = MimeTypes.getMimeTypeFromData( buffer );

		switch( mimeType )
		{
			case "text/xml; charset=utf-8":
				loadedReport.reportDescription =
					AdHocReportDescription.from( ReportMigration.migrate( inputStream ) );
				loadedReport.migrated = true;
				break;
			case "application/zip":
				ZipInputStream zipInputStream = new ZipInputStream( inputStream );
				// Scans entries until it finds adhoc.data; the inner break only leaves this loop
				// and the break after it leaves the switch. An archive without that entry ends in
				// the invalid-ZIP message.
				while( true )
				{
					ZipEntry entry = zipInputStream.getNextEntry();
					if( entry == null )
					{
						throw new ClientMessageException( RendererMessages.MSG.getMsg( "err.reportNotValidZip" ) );
					}
					if( "adhoc.data".equals( entry.getName() ) )
					{
						loadedReport.reportDescription =
							AdHocReportDescription.from( ReportMigration.migrate( zipInputStream ) );
						loadedReport.migrated = true;
						break;
					}
				}
				break;
			case "application/json; charset=utf-8":
				loadedReport.reportDescription = parseJsonReport( inputStream );
				break;
			default:
				// Unknown types are rejected with the detected type appended, so the client sees
				// what was found.
				throw new ClientMessageException(
					RendererMessages.MSG.getMsg( "err.reportNotValid" ) + ": " + mimeType );
		}
		return loadedReport;
	}

	private @Nonnull AdHocReportDescription parseJsonReport( InputStream inputStream ) throws IOException
	{
		return AdHocReportDescription.from( new Json().fromJson( inputStream, AdHocReport.class, Json.NULL_MAP, null ) );
	}

	@Override
	public String getMethodName()
	{
		return "adhoc.loadreportdata";
	}

	@Override
	public short getMethodType()
	{
		return 1;
	}

	@Override
	public LoadReportDataResponse invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
	                                      LoadReportDataRequest parameters ) throws IOException
	{
		// Only delegates, so all behaviour lives in loadReportData.
		return loadReportData( req, resp, parameters );
	}

}
