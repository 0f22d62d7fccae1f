package com.inet.pdfc.generator.continuous;

import com.inet.pdfc.util.Pair;

import java.io.Serializable;
import java.util.IntSummaryStatistics;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.stream.Collectors;

/**
 * Statistics about the movement between two pages and the first pages to find long backward movement.
 */
class ContinuousStats implements Serializable
{
  /**
   * List for every side a counting window of elements amounts
   */
  private Pair<SideWindow> sides = new Pair<>(new SideWindow(), new SideWindow());

  private int window;

  private int doubleWindow;

  public ContinuousStats(int windowSize)
  {
    window = windowSize;
    // computeLimit needs at least two full windows of page values before it gives a limit.
    doubleWindow = windowSize * 2;
  }

  /**
   * Add the amount of equal elements between two Pages on the given side.
   */
  public void add( int equalsLeft, boolean isLeft )
  {
    sides.get( isLeft ).addValue( equalsLeft );
  }

  /**
   * @return the maximal pending pages required to compute a result
   */
  public int maxPending()
  {
    // Integer.MAX_VALUE means too few pages have been seen on a side to compute a limit.
    return Math.max(sides.get(true).computeLimit(), sides.get(false).computeLimit());
  }

  /**
   * Detect the highest distance between a sum of all values before and after the window.
   *
   * @param isLeft is the panel the left (otherwise right)
   * @return the amount of pages are empty or less than the limit
   */
  public int detectCount( boolean isLeft )
  {
    // Both sides use the larger of the two limits, so the side with more elements per window
    // decides.
    int limit = Math.max(sides.get(true).computeLimit(), sides.get(false).computeLimit());
    return sides.get( isLeft ).countFor( limit );
  }

  /**
   * Limit computed for the side.
   *
   * @param isLeft is the side the left (otherwise right)
   * @return the limit of the side
   */
  public int getPending( boolean isLeft )
  {
    return sides.get( isLeft ).computeLimit();
  }

  /**
   * Detect the highest distance between a sum of all values before and after the window.
   *
   * @param isLeft is the panel the left (otherwise right)
   * @return the amount of pages are empty or less than the limit and number of consumed elements
   */
  public int detectCountRemoved( boolean isLeft )
  {
    int limit = Math.max(sides.get(true).computeLimit(), sides.get(false).computeLimit());
    return sides.get( isLeft ).countIncludingRemoved( limit );
  }

  public int sizeOf(boolean isLeft)
  {
    return sides.get(isLeft).values.size();
  }

  /**
   * The values in the diff are ready and can be removed from the statistics.
   */
  public void removeCounts(int leftCount, int rightCount)
  {
    sides.get(true).consume(leftCount);
    sides.get(false).consume(rightCount);
  }

  @Override
  public String toString()
  {
    return "LEFT " + sides.get(true).toString() + ", RIGHT " + sides.get(false).toString();
  }

  private class SideWindow implements Serializable
  {
    private LinkedList<Integer> values = new LinkedList<>();

    private int removedCount;

    /**
     * Is true if the first values is already consumed but not removed from the list.
     */
    private boolean hasPartial = false;

    /**
     * Cached limit, reset when values are consumed.
     */
    private int cachedLimit = -1;

    /**
     * Removes whole page values that count consumes; a partly consumed page stays at the head with
     * its remaining amount.
     */
    private synchronized void consume(int count)
    {
      if (count == 0)
      {
        return;
      }
      Iterator<Integer> it = values.iterator();
      while (it.hasNext())
      {
        int value = it.next();
        if (count > value)
        {
          count -= value;
          removedCount++;
          it.remove();
        }
        else
        {
          // count now holds what remains of the partly consumed value; that value is still in the
          // list.
          count = value - count;
          break;
        }
      }
      cachedLimit = -1;
      // Drops the head value; if something remains it is put back at the front below.
      values.poll();
      if (count > 0)
      {
        hasPartial = true;
        values.addFirst(count);
      }
      else
      {
        removedCount++;
        hasPartial = false;
      }
    }

    private synchronized int computeLimit()
    {
      if (cachedLimit >= 0)
      {
        return cachedLimit;
      }

      int doubleWindow = ContinuousStats.this.doubleWindow;
      int partial = hasPartial ? 1 : 0;
      // A partial head value is skipped, so one extra value is needed.
      if (this.values.size() < doubleWindow + partial)
      {
        return Integer.MAX_VALUE; // not enough
      }

      int[] counts = new int[window + 1];
      Iterator<Integer> it = values.iterator();
      if (partial > 0)
      {
        it.next();
      }
      // Adds each of the first two windows of values into every sliding window that covers it;
      // e.g. window 2 gives sums v0+v1 and v1+v2 in counts[1] and counts[2].
      for (int pos = 0; pos < doubleWindow; pos++)
      {
        int value = it.next();
        int startWin = Math.max(pos - window + 1, 0);
        int endWin = Math.min(pos + 1, counts.length);
        for (int i = startWin; i < endWin; i++)
        {
          counts[i] += value;
        }
      }

      int last = counts[0];
      // largest sum of all windows
      for (int i = 1; i < counts.length; i++)
      {
        last = Math.max(counts[i], last);
      }
      // Twice the largest window sum plus one, but at least 250.
      cachedLimit = Math.max(250, last * 2 + 1);
      return cachedLimit;
    }

    private int countFor( int limit )
    {
      // -1 means "cannot tell yet", both for an unknown limit and when the values do not reach the
      // limit.
      if (limit == Integer.MAX_VALUE)
      {
        return -1;
      }
      int count = 0;
      synchronized (this)
      {
        for (Iterator<Integer> it = values.iterator(); it.hasNext();)
        {
          Integer i = it.next();
          if (limit > 0)
          {
            count++;
            limit -= i;
          }
          else
          {
            // A partial head value counts as one more page.
            count += hasPartial ? 1 : 0;
            return count;
          }
        }
      }
      return limit > 0 ? -1
                        : count + (hasPartial ? 1 : 0);
    }

    private int countIncludingRemoved(int limit)
    {
      int result = countFor(limit);
      return result < 0 ? result : result + removedCount;
    }

    public synchronized void addValue( int value )
    {
      values.add(value);
    }

    @Override
    public String toString()
    {
      IntSummaryStatistics s = values.stream().collect( Collectors.summarizingInt( Integer::intValue ) );
      final long sum = s.getSum();
      return "Pages: " + values.size() + ", Elements: " + sum;
    }
  }
}
