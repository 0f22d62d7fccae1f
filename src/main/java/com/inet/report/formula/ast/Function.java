/*
 * Evaluates one call of a built-in formula function, identified by an integer symbol, inside the
 * formula expression tree. The eval method routes a node built with a summary operation to
 * evalSummary, which hands the argument values to the runner's summaryFunction. Every other node
 * goes to evalFunction, whose first switch handles functions that accept null or evaluate only
 * some arguments. For the rest, args evaluates everything, a null argument makes the result null,
 * and a second switch computes the result. The result type is worked out once and cached in
 * valueType, and optimizeInternal and toSql fold calls with constant arguments into constants
 * unless isContextDependent lists the symbol. The public static date and text helpers work without
 * a node and serve other nodes as well.
 */
package com.inet.report.formula.ast;

import com.inet.report.BaseUtils;
import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.SpecialField;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaUtils;
import com.inet.report.formula.IFormulaRunner;
import com.inet.report.formula.ObjectPool;
import com.inet.report.formula.Position;
import com.inet.report.formula.number.FormulaNumber;
import com.inet.report.formula.parser.SignaturesAndMapping;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The call of a built-in function of the formula language. The function is identified by its symbol, as registered in
 * {@link SignaturesAndMapping} (for example 1000 for "abs"); the parameters are the evaluated argument nodes. A function
 * built from a summary over an array or expression (for example Sum(x) where x is no field) carries the summary
 * operation instead and is evaluated with {@link FormulaUtils#summaryFunction(int, Object[], Object[], int)}.
 */
public class Function extends EvaluableBase implements Serializable
{
    /**
     * Symbol of the summary over a field: the only parameter is the summary {@link Field}.
     */
    private static final int SUMMARY_FIELD = 1020;

    /**
     * The function symbol for each summary operation, indexed by the operation number.
     */
    private static final int[] SUMMARY_SYMBOLS = { 1020, 1021, 1024, 1022, 1026, 1027, 1028, 1025, 1023, 1029, 1030, 1031,
        1032, 1033, 1034, 1035, 1036, 1037, 1038, 1171 };

    /**
     * Days of a date range, in milliseconds.
     */
    private static final long ONE_DAY = 24L * 60 * 60 * 1000;

    /**
     * One generator for the whole class: every unseeded rnd call on any Function node draws the
     * next value from this same sequence.
     */
    private static final Random RANDOM = new Random();

    /**
     * The symbol of the function.
     */
    private final int function;

    /**
     * The arguments, never null.
     */
    private Evaluable[] parameters;

    /**
     * The summary operation if this node summarizes an array or expression, else -1.
     */
    private final int summaryOperation;

    /**
     * Value type found by getValueType, NOT_INITIALIZED until then.
     */
    private int valueType = NOT_INITIALIZED;

    /**
     * Create the call of a built-in function.
     *
     * @param function the symbol of the function
     * @param parameters the arguments, null for none
     * @param position the position in the formula
     */
    public Function( int function, Evaluable[] parameters, Position position )
    {
        super( position );
        this.function = function;
        // A null array becomes an empty one, so every loop over parameters and every length check
        // below can run without a null test.
        this.parameters = parameters != null ? parameters : new Evaluable[0];
        // -1 marks a plain call; eval, toSql and optimizeInternal test summaryOperation >= 0 or <
        // 0 to tell the two kinds apart.
        this.summaryOperation = -1;
    }

    /**
     * Create a summary over the values of an array or expression.
     *
     * @param parameters the summarized value, optionally a second value (correlation, covariance, weighted average),
     *            and the N or P value
     * @param position the position in the formula
     * @param summaryOperation the summary operation, for example 0 for sum and 4 for maximum
     */
    public Function( Evaluable[] parameters, Position position, int summaryOperation )
    {
        super( position );
        this.summaryOperation = summaryOperation;
        // The symbol is looked up by operation number, so operation 3 takes the fourth table
        // entry; an operation outside the table falls back to SUMMARY_FIELD. Evaluation and typing
        // still go by summaryOperation, so the symbol here mainly serves getName, toString and
        // getFunctionConstant.
        this.function = summaryOperation >= 0 && summaryOperation < SUMMARY_SYMBOLS.length ? SUMMARY_SYMBOLS[summaryOperation] : SUMMARY_FIELD;
        this.parameters = parameters != null ? parameters : new Evaluable[0];
    }

    /**
     * @return the symbol of the function
     */
    public int getFunctionConstant()
    {
        return function;
    }

    /**
     * @return the name of the function as written in formulas, or the symbol if it has no name
     */
    public String getName()
    {
        String name = SignaturesAndMapping.getIdentifierForSymbol( function );
        // A symbol with no registered identifier prints as its digits, so toString and error
        // messages always show some name.
        return name != null ? name : String.valueOf( function );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EvaluableInternal[] getParameters()
    {
        List<EvaluableInternal> result = new ArrayList<EvaluableInternal>();
        addEvaluables( parameters, result );
        // An empty list gives null instead of an empty array, so callers must test for null before
        // iterating.
        if( result.size() > 0 ) {
            return result.toArray( new EvaluableInternal[result.size()] );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // Prints the call as name(arg1, arg2); a null parameter appears as the text null because
        // StringBuilder.append(Object) writes it that way.
        StringBuilder builder = new StringBuilder( getName() );
        builder.append( '(' );
        for( int i = 0; i < parameters.length; i++ ) {
            if( i > 0 ) {
                builder.append( ", " );
            }
            builder.append( parameters[i] );
        }
        return builder.append( ')' ).toString();
    }

    // ------------------------------------------------------------------ evaluation

    /**
     * {@inheritDoc}
     */
    @Override
    public Object eval( IFormulaRunner runner ) throws ReportException
    {
        try {
            if( summaryOperation >= 0 ) {
                return evalSummary( runner );
            }
            return evalFunction( runner );
        } catch( ReportException e ) {
            // A ReportException already carries its own error and passes through unchanged. Only
            // the four Java runtime exceptions listed next, raised by casts, arithmetic and
            // indexing inside the helpers, are wrapped together with this node.
            throw e;
        } catch( ArithmeticException | IllegalArgumentException | ClassCastException | IndexOutOfBoundsException e ) {
            throw ASTUtils.wrapException( e, this );
        }
    }

    /**
     * Evaluates the argument with the given index.
     */
    private Object arg( int i, IFormulaRunner runner ) throws ReportException
    {
        // Missing or null arguments read as null, so optional trailing arguments can be fetched
        // with arg(i) without a range check.
        if( i >= parameters.length || parameters[i] == null ) {
            return null;
        }
        Object value = ASTUtils.getEvalValue( parameters[i], getPosition(), Integer.MIN_VALUE, runner );
        // UNDEFINED_RETURN is mapped to null so every function treats an undefined argument
        // exactly like a null one.
        return value == UNDEFINED_RETURN ? null : value;
    }

    /**
     * Evaluates all arguments; returns null if one is null.
     */
    private Object[] args( IFormulaRunner runner ) throws ReportException
    {
        Object[] values = new Object[parameters.length];
        for( int i = 0; i < values.length; i++ ) {
            // Evaluation stops at the first null: for (a, null, c) the third argument is never
            // evaluated, and the whole call yields null in evalFunction.
            values[i] = arg( i, runner );
            if( values[i] == null ) {
                return null;
            }
        }
        return values;
    }

    /**
     * The summary over an array or over the values of an expression.
     */
    private Object evalSummary( IFormulaRunner runner ) throws ReportException
    {
        Object value = arg( 0, runner );
        if( value == null ) {
            return null;
        }
        // A single value is summarized as a one-element array, so a summary over the value 5 sees
        // {5}.
        Object[] values = value instanceof Object[] ? (Object[])value : new Object[] { value };
        Object[] weights = null;
        int rtp = 0;
        // With three or more arguments, the second is the optional second series and the third the
        // integer rtp. With exactly two, the second argument is rtp and there is no second series.
        if( parameters.length >= 3 ) {
            Object second = arg( 1, runner );
            // A null second argument leaves weights null, and a single value becomes a one-element
            // array like the first argument.
            weights = second instanceof Object[] ? (Object[])second : second != null ? new Object[] { second } : null;
            // intValue maps a null or missing argument to 0, so rtp defaults to 0.
            rtp = intValue( arg( 2, runner ) );
        } else if( parameters.length == 2 ) {
            rtp = intValue( arg( 1, runner ) );
        }
        // The whole array is summarized, from index 0 up to its length.
        return runner.getFormulaUtils().summaryFunction( summaryOperation, values, weights, 0, values.length, rtp );
    }

    /**
     * The built-in functions by symbol.
     */
    private Object evalFunction( IFormulaRunner runner ) throws ReportException
    {
        ASTUtils utils = runner.getFormulaUtils();
        // The server locale drives case conversion, calendars and date building below, while names
        // of months, weekdays and currency use the client locale.
        Locale locale = runner.getServerLocale();
        switch( function ) {
            // functions that accept null arguments or evaluate only some of them
            case SUMMARY_FIELD:
                // The summary field is passed through as is, including null, so it sits in the
                // first switch where a null argument does not short-circuit.
                return arg( 0, runner );
            case 1039:
            case 1040:
            case 1041:
            case 1042:
            case 1043:
            case 1044: {
                Object part = arg( 0, runner );
                Object whole = arg( 1, runner );
                // A null operand or a whole equal to zero yields null instead of an error.
                // Otherwise the part is taken as a percentage of the whole, for example 3 and 12
                // give 25.
                if( part == null || whole == null || num( whole ) == 0 ) {
                    return null;
                }
                return number( num( part ) / num( whole ) * 100 );
            }
            case 1200: { // choose(index, v1, v2, ...)
                // The index is 1-based into the value arguments that follow it: with (2, a, b, c)
                // it returns b. Only the chosen argument is evaluated.
                int index = intValue( arg( 0, runner ) );
                // An index below 1 or past the last value, including a null index read as 0, gives
                // the type's default value instead of null.
                if( index < 1 || index >= parameters.length ) {
                    return defaultValue( runner );
                }
                return arg( index, runner );
            }
            case 1201: { // iif(condition, then, else)
                Object condition = arg( 0, runner );
                // Only exactly Boolean.TRUE selects the then-branch; null or any other value
                // selects the else-branch. Just one branch is evaluated, and a missing else-branch
                // gives null.
                return Boolean.TRUE.equals( condition ) ? arg( 1, runner ) : arg( 2, runner );
            }
            case 1202: { // switch(condition1, value1, condition2, value2, ...)
                // Conditions are tested in order and the first true one wins; the loop bound i + 1
                // < length drops an odd trailing argument.
                for( int i = 0; i + 1 < parameters.length; i += 2 ) {
                    if( Boolean.TRUE.equals( arg( i, runner ) ) ) {
                        return arg( i + 1, runner );
                    }
                }
                return defaultValue( runner );
            }
            case 1222: // isnull
                // The node itself is passed rather than its value, so an absent argument counts as
                // null and a null value does not end the call early.
                return Boolean.valueOf( isNullValue( parameters.length > 0 ? parameters[0] : null, runner ) );
            case 1521: // hasvalue
                return Boolean.valueOf( !isNullValue( parameters.length > 0 ? parameters[0] : null, runner ) );
            case 1220: // previous
                // evalAtRow moves the data provider to the neighbouring row and restores it
                // afterwards.
                return evalAtRow( -1, runner, false );
            case 1221: // next
                return evalAtRow( 1, runner, false );
            case 1223: // previousisnull
                return evalAtRow( -1, runner, true );
            case 1224: // nextisnull
                return evalAtRow( 1, runner, true );
            case 1111: // isdate
            case 1112: // istime
            case 1113: // isdatetime
                // The symbol is passed along, but the test accepts any Date or readable date text
                // for all three symbols.
                return Boolean.valueOf( isDateValue( arg( 0, runner ), function, runner ) );
            case 1077: { // isnumeric
                Object value = arg( 0, runner );
                // Only a Number or a String that FormulaNumber can read after trimming counts as
                // numeric; null and every other type give false.
                return Boolean.valueOf( value instanceof Number || (value instanceof String && FormulaNumber.getNumber( ((String)value).trim() ) != null) );
            }
            case 1340: // isarray
                return Boolean.valueOf( arg( 0, runner ) instanceof Object[] );
            case 1014: { // rnd
                if( parameters.length > 0 ) {
                    Object seed = arg( 0, runner );
                    if( seed != null ) {
                        // A seed is truncated to a long and starts a fresh generator, so the same
                        // seed returns the same value on every call.
                        return number( new Random( (long)num( seed ) ).nextDouble() );
                    }
                }
                return number( RANDOM.nextDouble() );
            }
            case 1100: // currentdate, today
                // currentDate uses the runner's date when one is set, so all of today, now and the
                // date ranges below agree within one run.
                return toSqlDate( currentDate( runner ), locale );
            case 1101: // currenttime
                return toSqlTime( currentDate( runner ), locale );
            case 1102: // currentdatetime
            case 1295: // now
                return new Timestamp( currentDate( runner ).getTime() );
            case 1123: { // timer: seconds since midnight
                Calendar calendar = ObjectPool.getCalendar( locale );
                calendar.setTime( currentDate( runner ) );
                // Seconds since midnight including a fraction: 01:02:03.500 gives 3600 + 120 + 3 +
                // 0.5 = 3723.5.
                return number( calendar.get( Calendar.HOUR_OF_DAY ) * 3600 + calendar.get( Calendar.MINUTE ) * 60 + calendar.get( Calendar.SECOND )
                    + calendar.get( Calendar.MILLISECOND ) / 1000.0 );
            }
            case 1225: case 1226: case 1227: case 1228: case 1229: case 1230: case 1231: case 1235:
            case 1240: case 1241: case 1242: case 1243: case 1244: case 1245: case 1246: case 1247:
            case 1248: case 1249: case 1250: case 1253: case 1350: case 1351: case 1352: case 1353:
                // Each of these symbols stands for a special field; getSpecialFieldType maps it to
                // the field type that is looked up.
                return specialFieldValue( runner );
            case 1232: // inrepeatedgroupheader
                return Boolean.valueOf( runner.isInRepeatedGroupHeader() );
            case 1233: { // onfirstrecord
                // A row position of 0 or below, so also -1 before the first row, counts as the
                // first record.
                return Boolean.valueOf( runner.getDataProvider().getRowPosition() <= 0 );
            }
            case 1234: { // onlastrecord
                // True when the position is at or past the last row; with no rows any position
                // from -1 up gives true.
                return Boolean.valueOf( runner.getDataProvider().getRowPosition() >= runner.getDataProvider().getRowCount() - 1 );
            }
            case 1236: // afterlastdetail
                return Boolean.valueOf( runner.isAfterLast() );
            case 1237: // sectionposition
                return number( runner.getSectionPosition() );
            case 1251: // fileformat
                return runner.getFileFormat();
            case 1336: // servername
                return runner.getServerLocation();
            case 1504: // inetpagecount
                // The page number plus the page offset, as an Integer rather than a formula
                // number.
                return Integer.valueOf( runner.getCurrentPageNumber() + runner.getPageOffset() );
            case 1507: // currentfieldvalue
                // Without a current field there is no value to read, so the result is null.
                return runner.getCurrentField() != null ? runner.getFieldValueByField( true, runner.getCurrentField() ) : null;
            case 1508: // defaultattribute
                return runner.getDefaultAttribute();
            case 1509: { // defaultcurrencysymbol
                // The currency symbol follows the client locale, not the server locale used by the
                // other conversions here.
                return java.text.DecimalFormatSymbols.getInstance( runner.getClientLocale() ).getCurrencySymbol();
            }
            case 1510: // drilldowngrouplevel
                return Integer.valueOf( runner.getDrillDownGroupLevel() );
            case 1503: { // inetstop
                // The optional detail is passed as text, or null when absent; the formula itself
                // gives true after stopping the engine.
                Object detail = parameters.length > 0 ? arg( 0, runner ) : null;
                runner.stopEngine( detail != null ? detail.toString() : null );
                return Boolean.TRUE;
            }
            case 1500: { // inetlog
                Object message = arg( 0, runner );
                // String.valueOf turns a null message into the text null, so logging never fails
                // on a null argument.
                BaseUtils.info( String.valueOf( message ) );
                return Boolean.TRUE;
            }
            case 1334: { // debug: log and pass the value through
                Object value = arg( 0, runner );
                // The value is logged only in debug mode but is returned unchanged either way.
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( String.valueOf( value ) );
                }
                return value;
            }
            case 1079: // totext / cstr: a null is printed as empty text
            case 1530: { // totextfixed
                Object[] values = new Object[parameters.length];
                for( int i = 0; i < values.length; i++ ) {
                    // Every argument is evaluated and nulls are kept, unlike in args, so that
                    // toText can turn a null first value into empty text.
                    values[i] = arg( i, runner );
                }
                return toText( values, utils );
            }
            default:
                break;
        }

        // all other functions give null for a null argument
        Object[] a = args( runner );
        if( a == null ) {
            return null;
        }
        switch( function ) {
            // ---------------------------------------------------------- numbers
            case 1000:
                // numberLike keeps the currency kind of the argument, so the absolute value of a
                // currency stays a currency.
                return numberLike( Math.abs( num( a[0] ) ), a[0] );
            case 1001:
                // Math.signum gives -1.0, 0.0 or 1.0, cast to an Integer.
                return Integer.valueOf( (int)Math.signum( num( a[0] ) ) );
            case 1002:
                // Math.floor rounds toward negative infinity, so -2.5 gives -3 and 2.5 gives 2.
                return numberLike( Math.floor( num( a[0] ) ), a[0] );
            case 1003: { // round(x[, digits])
                int digits = a.length > 1 ? intValue( a[1] ) : 0;
                // The cast needs a Number; any other type throws ClassCastException, which eval
                // wraps with this node.
                return FormulaNumber.get( (Number)a[0] ).round( digits );
            }
            case 1004: { // truncate(x[, digits])
                int digits = a.length > 1 ? intValue( a[1] ) : 0;
                // Scales by 10^digits, cuts the fraction toward zero and scales back: 2.789 with 2
                // gives 278.9, then 278, then 2.78; -2.789 gives -2.78. With -2 digits, 1234
                // becomes 12.34, then 12, then 1200.
                double factor = Math.pow( 10, digits );
                double value = num( a[0] ) * factor;
                return numberLike( (value < 0 ? Math.ceil( value ) : Math.floor( value )) / factor, a[0] );
            }
            case 1005: { // remainder
                double divisor = num( a[1] );
                // A zero divisor raises the formula's division error instead of yielding NaN.
                if( divisor == 0 ) {
                    throw ASTUtils.createFormulaException( ErrorCode.DivZero, this );
                }
                // Java's % keeps the sign of the dividend, so -7 and 3 give -1.
                return numberLike( num( a[0] ) % divisor, a[0] );
            }
            case 1006:
                return number( Math.sin( num( a[0] ) ) );
            case 1007:
                return number( Math.cos( num( a[0] ) ) );
            case 1008:
                return number( Math.tan( num( a[0] ) ) );
            case 1009:
                return number( Math.atan( num( a[0] ) ) );
            case 1011: {
                double value = num( a[0] );
                // A negative argument raises an arithmetic error naming the call, instead of
                // returning NaN.
                if( value < 0 ) {
                    throw ASTUtils.createFormulaException( ErrorCode.ArithmeticException, this, "sqr(" + a[0] + ")" );
                }
                return number( Math.sqrt( value ) );
            }
            case 1012:
                return number( Math.exp( num( a[0] ) ) );
            case 1013: {
                double value = num( a[0] );
                // Zero and negative arguments raise an arithmetic error, so the infinite or NaN
                // results of Math.log never appear.
                if( value <= 0 ) {
                    throw ASTUtils.createFormulaException( ErrorCode.ArithmeticException, this, "log(" + a[0] + ")" );
                }
                return number( Math.log( value ) );
            }
            case 1192: // ccur
                // Converts like cdbl, then marks the result as a currency.
                return FormulaNumber.get( toNumber( a[0] ), true );
            case 1078: // cdbl, tonumber
            case 1089: // val
                return toNumber( a[0] );
            case 1190: { // cbool
                Object value = a[0];
                // Booleans pass through, and numbers are true unless zero.
                if( value instanceof Boolean ) {
                    return value;
                }
                if( value instanceof Number ) {
                    return Boolean.valueOf( num( value ) != 0 );
                }
                // True, yes, false and no are recognised in any case. Any other text must read as
                // a number, so "2" gives true and "0" false; unreadable text throws
                // ArithmeticException from toNumber.
                String text = value.toString().trim();
                if( text.equalsIgnoreCase( "true" ) || text.equalsIgnoreCase( "yes" ) ) {
                    return Boolean.TRUE;
                }
                if( text.equalsIgnoreCase( "false" ) || text.equalsIgnoreCase( "no" ) ) {
                    return Boolean.FALSE;
                }
                return Boolean.valueOf( num( toNumber( text ) ) != 0 );
            }
            // financial functions
            case 1051: // fv(rate, nper, pmt[, pv[, type]])
                // Present value and type are optional and default to 0 through opt.
                return number( futureValue( num( a[0] ), num( a[1] ), num( a[2] ), opt( a, 3 ), opt( a, 4 ) ) );
            case 1059: { // pv(rate, nper, pmt[, fv[, type]])
                double rate = num( a[0] ), nper = num( a[1] ), pmt = num( a[2] ), fv = opt( a, 3 ), type = opt( a, 4 );
                // A zero rate is handled linearly to avoid dividing by zero: nper 10, pmt -100 and
                // fv 0 give 1000.
                if( rate == 0 ) {
                    return number( -(fv + pmt * nper) );
                }
                double f = Math.pow( 1 + rate, nper );
                // Otherwise the future value and the payments, scaled by 1 + rate when type is 1,
                // are discounted by the factor (1 + rate)^nper.
                return number( -(fv + pmt * (1 + rate * type) * (f - 1) / rate) / f );
            }
            case 1057: // pmt(rate, nper, pv[, fv[, type]])
                return number( payment( num( a[0] ), num( a[1] ), num( a[2] ), opt( a, 3 ), opt( a, 4 ) ) );
            case 1055: { // nper(rate, pmt, pv[, fv[, type]])
                double rate = num( a[0] ), pmt = num( a[1] ), pv = num( a[2] ), fv = opt( a, 3 ), type = opt( a, 4 );
                // With a zero rate the count is linear: pv 1000, pmt -100 and fv 0 give 10.
                if( rate == 0 ) {
                    return number( -(pv + fv) / pmt );
                }
                double x = pmt * (1 + rate * type) / rate;
                // Otherwise the count is the logarithm of the ratio of terms, divided by the
                // logarithm of 1 + rate.
                return number( Math.log( (x - fv) / (x + pv) ) / Math.log( 1 + rate ) );
            }
            case 1056: { // npv(rate, values)
                double rate = num( a[0] );
                double sum = 0;
                // A single non-array value is treated as a one-element series.
                Object[] values = array( a[1] );
                for( int i = 0; i < values.length; i++ ) {
                    // The value at index i is discounted by i + 1 periods, so the first value is
                    // already discounted once: rate 0.1 with {110, 121} gives 100 + 100 = 200.
                    sum += num( values[i] ) / Math.pow( 1 + rate, i + 1 );
                }
                return number( sum );
            }
            case 1052: // ipmt(rate, per, nper, pv[, fv[, type]])
            case 1058: { // ppmt(rate, per, nper, pv[, fv[, type]])
                double rate = num( a[0] ), per = num( a[1] ), nper = num( a[2] ), pv = num( a[3] ), fv = opt( a, 4 ), type = opt( a, 5 );
                // Both functions start from the same level payment; principal is that payment
                // minus the interest part.
                double pmt = payment( rate, nper, pv, fv, type );
                // Interest is rate times the balance after the previous period, taken from
                // futureValue. In the first period with type 1 the payment is due at the start, so
                // no interest is charged yet.
                double ipmt = per == 1 && type == 1 ? 0 : (futureValue( rate, per - (type == 1 ? 2 : 1), pmt, pv, type ) - (type == 1 ? pmt : 0)) * rate;
                return number( function == 1052 ? ipmt : pmt - ipmt );
            }
            case 1061: // sln(cost, salvage, life)
                // Straight-line depreciation per period: cost 1000, salvage 100 and life 9 give
                // 100.
                return number( (num( a[0] ) - num( a[1] )) / num( a[2] ) );
            case 1062: { // syd(cost, salvage, life, period)
                double life = num( a[2] );
                // Sum-of-years weighting: cost 1000, salvage 100, life 3 and period 1 give 900 * 3
                // * 2 / 12 = 450.
                return number( (num( a[0] ) - num( a[1] )) * (life - num( a[3] ) + 1) * 2 / (life * (life + 1)) );
            }
            case 1050: { // ddb(cost, salvage, life, period[, factor])
                // The factor defaults to 2 when only four arguments are given.
                double cost = num( a[0] ), salvage = num( a[1] ), life = num( a[2] ), period = num( a[3] ), factor = a.length > 4 ? num( a[4] ) : 2;
                double value = cost;
                double depreciation = 0;
                for( int i = 1; i <= period; i++ ) {
                    // Each period takes value * factor / life but never more than the amount left
                    // above salvage. With cost 1000, salvage 100, life 5 and factor 2, period 1
                    // takes 400 and period 2 takes 240.
                    depreciation = Math.min( value * factor / life, Math.max( 0, value - salvage ) );
                    value -= depreciation;
                }
                // Only the last period's depreciation is returned; a period of 0 or less runs no
                // loop and gives 0, and a fractional period 2.5 acts like 2.
                return number( depreciation );
            }
            // ---------------------------------------------------------- strings
            case 1070: // len
                // Byte arrays report their byte count; anything else reports the length of its
                // text.
                return Integer.valueOf( a[0] instanceof byte[] ? ((byte[])a[0]).length : a[0].toString().length() );
            case 1071:
                // String.trim removes characters up to U+0020 from both ends, while trimLeft and
                // trimRight below test Character.isWhitespace.
                return a[0].toString().trim();
            case 1072:
                return trimLeft( a[0].toString() );
            case 1073:
                return trimRight( a[0].toString() );
            case 1074:
                // Case conversion uses the server locale, so results for locale-sensitive letters
                // follow it.
                return a[0].toString().toUpperCase( locale );
            case 1075:
                return a[0].toString().toLowerCase( locale );
            case 1076:
                // StringBuilder.reverse keeps surrogate pairs in order, so characters outside the
                // basic plane survive reversal.
                return new StringBuilder( a[0].toString() ).reverse().toString();
            case 1098:
                return properCase( a[0].toString() );
            case 1081: { // replicatestring
                // A count of zero, a negative count or a null count read as 0 gives empty text.
                int count = intValue( a[1] );
                StringBuilder builder = new StringBuilder();
                for( int i = 0; i < count; i++ ) {
                    builder.append( a[0] );
                }
                return builder.toString();
            }
            case 1082: { // space
                int count = intValue( a[0] );
                StringBuilder builder = new StringBuilder();
                for( int i = 0; i < count; i++ ) {
                    builder.append( ' ' );
                }
                return builder.toString();
            }
            case 1083: { // instr([start,] text, search[, compare])
                if( a.length >= 3 && a[0] instanceof Number ) {
                    // The start-position form applies only when the first argument is a Number and
                    // there are at least three arguments. A compare value of 1 ignores case, and
                    // instr(3, "abcabc", "c") gives 3.
                    return inStr( a[1], a[2], intValue( a[0] ), a.length > 3 && intValue( a[3] ) == 1 );
                }
                // Otherwise the search starts at position 1, and the third argument, if any, is
                // the compare flag: instr("abc", "b") gives 2.
                return inStr( a[0], a[1], 1, a.length > 2 && intValue( a[2] ) == 1 );
            }
            case 1084: { // instrrev(text, search[, start[, compare]])
                String text = a[0].toString();
                String search = a[1].toString();
                int start = a.length > 2 ? intValue( a[2] ) : -1;
                boolean ignoreCase = a.length > 3 && intValue( a[3] ) == 1;
                if( ignoreCase ) {
                    // toLowerCase without a locale argument uses the JVM default locale, not the
                    // server locale used above.
                    text = text.toLowerCase();
                    search = search.toLowerCase();
                }
                // Without a start the search runs from the end. A 1-based start becomes a 0-based
                // index, so start 0 searches from -1 and finds nothing.
                int from = start < 0 ? text.length() : start - 1;
                // lastIndexOf gives -1 when absent, so the result is 0 for not found; "abcabc" and
                // "b" give 5.
                return Integer.valueOf( text.lastIndexOf( search, from ) + 1 );
            }
            case 1085: { // strcmp(a, b[, compare])
                int result = a.length > 2 && intValue( a[2] ) == 1 ? a[0].toString().compareToIgnoreCase( a[1].toString() )
                    : a[0].toString().compareTo( a[1].toString() );
                // Only the sign of the comparison is kept, so the result is always -1, 0 or 1.
                return Integer.valueOf( Integer.signum( result ) );
            }
            case 1086: // mid(text, start[, length])
                // The casts require Numbers for start and length; mid then checks the range.
                return mid( a[0], (Number)a[1], a.length > 2 ? (Number)a[2] : null, getPosition() );
            case 1087: { // left
                String text = a[0].toString();
                // The count is clamped to the range 0 up to the length: left("abc", 5) gives "abc"
                // and a negative count gives "".
                return text.substring( 0, Math.max( 0, Math.min( text.length(), intValue( a[1] ) ) ) );
            }
            case 1088: { // right
                String text = a[0].toString();
                int length = Math.max( 0, Math.min( text.length(), intValue( a[1] ) ) );
                // The same clamp, taking the tail: right("abcdef", 2) gives "ef".
                return text.substring( text.length() - length );
            }
            case 1090: // chr
            case 1096: // chrw
                // The int is cast to a char, so the value wraps modulo 65536; 65 gives "A".
                return String.valueOf( (char)intValue( a[0] ) );
            case 1091: // asc
            case 1097: { // ascw
                String text = a[0].toString();
                // The UTF-16 code of the first character, or 0 for empty text.
                return Integer.valueOf( text.length() == 0 ? 0 : text.charAt( 0 ) );
            }
            case 1093: { // replace(text, search, replacement[, start[, count[, compare]]])
                // Missing trailing arguments are passed as null to FormulaUtils.replace.
                return FormulaUtils.replace( a[0], a[1], a[2], a.length > 3 ? a[3] : null, a.length > 4 ? a[4] : null,
                    a.length > 5 ? a[5] : null );
            }
            case 1092: { // filter(strings, search, include, compare)
                Object[] values = array( a[0] );
                String search = a[1].toString();
                boolean include = Boolean.TRUE.equals( a[2] );
                // The compare argument is read as a[3], so this case needs all four arguments.
                boolean ignoreCase = intValue( a[3] ) == 1;
                List<Object> result = new ArrayList<Object>();
                for( Object value : values ) {
                    // Elements are compared as text; a null element becomes the text null here,
                    // not empty text.
                    String text = String.valueOf( value );
                    boolean contains = ignoreCase ? text.toLowerCase().contains( search.toLowerCase() ) : text.contains( search );
                    // An element is kept when its match result equals include, so include false
                    // keeps the elements that do not contain the search text.
                    if( contains == include ) {
                        result.add( value );
                    }
                }
                return result.toArray();
            }
            case 1094: { // join(strings[, delimiter])
                // The delimiter defaults to a single space; a single non-array value joins to just
                // its own text.
                String delimiter = a.length > 1 ? a[1].toString() : " ";
                StringBuilder builder = new StringBuilder();
                Object[] values = array( a[0] );
                for( int i = 0; i < values.length; i++ ) {
                    if( i > 0 ) {
                        builder.append( delimiter );
                    }
                    // Null elements add nothing between their delimiters, so {a, null, b} with ","
                    // gives "a,,b".
                    builder.append( values[i] == null ? "" : values[i] );
                }
                return builder.toString();
            }
            case 1095: { // split(text[, delimiter[, limit[, compare]]])
                String delimiter = a.length > 1 ? a[1].toString() : " ";
                int limit = a.length > 2 ? intValue( a[2] ) : -1;
                String text = a[0].toString();
                // An empty delimiter cannot split, so the whole text comes back as one element.
                if( delimiter.length() == 0 ) {
                    return new Object[] { text };
                }
                // The delimiter is quoted so it matches literally rather than as a regular
                // expression. A limit of 0 or less becomes -1, which keeps trailing empty parts:
                // "a,b," gives {"a", "b", ""}.
                String[] parts = text.split( Pattern.quote( delimiter ), limit > 0 ? limit : -1 );
                return parts.clone();
            }
            case 1080: // towords
                // The fraction is dropped and the sign passed separately, so -12.7 gives "minus
                // twelve".
                return toWords( (long)Math.floor( Math.abs( num( a[0] ) ) ), num( a[0] ) < 0 );
            case 1297: // lookslike
                return utils.lookslike( a[0], a[1] );
            case 1298: // soundex
                return soundex( a[0].toString() );
            case 1335: { // indexof(array, value)
                Object[] values = array( a[0] );
                for( int i = 0; i < values.length; i++ ) {
                    // Null elements are skipped; the first equal element gives its 1-based
                    // position, and 0 means not found.
                    if( values[i] != null && FormulaUtils.compareStatic( values[i], a[1] ) == 0 ) {
                        return Integer.valueOf( i + 1 );
                    }
                }
                return Integer.valueOf( 0 );
            }
            case 1337: // unescape
                try {
                    // URLDecoder reads + as a space and %XX as UTF-8 bytes.
                    return URLDecoder.decode( a[0].toString(), "UTF-8" );
                } catch( UnsupportedEncodingException e ) {
                    throw ASTUtils.wrapException( e, this );
                }
            case 1338: // escape
                try {
                    // URLEncoder writes a space as + and other reserved characters as UTF-8 %XX
                    // escapes.
                    return URLEncoder.encode( a[0].toString(), "UTF-8" );
                } catch( UnsupportedEncodingException e ) {
                    throw ASTUtils.wrapException( e, this );
                }
            case 1520: // matches(text, regular expression)
                try {
                    // Matcher.matches requires the whole text to match, not just a part of it; a
                    // bad pattern raises PatternError naming the pattern.
                    return Boolean.valueOf( Pattern.compile( a[1].toString() ).matcher( a[0].toString() ).matches() );
                } catch( PatternSyntaxException e ) {
                    throw ASTUtils.createFormulaException( ErrorCode.PatternError, this, a[1] );
                }
            case 1272: { // extractstring(text, start, end)
                String text = a[0].toString();
                String start = a[1].toString();
                String end = a[2].toString();
                // Searches for the first occurrence of the start marker; without it the result is
                // empty text.
                int begin = text.indexOf( start );
                if( begin < 0 ) {
                    return "";
                }
                begin += start.length();
                // An empty end marker takes the rest of the text; otherwise the first end marker
                // after the start marker ends the part. extractstring("a[b]c", "[", "]") gives
                // "b".
                int stop = end.length() == 0 ? text.length() : text.indexOf( end, begin );
                return stop < 0 ? "" : text.substring( begin, stop );
            }
            case 1333: // translate(key[, bundle locale])
            case 1341: { // translatefixed(key, locale)
                String key = a[0].toString();
                // The second argument names a locale such as de_DE or de-DE; without it the client
                // locale is used.
                Locale clientLocale = a.length > 1 ? toLocale( a[1].toString() ) : runner.getClientLocale();
                ResourceBundle bundle = runner.getLanguageResourceBundle( clientLocale );
                if( bundle == null ) {
                    // Without a bundle, or with no entry for the key, the key itself is returned,
                    // so an untranslated text shows its key.
                    return key;
                }
                try {
                    return bundle.getString( key );
                } catch( MissingResourceException e ) {
                    return key;
                }
            }
            case 1330: // color, rgb
                // Each component is masked to 8 bits with red highest, so (255, 128, 0) gives
                // 16711680 + 32768 = 16744448, and 256 wraps to 0.
                return Integer.valueOf( ((intValue( a[0] ) & 0xFF) << 16) | ((intValue( a[1] ) & 0xFF) << 8) | (intValue( a[2] ) & 0xFF) );
            case 1370: // rgba
                // Alpha is the fourth argument but goes into the top byte, so any alpha of 128 or
                // more makes the int negative; (0, 0, 0, 255) gives -16777216.
                return Integer.valueOf( ((intValue( a[3] ) & 0xFF) << 24) | ((intValue( a[0] ) & 0xFF) << 16) | ((intValue( a[1] ) & 0xFF) << 8)
                    | (intValue( a[2] ) & 0xFF) );
            // ---------------------------------------------------------- arrays
            case 1171: // ubound
                // The element count; a non-array value counts as one element.
                return Integer.valueOf( array( a[0] ).length );
            case 1339: // lbound
                // Always 1, matching the 1-based positions used by indexof and choose.
                return Integer.valueOf( 1 );
            // ---------------------------------------------------------- dates
            case 1103: // date, cdate, dateserial, datevalue
                if( a.length >= 3 ) {
                    // Three arguments build the date from year, month and day through dateSerial,
                    // so overflow rolls over: month 13 becomes January of the next year.
                    return dateSerial( intValue( a[0] ), intValue( a[1] ), intValue( a[2] ), locale );
                }
                // Any other count converts the first argument and cuts off the time of day.
                return toSqlDate( dateTime( a[0], runner ), locale );
            case 1362: // todate
                return toSqlDate( dateTime( a[0], runner ), locale );
            case 1104: // time, ctime, timevalue
            case 1110: // timeserial
                if( a.length >= 3 ) {
                    Calendar calendar = ObjectPool.getCalendar( locale );
                    calendar.clear();
                    // Starts at midnight on the epoch day and adds each part, so values roll over:
                    // (0, 90, 0) gives 01:30:00 and 25 hours gives 01:00:00 of the next day.
                    calendar.set( 1970, Calendar.JANUARY, 1, 0, 0, 0 );
                    calendar.add( Calendar.HOUR_OF_DAY, intValue( a[0] ) );
                    calendar.add( Calendar.MINUTE, intValue( a[1] ) );
                    calendar.add( Calendar.SECOND, intValue( a[2] ) );
                    return toSqlTime( calendar.getTime(), locale );
                }
                return toSqlTime( dateTime( a[0], runner ), locale );
            case 1363: // totime
                return toSqlTime( dateTime( a[0], runner ), locale );
            case 1105: // datetime, cdatetime
            case 1108: // datetimevalue
            case 1364: // todatetime
                if( a.length >= 6 ) {
                    Calendar calendar = ObjectPool.getCalendar( locale );
                    calendar.clear();
                    // Six arguments give year, month, day, hour, minute and second; the month is
                    // 1-based in formulas, hence the - 1 for Calendar.
                    calendar.set( intValue( a[0] ), intValue( a[1] ) - 1, intValue( a[2] ), intValue( a[3] ), intValue( a[4] ), intValue( a[5] ) );
                    return new Timestamp( calendar.getTimeInMillis() );
                }
                if( a.length == 2 ) {
                    // Two arguments join the date part of the first value with the hour, minute
                    // and second of the second; milliseconds are set to 0.
                    Date date = dateTime( a[0], runner );
                    Date time = dateTime( a[1], runner );
                    Calendar dateCal = ObjectPool.getCalendar( locale );
                    dateCal.setTime( date );
                    Calendar timeCal = Calendar.getInstance( locale );
                    timeCal.setTime( time );
                    dateCal.set( Calendar.HOUR_OF_DAY, timeCal.get( Calendar.HOUR_OF_DAY ) );
                    dateCal.set( Calendar.MINUTE, timeCal.get( Calendar.MINUTE ) );
                    dateCal.set( Calendar.SECOND, timeCal.get( Calendar.SECOND ) );
                    dateCal.set( Calendar.MILLISECOND, 0 );
                    return new Timestamp( dateCal.getTimeInMillis() );
                }
                // With one argument, or with a count other than two or six, only the first
                // argument is converted.
                return new Timestamp( dateTime( a[0], runner ).getTime() );
            case 1302: // datetimetodate
                return toSqlDate( dateTime( a[0], runner ), locale );
            case 1303: // datetimetotime
                return toSqlTime( dateTime( a[0], runner ), locale );
            case 1304: { // datetimetoseconds
                Calendar calendar = ObjectPool.getCalendar( locale );
                calendar.setTime( dateTime( a[0], runner ) );
                // Whole seconds since midnight with milliseconds dropped: 01:02:03 gives 3723.
                return Integer.valueOf( calendar.get( Calendar.HOUR_OF_DAY ) * 3600 + calendar.get( Calendar.MINUTE ) * 60 + calendar.get( Calendar.SECOND ) );
            }
            case 1515: // unixtimestamptodatetime
                // The argument counts seconds since the epoch and may have a fraction: 1.5 becomes
                // 1500 milliseconds.
                return new Timestamp( (long)(num( a[0] ) * 1000) );
            case 1114:
                return utils.year( a[0] );
            case 1115:
                return utils.month( a[0] );
            case 1116:
                return utils.day( a[0] );
            case 1117: // dayofweek(date[, firstDayOfWeek])
                // The optional first day of the week must be a Number because of the cast.
                return dayOfWeek( dateTime( a[0], runner ), a.length > 1 ? (Number)a[1] : null );
            case 1118:
                return utils.hour( a[0] );
            case 1119:
                return utils.minute( a[0] );
            case 1120:
                return utils.second( a[0] );
            case 1121: { // monthname(month[, abbreviate])
                DateFormatSymbols symbols = DateFormatSymbols.getInstance( runner.getClientLocale() );
                // The month is 1-based; values outside 1 to 12 raise an error naming the argument.
                int month = intValue( a[0] ) - 1;
                if( month < 0 || month > 11 ) {
                    throw ASTUtils.createFormulaException( ErrorCode.ArgumentIsEmpty, this, a[0] );
                }
                // Only exactly Boolean.TRUE selects the abbreviated name.
                boolean shortName = a.length > 1 && Boolean.TRUE.equals( a[1] );
                return shortName ? symbols.getShortMonths()[month] : symbols.getMonths()[month];
            }
            case 1122: { // weekdayname(day[, abbreviate[, firstDayOfWeek]])
                DateFormatSymbols symbols = DateFormatSymbols.getInstance( runner.getClientLocale() );
                // A first day below 1, or none given, means Sunday, which is Calendar's value 1.
                int first = a.length > 2 ? intValue( a[2] ) : Calendar.SUNDAY;
                if( first < 1 ) {
                    first = Calendar.SUNDAY;
                }
                // Converts a day counted from the first day into Calendar's numbering, where
                // Sunday is 1. With Monday first, day 1 gives (0 + 1) % 7 + 1 = 2, Monday; day 7
                // gives 1, Sunday.
                int day = (intValue( a[0] ) - 1 + first - 1) % 7 + 1;
                boolean shortName = a.length > 1 && Boolean.TRUE.equals( a[1] );
                return shortName ? symbols.getShortWeekdays()[day] : symbols.getWeekdays()[day];
            }
            case 1124: // dateadd(interval, number, date)
                // The count must be a Number because of the cast; dateAdd reads the interval
                // case-insensitively.
                return dateAdd( a[0].toString(), (Number)a[1], a[2] );
            case 1125: // datediff(interval, start, end[, firstDayOfWeek])
                return ASTUtils.dateDiff( a[0], a[1], a[2], a.length > 3 ? a[3] : null );
            case 1126: // datepart(interval, date[, firstDayOfWeek[, firstWeekOfYear]])
                return utils.datePart( a[0].toString(), dateTime( a[1], runner ), a.length > 2 ? (Number)a[2] : null, a.length > 3 ? (Number)a[3] : null );
            case 1260: // dateto2000
            case 1299: { // datetimeto2000
                // Two-digit years are placed by the window: with 30, year 15 becomes 2015 and year
                // 45 becomes 1945. Years from 100 upward stay unchanged.
                int window = intValue( a[1] );
                Calendar calendar = ObjectPool.getCalendar( locale );
                Date date = dateTime( a[0], runner );
                calendar.setTime( date );
                int year = calendar.get( Calendar.YEAR );
                if( year < 100 ) {
                    calendar.set( Calendar.YEAR, year < window ? 2000 + year : 1900 + year );
                }
                // The first symbol returns a date without time; the second keeps the time as a
                // timestamp.
                return function == 1260 ? toSqlDate( calendar.getTime(), locale ) : new Timestamp( calendar.getTimeInMillis() );
            }
            case 1140: case 1141: case 1142: case 1143: case 1144: case 1145: case 1146: case 1147: case 1148:
            case 1149: case 1150: case 1151: case 1152: case 1153: case 1154: case 1155: case 1156: case 1157:
            case 1158: case 1159: case 1160: case 1161: case 1162: case 1163: case 1164: case 1165: case 1166:
                // All these ranges are computed relative to the run's current date.
                return dateRange( function, currentDate( runner ), locale );
            case 1252: // textfromfile
            case 1332: // bytesfromfile
                // The first symbol reads the file as UTF-8 text; the second returns the raw bytes.
                return readFile( a[0].toString(), function == 1252 );
            case 1275: // bytetotext
                // new String(byte[]) decodes with the JVM default charset, unlike textfromfile,
                // which uses UTF-8.
                return new String( (byte[])a[0] );
            default:
                // Any symbol not handled in either switch raises an unknown-function error naming
                // the function.
                throw ASTUtils.createFormulaException( ErrorCode.UnknownFunction, this, getName() );
        }
    }

    /**
     * Reads a file for textfromfile and bytesfromfile.
     */
    private Object readFile( String file, boolean asText ) throws ReportException
    {
        try {
            // The whole file is read into memory at once.
            byte[] bytes = java.nio.file.Files.readAllBytes( java.nio.file.Paths.get( file ) );
            return asText ? new String( bytes, java.nio.charset.StandardCharsets.UTF_8 ) : bytes;
        } catch( java.io.IOException | java.nio.file.InvalidPathException e ) {
            // Both an I/O failure and a malformed path raise the same file-not-found error with
            // the path given.
            throw ASTUtils.createFormulaException( ErrorCode.FileNotFound, this, file );
        }
    }

    /**
     * The value of the special field that this function stands for.
     */
    private Object specialFieldValue( IFormulaRunner runner ) throws ReportException
    {
        com.inet.report.Field field = runner.getSpecialField( getSpecialFieldType() );
        // When the runner has no such special field, the function gives null.
        if( field == null ) {
            return null;
        }
        return runner.getFieldValueByField( true, field );
    }

    /**
     * The type of the special field that this function stands for, -1 if none.
     *
     * @return a type of {@link SpecialField} or -1
     */
    int getSpecialFieldType()
    {
        switch( function ) {
            case 1225:
                return SpecialField.PAGE_NUMBER;
            case 1226:
                return SpecialField.TOTAL_PAGE_COUNT;
            case 1227:
                return SpecialField.PAGE_N_OF_M;
            case 1228:
                return SpecialField.RECORD_NUMBER;
            case 1229:
                return SpecialField.GROUP_NUMBER;
            case 1230:
                return SpecialField.RECORD_SELECTION_FORMULA;
            case 1231:
                return SpecialField.GROUP_SELECTION_FORMULA;
            case 1235:
                return SpecialField.RECORD_COUNT;
            case 1240:
                return SpecialField.PRINT_DATE;
            case 1241:
                return SpecialField.PRINT_TIME;
            case 1242:
                return SpecialField.MODIFICATION_DATE;
            case 1243:
                return SpecialField.MODIFICATION_TIME;
            case 1244:
                return SpecialField.DATA_DATE;
            case 1245:
                return SpecialField.DATA_TIME;
            case 1246:
                return SpecialField.REPORT_TITLE;
            case 1247:
                return SpecialField.REPORT_COMMENTS;
            case 1248:
                return SpecialField.REPORT_FILE;
            case 1249:
                return SpecialField.REPORT_AUTHOR;
            case 1250:
                return SpecialField.CREATION_DATE;
            case 1253:
                return SpecialField.CURRENT_USER_NAME;
            case 1350:
                return SpecialField.PRINT_TIME_ZONE;
            case 1351:
                return SpecialField.DATA_TIME_ZONE;
            case 1352:
                return SpecialField.CONTENT_LOCALE;
            case 1353:
                return SpecialField.SELECTION_LOCALE;
            default:
                // -1 marks a function that stands for no special field; specialFieldValue,
                // isContextDependent and setReferencing test for >= 0.
                return -1;
        }
    }

    /**
     * Evaluates the first argument at another row for previous and next.
     *
     * @param offset -1 for the previous row, 1 for the next
     * @param isNull true to return whether the value is null
     */
    private Object evalAtRow( int offset, IFormulaRunner runner, boolean isNull ) throws ReportException
    {
        com.inet.report.IDataProvider data = runner.getDataProvider();
        int position = data.getRowPosition();
        int other = position + offset;
        // Outside the rows there is no neighbour: the null test gives true, and previous or next
        // give the type's default value.
        if( other < 0 || other >= data.getRowCount() ) {
            return isNull ? Boolean.TRUE : defaultValue( runner );
        }
        // The provider's position is shared state, so it is moved to the other row only for this
        // evaluation.
        data.setRowPosition( other );
        try {
            // The node is evaluated with eval directly rather than through arg, so
            // UNDEFINED_RETURN is not mapped to null here.
            Object value = parameters.length > 0 ? parameters[0].eval( runner ) : null;
            return isNull ? Boolean.valueOf( value == null ) : value;
        } finally {
            // Restoring in finally keeps the caller on its own row even when the evaluation
            // throws.
            data.setRowPosition( position );
        }
    }

    /**
     * Whether the argument node gives null.
     */
    private boolean isNullValue( Evaluable node, IFormulaRunner runner ) throws ReportException
    {
        if( node == null ) {
            return true;
        }
        Object value = node.eval( runner );
        // The value of the NOTHING constant counts as null too; the comparison is by identity.
        return value == null || value == Objekt.NOTHING.eval( runner );
    }

    /**
     * The default value of the result type, used where a function has no value to give.
     */
    private Object defaultValue( IFormulaRunner runner ) throws ReportException
    {
        // The neutral element depends on the result type, so getValueType must be able to type
        // this call when no value is chosen.
        Object value = ASTUtils.getNeutralElement( getValueType( runner ), getPosition(), false, runner );
        return value == UNDEFINED_RETURN ? null : value;
    }

    /**
     * totext/cstr and totextfixed with their optional format arguments.
     */
    private Object toText( Object[] values, ASTUtils utils ) throws ReportException
    {
        // No argument or a null first value prints as empty text rather than null.
        if( values.length == 0 || values[0] == null ) {
            return "";
        }
        Object value = values[0];
        if( function == 1530 ) {
            // Up to two extra arguments are passed on, with null for those missing.
            return utils.toTextFixed( value, values.length > 1 ? values[1] : null, values.length > 2 ? values[2] : null );
        }
        switch( values.length ) {
            case 1:
                if( value instanceof FormulaRange ) {
                    return utils.toText( (FormulaRange)value );
                }
                return utils.toText( value, false );
            case 2:
                // With two arguments, a String second argument is a format pattern, and two
                // Numbers select the number overload; any other pair goes to the three-argument
                // overload with null.
                if( values[1] instanceof String ) {
                    return utils.toText( value, (String)values[1] );
                }
                if( value instanceof Number && values[1] instanceof Number ) {
                    return utils.toText( (Number)value, (Number)values[1] );
                }
                return utils.toText( value, values[1], null );
            case 3:
                return utils.toText( value, values[1], values[2] );
            case 4:
                return utils.toText( value, values[1], values[2], values[3] );
            default:
                // With five or more values only the first five are used.
                return utils.toText( value, values[1], values[2], values[3], values[4] );
        }
    }

    /**
     * Whether the value is or can be read as a date, time or date-time.
     */
    private static boolean isDateValue( Object value, int function, IFormulaRunner runner )
    {
        if( value == null ) {
            return false;
        }
        // Only Date instances and readable Strings count; numbers and Calendar instances give
        // false even though dateTime could convert them.
        if( value instanceof Date ) {
            return true;
        }
        if( !(value instanceof String) ) {
            return false;
        }
        try {
            // The parsed result is discarded; only whether dateTime throws matters.
            dateTime( value, runner );
            return true;
        } catch( FormulaException e ) {
            return false;
        }
    }

    // ------------------------------------------------------------------ type, context, time

    /**
     * {@inheritDoc}
     */
    @Override
    public int getValueType( IFormulaRunner runner ) throws ReportException
    {
        if( valueType != NOT_INITIALIZED ) {
            // The type is computed only once; duplicate copies the cached value into the new node.
            return valueType;
        }
        int type;
        if( summaryOperation >= 0 ) {
            type = getSummaryValueType( runner );
        } else if( function == SUMMARY_FIELD ) {
            // A summary field has the type of the field it wraps, and NUMBER when there is no
            // argument.
            type = parameters.length > 0 ? parameters[0].getValueType( runner ) : NUMBER;
        } else if( function == 1200 || function == 1201 || function == 1202 || function == 1220 || function == 1221 ) {
            // For these functions the result type is the common type of the value arguments.
            type = getValueTypeOfChoice( runner );
        } else {
            try {
                String name = SignaturesAndMapping.getIdentifierForSymbol( function );
                Position pos = getPosition() != null ? getPosition() : Position.DUMMY_POSITION;
                // Signature lookup needs a token; one is built from the node's position, or from a
                // dummy position when there is none.
                Token token = new Token( 0, pos.getStartIndex(), pos.getLength(), name, pos.getLine(), pos.getColumn(), name );
                type = SignaturesAndMapping.getFunctionReturnType( function, parameters, runner, token );
            } catch( FormulaException e ) {
                throw e;
            } catch( ReportException e ) {
                // Any other ReportException from the lookup becomes a missing-type error naming
                // the function, while a FormulaException is passed on unchanged.
                throw ASTUtils.createFormulaException( ErrorCode.NoTypeForFunctionFound, this, getName() );
            }
        }
        valueType = type;
        return type;
    }

    /**
     * The type of a summary over an array or expression.
     */
    private int getSummaryValueType( IFormulaRunner runner ) throws ReportException
    {
        int type = parameters.length > 0 ? parameters[0].getValueType( runner ) : NUMBER;
        // Array types are encoded as ARRAY plus the element type, so subtracting ARRAY gives the
        // element type and a plain type stays as is.
        int elementType = type >= ARRAY ? type - ARRAY : type;
        switch( summaryOperation ) {
            case 6: // count
            case 9: // distinct count
            case 19: // number of values
                // Counting operations always give a number, whatever is counted.
                return NUMBER;
            case 0: // sum
            case 1: // average
            case 4: // maximum
            case 5: // minimum
            case 13: // median
            case 15: // nth largest
            case 16: // nth smallest
            case 17: // mode
            case 18: // nth most frequent
                // These operations give one of the values themselves, so the result keeps the
                // element type: the maximum of dates is a date.
                return elementType;
            default:
                // Every other operation gives a computed number, which stays a currency for
                // currency input.
                return elementType == CURRENCY ? CURRENCY : NUMBER;
        }
    }

    /**
     * The type of choose, iif, switch, previous and next: the type of the value arguments.
     */
    private int getValueTypeOfChoice( IFormulaRunner runner ) throws ReportException
    {
        int start;
        int step;
        switch( function ) {
            case 1200:
                // Choose skips its index argument, and every later argument is a value.
                start = 1;
                step = 1;
                break;
            case 1201:
                // iif skips its condition; then-branch and else-branch are both checked from index
                // 1 on.
                start = 1;
                step = 1;
                break;
            case 1202:
                // switch takes only the value of each pair, at the odd indexes.
                start = 1;
                step = 2;
                break;
            default:
                // previous and next have a single value argument at index 0.
                start = 0;
                step = 1;
                break;
        }
        int type = CONSTANT_NULL;
        for( int i = start; i < parameters.length; i += step ) {
            int t = parameters[i].getValueType( runner );
            // Null constants fit any type and are skipped; if every value is null the result stays
            // CONSTANT_NULL.
            if( t == CONSTANT_NULL ) {
                continue;
            }
            if( type == CONSTANT_NULL ) {
                type = t;
            } else if( type != t ) {
                // Number and currency merge to CURRENCY, so iif(c, 1, a currency) is a currency.
                if( (type == NUMBER && t == CURRENCY) || (type == CURRENCY && t == NUMBER) ) {
                    type = CURRENCY;
                } else if( (type == DATE || type == DATETIME) && (t == DATE || t == DATETIME) ) {
                    type = DATETIME;
                } else {
                    // Any other mismatch is a type error naming the 1-based argument position.
                    throw ASTUtils.createTypeError( i + 1, new int[] { type }, t, getPosition(), this, FormulaUtils.TypeError.function );
                }
            }
        }
        return type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkContext( IFormulaRunner runner, int expected ) throws ReportException
    {
        for( Evaluable parameter : parameters ) {
            if( parameter != null ) {
                // The expected context is passed unchanged to every non-null argument.
                parameter.checkContext( runner, expected );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getEvaluateTime( IFormulaRunner runner ) throws ReportException
    {
        switch( function ) {
            // values known only while the pages are printed
            case 1220: case 1221: case 1223: case 1224: case 1225: case 1226: case 1227: case 1229: case 1231:
            case 1232: case 1233: case 1234: case 1236: case 1237: case 1504:
                // These symbols have a fixed evaluation time regardless of their arguments.
                return 2;
            // values of the current record
            case 1228: case 1235:
                return 1;
            default:
                break;
        }
        // Otherwise the call is evaluated at the latest time any argument needs, and 0 without
        // arguments.
        int time = 0;
        for( Evaluable parameter : parameters ) {
            if( parameter != null ) {
                time = Math.max( time, parameter.getEvaluateTime( runner ) );
                // Scanning stops once an argument reports 2, the value the fixed cases above
                // return.
                if( time == 2 ) {
                    break;
                }
            }
        }
        return time;
    }

    /**
     * Whether the value of this function depends on anything else than its arguments.
     */
    private boolean isContextDependent()
    {
        switch( function ) {
            case 1014: case 1100: case 1101: case 1102: case 1123: case 1295: case 1334: case 1500: case 1503:
            case 1140: case 1141: case 1142: case 1143: case 1144: case 1145: case 1146: case 1147: case 1148:
            case 1149: case 1150: case 1151: case 1152: case 1153: case 1154: case 1155: case 1156: case 1157:
            case 1158: case 1159: case 1160: case 1161: case 1162: case 1163: case 1164: case 1165: case 1166:
            case 1220: case 1221: case 1222: case 1223: case 1224: case 1232: case 1233: case 1234: case 1236: case 1237:
            case 1252: case 1332: case 1333: case 1341: case 1504: case 1507: case 1508: case 1509: case 1510: case 1336:
            case 1251:
                return true;
            default:
                // Beyond the listed symbols, summary fields and special fields depend on the
                // report too. This decides whether toSql and optimizeInternal may fold the call
                // into a constant.
                return function == SUMMARY_FIELD || getSpecialFieldType() >= 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReferencing( IFormulaRunner runner ) throws ReportException
    {
        for( Evaluable parameter : parameters ) {
            if( parameter != null ) {
                // Arguments register their own references first.
                parameter.setReferencing( runner );
            }
        }
        int type = getSpecialFieldType();
        if( type >= 0 && runner.getCurrentFmField() != null ) {
            com.inet.report.Field field = runner.getSpecialField( type );
            if( field != null ) {
                // The formula field being processed is recorded as a holder of the special field
                // that this function reads.
                field.addReferenceHolder( runner.getCurrentFmField() );
            }
        }
    }

    /**
     * Writes the function as SQL. Only conversions and functions of constant arguments can be written; for all others
     * the SQL conversion fails and the caller evaluates the formula itself.
     */
    @Override
    public String toSql( IFormulaRunner runner, SqlSyntax sqlSyntax, boolean notNode, boolean brackets ) throws ReportException
    {
        if( !isContextDependent() && summaryOperation < 0 ) {
            boolean constant = true;
            for( Evaluable parameter : parameters ) {
                // A null parameter is no Objekt, so it blocks folding here; with no parameters at
                // all the call counts as constant.
                constant &= parameter instanceof Objekt;
            }
            if( constant ) {
                // The call is evaluated now and written as an SQL literal.
                return Objekt.toSql( eval( runner ), runner, sqlSyntax );
            }
        }
        switch( function ) {
            case 1079: // totext, cstr
                // Only the one-argument form converts in SQL; format arguments fall through to the
                // SQL error.
                if( parameters.length == 1 ) {
                    return sqlSyntax.convertToString( parameters[0].toSql( runner, sqlSyntax, notNode, brackets ) );
                }
                break;
            case 1078: // tonumber, cdbl
                return sqlSyntax.convertToDouble( parameters[0].toSql( runner, sqlSyntax, notNode, brackets ) );
            case 1103: // date
                // Three arguments build the date from its parts; otherwise one argument is
                // converted.
                if( parameters.length == 3 ) {
                    return sqlSyntax.convertToDate( parameters[0].toSql( runner, sqlSyntax, notNode, brackets ), parameters[1].toSql( runner, sqlSyntax,
                        notNode, brackets ), parameters[2].toSql( runner, sqlSyntax, notNode, brackets ) );
                }
                return sqlSyntax.convertToDate( parameters[0].toSql( runner, sqlSyntax, notNode, brackets ) );
            case 1104: // time
                if( parameters.length == 3 ) {
                    return sqlSyntax.convertToTime( parameters[0].toSql( runner, sqlSyntax, notNode, brackets ), parameters[1].toSql( runner, sqlSyntax,
                        notNode, brackets ), parameters[2].toSql( runner, sqlSyntax, notNode, brackets ) );
                }
                return sqlSyntax.convertToTime( parameters[0].toSql( runner, sqlSyntax, notNode, brackets ) );
            case 1002: // int
                return sqlSyntax.convertToInt( parameters[0].toSql( runner, sqlSyntax, notNode, brackets ) );
            case 1222: // isnull
                // A notNode flag writes the negated test IS NOT NULL.
                return parameters[0].toSql( runner, sqlSyntax, notNode, brackets ) + (notNode ? " IS NOT NULL" : " IS NULL");
            default:
                break;
        }
        // Every other function cannot be written as SQL, so an SQL error is raised.
        throw ASTUtils.createSQLError( getPosition() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    EvaluableBase duplicate()
    {
        // Array clone is shallow: the copy gets its own array, but the argument nodes are shared
        // with this node.
        Function copy = summaryOperation >= 0 ? new Function( parameters.clone(), getPosition(), summaryOperation )
            : new Function( function, parameters.clone(), getPosition() );
        // The cached type is copied so the duplicate does not compute it again.
        copy.valueType = valueType;
        return copy;
    }

    /**
     * Optimizes the arguments; a function of constant arguments that does not depend on the report becomes a constant.
     */
    @Override
    Evaluable optimizeInternal( IFormulaRunner runner ) throws ReportException
    {
        boolean constant = true;
        for( int i = 0; i < parameters.length; i++ ) {
            if( parameters[i] != null ) {
                // Each argument is replaced in place by its optimized node, so this node's own
                // array changes.
                parameters[i] = parameters[i].optimize( runner );
                // Null arguments are skipped and do not block folding here, unlike in toSql.
                constant &= parameters[i] instanceof Objekt;
            }
        }
        if( constant && summaryOperation < 0 && !isContextDependent() ) {
            // The folded constant keeps this call's type and position.
            return new Objekt( eval( runner ), getValueType( runner ), getPosition() );
        }
        return this;
    }

    // ------------------------------------------------------------------ static helpers, also used by other nodes

    /**
     * Converts a value into a date.
     *
     * @param value a date, a text in one of the date formats of the server locale or ISO format, or a number of days
     *            since 1899-12-30
     * @param runner the runner for the locale, may be null
     * @return the date or null if the value is null
     * @throws FormulaException if the value can not be read as date
     */
    public static Date dateTime( Object value, IFormulaRunner runner ) throws FormulaException
    {
        if( value == null ) {
            return null;
        }
        if( value instanceof Date ) {
            return (Date)value;
        }
        if( value instanceof Calendar ) {
            return ((Calendar)value).getTime();
        }
        // Text and numbers are read in the runner's server locale, or the JVM default when there
        // is no runner or locale.
        Locale locale = runner != null && runner.getServerLocale() != null ? runner.getServerLocale() : Locale.getDefault();
        if( value instanceof Number ) {
            Calendar calendar = ObjectPool.getCalendar( locale );
            calendar.clear();
            // Numbers count days from 1899-12-30, and fractions give the time of day: 1.5 becomes
            // 1899-12-31 12:00.
            calendar.set( 1899, Calendar.DECEMBER, 30 );
            double days = ((Number)value).doubleValue();
            long millis = calendar.getTimeInMillis() + Math.round( days * ONE_DAY );
            return new Timestamp( millis );
        }
        String text = value.toString().trim();
        // Fixed year-first patterns are tried before the locale formats, so these texts are read
        // the same way in every locale.
        String[] patterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd",
            "HH:mm:ss", "HH:mm" };
        for( String pattern : patterns ) {
            // parse requires the whole text to fit, so "2020-01-01 10:00" fails the date-only
            // pattern and matches the minute pattern instead.
            Date date = parse( new SimpleDateFormat( pattern, locale ), text );
            if( date != null ) {
                return new Timestamp( date.getTime() );
            }
        }
        DateFormat[] formats = { DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM, locale ),
            DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, locale ), DateFormat.getDateInstance( DateFormat.SHORT, locale ),
            DateFormat.getDateInstance( DateFormat.MEDIUM, locale ), DateFormat.getDateInstance( DateFormat.LONG, locale ),
            DateFormat.getTimeInstance( DateFormat.MEDIUM, locale ), DateFormat.getTimeInstance( DateFormat.SHORT, locale ) };
        for( DateFormat format : formats ) {
            Date date = parse( format, text );
            if( date != null ) {
                return new Timestamp( date.getTime() );
            }
        }
        // Text that fits no pattern raises a wrong-format error without a position; callers decide
        // whether to wrap it or treat it as "no date".
        throw FormulaException.create( ErrorCode.WrongParameterFormat, (Position)null, text );
    }

    /**
     * Parses the whole text with the format, null if it does not fit.
     */
    private static Date parse( DateFormat format, String text )
    {
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over.
        format.setLenient( false );
        java.text.ParsePosition position = new java.text.ParsePosition( 0 );
        Date date = format.parse( text, position );
        // A parse that stops early counts as failure, so text with trailing characters never
        // matches.
        if( date == null || position.getIndex() != text.length() ) {
            return null;
        }
        return date;
    }

    /**
     * The day of the week, counted from the given first day.
     *
     * @param date the date
     * @param firstDayOfWeek the first day of the week, 1 (Sunday) to 7 (Saturday); null or 0 for Sunday
     * @return 1 for the first day of the week up to 7, null if the date is null
     */
    public static Integer dayOfWeek( Date date, Number firstDayOfWeek )
    {
        if( date == null ) {
            return null;
        }
        // Uses the JVM default time zone and locale calendar, not the server locale.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime( date );
        int first = firstDayOfWeek == null || firstDayOfWeek.intValue() < 1 || firstDayOfWeek.intValue() > 7 ? Calendar.SUNDAY
            : firstDayOfWeek.intValue();
        // Counts days from the chosen first day: a Wednesday (4) with Monday (2) first gives (4 -
        // 2 + 7) % 7 + 1 = 3. A first day outside 1 to 7 means Sunday.
        return Integer.valueOf( (calendar.get( Calendar.DAY_OF_WEEK ) - first + 7) % 7 + 1 );
    }

    /**
     * Adds an interval to a date.
     *
     * @param interval "yyyy" years, "q" quarters, "m" months, "y", "d" or "w" days, "ww" weeks, "h" hours, "n" minutes,
     *            "s" seconds
     * @param number the number of intervals to add, may be negative
     * @param date the date
     * @return the new date-time or null if a value is null
     */
    public static Timestamp dateAdd( String interval, Number number, Object date )
    {
        if( interval == null || number == null || date == null ) {
            return null;
        }
        Date value;
        try {
            value = dateTime( date, null );
        } catch( FormulaException e ) {
            // A value that is not a date becomes an ArithmeticException, one of the exceptions
            // eval wraps with the calling node.
            throw new ArithmeticException( "dateAdd: A date is required here: " + date );
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime( value );
        // The count is truncated toward zero, so 1.9 adds one interval.
        int count = number.intValue();
        // The interval is compared in lower case, so "YYYY" and "yyyy" both add years.
        switch( interval.toLowerCase() ) {
            case "yyyy":
                calendar.add( Calendar.YEAR, count );
                break;
            case "q":
                calendar.add( Calendar.MONTH, 3 * count );
                break;
            case "m":
                // Calendar.add clamps to the month's last day, so adding one month to January 31,
                // 2020 gives February 29, 2020.
                calendar.add( Calendar.MONTH, count );
                break;
            case "y":
            case "d":
            case "w":
                calendar.add( Calendar.DATE, count );
                break;
            case "ww":
                calendar.add( Calendar.DATE, 7 * count );
                break;
            case "h":
                calendar.add( Calendar.HOUR_OF_DAY, count );
                break;
            case "n":
                calendar.add( Calendar.MINUTE, count );
                break;
            case "s":
                calendar.add( Calendar.SECOND, count );
                break;
            default:
                throw new ArithmeticException( "dateAdd: A String of the format 'yyyy', 'q', 'm', 'y', 'd', 'w', 'ww', 'h', 'n' or 's' is required here: "
                    + interval );
        }
        return new Timestamp( calendar.getTimeInMillis() );
    }

    /**
     * The position of a text in another, from 1; 0 if not found.
     *
     * @param text the text to search in
     * @param search the text to find
     * @return the position, or null if a value is null
     */
    public static Object inStr( Object text, Object search )
    {
        if( text == null || search == null ) {
            return null;
        }
        // The public form searches case-sensitively from position 1.
        return inStr( text, search, 1, false );
    }

    /**
     * The position of a text in another, from 1; 0 if not found.
     */
    private static Integer inStr( Object text, Object search, int start, boolean ignoreCase )
    {
        String t = text.toString();
        String s = search.toString();
        if( ignoreCase ) {
            t = t.toLowerCase();
            s = s.toLowerCase();
        }
        if( start < 1 ) {
            // A start below 1 is treated as 1.
            start = 1;
        }
        // A start up to one past the end is still searched, so an empty search text at that
        // position gives length + 1.
        if( start > t.length() + 1 ) {
            return Integer.valueOf( 0 );
        }
        return Integer.valueOf( t.indexOf( s, start - 1 ) + 1 );
    }

    /**
     * Part of a text.
     *
     * @param text the text
     * @param start the first character, from 1
     * @param length the number of characters, null for the rest of the text
     * @param position the position in the formula for the error
     * @return the part, empty if start is after the end; null if text or start is null
     * @throws FormulaException if start is less than 1 or length is negative
     */
    public static Object mid( Object text, Number start, Number length, Position position ) throws FormulaException
    {
        if( text == null || start == null ) {
            return null;
        }
        String str = text.toString();
        int from = start.intValue();
        // A start below 1 or a negative length raises an error naming mid; a start past the end
        // just gives empty text.
        if( from < 1 || (length != null && length.intValue() < 0) ) {
            throw FormulaException.create( ErrorCode.ArgumentIsEmpty, position, "mid" );
        }
        if( from > str.length() ) {
            return "";
        }
        // The end is clamped to the text: mid("abcdef", 2, 3) gives "bcd", and mid("abc", 2) gives
        // "bc".
        int end = length == null ? str.length() : Math.min( str.length(), from - 1 + length.intValue() );
        return str.substring( from - 1, end );
    }

    // ------------------------------------------------------------------ private helpers

    private static double num( Object value )
    {
        if( value instanceof Number ) {
            return ((Number)value).doubleValue();
        }
        if( value instanceof Boolean ) {
            // Booleans count as 1 and 0 so that they work in arithmetic.
            return ((Boolean)value).booleanValue() ? 1 : 0;
        }
        // Any other value is read from its text, and text that is not a number throws
        // ArithmeticException.
        return toNumber( value ).doubleValue();
    }

    private static double opt( Object[] a, int index )
    {
        // An optional argument that is missing counts as 0.
        return a.length > index ? num( a[index] ) : 0;
    }

    private static int intValue( Object value )
    {
        // The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2; null gives 0.
        return value == null ? 0 : (int)num( value );
    }

    private static Number number( double value )
    {
        // Plain results are never marked as currency.
        return FormulaNumber.get( value, false );
    }

    /**
     * A number of the same kind (currency or not) as the model.
     */
    private static Number numberLike( double value, Object model )
    {
        return FormulaNumber.get( value, FormulaNumber.isCurrency( model ) );
    }

    /**
     * Reads a number from a text, a boolean or a number.
     */
    private static Number toNumber( Object value )
    {
        if( value instanceof Number ) {
            return FormulaNumber.get( (Number)value );
        }
        if( value instanceof Boolean ) {
            return number( ((Boolean)value).booleanValue() ? 1 : 0 );
        }
        // The text is trimmed first, so " 12 " reads as 12.
        Number number = FormulaNumber.getNumber( value.toString().trim() );
        if( number == null ) {
            throw new ArithmeticException( "The string is non-numeric: " + value );
        }
        return number;
    }

    private static Object[] array( Object value )
    {
        // Wraps a single value, so array functions also accept a plain value as a one-element
        // array.
        return value instanceof Object[] ? (Object[])value : new Object[] { value };
    }

    private static double futureValue( double rate, double nper, double pmt, double pv, double type )
    {
        if( rate == 0 ) {
            // With a zero rate the sum is linear: pmt -100 for 10 periods with pv 0 gives 1000.
            return -(pv + pmt * nper);
        }
        double f = Math.pow( 1 + rate, nper );
        // Otherwise the present value grows by f = (1 + rate)^nper and the payments by (f - 1) /
        // rate, with payments due at the period start (type 1) growing one period longer.
        return -(pv * f + pmt * (1 + rate * type) * (f - 1) / rate);
    }

    private static double payment( double rate, double nper, double pv, double fv, double type )
    {
        if( rate == 0 ) {
            // With a zero rate the amount is spread evenly: pv 1000 over 10 periods gives -100.
            return -(pv + fv) / nper;
        }
        double f = Math.pow( 1 + rate, nper );
        // Otherwise this solves the future-value equation for the payment, using the same factor f
        // and the same type scaling.
        return -(rate * (fv + pv * f)) / ((1 + rate * type) * (f - 1));
    }

    private static String trimLeft( String text )
    {
        int i = 0;
        // Character.isWhitespace decides which leading characters are removed.
        while( i < text.length() && Character.isWhitespace( text.charAt( i ) ) ) {
            i++;
        }
        return text.substring( i );
    }

    private static String trimRight( String text )
    {
        int i = text.length();
        while( i > 0 && Character.isWhitespace( text.charAt( i - 1 ) ) ) {
            i--;
        }
        return text.substring( 0, i );
    }

    private static String properCase( String text )
    {
        StringBuilder builder = new StringBuilder( text.length() );
        boolean start = true;
        for( char c : text.toCharArray() ) {
            // The first character, and each one after a character that is neither a letter nor a
            // digit, is uppercased and all others lowercased: "hello-wORLD 2nd" gives "Hello-World
            // 2nd".
            builder.append( start ? Character.toUpperCase( c ) : Character.toLowerCase( c ) );
            start = !Character.isLetterOrDigit( c );
        }
        return builder.toString();
    }

    /**
     * One code per letter, indexed by the letter minus 'A'; an empty entry marks a letter that
     * adds no digit.
     */
    private static final String[] SOUNDEX = { "", "1", "2", "3", "", "1", "2", "", "", "2", "2", "4", "5", "5", "", "1", "2", "6", "2", "3", "",
        "1", "", "2", "", "2" };

    /**
     * The soundex code of a word: its first letter and three digits.
     */
    private static String soundex( String text )
    {
        // Only the letters A to Z survive; text without any gives empty text.
        String word = text.toUpperCase().replaceAll( "[^A-Z]", "" );
        if( word.length() == 0 ) {
            return "";
        }
        StringBuilder builder = new StringBuilder().append( word.charAt( 0 ) );
        // The first letter's code is remembered so that a following letter with the same code adds
        // no digit.
        String last = SOUNDEX[word.charAt( 0 ) - 'A'];
        for( int i = 1; i < word.length() && builder.length() < 4; i++ ) {
            char c = word.charAt( i );
            String code = SOUNDEX[c - 'A'];
            // A code is added only if the letter has one and it differs from the previous code;
            // the loop stops once four characters are built.
            if( code.length() > 0 && !code.equals( last ) ) {
                builder.append( code );
            }
            // H and W keep the previous code, so equal codes on both sides of them merge. A letter
            // without a code resets it, so a repeated code after such a letter is added again.
            if( c != 'H' && c != 'W' ) {
                last = code;
            }
        }
        // Short codes are padded with zeros to four characters.
        while( builder.length() < 4 ) {
            builder.append( '0' );
        }
        return builder.toString();
    }

    /**
     * Words for 0 to 19, indexed by the number itself.
     */
    private static final String[] ONES = { "zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten", "eleven",
        "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen" };

    /**
     * Indexed by the tens digit; words uses only the indexes 2 to 9, as numbers below 20 come from
     * ONES.
     */
    private static final String[] TENS = { "", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety" };

    /**
     * The number in English words, for example "one hundred twenty-three".
     */
    private static String toWords( long number, boolean negative )
    {
        String words = words( number );
        return negative ? "minus " + words : words;
    }

    private static String words( long number )
    {
        if( number < 20 ) {
            // Numbers below 20 are read straight from the table.
            return ONES[(int)number];
        }
        if( number < 100 ) {
            // Tens are joined to a nonzero units digit by a hyphen: 45 gives "forty-five".
            return TENS[(int)(number / 10)] + (number % 10 != 0 ? "-" + ONES[(int)(number % 10)] : "");
        }
        if( number < 1000 ) {
            // Hundreds recurse on the rest: 123 gives "one hundred twenty-three".
            return ONES[(int)(number / 100)] + " hundred" + (number % 100 != 0 ? " " + words( number % 100 ) : "");
        }
        String[] units = { " thousand", " million", " billion", " trillion" };
        long scale = 1000;
        int unit = 0;
        // Grows the scale until the leading part is below 1000, up to trillion. 1234567 stops at a
        // million: "one million two hundred thirty-four thousand five hundred sixty-seven".
        while( number / scale >= 1000 && unit < units.length - 1 ) {
            scale *= 1000;
            unit++;
        }
        // Past trillion the leading part recurses itself, so 10^15 gives "one thousand trillion".
        return words( number / scale ) + units[unit] + (number % scale != 0 ? " " + words( number % scale ) : "");
    }

    private static Locale toLocale( String name )
    {
        // Hyphens become underscores first; parts after the country are ignored, so "en_US_POSIX"
        // gives en_US.
        String[] parts = name.replace( '-', '_' ).split( "_" );
        return parts.length > 1 ? new Locale( parts[0], parts[1] ) : new Locale( parts[0] );
    }

    private static Date currentDate( IFormulaRunner runner )
    {
        Date date = runner.getCurrentDate();
        // Without a date from the runner the system clock is used.
        return date != null ? date : new Date();
    }

    private static java.sql.Date toSqlDate( Date date, Locale locale )
    {
        Calendar calendar = ObjectPool.getCalendar( locale );
        calendar.setTime( date );
        // Clears the time fields so that the date stands at midnight in the locale's calendar.
        calendar.set( Calendar.HOUR_OF_DAY, 0 );
        calendar.set( Calendar.MINUTE, 0 );
        calendar.set( Calendar.SECOND, 0 );
        calendar.set( Calendar.MILLISECOND, 0 );
        return new java.sql.Date( calendar.getTimeInMillis() );
    }

    private static Time toSqlTime( Date date, Locale locale )
    {
        Calendar calendar = ObjectPool.getCalendar( locale );
        calendar.setTime( date );
        // java.sql.Time built from hour, minute and second lies on the epoch day, January 1, 1970;
        // milliseconds are dropped.
        return new Time( calendar.get( Calendar.HOUR_OF_DAY ), calendar.get( Calendar.MINUTE ), calendar.get( Calendar.SECOND ) );
    }

    private static java.sql.Date dateSerial( int year, int month, int day, Locale locale )
    {
        Calendar calendar = ObjectPool.getCalendar( locale );
        calendar.clear();
        // Starts on January 1 and adds months and days, so values out of range roll over: day 0 of
        // March 2024 gives February 29, 2024, and month 0 gives December of the year before.
        calendar.set( year, Calendar.JANUARY, 1 );
        calendar.add( Calendar.MONTH, month - 1 );
        calendar.add( Calendar.DATE, day - 1 );
        return new java.sql.Date( calendar.getTimeInMillis() );
    }

    /**
     * The date ranges relative to today, like LastFullMonth.
     */
    private static FormulaRange dateRange( int function, Date now, Locale locale )
    {
        Calendar calendar = ObjectPool.getCalendar( locale );
        // Today is taken at midnight, and its fields are rebuilt through dateSerial so both ends
        // of every range have no time of day.
        calendar.setTime( toSqlDate( now, locale ) );
        int year = calendar.get( Calendar.YEAR );
        int month = calendar.get( Calendar.MONTH ) + 1;
        int day = calendar.get( Calendar.DATE );
        java.sql.Date today = dateSerial( year, month, day, locale );
        switch( function ) {
            case 1140: { // weektodatefromsun
                // The day of the week counted from Sunday: on a Wednesday it is 4, so the range
                // starts 3 days earlier, on Sunday.
                int dow = dayOfWeek( today, Integer.valueOf( Calendar.SUNDAY ) ).intValue();
                return range( dateSerial( year, month, day - dow + 1, locale ), today );
            }
            case 1141: // monthtodate
                return range( dateSerial( year, month, 1, locale ), today );
            case 1142: // yeartodate
                return range( dateSerial( year, 1, 1, locale ), today );
            case 1143: // last7days
                return range( dateSerial( year, month, day - 6, locale ), today );
            case 1144: { // last4weekstosun
                int dow = dayOfWeek( today, Integer.valueOf( Calendar.SUNDAY ) ).intValue();
                // Ends on this week's Sunday and starts 27 days earlier, four weeks in all.
                return range( dateSerial( year, month, day - dow + 1 - 27, locale ), dateSerial( year, month, day - dow + 1, locale ) );
            }
            case 1145: { // lastfullweek: Sunday to Saturday before this week
                int dow = dayOfWeek( today, Integer.valueOf( Calendar.SUNDAY ) ).intValue();
                // From the Sunday a week before this week's Sunday up to the Saturday before this
                // week's Sunday.
                return range( dateSerial( year, month, day - dow + 1 - 7, locale ), dateSerial( year, month, day - dow, locale ) );
            }
            case 1146: // lastfullmonth
                // From the first of last month to day 0 of this month, its last day; in January
                // month 0 rolls to December of the year before.
                return range( dateSerial( year, month - 1, 1, locale ), dateSerial( year, month, 0, locale ) );
            case 1147: // alldatestotoday
                // A null bound leaves the range open on that side.
                return new FormulaRange( null, today, true, true );
            case 1148: // alldatestoyesterday
                return new FormulaRange( null, dateSerial( year, month, day - 1, locale ), true, true );
            case 1149: // alldatesfromtoday
                return new FormulaRange( today, null, true, true );
            case 1150: // alldatesfromtomorrow
                return new FormulaRange( dateSerial( year, month, day + 1, locale ), null, true, true );
            case 1151: // aged0to30days
                return range( dateSerial( year, month, day - 30, locale ), today );
            case 1152: // aged31to60days
                return range( dateSerial( year, month, day - 60, locale ), dateSerial( year, month, day - 31, locale ) );
            case 1153: // aged61to90days
                return range( dateSerial( year, month, day - 90, locale ), dateSerial( year, month, day - 61, locale ) );
            case 1154: // over90days
                return new FormulaRange( null, dateSerial( year, month, day - 91, locale ), true, true );
            case 1155: // next30days
                return range( today, dateSerial( year, month, day + 30, locale ) );
            case 1156: // next31to60days
                return range( dateSerial( year, month, day + 31, locale ), dateSerial( year, month, day + 60, locale ) );
            case 1157: // next61to90days
                return range( dateSerial( year, month, day + 61, locale ), dateSerial( year, month, day + 90, locale ) );
            case 1158: // next91to365days
                return range( dateSerial( year, month, day + 91, locale ), dateSerial( year, month, day + 365, locale ) );
            case 1159: // calendar1stqtr
            case 1160:
            case 1161:
            case 1162: {
                // The offset from the first quarter symbol gives the quarter index 0 to 3. The
                // second quarter, index 1, runs from April 1 to day 0 of July, which is June 30.
                int quarter = function - 1159;
                return range( dateSerial( year, quarter * 3 + 1, 1, locale ), dateSerial( year, quarter * 3 + 4, 0, locale ) );
            }
            case 1163: // calendar1sthalf
                return range( dateSerial( year, 1, 1, locale ), dateSerial( year, 6, 30, locale ) );
            case 1164: // calendar2ndhalf
                return range( dateSerial( year, 7, 1, locale ), dateSerial( year, 12, 31, locale ) );
            case 1165: // lastyearmtd
                // The same span of the current month, one year earlier.
                return range( dateSerial( year - 1, month, 1, locale ), dateSerial( year - 1, month, day, locale ) );
            default: // 1166 lastyearytd
                return range( dateSerial( year - 1, 1, 1, locale ), dateSerial( year - 1, month, day, locale ) );
        }
    }

    private static FormulaRange range( java.sql.Date from, java.sql.Date to )
    {
        return new FormulaRange( from, to, true, true );
    }
}
