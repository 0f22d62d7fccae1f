/*
 * Wraps a crosstab as a layout shape whose size and internal column boundaries are fixed when it
 * is built. The constructor first runs layoutCells, which strips borders and shadows from header
 * and summary fields, gives every summary slot its largest field width and recomputes the crosstab
 * size. Then computeColumnPositions works out the x positions of the row-label edges and of as
 * many summary column groups as fit in the parent's width, and adds a zero-width RectangleShape
 * child at each position. Both steps change the wrapped CrossTab itself, not just this shape.
 */
package com.inet.report.renderer.doc.layout.report;

import com.inet.report.BaseUtils;
import com.inet.report.ColumnQueryFactory;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabBody;
import com.inet.report.CrossTabBodyCell;
import com.inet.report.CrossTabHeader;
import com.inet.report.CrossTabHeaderList;
import com.inet.report.CrossTabOptions;
import com.inet.report.Element;
import com.inet.report.FieldElement;
import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.renderer.CrossTabRenderUtils;
import com.inet.report.renderer.doc.layout.IntCollections;
import com.inet.report.renderer.doc.layout.RectangleShape;
import com.inet.report.renderer.doc.layout.Shape2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Layout for a CrossTab object
 */
public class CrossTabLayout extends Shape2
{

    /**
     * the wrapped crosstab
     */
    private final CrossTab crossTab;

    /**
     * Widths of the summary fields
     */
    private int[] summaryWidths;

    /**
     * Offset of crosstab in X direction
     */
    private int originX;

    /**
     * Offset of crosstab in Y direction
     */
    private int originY;

    /**
     * Size of the crosstab in X direction
     */
    private int layoutWidth;

    /**
     * Size of the crosstab in Y direction
     */
    private int layoutHeight;

    /**
     * Create a document layout wrapper for a active object of the report. It can place automatically nested shapes.
     *
     * @param parent the parent shape
     * @param crossTab the wrapped object
     */
    public CrossTabLayout( Shape2 parent, CrossTab crossTab )
    {
        super( parent, false, true );
        this.crossTab = crossTab;
        // The origin starts at the crosstab's own position; computeColumnPositions may later move
        // originX to 0.
        originX = crossTab.getX();
        originY = crossTab.getY();
        // Order matters: computeColumnPositions reads summaryWidths and the cell sizes that
        // layoutCells sets.
        layoutCells();
        computeColumnPositions();
    }

    /**
     * This method calculates the cell size within the cross-tab
     */
    void layoutCells()
    {
        CrossTabOptions options = crossTab.getOptions();
        // The grid setting is saved and restored at the end, while wrapping and repeated row
        // labels are switched on and stay on.
        boolean showGrid = options.getShowGrid();
        options.setShowGrid( false );
        options.setWrapEnabled( true );
        options.setRepeatRowLabels( true );

        // Headers lose their shadows and borders before the cell sizes are calculated.
        resetHeaderFormatting( crossTab.getColumns() );
        resetHeaderFormatting( crossTab.getRows() );

        // calculate the cell size within the cross-tab
        ColumnQueryFactory.calculateCellSizes(crossTab);

        // store the largest width of each summary field
        CrossTabBody b = crossTab.getBody();
        int summaryFieldsCount = b.getSummaryFieldsCount();
        boolean summaryHorizontal = options.getSummaryHorizontal();
        // With horizontal summaries each summary field gets its own slot; otherwise all fields
        // share slot 0. E.g. two fields of widths 800 and 1200 give {800,1200} horizontally and
        // {1200} vertically.
        summaryWidths = summaryHorizontal ? new int[summaryFieldsCount] : new int[1];
        int count = b.getCellCount();
        for( int i = 0; i < count; i++ )
        {
            CrossTabBodyCell c = b.getCell( i );
            for( int j = 0; j < summaryFieldsCount; j++ )
            {
                FieldElement f = c.getFieldElement( j );
                clearElementFormatting( f );
                int idx = summaryHorizontal ? j : 0;
                summaryWidths[idx] = Math.max( summaryWidths[idx], f.getWidth() );
            }
        }
        // Second pass, run once every maximum is known: each field is widened to its slot's width
        // so all cells line up.
        count = b.getCellCount();
        for( int i = 0; i < count; i++ )
        {
            CrossTabBodyCell c = b.getCell( i );
            for( int j = 0; j < summaryFieldsCount; j++ )
            {
                int idx = summaryHorizontal ? j : 0;
                c.getFieldElement( j ).setWidth( summaryWidths[idx] );
            }
        }
        // Sizes are recomputed after widening, and the resulting crosstab width and height become
        // the layout size.
        ColumnQueryFactory.recalculateSize(crossTab, false);

        options.setShowGrid( showGrid );

        layoutWidth = crossTab.getWidth();
        layoutHeight = crossTab.getHeight();
    }

