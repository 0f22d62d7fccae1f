package com.inet.pdfc.comparisonapi.command.guid.results;

import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * interface for a plugable result handler.
 *
 */
public interface ResultHandler
{

  /**
   * get the ResultType which represent the name of the result handler
   *
   * @return the type of the result
   */
  ResultType getResultType();

  /**
   * handle a API call with the representet result handler
   *
   * @param request the get-request send by the client
   * @param response return data from the call
   * @return json response or data from call
   * @throws IOException - if response cannot be accessed
   */
  OutputElement handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                        @Nonnull GUID guid, UserAccount account, boolean deleteOnFinished ) throws IOException;

  /**
   * checks if the coreServlet has to handle this request (true), or if the result handler send the response
   *
   * @param request the get-request send by the client
   * @param genericObject the guid from the path
   * @param pathTokens all path tokens from the request
   * @return true if the coreServlet has to send the response, or false if the result handler do it.
   */
  default Boolean coreServletHasToHandleRequest( HttpServletRequest request, GUID genericObject,
                                                 List<String> pathTokens )
  {
    // By default the handler writes the response itself.
    return false;
  }
}
