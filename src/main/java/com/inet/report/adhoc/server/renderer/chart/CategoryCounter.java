package com.inet.report.adhoc.server.renderer.chart;

import com.inet.report.adhoc.server.api.renderer.SummaryOperation;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A counter for unique category names. Used to create an offset for the series label if several series exist for the
 * same source field.
 *
 */
public class CategoryCounter
{
  /**
   * Counts are kept per name and then per summary operation, so one name used with different
   * operations keeps separate sequences.
   */
  private Map<String, Map<SummaryOperation, Integer>> counts = new HashMap<>();

  /**
   * Returns the next unique index for a category name.
   * 
   * @param forName
   *          the category name
   * @param and
   *          the summary operation
   * @return the next unique index
   */
  public int nextIndex( @Nonnull String forName, @Nonnull SummaryOperation and )
  {
    Map<SummaryOperation, Integer> countMap = counts.computeIfAbsent( forName, p -> new HashMap<>() );
    // The first call for a pair returns 0, and each later call returns one more.
    Integer countValue = countMap.getOrDefault( and, -1 ) + 1;
    countMap.put( and, countValue );
    return countValue.intValue();
  }
}
