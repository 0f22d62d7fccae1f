package com.inet.report.chart.plot;

import org.jfree.chart.labels.CategoryItemLabelGenerator;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.chart.ChartRenderer;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.axis.GroupAxis;
import com.inet.report.chart.dataset.DatasetUtilities;
import com.inet.report.chart.dataset.LabelProvider;
import com.inet.report.chart.dataset.StockDataset;

import java.io.PrintWriter;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stock plot with a group category axis and a continuous value axis. Its item label alignment and
 * position are stored like those of StandardPlot.
 */
public class StockPlot extends AbstractPlot
{
    /**
     * Default style of the plot if it isn't specified.
     */
    public static final StockStyle DEFAULT_STYLE = StockStyle.STOCK_HIGH_LOW;

    private StockStyle style;

    private StockDataset dataset;

    private GroupAxis categoryAxis;

    private ContinuousNumberAxis dataAxis;

    private int itemLabelAlignment;

    private int itemLabelPosition;

    /**
     * Creates new plot with default style.
     */
    public StockPlot()
    {
        this( DEFAULT_STYLE );
    }

    /**
     * Creates new plot with the given style.
     * 
     * @param style Style of the plot.
     */
    public StockPlot( StockStyle style )
    {
        if( style == null )
        {
            throw ChartUtils.createNullParameterException( "style" );
        }
        this.style = style;
        // Both axes are created here, so saving, reading and getReferencedObject can use them
        // without null checks.
        setCategoryAxis( new GroupAxis() );
        setDataAxis( new ContinuousNumberAxis() );
        // Alignment 0 is one of the three values (0, 1, 2) that readProperties accepts.
        itemLabelAlignment = 0;
        itemLabelPosition = StandardPlot.ITEM_LABEL_POSITION_OUTSIDE_OF_MAX;
    }

    @Override
    public StockDataset getDataset()
    {
        return dataset;
    }

    /**
     * Sets new dataset for the plot
     * 
     * @param dataset The new dataset.
     */
    public void setDataset( StockDataset dataset )
    {
        if( dataset == null )
        {
            throw ChartUtils.createNullParameterException( "dataset" );
        }
        this.dataset = dataset;
        // As in StandardPlot, the new dataset is assigned before updateReferences is called on it.
        this.dataset.updateReferences();
    }

    /**
     * Returns the category axis of the plot.
     * 
     * @return The category axis of the plot.
     */
    public GroupAxis getCategoryAxis()
    {
        return categoryAxis;
    }

    /**
     * Sets new category axis for the plot.
     * 
     * @param categoryAxis The new axis.
     */
    public void setCategoryAxis( GroupAxis categoryAxis )
    {
        if( categoryAxis == null )
        {
            throw ChartUtils.createNullParameterException( "categoryAxis" );
        }
        this.categoryAxis = categoryAxis;
    }

    /**
     * Returns the data axis of the plot.
     * 
     * @return The data axis of the plot.
     */
    public ContinuousNumberAxis getDataAxis()
    {
        return dataAxis;
    }

    /**
     * Sets new data axis for the plot.
     * 
     * @param dataAxis The new axis.
     */
    public void setDataAxis( ContinuousNumberAxis dataAxis )
    {
        if( dataAxis == null )
        {
            throw ChartUtils.createNullParameterException( "dataAxis" );
        }
        this.dataAxis = dataAxis;
    }

    @Override
    public ChartStyle getStyle()
    {
        return style;
    }

    /**
     * Sets new style for the plot
     * 
     * @param style The new style.
     */
    public void setStyle( StockStyle style )
    {
        if( style == null )
        {
            throw ChartUtils.createNullParameterException( "style" );
        }
        this.style = style;
    }

    /**
     * Returns the item label alignment.
     * 
     * @return an item label alignment.
     */
    public int getItemLabelAlignment()
    {
        return itemLabelAlignment;
    }

    /**
     * Sets a new item label alignment.
     * 
     * @param itemLabelAlignment already given alignment.
     */
    public void setItemLabelAlignment( int itemLabelAlignment )
    {
        ChartUtils.checkItemLabelAlignment(itemLabelAlignment);
        this.itemLabelAlignment = itemLabelAlignment;
    }

    /**
     * Returns the item label position.
     * 
     * @return an item label position.
     */
    public int getItemLabelPosition()
    {
        return itemLabelPosition;
    }

