package com.inet.adhoc.base.model;

import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Wrapper to transport a number within a list
 */
public class NumberVO extends VO {

  /**
   * Null only for an instance made by the package-private constructor before readXMLElement has
   * run.
   */
  private Number number;

  /**
   * create wrapper of the number to transport the value within a list. It is not allowed to change the number after
   * creation.
   * 
   * @param number value
   */
  public NumberVO( Number number ) {
    if( number == null ) {
      throw new IllegalArgumentException( "number is null" );
    }
    this.number = number;
  }

  /**
   * create an empty wrapper, the number is set by {@link #readXMLElement(Element)}.
   */
  NumberVO() {
    // package private
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Element getXMLElement( Document document, Locale locale ) {
    Element element = document.createElement( AdHocXmlTag.Number.name() );
    // The value is always written as a double, so an Integer 5 is stored as "5.0" and reads back
    // as a Double.
    element.setAttribute( AdHocXmlAttribute.value.name(), String.valueOf( number.doubleValue() ) );
    return element;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void readXMLElement( Element newElement ) {
    String string = newElement.getAttribute( AdHocXmlAttribute.value.name() );
    // An empty or non-numeric attribute throws NumberFormatException.
    number = new Double( string );
  }

  /**
   * @return the number
   */
  public Number getNumber() {
    return number;
  }

  /**
   * @return copy of this object
   */
  @Override
  public NumberVO copy() {
    // The copy shares the same Number instance, because the constructor stores it as given.
    return new NumberVO( number );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object obj ) {
    if( obj instanceof NumberVO ) {
      // Number.equals also compares the type, so an Integer 5 is not equal to a Double 5.0, and
      // after an XML round trip the number is always a Double.
      return number.equals( ( (NumberVO)obj ).getNumber() );
    }
    return false;
  }
}
