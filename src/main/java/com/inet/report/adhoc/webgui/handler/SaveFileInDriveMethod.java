/*
 * Serialises the client's report as UTF-8 JSON and stores it in Drive at the requested path. A
 * path that resolves to nothing gets a new entry, and an existing entry with the Content feature
 * has its content replaced. An entry without Content is refused as a folder. The response returns
 * the stored entry's ID, name and path.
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
import com.inet.report.adhoc.server.renderer.RendererHelper;
import com.inet.report.adhoc.webgui.handler.data.SaveFileInDriveRequest;
import com.inet.report.adhoc.webgui.handler.data.SaveFileInDriveResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * ServiceMethod for saving an Ad-Hoc report in the Drive plugin.
 */
public class SaveFileInDriveMethod extends ServiceMethod<SaveFileInDriveRequest, SaveFileInDriveResponse>
{
  /**
   * {@inheritDoc}
   */
  @Override
  public SaveFileInDriveResponse invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res,
                                         SaveFileInDriveRequest data ) throws IOException
  {
    String path = data.getPath();
    if( path.startsWith( "drive:" ) )
    {
      // A "drive:" prefix of six characters is removed and the rest is URL-path decoded; a path
      // without the prefix is used unchanged.
      path = EncodingFunctions.decodeUrlPath( path.substring( 6 ) );
    }
    AdHocReport report = data.getReport().convertToAdHocReport();
    byte[] jsonBytes = new Json().toJson( report ).getBytes( StandardCharsets.UTF_8 );
    // The same in-memory stream feeds whichever branch below writes the content.
    try (FastByteArrayInputStream bin = new FastByteArrayInputStream( jsonBytes ))
    {
      DriveEntry file = Drive.getInstance().resolve( path );
      if( file == null )
      {
        // createOrReplace can yield null, and that case is turned into a "not saveable" error
        // below.
        file = Drive.getInstance().createOrReplace( path, bin );
      }
      else
      {
        if( !file.hasFeature( Content.class ) )
        {
          throw new ClientMessageException( RendererHelper.messages.getMsg( "err.drive.isfolder" ) );
        }
        Content content = file.getFeature( Content.class );
        if( content != null )
        {
          // If getFeature returns null, no content is written, yet the entry is still reported
          // back as saved.
          content.setInputStream( bin, null );
        }
      }
      if( file == null )
      {
        throw new ClientMessageException( RendererHelper.messages.getMsg( "err.drive.notsaveable" ) );
      }
      return new SaveFileInDriveResponse( file.getID(), file.getName(), file.getPath() );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName()
  {
    return "adhoc.savefileindrive";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public short getMethodType()
  {
    return 1;
  }
}
