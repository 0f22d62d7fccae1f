package com.inet.report.chart.axis;

import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.chart.XMLUtilities;

import java.io.PrintWriter;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The axis definition for an axis with changing a date axis value. Specifies the properties for the corresponding axis.
 * 
 */
public class ContinuousDateAxis extends BaseAxis implements ContinuousAxis, MarkerAxis
{

    /**
     * Define automatically range and step width.
     */
    public static final int STEP_AUTO = 0;

    /**
     * Define milliseconds for step with and range steps.
     */
    public static final int STEP_MILLISECOND = 1;

    /**
     * Define seconds for step with and range steps.
     */
    public static final int STEP_SECOND = 2;

    /**
     * Define minutes for step with and range steps.
     */
    public static final int STEP_MINUTE = 3;

    /**
     * Define hours for step with and range steps.
     */
    public static final int STEP_HOUR = 4;

    /**
     * Define days for step with and range steps.
     */
    public static final int STEP_DAY = 5;

    /**
     * Define months for step with and range steps.
     */
    public static final int STEP_MONTH = 7; // there is no value 6;

    /**
     * Define years for step with and range steps.
     */
    public static final int STEP_YEAR = 9; // there is no value 8;

    /**
     * The default number of date steps has the same default as the number of division xml token has.
     */
    private static final Integer DEFAULT_NUMBER_OF_STEPS = 1;

    /**
     * The date range.
     */
    private DateRange range = new DateRange();

    /**
     * The step width of the date axis.
     */
    private Integer dateStep;

    /**
     * The number of date steps not null or zero.
     */
    private Integer numberOfDateSteps = DEFAULT_NUMBER_OF_STEPS;

    /**
     * Flag, that the scaling is to be set automatically.
     */
    private boolean isAutomaticScale = true;

    /**
     * Flag, that the axis label is to be rotated.
     */
    private boolean rotateLabels = false;

    /**
     * Array of markers.
     */
    private ArrayList markers = new ArrayList();

    /**
     * Only relevant for bar charts with a continuous data axis that is gown horizontally.
     */
    private boolean invertedByHorizontalContinuous = false;

    /**
     * Flag, that the scaling is to be set automatically.
     * @return Returns true if automatic scaling is set, false otherwise.
     * @see #setAutomaticScale(boolean)
     */
    public boolean isAutomaticScale()
    {
        return isAutomaticScale;
    }

    /**
     * Flag, that the scaling is to be set automatically.
     * @param isAutomaticScale The isAutomaticScale to set.
     * @see #isAutomaticScale
     */
    public void setAutomaticScale( boolean isAutomaticScale )
    {
        this.isAutomaticScale = isAutomaticScale;
    }

    /**
     * Flag, that the axis label is to be rotated.
     * @return Returns true if rotating is set.
     * @see #setRotateLabels(boolean)
     */
    public boolean isRotateLabels()
    {
        return rotateLabels;
    }

    /**
     * Flag, that the axis label is to be rotated.
     * @param rotateLabels set to true if rotating is set.
     * @see #isRotateLabels()
     */
    public void setRotateLabels( boolean rotateLabels )
    {
        this.rotateLabels = rotateLabels;
    }

    /**
     * @return Returns the range.
     */
    public DateRange getDateRange()
    {
        return range;
    }

    /**
     * @param cdr The range to set.
     */
    public void setDateRange( DateRange cdr )
    {
        if( cdr == null )
            throw ChartUtils.createNullParameterException( "range" );
        range = cdr;
    }

    /**
     * @return {@link #STEP_AUTO}, {@link #STEP_MILLISECOND}, {@link #STEP_SECOND}, {@link #STEP_MINUTE},
     *         {@link #STEP_HOUR}, {@link #STEP_DAY}, {@link #STEP_MONTH}, {@link #STEP_YEAR} may be null
     * @see #setDateStepWidthType(Integer)
     */
    public Integer getDateStepWidthType()
    {
        return dateStep;
    }

