/*
 * Marks the start of a band in a shared operation list and, when applied to a page, draws points
 * at its y from the row heights of its band. The heights are computed by running a LayoutRunner
 * over the band's operations, done lazily on first apply and cached until reset clears them.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.CellLayout;
import com.inet.report.renderer.doc.PageRenderer;
import com.inet.report.renderer.doc.layout.operations.LayoutRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class StartBand extends PageOperation
{
    private final int y;

    private final List<WriterKindProvider> bands;

    @Nullable
    private final CellLayout layoutContext;

    private int[] bandHeights;

    public StartBand( int y, List<WriterKindProvider> bands, @Nullable CellLayout layoutContext )
    {
        this.y = y;
        this.bands = bands;
        this.layoutContext = layoutContext;
    }

    @Override
    void applyToPage( PageRenderer renderer ) throws ReportException
    {
        if( this.bandHeights == null )
        {
            calcHeight();
        }
        renderer.drawPoints( this.y, this.bandHeights );
    }

    public int getY()
    {
        return this.y;
    }

    public int calcHeight()
    {
        // The band runs from this operation's own position in the shared list up to and including
        // the first EndBandCommand after it.
        int pos = this.bands.indexOf( this );
        List<WriterKindProvider> section = new ArrayList<>();
        WriterKindProvider operation;
        // collect all operations up to the end of this band
        do
        {
            operation = this.bands.get( pos++ );
            section.add( operation );
        } while( !( operation instanceof EndBandCommand ) );

        LayoutRunner layoutRunner = new LayoutRunner( this.layoutContext );
        // Lays out only this band's operations; every call to calcHeight recomputes and replaces
        // the cached heights.
        this.bandHeights = layoutRunner.computePositions( section );

        // Returns the band's total height; row heights 100, 200 and 50 give 350.
        int ret = 0;
        for( int rowHeight : this.bandHeights )
        {
            ret += rowHeight;
        }
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "StartBand.calcHeight():" + ret );
        }
        return ret;
    }

    void reset()
    {
        this.bandHeights = null;
    }

    @Override
    public String toString()
    {
        return "StartBand[y:" + this.y + "-" + ( bandHeights != null ? Arrays.toString( bandHeights ) : "[]" ) + "]";
    }

}
