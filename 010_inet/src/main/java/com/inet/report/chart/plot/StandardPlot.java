package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.ChartHelper;
import com.inet.report.chart.ChartPropertyHelper;
import com.inet.report.chart.JFreeChartBuilder;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.DiscreteNumberAxis;
import com.inet.report.chart.dataset.DatasetHelper;
import com.inet.report.chart.dataset.LabelProvider;
import com.inet.report.chart.dataset.StandardDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class defines a base "plot class" for plots, that has the following set
 * of properties:<br>
 * - dataset that provides data for the plot<br>
 * - category axis that controls the appearance of the x axis<br>
 * - data axis that controls the appearance of the y axis
 *
 */
@PublicApi
public abstract class StandardPlot extends AbstractPlot
{

    /**
     * Item label position outside of max (above maximum value, or under minumum).
     */
    public static final int ITEM_LABEL_POSITION_OUTSIDE_OF_MAX = 10;

    /**
     * Item label position inside of max.
     */
    public static final int ITEM_LABEL_POSITION_INSIDE_OF_MAX = 11;

    /**
     * Item label position in the center of a bar or pie slice.
     */
    public static final int ITEM_LABEL_POSITION_CENTER = 12;

    /**
     * Item label position at the closest point to zero.
     */
    public static final int ITEM_LABEL_POSITION_BASE = 13;

    /**
     * Never set by a constructor here, so it stays null until setDataset or a "Dataset" child in
     * readProperties assigns it; refreshAutoTitles and saveExtraProperties check for null.
     */
    private StandardDataset dataset;

    /**
     * No default is assigned here, yet saveExtraProperties, readProperties and getReferencedObject
     * dereference it without a null check, so a subclass must set it before any of those run.
     */
    private BaseAxis categoryAxis;

    /**
     * Same rule as categoryAxis: it must be set before saving, reading or collecting referenced
     * objects.
     */
    private DiscreteNumberAxis dataAxis;

    private boolean showCumulativeValues;

    /**
     * This default is also the value buildProperties omits from output, so changing it changes
     * what absent "ItemLabelPosition" means on load.
     */
    private int itemLabelPosition = ITEM_LABEL_POSITION_OUTSIDE_OF_MAX;


    /**
     * Returns dataset associated with the plot.
     */
    @Override
    public StandardDataset getDataset()
    {
        return dataset;
    }

    /**
     * Sets dataset for the plot.
     */
    public void setDataset( StandardDataset dataset )
    {
        if( dataset == null )
        {
            throw ChartHelper.nullParameterError( "dataset" );
        }
        this.dataset = dataset;
        // Called after the field is assigned so the dataset's references are refreshed for the
        // dataset the plot now holds.
        this.dataset.updateReferences();
    }

    /**
     * Returns category axis.
     */
    public BaseAxis getCategoryAxis()
    {
        return categoryAxis;
    }

    /**
     * Sets category axis.
     */
    public void setCategoryAxis( BaseAxis categoryAxis )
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
    public DiscreteNumberAxis getDataAxis()
    {
        return dataAxis;
    }

    /**
     * Sets data axis.
     */
    public void setDataAxis( DiscreteNumberAxis dataAxis )
    {
        if( dataAxis == null )
        {
            throw ChartHelper.nullParameterError( "dataAxis" );
        }
        this.dataAxis = dataAxis;
    }

    /**
     * Returns <code>true</code> if plot displays cumulative values and
     * <code>false</code> otherwise.
     */
    public boolean isShowCumulativeValues()
    {
        return showCumulativeValues;
    }

    /**
     * Sets whether cumulative values should be displayed.
     */
    public void setShowCumulativeValues( boolean showCumulativeValues )
    {
        this.showCumulativeValues = showCumulativeValues;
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
        // Rejection is left to checkPosition; readProperties only passes the four
        // ITEM_LABEL_POSITION constants (10 to 13).
        ChartHelper.checkPosition( itemLabelPosition );
        this.itemLabelPosition = itemLabelPosition;
    }

    /**
     * Auto-generates the titles of the plot elements from the labels of the
     * dataset. After calling this method the titles of the chart and the axes
     * may be modified.
     */
    @Override
    public void refreshAutoTitles( Chart2 chart )
    {
        if( dataset != null )
        {
            LabelProvider labelProvider = dataset.getLabelProvider();
            // Label indices used here: 0 is the header, 2 the category axis, 3 the second group, 4
            // the data axis.
            String headerTitle = labelProvider.getLabel( 0 );
            JFreeChartBuilder.setAutoTitle( chart.getHeaderTitle(), headerTitle );
            String categoryAxisTitle = labelProvider.getLabel( 2 );
            if( getDataset() instanceof TwoGroupsDataset )
            {
                // For two-group data the category title joins both group labels with a localized
                // separator, for example "Region" + " by " + "Year" when the separator text is
                // "by".
                categoryAxisTitle += (" " + ChartHelper.getMsg( "Group_Separator", chart.getLocalizationResources() ) + " " + labelProvider.getLabel( 3 ));
            }
            // Relies on both axes being set; a null axis fails here even when the dataset exists.
            JFreeChartBuilder.setAutoTitle( getCategoryAxis().getTitle(), categoryAxisTitle );
            JFreeChartBuilder.setAutoTitle( getDataAxis().getTitle(), labelProvider.getLabel( 4 ) );
        }
    }

