/*
 * Holds the settings of a scatter or bubble plot: a style, an XY dataset, two continuous number
 * axes, and a bubble size coefficient kept within [0,1]. The constructors check the style and
 * create both axes, so the axis fields are never null. createItemLabelGenerator turns the
 * show-label and show-value flags and the item label format into a JFreeChart label generator that
 * fits the style. refreshAutoTitles chooses the header and footnote text by style. buildProperties
 * and saveExtraProperties write the settings out, and readProperties restores them from child XML
 * elements.
 */
package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import org.jfree.chart.labels.BubbleXYItemLabelGenerator;
import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.chart.labels.XYItemLabelGenerator;
import com.inet.report.Chart2;
import com.inet.report.ChartHelper;
import com.inet.report.chart.ChartPropertyHelper;
import com.inet.report.chart.JFreeChartBuilder;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.dataset.DatasetHelper;
import com.inet.report.chart.dataset.LabelProvider;
import com.inet.report.chart.dataset.XYDataset;
import com.inet.report.chart.format.ChartFormat;

import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *
 * XY plot class. Used for scatter plot and bubble plot.
 *
 */
@PublicApi
public class XYPlot extends AbstractPlot
{

    /**
     * Default style for this Plot.
     */
    public static final XYStyle DEFAULT_STYLE = XYStyle.SCATTER;

    /**
     * Default size coefficients for bubble chart.
     */
    public static final double DEFAULT_SIZE_COEFFICIENT = 0.3;

    /**
     * Never null, because the constructor and setStyle both reject null.
     */
    private XYStyle style;

    /**
     * Null until a dataset is set directly or loaded by readProperties.
     */
    private XYDataset dataset;

    private ContinuousNumberAxis categoryAxis;

    private ContinuousNumberAxis dataAxis;

    /**
     * Starts at 0.3. setSizeCoefficient and readProperties keep it between 0 and 1.
     */
    private double sizeCoefficient;


    /**
     * Default constructor.
     */
    public XYPlot()
    {
        // Delegates so that the default plot gets the scatter style and the same axis and
        // coefficient setup.
        this( DEFAULT_STYLE );
    }

    /**
     * Constructor for XYPlot class.
     *
     */
    public XYPlot( XYStyle style )
    {
        if( style == null )
        {
            throw ChartHelper.nullParameterError( "style" );
        }
        this.style = style;
        // Both axes are numeric, because X and Y are both continuous values here.
        setCategoryAxis( new ContinuousNumberAxis() );
        setDataAxis( new ContinuousNumberAxis() );
        sizeCoefficient = DEFAULT_SIZE_COEFFICIENT;
    }

    /**
     * Returns dataset associated with the plot.
     */
    @Override
    public XYDataset getDataset()
    {
        return dataset;
    }

    /**
     * Sets dataset for the plot.
     */
    public void setDataset( XYDataset dataset )
    {
        if( dataset == null )
        {
            throw ChartHelper.nullParameterError( "dataset" );
        }
        this.dataset = dataset;
        this.dataset.updateReferences();
    }

    /**
     * Returns category axis.
     */
    public ContinuousNumberAxis getCategoryAxis()
    {
        return categoryAxis;
    }

    /**
     * Sets category axis.
     */
    public void setCategoryAxis( ContinuousNumberAxis categoryAxis )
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
    public void setStyle( XYStyle style )
    {
        if( style == null )
        {
            throw ChartHelper.nullParameterError( "style" );
        }
        this.style = style;
    }

    /**
     * Returns the coefficient, used as scaling factor to compute size of bubbles
     * in bubble chart.
     */
    public double getSizeCoefficient()
    {
        return sizeCoefficient;
    }

