package com.inet.report.chart.axis;

import com.inet.annotations.PublicApi;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartHelper;
import com.inet.report.chart.ChartPropertyHelper;

import java.io.PrintWriter;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The <code>ContinuousDateAxis</code> describes dynamic generated date ticks. In case that a step is defined, the
 * positions of tick labels are selected one after another - based on a start date - rather than being spread over the
 * axis.
 */
@PublicApi
public class ContinuousDateAxis extends BaseAxis implements ChartAxis, MarkedAxis
{

    /** One step contains one millisecond. */
    public static final int STEP_MILLISECOND = 1;

    /** One step contains one second. */
    public static final int STEP_SECOND = 2;

    /** One step contains one minute. */
    public static final int STEP_MINUTE = 3;

    /** One step contains one hour. */
    public static final int STEP_HOUR = 4;

    /** One step contains one day. */
    public static final int STEP_DAY = 5;

    /** One step contains one month. */
    public static final int STEP_MONTH = 7;

    /** One step contains one year. */
    public static final int STEP_YEAR = 9;

    /** The automatic step size. */
    public static final int STEP_AUTO = 0;

    /**
     * The default number of steps.
     */
    private static final Integer DEFAULT_STEP_WIDTH_TYPE = STEP_MILLISECOND;

    private DateRange dateRange = new DateRange();

    /**
     * Null means no explicit step width, which setDateStepWidthType treats as STEP_AUTO.
     */
    private Integer dateStepWidthType;

    /**
     * Starts at 1, reusing the STEP_MILLISECOND constant's value as the number of steps, and
     * buildProperties writes it because it is not null.
     */
    private Integer numberOfDateSteps = DEFAULT_STEP_WIDTH_TYPE;

    private boolean automaticScale = true;

    private boolean rotateLabels = false;

    private ArrayList markers = new ArrayList();

    // is true if the data point ranges of all data series are identical
    private boolean rangeLocked = false;

    /**
     * Returns whether a automatic calculated scale is used.
     *
     * @return <code>true</code> if a automatic calculated scale is used.
     */
    public boolean isAutomaticScale()
    {
        return automaticScale;
    }

    /**
     * Sets whether a automatic calculated scale should be used.
     *
     * @param isAutomaticScale New value for the automatic scale.
     */
    public void setAutomaticScale( boolean isAutomaticScale )
    {
        this.automaticScale = isAutomaticScale;
    }

    /**
     * Returns whether the labels should be rotated.
     *
     * @return <code>true</code> if the labels should be rotated.
     */
    public boolean isRotateLabels()
    {
        return rotateLabels;
    }

    /**
     * Sets whether the labels should be rotated.
     *
     * @param rotate <code>true</code> if the labels should be rotated.
     */
    public void setRotateLabels( boolean rotate )
    {
        rotateLabels = rotate;
    }

    /**
     * Returns the currently used date range for this axis.
     *
     * @return The currently used date range for this axis.
     */
    public DateRange getDateRange()
    {
        return this.dateRange;
    }

    /**
     * Sets the date range to use for this axis.
     *
     * @param range The date range to use for this axis.
     */
    public void setDateRange( DateRange range )
    {
        if( range == null )
        {
            throw ChartHelper.nullParameterError( "range" );
        }
        this.dateRange = range;
    }

    /**
     * Returns the step in which the "distance" between any two dates should be measured.
     * <p>
     * <b>Example:</b><br>
     * <i>start date = 20.4.1999, 12:15 <br>
     * end date = 22.4.1999,13:05</i><br>
     * With a <b>month</b> step would the distance be <code>0</code> (only one date "use" the month April).
     * <p>
     * With a <b>day</b> step would the distance be <code>2</code> (three dates "use" days, but two "distances").
     *
     * @return The date step to use.
     * @see #setDateStepWidthType(Integer)
     * @see #getNumberOfDateSteps()
     * @see #setNumberOfDateSteps(Integer)
     * @see #STEP_AUTO The automatic step size.
     */
    public Integer getDateStepWidthType()
    {
        return dateStepWidthType;
    }

