package com.inet.jfree.chart.renderer.category;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.Effect3D;
import org.jfree.chart.annotations.AbstractAnnotation;
import org.jfree.chart.annotations.CategoryAnnotation;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.AbstractCategoryItemRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.text.TextUtilities;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;

/**
 * Labels the total of each stack of a stacked bar renderer at the end of the stack: above the positive part of a
 * category when the total is positive, below the negative part otherwise. The text comes from a label generator
 * that gets a dataset with the totals as its only row; font and paint are the item label font and paint of the
 * renderer.
 */
public class StackedTotalsAnnotation extends AbstractAnnotation implements CategoryAnnotation {

    /**
     * Space between the end of the stack and the label.
     */
    private static final double GAP = 2;

    private final AbstractCategoryItemRenderer renderer;

    private final CategoryItemLabelGenerator generator;

    /**
     * Creates the totals labels of a renderer.
     * @param renderer the stacked renderer
     * @param generator the generator of the label texts
     */
    private StackedTotalsAnnotation( AbstractCategoryItemRenderer renderer, CategoryItemLabelGenerator generator ) {
        this.renderer = renderer;
        this.generator = generator;
    }

    /**
     * Shows the totals of the stacks of a renderer, which must be added to its plot already.
     * @param renderer the stacked renderer
     * @param generator the generator of the label texts
     */
    public static void setTotalsGenerator( AbstractCategoryItemRenderer renderer, CategoryItemLabelGenerator generator ) {
        CategoryPlot plot = renderer.getPlot();
        if( plot != null && generator != null ) {
            plot.addAnnotation( new StackedTotalsAnnotation( renderer, generator ) );
        }
    }

    @Override
    public void draw( Graphics2D g2, CategoryPlot plot, Rectangle2D dataArea, CategoryAxis domainAxis, ValueAxis rangeAxis ) {
        int index = plot.getIndexOf( renderer );
        CategoryDataset dataset = index < 0 ? null : plot.getDataset( index );
        if( dataset == null ) {
            return;
        }
        Rectangle2D area = dataArea;
        double dx = 0;
        double dy = 0;
        if( renderer instanceof Effect3D ) {
            // the bars of a 3D renderer stand in an area reduced by the depth, their top face is moved by it
            Effect3D effect = (Effect3D)renderer;
            area = new Rectangle2D.Double( dataArea.getX(), dataArea.getY() + effect.getYOffset(), dataArea.getWidth() - effect.getXOffset(),
                                           dataArea.getHeight() - effect.getYOffset() );
            dx = effect.getXOffset() / 2;
            dy = -effect.getYOffset() / 2;
        }
        DefaultCategoryDataset totals = new DefaultCategoryDataset();
        int columns = dataset.getColumnCount();
        double[] ends = new double[columns];
        boolean[] filled = new boolean[columns];
        for( int column = 0; column < columns; column++ ) {
            double positive = 0;
            double negative = 0;
            for( int row = 0; row < dataset.getRowCount(); row++ ) {
                Number value = dataset.getValue( row, column );
                if( value != null ) {
                    filled[column] = true;
                    if( value.doubleValue() > 0 ) {
                        positive += value.doubleValue();
                    } else {
                        negative += value.doubleValue();
                    }
                }
            }
            double total = positive + negative;
            ends[column] = total >= 0 ? positive : negative;
            totals.addValue( filled[column] ? Double.valueOf( total ) : null, "Total", dataset.getColumnKey( column ) );
        }
        g2.setFont( renderer.getBaseItemLabelFont() );
        g2.setPaint( renderer.getBaseItemLabelPaint() );
        RectangleEdge domainEdge = plot.getDomainAxisEdge();
        RectangleEdge rangeEdge = plot.getRangeAxisEdge();
        boolean vertical = plot.getOrientation() == PlotOrientation.VERTICAL;
        for( int column = 0; column < columns; column++ ) {
            if( !filled[column] ) {
                continue;
            }
            String label = generator.generateLabel( totals, 0, column );
            if( label == null || label.isEmpty() ) {
                continue;
            }
            double category = domainAxis.getCategoryMiddle( column, columns, area, domainEdge );
            double value = rangeAxis.valueToJava2D( ends[column], area, rangeEdge );
            boolean up = ( totals.getValue( 0, column ).doubleValue() >= 0 ) != rangeAxis.isInverted();
            if( vertical ) {
                TextUtilities.drawAlignedString( label, g2, (float)( category + dx ), (float)( value + dy + ( up ? -GAP : GAP ) ),
                                                 up ? TextAnchor.BOTTOM_CENTER : TextAnchor.TOP_CENTER );
            } else {
                TextUtilities.drawAlignedString( label, g2, (float)( value + dx + ( up ? GAP : -GAP ) ), (float)( category + dy ),
                                                 up ? TextAnchor.CENTER_LEFT : TextAnchor.CENTER_RIGHT );
            }
        }
    }
}
