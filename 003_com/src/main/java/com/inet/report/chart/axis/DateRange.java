package com.inet.report.chart.axis;

import com.inet.report.BaseUtils;
import com.inet.report.ChartUtils;
import com.inet.report.chart.ChartPropertyIo;

import java.io.Serializable;
import java.util.Date;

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
public class DateRange implements Serializable
{

    /**
     * Element name written by saveProperties for a custom date range.
     */
    static final String TOKEN_RANGE_DATE = "RangeDate"; //$NON-NLS-1$

    /**
     * If <code>true</code>, the custom bounds are ignored.
     */
    private boolean autoRange;

    /**
     * The lower bound. Note: absolute value only valid if {@link #autoRange} is false.
     */
    private Date lowerBound;

    /**
     * The upper bound. Note: absolute value only valid if {@link #autoRange} is false.
     */
    private Date upperBound;

    /**
     * Constructs an new date range with {@link #autoRange}=true, {@link #lowerBound} undefined and
     * {@link #upperBound} undefined. See {@link #DateRange(Date, Date)} to set both values
     * by constructing.
     */
    public DateRange()
    {
        // Both bounds stay null, so saveProperties writes nothing until autoRange is turned off
        // and both bounds are set.
        this.autoRange = true;
    }

    /**
     * Constructs a new date range and set both values. The custom properties
     * {@link #lowerBound}=<code>lower</code> and {@link #upperBound}=<code>upper</code>. The flag
     * {@link #autoRange}=false
     *
     * @param lower
     *            the lower bound, should be not after <code>upper</code>.
     * @param upper
     *            the upper bound.
     */
    public DateRange( Date lower, Date upper )
    {
        // Both bounds are required because this constructor turns autoRange off and the range must
        // be complete.
        if( lower == null )
        {
            throw ChartUtils.nullParameterException( "lower" );
        }
        if( upper == null )
        {
            throw ChartUtils.nullParameterException( "upper" );
        }
        // Equal dates pass this check, which gives a range of a single instant.
        if( lower.after( upper ) )
        {
            throw new IllegalArgumentException( "Parameter 'upper' before 'lower'." );
        }
        this.autoRange = false;
        // Date is mutable, so copies are kept. A caller who later changes its own Date cannot
        // alter this range or break the lower-not-after-upper order.
        this.lowerBound = (Date)lower.clone();
        this.upperBound = (Date)upper.clone();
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
     * @return the lower bound. Maybe <code>null</code>. Is a clone of internal field.
     */
    public Date getLowerBound()
    {
        if( lowerBound != null )
        {
            // A copy is returned so that callers cannot change the stored bound and get past the
            // order check in the setters.
            return (Date)lowerBound.clone();
        }
        return null;
    }

    /**
     * Sets the lower bound to the specified value. If the lower bound is greater than the current
     * upper bound, an <code>IllegalArgumentException</code> is thrown.
     *
     * @param lower
     *            the lower bound. Maybe <code>null</code>.
     */
    public void setLowerBound( Date lower )
    {
        // The order is checked only when both dates are non-null, and a lower bound equal to the
        // upper one is accepted. Passing null clears the bound without any check.
        if( upperBound != null && lower != null && upperBound.before( lower ) )
        {
            throw new IllegalArgumentException( "Parameter 'lower' greater than upper bound." );
        }
        if( lower != null )
        {
            this.lowerBound = (Date)lower.clone();
        }
        else
        {
            this.lowerBound = null;
        }
        //note: do not change the flag autoRange
    }

    /**
     * Returns the upper bound of the range for this axis. This is custom setting. See {@link #isAutoRange()}.
     *
     * @return the upper bound. Maybe <code>null</code>. Is a clone of internal field.
     */
    public Date getUpperBound()
    {
        if( upperBound != null )
        {
            return (Date)upperBound.clone();
        }
        return null;
    }

    /**
     * Sets the upper bound to the specified value. If the upper bound is less than the current
     * lower bound, an <code>IllegalArgumentException</code> is thrown.
     *
     * @param upper
     *            the upper bound. Maybe <code>null</code>.
     */
    public void setUpperBound( Date upper )
    {
        // Same rule as setLowerBound: equal dates are accepted, and null clears the bound without
        // a check.
        if( lowerBound != null && upper != null && lowerBound.after( upper ) )
        {
            throw new IllegalArgumentException( "Parameter 'upper' less than 'lower'." );
        }
        if( upper != null )
        {
            this.upperBound = (Date)upper.clone();
        }
        else
        {
            this.upperBound = null;
        }
        //note: do not change the flag autoRange
    }

    /**
     * This goes through the getters, so each call creates two Date copies.
     */
    boolean hasBothBounds()
    {
        return ( getUpperBound() != null && getLowerBound() != null );
    }

    void saveProperties( StringBuffer sb, int level )
    {
        // Nothing is written for an automatic range or when a bound is missing, so a half-set date
        // range is not saved.
        if( !isAutoRange() && hasBothBounds() )
        {
            sb.append( BaseUtils.getSpaces( level ) );
            sb.append( "<" ).append( TOKEN_RANGE_DATE ).append( ' ' );
            if( lowerBound != null )
                ChartPropertyIo.appendAttribute( sb, "lowerBound", Long.toString( (long)lowerBound.getTime() ) );
            if( upperBound != null )
                ChartPropertyIo.appendAttribute( sb, "upperBound", Long.toString( (long)upperBound.getTime() ) );
            sb.append( "/" ).append( ">\n" );
        }
    }

    void readProperties( Element element )
    {
        // If this element exists, custom bounds were saved, so the flag is turned off before
        // parsing. A missing attribute leaves that bound as it was.
        setAutoRange( false );
        String lowerS = element.getAttribute( "lowerBound" );
        if( lowerS.length() > 0 )
        {
            // Long.valueOf throws NumberFormatException on text that is not an integer.
            long lower = Long.valueOf( lowerS );
            // Lower is set before upper, so it is checked against whatever upper bound this
            // instance already holds.
            setLowerBound( new Date( lower ) );
        }
        String upperS = element.getAttribute( "upperBound" );
        if( upperS.length() > 0 )
        {
            long upper = Long.valueOf( upperS );
            setUpperBound( new Date( upper ) );
        }
    }

}
