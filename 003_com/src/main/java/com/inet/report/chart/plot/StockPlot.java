package com.inet.report.chart.plot;

import org.jfree.chart.labels.CategoryItemLabelGenerator;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.chart.ChartDrawer;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.axis.GroupAxis;
import com.inet.report.chart.dataset.DatasetUtils;
import com.inet.report.chart.dataset.LabelProvider;
import com.inet.report.chart.dataset.StockDataset;

import java.io.PrintWriter;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Concrete implementation of a "stock plot" <code>Plot</code>.
 */
public class StockPlot extends AbstractPlot {

    /** The default stock chart style. */
    public static final StockStyle DEFAULT_STYLE = StockStyle.STOCK_HIGH_LOW;

    /** This plots style. */
    private StockStyle style;

    /** The dataset. */
    private StockDataset dataset;

    /** The category axis. */
    private GroupAxis categoryAxis;

    /** The continuous number axis. */
    private ContinuousNumberAxis dataAxis;

    /**
     * The alignment of item labels.
     */
    private int itemLabelAlignment;

    /**
     * The position of item labels.
     */
    private int itemLabelPosition;


    /**
     * Construct a new stock plot based on the default style.
     */
    public StockPlot() {
        // A new plot starts with STOCK_HIGH_LOW, no dataset, fresh axes and the default item label
        // settings.
        this( DEFAULT_STYLE );
    }

    /**
     * Construct a new stock plot.
     *
     * @param style
     *            the style.
     */
    public StockPlot( StockStyle style ) {
        if( style == null ) {
            throw ChartUtils.nullArgumentException( "style" );
        }
        // The fields are set directly here, skipping the range checks in the setters; 0 and 10 are
        // values that readProperties also accepts.
        this.style = style;
        setCategoryAxis( new GroupAxis() );
        setDataAxis( new ContinuousNumberAxis() );
        this.itemLabelAlignment = 0;
        this.itemLabelPosition = 10;
    }

    /**
     * Return the dataset of the stock plot.
     *
     * @return The dataset.
     */
    public StockDataset getDataset() {
        return this.dataset;
    }

    /**
     * Set the dataset of the stock plot.
     *
     * @param dataset
     *            The dataset.
     */
    public void setDataset( StockDataset dataset ) {
        if( dataset == null ) {
            throw ChartUtils.nullArgumentException( "dataset" );
        }
        this.dataset = dataset;
        // References are refreshed only after the field is assigned, so the new dataset is the one
        // updated; null is rejected before the old dataset is replaced.
        this.dataset.updateReferences();
    }

    /**
     * Return the category axis.
     *
     * @return The category axis.
     */
    public GroupAxis getCategoryAxis() {
        return this.categoryAxis;
    }

    /**
     * Set the category axis.
     *
     * @param categoryAxis
     *            The category axis.
     */
    public void setCategoryAxis( GroupAxis categoryAxis ) {
        if( categoryAxis == null ) {
            throw ChartUtils.nullArgumentException( "categoryAxis" );
        }
        this.categoryAxis = categoryAxis;
    }

    /**
     * Return the data axis.
     *
     * @return The data axis.
     */
    public ContinuousNumberAxis getDataAxis() {
        return this.dataAxis;
    }

    /**
     * Set the data axis.
     *
     * @param dataAxis
     *            The data axis.
     */
    public void setDataAxis( ContinuousNumberAxis dataAxis ) {
        if( dataAxis == null ) {
            throw ChartUtils.nullArgumentException( "dataAxis" );
        }
        this.dataAxis = dataAxis;
    }

    /**
     * Return the style for the chart.
     *
     * @return The style for the chart.
     */
    @Override
    public ChartStyle getStyle() {
        return this.style;
    }

    /**
     * Set the style.
     *
     * @param style
     *            The style.
     */
    public void setStyle( StockStyle style ) {
        if( style == null ) {
            throw ChartUtils.nullArgumentException( "style" );
        }
        this.style = style;
    }

    /**
     * Returns the alignment of the labels on the items.
     *
     * @return The alignment.
     */
    public int getItemLabelAlignment() {
        return this.itemLabelAlignment;
    }

    /**
     * Sets the alignment of the labels.
     *
     * @param i
     *            The alignment.
     */
    public void setItemLabelAlignment( int i ) {
        ChartUtils.checkItemLabelAlignment( i );
        this.itemLabelAlignment = i;
    }

