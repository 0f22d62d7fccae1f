/*
 * Answers a result request with just the comparison's GUID, wrapped as a ComparisonGUID element,
 * without looking up the stored comparison or its state.
 */
package com.inet.pdfc.comparisonapi.command.guid.results;

import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.model.ComparisonGUID;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Only return the GUID to identify the comparison
 *
 */
public class GuidResult implements ResultHandler
{

  /**
   * {@inheritDoc}
   */
  @Override
  public ResultType getResultType()
  {
    // NOTHING marks this handler as one that delivers no comparison data to the client.
    return ResultType.NOTHING;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public OutputElement handle( @Nonnull HttpServletRequest request,
                               @Nonnull HttpServletResponse response, @Nonnull GUID guid, @Nonnull UserAccount account, boolean deleteOnFinished )
      throws IOException
  {
    // The account and deleteOnFinished arguments are ignored, so the stored comparison is never
    // removed here.
    return new ComparisonGUID( guid.toString() );
  }

}
