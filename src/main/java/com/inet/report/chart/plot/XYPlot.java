/*
 * Holds the settings of a two-axis numeric plot used for scatter and bubble charts: a style, an XY
 * dataset, two continuous number axes and a bubble size coefficient. From these it fills in auto
 * titles, builds a JFreeChart item label generator and writes or reads XML. The constructor
 * installs fresh axes and the setters reject null for style, dataset and both axes, so the axes
 * can be used without null checks; only the dataset may stay null until it is set. Saving writes
 * the coefficient as a value token and nests the dataset and axis elements. readProperties matches
 * the same element names, skipping an out-of-range coefficient instead of throwing.
 */
package com.inet.report.chart.plot;

import org.jfree.chart.labels.BubbleXYItemLabelGenerator;
import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.chart.labels.XYItemLabelGenerator;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.chart.ChartRenderer;
import com.inet.report.chart.XMLUtilities;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.dataset.DatasetUtilities;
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
 * Provides the XY plot for the different chart types. 
 *
 */
public class XYPlot extends AbstractPlot
{

    /**
     * Element name shared by getSubProperties, which writes it, and readProperties, which matches
     * it, so both sides must keep the same string.
     */
    private final static String TOKEN_SIZE_COEFFICIENT = "SizeCoefficient";

    /**
     * Default style of the plot if it isn't specified.
     */
    public static final XYStyle DEFAULT_STYLE = XYStyle.SCATTER;

    /**
     * Default coefficient is used when the bubble chart size isn't specified.
     * 
     * Value = {@value #DEFAULT_SIZE_COEFFICIENT}
     */
    public static final double DEFAULT_SIZE_COEFFICIENT = 0.3;

    private XYStyle style;

    private XYDataset dataset;

    private ContinuousNumberAxis categoryAxis;

    private ContinuousNumberAxis dataAxis;

    /**
     * Bubble size factor, kept within 0 to 1 inclusive by setSizeCoefficient and starting at
     * DEFAULT_SIZE_COEFFICIENT.
     */
    private double sizeCoefficient;

    /**
     * Creates new plot with default style.
     */
    public XYPlot()
    {
        this( DEFAULT_STYLE );
    }

    /**
     * Creates new plot with the given style.
     * 
     * @param style Style of the plot.
     */
    public XYPlot( XYStyle style )
    {
        if( style == null )
        {
            throw ChartUtils.createNullParameterException( "style" );
        }
        this.style = style;
        // Both axes are created up front because later code such as saveSubProperties,
        // readProperties and getReferencedObject calls them directly.
        setCategoryAxis( new ContinuousNumberAxis() );
        setDataAxis( new ContinuousNumberAxis() );
        sizeCoefficient = DEFAULT_SIZE_COEFFICIENT;
    }

    @Override
    public XYDataset getDataset()
    {
        return dataset;
    }

    /**
     * Sets new dataset for the plot
     * 
     * @param dataset The new dataset.
     */
    public void setDataset( XYDataset dataset )
    {
        if( dataset == null )
        {
            throw ChartUtils.createNullParameterException( "dataset" );
        }
        this.dataset = dataset;
        // updateReferences runs on each newly assigned dataset, including one read from XML in
        // readProperties.
        this.dataset.updateReferences();
    }

    /**
     * Returns the category axis of the plot.
     * 
     * @return The category axis of the plot.
     */
    public ContinuousNumberAxis getCategoryAxis()
    {
        return categoryAxis;
    }

    /**
     * Sets new category axis for the plot.
     * 
     * @param categoryAxis The new axis.
     */
    public void setCategoryAxis( ContinuousNumberAxis categoryAxis )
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
    public void setStyle( XYStyle style )
    {
        if( style == null )
        {
            throw ChartUtils.createNullParameterException( "style" );
        }
        this.style = style;
    }

    /**
     * Returns size coefficient of bubble chart.
     * 
     * @return Bubble chart coefficient.
     */
    public double getSizeCoefficient()
    {
        return sizeCoefficient;
    }

    /**
     * Sets size coefficient of bubble chart.
     * Coefficient must be from 0 to 1.
     * 
     * @param sizeCoefficient The size coefficient.
     */
    public void setSizeCoefficient( double sizeCoefficient )
    {
        // Both bounds are inclusive: 0 and 1 are accepted, while 1.5 or -0.1 throws.
        if( sizeCoefficient < 0 || sizeCoefficient > 1 )
        {
            throw new IllegalArgumentException( "Coefficient is out of range (0-1)." );
        }
        this.sizeCoefficient = sizeCoefficient;
    }

