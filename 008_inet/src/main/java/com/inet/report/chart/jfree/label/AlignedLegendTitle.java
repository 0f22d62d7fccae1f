/*
 * Builds and lays out a legend whose entries can carry several labels side by side, then pads
 * nested containers so the entries line up. createLegendItemBlock nests one
 * LegendItemBlockContainer per label of a MultiLabelLegendItem. Each label after the first sits at
 * the right edge of its level, and the whole entry is wrapped in a centring container. arrange
 * lays the items out once and uses findLegendItemContainer to reach the containers two levels and
 * then one level deep in every item. At each level it widens the right padding so every container
 * matches the widest one of that level plus 10, and it lays the items out again after each pass.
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
     * @param title the original legend title to copy properties.
     */
    public AlignedLegendTitle( LegendTitle title )
    {
        // Only the first legend item source of the given title is adopted and any later sources
        // are dropped; a title with no sources fails on this array access.
        super( title.getSources()[0] );

        // Only the margin, frame, background paint and position are copied, so item font, item
        // paint and the other settings keep whatever the LegendTitle constructor sets.
        super.setMargin( title.getMargin() );
        super.setFrame( title.getFrame() );
        super.setBackgroundPaint( title.getBackgroundPaint() );
        super.setPosition( title.getPosition() );
    }

    protected Block createLegendItemBlock( LegendItem item )
    {
        // The graphic takes the item's shape, fill, line and outline settings; only its padding,
        // anchor and location come from this title.
        LegendGraphic g = new LegendGraphic( item.getShape(), item.getFillPaint() );
        g.setShapeFilled( item.isShapeFilled() );
        g.setLine( item.getLine() );
        g.setLineStroke( item.getLineStroke() );
        g.setLinePaint( item.getLinePaint() );
        g.setLineVisible( item.isLineVisible() );
        g.setShapeVisible( item.isShapeVisible() );
        g.setShapeOutlineVisible( item.isShapeOutlineVisible() );
        g.setOutlinePaint( item.getOutlinePaint() );
        g.setOutlineStroke( item.getOutlineStroke() );
        g.setPadding( getLegendItemGraphicPadding() );

        LegendItemBlockContainer result = new LegendItemBlockContainer( new BorderArrangement(),
                                                                        item.getDataset(), item.getSeriesKey() );
        g.setShapeAnchor( getLegendItemGraphicAnchor() );
        g.setShapeLocation( getLegendItemGraphicLocation() );
        result.add( g, getLegendItemGraphicEdge() );

        LabelBlock labelBlock;
        String label;
        if( item instanceof MultiLabelLegendItem )
        {
            List labels = ( (MultiLabelLegendItem)item ).getLabels();
            LegendItemBlockContainer parent = result;
            // An empty label list leaves the item holding only its graphic.
            if( !labels.isEmpty() )
            {
                // Labels are walked from last to first. With labels A, B, C, C goes to the RIGHT
                // of the outer container and a new container X in its centre holds B on its RIGHT.
                // A container Y in the centre of X holds A, so Y is at depth 2 and X at depth 1.
                for( int i = labels.size() - 1; i >= 0; i-- )
                {
                    LegendItemBlockContainer legendItemBlock = null;

                    // The last label reuses the outer container, so a single label lands in the
                    // centre of that container with no nesting.
                    if( i == labels.size() - 1 )
                    {
                        legendItemBlock = parent;
                    }
                    else
                    {
                        legendItemBlock = new LegendItemBlockContainer( new BorderArrangement(), item.getDataset(),
                                                                        item.getSeriesKey() );
                        // Added without an edge, so under BorderArrangement the new container
                        // takes the centre of its parent.
                        parent.add( legendItemBlock );
                    }

                    label = (String)labels.get( i );
                    labelBlock = new LabelBlock( label, getItemFont(), getItemPaint() );
                    labelBlock.setPadding( getItemLabelPadding() );
                    // The first label fills the centre of the innermost container. Every later
                    // label goes to the RIGHT, and its container becomes the parent of the next,
                    // more inner one.
                    if( i == 0 )
                    {
                        legendItemBlock.add( labelBlock );
                    }
                    else
                    {
                        legendItemBlock.add( labelBlock, RectangleEdge.RIGHT );
                        parent = legendItemBlock;
                    }
                }
            }
        }
        else
        {
            labelBlock = new LabelBlock( item.getLabel(), getItemFont(), getItemPaint() );
            labelBlock.setPadding( getItemLabelPadding() );
            result.add( labelBlock );
        }

        result.setToolTipText( item.getToolTipText() );
        result.setURLText( item.getURLText() );

        // Wrapping adds one level above the LegendItemBlockContainer, which is why arrange starts
        // findLegendItemContainer at depth 0 on these wrappers.
        BlockContainer baseContainer = new BlockContainer( new CenterArrangement() );
        baseContainer.add( result );
        return baseContainer;
    }

    public Size2D arrange( Graphics2D g2, RectangleConstraint constraint )
    {
        Size2D s = new Size2D();
        // fetchLegendItems rebuilds the item container through createLegendItemBlock; if no items
        // result, the zero size is returned.
        fetchLegendItems();

        if( getItemContainer().isEmpty() )
        {
            return s;
        }

        BlockContainer container = getItemContainer();
        RectangleConstraint cc;

        // A non-zero maximum width switches to toMaxConstraint with the title position; otherwise
        // the constraint is reduced by margin, border and padding.
        if( getMaxWidth() != 0.0 )
        {
            cc = toMaxConstraint( constraint, getPosition(), getMaxWidth() );
        }
        else
        {
            cc = toContentConstraint( constraint );
        }

        // This first layout only sets the bounds that the alignment passes measure, and its size
        // is overwritten later.
        Size2D contentSize = container.arrange( g2, cc );
        s.height = calculateTotalHeight( contentSize.getHeight() );
        s.width = calculateTotalWidth( contentSize.getWidth() );

        BlockContainer itemsContainer = getItemContainer();

        /*
         * align labels
         */
        double maxLabelWidth = 0.0;

        List blocks = itemsContainer.getBlocks();
        BlockContainer blockContainer;
        for( int i = 0; i < blocks.size(); i++ )
        {
            blockContainer = (BlockContainer)blocks.get( i );
            // rowIndex 2 reaches the innermost container holding the first label; plain items and
            // items with fewer than three labels yield null and are skipped.
            LegendItemBlockContainer legendItemContainer = findLegendItemContainer( blockContainer, 2, 0 );
            if( legendItemContainer != null && maxLabelWidth < legendItemContainer.getBounds().getWidth() )
            {
                maxLabelWidth = legendItemContainer.getBounds().getWidth();
            }
        }
        for( int i = 0; i < blocks.size(); i++ )
        {
            blockContainer = (BlockContainer)blocks.get( i );
            LegendItemBlockContainer legendItemContainer = findLegendItemContainer( blockContainer, 2, 0 );
            if( legendItemContainer != null )
            {
                Rectangle2D bounds = legendItemContainer.getBounds();
                RectangleInsets padding = legendItemContainer.getPadding();
                double right = padding.getRight();
                // Right padding grows by the gap to the widest container plus 10. For example,
                // with widths 40 and 55 the narrower container gains 25 and the wider one gains
                // 10.
                right = maxLabelWidth + right - bounds.getWidth() + 10;
                RectangleInsets newPadding = new RectangleInsets( padding.getUnitType(), padding.getTop(),
                                                                  padding.getLeft(), padding.getBottom(), right );
                legendItemContainer.setPadding( newPadding );
            }
        }

        // Re-layout is needed so the depth-1 containers, which enclose the padded depth-2 ones,
        // report their new widths before they are measured.
        container.arrange( g2, cc );

        /*
         * align items
         */
        double maxItemWidth = 0.0;
        for( int i = 0; i < blocks.size(); i++ )
        {
            blockContainer = (BlockContainer)blocks.get( i );
            // rowIndex 1 reaches the container holding the first two labels; plain items and items
            // with a single label yield null.
            LegendItemBlockContainer legendItemContainer = findLegendItemContainer( blockContainer, 1, 0 );
            if( legendItemContainer != null && maxItemWidth < legendItemContainer.getBounds().getWidth() )
            {
                maxItemWidth = legendItemContainer.getBounds().getWidth();
            }
        }
        for( int i = 0; i < blocks.size(); i++ )
        {
            blockContainer = (BlockContainer)blocks.get( i );
            LegendItemBlockContainer legendItemContainer = findLegendItemContainer( blockContainer, 1, 0 );
            if( legendItemContainer != null )
            {
                Rectangle2D bounds = legendItemContainer.getBounds();
                RectangleInsets padding = legendItemContainer.getPadding();
                double right = padding.getRight();
                right = maxItemWidth + right - bounds.getWidth() + 10;
                RectangleInsets newPadding = new RectangleInsets( padding.getUnitType(), padding.getTop(),
                                                                  padding.getLeft(), padding.getBottom(), right );
                legendItemContainer.setPadding( newPadding );
            }
        }

        // The final layout has both paddings applied, and its size plus this title's margin,
        // border and padding is what the title reports.
        contentSize = container.arrange( g2, cc );

        s.height = calculateTotalHeight( contentSize.getHeight() );
        s.width = calculateTotalWidth( contentSize.getWidth() );

        return s;
    }

    /**
     * @param blockContainer {@link BlockContainer} where look
     * @param rowIndex the position of the searched {@link LegendItemBlockContainer} in the block container.
     * @param depth the current depth
     * @return the search result
     */
    private LegendItemBlockContainer findLegendItemContainer( BlockContainer blockContainer, int rowIndex, int depth )
    {
        if( blockContainer == null )
        {
            throw new IllegalArgumentException( "Null 'blockContainer' argument." );
        }

        List panels = blockContainer.getBlocks();
        // Only the first LegendItemBlockContainer among the blocks is followed, so graphics and
        // labels are skipped and later siblings are never tried.
        for( Block block : (List<Block>)panels )
        {
            if( block instanceof LegendItemBlockContainer )
            {
                // Each step down adds one to depth. From a wrapper with rowIndex 2, the outer item
                // container is depth 0, its nested container is depth 1, and the container inside
                // that is returned at depth 2.
                if( rowIndex <= depth )
                {
                    return (LegendItemBlockContainer)block;
                }
                return findLegendItemContainer( (LegendItemBlockContainer)block, rowIndex, depth + 1 );
            }
        }
        // Null is returned when the chain of nested containers ends before depth reaches rowIndex.
        return null;
    }
}
