package com.inet.report.chart.axis;

import com.inet.report.ChartUtil;
import com.inet.report.XmlWriter;
import com.inet.report.chart.ChartWriter;
import com.inet.report.chart.format.ChartFormat;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A description for a chart axis whose values should be interpreted as dates. The axis range can be defined manually
 * using a {@link DateRange} object. By default the range will be determined automatically from the data series.
 */
public class ContinuousDateAxis extends BaseAxis implements ChartAxis {

    /**
     * Used both as the starting number of steps and as the default that formatProperties leaves
     * out.
     */
    private static final Integer DEFAULT_STEP_WIDTH = new Integer( 1 );

    private DateRange dateRange = new DateRange();
    /**
     * Null means no step width is fixed; setDateStepWidth accepts only the listed Calendar field
     * constants.
     */
    private Integer dateStepWidth;
    private Integer numberOfDateSteps = DEFAULT_STEP_WIDTH;

    private boolean automaticScale = true;
    private boolean labelVertical = false;

    /**
     * Holds AbstractMarker instances in insertion order; indexes passed to getMarker and
     * removeMarker follow that order.
     */
    private ArrayList markers = new ArrayList();

    /**
     * Gets whether or not the axis' range is determined automatically using the series values
     * 
     * @return <code>true</code> if the range is determined automatically using the series values, <code>false</code>
     *         otherwise
     */
    public boolean isAutomaticScale() {
        return automaticScale;
    }

    /**
     * Sets whether or not the axis' range is determined automatically using the series values
     * 
     * @param automaticScale a boolean value
     */
    public void setAutomaticScale( boolean automaticScale ) {
        this.automaticScale = automaticScale;
    }

    /**
     * @return true to show labels vertically
     */
    public boolean isLabelVertical() {
        return labelVertical;
    }

    /**
     * @param labelVertical true to show labels vertically
     */
    public void setLabelVertical( boolean labelVertical ) {
        this.labelVertical = labelVertical;
    }

    /**
     * Gets the range of the axis
     * 
     * @return a <code>DateRange</code> object describing the range of the axis
     */
    public DateRange getDateRange() {
        return dateRange;
    }

    /**
     * Sets the range of the axis.
     * 
     * @param dateRange a <code>DateRange</code> object describing the range of the axis
     */
    public void setDateRange( DateRange dateRange ) {
        if( dateRange == null ) {
            throw ChartUtil.nullParameterException( "range" );
        }
        this.dateRange = dateRange;
    }

    /**
     * Returns the date step width, according to {@link Calendar}.
     * 
     * @return the calendar field for determine the date step width, or <code>null</code> if not step width determined
     */
    public Integer getDateStepWidth() {
        return dateStepWidth;
    }

    /**
     * Sets the date step width, according to {@link Calendar}. If the step is <code>null</code> that means, that no
     * date step width is determined.
     * 
     * @param dateStepWidth : the calendar value as integer
     */
    public void setDateStepWidth( Integer dateStepWidth ) {
        if( dateStepWidth != null ) {
            int val = dateStepWidth.intValue();

            // This allowed set must match the one in readProperties, or saved values will be
            // dropped when read back.
            switch( val ) {
                case Calendar.MILLISECOND:
                case Calendar.SECOND:
                case Calendar.MINUTE:
                case Calendar.DAY_OF_MONTH:
                case Calendar.WEEK_OF_MONTH:
                case Calendar.MONTH:
                case Calendar.YEAR:
                    break;
                default:
                    throw new IllegalArgumentException( "Not supported date step." );
            }
        }
        this.dateStepWidth = dateStepWidth;
    }

    /**
     * Returns the number of smallest step widths, between two biggest steps.
     * 
     * @return the number of smallest steps in biggest step
     */
    public Integer getNumberOfDateSteps() {
        return numberOfDateSteps;
    }

    /**
     * Sets the number of smallest step widths, between two biggest steps. Default is 1.
     * 
     * @param numberOfDateSteps, the number of smallest step widths, between two biggest steps.
     * @throws IllegalArgumentException If the number is less than zero
     */
    public void setNumberOfDateSteps( Integer numberOfDateSteps ) {
        // Null and zero are allowed; only negative values are rejected.
        if( numberOfDateSteps != null && numberOfDateSteps.intValue() < 0 ) {
            throw new IllegalArgumentException( "Parameter 'numberOfDateSteps' less than zero." );
        }
        this.numberOfDateSteps = numberOfDateSteps;
    }

    /**
     * {@inheritDoc}
     */
    public void addMarker( AbstractMarker marker ) {
        if( marker == null ) {
            throw ChartUtil.nullParameterException( "marker" );
        }
        markers.add( marker );
    }