    @Override
    public abstract ChartStyle getStyle();

    /**
     * @see com.inet.report.chart.plot.AbstractPlot#saveExtraProperties(java.io.PrintWriter, int)
     */
    @Override
    protected void saveExtraProperties( PrintWriter out, int level )
    {
        // The superclass writes its part first, then the dataset, then the two axes, all at the
        // same level.
        super.saveExtraProperties( out, level );
        if( dataset != null )
        {
            DatasetHelper.saveDataset( dataset, out, level );
        }
        categoryAxis.saveProperties( out, level, "CategoryAxis" );
        dataAxis.saveProperties( out, level, "DataAxis" );
    }

    /**
     * @see com.inet.report.chart.plot.AbstractPlot#buildProperties(int)
     */
    @Override
    protected StringBuilder buildProperties( int level )
    {
        StringBuilder result = super.buildProperties( level );
        // Only true is written; a missing element reads back as the field default false.
        if( isShowCumulativeValues() )
        {
            ChartPropertyHelper.appendProperty( result, level, "ShowCumulativeValues", String.valueOf( isShowCumulativeValues() ) );
        }
        // The default position 10 is skipped, so only 11, 12 or 13 appear in the output.
        if( getItemLabelPosition() != ITEM_LABEL_POSITION_OUTSIDE_OF_MAX )
        {
            ChartPropertyHelper.appendProperty( result, level, "ItemLabelPosition", String.valueOf( getItemLabelPosition() ) );
        }
        return result;
    }

    /**
     * @see com.inet.report.chart.plot.AbstractPlot#readProperties(org.w3c.dom.Element, com.inet.report.Chart2)
     */
    @Override
    public void readProperties( Element node, Chart2 chart )
    {
        super.readProperties( node, chart );
        NodeList nodeList = node.getChildNodes();
        for( int i = 0; i < nodeList.getLength(); ++i )
        {
            if( !(nodeList.item( i ) instanceof Element) )
            {
                continue;
            }
            Element child = (Element) nodeList.item( i );
            if( child.getNodeName().equals( "ShowCumulativeValues" ) )
            {
                String value = child.getAttribute( "value" );
                // An empty attribute leaves the current value; any non-empty text other than
                // "true" (ignoring case) reads as false.
                if( value.length() > 0 )
                {
                    setShowCumulativeValues( Boolean.valueOf( value ).booleanValue() );
                }
            }
            else if( child.getNodeName().equals( "ItemLabelPosition" ) )
            {
                String value = child.getAttribute( "value" );
                if( value.length() > 0 )
                {
                    // Non-numeric text throws NumberFormatException out of this method.
                    int position = Integer.parseInt( value );
                    // Unknown numbers are silently ignored rather than passed to
                    // setItemLabelPosition.
                    if( position == ITEM_LABEL_POSITION_BASE || position == ITEM_LABEL_POSITION_CENTER || position == ITEM_LABEL_POSITION_INSIDE_OF_MAX || position == ITEM_LABEL_POSITION_OUTSIDE_OF_MAX )
                    {
                        setItemLabelPosition( position );
                    }
                }
            }
            else if( child.getNodeName().equals( "CategoryAxis" ) )
            {
                categoryAxis.readProperties( child, chart );
            }
            // This and the next check start a new if chain rather than continuing the else-if, but
            // node names are exclusive so at most one branch matches.
            if( child.getNodeName().equals( "DataAxis" ) )
            {
                dataAxis.readProperties( child, chart );
            }
            if( child.getNodeName().equals( "Dataset" ) )
            {
                // Throws ClassCastException if the loaded dataset is not a StandardDataset.
                setDataset( (StandardDataset) DatasetHelper.loadDataset( child, chart ) );
            }
        }
    }

    @Override
    public List getReferencedObject()
    {
        List result = super.getReferencedObject();
        // Adds to the list returned by the superclass, so the result holds the plot's own
        // references plus those of both axes.
        result.addAll( dataAxis.getReferencedObjects() );
        result.addAll( categoryAxis.getReferencedObjects() );
        return result;
    }

}