    /**
     * Sets the step in which the "distance" between any two dates should be measured.
     * <p>
     * <b>Example:</b><br>
     * <i>start date = 20.4.1999, 12:15 <br>
     * end date = 22.4.1999,13:05</i><br>
     * With a <b>month</b> step would the distance be <code>0</code> (only one date "use" the month April).
     * <p>
     * With a <b>day</b> step would the distance be <code>2</code> (three dates "use" days, but two "distances").
     *
     * @param dateStep the new step width. Valid values are:
     *            <ul>
     *            <li>{@link #STEP_MILLISECOND STEP_MILLISECOND} <li>{@link #STEP_SECOND STEP_SECOND}</li> <li>{@link #STEP_MINUTE STEP_MINUTE} <li>{@link #STEP_HOUR STEP_HOUR}</li> <li>{@link #STEP_DAY STEP_DAY}
     *            <li>{@link #STEP_MONTH STEP_MONTH}</li> <li>{@link #STEP_YEAR STEP_YEAR}</li> <li>{@link #STEP_AUTO STEP_AUTO}</li>
     *            <li><code>null</code> to use the default
     *            ({@link #STEP_AUTO})</li>
     *            </ul>
     * @see #setNumberOfDateSteps(Integer)
     * @see #setDateStepWidthType(Integer)
     */
    public void setDateStepWidthType( Integer dateStep )
    {
        if( dateStep != null )
        {
            int step = dateStep.intValue();
            // Only the eight STEP_ constants are accepted; values like 6 or 8 between them throw.
            if( step != STEP_AUTO && step != STEP_DAY && step != STEP_HOUR && step != STEP_MILLISECOND
                && step != STEP_MINUTE && step != STEP_MONTH && step != STEP_SECOND && step != STEP_YEAR )
            {
                throw new IllegalArgumentException( "Not supported date step: " + step );
            }
        }
        this.dateStepWidthType = dateStep;
    }

    /**
     * Returns the optional number of date steps to show. <code>null</code> means that a continuous date axis has enough
     * space to show all the dates beginning from the first date, incrementing it through each category. For a
     * measurable time scale (manually fixed), the possible solution is calculated and displayed. For instance if you
     * need to display the months April to to September, so the 'Start Date'=13 Apr 1993, and 'Number of Divisions'=6,
     * 'Step'=monthly. If the available space doesn't allow to display all fixed dates, only the reduced number will be
     * displayed.
     *
     * @return The optional number of date steps to show.
     * @see #setNumberOfDateSteps(Integer)
     */
    public Integer getNumberOfDateSteps()
    {
        return numberOfDateSteps;
    }

    /**
     * Sets the optional number of ticks to show. The value could be <code>null</code> which means that a continuous
     * date axis has enough space to show all the dates. For a measurable time scale (manually fixed), the possible
     * solution is calculated and displayed.
     *
     * @param numberOfSteps The optional number of ticks to set.
     * @see #getNumberOfDateSteps()
     */
    public void setNumberOfDateSteps( Integer numberOfSteps )
    {
        // Null is allowed and means no fixed number of steps; zero and negative numbers are
        // rejected.
        if( numberOfSteps != null && numberOfSteps <= 0 )
        {
            throw new IllegalArgumentException( "Parameter 'numberOfDateSteps' less or equal zero." ); //$NON-NLS-1$
        }

        this.numberOfDateSteps = numberOfSteps;
    }

    /**
     * Adds a new marker to this axis. A marker represents an value interval or a value on the axis.
     *
     * @param marker The new marker to add.
     */
    public void addMarker( AbstractMarker marker )
    {
        if( marker == null )
        {
            throw ChartHelper.nullParameterError( "marker" );
        }
        markers.add( marker );
    }

    /**
     * Returns the marker at the given index. The returned maker is the original object.
     *
     * @param index The index of the marker, that should be returned. A valid index is a positive number greater than -1
     *            and less than {@link #getMarkersCount()}
     * @return The marker at the given position.
     */
    @Override
    public AbstractMarker getMarker( int index )
    {
        AbstractMarker marker = null;
        // An index outside 0 to getMarkersCount()-1 throws IndexOutOfBoundsException from the
        // list.
        marker = (AbstractMarker)markers.get( index );
        return marker;
    }

    /**
     * Removes the marker at the given position from this axis.
     *
     * @param index The index of the marker, that should be removed. A valid index is a positive number greater than -1
     *            and less than {@link #getMarkersCount()}
     */
    public void removeMarker( int index )
    {
        markers.remove( index );
    }

    /**
     * Returns the count of markers on this axis.
     *
     * @return The count of markers on this axis.
     */
    @Override
    public int getMarkersCount()
    {
        return markers.size();
    }

    /**
     * Returns whether the data point ranges of all data series are identical.
     *
     * @return true if the data point ranges are identical
     */
    boolean isRangeLocked()
    {
        return rangeLocked;
    }

