/*
 * Represents a StartTableOperation as a Shape2 whose size is the total of its column widths and
 * row heights, computed once in the constructor. It also adds a zero-height RectangleShape child
 * at the bottom of each row, so each row boundary is present in the shape tree as its own shape.
 */
package com.inet.report.renderer.doc.layout.operations;

import com.inet.report.renderer.crosstab.CrosstabUtils;
import com.inet.report.renderer.doc.controller.StartTableOperation;
import com.inet.report.renderer.doc.layout.RectangleShape;
import com.inet.report.renderer.doc.layout.Shape2;

/**
 * Tuning for a table operation
 */
public class TableOperation extends Shape2
{

    private final StartTableOperation table;

    private final int tableWidth;

    private final int tableHeight;

    private int[] columnWidths;

    private int[] rowHeights;

    /**
     * Constructor
     *
     * @param parent The parent of the operation
     * @param table the operation
     */
    public TableOperation( Shape2 parent, StartTableOperation table )
    {
        super( parent, false, true );
        this.table = table;
        columnWidths = table.getColumnWidths();
        rowHeights = table.getRowHeights();
        tableWidth = CrosstabUtils.sum( columnWidths, 0, columnWidths.length );
        tableHeight = CrosstabUtils.sum( rowHeights, 0, rowHeights.length );
        addRowEdges();
    }

    private void addRowEdges()
    {
        // Row edges use y measured from 0 rather than from the table's y, and they accumulate:
        // rows of 100 and 200 give edges at 100 and 300, the last one equal to the table height.
        int y = 0;
        for( int rh = 0; rh < rowHeights.length; rh++ )
        {
            y += rowHeights[rh];
            addChild( new RectangleShape( this, 0, y, tableWidth, y, false, false ) );
        }
    }

    @Override
    public int getX1()
    {
        return table.getX();
    }

    @Override
    public int getY1()
    {
        return table.getY();
    }

    @Override
    public int getX2()
    {
        return table.getX() + tableWidth;
    }

    @Override
    public int getY2()
    {
        return table.getY() + tableHeight;
    }

}
