package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.i18n.ReportErrorCode;

import java.io.Serializable;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class represents a single range between 2 values. The low limit flag represents if the from value is included. The same
 * is for the to value.
 * On the From and To object null is that it has no limit because it has no object being the limit.
 */
@PublicApi
public class FormulaRange implements com.inet.report.formula.Expression, Serializable {

    /**
     * Both limits are included by default; a null bound together with an included limit is
     * rejected later in getValueType.
     */
    private boolean lowLimitIncluded = true;

    private boolean highLimitIncluded = true;

    /**
     * This is the from value for a range while used in the formulas
     */
    public Object from;

    /**
     * This is the to value for a range while used in the formulas
     */
    public Object to;

    /** Specifier for interval type (minute, hour, day, month,...) */
    private String intervalType = "d";

    /**
     * Check if lower/from limit is included into the range
     * @return true if lowerLimit is included
     */
    public final boolean isLowLimitIncluded() {
        return lowLimitIncluded;
    }

    /**
     * Sets whether the lower/from limit is included into the range
     * @param include include
     */
    public final void setLowLimitIncluded(boolean include){
        lowLimitIncluded = include;
    }

    /**
     * Check if upper/to limit is included into the range
     * @return true if upperLimit is included
     */
    public final boolean isHighLimitIncluded() {
        return highLimitIncluded;
    }

    /**
     * Sets whether the upper/to limit is included into the range
     * @param include bound?
     */
    public final void setHighLimitIncluded(boolean include){
        highLimitIncluded = include;
    }

    /**
     * A String in "to" combined with a non-String "from" is read as an operator, which turns the
     * range into an open-ended one. For example, (5, ">") becomes to=5, from=null, upper limit
     * included, and (5, "<") becomes from=5, to=null, lower limit included.
     */
    private void normalizeOperators () {

        // When both bounds are Strings they are string values and not operators, so nothing is
        // rewritten.
        if( to instanceof String
         && !(from instanceof String) ) {        // if we work on Strings we don't optimize them anymore

            if( to.equals( ">" ) ) {
                highLimitIncluded = true;
                to = from;
                from = null;
            } else if( to.equals( "[" ) ) {
                highLimitIncluded = false;
                to = from;
                from = null;
            } else if( to.equals( "<" ) ) {
                lowLimitIncluded = true;
                to = null;
            } else if( to.equals( "]" ) ) {
                lowLimitIncluded = false;
                to = null;
            }
        }
    }

    /**
     * @param lowerValue low bound
     * @param upperValue high bound
     * @param lowerLimitIncluded include lower bound?
     * @param upperLimitIncluded include upper bound?
     */
    public FormulaRange(Object lowerValue, Object upperValue, boolean lowerLimitIncluded, boolean upperLimitIncluded){
        this.lowLimitIncluded = lowerLimitIncluded;
        this.highLimitIncluded = upperLimitIncluded;
        from = lowerValue;
        to   = upperValue;
        normalizeOperators();
    }

    /**
     * @param lowerValue low bound
     * @param upperValue high bound
     * @param intervalType Specifier for interval type (minute, hour, day, month,...)
     * @param lowerLimitIncluded include lower bound?
     * @param upperLimitIncluded include upper bound?
     */
    public FormulaRange(Object lowerValue, Object upperValue, String intervalType, boolean lowerLimitIncluded, boolean upperLimitIncluded){

        this.lowLimitIncluded = lowerLimitIncluded;
        this.highLimitIncluded = upperLimitIncluded;
        from = lowerValue;
        to   = upperValue;
        this.intervalType = intervalType;
        normalizeOperators();
    }

    /**
     * @param lowerValue low bound
     * @param upperValue high bound
     */
    public FormulaRange(Object lowerValue, Object upperValue){
        from = lowerValue;
        to   = upperValue;
        normalizeOperators();
    }

    /**
     * @param lowerValue low bound
     * @param upperValue high bound
     * @param intervalType Specifier for interval type (minute, hour, day, month,...)
     */
    public FormulaRange(Object lowerValue, Object upperValue, Object intervalType){
        from = lowerValue;
        to   = upperValue;
        this.intervalType = (String)intervalType;
        normalizeOperators();
    }

    /**
     * sets the from object (lower bound)
     * @param from low bound
     */
    public void setFrom( Object from ) {
        this.from = from;
    }

    /**
     * get the from object (lower bound)
     * @return formula bound
     */
    public Object getFrom() {
        return from;
    }

    /**
     * sets the to object (upper bound)
     * @param to high bound
     */
    public void setTo( Object to ) {
        this.to = to;
    }

    /**
     * get the to object (upper bound)
     * @return high bound
     */
    public Object getTo() {
        return to;
    }

    /**
     * Set specifier for interval type (minute, hour, day, month,...)
     * @param intervalType the interval type to set
     */
    public void setIntervalType( String intervalType ) {
        this.intervalType = intervalType;
    }

    /**
     * get specifier for interval type (minute, hour, day, month,...)
     * @return the interval type
     */
    public String getIntervalType() {
        return intervalType;
    }

