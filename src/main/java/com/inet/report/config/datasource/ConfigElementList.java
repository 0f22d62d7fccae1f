package com.inet.report.config.datasource;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A collection of {@link com.inet.report.config.datasource.ConfigElement}
 * objects.
 */
public class ConfigElementList
{

  /** The elements. */
  ArrayList elements = new ArrayList();

  /**
   * Add the given element to this list.
   * 
   * @param element The element to be added
   */
  public void add( ConfigElement element )
  {
    // Insertion order is kept, which is document order when the list is built by ConfigXmlReader.
    elements.add( element );
  }

  /**
   * Returns an iterator over the list.
   * 
   * @return an iterator over the elements in this list in proper sequence.
   */
  public Iterator iterator()
  {
    return elements.iterator();
  }

  /**
   * @return number of {@link ConfigElement}s in the list.
   */
  public int size()
  {
    return elements.size();
  }

  /**
   * @param i the index of a {@link ConfigElement} between 0 and size()-1.
   * @return the {@link ConfigElement} at the index if specified.
   */
  public ConfigElement get( int i )
  {
    // An index outside 0 to size()-1 throws IndexOutOfBoundsException.
    return (ConfigElement)elements.get( i );
  }
}