    /**
     * This method calculates the start position of each column.
     */
    private void computeColumnPositions()
    {
        int fs = 0;
        for( int i = 0; i < summaryWidths.length; i++ )
        {
            fs += summaryWidths[i];
        }
        // Without any summary width no columns can be placed. Returning here also avoids the
        // division by groupWidth below, and layoutWidth keeps the value from layoutCells.
        if( fs == 0 )
        {
            return;
        }
        // pw is the parent's width. Positions go into a set, so an x value shared by several edges
        // is kept once.
        int pw = getParent().getX2() - getParent().getX1();
        Set<Integer> pos = new HashSet<>();
        CrossTabHeaderList rl = crossTab.getRows();
        int size = rl.size();
        int margin_x = crossTab.getOptions().getCellMarginsX();
        int suppressed_width = 0;

        originX = crossTab.getX();
        int ls = 0;
        int indention = 0;
        for( int i = 0; i < size; i++ )
        {
            CrossTabHeader header = rl.get(i);
            try
            {
                // Suppress formulas with a non-zero evaluate time are removed from the header,
                // which changes the report, so the suppress checks below do not see them.
                FormulaField ff = header.getSuppressTotalFormula();
                if( ff != null && ff.getEvaluateTime() != 0 )
                {
                    header.setSuppressTotalFormula(null);
                }
                ff = header.getSuppressGroupLabelFormula();
                if( ff != null && ff.getEvaluateTime() != 0 )
                {
                    header.setSuppressGroupLabelFormula(null);
                }
            }
            catch (ReportException e1)
            {
                // A failure here is printed and the loop goes on with the next header.
                BaseUtils.printStackTrace(e1);
            }

            // With indented labels, ls becomes the widest label plus two margins plus its indent,
            // and the indent grows one step for each header whose total is not suppressed. E.g.
            // margin 40, indent 200, labels 1000 and 900: max(80+1000+0, 80+900+200) = 1180.
            if( rl.getIndentLabel() )
            {
                if( !CrossTabRenderUtils.isSuppressTotal(header) )
                {
                    int ind = indention++ * rl.getIndentLabelSize();
                    Element e = header.getFieldElement();
                    if( e == null )
                    {
                        e = header.getText();
                    }
                    ls = Math.max( ls, 2 * margin_x + e.getWidth() + ind );
                }
            }
            else
            {
                // Headers whose total and group label are both suppressed take no column, and
                // their widths are summed so that later header edges shift left by that amount.
                if( CrossTabRenderUtils.isSuppressTotal(header) && CrossTabRenderUtils.isSuppressGroupLabel(header) )
                {
                    suppressed_width += header.getWidth();
                }
                else
                {
                    pos.add( header.getX() - suppressed_width - originX );
                }
            }
        }
        if( !rl.getIndentLabel() )
        {
            // ls is the right edge of the first row header, taken relative to the crosstab and
            // less the suppressed widths, so at least one row header is needed.
            CrossTabHeader h = rl.get( 0 );
            ls = h.getX() + h.getWidth() - suppressed_width - originX;
        }

        // width of one summary column group, including its cell margins
        int groupWidth = 0;
        for( int i = 0; i < summaryWidths.length; i++ )
        {
            if( summaryWidths[i] > 0 )
            {
                // The first slot adds the left margin and the last slot adds the right margin, so
                // a single slot gets both, and zero-width slots add nothing. E.g. {800,1200} with
                // margin 40 gives 840 + 1240 = 2080.
                groupWidth += summaryWidths[i] + (i == 0 ? margin_x : 0) + (i == summaryWidths.length - 1 ? margin_x : 0);
            }
        }
        // If not even one group fits after the labels at the current origin, the crosstab is moved
        // to the parent's left edge.
        if( originX + ls + groupWidth > pw )
        {
            originX = 0;
        }
        // number of summary column groups that fit on the page
        int maxColumns = ( pw - originX - ls ) / groupWidth;

        // The end of the labels is one boundary, and each group then adds a boundary after every
        // non-empty slot.
        pos.add( ls );
        for( int c = 0; c < maxColumns; c++ )
        {
            for( int i = 0; i < summaryWidths.length; i++ )
            {
                if( summaryWidths[i] > 0 )
                {
                    ls += summaryWidths[i] + (i == 0 ? margin_x : 0) + (i == summaryWidths.length - 1 ? margin_x : 0);
                    pos.add( ls );
                }
            }
        }
        // layoutWidth becomes the end of the last fitted group, replacing the crosstab width taken
        // in layoutCells.
        layoutWidth = ls;

        int[] cp = IntCollections.toIntArray( pos );
        // log column positions
        if( BaseUtils.isDebug() )
        {
            // cp is sorted only here, so outside debug mode the children are added in set order.
            Arrays.sort( cp );
            int[] cw = new int[cp.length - 1];
            for( int i = 0; i < cw.length; i++ )
            {
                cw[i] = cp[i + 1] - cp[i];
            }
            BaseUtils.debug( "**************************************************************************" );
            BaseUtils.debug( "Crosstab [X:Y]: [" + originX + ":" + originY + "]" );
            BaseUtils.debug( "Crosstab column positions from Prerenderer: " + Arrays.toString( cp ) );
            BaseUtils.debug( "Crosstab column widths from Prerenderer: " + Arrays.toString( cw ) );
            BaseUtils.debug( "**************************************************************************" );
        }
        for( int i = 0; i < cp.length; i++ )
        {
            // Each boundary becomes a zero-width shape at that x, relative to this shape, spanning
            // the full layout height.
            addChild( new RectangleShape( this, cp[i], 0, cp[i], layoutHeight, false, false ) );
        }
    }

