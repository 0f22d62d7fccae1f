package com.inet.report;

import com.inet.report.formula.Expression;
import com.inet.report.formula.FormulaEngine;
import com.inet.report.formula.FormulaValue;
import com.inet.report.formula.RangeNode;
import com.inet.report.formula.ValueType;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * A range value of a formula. The low and the high limit of the range can be
 * included or excluded (see isLowLimitIncluded and isHighLimitIncluded).
 */
public class FormulaRange implements Expression, Serializable {

    public Object    from;
    public Object    to;
    String           intervalType = "d";

    /**
     * marks if a range has open or closed low limit
     */
    private boolean  lowLimitIncluded = true;

    /**
     * marks if a range has open or closed high limit
     */
    private boolean  highLimitIncluded = true;

    /**
     * The flag only records whether the low limit is included. A missing from value is still
     * accepted only when this is false (see getValueType).
     */
    public final boolean isLowLimitIncluded() {
        return lowLimitIncluded;
    }

    public final void setLowLimitIncluded(boolean lowLimitIncluded) {
        this.lowLimitIncluded = lowLimitIncluded;
    }

    public final boolean isHighLimitIncluded() {
        return highLimitIncluded;
    }

    /**
     * The parameter name differs from the field but sets the high limit flag.
     */
    public final void setHighLimitIncluded(boolean isHighLimitIncluded) {
        this.highLimitIncluded = isHighLimitIncluded;
    }

    /** Maps a comparison marker given as end value to an open-ended range. */
    private void applyLimitMarkers() {
        // Find out if it's a ">" or a "<" Range
        if (to instanceof String && !(from instanceof String)) {
            // The from value becomes the upper bound, included, and the range has no lower bound.
            // For example (5, ">") ends as from = null, to = 5.
            if (to.equals(">")) {
                to = from;
                highLimitIncluded = true;
                from = null;
            }
            else if (to.equals("[")) {
                to = from;
                highLimitIncluded = false;
                from = null;
            }
            else if (to.equals("<")) {
                to = null;
                lowLimitIncluded = true;
            }
            else if (to.equals("]")) {
                to = null;
                lowLimitIncluded = false;
            }
        }
    }

    public FormulaRange(Object from, Object to, boolean isLowLimitIncluded, boolean isHighLimitIncluded) {
        super();
        this.lowLimitIncluded = isLowLimitIncluded;
        this.highLimitIncluded = isHighLimitIncluded;
        this.from = from;
        this.to = to;

        // Markers are applied after the flags are set, so a marker overrides the flag passed for
        // that limit. A string range such as ('a', 'z') is never treated as a marker, because from
        // is a String too.
        applyLimitMarkers();
    }

    public FormulaRange(Object from, Object to, String intervalType, boolean isLowLimitIncluded, boolean isHighLimitIncluded) {
        super();
        this.lowLimitIncluded = isLowLimitIncluded;
        this.highLimitIncluded = isHighLimitIncluded;
        this.from = from;
        this.to = to;
        this.intervalType = intervalType;
        applyLimitMarkers();
    }

    /**
     * Creates a FormulaRange with low and high limit as included.
     * @param from start value of the range
     * @param to end value of the range or a comparison marker
     */
    public FormulaRange(Object from, Object to) {
        // Both limits stay included through the field defaults unless a marker in to changes one.
        this.from = from;
        this.to = to;

        applyLimitMarkers();
    }

    public FormulaRange(Object from, Object to, Object type) {
        this.from = from;
        this.to = to;

        // The type must be a String or null, otherwise the cast throws ClassCastException.
        this.intervalType = (String) type;

        applyLimitMarkers();
    }

    /**
     * set the start value of the range.
     * @param from start value of the range
     */
    public void setFrom(Object from) {
        this.from = from;
    }

    /**
     * get the start value of the range.
     * @return start value of the range
     */
    public Object getFrom() {
        return this.from;
    }

