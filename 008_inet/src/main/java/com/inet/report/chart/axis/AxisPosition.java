package com.inet.report.chart.axis;

import java.io.ObjectStreamException;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * The defined Constants will position the axis associated with an <code>AxisPosition</code>.
 */

public class AxisPosition implements Serializable {

  /**
   * The axis will not be drawn at all.
   */
  public static final AxisPosition NONE = new AxisPosition( "AxisPosition.NONE" );

  /**
   * The axis will be drawn at the minimum position.
   */
  public static final AxisPosition ON_MIN = new AxisPosition( "AxisPosition.ON_MIN" );

  /**
   * The axis will be drawn at the maximum position.
   */
  public static final AxisPosition ON_MAX = new AxisPosition( "AxisPosition.ON_MAX" );

  /**
   * Lookup table for fromElement; a new constant has to be added here or it cannot be read back
   * from XML.
   */
  private static final AxisPosition[] values = { NONE, ON_MIN, ON_MAX };

  private String name;

  private AxisPosition( final String name ) {
    this.name = name;
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return name;
  }

  /**
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals( Object obj ) {
    if( obj == this ) {
      return true;
    }
    if( obj instanceof AxisPosition == false ) {
      return false;
    }
    AxisPosition ap = (AxisPosition)obj;
    // Equality goes by name alone, so an instance from deserialization equals its matching
    // constant.
    if( name.equals( ap.toString() ) == false ) {
      return false;
    }
    return true;
  }

  /**
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    return name.hashCode();
  }
  
  /**
   * Create a attribute-string
   * @return  the attribute
   */
  StringBuffer toAttributeString() {
    // The capacity counts only the name, the value and '=', so the two quotes and the trailing
    // space make the buffer grow once; the result is still correct.
    StringBuffer attributes = new StringBuffer( "position".length() + this.toString().length() + 2 );
    attributes.append( "position" );
    attributes.append( '=' );

    attributes.append( '"' );
    attributes.append( this.toString() );
    attributes.append( '"' );
    attributes.append( ' ' );
    return attributes;
  }


  /**
   * Reads the position attribute of the element.
   * @param element the element to read
   * @return the matching position or null if there is none
   */
  static AxisPosition fromElement( Element element )
  {
    AxisPosition position = null;
    String data = element.getAttribute( "position" );
    // A missing attribute gives an empty string, and an unknown name gives no match; both return
    // null, and callers then keep their current position.
    if( data.length() > 0 ) {
      for( int i = 0; i < values.length; i++ ) {
            if( values[i].toString().equals(data) ) {
              return values[i];
            }
      }
    }
    return position;
  }

  // keeps the constants unique after deserialization
  private Object readResolve() throws ObjectStreamException {
    // If the name matches no constant, this returns null and the deserialized field becomes null.
    AxisPosition pos = null;
    if( this.equals(NONE) ){
      pos = NONE;
    } else if( this.equals( ON_MAX ) ) {
      pos = ON_MAX;
    } else if( this.equals( ON_MIN ) ) {
      pos = ON_MIN;
    } 
    return pos;
  }
}
