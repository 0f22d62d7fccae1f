package com.inet.report.chart.plot;

import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.chart.ChartRenderer;
import com.inet.report.chart.XMLUtilities;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.DiscreteNumberAxis;
import com.inet.report.chart.dataset.DatasetUtilities;
import com.inet.report.chart.dataset.LabelProvider;
import com.inet.report.chart.dataset.StandardDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An abstract plot that has a category axis. The category axis is associated the 1st dimension of the dataset
 * and the x axes is value axis associated to the 2nd dimension of a dataset.
 */
public abstract class StandardPlot extends AbstractPlot
{

    /**
     * Element name under which the cumulative flag is written and read; both sides must use the
     * same string.
     */
    private final static String TOKEN_SHOW_CUMULATIVE = "ShowCumulativeValues";

    /**
     * Package-visible so StockPlot reads and writes the item label position under the same element
     * name.
     */
    final static String TOKEN_ITEM_LABEL_POSITION = "ItemLabelPosition";

    /**
     * @value {@value #ITEM_LABEL_POSITION_OUTSIDE_OF_MAX}
     */
    public static final int ITEM_LABEL_POSITION_OUTSIDE_OF_MAX = 10;

    /**
     * @value {@value #ITEM_LABEL_POSITION_INSIDE_OF_MAX}
     */
    public static final int ITEM_LABEL_POSITION_INSIDE_OF_MAX = 11;

    /**
     * @value {@value #ITEM_LABEL_POSITION_CENTER}
     */
    public static final int ITEM_LABEL_POSITION_CENTER = 12;

    /**
     * @value {@value #ITEM_LABEL_POSITION_BASE}
     */
    public static final int ITEM_LABEL_POSITION_BASE = 13;

    private StandardDataset dataset;

    private BaseAxis categoryAxis;

    private DiscreteNumberAxis dataAxis;

    private boolean showCumulativeValues;

    /**
     * This default is the value getSubProperties leaves out of the output, so it must stay in step
     * with that check.
     */
    private int itemLabelPosition = ITEM_LABEL_POSITION_OUTSIDE_OF_MAX;

    /**
     * Returns the dataset of the plot.
     * 
     * @return dataset of the plot.
     */
    @Override
    public StandardDataset getDataset()
    {
        return dataset;
    }

    /**
     * Sets a new dataset to the plot.
     * 
     * @param dataset new dataset.
     */
    public void setDataset(StandardDataset dataset)
    {
        if( dataset == null )
        {
            throw ChartUtils.createNullParameterException( "dataset" );
        }
        this.dataset = dataset;
        // The dataset is assigned before updateReferences runs, so a failing update leaves the new
        // dataset in place.
        this.dataset.updateReferences();
    }

    /**
     * Returns the category axis.
     * 
     * @return the category axis.
     */
    public BaseAxis getCategoryAxis()
    {
        return categoryAxis;
    }

    /**
     * Sets the new category axis.
     * 
     * @param categoryAxis new category axis.
     */
    public void setCategoryAxis(BaseAxis categoryAxis)
    {
        if( categoryAxis == null )
        {
            throw ChartUtils.createNullParameterException( "categoryAxis" );
        }
        this.categoryAxis = categoryAxis;
    }

    /**
     * Returns the data axis.
     * 
     * @return the data axis.
     */
    public DiscreteNumberAxis getDataAxis()
    {
        return dataAxis;
    }

    /**
     * Sets the new data axis.
     * 
     * @param dataAxis new data axis.
     */
    public void setDataAxis(DiscreteNumberAxis dataAxis)
    {
        if( dataAxis == null )
        {
            throw ChartUtils.createNullParameterException( "dataAxis" );
        }
        this.dataAxis = dataAxis;
    }

    /**
     * Returns true if need to show the cumulative values for the plot objects.
     * 
     * @return true if need to show the cumulative values for the plot objects. False otherwise.
     */
    public boolean isShowCumulativeValues()
    {
        return showCumulativeValues;
    }

