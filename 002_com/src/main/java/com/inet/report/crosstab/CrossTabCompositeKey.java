package com.inet.report.crosstab;

/**
 * The combination signature of CrossTab cell.
 */
public class CrossTabCompositeKey extends CrossTabHeaderValue
{

  /**
   * Together with the second key, this forms the identity of a cell.
   */
  private final CrossTabHeaderValue firstKey;

  private final CrossTabHeaderValue secondKey;

  /**
   * Create the combination key.
   * 
   * @param firstKey the first key of the combination
   * @param secondKey the second key of the combination, its values are used for this header value
   */
  public CrossTabCompositeKey( CrossTabHeaderValue firstKey, CrossTabHeaderValue secondKey )
  {
    // The display value, text flag, header and level are taken from the second key only.
    super( secondKey.getValue(), secondKey.isText(), secondKey.getHeader(), secondKey.getSummaryIndex() );
    this.firstKey = firstKey;
    this.secondKey = secondKey;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object o )
  {
    if( !( o instanceof CrossTabCompositeKey ) )
    {
      return false;
    }

    // Order matters: (a, b) and (b, a) are not equal, even though their hash codes are the same
    // sum.
    return secondKey.equals( ( (CrossTabCompositeKey)o ).secondKey )
        && firstKey.equals( ( (CrossTabCompositeKey)o ).firstKey );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode()
  {
    return secondKey.hashCode() + firstKey.hashCode();
  }
}
