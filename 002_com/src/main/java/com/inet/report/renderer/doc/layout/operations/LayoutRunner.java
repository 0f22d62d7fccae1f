/*
 * Runs the layout steps over an operation list: it builds the tree, prints it in debug mode,
 * optionally adjusts it, optionally adds spacing, and returns the positions read from the result.
 */
package com.inet.report.renderer.doc.layout.operations;

import com.inet.report.BaseUtils;

import java.util.List;

import javax.annotation.Nonnull;

import com.inet.report.renderer.doc.LayoutMode;
import com.inet.report.renderer.doc.controller.WriterKindProvider;
import com.inet.report.renderer.doc.layout.LayoutAdjuster;
import com.inet.report.renderer.doc.layout.LayoutBase;
import com.inet.report.renderer.doc.layout.LayoutResult;
import com.inet.report.renderer.doc.layout.LayoutSpacer;

public class LayoutRunner extends LayoutBase {

    public LayoutRunner( LayoutMode cellLayout ) {
        super( cellLayout );
    }

    public int[] computePositions( @Nonnull List<WriterKindProvider> operations ) {
        LayoutResult res = new LayoutBuilder( getMode() ).build( operations );
        if( BaseUtils.isDebug() ) {
            res.print( BaseUtils.getLogStream() );
        }

        if( isAdjustEnabled() ) {
            new LayoutAdjuster( res ).run();
        }
        // Spacing runs after any adjusting and is skipped in linebreak and singlecell modes even
        // when it is enabled.
        if( isSpacingEnabled() && getMode() != LayoutMode.linebreak && getMode() != LayoutMode.singlecell ) {
            new LayoutSpacer( res, 0x0101 ).run();
        }

        return res.getPositions();
    }

}
