/*
 * Holds the settings of a scatter or bubble chart: its style, an optional XY dataset, two
 * continuous number axes and a size coefficient limited to 0 through 1. Construction creates both
 * axes, while the dataset remains null until setDataset or readProperties supplies one.
 * buildPropertyBuffer writes the coefficient and writeChildProperties writes the nested dataset
 * and axes; readProperties matches the same tag names to restore them. refreshAutoTitles derives
 * the header, footnote and axis titles from the style and from the dataset's title labels.
 */
package com.inet.report.chart.plot;

import com.inet.report.ChartExtended;
import com.inet.report.ChartUtil;
import com.inet.report.ChartXmlReader;
import com.inet.report.chart.ChartXmlWriter;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.dataset.XYDataset;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Where the data are specified for the scattered and bubble chart, and the
 * layout decision is set.
 */
public class XYPlot extends AbstractPlot
{

    /** The default style for the chart. */
    public static final XYStyle  DEFAULT_STYLE     = XYStyle.SCATTER;

    /** The default size-coefficient for the chart. */
    public static final double   DEFAULT_SIZE_COEFFICIENT = 0.30;

    private XYStyle              style;

    /**
     * Null until assigned; setDataset refuses null, so it can be replaced but not cleared.
     */
    private XYDataset            dataset;

    private ContinuousNumberAxis categoryAxis;

    private ContinuousNumberAxis dataAxis;

    /**
     * Starts at 0.30; setSizeCoefficient throws for values below 0 or above 1, and readProperties
     * skips such values.
     */
    private double               sizeCoefficient;

    /**
     * Constructs all members with DEFAULT values.
     */
    public XYPlot()
    {
        this( DEFAULT_STYLE );
    }

    /**
     * Constructs all members with DEFAULT values.
     * 
     * @param style chart style
     */
    public XYPlot( XYStyle style )
    {
        if( style == null )
        {
            throw ChartUtil.nullParameterError( "style" ); //$NON-NLS-1$
        }
        this.style = style;
        setCategoryAxis( new ContinuousNumberAxis() );
        setDataAxis( new ContinuousNumberAxis() );
        this.sizeCoefficient = DEFAULT_SIZE_COEFFICIENT;
    }

    /**
     * {@inheritDoc}
     */
    public XYDataset getDataset()
    {
        return dataset;
    }

    /**
     * {@inheritDoc}
     */
    public void setDataset( XYDataset dataset )
    {
        if( dataset == null )
        {
            throw ChartUtil.nullParameterError( "dataset" ); //$NON-NLS-1$
        }
        this.dataset = dataset;
    }

    /**
     * {@inheritDoc}
     */
    public ContinuousNumberAxis getCategoryAxis()
    {
        return categoryAxis;
    }

    /**
     * {@inheritDoc}
     */
    public void setCategoryAxis( ContinuousNumberAxis xAxis )
    {
        if( xAxis == null )
        {
            throw ChartUtil.nullParameterError( "categoryAxis" ); //$NON-NLS-1$
        }
        categoryAxis = xAxis;
    }

    /**
     * {@inheritDoc}
     */
    public ContinuousNumberAxis getDataAxis()
    {
        return dataAxis;
    }

    /**
     * {@inheritDoc}
     */
    public void setDataAxis( ContinuousNumberAxis yAxis )
    {
        if( yAxis == null )
        {
            throw ChartUtil.nullParameterError( "dataAxis" ); //$NON-NLS-1$
        }
        dataAxis = yAxis;
    }

    /**
     * {@inheritDoc}
     */
    public ChartStyle getStyle()
    {
        return style;
    }

    /**
     * {@inheritDoc}
     */
    public void setStyle( XYStyle style )
    {
        if( style == null )
        {
            throw ChartUtil.nullParameterError( "style" ); //$NON-NLS-1$
        }
        this.style = style;
    }

    /**
     * {@inheritDoc}
     */
    public double getSizeCoefficient()
    {
        return sizeCoefficient;
    }

    /**
     * {@inheritDoc}
     * 
     * @throws IllegalArgumentException if the coefficient is out of range 0 - 1.
     */
    public void setSizeCoefficient( double sizeCoefficient )
    {
        // Both bounds are inclusive, so 0 and 1 are accepted, while -0.1 or 1.01 throw.
        if( ( sizeCoefficient < 0 ) || ( sizeCoefficient > 1 ) )
        {
            throw new IllegalArgumentException( "Coefficient is out of range." ); //$NON-NLS-1$
        }
        this.sizeCoefficient = sizeCoefficient;
    }

