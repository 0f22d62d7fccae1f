package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.chart.dataset.ForAllRecordsDataset;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * Style of the line chart.
 */
@PublicApi
public class LineStyle extends ChartStyle
{
    /**
     * Style for line chart. <br>
     * In this style the series are overlapped each other.
     */
    public static final LineStyle LINE = new LineStyle( "LineStyle.LINE" );

    /**
     * Style for stacked line chart. <br>
     * In this style the series values are stacked each after other.
     */
    public static final LineStyle LINE_STACKED = new LineStyle( "LineStyle.LINE_STACKED" );

    /**
     * Style for percent line chart. <br>
     * In this style the series values are shown as percentage of the total
     * value.
     */
    public static final LineStyle LINE_PERCENT = new LineStyle( "LineStyle.LINE_PERCENT" );

    /**
     * Style for simple line chart with markers. <br>
     * In this style will be rendered markers on concrete values of the series.
     */
    public static final LineStyle LINE_MARKER = new LineStyle( "LineStyle.LINE_MARKER" );

    /**
     * Style for stacked line chart with markers. <br>
     * In this style will be rendered markers on concrete values of the series.
     */
    public static final LineStyle LINE_MARKER_STACKED = new LineStyle( "LineStyle.LINE_MARKER_STACKED" );

    /**
     * Style for percent line chart with markers. <br>
     * In this style the series values are shown as percentage of the total
     * value. Will be rendered markers on concrete values of the series.
     */
    public static final LineStyle LINE_MARKER_PERCENT = new LineStyle( "LineStyle.LINE_MARKER_PERCENT" );

    /**
     * The constructor.
     *
     * @param name The name of the style.
     */
    private LineStyle( String name )
    {
        super( name );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object object )
    {
        // Equality falls through to the style name, which also drives isSimpleLine and the other
        // checks.
        if( !super.equals( object ) )
        {
            return false;
        }
        if( !( object instanceof LineStyle ) )
        {
            return false;
        }
        LineStyle other = (LineStyle)object;

        if( !( toString().equals( other.toString() ) ) )
        {
            return false;
        }

        return true;
    }

    /**
     * The method creates the instance of the plot for this style. <br>
     * This plot will be used as the default plot of a new Chart object.
     *
     * @return the new plot
     */
    @Override
    public AbstractPlot getDefaultPlot()
    {
        return new LinePlot( this );
    }

    /**
     * Gets the list of datasets that are compatible with this chart style.
     *
     * @param chart the chart the datasets are created for
     * @return a list of Dataset instances
     */
    @Override
    public List getAllowedDatasets( Chart2 chart )
    {
        List ret = new ArrayList( 4 );
        ret.add( new ForAllRecordsDataset( chart ) );
        ret.add( new ForEachRecordDataset( chart ) );
        ret.add( new OneGroupDataset( chart ) );
        ret.add( new TwoGroupsDataset( chart ) );

        return ret;
    }

    /**
     * Checks whether this style is a simple chart.
     *
     * @return <code>true</code>-if the style is simple chart, <code>false
     *         </code>-otherwise.
     */
    public boolean isSimpleLine()
    {
        // Each style belongs to exactly one of the simple, stacked or percent groups; the marker
        // flag is separate from that grouping.
        return this.equals( LINE ) || this.equals( LINE_MARKER );
    }

    /**
     * Checks whether this style stacked is chart.
     *
     * @return <code>true</code>-if the style is stacked chart, <code>false
     *         </code>-otherwise.
     */
    public boolean isStackedLine()
    {
        return this.equals( LINE_STACKED ) || this.equals( LINE_MARKER_STACKED );
    }

    /**
     * Checks whether this style percent is chart.
     *
     * @return <code>true</code>-if the style is percent chart, <code>false
     *         </code>-otherwise.
     */
    public boolean isPercentLine()
    {
        return this.equals( LINE_PERCENT ) || this.equals( LINE_MARKER_PERCENT );
    }

    /**
     * Checks whether this style has makers on the chart.
     *
     * @return <code>true</code>-if the style has markers, <code>false</code>-
     *         otherwise.
     */
    public boolean isMarkerLine()
    {
        return this.equals( LINE_MARKER ) || this.equals( LINE_MARKER_PERCENT ) || this.equals( LINE_MARKER_STACKED );
    }

    /**
     * Deserialisation maps back to the matching constant so equals and identity checks against the
     * constants still hold; an unknown name resolves to null.
     */
    private Object readResolve() throws ObjectStreamException
    {
        LineStyle ret = null;

        if( this.equals( LINE ) )
        {
            ret = LINE;
        }
        else if( this.equals( LINE_MARKER ) )
        {
            ret = LINE_MARKER;
        }
        else if( this.equals( LINE_MARKER_PERCENT ) )
        {
            ret = LINE_MARKER_PERCENT;
        }
        else if( this.equals( LINE_MARKER_STACKED ) )
        {
            ret = LINE_MARKER_STACKED;
        }
        else if( this.equals( LINE_PERCENT ) )
        {
            ret = LINE_PERCENT;
        }
        else if( this.equals( LINE_STACKED ) )
        {
            ret = LINE_STACKED;
        }

        return ret;
    }
}
