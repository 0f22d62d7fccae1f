/*
 * Writes a log of the differences in a finished comparison straight into the HTTP response, either
 * as JSON or as UTF-8 plain text depending on the requested ResponseFormat. The matching presenter
 * is run against the stored comparison with the current user's settings. The body is written
 * directly, so buildOutput returns null rather than an OutputElement.
 */
package com.inet.pdfc.comparisonapi.command.guid.results;

import com.inet.http.ClientMessageException;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.ComparisonUtils;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.model.ResponseFormat;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.presenter.ConsolePresenter;
import com.inet.pdfc.presenter.JsonPresenter;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * Log file of the differences in a comparison
 *
 */
public class LogResult extends ResultBlocking
{

  /**
   * {@inheritDoc}
   */
  @Override
  public ResultType getResultType()
  {
    return ResultType.LOG;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  OutputElement buildOutput( HttpServletRequest request,
                             @Nonnull HttpServletResponse response, ComparePersistence persistence,
                             ResponseFormat output )
      throws IOException
  {
    // Settings come from the account set as current, which ResultBlocking.handle scopes to the
    // requesting account before calling here.
    UserSettingsImpl userSettings = new UserSettingsImpl( UserManager.getInstance().getCurrentUserAccountID() );
    // The status is set before any body bytes are written, because status and headers cannot
    // change once the response commits.
    response.setStatus( HttpServletResponse.SC_OK );
    if ( output.equals( ResponseFormat.JSON ) )
    {
      JsonPresenter presenter = new JsonPresenter();
      persistence.executeImmediatelyPresenters( userSettings, new BasePresenter[]{ presenter } );
      response.setContentType( "application/json; charset=utf-8" );
      response.getOutputStream().write( ComparisonUtils.toUtf8Bytes( presenter.getJson() ) );
    }
    else
    {
      response.setContentType( "text/plain; charset=utf-8" );
      ConsolePresenter presenter = new ConsolePresenter();
      PrintWriter print = null;
      try
      {
        // The writer encodes explicitly as UTF-8 to match the charset declared in the content
        // type.
        print = new PrintWriter( new OutputStreamWriter( response.getOutputStream(), StandardCharsets.UTF_8 ) );
        presenter.setLogWriter( print );
        presenter.setMaxErrors( -1 );
        persistence.executeImmediatelyPresenters( userSettings, new BasePresenter[]{ presenter } );
        // Flushing pushes the writer's buffered text into the response stream; without it, part of
        // the log could stay unwritten.
        print.flush();
        print.close();
      }
      catch ( Exception eConvert )
      {
        // Any failure while presenting or writing is logged and rethrown as a
        // ClientMessageException carrying the original message.
        ComparisonAPIPlugin.LOGGER.error( eConvert );
        throw new ClientMessageException( eConvert.getMessage() );
      }
    }
    return null;
  }

}
