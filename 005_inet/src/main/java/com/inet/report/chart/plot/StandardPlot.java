package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.chart.ChartContext;
import com.inet.report.chart.XmlPropertyWriter;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.DiscreteNumberAxis;
import com.inet.report.chart.dataset.DatasetXmlReader;
import com.inet.report.chart.dataset.LabelProvider;
import com.inet.report.chart.dataset.StandardDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Base class for plots with a standard dataset, a category axis and a data axis.
 * 
 */
@PublicApi
public abstract class StandardPlot extends AbstractPlot {

    /**
     * Item label position outside of the maximum value.
     */
    public static final int ITEM_LABEL_POSITION_OUTSIDE_OF_MAX = 10;

    /**
     * Item label position inside of the maximum value.
     */
    public static final int ITEM_LABEL_POSITION_INSIDE_OF_MAX = 11;

    /**
     * Item label position in the center.
     */
    public static final int ITEM_LABEL_POSITION_CENTER = 12;

    /**
     * Item label position at the base.
     */
    public static final int ITEM_LABEL_POSITION_BASE = 13;

    private StandardDataset dataset;

    private BaseAxis categoryAxis;

    private DiscreteNumberAxis dataAxis;

    private boolean showCumulativeValues;

    private int itemLabelPosition;

    {
        // Set in an instance initializer, so every subclass starts with OUTSIDE_OF_MAX before any
        // constructor runs. appendProperties omits the property while it still holds this value,
        // so the two must stay in step.
        itemLabelPosition = ITEM_LABEL_POSITION_OUTSIDE_OF_MAX;
    }

    /**
     * @return dataset that is used in this plot.
     */
    @Override
    public StandardDataset getDataset() {
        return this.dataset;
    }

    /**
     * Set dataset to this plot.
     * @param dataset non-null dataset
     */
    public void setDataset( StandardDataset dataset ) {
        if( dataset == null ) {
            throw ChartUtils.nullArgumentException( "dataset" );
        }
        this.dataset = dataset;
        // Called on the newly assigned dataset, so it refreshes its references once it is attached
        // to this plot.
        this.dataset.updateReferences();
    }

    /**
     * @return Axis of category values that is used in this plot.
     */
    public BaseAxis getCategoryAxis() {
        return this.categoryAxis;
    }

    /**
     * Set new Category Axis.
     * @param categoryAxis non-null Category Axis
     */
    public void setCategoryAxis( BaseAxis categoryAxis ) {
        if( categoryAxis == null ) {
            throw ChartUtils.nullArgumentException( "categoryAxis" );
        }
        this.categoryAxis = categoryAxis;
    }

    /**
     * @return Axis of numeric values that is used in this plot.
     */
    public DiscreteNumberAxis getDataAxis() {
        return this.dataAxis;
    }

    /**
     * Set new Data Axis.
     * @param dataAxis non-null Data Axis
     */
    public void setDataAxis( DiscreteNumberAxis dataAxis ) {
        if( dataAxis == null ) {
            throw ChartUtils.nullArgumentException( "dataAxis" );
        }
        this.dataAxis = dataAxis;
    }

    /**
     * @return <code>true</code> if the report displays the sums of the values up to that point.
     */
    public boolean isShowCumulativeValues() {
        return this.showCumulativeValues;
    }

    /**
     * @param showCumulativeValues set <code>true</code> to show sums of the values up to that point.
     */
    public void setShowCumulativeValues( boolean showCumulativeValues ) {
        this.showCumulativeValues = showCumulativeValues;
    }

    /**
     * Returns the position where the item labels are drawn.
     * @return position where the label is drawn.
     */
    public int getItemLabelPosition() {
        return this.itemLabelPosition;
    }

    /**
     * Sets the position for defining where the item labels are drawn.
     * @param itemLabelPosition position where the label is drawn.
     */
    public void setItemLabelPosition( int itemLabelPosition ) {
        // An invalid value throws before the field changes, so the previous position stays.
        ChartUtils.checkItemLabelPosition( itemLabelPosition );
        this.itemLabelPosition = itemLabelPosition;
    }

    /**
     * @return the style of this plot.
     */
    @Override
    public abstract ChartStyle getStyle();

