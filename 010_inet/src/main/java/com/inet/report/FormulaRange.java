package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.ast.ConstantValue;
import com.inet.report.formula.number.FormulaNumber;
import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A range of values with a lower and an upper limit, used in formulas.
 */
@PublicApi
public class FormulaRange
    implements Evaluable, Serializable
{

    /**
     * Lower range limit
     */
    public Object from;

    /**
     * lower range limit - inclusive?
     */
    private boolean lowLimitIncluded = true;

    /**
     * Upper range limit
     */
    public Object to;

    /**
     * Upper range limit - inclusive?
     */
    private boolean highLimitIncluded = true;

    /**
     * RangeInterval Type
     */
    private String intervalType = "d";

    /**
     * Returns true, if the lower value is to be included when matching records
     * 
     * @return if the lower value is to be included when matching records
     */
    public final boolean isLowLimitIncluded()
    {
        return lowLimitIncluded;
    }

    /**
     * Set if the lower value is to be included when matching records
     * 
     * @param includeFrom include the lower value when matching records
     */
    public final void setLowLimitIncluded( boolean includeFrom )
    {
        lowLimitIncluded = includeFrom;
    }

    /**
     * Returns true, if the upper value is to be included when matching records
     * 
     * @return if the upper value is to be included when matching records
     */
    public final boolean isHighLimitIncluded()
    {
        return highLimitIncluded;
    }

    /**
     * Set if the upper value is to be included when matching records
     * 
     * @param includeTo include the upper value when matching records
     */
    public final void setHighLimitIncluded( boolean includeTo )
    {
        highLimitIncluded = includeTo;
    }

    /**
     * Converts an open range given by a marker string in <code>to</code> (">", "[", "<", "]") into limits.
     */
    private void normalizeLimits()
    {
        // Markers are only interpreted when from is not a String, so a string range whose upper
        // value is ">" stays literal.
        if( to instanceof String && !( from instanceof String ) )
        {
            // With from 5: ">" gives up to 5 inclusive, "[" gives below 5, "<" gives from 5
            // inclusive, "]" gives above 5. The flag for the side being kept is overwritten,
            // whatever the constructor was given.
            if( to.equals( ">" ) )
            {
                to = from;
                highLimitIncluded = true;
                from = null;
            }
            else if( to.equals( "[" ) )
            {
                to = from;
                highLimitIncluded = false;
                from = null;
            }
            else if( to.equals( "<" ) )
            {
                to = null;
                lowLimitIncluded = true;
            }
            else if( to.equals( "]" ) )
            {
                to = null;
                lowLimitIncluded = false;
            }
        }
    }

    /**
     * Constructor
     * 
     * @param from Lower range limit
     * @param to Upper range limit
     * @param includeFrom Lower range limit - inclusive?
     * @param includeTo Upper range limit - inclusive?
     */
    public FormulaRange( Object from, Object to, boolean includeFrom, boolean includeTo )
    {
        lowLimitIncluded = includeFrom;
        highLimitIncluded = includeTo;
        this.from = from;
        this.to = to;

        // This runs only in constructors, after all fields are set. setFrom and setTo do not
        // normalize, so a marker set later stays a plain String.
        normalizeLimits();
    }

    /**
     * FormulaRange Constructor.
     * 
     * @param from Sets the value of <code>from</code>
     * @param to Sets the value of <code>to</code>
     * @param intervalType RangeInterval Type
     * @param includeFrom Lower range limit - inclusive?
     * @param includeTo Upper range limit - inclusive?
     */
    public FormulaRange( Object from, Object to, String intervalType, boolean includeFrom, boolean includeTo )
    {
        lowLimitIncluded = includeFrom;
        highLimitIncluded = includeTo;
        this.from = from;
        this.to = to;
        this.intervalType = intervalType;

        normalizeLimits();
    }

    /**
     * FormulaRange Constructor.
     * 
     * @param from Sets the value of <code>from</code>
     * @param to Sets the value of <code>to</code>
     */
    public FormulaRange( Object from, Object to )
    {
        this.from = from;
        this.to = to;

        normalizeLimits();
    }

    /**
     * FormulaRange Constructor.
     * 
     * @param from Sets the value of <code>from</code>
     * @param to Sets the value of <code>to</code>
     * @param intervalType RangeInterval Type
     */
    public FormulaRange( Object from, Object to, Object intervalType )
    {
        this.from = from;
        this.to = to;
        // A non-String argument throws ClassCastException. Null is accepted and replaces the "d"
        // default.
        this.intervalType = (String)intervalType;

        normalizeLimits();
    }

    /**
     * Set the lower range
     * 
     * @param from the value a range lower
     */
    public void setFrom( Object from )
    {
        this.from = from;
    }

    /**
     * Returns the lower range
     * 
     * @return the range lower value or null
     */
    public Object getFrom()
    {
        return from;
    }

    /**
     * Set the upper range
     * 
     * @param to the value for an range upper
     */
    public void setTo( Object to )
    {
        this.to = to;
    }

    /**
     * Return the value of an range upper
     * 
     * @return the value of an range upper or null
     */
    public Object getTo()
    {
        return to;
    }

    /**
     * Set the interval type ( see {@link FormulaRange#getIntervalType()} )
     * 
     * @param intervalType the type
     */
    public void setIntervalType( String intervalType )
    {
        this.intervalType = intervalType;
    }

    /**
     * Return the interval type.
     *
     * @return the interval type
     */
    public String getIntervalType()
    {
        return intervalType;
    }

    @Override
    public Object eval( FormulaContext formulaContext )
    {
        // A range is a constant, so evaluation yields the range itself.
        return this;
    }

    @Override
    public int getValueType( FormulaContext formulaContext ) throws ReportException
    {
        // A missing limit marks an open end; a range with both limits missing is an error.
        if( from == null && to == null && isLowLimitIncluded() )
        {
            Object[] parameters = {};
            throw ReportExceptionFactory.createReportException( ErrorCode.MissingStartValue, parameters );
        }
        if( to == null && from == null && isHighLimitIncluded() )
        {
            Object[] parameters = {};
            throw ReportExceptionFactory.createReportException( ErrorCode.MissingEndValue, parameters );
        }
        // Mixed classes pass unchecked when either side is a java.util.Date or a subclass of it.
        if( from != null && to != null && from.getClass() != to.getClass() )
        {
            Object[] parameters = {};
            if( !( ( from instanceof Date ) || ( to instanceof Date ) ) )
            {
                throw ReportExceptionFactory.createReportException( ErrorCode.DifferentTypes, parameters );
            }
        }
        // The first matching kind decides the type for both sides, so a currency on either side
        // wins over a plain number.
        if( FormulaNumber.isCurrencyValue( from ) || FormulaNumber.isCurrencyValue( to ) )
        {
            return 135;
        }
        if( from instanceof Number || to instanceof Number )
        {
            return 134;
        }
        if( from instanceof String || to instanceof String )
        {
            return 139;
        }
        if( from instanceof Boolean || to instanceof Boolean )
        {
            Object[] parameters = {};
            throw ReportExceptionFactory.createReportException( ErrorCode.BooleanRangeForbidden, parameters );
        }
        // java.sql.Date and Time are tested before the generic Date and Timestamp test, because
        // both are Date subclasses.
        if( from instanceof java.sql.Date || to instanceof java.sql.Date )
        {
            return 137;
        }
        if( from instanceof Time || to instanceof Time )
        {
            return 138;
        }
        if( from instanceof Timestamp || to instanceof Timestamp || from instanceof Date || to instanceof Date )
        {
            return 143;
        }
        // This is reached, for example, when both limits are null and both sides are exclusive.
        Object[] parameters = {};
        throw ReportExceptionFactory.createReportException( ErrorCode.RangeValueTypeUnknown, parameters );
    }

    @Override
    public void checkContext( FormulaContext formulaContext, int type )
    {
    }

    @Override
    public int getEvaluateTime( FormulaContext formulaContext )
    {
        return 0;
    }

    /**
     * Creates a string (with localized time strings) for this class.
     */
    @Override
    public String toString()
    {
        String zz = "";
        // An underscore marks an exclusive limit, e.g. 1 exclusive to 5 inclusive prints "1 _to
        // 5".
        String s = isLowLimitIncluded() ? " " : " _";
        String e = isHighLimitIncluded() ? " " : "_ ";

        if( from instanceof String && to instanceof String )
        {
            String f = (String)from;
            String t = (String)to;
            zz += s + "to" + e;
            return quoteString( f ) + zz + quoteString( t );
        }

        else if( from instanceof Date || to instanceof Date )
        {
            DateFormat dateFormat = null;
            // A format is chosen only when both sides are the same java.sql subclass, so both
            // casts below succeed. Mixed or plain Date values fall through to toString.
            if( from instanceof java.sql.Date && to instanceof java.sql.Date )
            {
                dateFormat = SimpleDateFormat.getDateInstance( SimpleDateFormat.SHORT );
            }
            else if( from instanceof Time && to instanceof Time )
            {
                dateFormat = SimpleDateFormat.getTimeInstance( SimpleDateFormat.MEDIUM );
            }
            else if( from instanceof Timestamp && to instanceof Timestamp )
            {
                dateFormat = SimpleDateFormat.getDateTimeInstance( SimpleDateFormat.SHORT, SimpleDateFormat.SHORT );
            }
            if( dateFormat != null )
            {
                return dateFormat.format( (Date)from ) + s + "to" + e + dateFormat.format( (Date)to );
            }
        }
        return from + s + "to" + e + to;
    }

    private String quoteString( String s )
    {
        for( int i = 0; i < s.length(); i++ )
        {
            if( s.charAt( i ) == '\'' )
            {
                // The quote is doubled, and i++ steps past the inserted one: it's becomes 'it''s'.
                s = s.substring( 0, i ) + "'" + s.substring( i++ );
            }
        }
        return "'" + s + "'";
    }

    @Override
    public String toSql( FormulaContext formulaContext, SqlSyntax syntax, boolean isPlaceholder, boolean isTopLevel )
        throws ReportException
    {
        // a date upper limit is moved to the next day
        Object to2 = to;
        if( to instanceof java.sql.Date )
        {
            // 24 * 3600 * 1000 = 86,400,000 ms, which fits in int and is added to the long
            // millisecond value. Timestamp limits are not shifted.
            to2 = new java.sql.Date( ( (Date)to ).getTime() + 24 * 3600 * 1000 );
        }
        // The inclusion flags and intervalType are not reflected in the SQL text.
        return ConstantValue.valueToSql( from, formulaContext, syntax ) + " AND "
            + ConstantValue.valueToSql( to2, formulaContext, syntax );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Evaluable optimize( FormulaContext formulaContext ) throws ReportException
    {
        return this;
    }

    @Override
    public void setReferencing( FormulaContext formulaContext )
    {
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof FormulaRange ) )
        {
            return false;
        }
        FormulaRange formulaRange = (FormulaRange)obj;
        if( ( to != null ) ? !to.equals( formulaRange.to ) : formulaRange.to != null )
        {
            return false;
        }
        if( ( from != null ) ? !from.equals( formulaRange.from ) : formulaRange.from != null )
        {
            return false;
        }
        // Equality also requires matching inclusion flags and intervalType, not just equal limits.
        if( highLimitIncluded != formulaRange.highLimitIncluded || lowLimitIncluded != formulaRange.lowLimitIncluded
            || ( intervalType == null ? formulaRange.intervalType != null : !intervalType
                .equals( formulaRange.intervalType ) ) )
        {
            return false;
        }
        return true;

    }
}
