/*
 * Holds the settings of a stock chart: its style, an optional stock dataset, a group category
 * axis, a continuous number data axis and two integer settings for data point placement. The
 * constructors build both axes, so they start non-null, while the dataset stays null until
 * setDataset or readProperties supplies one. Saving goes through buildPropertyBuffer for the
 * scalar settings and writeChildProperties for the nested dataset and axes. readProperties
 * reverses this by matching child element names against the same tags. Every setter rejects null,
 * and the two placement settings pass through ChartUtil checks before they are stored.
 */
package com.inet.report.chart.plot;

import com.inet.report.ChartExtended;
import com.inet.report.ChartUtil;
import com.inet.report.ChartXmlReader;
import com.inet.report.chart.ChartXmlWriter;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.axis.GroupAxis;
import com.inet.report.chart.dataset.StockDataset;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Where the data are specified for the stock chart, and the layout decision is
 * set.
 */
public class StockPlot extends AbstractPlot
{

    /**
     * The default style for the chart - stock with high-low bars.
     */
    public static final StockStyle DEFAULT_STYLE = StockStyle.STOCK_HIGH_LOW;

    private StockStyle             style;

    /**
     * Null until assigned; setDataset refuses null, so once set it can be replaced but not
     * cleared.
     */
    private StockDataset           dataset;

    private GroupAxis              categoryAxis;

    private ContinuousNumberAxis   dataAxis;

    /**
     * Starts at 0 and is written to XML only when it differs from 0; readProperties applies only
     * 0, 1 or 2.
     */
    private int                    dataPointsAlignment;

    /**
     * Starts at 10 and is written only when it differs from 10; readProperties applies only 10
     * through 13.
     */
    private int                    dataPointsPosition;

    /**
     * Constructs all members with DEFAULT values.
     */
    public StockPlot()
    {
        this( DEFAULT_STYLE );
    }

    /**
     * Constructs all members with DEFAULT values.
     * 
     * @param style chart style
     */
    public StockPlot( StockStyle style )
    {
        if( style == null )
        {
            throw ChartUtil.nullParameterError( "style" ); //$NON-NLS-1$
        }
        this.style = style;
        // Axes are assigned through the null-checking setters, and readProperties later fills
        // these same objects instead of replacing them.
        setCategoryAxis( new GroupAxis() );
        setDataAxis( new ContinuousNumberAxis() );
        this.dataPointsAlignment = 0;
        // These starting values must match the values buildPropertyBuffer skips, or a reloaded
        // chart would not match the saved one.
        this.dataPointsPosition = 10;
    }

    /**
     * {@inheritDoc}
     */
    public StockDataset getDataset()
    {
        return dataset;
    }

    /**
     * {@inheritDoc}
     */
    public void setDataset( StockDataset dataset )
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
    public GroupAxis getCategoryAxis()
    {
        return categoryAxis;
    }

