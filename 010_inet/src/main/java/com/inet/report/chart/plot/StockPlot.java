/*
 * Holds the settings of a high-low or high-low-open-close plot: a style, a stock dataset, a group
 * category axis, a continuous number data axis, and an item label alignment and position. The
 * constructors check the style and install new axes, so both axis fields are non-null from
 * construction on, and the style, dataset and axis setters reject null. buildProperties and
 * saveExtraProperties write these settings out, and readProperties reads them back from child XML
 * elements. When reading, it updates the existing axes in place and replaces the dataset.
 * refreshAutoTitles sets only the chart header title, taken from dataset label 0.
 */
package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import com.inet.report.Chart2;
import com.inet.report.ChartHelper;
import com.inet.report.chart.JFreeChartBuilder;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.axis.GroupAxis;
import com.inet.report.chart.dataset.DatasetHelper;
import com.inet.report.chart.dataset.LabelProvider;
import com.inet.report.chart.dataset.StockDataset;

import java.io.PrintWriter;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stock plot is used to represent high-low and high-low-open-close charts.
 *
 */
@PublicApi
public class StockPlot extends AbstractPlot
{

    /**
     * Default style for this plot.
     */
    public static final StockStyle DEFAULT_STYLE = StockStyle.STOCK_HIGH_LOW;

    /**
     * Never null, because both the constructor and setStyle throw on null.
     */
    private StockStyle style;

    /**
     * Null until setDataset is called or readProperties meets a Dataset element, so
     * refreshAutoTitles checks for null first.
     */
    private StockDataset dataset;

    /**
     * Set in the constructor and never null afterwards, which lets readProperties and
     * getReferencedObject dereference it without a check.
     */
    private GroupAxis categoryAxis;

    private ContinuousNumberAxis dataAxis;

    /**
     * Starts at 0. When read from stored properties, only 0, 1 or 2 are accepted.
     */
    private int itemLabelAlignment;

    /**
     * Holds one of the StandardPlot position constants (10 to 13) and starts at the outside-of-max
     * position.
     */
    private int itemLabelPosition;


    /**
     * Default constructor, creates stock plot with default style.
     */
    public StockPlot()
    {
        // Delegates so that the no-argument plot gets the same axis setup, with the high-low
        // style.
        this( DEFAULT_STYLE );
    }

    /**
     * Constructor for StockPlot class.
     */
    public StockPlot( StockStyle style )
    {
        if( style == null )
        {
            throw ChartHelper.nullParameterError( "style" );
        }
        this.style = style;
        // Goes through the setters, and the new axes are never null, so their checks always pass
        // here.
        setCategoryAxis( new GroupAxis() );
        setDataAxis( new ContinuousNumberAxis() );
        itemLabelAlignment = 0;
        itemLabelPosition = StandardPlot.ITEM_LABEL_POSITION_OUTSIDE_OF_MAX;
    }

    /**
     * Returns dataset associated with the plot.
     */
    @Override
    public StockDataset getDataset()
    {
        return dataset;
    }

    /**
     * Sets dataset for the plot.
     */
    public void setDataset( StockDataset dataset )
    {
        if( dataset == null )
        {
            throw ChartHelper.nullParameterError( "dataset" );
        }
        this.dataset = dataset;
        // Every dataset assigned here gets updateReferences, including datasets loaded by
        // readProperties.
        this.dataset.updateReferences();
    }

    /**
     * Returns category axis.
     */
    public GroupAxis getCategoryAxis()
    {
        return categoryAxis;
    }

    /**
     * Sets category axis.
     */
    public void setCategoryAxis( GroupAxis categoryAxis )
    {
        if( categoryAxis == null )
        {
            throw ChartHelper.nullParameterError( "categoryAxis" );
        }
        this.categoryAxis = categoryAxis;
    }

    /**
     * Returns data axis.
     */
    public ContinuousNumberAxis getDataAxis()
    {
        return dataAxis;
    }

    /**
     * Sets data axis.
     */
    public void setDataAxis( ContinuousNumberAxis dataAxis )
    {
        if( dataAxis == null )
        {
            throw ChartHelper.nullParameterError( "dataAxis" );
        }
        this.dataAxis = dataAxis;
    }

    /**
     * Returns style of the plot.
     */
    @Override
    public ChartStyle getStyle()
    {
        return style;
    }

    /**
     * Sets style for the plot.
     */
    public void setStyle( StockStyle style )
    {
        if( style == null )
        {
            throw ChartHelper.nullParameterError( "style" );
        }
        this.style = style;
    }

    /**
     * Returns alignment for item labels.
     */
    public int getItemLabelAlignment()
    {
        return itemLabelAlignment;
    }

    /**
     * Sets alignment for item labels.
     */
    public void setItemLabelAlignment( int itemLabelAlignment )
    {
        // The field is assigned only after ChartHelper.checkAlignment returns.
        ChartHelper.checkAlignment( itemLabelAlignment );
        this.itemLabelAlignment = itemLabelAlignment;
    }

    /**
     * Returns position of item labels in the plot.
     */
    public int getItemLabelPosition()
    {
        return itemLabelPosition;
    }

