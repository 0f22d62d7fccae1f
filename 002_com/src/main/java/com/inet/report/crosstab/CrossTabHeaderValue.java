package com.inet.report.crosstab;

import com.inet.report.CrossTabHeader;
import com.inet.report.Element;
import com.inet.report.rowsource.m;

import javax.annotation.Nonnull;

/**
 * Part of the crosstab's signature used to organize the containment tree and thus the cells.
 */
public class CrossTabHeaderValue implements Comparable
{

  private final CrossTabHeader header;

  private final boolean isText;

  /**
   * The header level index, which the data builder uses as a body cell coordinate.
   */
  private int summaryIndex;

  private final Comparable value;

  /**
   * Stays 0 until the header tree layout assigns it.
   */
  private int cellIndex;

  private int depth;

  /**
   * Creates a new instance of a header value to put into a tree.
   * 
   * @param canonValue A comparable value indicating which group this value belongs to. This parameter is used for
   *          comparison and as dictionary key.
   * @param isText
   *          <code>true</code> - indicates that this value represents a text element.
   * @param header The {@link CrossTabHeader} where the value is drawn from.
   * @param summaryIndex The index of the header level.
   * @throws IllegalArgumentException
   *           Thrown if the provided header is null.
   */
  public CrossTabHeaderValue( Comparable canonValue, boolean isText, @Nonnull CrossTabHeader header,
                              int summaryIndex ) throws IllegalArgumentException
  {
    if( header == null )
    {
      throw new IllegalArgumentException( "Parameter 'header' is null" );
    }
    this.header = header;
    this.value = canonValue;
    this.isText = isText;
    this.summaryIndex = summaryIndex;
  }

  /**
   * Compares two {@link CrossTabHeaderValue}s. Text values are sorted after all other values.
   * 
   * @param value The value to compare.
   * @return A negative number if this value is lower (less than) the argument, a positive number if this value is
   *         greater (larger than) the argument or 0 if these values are considered equal.
   */
  public int compareKey( CrossTabHeaderValue value )
  {
    // Text values always sort after non-text values, whatever their contents.
    if( this.isText && !value.isText )
    {
      return 1;
    }
    else if( !this.isText && value.isText )
    {
      return -1;
    }
    int compare = m.a( this.value, value.value, 1 );
    return compare;
  }

  /**
   * Determines if two {@link CrossTabHeaderValue}s are equal, that is, they contain the same {@link Comparable} value.
   * 
   * @param obj
   *          Another {@link CrossTabHeaderValue} to test against.
   * @return <code>true</code> if the objects represent the same value. Note that <code>obj</code> does not have to be
   *         exactly {@link CrossTabHeaderValue}, any subclass is fine. The method returns <code>false</code> if no
   *         parameter is provided.
   */
  @Override
  public boolean equals( Object obj )
  {
    if( obj == this )
    {
      return true;
    }

    if( !( obj instanceof CrossTabHeaderValue ) )
    {
      return false;
    }

    CrossTabHeaderValue other = (CrossTabHeaderValue)obj;
    // A text value and a non-text value are never equal, even with the same content.
    if( this.isText != other.isText )
    {
      return false;
    }
    return ( m.equal( value, other.value ) );
  }

  /**
   * Retrieves the object's hash code. As the value is derived from the canon value, the magic value 233 is returned if
   * not set.
   * 
   * @return This object's hashcode
   */
  @Override
  public int hashCode()
  {
    // isText is not part of the hash, so equal values always share a hash code.
    return null == value ? 233 : value.hashCode();
  }

  /**
   * Gets the value as {@link Comparable}, which may be null.
   * 
   * @return This instance value of this value.
   */
  public Comparable getValue()
  {
    return value;
  }

  /**
   * Retrieves the element representing this header. If this is a text element, returns the text element, if this is a
   * group element, returns the field.
   * 
   * @return An instance of {@link Element} to draw.
   */
  public Element getElement()
  {
    return isText ? header.getText() : header.getFieldElement();
  }

  /**
   * Gets the instance containing formatting information.
   * 
   * @return This instance header.
   */
  public CrossTabHeader getHeader()
  {
    return header;
  }

  /**
   * Returns <code>true</code> if this instance represents a text value.
   * 
   * @return <code>true</code> - this represents a text value.
   */
  public boolean isText()
  {
    return isText;
  }

  /**
   * Retrieve the cell index to place this value on.
   * 
   * @return The current index in the crosstab dimension.
   */
  public int getCellIndex()
  {
    return cellIndex;
  }

  public void setCellIndex( int index )
  {
    this.cellIndex = index;
  }

  /**
   * Sets the depth (or the level) where this header appears.
   * 
   * @param depth The header depth to set.
   */
  public void setDepth( int depth )
  {
    this.depth = depth;
  }

  /**
   * Returns the index of the header level this value was created for.
   * 
   * @return The header level index.
   */
  public int getSummaryIndex()
  {
    return summaryIndex;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int compareTo( Object obj )
  {
    // Any argument that is not a CrossTabHeaderValue causes a ClassCastException.
    return compareKey( (CrossTabHeaderValue)obj );
  }
}
