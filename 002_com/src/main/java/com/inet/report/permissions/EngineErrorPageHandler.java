/*
 * Implements the request error handler by passing each error straight to the shared engine error
 * page helper, so the page itself is built elsewhere.
 */
package com.inet.report.permissions;

import com.inet.report.util.EngineErrorPages;

import java.io.OutputStream;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends an error page.
 *
 *
 */
public class EngineErrorPageHandler implements RequestErrorHandler
{

  /**
   * {@inheritDoc}
   */
  @Override
  public void sendEngineErrorPage( HttpServletRequest request, HttpServletResponse response, Throwable throwable, OutputStream outputStream, Properties properties )
  {
    // All five arguments are forwarded unchanged, including the properties and the output stream.
    EngineErrorPages.sendEngineErrorPage( request, response, throwable, outputStream, properties );
  }

}
