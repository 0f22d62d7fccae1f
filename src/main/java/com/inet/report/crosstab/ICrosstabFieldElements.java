package com.inet.report.crosstab;

import com.inet.report.CrossTabHeader;
import com.inet.report.FieldElement;
import com.inet.report.Text;

/**
 * Provides access to some field elements.
 */
public interface ICrosstabFieldElements {

  /**
   * @param col the column index
   * @param row the row index
   * @param summaryFieldIndex the summary field index
   * @return the summary field
   */
  public FieldElement getSummaryFieldElement( int col, int row, int summaryFieldIndex );

  /**
   * @param groupIndex the group index
   * @return the group field
   */
  public FieldElement getGroupFieldElement( int groupIndex );

  /**
   * @param col the column index
   * @param row the row index
   * @param summaryFieldIndex the summary field index
   * @return the total field
   */
  public FieldElement getTotalFieldElement( int col, int row, int summaryFieldIndex );

  /**
   * @param groupIndex the group index
   * @return the total text element
   */
  public Text getTotalTextElement( int groupIndex );

  /**
   * @param depth the depth of the header
   * @return the header
   */
  public CrossTabHeader getHeader( int depth );

  /**
   * @param groupIndex the group index
   * @return {@link ICrosstabDataProperties.ShowTotal}
   */
  public ICrosstabDataProperties.ShowTotal showTotals( int groupIndex );

}
