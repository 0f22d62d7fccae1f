package com.inet.report.chart.axis;

import com.inet.report.BaseUtils;
import com.inet.report.chart.ChartPropertyIo;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * A bounds with two end points (both included). Defaults is autoRange with no bounds.
 * <p/>
 * <p>
 * <b>Warning:</b> all methods are not synchronized.
 * </p>
 *
 *
 */
public class NumberRange implements Serializable
{

    /**
     * Element name written by saveProperties and matched by DiscreteNumberAxis.readProperties.
     */
    static final String TOKEN_RANGE_NUMBER = "RangeNumber"; //$NON-NLS-1$

    /**
     * If <code>true</code>, the custom bounds are ignored.
     */
    private boolean autoRange;

    /**
     * The lower bound. Note: absolute value only valid if {@link #autoRange} is false.
     */
    private Double lowerBound;

    /**
     * The upper bound. Note: absolute value only valid if {@link #autoRange} is false.
     */
    private Double upperBound;

    /**
     * Constructs an new number range with {@link #autoRange}=true, {@link #lowerBound} undefined and
     * {@link #upperBound} undefined. See {@link #NumberRange(double, double)} to set both values
     * by constructing.
     */
    public NumberRange()
    {
        this.autoRange = true;
    }

    /**
     * Constructs a new number range and set both values. The custom properties
     * {@link #lowerBound}=<code>lower</code> and {@link #upperBound}=<code>upper</code>. The flag
     * {@link #autoRange}=false
     *
     * @param lower
     *            the lower bound, should be not greater then <code>upper</code>.
     * @param upper
     *            the upper bound.
     */
    public NumberRange( double lower, double upper )
    {
        // Equal values are accepted, which gives a range of a single value.
        if( lower > upper )
        {
            throw new IllegalArgumentException( "Parameter 'upper' less than 'lower'." );
        }
        this.autoRange = false;
        this.lowerBound = new Double( lower );
        this.upperBound = new Double( upper );
    }

    /**
     * The flag is not changed by setting {@link #lowerBound} or {@link #upperBound}.
     *
     * @return if the custom bounds value will be ignored.
     */
    public boolean isAutoRange()
    {
        return autoRange;
    }

    /**
     * Change the flag for ignored custom bounds.
     *
     * @param flagIgnored the flag for ignored custom bounds.
     */
    public void setAutoRange( boolean flagIgnored )
    {
        this.autoRange = flagIgnored;
    }

    /**
     * Returns the lower bound of the range for this axis. This is custom setting. See {@link #isAutoRange()}.
     *
     * @return the lower bound. Maybe <code>null</code>.
     */
    public Double getLowerBound()
    {
        if( lowerBound == null )
            return null;
        return lowerBound;
    }

    /**
     * Sets the lower bound to the specified value. If the lower bound is greater than the current
     * upper bound, an <code>IllegalArgumentException</code> is thrown.
     *
     * @param lower
     *            the lower bound.
     */
    public void setLowerBound( Double lower )
    {
        // The check is made only when an upper bound is set. A lower bound equal to the upper one
        // is accepted.
        if( upperBound != null && lower > upperBound )
        {
            throw new IllegalArgumentException( "Parameter 'lower' greater than upper bound." );
        }
        // Double is immutable, so the value is stored directly without the copying that DateRange
        // does.
        this.lowerBound = lower;
        //note: do not change the flag autoRange
    }

    /**
     * Returns the upper bound of the range for this axis. This is custom setting. See {@link #isAutoRange()}.
     *
     * @return the upper bound. Maybe <code>null</code>.
     */
    public Double getUpperBound()
    {
        if( upperBound == null )
            return null;
        return upperBound;
    }

    /**
     * Sets the upper bound to the specified value. If the upper bound is less than the current
     * lower bound, an <code>IllegalArgumentException</code> is thrown.
     *
     * @param upper
     *            the upper bound.
     */
    public void setUpperBound( Double upper )
    {
        if( lowerBound != null && upper < lowerBound )
        {
            throw new IllegalArgumentException( "Parameter 'upper' less than 'lower'." );
        }
        this.upperBound = upper;
        //note: do not change the flag autoRange
    }

    boolean hasBothBounds()
    {
        return ( getUpperBound() != null && getLowerBound() != null );
    }

    void saveProperties( StringBuffer sb, int level )
    {
        // Unlike DateRange, this is written whenever the range is not automatic. A missing bound
        // is simply left out, e.g. with only a lower bound, only lowerBound is written.
        if( !isAutoRange() )
        {
            sb.append( BaseUtils.getSpaces( level ) );
            sb.append( "<" ).append( TOKEN_RANGE_NUMBER ).append( ' ' );
            if( lowerBound != null )
                ChartPropertyIo.appendAttribute( sb, "lowerBound", lowerBound.toString() );
            if( upperBound != null )
                ChartPropertyIo.appendAttribute( sb, "upperBound", upperBound.toString() );
            sb.append( "/" ).append( ">\n" );
        }
    }

    void readProperties( Element element )
    {
        // If this element exists, custom bounds were saved, so the flag is turned off first. A
        // missing attribute leaves that bound unchanged.
        setAutoRange( false );
        String lowerS = element.getAttribute( "lowerBound" );
        if( lowerS.length() > 0 )
        {
            // new Double(String) throws NumberFormatException on malformed text. Lower is set
            // first, so setUpperBound checks against the value just read.
            setLowerBound( new Double( lowerS ) );
        }
        String upperS = element.getAttribute( "upperBound" );
        if( upperS.length() > 0 )
        {
            setUpperBound( new Double( upperS ) );
        }
    }

}
