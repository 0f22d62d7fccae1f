package com.inet.report.chart.plot;

import org.jfree.chart.labels.CategoryItemLabelGenerator;
import com.inet.report.Chart2;
import com.inet.report.ChartHelper;
import com.inet.report.chart.ChartBuilder;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.axis.GroupAxis;
import com.inet.report.chart.dataset.DatasetReader;
import com.inet.report.chart.dataset.LabelProvider;
import com.inet.report.chart.dataset.StockDataset;

import java.io.PrintWriter;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class holds the settings for a chart in a 'Stock' style.
 *
 */
public class StockPlot extends AbstractPlot {

    /**
     * The default display style.
     */
    public static final StockStyle DEFAULT_STYLE = StockStyle.STOCK_HIGH_LOW;

    private StockStyle style;
    private StockDataset dataset;
    private GroupAxis categoryAxis;
    private ContinuousNumberAxis dataAxis;
    private int itemLabelAlignment;
    private int itemLabelPosition;

    /**
     * Creates a Stock plot with default style.
     *
     * @see #DEFAULT_STYLE
     */
    public StockPlot() {
        this( StockPlot.DEFAULT_STYLE );
    }

    /**
     * Creates a Stock plot with a specific style.
     *
     * @param style
     *            The display style.
     * @throws NullPointerException
     *             if the parameter is null
     */
    public StockPlot( final StockStyle style ) {
        super();
        if( style == null ) {
            // A null style is rejected before any field is set, so a plot never exists without a
            // style.
            throw ChartHelper.nullParameterException( "style" );
        }
        this.style = style;
        // Both axes are created here, so the category and data axis getters never return null; the
        // dataset stays null until setDataset is called.
        setCategoryAxis( new GroupAxis() );
        setDataAxis( new ContinuousNumberAxis() );
        // default item label alignment and position codes
        itemLabelAlignment = 0;
        // The reader in readProperties accepts position codes 10 to 13, so this starting value is
        // one of the codes it also accepts.
        itemLabelPosition = 10;
    }

    /**
     * {@inheritDoc}
     *
     * @return & {@sameas Plot_getDataset}
     */
    public StockDataset getDataset() {
        return dataset;
    }

    /**
     * {@inheritDoc}
     *
     * @param dataset
     *            & {@sameas Plot_setDataset_dataset}
     */
    public void setDataset( final StockDataset dataset ) {
        if( dataset == null ) {
            throw ChartHelper.nullParameterException( "dataset" );
        }
        this.dataset = dataset;
        // The dataset is told to update its references each time it is attached, so a dataset read
        // from XML or moved from another plot is rebound here.
        this.dataset.updateReferences();
    }

    /**
     * Gets the axis.
     *
     * @return The axis.
     */
    public GroupAxis getCategoryAxis() {
        return categoryAxis;
    }

    /**
     * Sets the axis.
     *
     * @param axis
     *            The axis.
     * @throws NullPointerException
     *             if the parameter is null
     */
    public void setCategoryAxis( final GroupAxis axis ) {
        if( axis == null ) {
            throw ChartHelper.nullParameterException( "categoryAxis" );
        }
        this.categoryAxis = axis;
    }

    /**
     * Gets the data axis.
     *
     * @return The data axis.
     */
    public ContinuousNumberAxis getDataAxis() {
        return dataAxis;
    }

    /**
     * Sets the data axis.
     *
     * @param dataAxis
     *            The data axis.
     * @throws NullPointerException
     *             if the parameter is null
     */
    public void setDataAxis( final ContinuousNumberAxis dataAxis ) {
        if( dataAxis == null ) {
            throw ChartHelper.nullParameterException( "dataAxis" );
        }
        this.dataAxis = dataAxis;
    }

    /**
     * Gets the style for display the chart.
     *
     * @return The style for display the chart.
     */
    @Override
    public ChartStyle getStyle() {
        return style;
    }

    /**
     * Sets the style for display the chart.
     *
     * @param style
     *            The display style.
     * @throws NullPointerException
     *             if the parameter is null
     */
    public void setStyle( final StockStyle style ) {
        if( style == null ) {
            throw ChartHelper.nullParameterException( "style" );
        }
        this.style = style;
    }

    /**
     * {@inheritDoc}
     *
     * @return & {@sameas Plot_getItemLabelAlignment}
     */
    public int getItemLabelAlignment() {
        return itemLabelAlignment;
    }

    /**
     * {@inheritDoc}
     *
     * @param itemLabelAlignment
     *            & {@sameas Plot_setItemLabelAlignment_alignment}
     * @throws IllegalArgumentException if align parameter not correct value
     */
    public void setItemLabelAlignment( final int itemLabelAlignment ) {
        ChartHelper.checkAlignment( itemLabelAlignment );
        this.itemLabelAlignment = itemLabelAlignment;
    }

