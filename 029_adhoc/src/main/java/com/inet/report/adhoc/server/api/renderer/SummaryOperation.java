package com.inet.report.adhoc.server.api.renderer;

import com.inet.annotations.JsonData;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * An aggregation operation on a column.
 */
@JsonData
public class SummaryOperation
{
  /**
   * Default operation code used when the framework creates an instance without values.
   */
  private int sumOp = 20;

  private int sumNth = 0;

  @Nullable
  private String field2nd = null;

  @SuppressWarnings("unused")
  private SummaryOperation()
  {
    // for framework
  }

  /**
   * @param sumOp the summary operation
   * @param sumNth the N of the summary operation
   * @param field2nd the second field of the summary operation
   */
  public SummaryOperation( int sumOp, int sumNth, @Nullable String field2nd )
  {
    this.sumOp = sumOp;
    this.sumNth = sumNth;
    this.field2nd = field2nd;
  }

  /**
   * Does this summary operation produce numeric values? Always true for the value types 6 and 7, otherwise only for
   * the summary operations 6 and 9.
   *
   * @param valueType The data type of the parent field.
   * @return true, if the aggregated values are some kind of number.
   */
  public boolean producesNumericValue( int valueType )
  {
    // Value types 6 and 7 always give numeric results; for others, only operations 6 and 9 do.
    if( valueType != 6 && valueType != 7 )
    {
      switch( sumOp )
      {
        case 6:
        case 9:
          return true;
        default:
          return false;
      }
    }
    return true;
  }

  public int getSumOp()
  {
    return sumOp;
  }

  public int getSumNth()
  {
    return sumNth;
  }

  @Nullable
  public String getField2nd()
  {
    return field2nd;
  }

  @Override
  public int hashCode()
  {
    // Uses the same three fields as equals, so equal operations hash alike.
    return Objects.hash( field2nd, sumNth, sumOp );
  }

  @Override
  public boolean equals( @Nullable Object obj )
  {
    if( this == obj )
    {
      return true;
    }
    if( obj == null )
    {
      return false;
    }
    if( getClass() != obj.getClass() )
    {
      return false;
    }
    SummaryOperation other = (SummaryOperation)obj;
    return Objects.equals( field2nd, other.field2nd ) && sumNth == other.sumNth && sumOp == other.sumOp;
  }


}
