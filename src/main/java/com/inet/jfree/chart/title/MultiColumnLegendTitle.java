package com.inet.jfree.chart.title;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.LegendItemSource;
import org.jfree.chart.block.Arrangement;
import org.jfree.chart.block.Block;
import org.jfree.chart.block.BlockContainer;
import org.jfree.chart.block.LabelBlock;
import org.jfree.chart.block.RectangleConstraint;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.general.PieDataset;
import org.jfree.ui.Size2D;

import com.inet.jfree.chart.plot.InetPiePlot;
import com.inet.jfree.chart.plot.PieLegendGenerator;

/**
 * A legend that shows the entries of a pie as a table: the symbol with the label, then the amount
 * and the percentage in columns of their own, each column as wide as its widest cell. Sources
 * without a multi-column legend generator get the entries of a plain legend.
 */
public class MultiColumnLegendTitle extends LegendTitle {

    /**
     * Creates a legend with the sources and the look of another legend.
     *
     * @param legend the legend to take the sources and settings from
     */
    public MultiColumnLegendTitle(LegendTitle legend) {
        super(legend.getSources().length > 0 ? legend.getSources()[0] : null);
        setSources(legend.getSources());
        setPosition(legend.getPosition());
        setHorizontalAlignment(legend.getHorizontalAlignment());
        setVerticalAlignment(legend.getVerticalAlignment());
        setMargin(legend.getMargin());
        setFrame(legend.getFrame());
        setPadding(legend.getPadding());
        setBackgroundPaint(legend.getBackgroundPaint());
        setItemFont(legend.getItemFont());
        setItemPaint(legend.getItemPaint());
        setItemLabelPadding(legend.getItemLabelPadding());
        setLegendItemGraphicEdge(legend.getLegendItemGraphicEdge());
        setLegendItemGraphicAnchor(legend.getLegendItemGraphicAnchor());
        setLegendItemGraphicLocation(legend.getLegendItemGraphicLocation());
        setLegendItemGraphicPadding(legend.getLegendItemGraphicPadding());
        setSortOrder(legend.getSortOrder());
    }

    /**
     * Fills the item container: for a pie with a multi-column generator one table of its entries,
     * for other sources their plain entries.
     */
    @Override
    protected void fetchLegendItems() {
        super.fetchLegendItems();
        PieLegendGenerator generator = null;
        PieDataset dataset = null;
        LegendItemSource pie = null;
        for(LegendItemSource source : getSources()) {
            if(source instanceof InetPiePlot && ((InetPiePlot) source).getMultiColumnLegendLabelGenerator() != null) {
                generator = ((InetPiePlot) source).getMultiColumnLegendLabelGenerator();
                dataset = ((InetPiePlot) source).getDataset();
                pie = source;
                break;
            }
        }
        if(generator == null || dataset == null || generator.getColumnCount() < 2) {
            return;
        }
        int columns = generator.getColumnCount();
        BlockContainer table = new BlockContainer(new TableArrangement(columns));
        for(LegendItemSource source : getSources()) {
            LegendItemCollection items = source.getLegendItems();
            if(items == null) {
                continue;
            }
            for(int i = 0; i < items.getItemCount(); i++) {
                LegendItem item = items.get(i);
                String[] cells = source == pie && item.getSeriesKey() != null ? generator.generateColumns(dataset, item.getSeriesKey()) : null;
                if(cells == null) {
                    cells = new String[columns];
                    cells[0] = item.getLabel();
                }
                table.add(createLegendItemBlock(relabel(item, cells[0])));
                for(int c = 1; c < columns; c++) {
                    LabelBlock label = new LabelBlock(cells[c] == null ? "" : cells[c], getItemFont(), getItemPaint());
                    label.setPadding(getItemLabelPadding());
                    table.add(label);
                }
            }
        }
        BlockContainer container = getItemContainer();
        container.clear();
        container.add(table);
    }

    /**
     * Returns a copy of a legend item with another label.
     */
    private static LegendItem relabel(LegendItem item, String label) {
        LegendItem copy = new LegendItem(label, item.getDescription(), item.getToolTipText(), item.getURLText(), item.isShapeVisible(), item.getShape(),
                        item.isShapeFilled(), item.getFillPaint(), item.isShapeOutlineVisible(), item.getOutlinePaint(), item.getOutlineStroke(), item.isLineVisible(),
                        item.getLine(), item.getLineStroke(), item.getLinePaint());
        copy.setFillPaintTransformer(item.getFillPaintTransformer());
        copy.setLabelFont(item.getLabelFont());
        copy.setLabelPaint(item.getLabelPaint());
        copy.setDataset(item.getDataset());
        copy.setDatasetIndex(item.getDatasetIndex());
        copy.setSeriesKey(item.getSeriesKey());
        copy.setSeriesIndex(item.getSeriesIndex());
        return copy;
    }

    /**
     * Lays out blocks row by row in a fixed number of columns; each column is as wide as its
     * widest block and each row as high as its highest block.
     */
    private static class TableArrangement implements Arrangement {

        private final int columns;

        TableArrangement(int columns) {
            this.columns = columns;
        }

        @Override
        public void add(Block block, Object key) {
            // the position follows from the order of the blocks
        }

        @Override
        public Size2D arrange(BlockContainer container, Graphics2D g2, RectangleConstraint constraint) {
            List<?> blocks = container.getBlocks();
            int rows = (blocks.size() + columns - 1) / columns;
            double[] widths = new double[columns];
            double[] heights = new double[rows];
            List<Size2D> sizes = new ArrayList<Size2D>();
            for(int i = 0; i < blocks.size(); i++) {
                Size2D size = ((Block) blocks.get(i)).arrange(g2, RectangleConstraint.NONE);
                sizes.add(size);
                widths[i % columns] = Math.max(widths[i % columns], size.getWidth());
                heights[i / columns] = Math.max(heights[i / columns], size.getHeight());
            }
            double y = 0;
            for(int r = 0; r < rows; r++) {
                double x = 0;
                for(int c = 0; c < columns && r * columns + c < blocks.size(); c++) {
                    Block block = (Block) blocks.get(r * columns + c);
                    // the last column is aligned to the right, the others to the left
                    double width = sizes.get(r * columns + c).getWidth();
                    double left = c == columns - 1 && c > 0 ? x + widths[c] - width : x;
                    block.setBounds(new Rectangle2D.Double(left, y, c == 0 ? widths[c] : width, heights[r]));
                    x += widths[c];
                }
                y += heights[r];
            }
            double totalWidth = 0;
            for(double w : widths) {
                totalWidth += w;
            }
            return new Size2D(totalWidth, y);
        }

        @Override
        public void clear() {
            // no state besides the blocks of the container
        }
    }
}
