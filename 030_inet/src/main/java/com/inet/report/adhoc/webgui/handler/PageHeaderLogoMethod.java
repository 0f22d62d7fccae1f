package com.inet.report.adhoc.webgui.handler;

import com.inet.id.GUID;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.server.theming.LogoMetaData;
import com.inet.report.adhoc.server.theming.ThemeStore;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

/**
 * Loads the logo picture for a theme
 *
 */
public class PageHeaderLogoMethod extends ServiceMethod<Void, Void>
{
	/**
	 * @param req the http-request
	 * @param resp the http-response
	 * @param parameters not used
	 * @return always null, the logo picture is written to the response
	 * @throws IOException - file can not be found
	 */
	public Void servePageHeaderLogo( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
	                                 Void parameters ) throws IOException
	{
		// The theme id comes from a query parameter, since this method type takes no parameter
		// object.
		String reportParamString = req.getParameter( "theme" );
		if( reportParamString != null )
		{
			ThemeStore themeStore = ThemeStore.getInstance();
			GUID themeId = GUID.valueOf( reportParamString );

			LogoMetaData logoMetaData = themeStore.getLogoMetaData( themeId );
			if( logoMetaData != null )
			{
				try (InputStream logo = themeStore.openLogoStream( themeId ))
				{
					if( logo != null )
					{
						// Writes the image bytes straight to the response; the current time is
						// passed as the modification time.
						AngularContentService.serveStaticContent( req, resp, logo, System.currentTimeMillis(),
							logoMetaData.getMimeType(), true );
					}
				}
				// Returns even when the stream is null, so nothing is written and no error is
				// thrown.
				return null;
			}
		}
		// A missing parameter and a theme without logo metadata both end here.
		throw new FileNotFoundException( "No logo found for requested theme" );
	}

	@Override
	public String getMethodName()
	{
		return "adhoc.pageheaderlogo";
	}

	@Override
	public short getMethodType()
	{
		// Type 2, unlike the other methods here that return JSON data, because this one writes raw
		// content.
		return 2;
	}

	@Override
	public Void invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, Void parameters )
		throws IOException
	{
		return servePageHeaderLogo( req, resp, parameters );
	}
}
