/*
 * Supplies per-axis layout: the header and label mode for each tree level, plus body cell field
 * elements.
 */
package com.inet.report.crosstab;

import com.inet.report.CrossTabHeader;
import com.inet.report.FieldElement;
import com.inet.report.crosstab.CrossTabModel2.LabelMode;

public interface CrossTabLayout {

    FieldElement getCellElement( int rowIndex, int columnIndex, int summaryIndex );

    CrossTabHeader getHeader( int level );

    LabelMode getLabelMode( int level );

}