    /**
     * {@inheritDoc}
     */
    @Override
    public void refreshAutoTitles( Chart2 chart ) {
        // Without a dataset no title is touched. Label indexes used here are 0 for the header, 2
        // for the category axis, 3 for the second group and 4 for the data axis.
        if( dataset != null ) {
            LabelProvider labelProvider = dataset.getLabelProvider();
            // main title
            String title = labelProvider.getLabel( 0 );
            ChartContext.applyAutoTitle( chart.getHeaderTitle(), title );
            // category axis title
            String categoryTitle = labelProvider.getLabel( 2 );
            // With two groups the category title joins both group labels around a localized
            // separator, e.g. labels "A" and "B" give "A <separator> B".
            if( getDataset() instanceof TwoGroupsDataset ) {
                categoryTitle += " " + ChartUtils.getLocalizedString( "Group_Separator", chart.getLocalizationResources() ) + " "
                    + labelProvider.getLabel( 3 );
            }
            ChartContext.applyAutoTitle( getCategoryAxis().getTitle(), categoryTitle );

            // data axis title
            ChartContext.applyAutoTitle( getDataAxis().getTitle(), labelProvider.getLabel( 4 ) );
        }
    }
    
    @Override
    protected void writeProperties(PrintWriter writer, int indent) {
        super.writeProperties(writer, indent);
        // The dataset is written only when one is set. The axes follow at the same indent.
        if( dataset != null ) {
            DatasetXmlReader.writeDataset( dataset, writer, indent );
        }
        
        categoryAxis.saveProperties( writer, indent, "CategoryAxis" );
        dataAxis.saveProperties( writer, indent, "DataAxis" );
    }
    
    @Override
    protected StringBuilder appendProperties( int indent ) {
        StringBuilder sb = super.appendProperties( indent );
        // Only non-default values are written: cumulative values when true, and the position when
        // it is not OUTSIDE_OF_MAX. A missing element on read leaves the default in place.
        if( isShowCumulativeValues() ) {
            XmlPropertyWriter.appendProperty( sb, indent, "ShowCumulativeValues", String.valueOf( isShowCumulativeValues() ) );
        }
        if( getItemLabelPosition() != ITEM_LABEL_POSITION_OUTSIDE_OF_MAX ) {
            XmlPropertyWriter.appendProperty( sb, indent, "ItemLabelPosition", String.valueOf( getItemLabelPosition())  );
        }
        
        return sb;
    }
    
    /**
     * @see com.inet.report.chart.plot.AbstractPlot#readProperties(org.w3c.dom.Element,com.inet.report.Chart2)
     */
    @Override
    public void readProperties( Element node, Chart2 chart ) {
        // Inherited properties are read first. Each child element is then matched by name in
        // document order.
        super.readProperties( node, chart );
        NodeList nodes = node.getChildNodes();
        for( int i = 0; i < nodes.getLength(); i++ ) {
            if( nodes.item( i ) instanceof Element ) {
                Element ele = (Element)nodes.item( i );
                if( ele.getNodeName().equals( "ShowCumulativeValues" ) ) {
                    String attr = ele.getAttribute( "value" );
                    // getAttribute returns an empty string when the attribute is absent, so the
                    // flag stays unchanged. Any text other than "true", ignoring case, reads as
                    // false.
                    if( attr.length() > 0 ) {
                        setShowCumulativeValues( Boolean.valueOf( attr ).booleanValue() );
                    }
                } else if( ele.getNodeName().equals( "ItemLabelPosition" ) ) {
                    String attr = ele.getAttribute( "value" );
                    if( attr.length() > 0 ) {
                        // Non-numeric text throws NumberFormatException here. A number outside 10
                        // to 13 is ignored and the current position stays.
                        int value = Integer.parseInt( attr );
                        if( value == ITEM_LABEL_POSITION_BASE || value == ITEM_LABEL_POSITION_CENTER
                            || value == ITEM_LABEL_POSITION_INSIDE_OF_MAX
                            || value == ITEM_LABEL_POSITION_OUTSIDE_OF_MAX ) {
                            setItemLabelPosition( value );
                        }
                    }
                } else {
                    if( ele.getNodeName().equals( "CategoryAxis" ) ) {
                        categoryAxis.readProperties( ele, chart );
                    }
                    if( ele.getNodeName().equals( "DataAxis" ) ) {
                        dataAxis.readProperties( ele, chart );
                    }
                    if( ele.getNodeName().equals( "Dataset" ) ) {
                        // The element must describe a StandardDataset or the cast throws
                        // ClassCastException. setDataset also refreshes the dataset's references.
                        setDataset( (StandardDataset)DatasetXmlReader.readDataset( ele, chart ) );
                    }
                }
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List getReferencedObject() {
        // The inherited list must be modifiable, because the axes' objects are appended to it,
        // data axis first.
        List list = super.getReferencedObject();
        list.addAll( dataAxis.getReferencedObjects() );
        list.addAll( categoryAxis.getReferencedObjects() );
        return list;
    }
}
