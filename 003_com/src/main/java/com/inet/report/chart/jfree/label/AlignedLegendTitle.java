/*
 * Builds a chart legend whose items can show several text labels side by side, then widens those
 * labels so they line up as columns across all items. createLegendItemBlock wraps each item in a
 * chain of nested LegendItemBlockContainer blocks, one level deeper per extra label. arrange later
 * walks that chain by depth through findItemContainer. arrange lays out the item container and
 * reads the bounds that layout assigned. It then enlarges right padding to match the widest entry
 * at one depth and lays out again, first for depth two, then for depth one.
 */
package com.inet.report.chart.jfree.label;

import org.jfree.chart.LegendItem;
import org.jfree.chart.block.Block;
import org.jfree.chart.block.BlockContainer;
import org.jfree.chart.block.BorderArrangement;
import org.jfree.chart.block.CenterArrangement;
import org.jfree.chart.block.LabelBlock;
import org.jfree.chart.block.RectangleConstraint;
import org.jfree.chart.title.LegendGraphic;
import org.jfree.chart.title.LegendItemBlockContainer;
import org.jfree.chart.title.LegendTitle;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.Size2D;

public class AlignedLegendTitle extends LegendTitle
{
    /**
     * Creates a legend that takes over the source, margin, frame, background paint and position of the given legend.
     *
     * @param reportDefinition the legend to copy the settings from
     */
    public AlignedLegendTitle( LegendTitle reportDefinition )
    {
        // Needs a legend with at least one source, and only the first source is carried over;
        // settings not copied below, such as item font and paint, keep what the LegendTitle
        // constructor sets.
        super( reportDefinition.getSources()[0] );
        super.setMargin( reportDefinition.getMargin() );
        super.setFrame( reportDefinition.getFrame() );
        super.setBackgroundPaint( reportDefinition.getBackgroundPaint() );
        super.setPosition( reportDefinition.getPosition() );
    }


    /**
     * Places the graphic on an outer container, then adds either one label or, for ConfirmDialog
     * items, a nested chain of labelled containers, and wraps everything in a centred container.
     */
    @Override
    protected Block createLegendItemBlock( LegendItem item )
    {
        // create a container to hold the legend item graphic, label and (optionally) a description
        LegendGraphic lg = new LegendGraphic( item.getShape(), item.getFillPaint() );
        lg.setShapeFilled( item.isShapeFilled() );
        lg.setLine( item.getLine() );
        lg.setLineStroke( item.getLineStroke() );
        lg.setLinePaint( item.getLinePaint() );
        lg.setLineVisible( item.isLineVisible() );
        lg.setShapeVisible( item.isShapeVisible() );
        lg.setShapeOutlineVisible( item.isShapeOutlineVisible() );
        lg.setOutlinePaint( item.getOutlinePaint() );
        lg.setOutlineStroke( item.getOutlineStroke() );
        lg.setPadding( getLegendItemGraphicPadding() );
        LegendItemBlockContainer lic = new LegendItemBlockContainer( new BorderArrangement(), item.getDataset(),
                item.getSeriesKey() );

        lg.setShapeAnchor( getLegendItemGraphicAnchor() );
        lg.setShapeLocation( getLegendItemGraphicLocation() );
        // The graphic takes the configured edge of the outer BorderArrangement, leaving the centre
        // and right for labels.
        lic.add( lg, getLegendItemGraphicEdge() );

        if( item instanceof ConfirmDialog )
        {
            final List<String> list = ( (ConfirmDialog)item ).getLabels();
            // dummyBlock tracks the innermost container built so far; each further label goes one
            // level deeper.
            BlockContainer dummyBlock = lic;
            // An empty list leaves the item with its graphic and no label.
            if( !list.isEmpty() )
            {
                // Labels run from last to first. With labels a, b, c: c goes on the right of the
                // outer container, a new container in its centre gets b on the right, and a third
                // container inside that gets a in its centre, so the row reads graphic, a, b, c.
                for( int j = list.size() - 1; j >= 0; j-- )
                {
                    BlockContainer tmp = null;
                    // The last label reuses the outer container, so a one-label list adds no
                    // nesting.
                    if( j == list.size() - 1 )
                    {
                        tmp = dummyBlock;
                    }
                    else
                    {
                        BlockContainer lic2 = new LegendItemBlockContainer( new BorderArrangement(), item.getDataset(),
                                item.getSeriesKey() );
                        // Added without an edge, the new container takes the centre of its
                        // parent's BorderArrangement.
                        dummyBlock.add( lic2 );
                        dummyBlock = lic2;
                        tmp = dummyBlock;
                    }

                    String text = list.get( j );
                    LabelBlock tmpLBlock = new LabelBlock( text, getItemFont(), getItemPaint() );
                    tmpLBlock.setPadding( getItemLabelPadding() );
                    //insert tmpLBlock, there is already made padding
                    if( j == 0 )
                    {
                        // The first label is innermost and fills the centre; every later label
                        // sits on the right of its own level.
                        tmp.add( tmpLBlock );
                    }
                    else
                    {
                        tmp.add( tmpLBlock, RectangleEdge.RIGHT );
                    }

                }
            }
        }
        else
        {
            // add the label using the item font and paint...
            LabelBlock itemLabelBlock = new LabelBlock( item.getLabel(), getItemFont(), getItemPaint() );
            itemLabelBlock.setPadding( getItemLabelPadding() );
            lic.add( itemLabelBlock );
        }

        lic.setToolTipText( item.getToolTipText() );
        lic.setURLText( item.getURLText() );
        // The item container holds this wrapper, so arrange casts each item block to
        // BlockContainer and starts its depth search here.
        BlockContainer result = new BlockContainer( new CenterArrangement() );
        result.add( lic );

        return result;
    }

