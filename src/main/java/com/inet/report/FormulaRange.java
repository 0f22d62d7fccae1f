package com.inet.report;

import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.IFormulaRunner;
import com.inet.report.formula.ast.Objekt;
import com.inet.report.formula.number.FormulaNumber;
import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class describes a range of values.
 */

public class FormulaRange implements Evaluable, Serializable
{
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds.
     */
    private static final long MILLISECONDS_IN_A_DAY = 86400000L;

    /** Lower limit of a range */
    public Object from;

    /** Upper limit of a range */
    public Object to;

    /**
     * The default interval type is "d".
     */
    private String intervaltyp = "d";

    private boolean lowLimitIncluded = true;

    private boolean highLimitIncluded = true;

    /**
     * @return the lowerLimitIncluded
     */
    public final boolean isLowLimitIncluded()
    {
        return lowLimitIncluded;
    }

    /**
     * @param lowLimitIncluded the lowerLimitIncluded to set
     */
    public final void setLowLimitIncluded( boolean lowLimitIncluded )
    {
        this.lowLimitIncluded = lowLimitIncluded;
    }

    /**
     * @return the upperLimitIncluded
     */
    public final boolean isHighLimitIncluded()
    {
        return highLimitIncluded;
    }

    /**
     * @param highLimitIncluded the upperLimitIncluded to set
     */
    public final void setHighLimitIncluded( boolean highLimitIncluded )
    {
        this.highLimitIncluded = highLimitIncluded;
    }

