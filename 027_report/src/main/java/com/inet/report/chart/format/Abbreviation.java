package com.inet.report.chart.format;

import com.inet.report.ChartUtil;

/**
 * class to configure chart abbreviations
 */
public class Abbreviation {

    /**
     * Every value to format is divided by this; zero is not rejected, so a zero divisor gives an
     * infinite or NaN result in the format.
     */
    private final double m_Divisor;

    private final String m_Symbol;
    /**
     * Only set in the constructor, so an instance never changes after creation.
     */
    private boolean m_SymbolPositionBefore = false;

    /**
     * Creates an {@link Abbreviation} instance with the symbol placed after the value.
     *
     * @param divisor the value the numbers are divided by
     * @param symbol the symbol appended to the divided value, must not be null
     */
    public Abbreviation( double divisor, String symbol )
    {
        this( divisor, symbol, false );
    }

    /**
     * Creates an {@link Abbreviation} instance.
     *
     * @param divisor the value the numbers are divided by
     * @param symbol the symbol added to the divided value, must not be null
     * @param symbolPositionBefore true if the symbol is placed before the value
     */
    public Abbreviation( double divisor, String symbol, boolean symbolPositionBefore )
    {
        // Null is rejected up front because equals calls getSymbol().equals and would otherwise
        // fail on a null symbol.
        if( symbol == null )
        {
            throw ChartUtil.nullParameterException( "symbol" );
        }
        m_Divisor = divisor;
        m_Symbol = symbol;
        m_SymbolPositionBefore = symbolPositionBefore;
    }

    public double getDivisor()
    {
        return m_Divisor;
    }

    public String getSymbol()
    {
        return m_Symbol;
    }

    public boolean isSymbolPositionBefore()
    {
        return m_SymbolPositionBefore;
    }

    /**
     * Equality covers divisor, symbol and position; hashCode is not overridden to match.
     */
    @Override
    public boolean equals( Object o )
    {
        if( o instanceof Abbreviation )
        {
            Abbreviation abbreviation = (Abbreviation)o;
            // Divisors are compared with !=, so a NaN divisor never equals anything, not even
            // itself.
            if( getDivisor() != abbreviation.getDivisor() )
            {
                return false;
            }
            if( !getSymbol().equals( abbreviation.getSymbol() ) )
            {
                return false;
            }
            if( isSymbolPositionBefore() != abbreviation.isSymbolPositionBefore() )
            {
                return false;
            }

            return true;
        }

        return false;
    }
}
