/*
 * Represents a table as a layout shape whose size is the sum of its column widths and of its row
 * heights. It gives itself one horizontal child line per row boundary.
 */
package com.inet.report.renderer.doc.layout.operations;

import com.inet.report.renderer.crosstab.CrosstabModelHelper;
import com.inet.report.renderer.doc.controller.StartTable;
import com.inet.report.renderer.doc.layout.DefaultShape;
import com.inet.report.renderer.doc.layout.LayouterShape;

public class StartTableOperationShape extends LayouterShape
{
    private final StartTable startTable;

    private final int tableWidth;

    private final int tableHeight;

    private int[] columnWidths;

    private int[] rowHeights;

    /**
     * @param parent the parent shape
     * @param startTable the {@link StartTable}
     */
    public StartTableOperationShape( LayouterShape parent, StartTable startTable )
    {
        super( parent, false, true );
        this.startTable = startTable;
        columnWidths = startTable.getColWidths();
        rowHeights = startTable.getRowHeights();
        // The sums are computed before createChildOperations runs, because the child lines span
        // the full tableWidth.
        tableWidth = CrosstabModelHelper.calculateSum( columnWidths, 0, columnWidths.length );
        tableHeight = CrosstabModelHelper.calculateSum( rowHeights, 0, rowHeights.length );

        createChildOperations();
    }

    private void createChildOperations()
    {
        int y = 0;
        for( int i = 0; i < rowHeights.length; i++ )
        {
            // Each child is a zero-height line at the row's bottom edge, counted from 0: row
            // heights [100, 200] give lines at y=100 and y=300.
            y += rowHeights[i];
            addChild( new DefaultShape( this, 0, y, tableWidth, y, false, false ) );
        }
    }

    @Override
    public int getX1()
    {
        return startTable.getX();
    }

    @Override
    public int getY1()
    {
        return startTable.getY();
    }

    @Override
    public int getX2()
    {
        return startTable.getX() + tableWidth;
    }

    @Override
    public int getY2()
    {
        return startTable.getY() + tableHeight;
    }

}
