/*
 * Computes row positions by building a layout tree from the operations with OperationsReader and
 * logging it in debug mode. It then runs the small-line removal and additional-line passes on that
 * tree and reads the positions from it.
 */
package com.inet.report.renderer.doc.layout.operations;

import com.inet.report.BaseUtils;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.controller.DocumentOperation;
import com.inet.report.renderer.doc.layout.AbstractLayouter;
import com.inet.report.renderer.doc.layout.AddAdditionalLines;
import com.inet.report.renderer.doc.layout.RemoveSmallLines;
import com.inet.report.renderer.doc.layout.ReportLayoutVertical;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Layouter for different {@link CellDistribution}
 *
 */
public class RowLayouter extends AbstractLayouter
{

    static final int DEFAULT_ROW_HEIGHT = 257;

    /**
     * @param cellDistribution the {@link CellDistribution}
     */
    public RowLayouter(CellDistribution cellDistribution)
    {
        super(cellDistribution);
    }

    /**
     * Calculates the row positions for the given operations.
     * 
     * @param operations the document operations
     * @return the row positions
     */
    public int[] layout( @Nonnull List<DocumentOperation> operations )
    {

        OperationsReader reader = new OperationsReader(getCellDistribution());
        ReportLayoutVertical shape = reader.readOperations( operations );

        if( BaseUtils.isDebug() )
            shape.print(BaseUtils.getLogStream());

        if( isRemoveSmallLines() )
        {
            new RemoveSmallLines( shape ).run();
        }
        // Both passes modify the same tree in order, so small lines are removed before additional
        // lines of the default row height are added. The additional-line pass never runs for
        // linebreak or singlecell distribution, whatever isAddAddionalLines returns.
        if( isAddAddionalLines() && getCellDistribution() != CellDistribution.linebreak && getCellDistribution() != CellDistribution.singlecell )
        {
            new AddAdditionalLines( shape, DEFAULT_ROW_HEIGHT ).run();
        }
        return shape.getPositions();
    }

}
