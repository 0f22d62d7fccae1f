package com.inet.report.crosstab;

import com.inet.report.CrossTabHeader;
import com.inet.report.FieldElement;

/**
 * A single axis accessor. This should be used in {@link CrossTabHeaderTree} to avoid using two branches: one for rows,
 * and one for columns.
 */
public interface CrossTabAxis
{

  /**
   * Gets the {@link FieldElement} from the crosstab body.
   * 
   * @param rowIndex The row index, because here body = f(row, column).
   * @param colIndex The column index, because body = f(row, column).
   * @param columnIndex The index of the field element within the body cell.
   * @return A field element.
   */
  FieldElement getFieldElement2( int rowIndex, int colIndex, int columnIndex );

  /**
   * Gets the header at the given index.
   * 
   * @param depth What header to get.
   * @return The crosstab header.
   */
  CrossTabHeader getHeader( int depth );

  /**
   * Gets the label suppression of this header.
   * 
   * @param num The level to get the suppression.
   * @return The suppression type for this level of headers.
   */
  CrossTabSource.LabelSuppression getSuppression( int num );
}