    /**
     * set the end value of the range.
     * @param to end value
     */
    public void setTo(Object to) {
        this.to = to;
    }

    /**
     * get the end value of the range.
     * @return end value
     */
    public Object getTo() {
        return this.to;
    }

    public void setIntervalType(String intervalType) {
        this.intervalType = intervalType;
    }

    public String getIntervalType() {
        return this.intervalType;
    }

    /**
     * A range is its own value, so evaluation returns the same instance.
     */
    public Object eval(FormulaEngine eng) {
        return this;
    }

    /**
     * Returns the range value type derived from the types of the bounds.
     *
     * @param e Instance of FormulaEngine
     * @return the range value type code
     * @exception ReportException if a bound is missing or the bound types do not fit
     */
    public int getValueType(FormulaEngine e) throws ReportException {
        // A null bound is accepted for an open range. A range with both bounds null fails here.
        if (from == null && to == null && isLowLimitIncluded())
            throw ReportExceptionFactory.createReportException(e.report.getEngine(), "A start value is required for range, but found null");
        if (to == null && from == null && isHighLimitIncluded())
            throw ReportExceptionFactory.createReportException(e.report.getEngine(), "A end value is required for range, but found null");

        // Bounds must have exactly the same class, so an Integer 1 and a Double 2.5 are rejected
        // as different types. A null bound takes its type from the other bound.
        if (from == null || to == null || from.getClass() == to.getClass()) {
            if (from instanceof FormulaCurrency || to instanceof FormulaCurrency) {
                return 135; // currency range
            }
            else if (from instanceof Number || to instanceof Number) {
                return 134; // number range
            }
            else if (from instanceof String || to instanceof String) {
                return 139; // string range
            }
            else if (from instanceof Boolean || to instanceof Boolean) {
                throw ReportExceptionFactory.createReportException(e.report.getEngine(), "A range of boolean makes no sense.");
            }
            else if (from instanceof Date || to instanceof Date) {
                return 137; // date range
            }
            else if (from instanceof Time || to instanceof Time) {
                return 138; // time range
            }
            else if (from instanceof Timestamp || to instanceof Timestamp || from instanceof java.util.Date || to instanceof java.util.Date) {
                return 143; // datetime range
            }
            else {
                throw ReportExceptionFactory.createReportException(e.report.getEngine(), "Range value type unknown.");
            }

        } else {
            throw ReportExceptionFactory.createReportException(e.report.getEngine(), "Different value type of bounds of range.");
        }
    }

    /**
     * Returns the range value type derived from the types of the bounds.
     *
     * @param e Instance of FormulaEngine
     * @return the range value type
     * @exception ReportException if a bound is missing or the bound types do not fit
     */
    public ValueType getValueTypeNeu(FormulaEngine e) throws ReportException {
        // Unlike getValueType, both bounds are required here whatever the limit flags say.
        if (from == null)
            throw ReportExceptionFactory.createReportException(e.report.getEngine(), "A start value is required for range, but found null");
        if (to == null)
            throw ReportExceptionFactory.createReportException(e.report.getEngine(), "A end value is required for range, but found null");

        // The type of from decides the expected type of to. A plain java.util.Date that is not one
        // of the sql types reaches the final exception.
        if (from instanceof FormulaCurrency) {
            if (to instanceof FormulaCurrency) {
                return new RangeNode(ValueType.CURRENCY);
            }
            throw ReportExceptionFactory.createReportException(e.report.getEngine(), "A Currency is required at the right bound of range.");
        }
        else if (from instanceof Number) {
            if (to instanceof Number) {
                return new RangeNode(ValueType.NUMBER);
            }
            throw ReportExceptionFactory.createReportException(e.report.getEngine(), "A Number is required at the right bound of range.");
        }
        else if (from instanceof String) {
            if (to instanceof String) {
                return new RangeNode(ValueType.STRING);
            }
            throw ReportExceptionFactory.createReportException(e.report.getEngine(), "A String is required at the right bound of range.");
        }
        else if (from instanceof Boolean) {
            throw ReportExceptionFactory.createReportException(e.report.getEngine(), "A range of booleans not allowed.");
        }
        else if (from instanceof Date) {
            if (to instanceof Date) {
                return new RangeNode(ValueType.DATE);
            }
            throw ReportExceptionFactory.createReportException(e.report.getEngine(), "A Date is required at the right bound of range.");
        }
        else if (from instanceof Time) {
            if (to instanceof Time) {
                return new RangeNode(ValueType.TIME);
            }
            throw ReportExceptionFactory.createReportException(e.report.getEngine(), "A Time is required at the right bound of range.");
        }
        else if (from instanceof Timestamp) {
            if (to instanceof Timestamp) {
                return new RangeNode(ValueType.DATETIME);
            }
            throw ReportExceptionFactory.createReportException(e.report.getEngine(), "A DateTime is required at the right bound of range.");
        }

        throw ReportExceptionFactory.createReportException(e.report.getEngine(), "Different value type of bounds of range.");
    }

