/*
 * Sends the client to the web interface page of a comparison by redirecting to the context path
 * plus "/comparison/" and the GUID, without looking up the comparison or checking its state.
 */
package com.inet.pdfc.comparisonapi.command.guid.results;

import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.shared.servlet.ProxyHttpServletRequest;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Redirect to the compare result in the web gui
 *
 */
public class WebGuiResult implements ResultHandler
{

  /**
   * {@inheritDoc}
   */
  @Override
  public ResultType getResultType()
  {
    return ResultType.WEBGUI;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressFBWarnings(value = "UNVALIDATED_REDIRECT",
      justification = "The redirect URL is created from internally known parameters without user interaction.")
  public OutputElement handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                               @Nonnull GUID guid, @Nonnull UserAccount account, boolean deleteOnFinished )
      throws IOException
  {
    // For a GUID g under the context path /app the target is "/app/comparison/g"; nothing is
    // written to the body, so handle returns null.
    response.sendRedirect( ProxyHttpServletRequest.getContextPath( request ) + "/comparison/" + guid );
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Boolean coreServletHasToHandleRequest( HttpServletRequest request,
                                                GUID genericObject, List<String> pathTokens )
  {
    // Returns true whatever the request, GUID or path tokens are.
    return Boolean.TRUE;
  }

}
