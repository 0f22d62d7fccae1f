package com.inet.report.renderer.od.ods;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A style pool for all styles.
 */
class OdStylePool
{

  private final Map<OdAbstractStyle, OdAbstractStyle> styles = new HashMap<OdAbstractStyle, OdAbstractStyle>();

  private int counter;

  /**
   * Creates a new style pool.
   * 
   * @param counterStart the starting value for the style counter
   */
  OdStylePool( int counterStart )
  {
    counter = counterStart;
  }

  /**
   * Adds a new style to the pool.
   * 
   * @param style the style to add
   * @return the added or already defined style
   */
  OdAbstractStyle addStyle( OdAbstractStyle style )
  {
    // Lookup relies on the equals and hashCode of the style, so an equal style that is added later
    // gets back the first instance and its name.
    OdAbstractStyle definedStyle = styles.get( style );
    if ( definedStyle != null )
    {
      return definedStyle;
    }

    // The counter is pre-incremented, so the first name is generated from counterStart + 1, and
    // names are generated only for styles that are new to the pool.
    style.generateName( ++counter );
    styles.put( style, style );
    return style;
  }

  /**
   * @return all styles of the pool sorted by their names
   */
  List<OdAbstractStyle> getStylesAsSortedList()
  {
    return getStylesAsSortedList( styles.values() );
  }

  /**
   * @param styleCollection the styles to sort
   * @return a new list with the given styles sorted by their names
   */
  static List<OdAbstractStyle> getStylesAsSortedList(Collection<OdAbstractStyle> styleCollection )
  {
    // The sort works on a copy, so the pool and the given collection stay unchanged.
    List<OdAbstractStyle> stylesAsList = new ArrayList<OdAbstractStyle>( styleCollection );
    Collections.sort( stylesAsList, new Comparator<OdAbstractStyle>()
    {
      @Override
      public int compare( OdAbstractStyle first, OdAbstractStyle second )
      {
        // Names are compared as strings, so the ordering is lexicographic; a name with a larger
        // number can sort before one with a smaller number.
        return first.getName().compareTo( second.getName() );
      }
    } );
    return stylesAsList;
  }

}
