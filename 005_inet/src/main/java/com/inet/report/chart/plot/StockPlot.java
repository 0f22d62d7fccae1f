package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.chart.ChartContext;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.axis.GroupAxis;
import com.inet.report.chart.dataset.DatasetXmlReader;
import com.inet.report.chart.dataset.LabelProvider;
import com.inet.report.chart.dataset.StockDataset;

import java.io.PrintWriter;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stock Chart Plot. This plot is used by Stock Charts.
 * 
 */
@PublicApi
public class StockPlot extends AbstractPlot {

    /**
     * default style
     */
    public static final StockStyle DEFAULT_STYLE = StockStyle.STOCK_HIGH_LOW;

    private StockStyle style;

    private StockDataset dataset;

    private GroupAxis categoryAxis;

    private ContinuousNumberAxis dataAxis;

    private int itemLabelAlignment;

    private int itemLabelPosition;

    /**
     * Creates new Stock Plot with default style.
     */
    public StockPlot() {
        this( DEFAULT_STYLE );
    }

    /**
     * Creates new plot.
     * @param style non-null style of this plot
     */
    public StockPlot( StockStyle style ) {
        if( style == null ) {
            throw ChartUtils.nullArgumentException( "style" );
        }
        this.style = style;
        // The setters are used so the default axes pass the same null checks as later
        // replacements.
        setCategoryAxis( new GroupAxis() );
        setDataAxis( new ContinuousNumberAxis() );
        // Alignment starts at 0 and position at OUTSIDE_OF_MAX. readProperties applies only 0, 1
        // and 2 for alignment and only the four StandardPlot constants for position.
        this.itemLabelAlignment = 0;
        this.itemLabelPosition = StandardPlot.ITEM_LABEL_POSITION_OUTSIDE_OF_MAX;
    }

    /**
     * @return dataset that is used in this plot.
     */
    @Override
    public StockDataset getDataset() {
        return this.dataset;
    }

