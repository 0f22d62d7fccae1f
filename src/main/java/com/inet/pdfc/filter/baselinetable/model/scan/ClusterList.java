package com.inet.pdfc.filter.baselinetable.model.scan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Collect values that belong to one line together in a cluster and check if their difference is smaller than a given tolerance.
 */
public class ClusterList implements Iterable<ValueCluster>
{
  /**
   * Kept sorted by mean after every insertion, because the binary searches below depend on that
   * order.
   */
  @Nonnull
  private List<ValueCluster> clusters = new ArrayList<>();

  private double tolerance;

  public ClusterList(double tolerance)
  {
    this.tolerance = tolerance;
  }

  /**
   * Merges the clusters from the given list into this list.
   * @param cl2 list to merge
   */
  public void mergeFrom(ClusterList cl2)
  {
    for(ValueCluster c : cl2.clusters)
    {
      // Merging uses a fixed tolerance of 4 instead of this list's tolerance; a matching cluster
      // is only marked, not combined.
      int index = findNearestIndex(c.getMean(), 4);
      if(index < 0)
      {
        clusters.add(c);
        Collections.sort(clusters);
      }
      else
      {
        clusters.get( index ).setMarked( true );
      }
    }
  }

  /**
   * Returns the index of the first cluster found within a +/- tolerance range, or -1.
   * @param d
   * @return the index of the first cluster found within a +/- tolerance range, or -1.
   */
  public int findIndex(double d)
  {
    return findNearestIndex(d, getTolerance());
  }

  /**
   * Returns the first cluster found within a +/- tolerance range, or null.
   * @param d
   * @return the first cluster found within a +/- tolerance range, or null.
   */
  public ValueCluster findCluster( double d )
  {
    int index = findNearestIndex(d, getTolerance());
    return index >= 0 ? clusters.get(index) : null;
  }

  /**
   * Returns the index of the largest cluster with values < d.
   * @param d
   * @return
   */
  public int floorIndex(double d)
  {
    if ( getSize() == 0)
    {
      return -1;
    }
    // A probe cluster with mean d lets binarySearch compare by mean.
    int index = Collections.binarySearch(clusters, new ValueCluster(d, 1));
    if (index > 0)
    {
      return index - 1;
    }
    else
    {
      // The insertion point minus one is the last cluster below d; a value below all clusters is
      // clamped to 0, so the result is never -1 once the list is non-empty.
      return Math.max(0, -(index+1) - 1);
    }
  }

  /**
   * Returns the index of the first cluster that is within tolerance range of a new coordinate
   *
   * @param d     new coordinate to add to a cluster
   * @param tolerance
   * @return index of the cluster to change (or -1)
   */
  public int findNearestIndex(double d, double tolerance)
  {
    if(getSize() == 0)
    {
      return -1;
    }
    int index = Collections.binarySearch(clusters, new ValueCluster(d, 1));
    if( index >= 0)
    {
      return index;
    }
    else
      if( index ==  -1)
      { // test the first cluster and give up if there is no cluster in range
        // Values before the first cluster are accepted when they are within the tolerance plus the
        // full spread of that cluster.
        if( d < getCluster(0).getMean() - tolerance - getCluster(0).getSpread())
        {
          return -1;
        }
        index=0;
      }
      else
      {
        // differences to predecessor and successor
        int succ = -(index + 1);
        // Neighbours are accepted within the tolerance plus half their spread; the lower neighbour
        // is tested first and wins ties.
        double dmin = d - getCluster(succ-1).getMean();
        if( dmin < tolerance + getCluster(succ-1).getSpread()/2)
        {
          return succ-1;
        }
        if( succ < getSize())
        {
          double dmax = getCluster(succ).getMean() - d;
          if( dmax < tolerance + getCluster(succ).getSpread()/2)
          {
            return succ;
          }
        }
        index = -1;
      }
    return index;
  }

  /**
   * Adds the given value (weight) to the cluster which has a coordinate value closest 
   * to the given value d. If there is no such cluster within range, creates a new one.
   * Returns the affected cluster.
   *
   * @param d
   * @param weight
   * @return affected cluster
   */
  public ValueCluster addValue(double d, double weight)
  {
    return addValue(d, weight, false);
  }

  /**
   * Add the given value with the given weight to the next ValueCluster in this list and
   * if there is no such cluster, create a new one.
   * @param d         value to add
   * @param weight
   * @param markLine  Should the cluster (and the table) be marked for later processing?
   * @return
   */
  public ValueCluster addValue(double d, double weight, boolean markLine)
  {
    ValueCluster cl;
    int index = findIndex( d );
    if( index >= 0 )
    {
      cl = getCluster(index);
      // regardless of previous state, this cluster is now of this newly added tables
      cl.setMarked(markLine);
      cl.add(d, weight);
    }
    else
    {
      cl = new ValueCluster( d, weight, markLine );
      clusters.add( cl );
      Collections.sort( clusters );
    }
    return cl;
  }

  /**
   * Is there a cluster within a small range of d?
   * @param d
   * @return
   */
  public boolean hasCluster(double d)
  {
    // Uses a fixed range of 2.2, independent of the configured tolerance.
    return findNearestIndex(d, 2.2) >= 0;
  }

  public int getSize()
  {
    return clusters.size();
  }

  public ValueCluster getCluster( int index )
  {
    return clusters.get( index );
  }

  /**
   * Return the distance defining if two clusters should be considered to belong together.
   * @return
   */
  public double getTolerance()
  {
    return tolerance;
  }

  /**
   * The copy gets a new list but shares the same ValueCluster objects, so changing a cluster is
   * visible in both lists.
   */
  public ClusterList copy()
  {
    ClusterList cl = new ClusterList(this.tolerance);
    cl.clusters.addAll(this.clusters);
    return cl;
  }

  public void removeCluster(int c)
  {
    clusters.remove(c);
  }

  @Nonnull
  @Override
  public Iterator<ValueCluster> iterator()
  {
    return clusters.iterator();
  }
}