    /**
     * {@inheritDoc}
     */
    public void setCategoryAxis( GroupAxis categoryAxis )
    {
        if( categoryAxis == null )
        {
            throw ChartUtil.nullParameterError( "categoryAxis" ); //$NON-NLS-1$
        }
        this.categoryAxis = categoryAxis;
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
    public void setDataAxis( ContinuousNumberAxis dataAxis )
    {
        if( dataAxis == null )
        {
            throw ChartUtil.nullParameterError( "dataAxis" ); //$NON-NLS-1$
        }
        this.dataAxis = dataAxis;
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
    public void setStyle( StockStyle style )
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
    public int getDataPointsAlignment()
    {
        return dataPointsAlignment;
    }

    /**
     * {@inheritDoc}
     */
    public void setDataPointsAlignment( int dataPointsAlignment )
    {
        // The ChartUtil check runs before the field is changed.
        ChartUtil.checkAlignment( dataPointsAlignment );
        this.dataPointsAlignment = dataPointsAlignment;
    }

    /**
     * {@inheritDoc}
     */
    public int getDataPointsPosition()
    {
        return dataPointsPosition;
    }

    /**
     * {@inheritDoc}
     */
    public void setDataPointsPosition( int dataPointsPosition )
    {
        ChartUtil.checkPosition( dataPointsPosition );
        this.dataPointsPosition = dataPointsPosition;
    }

    /**
     * {@inheritDoc}
     */
    public void refreshAutoTitles( ChartExtended chart )
    {
        // Without a dataset the header title is left as it is; otherwise only the first title
        // label becomes the header auto title.
        if( dataset != null )
        {
            String[] dataLabels = dataset.getTitleLabels( dataset.getDataLabels() );
            chart.getHeaderTitle().setAutoTitle( dataLabels[0] );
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
     * {@inheritDoc}
     */
    protected final void writeChildProperties( PrintWriter writer, int tabCount )
    {
        super.writeChildProperties( writer, tabCount );
        // Children are written one indentation level deeper than this plot's own properties; the
        // increment only affects this call.
        tabCount++ ;

        if( dataset != null )
        {
            dataset.saveProperties( writer, tabCount );
        }

        // Both axes are always written, under the tag names that readProperties matches.
        categoryAxis.saveProperties( writer, tabCount, "CategoryAxis" ); //$NON-NLS-1$
        dataAxis.saveProperties( writer, tabCount, "DataAxis" ); //$NON-NLS-1$
    }

    /**
     * A buffer with the tags and values is returned for the property settings of
     * an object.
     * 
     * @return A buffer with the tags and values.
     */
    protected final StringBuffer buildPropertyBuffer( int tabCount )
    {
        StringBuffer sb = super.buildPropertyBuffer( tabCount );

        // Default values are omitted, so a plot with alignment 0 and position 10 adds nothing
        // here, and reading it back keeps the constructor values.
        if( getDataPointsAlignment() != 0 )
        {
            ChartXmlWriter.appendElementValue( sb,
                                               tabCount,
                                               "DataPointsAlignment", //$NON-NLS-1$
                                               String.valueOf( getDataPointsAlignment() ) );
        }
        if( getDataPointsPosition() != 10 )
        {
            ChartXmlWriter.appendElementValue( sb,
                                               tabCount,
                                               "DataPointsPosition", //$NON-NLS-1$
                                               String.valueOf( getDataPointsPosition() ) );
        }
        return sb;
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
            // Text and other non-element nodes, such as whitespace between tags, are skipped.
            if( !( childNodes.item( i ) instanceof Element ) )
            {
                continue;
            }
            Element e = (Element)childNodes.item( i );
            if( e.getNodeName().equals( "CategoryAxis" ) ) //$NON-NLS-1$
            {
                categoryAxis.readProperties( e );
            }
            else if( e.getNodeName().equals( "DataAxis" ) ) //$NON-NLS-1$
            {
                dataAxis.readProperties( e );
            }
            else if( e.getNodeName().equals( "DataPointsPosition" ) ) //$NON-NLS-1$
            {
                String value = e.getAttribute( "value" ); //$NON-NLS-1$
                // An empty value attribute is ignored; a non-numeric one makes Integer.parseInt
                // throw NumberFormatException.
                if( value.length() > 0 )
                {
                    int position = Integer.parseInt( value );
                    // Positions outside 10 to 13 are dropped without error before they reach the
                    // setter; for example, 14 leaves the current position unchanged.
                    if( position == 13
                        || position == 12
                        || position == 11
                        || position == 10 )
                    {
                        setDataPointsPosition( position );
                    }
                }
            }
            else if( e.getNodeName().equals( "DataPointsAlignment" ) ) //$NON-NLS-1$
            {
                String value = e.getAttribute( "value" ); //$NON-NLS-1$
                if( value.length() > 0 )
                {
                    int alignment = Integer.parseInt( value );
                    // Likewise only alignments 0, 1 and 2 are applied; 3 would be ignored.
                    if( alignment == 0
                        || alignment == 2
                        || alignment == 1 )
                    {
                        setDataPointsAlignment( alignment );
                    }
                }
            }
            else if( e.getNodeName().equals( "Dataset" ) ) //$NON-NLS-1$
            {
                // The created dataset must be a StockDataset for the cast to succeed, and a null
                // result would make setDataset throw.
                setDataset( (StockDataset)ChartXmlReader.createDataset( e, chart ) );
            }
        }
    }
}