    /**
     * Implements Expression.eval() by returning this
     * @param formula context
     * @return this
     */
    @Override
    public Object eval( com.inet.report.formula.EvaluationContext formula ) {
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getValueType( com.inet.report.formula.EvaluationContext formula ) throws ReportException {
        // An open bound is allowed; a range with both bounds missing is an error.
        if( from == null && to == null && isLowLimitIncluded()) {
                throw ReportExceptionFactory.createReportException( ReportErrorCode.MissingStartValue );
        }
        if( to == null && from == null && isHighLimitIncluded()) {
                throw ReportExceptionFactory.createReportException( ReportErrorCode.MissingEndValue );
        }
        if( from != null && to != null ) {
            // Mixed classes are allowed only when one of the bounds is a Date, so Date,
            // java.sql.Date and Timestamp can be combined.
            if( from.getClass() != to.getClass() && !(from instanceof Date || to instanceof Date) ) {
                throw ReportExceptionFactory.createReportException( ReportErrorCode.DifferentTypes );
            }
        }
        // The order of these checks matters: numeric types are tested first, Booleans are rejected
        // after the String check, and java.sql.Date and Time are tested before the more general
        // Timestamp or Date.
        if( com.inet.report.formula.number.NumberArithmetic.isNumericType( from ) || com.inet.report.formula.number.NumberArithmetic.isNumericType( to ) ) {
            return 135;
        }
        if( from instanceof Number || to instanceof Number ) {
            return 134;
        }
        if( from instanceof String || to instanceof String ) {
            return 139;
        }
        if( from instanceof Boolean || to instanceof Boolean ) {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.BooleanRangeForbidden );
        }
        if( from instanceof java.sql.Date || to instanceof java.sql.Date ) {
            return 137;
        }
        if( from instanceof Time || to instanceof Time ) {
            return 138;
        }
        if( from instanceof Timestamp || to instanceof Timestamp || from instanceof Date || to instanceof Date ) {
            return 143;
        }
        throw ReportExceptionFactory.createReportException( ReportErrorCode.RangeValueTypeUnknown );
    }

    @Override
    public void checkContext( com.inet.report.formula.EvaluationContext formula, int evtype ) {
    }

    @Override
    public int getEvaluateTime( com.inet.report.formula.EvaluationContext formula ) {
        return 0;
    }

    /**
     * return as a String
     * @see Object#toString()
     */
    @Override
    public String toString() {
        String result = "";
        // An excluded limit is marked with an underscore next to "to", for example "1 _to_ 5" when
        // both limits are excluded.
        String seperator = (isLowLimitIncluded()?" ":" _") + "to" + (isHighLimitIncluded()?" ":"_ ");
        if( from instanceof String && to instanceof String ) {
            String sFrom = (String)from;
            String sTo = (String)to;
            sFrom = quoteString( sFrom );
            sTo = quoteString( sTo );
            result = sFrom + seperator + sTo;
        } else if( from instanceof java.util.Date || to instanceof java.util.Date ) {
            DateFormat df = null;
            // A specific date or time format is used only when both bounds have the same type;
            // otherwise toString of each object is used.
            if( from instanceof java.sql.Date && to instanceof java.sql.Date ) {
                df = SimpleDateFormat.getDateInstance( SimpleDateFormat.SHORT );
            } else if( from instanceof Time && to instanceof Time ) {
                df = SimpleDateFormat.getTimeInstance( SimpleDateFormat.MEDIUM );
            } else if( from instanceof Timestamp && to instanceof Timestamp ) {
                df = SimpleDateFormat.getDateTimeInstance( SimpleDateFormat.SHORT, SimpleDateFormat.SHORT );
            }
            if( df != null ) {
                result = df.format( from ) + seperator + df.format( to );
            } else {
                result = from + seperator + to;
            }
        } else {
            result = from + seperator + to;
        }
        return result;
    }

    /**
     * Each single quote is doubled and the whole value is wrapped in quotes, for example it's
     * becomes 'it''s'. The i++ skips over the inserted quote so it is not doubled again.
     */
    private String quoteString( String value ) {
        for( int i = 0; i < value.length(); i++ ) {
            if( value.charAt( i ) == '\'' ) {
                value = value.substring( 0, i ) + '\'' + value.substring( i++ );
            }
        }
        value = '\'' + value + '\'';
        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toSql( com.inet.report.formula.EvaluationContext formula, com.inet.report.database.sql.SqlSyntax sql, boolean isPlaceholder, boolean isTopLevel ) throws ReportException {
        Object lto = to;
        if( lto instanceof java.sql.Date ) {
            // the upper date is shifted by one day
            lto = new java.sql.Date( ((Date)to).getTime() + 86400000L );
        }
        return com.inet.report.formula.ast.ConstantNode.toSqlValue( from, formula, sql )
            + " AND " + com.inet.report.formula.ast.ConstantNode.toSqlValue( lto, formula, sql );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public com.inet.report.formula.Expression optimize( com.inet.report.formula.EvaluationContext formula ) throws ReportException {
        return this;
    }

    @Override
    public void setReferencing( com.inet.report.formula.EvaluationContext formula ) {
    }


    /**
     * Checks if the Ranges are equal. It ignores the low and high values that are set in the background.
     */
    @Override
    public boolean equals( Object formula ) {
        // The equality check compares the bounds, both inclusion flags and the interval type.
        // hashCode is not overridden.
        if( !(formula instanceof FormulaRange) ) return false;

        FormulaRange range = (FormulaRange)formula;

        if( this.to != null ? !this.to.equals( range.to ) : range.to != null ) return false;
        if( this.from != null ? !this.from.equals( range.from ) : range.from != null ) return false;
        if( this.highLimitIncluded != range.highLimitIncluded || this.lowLimitIncluded != range.lowLimitIncluded ||
            (this.intervalType == null ? range.intervalType != null : !this.intervalType.equals( range.intervalType )) ) return false;

        return true;
    }
}