    /**
     * Sets a state to show cumulative values for plot objects.
     * 
     * @param showCumulativeValues true if need to show the cumulative values for the plot objects. False otherwise.
     */
    public void setShowCumulativeValues(boolean showCumulativeValues)
    {
        this.showCumulativeValues = showCumulativeValues;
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
    public void setItemLabelPosition(int itemLabelPosition)
    {
        ChartUtils.checkItemLabelposition(itemLabelPosition);
        this.itemLabelPosition = itemLabelPosition;
    }

    /**
     * Refresh all auto generated titles of the chart.
     * 
     * @param chart The chart.
     */
    @Override
    public void refreshAutoTitles(Chart2 chart)
    {
        // Without a dataset nothing is retitled. With a dataset, both axes must be set or the axis
        // titles fail with a null pointer.
        if( this.dataset != null )
        {
            LabelProvider labelProvider = this.dataset.getLabelProvider();
            String string = labelProvider.getLabel( 0 );
            ChartRenderer.setAutoTitle( chart.getHeaderTitle(), string );
            // Label 2 names the category axis. For a two-group dataset the label of the second
            // group (3) is appended after a localized separator.
            string = labelProvider.getLabel( 2 );
            if( getDataset() instanceof TwoGroupsDataset )
            {
                string += " " + ChartUtils.getMsg( "Group_Separator", chart.getLocalizationResources() ) + " " + labelProvider.getLabel( 3 );
            }
            ChartRenderer.setAutoTitle( getCategoryAxis().getTitle(), string );
            // Label 4 names the data axis. Label 1 is not used by this plot.
            ChartRenderer.setAutoTitle( getDataAxis().getTitle(), labelProvider.getLabel( 4 ) );
        }
    }

    /**
     * Each concrete subclass supplies its own style, so this class only fixes the common axis and
     * dataset handling.
     */
    @Override
    public abstract ChartStyle getStyle();

    @Override
    protected void saveSubProperties(PrintWriter pw, int indentLevel)
    {
        super.saveSubProperties( pw, indentLevel );
        // A plot may be saved before any dataset is set. Both axes, however, are dereferenced
        // without a check and must be set.
        if( dataset != null )
        {
            DatasetUtilities.saveProperties( dataset, pw, indentLevel );
        }
        this.categoryAxis.saveProperties( pw, indentLevel, "CategoryAxis" );
        this.dataAxis.saveProperties( pw, indentLevel, "DataAxis" );
    }

    @Override
    protected StringBuilder getSubProperties(int indentLevel)
    {
        StringBuilder sb = super.getSubProperties( indentLevel );
        // Only the value true is written. A missing element reads back as false, because
        // readProperties leaves the field untouched.
        if( isShowCumulativeValues() )
        {
            XMLUtilities.writeValueToken( sb, indentLevel, TOKEN_SHOW_CUMULATIVE, String.valueOf( isShowCumulativeValues() ) );
        }
        // The default position is left out. A reader that finds no element keeps the field's
        // initial value, which is the same default.
        if( getItemLabelPosition() != ITEM_LABEL_POSITION_OUTSIDE_OF_MAX )
        {
            XMLUtilities.writeValueToken( sb, indentLevel, TOKEN_ITEM_LABEL_POSITION, String.valueOf( getItemLabelPosition() ) );
        }
        return sb;
    }

    @Override
    public void readProperties(Element element, Chart2 chart)
    {
        super.readProperties( element, chart );
        NodeList subNodes = element.getChildNodes();
        for( int i = 0; i < subNodes.getLength(); i++ )
        {
            if( subNodes.item( i ) instanceof Element )
            {
                Element tempElement = (Element)subNodes.item( i );
                if( tempElement.getNodeName().equals( TOKEN_SHOW_CUMULATIVE ) )
                {
                    String value = tempElement.getAttribute( "value" );
                    // An empty attribute keeps the current value. Boolean.valueOf returns false
                    // for any text other than "true", ignoring case.
                    if( value.length() > 0 )
                    {
                        setShowCumulativeValues( Boolean.valueOf( value ) );
                    }
                }
                else if( tempElement.getNodeName().equals( TOKEN_ITEM_LABEL_POSITION ) )
                {
                    String value = tempElement.getAttribute( "value" );
                    if( value.length() > 0 )
                    {
                        // A value that is not an integer throws NumberFormatException and aborts
                        // the rest of the read.
                        int iLPosition = Integer.parseInt( value );
                        // Values outside 10 to 13 are skipped rather than rejected, so a stored
                        // position that is out of range leaves the current one.
                        if( iLPosition == ITEM_LABEL_POSITION_OUTSIDE_OF_MAX || iLPosition == ITEM_LABEL_POSITION_INSIDE_OF_MAX || iLPosition == ITEM_LABEL_POSITION_CENTER
                            || iLPosition == ITEM_LABEL_POSITION_BASE )
                        {
                            setItemLabelPosition( iLPosition );
                        }
                    }
                }
                else
                {
                    if( tempElement.getNodeName().equals( "CategoryAxis" ) )
                    {
                        // The existing axis objects are filled in place rather than replaced, so
                        // they must already be set before reading.
                        categoryAxis.readProperties( tempElement, chart );
                    }
                    if( tempElement.getNodeName().equals( "DataAxis" ) )
                    {
                        dataAxis.readProperties( tempElement, chart );
                    }
                    if( tempElement.getNodeName().equals( "Dataset" ) )
                    {
                        // The cast fails with ClassCastException if the stored dataset is not a
                        // StandardDataset.
                        setDataset( (StandardDataset)DatasetUtilities.readDataset( tempElement, chart ) );
                    }
                }
            }
        }
    }

    @Override
    public List getReferencedObject()
    {
        List list = super.getReferencedObject();
        // The data axis references are added before the category axis references. StockPlot and
        // XYPlot use the opposite order.
        list.addAll( this.dataAxis.getReferencedObjects() );
        list.addAll( this.categoryAxis.getReferencedObjects() );
        return list;
    }
}
