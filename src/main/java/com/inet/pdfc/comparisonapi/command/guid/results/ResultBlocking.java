/*
 * Base for result handlers that read a stored comparison and send its data, running under the
 * requesting account and acting on the comparison's state. The final method handle looks up the
 * persistence by GUID and answers 404 with a message when it is missing, canceling, canceled,
 * failed or idle. Once the comparison is finished and executable, handle calls the subclass's
 * buildOutput; in any other case it waits and redirects the client to the same result URL. After a
 * finished, canceled or error outcome, removePersistence decides whether the comparison is
 * deleted.
 */
package com.inet.pdfc.comparisonapi.command.guid.results;

import com.inet.annotations.InternalApi;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.ComparisonUtils;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.model.ResponseFormat;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.CompareState;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Result Handler for result data which has to be sent to the client
 *
 */
@InternalApi
public abstract class ResultBlocking implements ResultHandler
{

  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressFBWarnings(value = "UNVALIDATED_REDIRECT",
      justification = "The redirect URL is created from internally known parameters without user interaction.")
  public final OutputElement handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                     @Nonnull GUID guid, @Nonnull UserAccount account, boolean deleteOnFinished )
      throws IOException
  {
    ResponseFormat output = ResponseFormat.fromRequest( request );
    // The scope makes the given account current for the whole lookup and build, and it is closed
    // on every exit, including thrown exceptions.
    try (UserAccountScope userAccountScope = UserAccountScope.create( account.getID() ))
    {
      ComparePersistence persistence = ComparisonUtils.getPersistenceFactory().getPersistence( guid );

      if ( persistence == null )
      {
        response.setStatus( HttpServletResponse.SC_NOT_FOUND );
        throw new ClientMessageException( ComparisonAPIPlugin.MSG.getMsg( "compare.state.canceled" ) );
      }
      CompareState compareState = persistence.getCompareState();

      switch ( compareState.getState() )
      {
        // CANCELED falls through into CANCELING after the removal step, so both answer 404 with
        // the canceled message, but only CANCELED runs removePersistence.
        case CANCELED:
          removePersistence( deleteOnFinished, persistence );
        case CANCELING:
          response.setStatus( HttpServletResponse.SC_NOT_FOUND );
          throw new ClientMessageException( ComparisonAPIPlugin.MSG.getMsg( "compare.state.canceled" ) );
        case ERROR:
          removePersistence( deleteOnFinished, persistence );
          response.setStatus( HttpServletResponse.SC_NOT_FOUND );
          throw new ClientMessageException( ComparisonAPIPlugin.MSG.getMsg( "compare.state.error" ) );
        // An idle comparison gets a 404 but is never removed here.
        case IDLE:
          response.setStatus( HttpServletResponse.SC_NOT_FOUND );
          throw new ClientMessageException( ComparisonAPIPlugin.MSG.getMsg( "compare.state.idle" ) );
        case FINISHED:
          // If a finished comparison cannot be executed yet, control falls through to the default
          // branch and the client is redirected to try again.
          if ( persistence.canExecute() )
          {
            OutputElement result = buildOutput( request, response, persistence, output );
            // Removal comes after buildOutput because the output is read from the persistence.
            removePersistence( deleteOnFinished, persistence );
            return result;
          }
        default:
          // not finished
          ComparisonUtils.waitForCompare2( guid );
          // After waiting, the client is redirected to this same result path, for example COUNT
          // gives "<guid>/result/count", so the next request checks the state again.
          response.sendRedirect( ComparisonUtils.createRedirectURL( request,
                                                                    guid + "/result/" + getResultType().getType().toLowerCase() ) );
          return null;
      }
    }

  }


  private void removePersistence( boolean deleteOnFinished, ComparePersistence persistence ) throws IOException
  {
    // The comparison is deleted when the caller asked for it or its pdfcfree metadata equals
    // "true"; otherwise the pdfcfree marker is cleared and the comparison stays stored.
    if ( deleteOnFinished || Boolean.TRUE.toString().equals( persistence.getMetaData().get( "pdfcfree" ) ))
    {
      // remove if it was marked for removal
      ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class ).remove( persistence.getGUID(), false );
    }
    else
    {
      persistence.setMetaProperty( "pdfcfree", null );
    }
  }

  /**
   * build the return data of the request. represent a plugin for handling result data
   *
   * @param request the get-request send by the client
   * @param response return data from the call
   * @param persistence with compare result and additional information
   * @param output format which was send by the client
   * @return the return data of the call
   * @throws IOException -
   */
  abstract OutputElement buildOutput( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                      ComparePersistence persistence, ResponseFormat output )
      throws IOException;
}
