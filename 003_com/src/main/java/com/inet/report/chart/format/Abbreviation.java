package com.inet.report.chart.format;

import com.inet.report.chart.ChartPropertyIo;
import com.inet.report.ChartUtils;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.NumberFormat;

import org.w3c.dom.Element;

/**
 * An immutable object which contains a symbol like <b>M</b> that represents one million units.
 */
public class Abbreviation implements Serializable
{
    /**
     * Element name written by saveProperties and expected around the value that getAbbreviation
     * reads.
     */
    final static String TOKEN_ABBREVIATION = "Abbreviation";

    /** A constant abbreviation of 1.0, i.e. no abbreviation. */
    public final static Abbreviation ABBREVIATION_NONE = new Abbreviation( 1.0, "" );
    /** A constant abbreviation of 1000.0 (one thousand units) named <b>K</b>. */
    public final static Abbreviation ABBREVIATION_THOUSANDS = new Abbreviation( 1000.0, "K" );
    /** A constant abbreviation of 1,000,000.0 (one million units) named <b>M</b>. */
    public final static Abbreviation ABBREVIATION_MILLIONS = new Abbreviation( 1000000.0, "M" );
    /** A constant abbreviation of 1,000,000,000.0 (one billion units) named <b>B</b>. */
    public final static Abbreviation ABBREVIATION_BILLIONS = new Abbreviation( 1000000000.0, "B" );

    /**
     * Lookup table for getAbbreviation. The stored symbol is the only key used to find an
     * abbreviation again.
     */
    private static final Abbreviation[] abbreviations = {Abbreviation.ABBREVIATION_NONE, Abbreviation.ABBREVIATION_THOUSANDS,
        Abbreviation.ABBREVIATION_MILLIONS, Abbreviation.ABBREVIATION_BILLIONS};

    private final double divisor;
    private final String symbol;
    private boolean symbolPrefix;

    private Abbreviation( double divisor, String symbol )
    {
        if( symbol == null )
        {
            throw ChartUtils.checkNotNull( "symbol" );
        }
        this.divisor = divisor;
        this.symbol = symbol;
    }

    /**
     * Returns a positive value by which to divide an input value must be divided to obtain a new value in scientific
     * notation. For example, -2.76E9 must be divided by {@link #ABBREVIATION_BILLIONS} to obtain -2.76B.
     *
     * @return A positive value.
     */
    public double getDivisor()
    {
        return divisor;
    }

    /**
     * Returns a symbol like "K" that shortened by which an abbreviation would be printed, e.g. 30K for 30000.0 with the
     * abbreviation {@link #ABBREVIATION_THOUSANDS}.
     *
     * @return A symbol like "K".
     */
    public String getSymbol()
    {
        return symbol;
    }

    String formatValue( double value, NumberFormat numberFormat )
    {
        // Worked example: 2,760,000 with ABBREVIATION_MILLIONS gives v = 2.76, printed through
        // numberFormat with "M" appended, e.g. "2.76M".
        double v = value / divisor;
        if( symbolPrefix )
        {
            return symbol + numberFormat.format( v );
        }
        else
        {
            return numberFormat.format( v ) + symbol;
        }
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj instanceof Abbreviation )
        {
            Abbreviation o = (Abbreviation)obj;
            // Divisors are compared exactly. Both the divisor and the symbol must match.
            if( getDivisor() != o.getDivisor() )
            {
                return false;
            }
            if( !getSymbol().equals( o.getSymbol() ) )
            {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return ( this.symbol + this.divisor + this.symbolPrefix ).hashCode();
    }

    /**
     * Save this abbreviation into the properties buffer
     *
     * @param propertiesBuffer Properties buffer
     * @param indent indentation
     */
    void saveProperties( StringBuffer propertiesBuffer, int indent )
    {
        // ABBREVIATION_NONE writes nothing. getAbbreviation maps an empty value back to
        // ABBREVIATION_NONE.
        if( this.equals( Abbreviation.ABBREVIATION_NONE ) )
        {
            // save nothing
            return;
        }

        // Abbreviation
        ChartPropertyIo.writeElement( propertiesBuffer, indent, TOKEN_ABBREVIATION, getSymbol() );
    }

    public static Abbreviation getAbbreviation( Element el )
    {
        Abbreviation abbr = Abbreviation.ABBREVIATION_NONE;
        // An absent attribute gives an empty string and so ABBREVIATION_NONE. An unknown or
        // differently cased symbol also falls back to ABBREVIATION_NONE.
        String unitName = el.getAttribute( "value" );
        if( unitName.length() > 0 )
        {
            for( int i = 0; i < abbreviations.length; i++ )
            {
                if( abbreviations[i].getSymbol().equals( unitName ) )
                {
                    return abbreviations[i];
                }
            }
        }
        return abbr;
    }

    //Replace deserialized instances by the shared constants
    private Object readResolve() throws ObjectStreamException
    {
        // Swaps a deserialized copy for the matching shared constant, so reference comparisons
        // keep working. A value matching none of them resolves to null.
        Abbreviation ret = null;
        if( this.equals( Abbreviation.ABBREVIATION_BILLIONS ) )
        {
            ret = ABBREVIATION_BILLIONS;
        }
        else if( this.equals( Abbreviation.ABBREVIATION_MILLIONS ) )
        {
            ret = ABBREVIATION_MILLIONS;
        }
        else if( this.equals( Abbreviation.ABBREVIATION_NONE ) )
        {
            ret = ABBREVIATION_NONE;
        }
        else if( this.equals( Abbreviation.ABBREVIATION_THOUSANDS ) )
        {
            ret = ABBREVIATION_THOUSANDS;
        }
        return ret;
    }

}
