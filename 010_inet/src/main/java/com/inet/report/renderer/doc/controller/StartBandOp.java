/*
 * Starts a band of rows at a y position and works out its row heights from the operations that
 * follow it in a shared list. calcHeight finds this operation's place in the list, gathers it and
 * all later operations up to and including the next CellBounds, and runs them through a
 * LayoutRunner. It stores the row heights and returns their sum. write computes them only when
 * none are stored and then draws with them; reset clears them so the next write computes them
 * again.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.CellLayout;
import com.inet.report.renderer.doc.FixedSink;
import com.inet.report.renderer.doc.layout.operations.LayoutRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Start a band. Calculates the row heights of the following operations.
 */
public class StartBandOp extends FixedLayoutOperation
{
    private final int y;

    private final List<Operation> operations;

    @Nullable
    private final CellLayout layoutContext;

    private int[] rowHeights;

    public StartBandOp( int y, List<Operation> ops, @Nullable CellLayout layoutContext )
    {
        this.y = y;
        this.operations = ops;
        this.layoutContext = layoutContext;
    }

    @Override
    void write( FixedSink writer ) throws ReportException
    {
        if( rowHeights == null )
        {
            calcHeight();
        }
        writer.drawPolygon( y, rowHeights );
    }

    public int getY()
    {
        return y;
    }

    public int calcHeight()
    {
        // If this operation is not in the list, indexOf gives -1 and the first get throws. If no
        // CellBounds follows, the loop runs past the end and throws an IndexOutOfBoundsException.
        int index = operations.indexOf( this );
        List<Operation> ops = new ArrayList<>();
        // collect the operations from this one up to and including the next CellBounds
        do
        {
            Operation operation = operations.get( index++ );
            ops.add( operation );
            if( operation instanceof CellBounds )
            {
                break;
            }
        }
        while( true );
        rowHeights = new LayoutRunner( layoutContext ).calcRowHeights( ops );
        // The band height is the sum of its rows; rows of 120 and 80 give 200.
        int height = 0;
        for( int rowHeight : rowHeights )
        {
            height += rowHeight;
        }
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "StartBand.calcHeight():" + height );
        }
        return height;
    }

    void reset()
    {
        rowHeights = null;
    }

    @Override
    public String toString()
    {
        return "StartBand[y:" + y + "-" + ( rowHeights != null ? Arrays.toString( rowHeights ) : "[]" ) + "]";
    }
}