    /**
     * Sets the coefficient, used as scaling factor to compute size of bubbles in
     * bubble chart. This coefficient must be within [0,1] range.
     */
    public void setSizeCoefficient( double sizeCoefficient )
    {
        // Both bounds are inclusive: 0 and 1 are accepted, and 1.01 throws.
        if( sizeCoefficient < 0 || sizeCoefficient > 1 )
        {
            throw new IllegalArgumentException( "Coefficient is out of range (0-1)." );
        }
        this.sizeCoefficient = sizeCoefficient;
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
            // Compares by identity. This relies on the styles being shared instances, which
            // readResolve keeps true after deserialization. A style that is neither scatter nor
            // bubble sets no header or footnote, but the axis titles below are still set.
            if( getStyle() == XYStyle.SCATTER )
            {
                JFreeChartBuilder.setAutoTitle( chart.getHeaderTitle(), ChartHelper.getMsg( "ScatterChart", chart.getLocalizationResources() ) );
                JFreeChartBuilder.setAutoTitle( chart.getFootnote(), labelProvider.getLabel( 1 ) );
            }
            else if( getStyle() == XYStyle.BUBBLE )
            {
                JFreeChartBuilder.setAutoTitle( chart.getHeaderTitle(), ChartHelper.getMsg( "BubbleChart", chart.getLocalizationResources() ) );
                // The footnote is the localized bubble-size text, a space, and then dataset label
                // 1.
                JFreeChartBuilder.setAutoTitle( chart.getFootnote(), ChartHelper.getMsg( "BubbleSize", chart.getLocalizationResources() ) + " " + labelProvider.getLabel( 1 ) );
            }
            // Label indexes 2 and 4 supply the category axis title and the data axis title.
            JFreeChartBuilder.setAutoTitle( getCategoryAxis().getTitle(), labelProvider.getLabel( 2 ) );
            JFreeChartBuilder.setAutoTitle( getDataAxis().getTitle(), labelProvider.getLabel( 4 ) );
        }
    }

    /**
     * Creates the item label generator for the current style, or returns null if
     * neither labels nor values are shown.
     */
    XYItemLabelGenerator createItemLabelGenerator( Locale locale )
    {
        XYItemLabelGenerator generator = null;
        // The locale's plain number format is the fallback. It is replaced when the item label
        // format is itself a NumberFormat.
        NumberFormat numberFormat = NumberFormat.getInstance( locale );
        ChartFormat format = getItemLabelFormat();
        if( format instanceof NumberFormat )
        {
            // The plot's own format object is switched to the given locale, so this call changes
            // the stored format's locale.
            format.setLocale( locale );
            numberFormat = (NumberFormat) format;
        }
        if( getStyle().equals( XYStyle.SCATTER ) )
        {
            StringBuilder formatString = new StringBuilder();
            // The pattern is built from the two flags. Label only gives "{0}", value only gives
            // "({1}, {2})", and both give "{0}  ({1}, {2})", with two spaces between the parts.
            if( isShowLabel() )
            {
                formatString.append( "{0}" );
                if( isShowValue() )
                {
                    formatString.append( "  " );
                }
            }
            if( isShowValue() )
            {
                formatString.append( "({1}, {2})" );
            }
            // If neither labels nor values are shown, the pattern stays empty and the method
            // returns null.
            if( formatString.length() > 0 )
            {
                generator = new StandardXYItemLabelGenerator( formatString.toString(), numberFormat, numberFormat );
            }
        }
        else if( getStyle().equals( XYStyle.BUBBLE ) )
        {
            StringBuilder formatString = new StringBuilder();
            if( isShowLabel() )
            {
                formatString.append( "{0}" );
                if( isShowValue() )
                {
                    formatString.append( "  " );
                }
            }
            if( isShowValue() )
            {
                // The bubble style adds the third placeholder for the size value, for example
                // "({1}, {2}, {3})".
                formatString.append( "({1}, {2}, {3})" );
            }
            if( formatString.length() > 0 )
            {
                // The same number format is used for the x, y and size values.
                generator = new BubbleXYItemLabelGenerator( formatString.toString(), numberFormat, numberFormat, numberFormat );
            }
        }
        return generator;
    }

    /**
     * @see com.inet.report.chart.plot.AbstractPlot#buildProperties(int)
     */
    @Override
    protected StringBuilder buildProperties( int level )
    {
        StringBuilder result = super.buildProperties( level );
        // Unlike properties that are written only when they differ from a default, the coefficient
        // is always written, even at 0.3.
        ChartPropertyHelper.appendProperty( result, level, "SizeCoefficient", String.valueOf( getSizeCoefficient() ) );
        return result;
    }

    /**
     * @see com.inet.report.chart.plot.AbstractPlot#saveExtraProperties(java.io.PrintWriter, int)
     */
    @Override
    protected void saveExtraProperties( PrintWriter out, int level )
    {
        // Post-increment: the superclass receives the original level, and the dataset and axes are
        // then written one level deeper. For example, level 1 writes the base at 1 and the rest at
        // 2.
        super.saveExtraProperties( out, level++ );
        if( dataset != null )
        {
            DatasetHelper.saveDataset( dataset, out, level );
        }
        // The axes are dereferenced without a check, because the constructor ensures they exist.
        categoryAxis.saveProperties( out, level, "CategoryAxis" );
        dataAxis.saveProperties( out, level, "DataAxis" );
    }

    /**
     * @see com.inet.report.chart.plot.AbstractPlot#readProperties(org.w3c.dom.Element, com.inet.report.Chart2)
     */
    @Override
    public void readProperties( Element node, Chart2 chart )
    {
        // The superclass reads its properties first. The loop then handles only the XY-specific
        // child elements and skips any non-element nodes.
        super.readProperties( node, chart );
        NodeList nodeList = node.getChildNodes();
        for( int i = 0; i < nodeList.getLength(); ++i )
        {
            if( !(nodeList.item( i ) instanceof Element) )
            {
                continue;
            }
            Element child = (Element) nodeList.item( i );
            if( child.getNodeName().equals( "CategoryAxis" ) )
            {
                // The axis is updated in place rather than replaced.
                categoryAxis.readProperties( child, chart );
            }
            else if( child.getNodeName().equals( "DataAxis" ) )
            {
                dataAxis.readProperties( child, chart );
            }
            else if( child.getNodeName().equals( "SizeCoefficient" ) )
            {
                String value = child.getAttribute( "value" );
                if( value.length() > 0 )
                {
                    // A non-numeric value throws NumberFormatException. A value out of range is
                    // ignored rather than rejected: "1.5" keeps the current coefficient, while
                    // "0.5" is applied.
                    double coefficient = Double.valueOf( value ).doubleValue();
                    if( coefficient >= 0 && coefficient <= 1 )
                    {
                        setSizeCoefficient( coefficient );
                    }
                }
            }
            else if( child.getNodeName().equals( "Dataset" ) )
            {
                // The loaded dataset must be an XYDataset, or the cast throws ClassCastException.
                setDataset( (XYDataset) DatasetHelper.loadDataset( child, chart ) );
            }
        }
    }

    /**
     * Adds the objects referenced by both axes, category axis first, to the list from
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