    /**
     * {@inheritDoc}
     *
     * @return & {@sameas Plot_getItemLabelPosition}
     */
    public int getItemLabelPosition() {
        return itemLabelPosition;
    }

    /**
     * {@inheritDoc}
     *
     * @param itemLabelPosition
     *            &{@sameas Plot_setItemLabelPosition_position}
     * @throws IllegalArgumentException if pos parameter not correct value
     */
    public void setItemLabelPosition( int itemLabelPosition ) {
        ChartHelper.checkPosition( itemLabelPosition );
        this.itemLabelPosition = itemLabelPosition;
    }

    /**
     * Returns a label generator for createing labels.
     *
     * @param locale
     *            Report locale
     * @return The label generator
     */
    CategoryItemLabelGenerator createLabelGenerator( Locale locale ) {
        // Label text is built by the shared helper from this plot's settings, so it follows the
        // current show and format options.
        return ChartHelper.createLabelGenerator( this, locale );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refreshAutoTitles( Chart2 chart ) {
        // Before a dataset is set there is nothing to name, so the header title is left as it is.
        if( dataset != null ) {
            LabelProvider lp = dataset.getLabelProvider();
            // The header title takes label 0 of the dataset's label provider.
            ChartBuilder.setTitleText( chart.getHeaderTitle(), lp.getLabel( 0 ) );
        }
    }

    /**
     * {@inheritDoc}
     *
     * @param writer {@sameas PrintWriter}
     * @param offset {@sameas PrintWriter}
     */
    @Override
    protected void saveProperties( PrintWriter writer, int offset ) {
        super.saveProperties( writer, offset );
        // Child elements are written one level deeper than the plot's own properties.
        offset++;
        // The dataset and both axes are written through the shared helper, so their element names
        // match what readProperties looks for.
        AbstractPlot.saveDatasetAndAxes( writer, offset++, dataset, categoryAxis, dataAxis );
    }

    /**
     * {@inheritDoc}
     *
     * @param offset {@sameas PrintWriter}
     */
    @Override
    protected StringBuffer createProperties( int offset ) {
        // The item label alignment and position are appended after the properties of the base
        // class.
        return AbstractPlot.appendItemLabelProperties( super.createProperties( offset ), offset, getItemLabelAlignment(), getItemLabelPosition() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readProperties( Element node, Chart2 chart ) {
        // The base class reads its own properties first; the loop below then handles only the
        // elements this plot owns.
        super.readProperties( node, chart );
        NodeList list = node.getChildNodes();
        for( int i = 0; i < list.getLength(); i++ ) {
            if( list.item( i ) instanceof Element ) {
                Element item = (Element)list.item( i );
                if( item.getNodeName().equals( "CategoryAxis" ) ) {
                    // The axis read here is the one created in the constructor, so its existing
                    // settings are updated rather than replaced.
                    categoryAxis.readProperties( item );
                } else if( item.getNodeName().equals( "DataAxis" ) ) {
                    dataAxis.readProperties( item );
                } else if( item.getNodeName().equals( "ItemLabelPosition" ) ) {
                    String value = item.getAttribute( "value" );
                    // An empty or missing value attribute leaves the current position unchanged; a
                    // value that is not a number makes Integer.parseInt throw
                    // NumberFormatException.
                    if( value.length() > 0 ) {
                        int valueInt = Integer.parseInt( value );
                        // only the supported position codes are accepted
                        if( valueInt == 13 
                            || valueInt == 12 
                            || valueInt == 11
                            || valueInt == 10 ) {
                            // Codes outside 10 to 13 are dropped silently rather than passed to
                            // the setter, which could throw IllegalArgumentException.
                            setItemLabelPosition( valueInt );
                        }
                    }
                } else if( item.getNodeName().equals( "ItemLabelAlignment" ) ) {
                    String value = item.getAttribute( "value" );
                    if( value.length() > 0 ) {
                        int valueInt = Integer.parseInt( value );
                        // only the supported alignment codes are accepted
                        if( valueInt == 0 
                            || valueInt == 2 
                            || valueInt == 1 ) {
                            // Codes other than 0, 1 and 2 are skipped, so an unknown alignment
                            // keeps the current value.
                            setItemLabelAlignment( valueInt );
                        }
                    }
                } else if( item.getNodeName().equals( "Dataset" ) ) {
                    // The cast assumes the reader built a StockDataset for this element; any other
                    // dataset type throws ClassCastException.
                    setDataset( (StockDataset)DatasetReader.readDataset( item, chart ) );
                }
            }
        }
    }
}
