package com.inet.report.chart.axis;

import com.inet.report.IndentUtils;
import com.inet.report.chart.ChartXmlWriter;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * The class describes properties of a range with number values. Using to describe a axis range of
 * the number axis.
 */
public class NumberRange implements Serializable {
    /**
     * Left margin of the range.
     */
    private Double  lowerBound;

    /**
     * Right margin of the range.
     */
    private Double  upperBound;

    /**
     * Flag of an automatic range. If the flag is true the bounds are not saved.
     */
    private boolean autoRange;



    /**
     * Creates a range with bound set automatically.
     */
    public NumberRange() {
        // The bounds stay null, and saveProperties writes nothing while autoRange is true.
        autoRange = true;
    }



    /**
     * Creates a range with specified bounds.
     * 
     * @param lower left margin of the range.
     * @param upper right margin of the range.
     */
    public NumberRange( double lower, double upper ) {
        // Equal bounds are accepted, for example (5, 5).
        if( lower > upper ) {
            String message = "Parameter 'upper' less than 'lower'.";
            throw new IllegalArgumentException( message );
        }
        autoRange = false;
        lowerBound = new Double( lower );
        upperBound = new Double( upper );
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
     * Returns the lower bound of the range.
     */
    public Double getLowerBound() {
        if( lowerBound == null )
            return null;
        return lowerBound;
    }



    /**
     * Sets the lower bound of the range.
     * 
     * @param lowerBound value of the lower bound.
     */
    public void setLowerBound( Double lowerBound ) {
        // The new value is compared only against the current upper bound, so a null upper bound
        // allows any lower bound.
        if( upperBound != null && lowerBound.doubleValue() > upperBound.doubleValue() ) {
            String message = "Parameter 'lower' greater than upper bound.";
            throw new IllegalArgumentException( message );
        }
        this.lowerBound = lowerBound;
    }



    /**
     * Returns the upper bound of the range.
     */
    public Double getUpperBound() {
        if( upperBound == null )
            return null;
        return upperBound;
    }



    /**
     * Sets the upper bound of the range.
     * 
     * @param upperBound value of the upper bound.
     */
    public void setUpperBound( Double upperBound ) {
        if( lowerBound != null && upperBound.doubleValue() < lowerBound.doubleValue() ) {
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
        if( !isAutoRange() ) {
            text.append( IndentUtils.indent( space ) );
            text.append( "<" );
            text.append( "RangeNumber" );
            text.append( ' ' );
            // Double.toString output such as "2.5" or "1.0E10" is what readProperties parses back
            // with new Double(String). A null bound is omitted.
            if( lowerBound != null )
                ChartXmlWriter.appendAttribute( text, "lowerBound", lowerBound.toString() ); //$NON-NLS-1$
            if( upperBound != null )
                ChartXmlWriter.appendAttribute( text, "upperBound", upperBound.toString() ); //$NON-NLS-1$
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
        // The range is marked fixed even when both attributes are missing. The lower bound is
        // applied first, so the upper bound is checked against the newly read lower one. new
        // Double throws NumberFormatException on non-numeric text.
        setAutoRange( false );
        String sLower = element.getAttribute( "lowerBound" ); //$NON-NLS-1$
        if( sLower.length() > 0 )
            setLowerBound( new Double( sLower ) );
        String sUpper = element.getAttribute( "upperBound" ); //$NON-NLS-1$
        if( sUpper.length() > 0 )
            setUpperBound( new Double( sUpper ) );
    }

}