    /**
     * {@inheritDoc}
     */
    public void refreshAutoTitles( ChartExtended chart )
    {
        // Nothing changes without a dataset; with one, the label array must hold at least five
        // entries, since indexes 1, 2 and 4 are read.
        if( dataset != null )
        {
            String[] dataLabels = dataset.getTitleLabels( dataset.getDataLabels() );

            // Styles are compared by identity, which works because XYStyle has a private
            // constructor and only the SCATTER and BUBBLE constants. A style matching neither
            // leaves the header and footnote alone but still sets the axis titles.
            if( getStyle() == XYStyle.SCATTER )
            {
                chart.getHeaderTitle().setAutoTitle( ChartUtil.getLocalizedMessage( "ScatterChart",
                                                          chart.getLocalizationResources() ) );
                chart.getFootnote().setAutoTitle( dataLabels[1] );
            }
            else if( getStyle() == XYStyle.BUBBLE )
            {
                chart.getHeaderTitle().setAutoTitle( ChartUtil.getLocalizedMessage( "BubbleChart",
                                                           chart.getLocalizationResources() ) );
                // The footnote joins the localized bubble size text, a space and the second label;
                // for example, texts "Size" and "Volume" give "Size Volume".
                chart.getFootnote().setAutoTitle( new StringBuffer().append(
                                                      ChartUtil.getLocalizedMessage( "BubbleSize",
                                                                chart.getLocalizationResources() ) ).append( " " ).append(
                                                      dataLabels[1] ).toString() );
            }
            // Axis titles come from labels 2 and 4 whatever the style.
            getCategoryAxis().getTitle().setAutoTitle( dataLabels[2] );
            getDataAxis().getTitle().setAutoTitle( dataLabels[4] );
        }
    }

    public List getReferencedObject()
    {
        // Adds the dataset's referenced objects to the superclass list, so that list must accept
        // additions.
        List list = super.getReferencedObject();

        if( getDataset() != null )
        {
            list.addAll( getDataset().getReferencedObject() );
        }
        return list;
    }

    /**
     * A buffer with the tags and values is returned for the property settings
     * of an object.
     * 
     * @return A buffer with the tags and values.
     */
    protected final StringBuffer buildPropertyBuffer( int tabCount )
    {
        StringBuffer sb = super.buildPropertyBuffer( tabCount );
        // Unlike the stock plot's optional settings, the coefficient is written even when it
        // equals the default 0.30.
        ChartXmlWriter.appendElementValue( sb,
                                           tabCount,
                                           "SizeCoefficient", //$NON-NLS-1$
                                           String.valueOf( getSizeCoefficient() ) );
        return sb;
    }

    /**
     * {@inheritDoc}
     */
    protected final void writeChildProperties( PrintWriter w, int tabCount )
    {
        super.writeChildProperties( w, tabCount );
        // Nested elements are indented one level below the plot's own properties.
        tabCount++ ;
        if( dataset != null )
        {
            dataset.saveProperties( w, tabCount );
        }
        // Both axes are always saved, under the tag names readProperties expects.
        categoryAxis.saveProperties( w, tabCount, "CategoryAxis" ); //$NON-NLS-1$
        dataAxis.saveProperties( w, tabCount, "DataAxis" ); //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    public void readProperties( Element ele, ChartExtended chart )
    {
        super.readProperties( ele, chart );

        NodeList childNodes = ele.getChildNodes();

        for( int i = 0; i < childNodes.getLength(); i++ )
        {
            // Non-element nodes, such as whitespace text, are skipped.
            if( !( childNodes.item( i ) instanceof Element ) )
            {
                continue;
            }
            Element e = (Element)childNodes.item( i );
            if( e.getNodeName().equals( "CategoryAxis" ) ) //$NON-NLS-1$
            {
                // The existing axis objects are updated in place rather than replaced.
                categoryAxis.readProperties( e );
            }
            else if( e.getNodeName().equals( "DataAxis" ) ) //$NON-NLS-1$
            {
                dataAxis.readProperties( e );
            }
            else if( e.getNodeName().equals( "SizeCoefficient" ) ) //$NON-NLS-1$
            {
                String value = e.getAttribute( "value" ); //$NON-NLS-1$
                // An empty attribute is ignored, and an unparsable one makes Double.valueOf throw
                // NumberFormatException.
                if( value.length() > 0 )
                {
                    double coef = Double.valueOf( value ).doubleValue();
                    // The range is checked before the setter, so an out-of-range stored value such
                    // as 1.5 is skipped instead of throwing, while 0.5 would be applied.
                    if( ( coef >= 0 ) && ( coef <= 1 ) )
                    {
                        this.setSizeCoefficient( coef );
                    }
                }
            }
            else if( e.getNodeName().equals( "Dataset" ) ) //$NON-NLS-1$
            {
                // The created dataset must be an XYDataset for the cast, and a null result would
                // make setDataset throw.
                setDataset( (XYDataset)ChartXmlReader.createDataset( e, chart ) );
            }
        }
    }
}
