package com.inet.pdfc.generator.comparator;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.model.DrawableElement;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Utility methods for {@link ElementDiffRun}.
 */
@InternalApi
public final class DrawableElementDiffRuns
{
  private DrawableElementDiffRuns()
  {
    // util methods
  }

  /**
   * Convert the typical ShortestPath "Change" list into a list of ElementDiffRun.
   *
   * @param changes changes from the shortest path algorithm
   * @param comparator the required element comparator
   * @return a list of diff runs, never null
   */
  public static @Nonnull LinkedList<ElementDiffRun> fromShortestPathChanges(
                                                                             @Nonnull List<ShortestPathDP<DrawableElement>.Change> changes,
                                                                             @Nonnull IElementComparator comparator )
  {
    LinkedList<ElementDiffRun> result = new LinkedList<>();
    for( ShortestPathDP<DrawableElement>.Change change : changes )
    {
      DrawableElement from = change.getFrom();
      DrawableElement to = change.getTo();
      if( from == null )
      {
        // A missing source element is one inserted element, and a missing target element is one
        // deleted element.
        result.add( new ElementDiffRun( ElementDiffRun.ElementDiffOperation.INSERT, 1 ) );
        continue;
      }
      if( to == null )
      {
        result.add( new ElementDiffRun( ElementDiffRun.ElementDiffOperation.DELETE, 1 ) );
        continue;
      }

      if( comparator.isEqual( from, to ) )
      {
        result.add( new ElementDiffRun( ElementDiffRun.ElementDiffOperation.EQUAL, 1 ) );
      }
      else
      {
        // An unequal pair becomes a delete followed by an insert, each of length 1, so both lists
        // advance by one element.
        result.add( new ElementDiffRun( ElementDiffRun.ElementDiffOperation.DELETE, 1 ) );
        result.add( new ElementDiffRun( ElementDiffRun.ElementDiffOperation.INSERT, 1 ) );
      }
    }
    // Runs are all of length 1. reduceResult combines neighbours later.
    return result;
  }

}