    /**
     * A range has a fixed value, so it reports evaluate time 0.
     */
    public int getEvaluateTime(FormulaEngine fe) {
        return 0;
    }

    public void checkContext(FormulaEngine e, int type) {
    }

    public String toString() {
        String strout = "";

        // Exclusion is marked with an underscore next to "to". For example 1..5 gives "1 to 5", "1
        // _to 5" with the low limit excluded, and "1 to_ 5" with the high limit excluded.
        strout += this.isLowLimitIncluded() ? " " : " _";
        strout += "to";
        strout += this.isHighLimitIncluded() ? " " : "_ ";

        if (this.from instanceof String && this.to instanceof String) {
            // The string Range, that is, the from and the to are strings
            return quoteSqlString((String) this.from) + strout + quoteSqlString((String) this.to);
        }
        // The formatter is used only when both bounds are the same sql date type. Mixed kinds fall
        // through to plain concatenation.
        if (this.from instanceof java.util.Date || this.to instanceof java.util.Date) {
            // One of the value is a Date, Time or a Timestamp
            DateFormat df = null;
            if (this.from instanceof Date && this.to instanceof Date) {
                df = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
            }
            else if (this.from instanceof Time && this.to instanceof Time) {
                df = SimpleDateFormat.getTimeInstance(DateFormat.MEDIUM);
            }
            else if (this.from instanceof Timestamp && this.to instanceof Timestamp) {
                df = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            }
            if (df != null) {
                return df.format((java.util.Date) this.from) + strout + df.format((java.util.Date) this.to);
            }
        }
        return this.from + strout + this.to;
    }

    private static String quoteSqlString(String s) {
        // Doubles every single quote inside the string
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\'') {
                // substring(i++) is evaluated before the increment, so the quote at i is kept and
                // another is inserted in front. Incrementing i skips the added quote. For example
                // it's becomes 'it''s'.
                s = s.substring(0, i) + "'" + s.substring(i++);
            }
        }
        return "'" + s + "'";
    }

    public String toSql(FormulaEngine e, Database db, boolean sorting, boolean safeNull) throws ReportException {
        StringBuffer strout = new StringBuffer();
        // Writes the two bounds as SQL literals joined by AND. The inclusion flags and the
        // interval type are not part of the output.
        strout.append(FormulaValue.toSqlLiteral(from, e, db));
        strout.append(" AND ");
        strout.append(FormulaValue.toSqlLiteral(to, e, db));
        return strout.toString();
    }

    /**
     * A range holds constant bounds, so there is nothing to simplify.
     */
    public Expression optimize(FormulaEngine e) throws ReportException {
        return this;
    }

    public void setReferencing(FormulaEngine e, FormulaField currentContext, ReportContext r) {
    }
}
