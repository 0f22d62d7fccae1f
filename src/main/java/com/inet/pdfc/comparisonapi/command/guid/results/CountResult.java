/*
 * Reports how many differences a finished comparison has, as a Count element carrying that number
 * and the comparison's GUID. ResultBlocking.handle calls buildOutput only once the comparison is
 * finished and can be executed.
 */
package com.inet.pdfc.comparisonapi.command.guid.results;

import com.inet.pdfc.comparisonapi.model.Count;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.model.ResponseFormat;
import com.inet.pdfc.plugin.persistence.ComparePersistence;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

/**
 * Count of differences in a comparison
 *
 */
public class CountResult extends ResultBlocking
{

  /**
   * {@inheritDoc}
   */
  @Override
  public ResultType getResultType()
  {
    return ResultType.COUNT;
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
    // A lambda cannot assign a local variable, so the AtomicInteger holds the value set inside the
    // callback and read after execute returns.
    AtomicInteger count = new AtomicInteger();
    // A null result model yields a count of 0 instead of an exception.
    persistence.execute( resultModel -> count.set( resultModel == null ? 0 : resultModel.getDifferencesCount( false ) ), false );
    return new Count( count.get(), persistence.getGUID() );
  }

}
