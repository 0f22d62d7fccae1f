package com.inet.report.adhoc.webgui.handler;

import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.adhoc.server.theming.ThemeStore;
import com.inet.report.adhoc.webgui.handler.data.LoadThemeCSSRequest;
import com.inet.report.adhoc.webgui.handler.data.LoadThemeCSSResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * Loads the CSS of a theme from the server
 *
 */
public class LoadThemeCssMethod extends ServiceMethod<LoadThemeCSSRequest, LoadThemeCSSResponse>
{

	/**
	 * @param req the http-request
	 * @param resp the http-response
	 * @param parameters a LoadThemeCSSRequest object
	 * @return a LoadThemeCSSResponse object with the CSS of the theme
	 * @throws IOException on I/O errors
	 */
	public LoadThemeCSSResponse loadThemeCss( @Nonnull HttpServletRequest req,
	                                          @Nonnull HttpServletResponse resp, LoadThemeCSSRequest parameters )
		throws IOException
	{
		// The theme id comes straight from the request; any lookup failure goes to the caller.
		AdHocTheme theme = ThemeStore.getInstance().getTheme( parameters.getTheme() );
		// toCSS gives bytes, decoded here as UTF-8 so the CSS can be sent as a JSON string.
		return new LoadThemeCSSResponse( new String( theme.toCSS(), StandardCharsets.UTF_8 ) );
	}

	@Override
	public String getMethodName()
	{
		return "adhoc.loadthemecss";
	}

	@Override
	public short getMethodType()
	{
		return 1;
	}

	@Override
	public LoadThemeCSSResponse invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
	                                    LoadThemeCSSRequest parameters ) throws IOException
	{
		return loadThemeCss( req, resp, parameters );
	}
}
