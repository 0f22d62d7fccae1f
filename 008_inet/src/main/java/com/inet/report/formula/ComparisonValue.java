package com.inet.report.formula;

import com.inet.report.FormulaRange;

/**
 * This class represents a range expression for case values (e.g. 'case 0 to 3:').
 */
public class ComparisonValue extends FormulaRange implements LocatedFormula {

    /**
     * Source location for error reporting only. It is not passed to FormulaRange.
     */
    private TextRange token;

    /**
     * Creates a new instance of ComparisonValue.
     * 
     * @param v1 the lower limit of this range
     * @param v2 the upper limit of this range
     * @param containsLower whether the lower limit is included
     * @param containsUpper whether the upper limit is included
     * @param token the source location in formula
     */
    public ComparisonValue( Object v1, Object v2, boolean containsLower, boolean containsUpper, TextRange token )
    {
        // Limits and inclusion flags go to FormulaRange unchanged; this class adds only the
        // location.
        super( v1, v2, containsLower, containsUpper );
        this.token = token;
    }

    /**
     * Creates a new instance of ComparisonValue.
     * 
     * @param v1 the lower limit of this range
     * @param v2 the upper limit of this range
     * @param regex the regex string or null
     * @param containsLower whether the lower limit is included
     * @param containsUpper whether the upper limit is included
     * @param token the source location in formula
     */
    public ComparisonValue( Object v1, Object v2, String regex, boolean containsLower, boolean containsUpper, TextRange token )
    {
        super( v1, v2, regex, containsLower, containsUpper );
        this.token = token;
    }

    @Override
    public TextRange getLocation()
    {
        return token;
    }

    @Override
    public void setLocation( TextRange loc )
    {
        token = loc;
    }
}
