/*
 * Looks up the theme named in the request through ThemeManager, turns its stylesheet bytes into
 * text and returns that text to the client in a LoadThemeCSSResponse.
 */
package com.inet.report.adhoc.webgui.handler;

import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.adhoc.server.theming.ThemeManager;
import com.inet.report.adhoc.webgui.handler.data.LoadThemeCSSRequest;
import com.inet.report.adhoc.webgui.handler.data.LoadThemeCSSResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * ServiceMethod for serving the CSS stylesheet for a requested theme.
 */
public class LoadThemeCssMethod extends ServiceMethod<LoadThemeCSSRequest, LoadThemeCSSResponse>
{
  /**
   * {@inheritDoc}
   */
  @Override
  public LoadThemeCSSResponse invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res,
                                      LoadThemeCSSRequest theme ) throws IOException
  {
    AdHocTheme adHocTheme = ThemeManager.getInstance().getThemeByName( theme.getTheme() );
    // toCSS yields bytes, which are decoded as UTF-8 so that the response carries the stylesheet
    // as a string.
    String css = new String( adHocTheme.toCSS(), StandardCharsets.UTF_8 );
    return new LoadThemeCSSResponse( css );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName()
  {
    return "adhoc.loadthemecss";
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
