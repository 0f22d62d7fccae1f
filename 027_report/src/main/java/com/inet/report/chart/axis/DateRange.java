package com.inet.report.chart.axis;

import com.inet.report.IndentUtils;
import com.inet.report.ParameterErrors;
import com.inet.report.chart.ChartXmlWriter;

import java.io.Serializable;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * The class describes properties of a range with dates. Using to describe a range of axis values.
 */
public class DateRange implements Serializable {
    /**
     * Left margin of the range.
     */
    private Date    lowerBound;

    /**
     * Right margin of the range.
     */
    private Date    upperBound;

    /**
     * Flag of an automatic range. If the flag is true the bounds are not saved.
     */
    private boolean autoRange;



    /**
     * Creates a range with bound set automatically.
     */
    public DateRange() {
        // The bounds stay null until set, and saveProperties writes nothing while autoRange is
        // true.
        autoRange = true;
    }



    /**
     * Creates a range with specified bounds.
     * 
     * @param lower left margin of the range.
     * @param upper right margin of the range.
     */
    public DateRange( Date lower, Date upper ) {
        if( lower == null )
            throw ParameterErrors.nullParameter( "lower" );
        if( upper == null )
            throw ParameterErrors.nullParameter( "upper" );
        // Equal dates are accepted; only a lower bound strictly after the upper bound is rejected.
        if( lower.after( upper ) ) {
            String message = "Parameter 'upper' less as 'lower'.";
            throw new IllegalArgumentException( message );
        }
        autoRange = false;
        lowerBound = lower;
        upperBound = upper;
    }



    /**
     * Returns automatic range settings.
     */
    public boolean isAutoRange() {
        return autoRange;
    }



    /**
     * Sets automatic range settings.
     * 
     * @param autoRange automatic range settings.
     */
    public void setAutoRange( boolean autoRange ) {
        // Turning the flag on keeps the stored bounds; saveProperties simply stops writing them.
        this.autoRange = autoRange;
    }



    /**
     * Returns the lower bound.
     */
    public Date getLowerBound() {
        return lowerBound;
    }



    /**
     * Sets the lower bound of the range.
     * 
     * @param lowerBound value of the lower bound.
     */
    public void setLowerBound( Date lowerBound ) {
        if( lowerBound == null )
            throw ParameterErrors.nullParameter( "lower" );
        // The new value is checked against the current upper bound only, and equal dates pass.
        if( upperBound != null && upperBound.before( lowerBound ) ) {
            String message = "Parameter 'lower' greater than upper bound.";
            throw new IllegalArgumentException( message );
        }
        this.lowerBound = lowerBound;
    }



    /**
     * Returns the upper bound.
     */
    public Date getUpperBound() {
        return upperBound;
    }



    /**
     * Sets the upper bound of the range.
     * 
     * @param upperBound value of the upper bound.
     */
    public void setUpperBound( Date upperBound ) {
        if( upperBound == null )
            throw ParameterErrors.nullParameter( "upper" );
        if( lowerBound != null && lowerBound.after( upperBound ) ) {
            String message = "Parameter 'upper' less than 'lower'.";
            throw new IllegalArgumentException( message );
        }
        this.upperBound = upperBound;
    }



    /**
     * Saves range properties in xml format.
     * 
     * @param text buffer the xml is appended to.
     * @param space size of a indent.
     */
    public void saveProperties( StringBuffer text, int space ) {
        // An automatic range writes no element. A fixed range writes a self-closing RangeDate
        // element, and a bound left null is omitted, so it stays unset when read back.
        if( !isAutoRange() ) {
            text.append( IndentUtils.indent( space ) );
            text.append( "<" );
            text.append( "RangeDate" );
            text.append( ' ' );
            // bounds are saved as milliseconds, as expected by readProperties
            if( lowerBound != null )
                ChartXmlWriter.appendAttribute( text, "lowerBound", String.valueOf( lowerBound.getTime() ) ); //$NON-NLS-1$
            if( upperBound != null )
                ChartXmlWriter.appendAttribute( text, "upperBound", String.valueOf( upperBound.getTime() ) ); //$NON-NLS-1$
            text.append( "/" );
            text.append( ">" );
            text.append( '\n' );
        }
    }



    /**
     * Loads range settings from a xml dom element.
     * 
     * @param element xml element.
     */
    public void readProperties( Element element ) {
        // Reading any element marks the range as fixed, even if both attributes are missing. The
        // lower bound is set before the upper bound, so the upper bound is validated against the
        // newly read lower one. Long.valueOf throws NumberFormatException on a non-numeric value.
        setAutoRange( false );
        String sLower = element.getAttribute( "lowerBound" ); //$NON-NLS-1$
        if( sLower.length() > 0 ) {
            long value = Long.valueOf( sLower ).longValue();
            setLowerBound( new Date( value ) );
        }
        String sUpper = element.getAttribute( "upperBound" ); //$NON-NLS-1$
        if( sUpper.length() > 0 ) {
            long value = Long.valueOf( sUpper ).longValue();
            setUpperBound( new Date( value ) );
        }
    }

}