    /**
     * Sets position of item labels in the plot.
     */
    public void setItemLabelPosition( int itemLabelPosition )
    {
        ChartHelper.checkPosition( itemLabelPosition );
        this.itemLabelPosition = itemLabelPosition;
    }

    /**
     * Package-private. It passes this plot to ChartHelper, which builds the JFreeChart category
     * label generator for the given locale.
     */
    CategoryItemLabelGenerator createItemLabelGenerator( Locale locale )
    {
        return ChartHelper.createItemLabelGenerator( this, locale );
    }

    /**
     * Auto-generates the title of the chart from the labels of the dataset.
     * After calling this method the header title may be modified.
     */
    @Override
    public void refreshAutoTitles( Chart2 chart )
    {
        // With no dataset, all titles are left as they are. Unlike the XY plot, no axis titles are
        // set, only the header, from label index 0.
        if( dataset != null )
        {
            LabelProvider labelProvider = dataset.getLabelProvider();
            String title = labelProvider.getLabel( 0 );
            JFreeChartBuilder.setAutoTitle( chart.getHeaderTitle(), title );
        }
    }

    /**
     * @see com.inet.report.chart.plot.AbstractPlot#saveExtraProperties(java.io.PrintWriter, int)
     */
    @Override
    protected void saveExtraProperties( PrintWriter out, int level )
    {
        super.saveExtraProperties( out, level );
        // The level is raised before saveAxes is called, so the dataset and axes are written one
        // level deeper than the base properties. For example, a call with level 2 writes the super
        // part at 2, and saveAxes receives 3.
        level++;
        AbstractPlot.saveAxes( out, level++, dataset, categoryAxis, dataAxis );
    }

    /**
     * @see com.inet.report.chart.plot.AbstractPlot#buildProperties(int)
     */
    @Override
    protected StringBuilder buildProperties( int level )
    {
        StringBuilder properties = super.buildProperties( level );
        // The shared helper appends the alignment and position to the builder that the superclass
        // produced.
        return AbstractPlot.appendItemLabelProperties( properties, level, getItemLabelAlignment(), getItemLabelPosition() );
    }

    /**
     * @see com.inet.report.chart.plot.AbstractPlot#readProperties(org.w3c.dom.Element, com.inet.report.Chart2)
     */
    @Override
    public void readProperties( Element node, Chart2 chart )
    {
        // The superclass reads its own properties first. The loop then handles only this plot's
        // child elements.
        super.readProperties( node, chart );
        NodeList nodeList = node.getChildNodes();
        for( int i = 0; i < nodeList.getLength(); ++i )
        {
            // Child nodes that are not elements, such as whitespace text between tags, are
            // skipped.
            if( !(nodeList.item( i ) instanceof Element) )
            {
                continue;
            }
            Element child = (Element) nodeList.item( i );
            if( child.getNodeName().equals( "CategoryAxis" ) )
            {
                // The existing axis object is updated in place, so references to it held elsewhere
                // stay valid.
                categoryAxis.readProperties( child, chart );
            }
            else if( child.getNodeName().equals( "DataAxis" ) )
            {
                dataAxis.readProperties( child, chart );
            }
            else if( child.getNodeName().equals( "ItemLabelPosition" ) )
            {
                String value = child.getAttribute( "value" );
                // DOM getAttribute returns an empty string for a missing attribute, which keeps
                // the current position.
                if( value.length() > 0 )
                {
                    // A non-numeric value throws NumberFormatException. Numbers outside 10 to 13
                    // are ignored: "14" leaves the position unchanged, while "12" selects the
                    // center position.
                    int intValue = Integer.parseInt( value );
                    if( intValue == StandardPlot.ITEM_LABEL_POSITION_BASE || intValue == StandardPlot.ITEM_LABEL_POSITION_CENTER || intValue == StandardPlot.ITEM_LABEL_POSITION_INSIDE_OF_MAX || intValue == StandardPlot.ITEM_LABEL_POSITION_OUTSIDE_OF_MAX )
                    {
                        setItemLabelPosition( intValue );
                    }
                }
            }
            else if( child.getNodeName().equals( "ItemLabelAlignment" ) )
            {
                String value = child.getAttribute( "value" );
                if( value.length() > 0 )
                {
                    int intValue = Integer.parseInt( value );
                    // Only 0, 1 and 2 are applied. For example, "3" keeps the current alignment.
                    if( intValue == 0 || intValue == 2 || intValue == 1 )
                    {
                        setItemLabelAlignment( intValue );
                    }
                }
            }
            else if( child.getNodeName().equals( "Dataset" ) )
            {
                // The loaded dataset must be a StockDataset, or the cast throws
                // ClassCastException.
                setDataset( (StockDataset) DatasetHelper.loadDataset( child, chart ) );
            }
        }
    }

    /**
     * Adds the objects referenced by both axes, category axis first, to the list built by
     * AbstractPlot.
     */
    @Override
    public List getReferencedObject()
    {
        List result = super.getReferencedObject();
        result.addAll( categoryAxis.getReferencedObjects() );
        result.addAll( dataAxis.getReferencedObjects() );
        return result;
    }

}
