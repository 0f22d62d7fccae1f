package com.inet.pdfc.comparisonapi.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;

/**
 * Represents a unique identifier for a PDF comparison
 *
 */
@JsonData
public class ComparisonGUID extends GUID implements OutputElement
{

  /**
   * Creates a new ComparisonGUID instance
   *
   * @param id the identifier of the comparison
   */
  public ComparisonGUID( String id )
  {
    // The string is handed unchanged to the GUID constructor, which governs which formats are
    // accepted.
    super( id );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toHTML()
  {
    return this.toString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String htmlHead()
  {
    // Unlike the other elements, this uses a td cell, not th.
    return "<td>" + ComparisonAPIPlugin.MSG.getMsg( "info.guid" ) + "</td>";
  }
}