    /**
     * @param dateStep {@link #STEP_AUTO}, {@link #STEP_MILLISECOND}, {@link #STEP_SECOND}, {@link #STEP_MINUTE},
     *            {@link #STEP_HOUR}, {@link #STEP_DAY}, {@link #STEP_MONTH}, {@link #STEP_YEAR} STEP_YEAR or null.
     * @see #getDateStepWidthType()
     */
    public void setDateStepWidthType( Integer dateStep )
    {
        if( dateStep != null )
        {
            switch( dateStep.intValue() )
            {
                // STEP_AUTO is accepted here but skipped by the XML reader, so an axis read from
                // XML can only end up with automatic stepping by leaving the step width unset.
                case STEP_AUTO:// is zero
                case STEP_DAY:
                case STEP_HOUR:
                case STEP_MINUTE:
                case STEP_MONTH:
                case STEP_SECOND:
                case STEP_MILLISECOND:
                case STEP_YEAR:
                    break;
                // Unused codes such as 6 and 8 are refused; null is allowed and means no step type
                // was set.
                default:
                    throw new IllegalArgumentException( "Not supported date step: " + dateStep );
            }
        }
        this.dateStep = dateStep;
    }

    /**
     * Gets the desired number of steps for the axis to divide into equal steps.
     * @return the desired number of steps, may be null.
     */
    public Integer getNumberOfDateSteps()
    {
        return numberOfDateSteps;
    }

    /**
     * Sets the desired number of steps for the axis to divide into equal steps. Setting a value greater zero sets a
     * fix number of steps. A null value represents automatic division, so the numbers of steps is choosen to improve
     * readability.
     * @param numberOfDateSteps the numberOfSteps to set, may be null.
     */
    public void setNumberOfDateSteps( Integer numberOfDateSteps )
    {
        // Null is allowed and means automatic division; zero and negative counts throw.
        if( numberOfDateSteps != null && numberOfDateSteps.intValue() <= 0 )
        {
            throw new IllegalArgumentException( "Parameter 'numberOfDateSteps' less or equal zero." );
        }
        this.numberOfDateSteps = numberOfDateSteps;
    }

    /**
     * {@inheritDoc}
     */
    public void addMarker( AbstractMarker marker )
    {
        if( marker == null )
            throw ChartUtils.createNullParameterException( "marker" );
        // Duplicates are allowed; the same marker may be added more than once.
        markers.add( marker );
    }

    /**
     * {@inheritDoc}
     */
    public AbstractMarker getMarker( int i )
    {
        return (AbstractMarker)markers.get( i );
    }

    /**
     * {@inheritDoc}
     */
    public void removeMarker( int i )
    {
        markers.remove( i );
    }

    /**
     * {@inheritDoc}
     */
    public int getMarkersCount()
    {
        return markers.size();
    }

    /**
     * Only relevant for bar charts with a continuous data axis that is gown horizontally.
     * 
     * @return Returns the decremental.
     */
    boolean isInvertedByHorizontalContinuous()
    {
        return invertedByHorizontalContinuous;
    }

    /**
     * Only relevant for bar charts with a continuous data axis that is gown horizontally.
     * 
     * @param decremental The decremental to set.
     */
    void setInvertedByHorizontalContinuous( boolean decremental )
    {
        invertedByHorizontalContinuous = decremental;
    }

