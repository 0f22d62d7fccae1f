package com.inet.pdfc.filter.baselinetable.model.scan;

/**
 * This class collects values that are +- equal and therefore refer to the same line on the paper.
 */
public class ValueCluster implements Comparable<ValueCluster>
{
  private double mean;

  private double weight;

  private double minValue, maxValue;

  private boolean marked = false;

  private boolean verified = false;
  
  /**
   * Creates a new ValueCluster with the given new value o that should be in the cluster. 
   * @param value
   * @param weight
   * @param markLine
   */
  public ValueCluster( double value, double weight, boolean markLine )
  {
    mean = value;
    this.weight = weight;
    minValue = value;
    maxValue = value;
    marked = markLine;
  }

  public ValueCluster( double value, double weight )
  {
    this(value, weight, false);
  }

  /**
   * Add the given value to the cluster
   * @param value
   * @param weight
   */
  public void add( double value, double weight )
  {
    // Weighted running mean, for example mean 10 with weight 1 plus value 13 with weight 2 gives
    // (26 + 10) / 3 = 12.
    mean = ( value * weight + getMean() * this.weight ) / (weight + this.weight);
    this.weight += weight;
    minValue = Math.min( value, minValue );
    maxValue = Math.max( value, maxValue );
  }

  /**
   * Reset the cluster to the given new values
   * @param value
   * @param weight
   */
  public void reset( double value, double weight)
  {
    // The marked and verified flags are kept.
    this.mean = value;
    this.weight = weight;
    minValue = value;
    maxValue = value;    
  }

  /**
   * @return the difference between the maximal and minimal value stored in the cluster
   */
  public double getSpread()
  {
    return maxValue - minValue;
  }

  /**
   * @return the average coordinate value of the cluster
   */
  public double getMean()
  {
    return mean;
  }

  public double getWeight()
  {
    return weight;
  }

  public boolean isMarked()
  {
    return marked;
  }

  public void setMarked( boolean marked )
  {
    this.marked = marked;
  }

  /**
   * @param verified
   */
  public void setVerified(boolean verified)
  {
    this.verified = verified;
  }

  /**
   * @return true if this cluster is trustworthy
   */
  public boolean isVerified()
  {
    return this.verified;
  }

  // used for sorting
  public int compareByMean(ValueCluster vc)
  {
    return Double.compare(getMean(),  vc.getMean() );
  }

  //useful for sorting
  @Override
  public int compareTo( ValueCluster o )
  {
    // Ordering uses only the mean, so clusters with equal means compare as equal.
    return compareByMean(o);
  }
}
