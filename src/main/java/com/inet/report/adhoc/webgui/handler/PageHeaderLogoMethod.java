/*
 * Streams the logo image of the theme whose GUID arrives in the "theme" request parameter.
 * ThemeManager supplies the logo metadata, which gives the MIME type, and the image stream, and
 * AngularContentService writes the image to the response. A missing parameter or missing metadata
 * ends in a FileNotFoundException.
 */
package com.inet.report.adhoc.webgui.handler;

import com.inet.id.GUID;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.server.theming.LogoMetaData;
import com.inet.report.adhoc.server.theming.ThemeManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

/**
 * ServiceMethod for serving theme-specific logo images for the page header.
 */
public class PageHeaderLogoMethod extends ServiceMethod<Void, Void>
{
  /**
   * {@inheritDoc}
   */
  @Override
  public Void invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res, Void t ) throws IOException
  {
    String theme = req.getParameter( "theme" );
    if( theme != null )
    {
      ThemeManager themeManager = ThemeManager.getInstance();
      // The parameter is parsed as a GUID, and that GUID keys both the metadata lookup and the
      // stream lookup.
      GUID guid = GUID.valueOf( theme );
      LogoMetaData meta = themeManager.getLogoMetaData( guid );
      if( meta != null )
      {
        // The logo stream is closed by try-with-resources once it has been served.
        try (InputStream in = themeManager.getLogoStream( guid ))
        {
          if( in != null )
          {
            // The current time is passed as the timestamp argument, and the MIME type comes from
            // the stored metadata.
            AngularContentService.serveStaticContent( req, res, in, System.currentTimeMillis(), meta.getMimeType(), true );
          }
          // When the metadata exists but no stream is returned, nothing is written and no
          // exception is thrown.
          return null;
        }
      }
    }
    throw new FileNotFoundException( "No logo found for requested theme" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName()
  {
    return "adhoc.pageheaderlogo";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public short getMethodType()
  {
    return 2;
  }

}