    /**
     * Set whether the data point ranges are identical (only for internal calculations)
     *
     * @param rangeLocked true if the data point ranges are identical
     */
    void setRangeLocked( boolean rangeLocked )
    {
        this.rangeLocked = rangeLocked;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected StringBuilder buildProperties( int ind )
    {
        StringBuilder buff = super.buildProperties( ind );

        // date range
        getDateRange().saveProperties( buff, ind );
        // automatic scale
        if( !isAutomaticScale() )
        {
            ChartPropertyHelper.appendProperty( buff, ind, "AutomaticScale",
                String.valueOf( isAutomaticScale() ) );
        }
        // label vertical
        if( rotateLabels )
        {
            ChartPropertyHelper.appendProperty( buff, ind, "LabelVertical",
                String.valueOf( isRotateLabels() ) );
        }
        // number of divisions
        if( getNumberOfDateSteps() != null )
        {
            ChartPropertyHelper.appendProperty( buff, ind, "NumberOfDivisions",
                getNumberOfDateSteps().toString() );
        }
        // step width
        if( getDateStepWidthType() != null )
        {
            ChartPropertyHelper.appendProperty( buff, ind, "StepWidth",
                getDateStepWidthType().toString() );
        }
        return buff;
    }

    /**
     * overwritten to add the markers
     */
    @Override
    protected void saveChildProperties( PrintWriter a_dw, int a_ind )
    {
        super.saveChildProperties( a_dw, a_ind );

        final String ctInd = BaseUtils.indent( a_ind );
        a_ind += 1;

        // markers
        if( getMarkersCount() > 0 )
        {
            // open
            ChartPropertyHelper.writeTag( a_dw, ctInd, "Markers",
                new StringBuilder( "count".length() + 4 ), false );

            for( int i = 0; i < getMarkersCount(); i++ )
            {
                getMarker( i ).saveProperties( a_dw, a_ind );
            }

            // close
            ChartPropertyHelper.writeTag( a_dw, ctInd, "Markers", null, true );
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readProperties( Element parentElement, Chart2 report )
    {
        // read axis properties
        super.readProperties( parentElement, report );

        //read all properties from the xml nodes of the parent element 'axisNode'
        NodeList parentChildNodes = parentElement.getChildNodes();
        for( int i = 0; i < parentChildNodes.getLength(); i++ )
        {
            if( ( parentChildNodes.item( i ) instanceof Element ) )
            {
                //get next xml node
                Element parentChildNode = (Element)parentChildNodes.item( i );

                if( parentChildNode.getNodeName().equals( "RangeDate" ) )
                {
                    //read the data range from the xml node
                    getDateRange().readProperties( parentChildNode );
                }
                else if( parentChildNode.getNodeName().equals( "AutomaticScale" ) )
                {
                    //read the automatic axis scale from the xml node
                    String attributeValue = parentChildNode.getAttribute( "value" );
                    if( attributeValue.length() > 0 )
                    {
                        setAutomaticScale( Boolean.valueOf( attributeValue ) );
                    }
                }
                else if( parentChildNode.getNodeName().equals( "LabelVertical" ) )
                {
                    //read the label rotation from the xml node
                    String attributeValue = parentChildNode.getAttribute( "value" );
                    if( attributeValue.length() > 0 )
                    {
                        setRotateLabels( Boolean.valueOf( attributeValue ) );
                    }
                }
                else if( parentChildNode.getNodeName().equals( "NumberOfDivisions" ) )
                {
                    //read the number of divisions from the xml node
                    String attributeValue = parentChildNode.getAttribute( "value" );
                    if( attributeValue.length() > 0 )
                    {
                        Integer number = new Integer( attributeValue );
                        // Zero or negative counts are skipped, so setNumberOfDateSteps never
                        // throws here; a non-numeric value throws NumberFormatException.
                        if( number != null && number > 0 )
                        {
                            setNumberOfDateSteps( number );
                        }
                    }
                }
                else if( parentChildNode.getNodeName().equals( "StepWidth" ) )
                {
                    //read the step width type from the xml node
                    String attributeValue = parentChildNode.getAttribute( "value" );
                    if( attributeValue.length() > 0 )
                    {
                        Integer stepWidthType = new Integer( attributeValue );
                        if( stepWidthType != null )
                        {
                            int type = stepWidthType.intValue();
                            // This list leaves out STEP_AUTO, so a stored 0 is ignored and the
                            // current width is kept.
                            if( type == STEP_MILLISECOND || type == STEP_SECOND || type == STEP_MINUTE
                                || type == STEP_HOUR || type == STEP_DAY || type == STEP_MONTH || type == STEP_YEAR )
                            {
                                setDateStepWidthType( stepWidthType );
                            }
                        }
                    }
                }
                else if( parentChildNode.getNodeName().equals( "Markers" ) )
                {
                    //read all markers from the xml node
                    markers = ChartPropertyHelper.readMarkers( parentChildNode, report );
                }

            }
        }
    }
}