    /**
     * Returns the position of the labels on the items.
     *
     * @return The position.
     */
    public int getItemLabelPosition() {
        return this.itemLabelPosition;
    }

    /**
     * Sets the position of item labels.
     *
     * @param itemLabels
     *            The position.
     */
    public void setItemLabelPosition( int itemLabels ) {
        ChartUtils.checkItemLabelPosition( itemLabels );
        this.itemLabelPosition = itemLabels;
    }

    /**
     * Create the item label generator.
     *
     * @param locale
     *            the Locale.
     * @return The label generator.
     */
    CategoryItemLabelGenerator createCategoryItemLabelGenerator( Locale locale ) {
        return ChartUtils.createStockItemLabelGenerator( this, locale );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refreshAutoTitles( Chart2 chart ) {
        // Without a dataset nothing changes, so existing titles stay as they are.
        if( this.dataset != null ) {
            LabelProvider labelProvider = dataset.getLabelProvider();

            // The header title comes from the label provider's label 0.
            ChartDrawer.setAutoTitle( chart.getHeaderTitle(), labelProvider.getLabel( 0 ) );
        }
    }

    /**
     * Writes chart properties to a print writer
     *
     * @param writer
     *            is the writer
     * @param indent
     *            is the indent
     */
    @Override
    protected void writeProperties( PrintWriter writer, int indent ) {
        // Post-increment: super writes at the given indent, and the dataset and axes are written
        // one level deeper.
        super.writeProperties( writer, indent++ );

        AbstractPlot.writeDatasetAndAxes( writer, indent++, dataset, categoryAxis, dataAxis );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected StringBuffer buildProperties( int indent ) {
        // plot
        StringBuffer buffer = super.buildProperties( indent );

        // Item label alignment and position follow the base plot properties in the buffer.
        return AbstractPlot.appendItemLabelProperties( buffer, indent, getItemLabelAlignment(), getItemLabelPosition() );
    }

    /**
     * Reads chart properties.
     *
     * @param node
     *            is the charts node.
     * @param chart
     *            the chart, needed for database access
     */
    @Override
    public void readProperties( Element node, Chart2 chart ) {
        // Base properties are read first; the child elements below are then handled in document
        // order.
        super.readProperties( node, chart );

        NodeList children = node.getChildNodes();
        for( int i = 0; i < children.getLength(); i++ ) {
            if( !(children.item( i ) instanceof Element) ) {
                continue;
            }
            Element child = (Element)children.item( i );

            if( child.getNodeName().equals( "CategoryAxis" ) ) { //$NON-NLS-1$
                // The axes are updated in place, not replaced, so any reference already held to
                // them stays valid.
                categoryAxis.readProperties( child );
            } else if( child.getNodeName().equals( "DataAxis" ) ) { //$NON-NLS-1$
                dataAxis.readProperties( child );
            } else if( child.getNodeName().equals( "ItemLabelPosition" ) ) { //$NON-NLS-1$
                String str = child.getAttribute( "value" ); //$NON-NLS-1$
                // DOM returns an empty string for a missing attribute, so an element without
                // "value" is skipped. A non-numeric value throws NumberFormatException.
                if( str.length() > 0 ) {
                    int value = Integer.parseInt( str );
                    // Only 10 to 13 are taken; any other number is ignored silently, not passed to
                    // the setter's check.
                    if( value == 13
                        || value == 12
                        || value == 11
                        || value == 10 ) {
                        setItemLabelPosition( value );
                    }
                }
            } else if( child.getNodeName().equals( "ItemLabelAlignment" ) ) { //$NON-NLS-1$
                String str = child.getAttribute( "value" ); //$NON-NLS-1$
                if( str.length() > 0 ) {
                    int value = Integer.parseInt( str );
                    // Only 0, 1 and 2 are taken; other numbers leave the current alignment
                    // unchanged.
                    if( value == 0
                        || value == 2
                        || value == 1 ) {
                        setItemLabelAlignment( value );
                    }
                }
            } else if( child.getNodeName().equals( "Dataset" ) ) { //$NON-NLS-1$
                // The dataset read must be a StockDataset, or the cast throws ClassCastException.
                setDataset( (StockDataset)DatasetUtils.readDataset( child, chart ) );
            }
        }
    }
}
