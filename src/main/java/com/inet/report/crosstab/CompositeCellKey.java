package com.inet.report.crosstab;

/**
 * Hashkey for equal values in nested values.
 */
public class CompositeCellKey extends GroupKey {
  private final GroupKey firstKey;
  private final GroupKey secondKey;

  /**
   * Constructor.
   *
   * @param first
   *          Parent key.
   * @param second
   *          current key.
   */
  public CompositeCellKey( GroupKey first, GroupKey second ) {
    // Value, total flag, header and level come from the inner key, so the composite reports the
    // inner key's level.
    super( second.getGroupValue(), second.isTotal(), second.getHeader(), second.getDesignGroupIndex() );
    firstKey = first;
    secondKey = second;
  }

  /**
   * check for same values
   *
   * @param obj the other hashkey
   * @return true if the values are equal
   */
  @Override
  public boolean equals( Object obj ) {
    if( !( obj instanceof CompositeCellKey ) ) {
      return false;
    }
    return secondKey.equals( ( (CompositeCellKey)obj ).secondKey )
      && firstKey.equals( ( (CompositeCellKey)obj ).firstKey );
  }

  /**
   * generate hashcode
   *
   * @return hashcode
   */
  @Override
  public int hashCode() {
    // The sum ignores order, so swapped keys share a hash; equals still tells them apart.
    return secondKey.hashCode() + firstKey.hashCode();
  }
}