    /**
     * {@inheritDoc}
     */
    public AbstractMarker getMarker( int index ) {
        AbstractMarker ret = null;
        // An index outside 0 to count-1 throws IndexOutOfBoundsException from the list.
        ret = (AbstractMarker)markers.get( index );
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    public void removeMarker( int index ) {
        markers.remove( index );
    }

    /**
     * {@inheritDoc}
     */
    public int getMarkersCount() {
        return markers.size();
    }

    /**
     * {@inheritDoc}
     */
    protected final void validateFormat( ChartFormat format ) {
        // Only java.text.DateFormat instances are accepted; null fails the instanceof test and
        // throws.
        if( !(format instanceof DateFormat) ) {
            throw new IllegalArgumentException( "This axis supports the date format only." );
        }
    }

    /**
     * {@inheritDoc}
     */
    protected final StringBuffer formatProperties( int ind ) {
        StringBuffer extraProps = super.formatProperties( ind );
        // The date range writes its own entries, whether or not they are defaults.
        getDateRange().saveProperties( extraProps, ind );
        if( !isAutomaticScale() ) {
            ChartWriter.appendProperty( extraProps, ind, "AutomaticScale", String.valueOf( isAutomaticScale() ) );
        }
        if( labelVertical ) {
            ChartWriter.appendProperty( extraProps, ind, "LabelVertical", String.valueOf( isLabelVertical() ) );
        }
        // A null step count is not written, so after reading back the default of 1 applies again.
        if( getNumberOfDateSteps() != null && !getNumberOfDateSteps().equals( DEFAULT_STEP_WIDTH ) ) {
            ChartWriter.appendProperty( extraProps, ind, "NumberOfDivisions", getNumberOfDateSteps().toString() );
        }
        if( getDateStepWidth() != null ) {
            ChartWriter.appendProperty( extraProps, ind, "StepWidth", getDateStepWidth().toString() );
        }
        return extraProps;
    }

    /**
     * {@inheritDoc}
     */
    protected final void saveExtraProperties( PrintWriter writer, int ind ) {
        super.saveExtraProperties( writer, ind );
        final String indent = XmlWriter.getIndent( ind );
        ind++;
        // Markers go in a wrapper carrying a count attribute; readProperties relies on it and
        // reads nothing when it is missing or zero.
        if( getMarkersCount() > 0 ) {
            StringBuffer extraProps = new StringBuffer( "count".length() + 4 );
            ChartWriter.appendAttribute( extraProps, "count", String.valueOf( getMarkersCount() ) );
            ChartWriter.writeElement( writer, indent, "Markers", extraProps, false );
            for( int i = 0; i < getMarkersCount(); i++ ) {
                // Markers are written one indent level deeper than the Markers element.
                getMarker( i ).saveProperties( writer, ind );
            }
            ChartWriter.writeElement( writer, indent, "Markers", null, true );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void readProperties( Element element ) {
        // Base properties are read first; this loop then visits the same children again and acts
        // only on the date-specific names.
        super.readProperties( element );

        NodeList list = element.getChildNodes();
        for( int i = 0; i < list.getLength(); i++ ) {
            if( !(list.item( i ) instanceof Element) ) {
                continue;
            }
            element = (Element)list.item( i );
            if( element.getNodeName().equals( "RangeDate" ) ) {
                getDateRange().readProperties( element );
            } else if( element.getNodeName().equals( "AutomaticScale" ) ) {
                String autoString = element.getAttribute( "value" );
                if( autoString.length() > 0 ) {
                    setAutomaticScale( Boolean.valueOf( autoString ).booleanValue() );
                }
            } else if( element.getNodeName().equals( "LabelVertical" ) ) {
                String autoString = element.getAttribute( "value" );
                if( autoString.length() > 0 ) {
                    setLabelVertical( Boolean.valueOf( autoString ).booleanValue() );
                }
            } else if( element.getNodeName().equals( "NumberOfDivisions" ) ) {
                String divisionString = element.getAttribute( "value" );
                if( divisionString.length() > 0 ) {
                    Integer division = new Integer( divisionString );
                    // Negative counts from the file are ignored instead of passed to the setter,
                    // which would throw.
                    if( division.intValue() >= 0 ) {
                        setNumberOfDateSteps( division );
                    }
                }
            } else if( element.getNodeName().equals( "StepWidth" ) ) {
                String stepString = element.getAttribute( "value" );
                if( stepString.length() > 0 ) {
                    Integer step = new Integer( stepString );
                    // Unsupported step values are ignored here, whereas setDateStepWidth would
                    // throw on them.
                    switch( step.intValue() ) {
                        case Calendar.MILLISECOND:
                        case Calendar.SECOND:
                        case Calendar.MINUTE:
                        case Calendar.DAY_OF_MONTH:
                        case Calendar.WEEK_OF_MONTH:
                        case Calendar.MONTH:
                        case Calendar.YEAR:
                            setDateStepWidth( step );
                            break;
                    }
                }
            } else if( element.getNodeName().equals( "Markers" ) ) {
                String countS = element.getAttribute( "count" );
                if( countS.length() > 0 ) {
                    int count = Integer.parseInt( countS );
                    if( count > 0 ) {
                        // Existing markers are replaced only when count is positive; an empty
                        // Markers element keeps the current list.
                        markers = new ArrayList();
                        NodeList nl = element.getChildNodes();
                        for( int j = 0; j < nl.getLength(); j++ ) {
                            if( !(nl.item( j ) instanceof Element) ) {
                                continue;
                            }
                            element = (Element)nl.item( j );
                            if( element.getNodeName().equals( "LineMarker" ) ) {
                                LineMarker marker = new LineMarker();
                                marker.readProperties( element );
                                addMarker( marker );
                            }
                            // Not an else-if, but the two names cannot both match.
                            if( element.getNodeName().equals( "IntervalMarker" ) ) {
                                IntervalMarker marker = new IntervalMarker();
                                marker.readProperties( element );
                                addMarker( marker );
                            }
                            // The count limits how many child elements are read, unknown ones
                            // included. With count 2 and children LineMarker, Foo, IntervalMarker,
                            // only the first marker is kept.
                            if( --count <= 0 ) {
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

}