    /**
     * Set dataset to this plot.
     * @param dataset non-null dataset
     */
    public void setDataset( StockDataset dataset ) {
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
    public GroupAxis getCategoryAxis() {
        return this.categoryAxis;
    }

    /**
     * Set new Category Axis.
     * @param categoryAxis non-null Category Axis
     */
    public void setCategoryAxis( GroupAxis categoryAxis ) {
        if( categoryAxis == null ) {
            throw ChartUtils.nullArgumentException( "categoryAxis" );
        }
        this.categoryAxis = categoryAxis;
    }

    /**
     * @return Axis of numeric values that is used in this plot.
     */
    public ContinuousNumberAxis getDataAxis() {
        return this.dataAxis;
    }

    /**
     * Set new Data Axis.
     * @param dataAxis non-null Data Axis
     */
    public void setDataAxis( ContinuousNumberAxis dataAxis ) {
        if( dataAxis == null ) {
            throw ChartUtils.nullArgumentException( "dataAxis" );
        }
        this.dataAxis = dataAxis;
    }

    /**
     * @return style of this plot.
     */
    @Override
    public ChartStyle getStyle() {
        return this.style;
    }

    /**
     * Sets plot style.
     * @param style non-null plot style
     */
    public void setStyle( StockStyle style ) {
        if( style == null ) {
            throw ChartUtils.nullArgumentException( "style" );
        }
        this.style = style;
    }

    /**
     * Returns the alignment of the item labels.
     * @return alignment of the item labels.
     */
    public int getItemLabelAlignment() {
        return this.itemLabelAlignment;
    }

    /**
     * Sets the alignment of the item labels.
     * @param itemLabelAlignment alignment of the item labels.
     */
    public void setItemLabelAlignment( int itemLabelAlignment ) {
        // An invalid alignment throws before the field changes.
        ChartUtils.checkItemLabelAlignment( itemLabelAlignment );
        this.itemLabelAlignment = itemLabelAlignment;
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
        ChartUtils.checkItemLabelPosition( itemLabelPosition );
        this.itemLabelPosition = itemLabelPosition;
    }

    /**
     * Package-private. ChartUtils builds the generator from this plot's settings and the given
     * locale.
     */
    CategoryItemLabelGenerator createItemLabelGenerator( Locale locale ) {
        return ChartUtils.createCategoryItemLabelGenerator( this, locale );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refreshAutoTitles( Chart2 chart ) {
        // Only the header title is set, from label 0. Axis titles are not filled in automatically
        // for this plot.
        if( dataset != null ) {
            LabelProvider labelProvider = dataset.getLabelProvider();
            ChartContext.applyAutoTitle( chart.getHeaderTitle(), labelProvider.getLabel( 0 ) );
        }
    }

    @Override
    protected void writeProperties( PrintWriter writer, int indent ) {
        // The post-increments pass the original indent to the superclass and write the dataset and
        // axes one level deeper.
        super.writeProperties( writer, indent++ );
        AbstractPlot.saveDatasetAndAxes( writer, indent++, dataset, categoryAxis, dataAxis );
    }

    @Override
    protected StringBuilder appendProperties( int indent ) {
        // Alignment and position are appended after the inherited properties through the shared
        // AbstractPlot helper.
        return AbstractPlot.appendItemLabelProperties( super.appendProperties( indent ), indent, getItemLabelAlignment(), getItemLabelPosition() );
    }

    /**
     * @see com.inet.report.chart.plot.AbstractPlot#readProperties(org.w3c.dom.Element,com.inet.report.Chart2)
     */
    @Override
    public void readProperties( Element node, Chart2 chart ) {
        super.readProperties( node, chart );
        NodeList nodes = node.getChildNodes();
        for( int i = 0; i < nodes.getLength(); i++ ) {
            if( nodes.item( i ) instanceof Element ) {
                Element ele = (Element)nodes.item( i );
                if( ele.getNodeName().equals( "CategoryAxis" ) ) {
                    categoryAxis.readProperties( ele, chart );
                } else if( ele.getNodeName().equals( "DataAxis" ) ) {
                    dataAxis.readProperties( ele, chart );
                } else if( ele.getNodeName().equals( "ItemLabelPosition" ) ) {
                    String attr = ele.getAttribute( "value" );
                    // An absent attribute reads as an empty string and is skipped. Non-numeric
                    // text throws NumberFormatException, and numbers other than the four position
                    // constants are ignored.
                    if( attr.length() > 0 ) {
                        int value = Integer.parseInt( attr );
                        if( value == StandardPlot.ITEM_LABEL_POSITION_BASE || value == StandardPlot.ITEM_LABEL_POSITION_CENTER
                            || value == StandardPlot.ITEM_LABEL_POSITION_INSIDE_OF_MAX
                            || value == StandardPlot.ITEM_LABEL_POSITION_OUTSIDE_OF_MAX ) {
                            setItemLabelPosition( value );
                        }
                    }
                } else if( ele.getNodeName().equals( "ItemLabelAlignment" ) ) {
                    String attr = ele.getAttribute( "value" );
                    if( attr.length() > 0 ) {
                        int value = Integer.parseInt( attr );
                        // Same rule as for position: only 0, 1 and 2 are applied, and any other
                        // number leaves the alignment unchanged.
                        if( value == 0
                            || value == 2
                            || value == 1 ) {
                            setItemLabelAlignment( value );
                        }
                    }
                } else if( ele.getNodeName().equals( "Dataset" ) ) {
                    // The element must describe a StockDataset or the cast throws
                    // ClassCastException.
                    setDataset( (StockDataset)DatasetXmlReader.readDataset( ele, chart ) );
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List getReferencedObject() {
        // The inherited list must be modifiable. Category axis objects are appended before data
        // axis objects.
        List list = super.getReferencedObject();
        list.addAll( categoryAxis.getReferencedObjects() );
        list.addAll( dataAxis.getReferencedObjects() );
        return list;
    }
}
