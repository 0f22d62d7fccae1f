/*
 * Describes a cross tab to the tree code: its row and column groups, summary fields, data source,
 * description section and a layout per axis.
 */
package com.inet.report.crosstab;

import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.Group;
import com.inet.report.SummaryField;
import com.inet.report.crosstab.CrossTabTree.Axis;

public interface CrossTabModel2 {

    public int getRowGroupCount();

    public Group getRowGroup( int i );

    public int getColumnGroupCount();

    public Group getColumnGroup( int i );

    public int getSummaryFieldsCount();

    public SummaryField getSummaryField( int i );

    CrossTabDataSource getDataSource();

    public CrossTabLayout getLayout( Axis rows );

    CrossTabDescriptionSection getDescriptionSection();

    /**
     * How a level's total is placed: first, last or not at all, where SuppressGroupLabel also
     * makes arrangeLevel flatten that level.
     */
    public enum LabelMode {
        AsFirst, AsLast, Suppress, SuppressGroupLabel
    }

}
