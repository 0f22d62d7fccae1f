package com.inet.pdfc.comparisonapi.model;

import com.inet.annotations.JsonData;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list implementation that can output its contents as HTML
 *
 * @param <T> the type of elements in this list, must implement OutputElement
 */
@JsonData
public class OutputElementList<T extends OutputElement> extends ArrayList<T> implements OutputElement
{

  /**
   * Creates an OutputElementList with the given collection
   *
   * @param list the collection of elements to add to this list
   */
  public OutputElementList( Collection<T> list )
  {
    super( list );
  }

  /**
   * Creates an empty OutputElementList
   */
  public OutputElementList()
  {

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String htmlHead()
  {
    if( !this.isEmpty() )
    {
      // The header is taken from the first element, which assumes every element renders the same
      // columns.
      return this.iterator().next().htmlHead();
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toHTML()
  {
    String out = "";
    if( this.isEmpty() )
    {
      // An empty list renders a message instead of an empty table, so callers never get a table
      // with no rows.
      out = StringFunctions.encodeHTML( ComparisonAPIPlugin.MSG.getMsg( "html.nodatalist.available" ), false );
    }
    else
    {
      // A null header from a DefaultOutputElement subclass prints as the text "null" inside the
      // row.
      out += "<table border=1><tr>" + htmlHead() + "</tr>";
      for( OutputElement element : this )
      {
        out += "<tr>" + element.toHTML() + "</tr>";
      }
      out += "</table>";
    }
    return out;
  }
}
