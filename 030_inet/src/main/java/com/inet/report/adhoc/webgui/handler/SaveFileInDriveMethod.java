/*
 * Stores a report sent by the client as a UTF-8 JSON file in the drive and returns the saved
 * entry's ID, name and path. The report is serialized first, then the path is resolved: a missing
 * entry is created from the bytes, an existing entry with content has that content replaced, and
 * an entry without a Content feature is refused as a folder. If creation yields no entry, the
 * client gets a not-saveable message.
 */
package com.inet.report.adhoc.webgui.handler;

import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Content;
import com.inet.http.ClientMessageException;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.json.Json;
import com.inet.lib.util.EncodingFunctions;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.server.api.model.AdHocReport;
import com.inet.report.adhoc.server.renderer.RendererMessages;
import com.inet.report.adhoc.webgui.handler.data.SaveFileInDriveRequest;
import com.inet.report.adhoc.webgui.handler.data.SaveFileInDriveResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * Saves a report json file in the drive
 *
 */
public class SaveFileInDriveMethod extends ServiceMethod<SaveFileInDriveRequest, SaveFileInDriveResponse>
{

	/**
	 * @param req the http-request
	 * @param resp the http-response
	 * @param saveFileInDriveRequest a SaveFileInDriveRequest object with the path and the report
	 * @return a SaveFileInDriveResponse object with the id, name and path of the saved drive entry
	 * @throws IOException - report file can not be saved
	 */
	public SaveFileInDriveResponse saveFileInDrive( @Nonnull HttpServletRequest req,
	                                                @Nonnull HttpServletResponse resp,
	                                                SaveFileInDriveRequest saveFileInDriveRequest )
		throws IOException
	{
		String filePath = saveFileInDriveRequest.getPath();
		if( filePath.startsWith( "drive:" ) )
		{
			// A "drive:" prefix is removed and the rest passed through decodeUrlPath; a path
			// without the prefix is used exactly as given.
			filePath = EncodingFunctions.decodeUrlPath( filePath.substring( "drive:".length() ) );
		}

		AdHocReport baseReport = saveFileInDriveRequest.getReport().convertToAdHocReport();
		String reportString = new Json().toJson( baseReport );
		// The bytes are produced before the drive is touched, so a report that fails to serialize
		// never reaches the drive.
		byte[] reportBytes = reportString.getBytes( StandardCharsets.UTF_8 );

		try (FastByteArrayInputStream bis = new FastByteArrayInputStream( reportBytes ))
		{
			DriveEntry entry = Drive.getInstance().resolve( filePath );
			if( entry == null )
			{
				// createOrReplace may return null, which the check below turns into the
				// not-saveable message.
				entry = Drive.getInstance().createOrReplace( filePath, bis );
			}
			else
			{
				if( entry.hasFeature( Content.class ) )
				{
					Content content = entry.getFeature( Content.class );
					if( content != null )
					{
						// Replaces the content of the existing entry, and that same entry object
						// supplies the ID, name and path of the response.
						content.setInputStream( bis, null );
					}
				}
				else
				{
					// An entry without the Content feature cannot hold bytes, so it is reported to
					// the client as a folder.
					throw new ClientMessageException( RendererMessages.MSG.getMsg( "err.drive.isfolder" ) );
				}
			}
			if( entry == null )
			{
				throw new ClientMessageException( RendererMessages.MSG.getMsg( "err.drive.notsaveable" ) );
			}
			return new SaveFileInDriveResponse( entry.getID(), entry.getName(), entry.getPath() );
		}
	}

	@Override
	public String getMethodName()
	{
		return "adhoc.savefileindrive";
	}

	@Override
	public short getMethodType()
	{
		return 1;
	}

	@Override
	public SaveFileInDriveResponse invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
	                                       SaveFileInDriveRequest parameters ) throws IOException
	{
		return saveFileInDrive( req, resp, parameters );
	}
}