    /**
     * convenience method that converts from old ranges (from, null, " > ") to new ranges (null, from, true(high)). Only
     * applies when "to" is a String and "from" is not.
     */
    private void convertFromOld()
    {
        // Legacy form: the operator string is stored in "to". For example (5, ">") becomes from
        // null, to 5, high included. (5, "<") keeps from 5, sets to null and includes the low
        // limit. The flags set here override those given to the constructor.
        if( to instanceof String && !( from instanceof String ) )
        {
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
     * create a new range object.
     *
     * @param from lower limit
     * @param to upper limit
     * @param low true if the lower limit is included in the range
     * @param high true if the upper limit is included in the range
     */
    public FormulaRange( Object from, Object to, boolean low, boolean high )
    {
        this.lowLimitIncluded = low;
        this.highLimitIncluded = high;
        this.from = from;
        this.to = to;
        // Runs after all fields are assigned, because it rewrites from, to and the limit flags.
        convertFromOld();
    }

    /**
     * create a new range object.
     *
     * @param from lower limit
     * @param to upper limit
     * @param intervalType smallest interval type
     * @param low true if the lower limit is included in the range
     * @param high true if the upper limit is included in the range
     */
    public FormulaRange( Object from, Object to, String intervalType, boolean low, boolean high )
    {
        this.lowLimitIncluded = low;
        this.highLimitIncluded = high;
        this.from = from;
        this.to = to;
        intervaltyp = intervalType;
        convertFromOld();
    }

    /**
     * This Constructor is only kept for downward compatibility. Please use
     * {@link FormulaRange#FormulaRange(Object, Object, boolean, boolean)} instead.
     *
     * @param from lower limit
     * @param to upper limit
     */
    public FormulaRange( Object from, Object to )
    {
        this.from = from;
        this.to = to;
        convertFromOld();
    }

    /**
     * This Constructor is only kept for downward compatibility. Please use
     * {@link FormulaRange#FormulaRange(Object, Object, boolean , boolean )} instead.
     *
     * @param from lower limit
     * @param to upper limit
     * @param intervalType smallest interval type, must be a String
     */
    public FormulaRange( Object from, Object to, Object intervalType )
    {
        this.from = from;
        this.to = to;
        intervaltyp = (String)intervalType;
        convertFromOld();
    }

    /**
     * Sets the lower limit.
     *
     * @param from lower limit
     */
    public void setFrom( Object from )
    {
        this.from = from;
    }

    /**
     * Returns the lower limit.
     *
     * @return Object lower limit
     */
    public Object getFrom()
    {
        return from;
    }

    /**
     * Set the upper limit.
     *
     * @param to upper limit
     */
    public void setTo( Object to )
    {
        this.to = to;
    }

    /**
     * Returns the upper limit.
     *
     * @return Object upper limit
     */
    public Object getTo()
    {
        return to;
    }

    /**
     * Set the smallest intervall for a range.
     *
     * @param intervalType smallest intervall type
     */
    public void setIntervalType( String intervalType )
    {
        this.intervaltyp = intervalType;
    }

    /**
     * Returns the smallest intervall size.
     *
     * @return String smalest intervall size
     */
    public String getIntervalType()
    {
        return this.intervaltyp;
    }

    /**
     * Returns this element.
     */
    @Override
    public Object eval( IFormulaRunner formulaRunner )
    {
        return this;
    }

    /**
     * returns the value type of the range.
     */
    @Override
    public int getValueType( IFormulaRunner fr ) throws ReportException
    {
        // A missing bound is valid for an open range; a range with both bounds missing is an
        // error.
        if( from == null && to == null && isLowLimitIncluded() )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.MissingStartValue );
        }
        if( to == null && from == null && isHighLimitIncluded() )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.MissingEndValue );
        }
        // Differing classes are accepted only when a Date is involved. java.sql Date, Time and
        // Timestamp all extend java.util.Date.
        if( from != null && to != null && from.getClass() != to.getClass() )
        {
            if( !( from instanceof Date || to instanceof Date ) )
            {
                throw ReportExceptionFactory.createReportException( ErrorCode.DifferentTypes );
            }
        }
        // Currency is checked first so it takes precedence over the general number type 134.
        if( FormulaNumber.isCurrency( from ) || FormulaNumber.isCurrency( to ) )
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
            throw ReportExceptionFactory.createReportException( ErrorCode.BooleanRangeForbidden );
        }
        // The java.sql Date and Time subtypes are tested before the generic Date check, which
        // would match them too.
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
        throw ReportExceptionFactory.createReportException( ErrorCode.RangeValueTypeUnknown );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkContext( IFormulaRunner formulaRunner, int expectedValueType )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getEvaluateTime( IFormulaRunner formulaRunner )
    {
        return 0;
    }

    /**
     * returns the string representation of the range.
     */
    @Override
    public String toString()
    {
        // Marks an excluded limit with an underscore. For example, low excluded and high included
        // prints "1 _to 5".
        String liIdentifier = isLowLimitIncluded() ? " " : " _";
        String hiIdentifier = isHighLimitIncluded() ? " " : "_ ";
        String text = liIdentifier + "to" + hiIdentifier;
        if( from instanceof String && to instanceof String )
        {
            String fromValue = (String)from;
            String toValue = (String)to;
            return encloseWithQuotes( fromValue ) + text + encloseWithQuotes( toValue );
        }
        else if( from instanceof Date || to instanceof Date )
        {
            DateFormat df = null;
            // Formats dates only when both bounds are the same java.sql type; mixed or plain Date
            // bounds fall through to the plain concatenation.
            if( from instanceof java.sql.Date && to instanceof java.sql.Date )
            {
                df = SimpleDateFormat.getDateInstance( DateFormat.SHORT );
            }
            else if( from instanceof java.sql.Time && to instanceof java.sql.Time )
            {
                df = SimpleDateFormat.getTimeInstance( DateFormat.MEDIUM );
            }
            else if( from instanceof java.sql.Timestamp && to instanceof java.sql.Timestamp )
            {
                df = SimpleDateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT );
            }
            if( df != null )
            {
                return df.format( (java.util.Date)from ) + text + df.format( (java.util.Date)to );
            }
        }
        return from + text + to;
    }

    private String encloseWithQuotes( String fromOrTo )
    {
        for( int i = 0; i < fromOrTo.length(); i++ )
        {
            if( fromOrTo.charAt( i ) == '\'' )
            {
                fromOrTo = fromOrTo.substring( 0, i ) + "'" + fromOrTo.substring( i++ );
            }
        }
        fromOrTo = "'" + fromOrTo + "'";
        return fromOrTo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toSql( IFormulaRunner runner, SqlSyntax sqlSyntax, boolean checkIsPossibleOnlyWhenOptimizing_onlyRanges,
                         boolean numbersRaw ) throws ReportException
    {
        // For date and daterange:
        Object innerTo = to;
        // A date d becomes d plus 86,400,000 ms, so timestamps later on day d still fall within
        // the upper bound. The inclusion flags are not used in the SQL.
        if( to instanceof java.sql.Date )
        {
            // We must advance the to date to the date after it because we use between in sql.
            innerTo = new java.sql.Date( ( ( (java.util.Date)to ) ).getTime() + MILLISECONDS_IN_A_DAY );
        }
        return Objekt.toSql( from, runner, sqlSyntax ) + " AND " + Objekt.toSql( innerTo, runner, sqlSyntax );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Evaluable optimize( IFormulaRunner runner ) throws ReportException
    {
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReferencing( IFormulaRunner runner )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof FormulaRange ) )
        {
            return false;
        }
        FormulaRange troj = (FormulaRange)obj;

        // Equality compares both bounds, both inclusion flags and the interval type.
        if( to == null ? troj.to != null : !to.equals( troj.to ) )
        {
            return false;
        }
        if( from == null ? troj.from != null : !from.equals( troj.from ) )
        {
            return false;
        }
        if( highLimitIncluded != troj.highLimitIncluded || lowLimitIncluded != troj.lowLimitIncluded
            || ( intervaltyp == null ? troj.intervaltyp != null : !intervaltyp.equals( troj.intervaltyp ) ) )
        {
            return false;
        }
        return true;
    }
}