    /**
     * {@inheritDoc}
     */
    protected StringBuilder getSubProperties( int level )
    {
        // The base tokens come first, so the date tokens always follow them in the output.
        StringBuilder b = super.getSubProperties( level );
        getDateRange().saveProperties( b, level );
        // Only the non-default value false is written; reading keeps true when the token is
        // absent.
        if( !isAutomaticScale() )
        {
            XMLUtilities.writeValueToken( b, level, "AutomaticScale", String
                .valueOf( isAutomaticScale() ) );
        }
        if( rotateLabels )
            XMLUtilities.writeValueToken( b, level, "LabelVertical", String
                .valueOf( isRotateLabels() ) );
        // The count is written whenever it is set, including its default of 1.
        if( getNumberOfDateSteps() != null )
            XMLUtilities.writeValueToken( b, level, "NumberOfDivisions", getNumberOfDateSteps()
                .toString() );
        // The step type is written whenever it is set; the reader ignores STEP_AUTO.
        if( getDateStepWidthType() != null )
        {
            XMLUtilities.writeValueToken( b, level, "StepWidth", getDateStepWidthType().toString() );
        }
        return b;
    }

    /**
     * {@inheritDoc}
     */
    protected void saveSubProperties( PrintWriter printWriter, int level )
    {
        super.saveSubProperties( printWriter, level );
        String indent = BaseUtils.getIndent( level );
        level++;
        if( getMarkersCount() > 0 )
        {
            // The builder passed as attributes is empty, so the Markers token gets no attributes.
            XMLUtilities.writeExpandedToken( printWriter, indent, "Markers", new StringBuilder(
                "count".length() + 4 ), false );
            for( int ii = 0; ii < getMarkersCount(); ii++ )
            {
                getMarker( ii ).saveProperties( printWriter, level );
            }
            XMLUtilities.writeExpandedToken( printWriter, indent, "Markers", null, true );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void readProperties( Element nod, Chart2 chart )
    {
        // The base class reads the shared tokens first; this loop walks the same children again
        // for the date-specific ones.
        super.readProperties( nod, chart );
        NodeList list = nod.getChildNodes();
        for( int i = 0; i < list.getLength(); i++ )
        {
            if( list.item( i ) instanceof Element )
            {
                Element elem = (Element)list.item( i );
                if( elem.getNodeName().equals( "RangeDate" ) )
                {
                    getDateRange().readProperties( elem );
                }
                else if( elem.getNodeName().equals( "AutomaticScale" ) )
                {
                    String s = elem.getAttribute( "value" );
                    if( s.length() > 0 )
                        setAutomaticScale( Boolean.valueOf( s ).booleanValue() );
                }
                else if( elem.getNodeName().equals( "LabelVertical" ) )
                {
                    String s = elem.getAttribute( "value" );
                    if( s.length() > 0 )
                        setRotateLabels( Boolean.valueOf( s ).booleanValue() );
                }
                else if( elem.getNodeName().equals( "NumberOfDivisions" ) )
                {
                    String s = elem.getAttribute( "value" );
                    if( s.length() > 0 )
                    {
                        Integer ii = new Integer( s );
                        // Counts of zero or below are ignored rather than passed to the setter,
                        // which would throw. A non-numeric value makes the Integer constructor
                        // throw.
                        if( ii != null && ii.intValue() > 0 )
                            setNumberOfDateSteps( ii );
                    }
                }
                else if( elem.getNodeName().equals( "StepWidth" ) )
                {
                    String s = elem.getAttribute( "value" );
                    if( s.length() > 0 )
                    {
                        Integer ii = new Integer( s );
                        if( ii != null )
                        {
                            // STEP_AUTO and unknown codes are silently ignored and leave the
                            // current step type as it is.
                            switch( ii.intValue() )
                            {
                                case STEP_DAY:
                                case STEP_HOUR:
                                case STEP_MINUTE:
                                case STEP_MONTH:
                                case STEP_SECOND:
                                case STEP_MILLISECOND:
                                case STEP_YEAR:
                                    setDateStepWidthType( ii );
                                    break;
                            }
                        }
                    }
                }
                else if( elem.getNodeName().equals( "Markers" ) )
                {
                    // Replaces the whole marker list, so any markers added before reading are
                    // discarded.
                    markers = XMLUtilities.readMarkers( elem, chart );
                }
            }
        }
    }

}
