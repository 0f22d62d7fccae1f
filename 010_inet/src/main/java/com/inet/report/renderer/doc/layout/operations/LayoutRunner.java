package com.inet.report.renderer.doc.layout.operations;

import com.inet.report.BaseUtils;
import com.inet.report.renderer.doc.LayoutType;
import com.inet.report.renderer.doc.controller.Operation;
import com.inet.report.renderer.doc.layout.BaseLayout;
import com.inet.report.renderer.doc.layout.PositionMerger;
import com.inet.report.renderer.doc.layout.PositionSplitter;
import com.inet.report.renderer.doc.layout.VerticalPositionMap;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Runner for the layout algorithm.
 * <p>
 * It runs the LayoutBuilder to create a shape tree from a flat list of operations sent by the report engine. After that
 * the positions are adjusted by the {@link PositionMerger} and/or {@link PositionSplitter}, depending on the settings
 * of the {@link BaseLayout} class.
 * </p>
 */
public class LayoutRunner extends BaseLayout
{

    /**
     * Constructor
     *
     * @param layoutType type of the layout, see {@link LayoutType}
     */
    public LayoutRunner( LayoutType layoutType )
    {
        super( layoutType );
    }

    /**
     * Computes the positions of the operations received from the report engine.
     *
     * @param operations flat list of operations passed by the report engine
     * @return vertical offsets that can be used to update the operations
     */
    public int[] computePositions( @Nonnull List<Operation> operations )
    {
        VerticalPositionMap map = new LayoutBuilder( getLayoutType() ).build( operations );

        // in debug mode, write out the computed shape tree
        if( BaseUtils.isDebug() )
        {
            map.print( BaseUtils.getLogStream() );
        }

        // Merging runs before splitting, so splitting sees the merged positions.
        if( isWrapping() )
        {
            new PositionMerger( map ).run();
        }

        // Splitting is skipped for linebreak and singlecell even when clipping is on.
        if( isClipping() && getLayoutType() != LayoutType.linebreak && getLayoutType() != LayoutType.singlecell )
        {
            new PositionSplitter( map, 257 ).run();
        }

        // The result gives vertical offsets for the operations rather than a changed operation
        // list.
        return map.getPositionDeltas();
    }
}