    /**
     * Reset crosstab header formatting.
     *
     * @param headerList the list of headers
     */
    static void resetHeaderFormatting( CrossTabHeaderList headerList )
    {
        // A null list is ignored.
        if( headerList != null )
        {
            int count = headerList.size();
            for( int i = 0; i < count; i++ )
            {
                CrossTabHeader h = headerList.get( i );
                clearElementFormatting( h.getFieldElement() );
                clearElementFormatting( h.getText() );
            }
        }
    }

    /**
     * Remove the drop shadow and the border lines of the element.
     *
     * @param e the element to reset
     */
    static void clearElementFormatting( Element e )
    {
        // For the shadow and all four borders, both the static value and its formula are cleared.
        if( e != null )
        {
            e.setDropShadow( false );
            e.setDropShadowFormula( null );
            e.setTopLineStyle( 0 );
            e.setTopLineStyleFormula( null );
            e.setLeftLineStyle( 0 );
            e.setLeftLineStyleFormula( null );
            e.setBottomLineStyle( 0 );
            e.setBottomLineStyleFormula( null );
            e.setRightLineStyle( 0 );
            e.setRightLineStyleFormula( null );
        }
    }

    @Override
    public int getX1()
    {
        return originX;
    }

    @Override
    public int getY1()
    {
        return originY;
    }

    @Override
    public int getX2()
    {
        // The right and bottom edges are the origin plus the size computed in the constructor.
        return originX + layoutWidth;
    }

    @Override
    public int getY2()
    {
        return originY + layoutHeight;
    }
}
