/*
 * Layout of one axis of a CrossTab, built from its row or column header list. Label modes are
 * worked out once per header in the constructor and looked up by level, and cell elements come
 * from the cross tab body.
 */
package com.inet.report.crosstab;

import com.inet.report.CrossTab;
import com.inet.report.CrossTabHeader;
import com.inet.report.CrossTabHeaderList;
import com.inet.report.FieldElement;
import com.inet.report.crosstab.CrossTabModel2.LabelMode;
import com.inet.report.crosstab.CrossTabTree.Axis;
import com.inet.report.renderer.CrossTabRenderUtils;

public class HeaderLayout implements CrossTabLayout {

    private final CrossTab                   crossTab;

    private final CrossTabHeaderList         headers;

    private final CrossTabModel2.LabelMode[] labelModes;

    public HeaderLayout( CrossTab crossTab, Axis axis ) {
        this.crossTab = crossTab;
        this.headers = axis == Axis.Row ? crossTab.getRows() : crossTab.getColumns();

        this.labelModes = new LabelMode[headers.size()];
        for( int i = 0; i < labelModes.length; i++ ) {
            CrossTabHeader header = headers.get( i );
            // Suppressed totals become SuppressGroupLabel or Suppress; otherwise isTotalOnStart is
            // asked about the whole header list, so all non-suppressed headers get the same
            // AsFirst or AsLast.
            if( CrossTabRenderUtils.isSuppressTotal( header ) ) {
                if( CrossTabRenderUtils.isSuppressGroupLabel( header ) ) {
                    labelModes[i] = LabelMode.SuppressGroupLabel;
                } else {
                    labelModes[i] = LabelMode.Suppress;
                }
            } else if( CrossTabRenderUtils.isTotalOnStart( this.headers ) ) {
                labelModes[i] = LabelMode.AsFirst;
            } else {
                labelModes[i] = LabelMode.AsLast;
            }
        }
    }

    @Override
    public FieldElement getCellElement( int row, int column, int i ) {
        // The third argument selects the field element within the body cell at row and column.
        return crossTab.getBody().getCell( row, column ).getFieldElement( i );
    }

    @Override
    public CrossTabHeader getHeader( int level ) {
        return headers.get( level );
    }

    @Override
    public LabelMode getLabelMode( int index ) {
        return labelModes[index];
    }
}
