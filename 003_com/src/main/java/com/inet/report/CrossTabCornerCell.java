/*
 * Sets up the cross tab's top-left corner cell. initLayout puts it at grid position 0,0, spans it
 * over all but one of the renderer's counted columns and over one row less than the crosstab's
 * column count, with at least 1 for each, and gives it the crosstab's background color before
 * registering it.
 */
package com.inet.report;

import com.inet.report.renderer.BorderUtil;

public class CrossTabCornerCell extends CellBase {

    private static final long serialVersionUID = -279786526940191989L;

    CrossTabCornerCell( ExportRenderer renderer ) {
        super( 203, renderer );
    }

    final void initLayout() {
        renderer.grid[0][0] = this;
        colspan = renderer.countColumns( renderer.crossTab ) - 1;
        if( colspan == 0 ) {
            colspan = 1;
        }
        rowspan = renderer.crossTab.columns.length - 1;
        if( rowspan == 0 ) {
            rowspan = 1;
        }
        setBackColor( BorderUtil.getBackColor( renderer.crossTab ) );
        register( this );
    }

}
