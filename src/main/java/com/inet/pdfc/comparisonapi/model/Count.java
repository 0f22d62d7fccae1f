package com.inet.pdfc.comparisonapi.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Represents the count of differences of a PDF comparison
 *
 */
@JsonData
public class Count extends DefaultOutputElement
{

  private int differences = 0;

  private String comparisonID = "";

  /**
   * Serialization constructor
   */
  public Count()
  {

  }

  /**
   * Creates a Count instance with the specified differences and comparison ID
   *
   * @param differences the number of differences found
   * @param comparisonID the ID of the comparison
   */
  public Count( int differences, GUID comparisonID )
  {
    this.differences = differences;
    // comparisonID must be non-null, or toString throws.
    this.comparisonID = comparisonID.toString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toHTML()
  {
    // Only the number is rendered. comparisonID is kept for JSON output only.
    return Integer.toString( this.differences );
  }
}
