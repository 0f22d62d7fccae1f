package com.inet.report.renderer.doc.layout.report;

import com.inet.report.FieldRegistry;
import com.inet.report.BaseUtils;
import com.inet.report.renderer.doc.CellLayout;
import com.inet.report.renderer.doc.layout.BaseLayout;
import com.inet.report.renderer.doc.layout.PositionMap;
import com.inet.report.renderer.doc.layout.PositionMerger;
import com.inet.report.renderer.doc.layout.PositionSplitter;
import com.inet.report.renderer.doc.layout.ShapeOverlapResolver;

import javax.annotation.Nonnull;

/**
 * Responsible for report object position computation regarding columns in the LayoutType of the report.
 *
 */
public class ReportColumnLayout extends BaseLayout
{

    /**
     * Creates a new layout instance and sets the layout type.
     *
     * @param layoutType The report LayoutType.
     */
    public ReportColumnLayout( CellLayout layoutType )
    {
        super( layoutType );
    }

    /**
     * The steps run in a fixed order: overlapping shapes are separated first, then positions are
     * merged, and splitting comes last.
     */
    @Override
    public int[] computePositions( @Nonnull FieldRegistry report )
    {
        PositionMap map = new LayoutBuilder( report, getLayoutType() ).build();
        if( BaseUtils.isDebug() )
        {
            // The map is printed before any of the adjustments below.
            map.print( BaseUtils.getLogStream() );
        }
        if( isSplittable() )
        {
            // First, move the overlapping elements apart
            new ShapeOverlapResolver( map, 0.2 ).run();
        }
        if( isWrapping() )
        {
            new PositionMerger( map ).run();
        }
        // Splitting is skipped for the singlecell layout even when clipping is on.
        if( isClipping() && getLayoutType() != CellLayout.singlecell )
        {
            new PositionSplitter( map, (1280 | 1) + 4 ).run();
        }
        return map.getPositionDeltas();
    }
}