    /**
     * Returns a zero size when there are no items; otherwise runs the layout three times, because
     * each padding pass reads bounds set by the layout before it.
     */
    @Override
    public Size2D arrange( Graphics2D g2, RectangleConstraint constraint )
    {
        Size2D size = new Size2D();
        fetchLegendItems();
        if( getItemContainer().isEmpty() )
        {
            return size;
        }
        BlockContainer chartSubtitleContainer = getItemContainer();
        RectangleConstraint cc = null;
        // A nonzero max width builds the constraint through toMaxConstraint with the legend
        // position; otherwise the content constraint is used.
        if( getMaxWidth() != 0 )
        {
            cc = toMaxConstraint( constraint, getPosition(), getMaxWidth() );
        }
        else
        {
            cc = toContentConstraint( constraint );
        }

        // This first layout gives every nested container its bounds; the size computed from it is
        // replaced after the padding passes.
        Size2D contentSize = chartSubtitleContainer.arrange( g2, cc );
        size.height = calculateTotalHeight( contentSize.height );
        size.width = calculateTotalWidth( contentSize.width );

        BlockContainer gridCont = getItemContainer();
        List<Block> list = gridCont.getBlocks();
        LegendItemBlockContainer container = null;
        double maxColumn2 = 0;
        for( int i = 0; i < list.size(); i++ )
        {
            BlockContainer bc = (BlockContainer)list.get( i );
            // Depth two is the innermost container of an item with three or more labels; items
            // with fewer labels give null and are skipped.
            container = findItemContainer( bc, 2, 0 );

            if( container == null )
                continue;
            if( maxColumn2 < container.getBounds().getWidth() )
            {
                maxColumn2 = container.getBounds().getWidth();
            }
        }
        for( int i = 0; i < list.size(); i++ )
        {
            BlockContainer bc = (BlockContainer)list.get( i );
            container = findItemContainer( bc, 2, 0 );

            if( container == null )
                continue;
            Rectangle2D bounds = container.getBounds();
            RectangleInsets inset = container.getPadding();
            // Sets the right padding so the container becomes maxColumn2 + 10 wide. Example: width
            // 40, right padding 2, maxColumn2 55 gives extraspace 17 and padding 27, so the width
            // becomes 40 - 2 + 27 = 65.
            double extraspace = maxColumn2 + inset.getRight() - bounds.getWidth();
            container.setPadding( new RectangleInsets( inset.getUnitType(), inset.getTop(),
                    inset.getLeft(), inset.getBottom(), extraspace + 10 ) );
        }

        // Lays out again so the depth-one containers, which enclose the padded depth-two ones,
        // report their grown widths.
        chartSubtitleContainer.arrange( g2, cc );
        double maxColumn1 = 0;
        for( int i = 0; i < list.size(); i++ )
        {
            BlockContainer bc = (BlockContainer)list.get( i );
            // Depth one holds the depth-two container, or for two labels the first label, plus the
            // next label on its right.
            container = findItemContainer( bc, 1, 0 );

            if( container == null )
            {

                continue;
            }
            if( maxColumn1 < container.getBounds().getWidth() )
            {
                maxColumn1 = container.getBounds().getWidth();
            }

        }
        for( int i = 0; i < list.size(); i++ )
        {
            BlockContainer bc = (BlockContainer)list.get( i );
            container = findItemContainer( bc, 1, 0 );

            if( container == null )
                continue;
            Rectangle2D bounds = container.getBounds();
            RectangleInsets inset = container.getPadding();
            // Same rule as at depth two: every depth-one container ends up maxColumn1 + 10 wide.
            double extraspace = maxColumn1 + inset.getRight() - bounds.getWidth();
            container.setPadding( new RectangleInsets( inset.getUnitType(), inset.getTop(),
                    inset.getLeft(), inset.getBottom(), extraspace + 10 ) );
        }
        // Final layout with all padding applied; its content size gives the returned legend size.
        contentSize = chartSubtitleContainer.arrange( g2, cc );
        size.height = calculateTotalHeight( contentSize.height );
        size.width = calculateTotalWidth( contentSize.width );

        return size;
    }

    //------------------------------------------------------------------------------------------------------------------


    /**
     * Returns the first nested legend item container found at the given nesting depth, or null if there is none.
     */
    private LegendItemBlockContainer findItemContainer( BlockContainer blockContainer, int column, int row )
    {
        if( blockContainer == null )
        {
            throw new IllegalArgumentException( "Null 'blockContainer' argument." );
        }

        for( Block block : (List<Block>)blockContainer.getBlocks() )
        {
            // Only the first LegendItemBlockContainer child is followed; graphics and label blocks
            // are passed over.
            if( block instanceof LegendItemBlockContainer )
            {
                // row counts levels descended. With column 2, called on an item's wrapper, the
                // outer container is row 0, its nested container row 1, and the one inside that
                // row 2, which is returned.
                if( column <= row )
                    return (LegendItemBlockContainer)block;
                return findItemContainer( (LegendItemBlockContainer)block, column, row + 1 );
            }
        }
        // No nested legend container at this level, so the requested depth does not exist for this
        // item.
        return null;
    }
}
