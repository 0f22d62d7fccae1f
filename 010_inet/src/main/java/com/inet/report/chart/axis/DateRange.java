package com.inet.report.chart.axis;

import com.inet.annotations.PublicApi;
import com.inet.report.BaseUtils;
import com.inet.report.ChartHelper;
import com.inet.report.chart.ChartPropertyHelper;

import java.io.Serializable;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * Date bounds for an axis.
 * 
 */
@PublicApi
public class DateRange implements Serializable
{
    /**
     * The lower date bound.
     */
    private Date lowerBound;

    /**
     * The upper date bound.
     */
    private Date upperBound;

    /**
     * Whether the range is determined automatically.
     */
    private boolean autoRange;

    /**
     * Constructs a new date range with undefined range bounds.
     */
    public DateRange()
    {
        // An automatic range starts with both bounds null until they are set.
        autoRange = true;
    }

    /**
     * Constructs a new date range with given boundaries.
     * 
     * @param lower The lower date bound. 
     * @param upper The upper date bound. 
     * 
     * @throws IllegalArgumentException  If upper is before lower.
     */
    public DateRange( Date lower, Date upper )
    {
        if( lower == null )
            throw ChartHelper.nullParameterError( "lower" );

        if( upper == null )
            throw ChartHelper.nullParameterError( "upper" );

        // The check uses a strict after, so lower equal to upper is accepted as a zero-length
        // range.
        if( lower.after( upper ) )
            throw new IllegalArgumentException( "Parameter 'upper' before 'lower'." );

        this.autoRange = false;
        // Copies are kept because Date is mutable, so a caller changing its argument later does
        // not move the bounds.
        this.lowerBound = (Date)lower.clone();
        this.upperBound = (Date)upper.clone();
    }

    /**
     * @return Whether the range is automatic or not.
     */
    public boolean isAutoRange()
    {
        return autoRange;
    }

    /**
     * @param autoRange Set this to true if you want an automatic range.
     */
    public void setAutoRange( boolean autoRange )
    {
        this.autoRange = autoRange;
    }

    /**
     * @return The lower date bound.
     */
    public Date getLowerBound()
    {
        if( lowerBound != null )
        {
            // Returns a copy so callers cannot change the stored bound.
            return (Date)lowerBound.clone();
        }

        return null;
    }

    /**
     * Sets the new lower date bound. Note that the lower bound could also be
     * set after the upper bound. In this case the lower bound <code>lower</code>
     * should be in before the upper bound.
     * 
     * @param lower The new lower date bound.
     * 
     * @throws IllegalArgumentException If the lower date bound is greater than
     *                                  the upper date bound.
     */
    public void setLowerBound( Date lower )
    {
        // The check runs only when both dates are present. Passing null clears the bound without
        // any check, and equal dates pass.
        if( lower != null && upperBound != null && upperBound.before( lower ) )
            throw new IllegalArgumentException( "Parameter 'lower' greater than upper bound." );

        if( lower != null )
        {
            lowerBound = (Date)lower.clone();
        }
        else
        {
            lowerBound = null;
        }
    }

    /**
     * @return The upper date bound.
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
     * Sets the new upper date bound. Note that the upper bound could also be
     * set after the lower bound. In this case the upper bound <code>upper</code>
     * should be after the lower bound.
     * 
     * @param upper The new upper date bound.
     * 
     * @throws IllegalArgumentException If the upper date bound is less than
     *                                  the lower date bound.
     */
    public void setUpperBound( Date upper )
    {
        // This mirrors setLowerBound: null clears the bound, and equal dates are accepted.
        if( upper != null && lowerBound != null && lowerBound.after( upper ) )
            throw new IllegalArgumentException( "Parameter 'upper' less than 'lower'." );

        if( upper != null )
        {
            upperBound = (Date)upper.clone();
        }
        else
        {
            upperBound = null;
        }
    }

    /**
     * A range can only be used, if both bounds are set. If no bounds are set, the range can not be
     * saved.
     * 
     * @return True if this range has lower and upper bounds.
     */
    boolean hasBounds()
    {
        // Goes through the getters, which clone. The result is the same as testing the fields
        // directly.
        return getUpperBound() != null && getLowerBound() != null;
    }

    /**
     * Internal method used to save the properties.
     * 
     * @param sb The {@link StringBuilder} to append the source to.
     * @param level The level of the indentation.
     */
    void saveProperties( StringBuilder sb, int level )
    {
        // Nothing is written for an automatic range or for a range missing either bound.
        if( !isAutoRange() )
        {
            if( hasBounds() )
            {
                String o = BaseUtils.getIndent( level );
                sb.append( o ).append( "<" ).append( "RangeDate" ).append( ' ' );
                if( lowerBound != null )
                {
                    // Bounds are stored as milliseconds from Date.getTime, matching the new
                    // Date(long) used in readProperties.
                    ChartPropertyHelper.appendAttribute( sb, "lowerBound", Long.toString( lowerBound.getTime() ) );
                }
                if( upperBound != null )
                {
                    ChartPropertyHelper.appendAttribute( sb, "upperBound", Long.toString( upperBound.getTime() ) );
                }
                sb.append( "/" ).append( ">\n" );
            }
        }
    }

    /**
     * Reads the properties from the given node and adds it to the current object.
     * 
     * @param element DOM element that contains the properties.
     */
    void readProperties( Element element )
    {
        // Reading any RangeDate element makes the range manual, even if it carries neither bound
        // attribute.
        setAutoRange( false );

        String lower = element.getAttribute( "lowerBound" );
        if( lower.length() > 0 )
        {
            // Long.valueOf throws NumberFormatException for non-numeric text.
            long newTime = Long.valueOf( lower ).longValue();
            setLowerBound( new Date( newTime ) );
        }
        String upper = element.getAttribute( "upperBound" );
        if( upper.length() > 0 )
        {
            long newTime = Long.valueOf( upper ).longValue();
            setUpperBound( new Date( newTime ) );
        }
    }
}