    /**
     * Sets a new item label position:
     * int itemLabelPosition = ITEM_LABEL_POSITION_OUTSIDE_OF_MAX;
     * int itemLabelPosition = ITEM_LABEL_POSITION_INSIDE_OF_MAX;
     * int itemLabelPosition = ITEM_LABEL_POSITION_CENTER;
     * int itemLabelPosition = ITEM_LABEL_POSITION_BASE;
     * 
     * @param itemLabelPosition already given position.
     */
    public void setItemLabelPosition( int itemLabelPosition )
    {
        ChartUtils.checkItemLabelposition(itemLabelPosition);
        this.itemLabelPosition = itemLabelPosition;
    }

    /**
     * Package-visible. The label generator depends only on this plot's settings and the given
     * locale.
     */
    CategoryItemLabelGenerator getItemLabelGenerator( Locale locale )
    {
        return ChartUtils.getDefaultItemLabelGenerator( this, locale );
    }

    /**
     * Refresh all auto generated titles of the chart.
     * 
     * @param chartData The chart.
     */
    @Override
    public void refreshAutoTitles( Chart2 chartData )
    {
        // Only the header title is derived here, from label 0. The axes of a stock plot get no
        // automatic titles.
        if( this.dataset != null )
        {
            LabelProvider labelProvider = this.dataset.getLabelProvider();
            String string = labelProvider.getLabel( 0 );
            ChartRenderer.setAutoTitle( chartData.getHeaderTitle(), string );
        }
    }

    @Override
    protected void saveSubProperties( PrintWriter pw, int indentLevel )
    {
        super.saveSubProperties( pw, indentLevel );
        // The dataset and axes are written one level deeper than the parent's properties. The
        // post-increment in the call below has no effect after the call.
        indentLevel += 1;
        AbstractPlot.saveSubProperties( pw, indentLevel++, this.dataset, this.categoryAxis, this.dataAxis );
    }

    @Override
    protected StringBuilder getSubProperties( int indentLevel )
    {
        StringBuilder sb = super.getSubProperties( indentLevel );
        // Alignment and position are written through the shared helper, unlike StandardPlot, which
        // writes the position token itself.
        return AbstractPlot.addSubProperties( sb, indentLevel, getItemLabelAlignment(), getItemLabelPosition() );
    }

    @Override
    public void readProperties( Element element, Chart2 chart )
    {
        super.readProperties( element, chart );
        NodeList subNodes = element.getChildNodes();
        for( int i = 0; i < subNodes.getLength(); i++ )
        {
            {
                if( subNodes.item( i ) instanceof Element )
                {
                    Element tempElement = (Element)subNodes.item( i );
                    if( tempElement.getNodeName().equals( "CategoryAxis" ) )
                    {
                        categoryAxis.readProperties( tempElement, chart );
                    }
                    else if( tempElement.getNodeName().equals( "DataAxis" ) )
                    {
                        dataAxis.readProperties( tempElement, chart );
                    }
                    else if( tempElement.getNodeName().equals( StandardPlot.TOKEN_ITEM_LABEL_POSITION ) )
                    {
                        String value = tempElement.getAttribute( "value" );
                        if( value.length() > 0 )
                        {
                            // A value that is not an integer throws NumberFormatException.
                            // Integers other than 10 to 13 are ignored.
                            int iLPosition = Integer.parseInt( value );
                            if( iLPosition == StandardPlot.ITEM_LABEL_POSITION_BASE
                                || iLPosition == StandardPlot.ITEM_LABEL_POSITION_CENTER
                                || iLPosition == StandardPlot.ITEM_LABEL_POSITION_INSIDE_OF_MAX
                                || iLPosition == StandardPlot.ITEM_LABEL_POSITION_OUTSIDE_OF_MAX )
                            {
                                setItemLabelPosition( iLPosition );
                            }
                        }
                    }
                    else if( tempElement.getNodeName().equals( "ItemLabelAlignment" ) )
                    {
                        String value = tempElement.getAttribute( "value" );
                        if( value.length() > 0 )
                        {
                            // Only alignments 0, 1 and 2 are taken. Anything else keeps the
                            // current alignment.
                            int iLAlignment = Integer.parseInt( value );
                            if( iLAlignment == 0
                                || iLAlignment == 2
                                || iLAlignment == 1 )
                            {
                                setItemLabelAlignment( iLAlignment );
                            }
                        }
                    }
                    else if( tempElement.getNodeName().equals( "Dataset" ) )
                    {
                        // The cast fails if the stored dataset is not a StockDataset.
                        setDataset( (StockDataset)DatasetUtilities.readDataset( tempElement, chart ) );
                    }
                }
            }
        }
    }

    @Override
    public List getReferencedObject()
    {
        List list = super.getReferencedObject();
        // The category axis references come first, then the data axis references.
        list.addAll( this.categoryAxis.getReferencedObjects() );
        list.addAll( this.dataAxis.getReferencedObjects() );
        return list;
    }
}