    /**
     * Refresh all auto generated titles of the chart.
     *
     * @param chartData The chart.
     */
    @Override
    public void refreshAutoTitles( Chart2 chartData )
    {
        if( this.dataset != null )
        {
            LabelProvider labelProvider = ( this.dataset ).getLabelProvider();
            // Styles are compared by identity; XYStyle.readResolve maps deserialized styles back
            // to SCATTER or BUBBLE, so the check still holds after deserialization.
            if( getStyle() == XYStyle.SCATTER )
            {
                ChartRenderer.setAutoTitle( chartData.getHeaderTitle(), ChartUtils.getMsg( "ScatterChart", chartData.getLocalizationResources() ) );
                String value = labelProvider.getLabel( 1 );
                ChartRenderer.setAutoTitle( chartData.getFootnote(), value );
            }
            else if( getStyle() == XYStyle.BUBBLE )
            {
                ChartRenderer.setAutoTitle( chartData.getHeaderTitle(), ChartUtils.getMsg( "BubbleChart", chartData.getLocalizationResources() ) );
                // The footnote combines the localized "BubbleSize" message with label 1, separated
                // by one space.
                String value = ChartUtils.getMsg( "BubbleSize", chartData.getLocalizationResources() ) + " " + labelProvider.getLabel( 1 );
                ChartRenderer.setAutoTitle( chartData.getFootnote(), value );
            }
            // The axis titles are set for either style: label 2 goes to the category axis and
            // label 4 to the data axis.
            ChartRenderer.setAutoTitle( getCategoryAxis().getTitle(), labelProvider.getLabel( 2 ) );
            ChartRenderer.setAutoTitle( getDataAxis().getTitle(), labelProvider.getLabel( 4 ) );
        }
    }

    /**
     * Returns null when neither isShowLabel nor isShowValue is true, because the pattern stays
     * empty. With both flags on, a scatter pattern is "{0}  ({1}, {2})" (series name, then x and
     * y), and a bubble pattern adds {3} for the z value.
     */
    XYItemLabelGenerator getItemLabelGenerator(Locale locale)
    {
        XYItemLabelGenerator generator = null;
        // The locale's default number format is used unless the plot's item label format is a
        // NumberFormat. In that case the format is switched to the given locale and used for every
        // value in the pattern.
        NumberFormat nf = NumberFormat.getInstance(locale);
        ChartFormat format = this.getItemLabelFormat();
        if (format instanceof NumberFormat)
        {
            format.setLocale(locale);
            nf = (NumberFormat)format;
        }
        if (this.getStyle().equals(XYStyle.SCATTER))
        {
            StringBuilder pattern = new StringBuilder();
            if (isShowLabel())
            {
                pattern.append("{0}");
                // Two spaces separate the series name from the value tuple, and only when both are
                // shown.
                if (isShowValue())
                    pattern.append("  ");
            }
            if (isShowValue())
            {
                pattern.append("({1}, {2})");
            }
            if (pattern.length() > 0)
                generator = new StandardXYItemLabelGenerator(pattern.toString(), nf, nf);
        }
        else if (this.getStyle().equals(XYStyle.BUBBLE))
        {
            StringBuilder pattern = new StringBuilder();
            if (isShowLabel())
            {
                pattern.append("{0}");
                if (isShowValue())
                    pattern.append("  ");
            }
            if (isShowValue())
            {
                pattern.append("({1}, {2}, {3})");
            }
            if (pattern.length() > 0)
                generator = new BubbleXYItemLabelGenerator(pattern.toString(), nf, nf, nf);
        }
        return generator;
    }


    @Override
    protected StringBuilder getSubProperties( int indentLevel )
    {
        StringBuilder sb = super.getSubProperties( indentLevel );
        // Written on every save, even at the default, so 0.3 is stored as "0.3".
        XMLUtilities.writeValueToken( sb, indentLevel, TOKEN_SIZE_COEFFICIENT, String.valueOf( getSizeCoefficient() ) );
        return sb;
    }

    @Override
    protected void saveSubProperties( PrintWriter pw, int indentLevel )
    {
        super.saveSubProperties( pw, indentLevel );
        // Dataset and axes are written one indent level deeper than the plot's own properties. The
        // dataset is skipped while null, but both axes are always written.
        indentLevel += 1;
        if( this.dataset != null )
        {
            DatasetUtilities.saveProperties( this.dataset, pw, indentLevel );
        }
        this.categoryAxis.saveProperties( pw, indentLevel, "CategoryAxis" );
        this.dataAxis.saveProperties( pw, indentLevel, "DataAxis" );
    }

    @Override
    public void readProperties( Element element, Chart2 chart )
    {
        super.readProperties( element, chart );
        NodeList subNodes = element.getChildNodes();
        for( int i = 0; i < subNodes.getLength(); i++ )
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
                else if( tempElement.getNodeName().equals( XYPlot.TOKEN_SIZE_COEFFICIENT ) )
                {
                    String value = tempElement.getAttribute( "value" );
                    if( value.length() > 0 )
                    {
                        // A parsed value outside 0 to 1, such as 2.0, is ignored and the current
                        // coefficient stays. The same range check as setSizeCoefficient keeps that
                        // setter from throwing here.
                        double coefficient = Double.valueOf( value );
                        if( coefficient >= 0 && coefficient <= 1 )
                        {
                            setSizeCoefficient( coefficient );
                        }
                    }
                }
                else if( tempElement.getNodeName().equals( "Dataset" ) )
                {
                    // The dataset goes through setDataset, so its null check and updateReferences
                    // also apply to data read from XML.
                    setDataset( (XYDataset)DatasetUtilities.readDataset( tempElement, chart ) );
                }
            }
        }
    }

    @Override
    public List getReferencedObject()
    {
    	// The list from super gets the category axis's referenced objects, then the data axis's.
    	List list = super.getReferencedObject();
    	list.addAll(this.categoryAxis.getReferencedObjects());
    	list.addAll(this.dataAxis.getReferencedObjects());
    	return list;
    }
}
