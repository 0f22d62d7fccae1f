/*
 * Evaluates, type-checks, simplifies and translates to SQL a formula node that joins up to two
 * operand nodes with an integer operator code. The constructor fixes the operator code, turning
 * binary minus and plus into their unary codes when there is no left operand. getValueType works
 * out the operand type codes once and caches them in leftType and rightType; eval reuses that
 * cache, evaluates the operands and dispatches on the operator to arithmetic, boolean, comparison,
 * range, subscript and membership rules. optimize folds constant subtrees and boolean identities,
 * and toSql builds SQL condition text from the static operatorSymbols table and the IN and LIKE
 * clause helpers.
 */
package com.inet.report.formula;

import com.inet.lib.list.IntStringMap;
import com.inet.report.BaseUtils;
import com.inet.report.Database;
import com.inet.report.Field;
import com.inet.report.FormulaCurrency;
import com.inet.report.FormulaField;
import com.inet.report.FormulaRange;
import com.inet.report.PromptField;
import com.inet.report.ReportContext2;
import com.inet.report.ReportException;
import com.inet.report.formula.parser.SignaturesAndMapping;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Represents operations in a formula that involve two operands.
 */
public class Operation implements LocatedFormula, Serializable
{
    /**
     * Holds the value of the most recent eval on most of its branches; the short-circuit returns,
     * the prefix-array match, string concatenation and several date and time branches return
     * without updating it.
     */
    private Object lastResult;

    /**
     * Left operand; it is null for the unary operators (124, 220, 221, 230 and the one-sided
     * ranges 174 to 177), and optimize may replace it with its optimized form.
     */
    private FormulaNode left;
    /**
     * Right operand; every operator needs it, and getValueType throws a MissingOperand exception
     * when it is absent.
     */
    private FormulaNode right;
    /**
     * Operator code that drives every switch in this class; the constructor may change it from 181
     * to 221 or from 182 to 220.
     */
    private int operator;
    /**
     * Source location passed to every FormulaException and to the nodes that optimize and toSql
     * build; setLocation replaces it.
     */
    private TextRange context;

    /** the cached type of the left operand, Integer.MIN_VALUE as long as it is not determined */
    private int leftType = Integer.MIN_VALUE;

    /** the cached type of the right operand, Integer.MIN_VALUE as long as it is not determined */
    private int rightType = Integer.MIN_VALUE;

    /**
     * Creates an Operation. Unary operations have no left operand; for these the minus and plus operators are
     * replaced by their unary forms.
     *
     * @param c the operation code.
     * @param x the first argument of the expression.
     * @param y the second argument of the expression.
     * @param context the location of this node
     */
    public Operation( int c, FormulaNode x, FormulaNode y, TextRange context )
    {
        this.context = context;
        operator = c;
        left = x;
        right = y;

        // With no left operand, 181 (SQL " - ") becomes 221, which eval negates, and 182 becomes
        // 220, which returns the right value unchanged; any other code, such as NOT (124), is
        // kept.
        if( left == null )
        {
            // only change the operation for unaries
            switch( operator )
            {
                case 181:
                    operator = 221;
                    break;
                case 182:
                    operator = 220;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public FormulaNode getLeft()
    {
        return left;
    }

    /**
     * {@inheritDoc}
     */
    public FormulaNode getRight()
    {
        return right;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getOperator()
    {
        return operator;
    }

    /**
     * Returns the evaluated result of the operation once applied to the arguments. Each operation may take different
     * combinations of native Java types to operate arithmetically upon.
     *
     * @param evalContext the evaluation context for this node
     * @return the evaluated result of this node
     * @throws ReportException thrown when errors occurred during the evaluation
     */
    @Override
    public Object eval( EvalContext evalContext ) throws ReportException
    {
        // boolean operations with a constant operand of token type 2400 are false at runtime
        if( operator <= 116
            && left instanceof ConstantNode
            && ( ( ConstantNode )left ).tokenType == 2400
            && evalContext.isRuntime() )
        {
            // The boolean operators shown (109, 112, 114, 115, 116) all have codes up to 116, so
            // at runtime such an operation with a token-type-2400 constant on the left gives false
            // without evaluating either operand.
            return lastResult = Boolean.FALSE;
        }

        // Outside runtime the cached operand types may still be unset, so getValueType fills
        // leftType and rightType before the operands are evaluated. At runtime an unset cache is
        // passed on to evalWithNullCheck as Integer.MIN_VALUE.
        if( leftType == Integer.MIN_VALUE && !evalContext.isRuntime() )
        {
            getValueType( evalContext ); // determine the type
        }

        // the NOT operation has no left operand
        Object x = operator != 124 && left != null ? FormulaFunctions.evalWithNullCheck( left,
            context, leftType, evalContext ) : null;

        // Same runtime check for a token-type-2400 constant on the right, made after x is
        // computed. x stays null for NOT (124) and for any operation without a left node.
        if( operator <= 116
            && right instanceof ConstantNode
            && ( ( ConstantNode )right ).tokenType == 2400
            && evalContext.isRuntime() )
        {
            return lastResult = Boolean.FALSE;
        }
        // do not evaluate or and and if left already has the end state
        if( operator == 109
            && x != null
            && x instanceof Boolean
            && ( ( Boolean )x ).booleanValue()
            && evalContext.isRuntime() )
        {
            // At runtime, operator 109 stops as soon as x is Boolean true, so the right operand is
            // never evaluated and any error it would raise does not occur; this return leaves
            // lastResult unchanged.
            return Boolean.TRUE;
        }
        // Operator 112 likewise stops on a false Boolean on the left, again only at runtime;
        // before runtime both sides are always evaluated.
        if( operator == 112
            && x != null
            && x instanceof Boolean
            && ( ( ( Boolean )x ).booleanValue() == false ) && evalContext.isRuntime() )
        {
            return Boolean.FALSE;
        }

        // Past the short-circuits the right operand is always evaluated, with the cached
        // rightType, which may still be Integer.MIN_VALUE at runtime.
        Object y = FormulaFunctions.evalWithNullCheck( right, context, rightType, evalContext );

        // When the engine's null behaviour is non-zero, an EMPTY marker on either side becomes the
        // result of every operator, and this check runs before the zero defaults below.
        if( evalContext != null && evalContext.getEngine().getNullBehavior() != 0 )
        {
            if( x == EMPTY || y == EMPTY )
            {
                return EMPTY;
            }
        }

        // At runtime, for the codes 181 to 240 (arithmetic, including the unary 220 and 221), a
        // missing left value next to a number becomes 0.0; for example null - 5 gives -5.0 and
        // null / 4 gives 0.0.
        if( x == null && y instanceof Number && operator >= 181
            && operator <= 240 && evalContext.isRuntime() )
        {
            x = new Double( 0.0 );
        }

        // A missing right value next to a number likewise becomes 0.0, except for division (210)
        // and integer division (200), where a 0.0 divisor would raise DivZero; those keep null and
        // their cases return null. Example: 7 + null gives 7.0.
        if( x instanceof Number
            && y == null
            && operator >= 181
            && operator <= 240
            && operator != 210
            && operator != 200
            && evalContext.isRuntime() )
        {
            y = new Double( 0.0 );
        }
        // Both sides null after the defaults gives null for every operator; for the unary
        // operators x is always null, so a null right operand alone is enough.
        if( x == null && y == null )
        {
            return null;
        }

        switch( operator )
        {
            case 109:
            {
                // When neither side is Boolean, two Integers are ORed bitwise (6 | 3 = 7) and
                // every other pair gives false. Otherwise a non-Boolean side counts as false.
                if( !( x instanceof Boolean ) && !( y instanceof Boolean ) )
                {
                    if( x instanceof Integer && y instanceof Integer )
                    {
                        int x1 = ( ( Integer )x ).intValue();
                        int y1 = ( ( Integer )y ).intValue();
                        return new Integer( x1 | y1 );
                    }
                    return Boolean.FALSE;
                }
                // With one Boolean side, a String or number on the other side counts as false, so
                // true with "x" gives true and false with "x" gives false.
                boolean bx = x instanceof Boolean ? ( ( Boolean )x ).booleanValue() : false;
                boolean by = y instanceof Boolean ? ( ( Boolean )y ).booleanValue() : false;
                return lastResult = bx || by ? Boolean.TRUE : Boolean.FALSE;
            }
            case 112:
            {
                // Same pattern as 109: two Integers are ANDed bitwise (6 & 3 = 2) and any other
                // pair of non-Booleans gives false.
                if( !( x instanceof Boolean ) && !( y instanceof Boolean ) )
                {
                    if( x instanceof Integer && y instanceof Integer )
                    {
                        int x1 = ( ( Integer )x ).intValue();
                        int y1 = ( ( Integer )y ).intValue();
                        return new Integer( x1 & y1 );
                    }
                    return Boolean.FALSE;
                }
                boolean bx = x instanceof Boolean ? ( ( Boolean )x ).booleanValue() : false;
                boolean by = y instanceof Boolean ? ( ( Boolean )y ).booleanValue() : false;
                return lastResult = bx && by ? Boolean.TRUE : Boolean.FALSE;
            }
            case 114:
            {
                // Exclusive or, with any non-Boolean side counted as false; true with 5 therefore
                // gives true.
                boolean bx = x instanceof Boolean ? ( ( Boolean )x ).booleanValue() : false;
                boolean by = y instanceof Boolean ? ( ( Boolean )y ).booleanValue() : false;
                return lastResult = bx ^ by ? Boolean.TRUE : Boolean.FALSE;
            }
            case 115:
            {
                // Equivalence: true when both sides have the same truth value, so two non-Boolean
                // operands count as false == false and give true.
                boolean bx = x instanceof Boolean ? ( ( Boolean )x ).booleanValue() : false;
                boolean by = y instanceof Boolean ? ( ( Boolean )y ).booleanValue() : false;
                return lastResult = bx == by ? Boolean.TRUE : Boolean.FALSE;
            }
            case 116:
            {
                // Implication: false only when x is true and y is false or not a Boolean; a false
                // x gives true whatever y is.
                boolean bx = x instanceof Boolean ? ( ( Boolean )x ).booleanValue() : false;
                boolean by = y instanceof Boolean ? ( ( Boolean )y ).booleanValue() : false;
                return lastResult = !bx || ( bx && by ) ? Boolean.TRUE : Boolean.FALSE;
            }
            case 124:
            {
                // only y is needed here
                boolean by = y instanceof Boolean ? ( ( Boolean )y ).booleanValue() : false;
                // A non-Boolean y counts as false, so NOT applied to a number or String gives
                // true.
                return lastResult = by ? Boolean.FALSE : Boolean.TRUE;
            }
            case 132:
                // Pattern matching is left to FormulaFunctions.like, which receives both raw
                // values; one of them may be null here.
                return evalContext.getFormulaFunctions().like( x, y );
            case 133:
            {
                String xv = x instanceof String ? ( String )x : null;
                String yv = y instanceof String ? ( String )y : null;
                // Prefix test: a non-String x gives false. y may be one String or an array whose
                // String entries are tried in order, with non-String entries skipped.
                if( xv == null )
                    return Boolean.FALSE;
                // look if the value y is a array of strings
                if( y instanceof Object[] )
                {
                    // Any entry that x starts with returns true at once; for example "abcdef" with
                    // entries "x" and "ab" matches on "ab". This path leaves lastResult unchanged.
                    for( int i = 0; i < ( ( Object[] )y ).length; i++ )
                    {
                        Object object = ( ( Object[] )y )[i];
                        if( object instanceof String )
                        {
                            if( xv.startsWith( ( String )object ) )
                                return Boolean.TRUE;
                        }
                    }
                    return Boolean.FALSE;
                }
                // A single String y is a plain prefix check: "abcdef" with "abc" gives true, with
                // "bcd" false.
                return lastResult = xv.startsWith( yv ) ? Boolean.TRUE : Boolean.FALSE;
            }
            case 134:
                // x is the index (a number or a range) and y the value being indexed; the order is
                // the reverse of subscript's parameter names.
                return subscript( x, y, evalContext );
            case 135:
                // Membership: matchesOperand chooses by the shape of y (array, FormulaRange or
                // String). A null side gives null rather than false.
                if( x == null || y == null )
                {
                    return null;
                }
                return lastResult = matchesOperand( x, y, evalContext.getFormulaFunctions() );
            case 141:
            {
                if( x == null || y == null )
                {
                    return null;
                }
                // Equality also accepts an array on either side: it is true when the scalar equals
                // any element or lies within any FormulaRange element, checked in that order of
                // the array.
                if( y instanceof Object[] )
                {
                    return lastResult = matchesAny( x, ( Object[] )y, evalContext.getFormulaFunctions() );
                }
                if( x instanceof Object[] )
                {
                    return lastResult = matchesAny( y, ( Object[] )x, evalContext.getFormulaFunctions() );
                }
                // Otherwise the FormulaFunctions compare result is used, with 0 meaning equal.
                int result = evalContext.getFormulaFunctions().compare( x, y );
                return lastResult = result == 0 ? Boolean.TRUE : Boolean.FALSE;
            }
            // The comparisons 142 to 146 all map the sign of FormulaFunctions.compare to a
            // Boolean. A null side gives null, not false, and 109 and 112 treat that null as
            // false.
            case 142:
            {
                if( x == null || y == null )
                {
                    return null;
                }
                int result = evalContext.getFormulaFunctions().compare( x, y );
                return lastResult = result != 0 ? Boolean.TRUE : Boolean.FALSE;
            }
            case 143:
            {
                if( x == null || y == null )
                {
                    return null;
                }
                int result = evalContext.getFormulaFunctions().compare( x, y );
                // Greater than needs a positive compare result; compare(5, 3) is positive, so 5 >
                // 3 gives true.
                return lastResult = result > 0 ? Boolean.TRUE : Boolean.FALSE;
            }
            case 144:
            {
                if( x == null || y == null )
                {
                    return null;
                }
                int result = evalContext.getFormulaFunctions().compare( x, y );
                // The comparisons 144 to 146 follow the same pattern with >= 0, < 0 and <= 0;
                // equal values make 144 and 146 true and 145 false.
                return lastResult = result >= 0 ? Boolean.TRUE : Boolean.FALSE;
            }
            case 145:
            {
                if( x == null || y == null )
                {
                    return null;
                }
                int result = evalContext.getFormulaFunctions().compare( x, y );
                return lastResult = ( result < 0 ? Boolean.TRUE : Boolean.FALSE );
            }
            case 146:
            {
                if( x == null || y == null )
                {
                    return null;
                }
                int result = evalContext.getFormulaFunctions().compare( x, y );
                return lastResult = result <= 0 ? Boolean.TRUE : Boolean.FALSE;
            }
            case 150:
            {
                // try to perform a string concatenation
                String sx = x instanceof String ? ( String )x : null;
                // Non-String sides are turned into text with String.valueOf, so the number 3 and
                // "a" give "3a"; when one side is null the other side's text is returned alone.
                String sy = y instanceof String ? ( String )y : null;
                if( x == null && y == null )
                {
                    // string concatenation of two null values results in an
                    // empty string
                    return "";
                }
                if( sx == null && x != null )
                {
                    sx = String.valueOf( x );
                }
                if( sy == null && y != null )
                {
                    sy = String.valueOf( y );
                }
                if( sx == null && sy != null )
                {
                    return sy;
                }
                else if( sx != null && sy == null )
                {
                    return sx;
                }
                else if( sx != null && sy != null )
                {
                    return sx + sy;
                }
                else
                {
                    return null;
                }
            }
            case 170:
                // Closed range with both limits included (the flags match the >= and <= that toSql
                // writes for 170). java.sql.Time is a subclass of java.util.Date, so Time must be
                // tested before Date or times would be tagged "d".
                if( x instanceof Time && y instanceof Time )
                {
                    return lastResult = new ComparisonValue( x, y, "s", true, true, context );
                }
                else if( x instanceof Date && y instanceof Date )
                {
                    return lastResult = new ComparisonValue( x, y, "d", true, true, context );
                }
                else
                {
                    // Any other pair, numbers included, gets the untagged form with the values as
                    // they are.
                    return lastResult = new ComparisonValue( x, y, true, true, context );
                }
            case 172:
                // does the type of min and max match
                if( x instanceof Number && y instanceof Number )
                {
                    return lastResult = new ComparisonValue( new Double( ( ( Number )x ).doubleValue() ), new Double(
                        ( ( Number )y ).doubleValue() ), false, true, context );
                }
                else if( x instanceof Time && y instanceof Time )
                {
                    return lastResult = new ComparisonValue( x, y, "s", false, true, context );
                }
                else if( x instanceof Date && y instanceof Date )
                {
                    return lastResult = new ComparisonValue( x, y, "d", false, true, context );
                }
                else
                {
                    return lastResult = new ComparisonValue( x, y, false, true, context );
                }
            case 173:
                // does the type of min and max match
                if( x instanceof Number && y instanceof Number )
                {
                    return lastResult = new ComparisonValue( new Double( ( ( Number )x ).doubleValue() ), new Double(
                        ( ( Number )y ).doubleValue() ), false, false, context );
                }
                else if( x instanceof Time && y instanceof Time )
                {
                    return lastResult = new ComparisonValue( x, y, "s", false, false, context );
                }
                else if( x instanceof Date && y instanceof Date )
                {
                    return lastResult = new ComparisonValue( x, y, "d", false, false, context );
                }
                else
                {
                    return lastResult = new ComparisonValue( x, y, false, false, context );
                }
            case 181:
                // Subtraction. Plain numbers give a Double, two currencies stay currency in the
                // next branch, and a currency minus a plain number also lands here and becomes a
                // Double.
                if( x instanceof Number && y instanceof Number
                    && !( x instanceof FormulaCurrency && y instanceof FormulaCurrency ) )
                {
                    // Two currencies are left to the FormulaCurrency branch below; other numbers
                    // give a Double.
                    return lastResult = new Double( ( ( Number )x ).doubleValue() - ( ( Number )y ).doubleValue() );
                }
                else if( x instanceof FormulaCurrency && y instanceof FormulaCurrency )
                {
                    return lastResult = new FormulaCurrency( ( ( Number )x ).doubleValue()
                        - ( ( Number )y ).doubleValue() );
                }
                else if( x != null && y != null )
                {
                    // Time minus a number moves the clock back by that many whole seconds with
                    // Calendar, wrapping past midnight: 00:00:10 minus 20 gives 23:59:50.
                    if( x instanceof Time && y instanceof Number )
                    {
                        // the subtraction of time and number is the subtraction of seconds from the time
                        int sec = ( ( Number )y ).intValue();
                        Calendar cal = FormatCache.getCalendar();
                        cal.setTime( ( Date )x );
                        cal.add( Calendar.SECOND, 0 - sec );
                        return new Time( cal.get( Calendar.HOUR_OF_DAY ), cal.get( Calendar.MINUTE ), cal
                            .get( Calendar.SECOND ) );
                    }
                    else if( x instanceof Time && y instanceof Time )
                    {
                        // the difference of two times in seconds
                        Time xv2 = ( Time )x;
                        Time yv2 = ( Time )y;
                        // Only the clock fields count, so 10:00:00 minus 09:59:30 gives 30.0
                        // seconds and a later y gives a negative value.
                        int xHour = xv2.getHours() * 60 * 60;
                        int xMinutes = xv2.getMinutes() * 60;
                        int xSeconds = xv2.getSeconds();
                        int yHour = yv2.getHours() * 60 * 60;
                        int yMinutes = yv2.getMinutes() * 60;
                        int ySeconds = yv2.getSeconds();
                        return lastResult = new Double( xHour + xMinutes + xSeconds - ( yHour + yMinutes + ySeconds ) );
                    }
                    else if( x instanceof Date && y instanceof Date )
                    {
                        // the difference of two dates in days
                        Date xv2 = ( Date )x;
                        Date yv2 = ( Date )y;
                        // Days between two dates: the millisecond gap is corrected by the
                        // difference of their time zone offsets (minutes, hence * 60 * 1000) and
                        // divided by 8.64E07 ms per day, so two local midnights one day apart give
                        // 1.0 even across a daylight-saving change.
                        double nv = xv2.getTime() - yv2.getTime();
                        // account for a different time zone offset of both dates
                        double offsetdate = ( xv2.getTimezoneOffset() - yv2.getTimezoneOffset() ) * 60 * 1000;
                        return new Double( ( nv - offsetdate ) / 8.64E07 );
                    }
                    else if( x instanceof Date && y instanceof Number )
                    {
                        // Date minus a number uses dateAdd with the day count negated; intValue
                        // truncates it, so subtracting 2.9 days subtracts 2.
                        return lastResult = FormulaFunctions.dateAdd( "d", new Integer( 0 - ( ( Number )y ).intValue() ), x );
                    }
                    else if( x instanceof Number && y instanceof Time )
                    {
                        // Number minus Time is rejected with a specific message; every other
                        // non-null pair, such as two Strings, gets UnsupportedValueType.
                        throw FormulaException.create( "RightValueReq", context, "subtract", "number",
                            "number" );
                    }
                    throw FormulaException.create( "UnsupportedValueType", context, "subtract" );
                }
                // One null side left after the defaults, for example a String minus null, gives
                // null.
                return null;
            case 182:
                if( x != null && y != null )
                {
                    // Arrays on either side are joined further down. Otherwise any String side
                    // makes this text concatenation of both String.valueOf forms.
                    if( !( x instanceof Object[] ) && !( y instanceof Object[] ) )
                    {
                        if( !( x instanceof String ) && !( y instanceof String ) )
                        {
                            // A currency on the left keeps currency for any numeric right side,
                            // but a plain number plus a currency reaches the Double branch, so the
                            // result type depends on operand order.
                            if( x instanceof FormulaCurrency
                                && ( y instanceof FormulaCurrency || y instanceof Number ) )
                            {
                                return lastResult = new FormulaCurrency( ( ( Number )x ).doubleValue()
                                    + ( ( Number )y ).doubleValue() );
                            }
                            if( x instanceof Number )
                            {
                                if( y instanceof Number )
                                {
                                    return lastResult = new Double( ( ( Number )x ).doubleValue()
                                        + ( ( Number )y ).doubleValue() );
                                }
                                // A number plus a Time shifts the clock forward by that many whole
                                // seconds, the same as Time plus number below; Time is tested
                                // before the Date types because it is one of their subclasses.
                                if( y instanceof Time )
                                {
                                    // the addition shifts the time ahead by a number of seconds
                                    int sec = ( ( Number )x ).intValue();
                                    Calendar cal = FormatCache.getCalendar();
                                    cal.setTime( ( Date )y );
                                    cal.add( Calendar.SECOND, sec );
                                    return new Time( cal.get( Calendar.HOUR_OF_DAY ), cal.get( Calendar.MINUTE ), cal
                                        .get( Calendar.SECOND ) );
                                }
                                // java.sql.Date is tested before java.util.Date so the sum keeps
                                // the SQL date class; dateAdd's result is rewrapped through its
                                // millisecond value.
                                if( y instanceof java.sql.Date )
                                {
                                    Integer n = new Integer( ( ( Number )x ).intValue() );
                                    return lastResult = new java.sql.Date( FormulaFunctions.dateAdd( "d", n, y )
                                        .getTime() );
                                }
                                if( y instanceof Date )
                                {
                                    return lastResult = FormulaFunctions.dateAdd( "d",
                                        new Integer( ( ( Number )x ).intValue() ), y );
                                }
                            }
                            else if( x instanceof Time )
                            {
                                if( y instanceof Number )
                                {
                                    // the addition of time and number is the addition of seconds to the time
                                    int sec = ( ( Number )y ).intValue();
                                    Calendar cal = FormatCache.getCalendar();
                                    cal.setTime( ( Date )x );
                                    cal.add( Calendar.SECOND, sec );
                                    return new Time( cal.get( Calendar.HOUR_OF_DAY ), cal.get( Calendar.MINUTE ), cal
                                        .get( Calendar.SECOND ) );
                                }
                                if( y instanceof Time )
                                {
                                    throw FormulaException.create( "RightValueReq", context, "add", "time",
                                        "number or date" );
                                }
                                // Time plus an SQL date: the hour, minute and second of x are
                                // added to the date y, giving a Timestamp; two Times were already
                                // rejected above.
                                if( y instanceof java.sql.Date )
                                {
                                    Calendar cal = FormatCache.getCalendar();
                                    cal.setTime( ( Date )x );
                                    // get the time of x
                                    int h = cal.get( Calendar.HOUR_OF_DAY );
                                    int min = cal.get( Calendar.MINUTE );
                                    int sec = cal.get( Calendar.SECOND );
                                    // apply to the date of y
                                    cal.setTime( ( Date )y );
                                    cal.add( Calendar.HOUR, h );
                                    cal.add( Calendar.MINUTE, min );
                                    cal.add( Calendar.SECOND, sec );
                                    return new Timestamp( cal.getTimeInMillis() );
                                }
                            }
                            else if( x instanceof Date )
                            {
                                if( y instanceof Number )
                                {
                                    return lastResult = FormulaFunctions.dateAdd( "d",
                                        new Integer( ( ( Number )y ).intValue() ), x );
                                }
                                // Date plus Time: the clock fields of y are added to x, so a date
                                // at midnight plus 13:30:00 gives a Timestamp at 13:30 on that
                                // day.
                                if( y instanceof Time )
                                {
                                    Calendar cal = FormatCache.getCalendar();
                                    cal.setTime( ( Date )y );
                                    // get the time of y
                                    int h = cal.get( Calendar.HOUR_OF_DAY );
                                    int min = cal.get( Calendar.MINUTE );
                                    int sec = cal.get( Calendar.SECOND );
                                    // apply to the date of x
                                    cal.setTime( ( Date )x );
                                    cal.add( Calendar.HOUR, h );
                                    cal.add( Calendar.MINUTE, min );
                                    cal.add( Calendar.SECOND, sec );
                                    return new Timestamp( cal.getTimeInMillis() );
                                }
                                if( y instanceof Date )
                                {
                                    throw FormulaException.create( "RightValueReq", context, "add", "date",
                                        "number or time" );
                                }
                            }
                            else if( x instanceof java.sql.Date && y instanceof Number )
                            {
                                Integer n = new Integer( ( ( Number )y ).intValue() );
                                return lastResult = new java.sql.Date( FormulaFunctions.dateAdd( "d", n, x )
                                    .getTime() );
                            }
                            // Every other non-String, non-array pair reaches this numeric sum.
                            return lastResult = new Double( ( ( Number )x ).doubleValue() + ( ( Number )y ).doubleValue() );
                        }
                        // At least one side is a String here, so text wins over numbers: 1 + "2"
                        // gives "12".
                        String sx = String.valueOf( x );
                        String sy = String.valueOf( y );
                        return lastResult = sx + sy;
                    }
                    // An array with a scalar: the scalar is wrapped in a one-element array so the
                    // join keeps operand order, e.g. [1, 2] + 3 gives [1, 2, 3] and 0 + [1] gives
                    // [0, 1]; two arrays are joined as they are.
                    if( !( y instanceof Object[] ) ) // second argument not an array
                    {
                        y = new Object[] { y }; // place it within one
                    }
                    else if( !( x instanceof Object[] ) ) // first argument not an array
                    {
                        x = new Object[] { x }; // place it within one
                    }
                    int lengthX = ( ( Object[] )x ).length;
                    int lengthY = ( ( Object[] )y ).length;
                    Object[] result = new Object[lengthX + lengthY];
                    System.arraycopy( x, 0, result, 0, lengthX );
                    System.arraycopy( y, 0, result, lengthX, lengthY );

                    lastResult = result;
                    return result;
                }
                // One side null, for example a String plus null (which gets no 0.0 default), gives
                // null.
                lastResult = null;
                return null;
            case 190:
            {
                if( y == null || x == null )
                    return null;
                // process the value x and y as rounded values
                double a = Math.rint( ( ( Number )x ).doubleValue() );
                double b = Math.rint( ( ( Number )y ).doubleValue() );

                if( b == 0 )
                {
                    throw FormulaException.create( "DivZero", context, "modulo" );
                }
                // A currency dividend gives a currency result cut to an int; other numeric pairs
                // give a Double.
                if( x instanceof FormulaCurrency && y instanceof Number )
                    return lastResult = new FormulaCurrency( ( int )( a % b ) );
                else if( x instanceof Number && y instanceof Number )
                    return lastResult = new Double( a % b );
                throw FormulaException.create( "TypeAccepted", context, "modulo",
                    "number or currency" );
            }
            case 200:
            {
                // integer division, the dividend is rounded first
                if( y == null || x == null )
                    return null;
                // pdenom stays 1 for a non-numeric divisor, but such a divisor always ends in the
                // TypeAccepted exception below.
                double pdenom = 1;
                if( y instanceof Number )
                {
                    pdenom = ( ( Number )y ).doubleValue();
                    if( pdenom == 0 )
                    {
                        throw FormulaException.create( "DivZero", context, "divide integer" );
                    }
                }
                if( x instanceof FormulaCurrency )
                {
                    // 22,00/5,50 = 4
                    if( y instanceof FormulaCurrency )
                    {
                        double a = Math.rint( ( ( Number )x ).doubleValue() );
                        return lastResult = new Double( ( int )( a / pdenom ) );
                    }
                    // 22,00/5,50 = 4,00
                    else if( y instanceof Number )
                    {
                        double a = Math.rint( ( ( Number )x ).doubleValue() );
                        return lastResult = new FormulaCurrency( ( int )( a / pdenom ) );
                    }
                }
                else if( x instanceof Number )
                {
                    if( y instanceof FormulaCurrency )
                    {
                        throw FormulaException.create( "RightValueReq", context, "divide integer",
                            "number", "number or currency" );
                    }
                    // 22/5.5 = 4
                    else if( y instanceof Number )
                    {
                        double a = Math.rint( ( ( Number )x ).doubleValue() );
                        return lastResult = new Double( ( int )( a / pdenom ) );
                    }
                }
                throw FormulaException.create( "TypeAccepted", context, "divide integer",
                    "number or currency" );
            }
            case 210:
                if( y == null || x == null )
                    return null;
                // A zero divisor raises DivZero. Currency divided by currency gives a plain Double
                // ratio, while currency divided by a number stays currency.
                if( ( ( Number )y ).doubleValue() == 0 )
                {
                    throw FormulaException.create( "DivZero", context, "divide" );
                }
                // - Division currency type
                if( x instanceof FormulaCurrency )
                {
                    // 20.0/5 = 4
                    if( y instanceof FormulaCurrency )
                    {
                        return lastResult = new Double( ( ( Number )x ).doubleValue() / ( ( Number )y ).doubleValue() );
                    }
                    else if( y instanceof Number )
                    {
                        return lastResult = new FormulaCurrency( ( ( Number )x ).doubleValue()
                            / ( ( Number )y ).doubleValue() );
                    }
                }
                // - Division number / ... type.
                else if( x instanceof Number )
                {
                    if( y instanceof FormulaCurrency )
                    {
                        throw FormulaException.create( "RightValueReq", context, "divide", "number",
                            "number or currency" );
                    }
                    else if( y instanceof Number )
                    {
                        return lastResult = new Double( ( ( Number )x ).doubleValue()
                            / ( ( Number )y ).doubleValue() );
                    }
                }
                throw FormulaException.create( "TypeAccepted", context, "divide",
                    "number or currency" );
            case 211:
                // Two currencies cannot be multiplied; one currency on either side makes the
                // product currency, e.g. 3 times currency 2.50 gives currency 7.50.
                if( x != null && y != null )
                {
                    if( x instanceof FormulaCurrency && y instanceof FormulaCurrency )
                        throw FormulaException.create( "CurrencyMultiply", context );
                    else if( x instanceof FormulaCurrency || y instanceof FormulaCurrency )
                    {
                        return lastResult = new FormulaCurrency( ( ( Number )x ).doubleValue()
                            * ( ( Number )y ).doubleValue() );
                    }
                    else
                    {
                        return lastResult = new Double( ( ( Number )x ).doubleValue()
                            * ( ( Number )y ).doubleValue() );
                    }
                }
                return null;
            case 212:
            {
                if( y == null || x == null )
                    return null;
                if( !( x instanceof Number ) || !( y instanceof Number ) )
                    throw FormulaException.create( "TypeAccepted", context, "percentage",
                        "number or currency" );
                // x as a percentage of y, rounded half-even to two decimals: 1 and 3 give 33.33,
                // and 2 and 8 give the BigDecimal 25.00.
                double a = ( ( Number )x ).doubleValue();
                double b = ( ( Number )y ).doubleValue();
                if( b == 0 )
                    throw FormulaException.create( "DivZero", context, "percentage" );
                BigDecimal bd = new BigDecimal( ( a / b * 100.0 ) ).setScale( 2, BigDecimal.ROUND_HALF_EVEN );
                return lastResult = bd;
            }
            case 220:
                // Unary plus returns the operand unchanged, Strings included, with no numeric
                // check; getValueType accepts only types 6, 7, 0 and 1024 for this operator.
                if( y instanceof String )
                {
                    return lastResult = y;
                }
                return lastResult = y;
            case 221:
            {
                // explicitly reject Strings here.
                if( !( y instanceof Number ) )
                {
                    throw FormulaException.create( "FunctionTypeRequired", context, "negative value",
                        "number", right );
                }
                else if( y instanceof FormulaCurrency )
                    return lastResult = new FormulaCurrency( -( ( Number )y ).doubleValue() );

                // Plain numbers are widened to Double before negation, so -(5) gives -5.0; the
                // zero branch gives 0.0 for both 0 and -0.0.
                double d = ( ( Number )y ).doubleValue();
                if( d == 0.0 )
                {
                    // do not return a negative zero
                    return lastResult = new Double( 0.0 );
                }
                else
                    return lastResult = new Double( -d );
            }
            case 230:
                // Turns any number into a FormulaCurrency, e.g. 5 gives currency 5.0; getValueType
                // accepts only types 6 and 7 for this operator.
                return lastResult = new FormulaCurrency( ( ( Number )y ).doubleValue() );
            case 240:
            {
                if( y == null || x == null )
                    return null;
                // A currency exponent is rejected and a currency base keeps the currency type;
                // otherwise Math.pow gives a Double, e.g. 2 to the power 10 gives 1024.0.
                double a = ( ( Number )x ).doubleValue();
                double b = ( ( Number )y ).doubleValue();
                if( y instanceof FormulaCurrency )
                {
                    throw FormulaException.create( "FunctionTypeRequired", context, "pow", "number", y
                        .toString() );
                }
                else if( x instanceof FormulaCurrency && y instanceof Number )
                {
                    // type currency to the power of a number is currency
                    return lastResult = new FormulaCurrency( Math.pow( a, b ) );
                }
                return lastResult = new Double( Math.pow( a, b ) );
            }
            // the range operations below fall through to the next one if the value does not fit
            case 174:
                // One-sided ranges: 174 and 175 set only a lower limit (included for 174), and 176
                // and 177 only an upper limit (included for 176), matching toSql's >=, >, <= and
                // <. Numbers as well as Dates are tagged "d". A y that is none of Date, Number or
                // String falls through each case into 171.
                if( y instanceof Date || y instanceof Number )
                {
                    return lastResult = new ComparisonValue( y, null, "d", true, false, context );
                }
                else if( y instanceof String )
                {
                    return lastResult = new ComparisonValue( y, null, true, false, context );
                }
            case 175:
                if( y instanceof Date || y instanceof Number )
                {
                    return lastResult = new ComparisonValue( y, null, "d", false, false, context );
                }
                else if( y instanceof String )
                {
                    return lastResult = new ComparisonValue( y, null, false, false, context );
                }
            case 176:
                if( y instanceof Date || y instanceof Number )
                {
                    return lastResult = new ComparisonValue( null, y, "d", false, true, context );
                }
                else if( y instanceof String )
                {
                    return lastResult = new ComparisonValue( null, y, false, true, context );
                }
            case 177:
                if( y instanceof Date || y instanceof Number )
                {
                    return lastResult = new ComparisonValue( null, y, "d", false, false, context );
                }
                else if( y instanceof String )
                {
                    return lastResult = new ComparisonValue( null, y, false, false, context );
                }
            case 171:
                // does the type of min and max match
                if( x instanceof Number && y instanceof Number )
                {
                    return lastResult = new ComparisonValue( new Double( ( ( Number )x ).doubleValue() ), new Double(
                        ( ( Number )y ).doubleValue() ), true, false, context );
                }
                else if( x instanceof Time && y instanceof Time )
                {
                    return lastResult = new ComparisonValue( x, y, "s", true, false, context );
                }
                else if( x instanceof Date && y instanceof Date )
                {
                    return lastResult = new ComparisonValue( x, y, "d", true, false, context );
                }
                else
                {
                    return lastResult = new ComparisonValue( x, y, true, false, context );
                }
            default:
                // An operator code without a case evaluates to null.
                return null;
        }
    }

    /**
     * Membership test for operator 135: an array is searched element by element, a FormulaRange is
     * checked for containment, a String gives true when instr on arg and x returns a non-zero
     * position, and any other right operand gives false.
     */
    static Object matchesOperand( Object x, Object arg, FormulaFunctions ff )
    {
        if( arg instanceof Object[] )
            return matchesAny( x, ( Object[] )arg, ff );
        if( arg instanceof FormulaRange )
            return isWithinRange( x, ( FormulaRange )arg );
        if( arg instanceof String )
            return ( ( ( Integer )FormulaFunctions.instr( arg, x ) ).intValue() != 0 ) ? Boolean.TRUE : Boolean.FALSE;
        return Boolean.FALSE;
    }

    /**
     * Returns true if <code>x</code> is in <code>y</code>.
     *
     * @param x An object for comparison.
     * @param y Set of objects to compare <code>x</code>.
     * @param ff Instance of {@link FormulaFunctions} used for comparing objects.
     * @return <code>true</code> if <code>x</code> is in <code>y</code>.
     */
    private static Object matchesAny( Object x, Object[] y, FormulaFunctions ff )
    {
        // Stops at the first match. Range elements use isWithinRange and others
        // compareFormulaValues, so an array holding 1 and a range from 5 to 10 matches 7.
        for( int i = 0; i < y.length; i++ )
        {
            if( y[i] instanceof FormulaRange )
            {
                Object o = isWithinRange( x, ( FormulaRange )y[i] );
                if( o.equals( Boolean.TRUE ) )
                {
                    return o;
                }
            }
            else if( ff.compareFormulaValues( x, y[i] ) == 0 )
            {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Returns true if <code>item</code> is within the range.
     *
     * @param item An value for comparison.
     * @param range The range.
     * @return <code>true</code> if <code>item</code> is within the range, respecting the included limits.
     */
    private static Object isWithinRange( Object item, final FormulaRange range )
    {
        // Checks the range as dates, then numbers, then strings. A null lower limit enters the
        // date block first, and with both limits null that block returns true for any item.
        Object to = range.getTo();
        if( range.getFrom() instanceof Date || range.getFrom() == null )
        {
            Object from = range.getFrom();
            if( to instanceof Date || to == null )
            {
                boolean startOK = true;
                boolean endOK = true;
                if( from == null )
                {
                    startOK = true;
                }
                else if( range.isLowLimitIncluded() )
                {
                    // An included lower limit compares raw milliseconds, so an item exactly at the
                    // limit passes.
                    startOK = ( ( Date )from ).getTime() <= ( ( Date )item ).getTime();
                }
                else if( from.getClass() == Date.class || from.getClass() == java.sql.Date.class )
                {
                    // an excluded date starts with the next day
                    startOK = ( ( ( ( Date )from ).getTime() + 86400000L )
                        <= ( ( Date )item ).getTime() ? true : false );
                }
                else
                {
                    // Other Date subclasses, such as Timestamp or Time, with an excluded lower
                    // limit compare strictly, without the one-day shift used for plain dates.
                    startOK = ( ( Date )from ).getTime() < ( ( Date )item ).getTime();
                }
                if( to == null )
                {
                    endOK = true;
                }
                else if( range.isHighLimitIncluded() )
                {
                    // an included date covers the whole day
                    if( to.getClass() == Date.class || to.getClass() == java.sql.Date.class )
                    {
                        // A plain date upper limit lets the item fall anywhere before the start of
                        // the next day (to + 86400000 ms), so an item at 18:00 on the limit day is
                        // in range.
                        endOK = ( ( ( ( Date )to ).getTime() + 86400000L ) > ( ( Date )item )
                            .getTime() ? true : false );
                    }
                    else
                    {
                        // A Timestamp or other Date subclass as upper limit is compared to the
                        // millisecond.
                        endOK = ( ( ( Date )to ).getTime() >= ( ( Date )item ).getTime() );
                    }
                }
                else
                {
                    endOK = ( ( Date )to ).getTime() > ( ( Date )item ).getTime();
                }
                return startOK && endOK ? Boolean.TRUE : Boolean.FALSE;
            }
            // A Date lower limit with a non-Date upper limit cannot match. A null lower limit
            // continues to the number and string checks instead.
            if( range.getFrom() != null )
            {
                return Boolean.FALSE;
            }
        }
        // Numbers are compared as doubles, so the Integer 5 lies in a range from 5.0 included to
        // 10 excluded.
        if( ( range.getFrom() instanceof Number || range.getFrom() == null ) && item instanceof Number )
        {
            if( ( to instanceof Number ) || ( to == null ) )
            {
                boolean startOK = true;
                boolean endOK = true;
                if( range.getFrom() == null )
                {
                    startOK = true;
                }
                else if( range.isLowLimitIncluded() )
                {
                    startOK = ( ( ( Number )item ).doubleValue() >= ( ( Number )range.getFrom() ).doubleValue() );
                }
                else
                {
                    startOK = ( ( ( Number )item ).doubleValue() > ( ( Number )range.getFrom() ).doubleValue() );
                }
                if( to == null )
                {
                    endOK = true;
                }
                else if( range.isHighLimitIncluded() )
                {
                    endOK = ( ( ( Number )item ).doubleValue() <= ( ( Number )to ).doubleValue() );
                }
                else
                {
                    endOK = ( ( ( Number )item ).doubleValue() < ( ( Number )to ).doubleValue() );
                }
                return startOK && endOK ? Boolean.TRUE : Boolean.FALSE;
            }
            // A numeric item with a non-numeric upper limit gives false.
            return Boolean.FALSE;
        }
        if( ( range.getFrom() instanceof String || range.getFrom() == null ) && item instanceof String )
        {
            if( ( to instanceof String ) || ( to == null ) )
            {
                // Strings are ordered by a Collator for the default locale at TERTIARY strength,
                // not by char codes; a new Collator is fetched on every call.
                Collator collator = Collator.getInstance();
                collator.setStrength( Collator.TERTIARY );
                boolean startOK = false;
                boolean endOK = false;
                if( range.getFrom() == null )
                    startOK = true;
                else
                {
                    int comparingResult = collator.compare( ( String )item, ( String )range.getFrom() );
                    if( range.isLowLimitIncluded() )
                        startOK = comparingResult >= 0 ? true : false;
                    else
                        startOK = comparingResult > 0 ? true : false;
                }

                if( to == null )
                    endOK = true;
                else
                {
                    int comparingResult = collator.compare( ( String )item, ( String )to );
                    if( range.isHighLimitIncluded() )
                        endOK = comparingResult <= 0 ? true : false;
                    else
                        endOK = comparingResult < 0 ? true : false;
                }
                return startOK && endOK ? Boolean.TRUE : Boolean.FALSE;
            }
        }
        // Mismatched families, such as a String item against a numeric range, give false.
        return Boolean.FALSE;
    }

    /**
     * Applies the subscript operation to two operands.
     *
     * @param index the index value, a number or a range
     * @param value the string or array value
     * @param evalContext the current evaluation context
     * @return the selected part of the value
     * @throws FormulaException if the operation cannot be evaluated
     */
    private Object subscript( Object index, Object value, EvalContext evalContext ) throws FormulaException
    {
        // A null on either side gives null. Strings use 1-based positions where negative ones
        // count from the end; arrays accept only positive 1-based positions.
        if( index == null || value == null )
        {
            return null;
        }
        if( value instanceof String )
        {
            String str = ( String )value;
            int len = str.length();
            if( index instanceof FormulaRange )
            {
                FormulaRange range = ( FormulaRange )index;
                // A missing range start becomes 0 and a missing end becomes the string length.
                int from = range.getFrom() == null ? 0 : ( ( Number )range.getFrom() ).intValue();
                int to = range.getTo() == null ? len : ( ( Number )range.getTo() ).intValue();
                if( from < 0 && to < 0 )
                {
                    // both indices are negative, this means that they count from the end (back)
                    // if also start > end then we swap 'start' and 'end'.
                    if( from > to )
                    {
                        int h = from;
                        from = to;
                        to = h;
                    }
                }
                // An inverted range, a zero bound or any bound past the length gives ""; a mixed
                // pair such as 2 to -1 counts as inverted.
                if( ( from > to ) || from == 0 || to == 0 || Math.abs( from ) > len || Math.abs( to ) > len )
                {
                    return "";
                }
                // Positive bounds are inclusive and 1-based, so "abcdef" with 2 to 4 gives
                // mid(value, 2, 3) = "bcd"; negative bounds become Java indices len + from, so -3
                // to -1 gives "def".
                if( from > 0 )
                {
                    return FunctionCall.mid( value, new Integer( from ), new Integer( to - from + 1 ), context );
                }
                else
                {
                    // '-1' means the last character in the string
                    return str.substring( len + from, len + to + 1 );
                }
            }
            else if( index instanceof Number )
            {
                int idx = ( ( Number )index ).intValue();
                // A single index of 0 or past the length gives ""; on "abc", 2 gives "b" and -1
                // gives "c".
                if( ( idx == 0 ) || ( Math.abs( idx ) > len ) )
                {
                    return "";
                }
                if( idx > 0 )
                {
                    return FunctionCall.mid( value, new Integer( idx ), new Integer( 1 ), context );
                }
                else
                {
                    // '-1' means the last character in the string
                    return str.substring( len + idx, len + idx + 1 );
                }
            }
        }
        if( value instanceof Object[] )
        {
            Object[] array = ( Object[] )value;
            if( index instanceof Number )
            {
                // Array positions are 1-based; 0, negative positions and positions past the end
                // give null rather than an error.
                int position = ( ( Number )index ).intValue();
                // arrays are indexed starting with one
                if( position >= 1 && position <= array.length )
                {
                    return array[position - 1];
                }
                else
                {
                    return null;
                }
            }
            else if( index instanceof FormulaRange )
            {
                FormulaRange range = ( FormulaRange )index;
                // A slice needs 1 <= from <= to <= length, otherwise null; a missing end runs to
                // the last element. Example: [a, b, c, d] with 2 to 3 gives a new array [b, c].
                int from = range.getFrom() == null ? 0 : ( ( Number )range.getFrom() ).intValue();
                // out of range start index
                if( from < 1 || from > array.length )
                {
                    return null;
                }

                int to = range.getTo() == null ? array.length : ( ( Number )range.getTo() ).intValue();
                if( to < 1 || to > array.length )
                {
                    return null;
                }
                if( from > to )
                {
                    return null;
                }
                List<Object> result = new ArrayList<Object>( to - from + 1 );
                for( int i = from - 1; i < to; i++ )
                {
                    result.add( array[i] );
                }
                return result.toArray();
            }
        }
        // Any other pairing, such as a number being indexed, gives null.
        return null;
    }

    /**
     * Computes the result type code from the operand type codes and throws a type-mismatch or
     * FormulaException for pairs that are not supported. The operand types are fetched once and
     * cached, so later calls, including those from eval, do not ask the operand nodes again.
     */
    @Override
    public int getValueType( EvalContext evalContext ) throws ReportException
    {
        // a stays -1 for unary operators and that -1 is cached, which makes the cache check at the
        // top succeed on the next call.
        int a = -1;
        int b;
        if( leftType != Integer.MIN_VALUE && rightType != Integer.MIN_VALUE )
        {
            a = leftType;
            b = rightType;
        }
        else
        {
            // unary operations need only the right operand
            if( operator != 124 && operator != 220 && operator != 221 && operator != 174 && operator != 175
                && operator != 176 && operator != 177 && operator != 230 )
            {
                // Binary operators need both sides; a missing left side is reported before the
                // right side is typed.
                if( left == null )
                {
                    throw FormulaException.create( "MissingOperandLR", context, "left" );
                }
                a = left.getValueType( evalContext );
                if( right == null )
                {
                    throw FormulaException.create( "MissingOperandLR", context, "right" );
                }
                b = right.getValueType( evalContext );
            }
            else
            {
                if( right == null )
                {
                    throw FormulaException.create( "MissingOperand", context );
                }
                b = right.getValueType( evalContext );
            }
            // The cache is written only after both types are known; an exception thrown above
            // leaves it unset, so the lookup is repeated next time.
            leftType = a;
            rightType = b;
        }
        switch( operator )
        {
            // 109 and 112 with two type-6 operands give 6, the case eval handles bitwise; any
            // other pair breaks out to the boolean check after the switch.
            case 109:
            case 112:
                if( a == 6 && b == 6 )
                    return 6;
                break;
            // 114, 115 and 116 get only the boolean check after the switch.
            case 114:
            case 115:
            case 116:
                break;
            // NOT needs an operand typed 8, 0 or 1024 and always gives 8, the type every boolean
            // branch returns.
            case 124:
                if( b != 8 && b != 0 && b != 1024 )
                    throw evalContext.getFormulaFunctions().newTypeMismatchException( 1, new int[] { 8 }, b,
                        FormulaFunctions.nodeLocation( right, context ), this, false );
                return 8;
            // LIKE needs type 11 on the left and 11 or 267 on the right; 267 is 11 plus the 256
            // offset that isArrayType and the b - 256 steps treat as arrays.
            case 132:
                if( a != 11 )
                    throw evalContext.getFormulaFunctions().newTypeMismatchException( 1, new int[] { 11 }, a,
                        FormulaFunctions.nodeLocation( left, context ), this, false );
                if( b != 11 && b != 267 )
                    throw evalContext.getFormulaFunctions().newTypeMismatchException( 2, new int[] { 11, 267 }, b,
                        FormulaFunctions.nodeLocation( right, context ), this, false );
                return 8;
            case 133:
                if( a != 11 )
                    throw evalContext.getFormulaFunctions().newTypeMismatchException( 1, new int[] { 11 }, a,
                        FormulaFunctions.nodeLocation( left, context ), this, false );
                if( b != 11 && b != 267 )
                    throw evalContext.getFormulaFunctions().newTypeMismatchException( 2, new int[] { 11 }, b,
                        FormulaFunctions.nodeLocation( right, context ), this, false );
                return 8;
            case 134:
                // The index must be 6 or 134 (128 + 6, the code the range operators below give for
                // type-6 limits), and the indexed value an array or 11. Indexing 11 gives 11, a
                // range index gives the array type itself, and a number strips the array offset,
                // e.g. 262 gives 6.
                if( a != 134 && a != 6 )
                    throw evalContext.getFormulaFunctions().newTypeMismatchException( 1, new int[] { 6, 134 }, a,
                        FormulaFunctions.nodeLocation( left, context ), this, false );
                if( !EvalContext.isArrayType( b ) && b != 11 )
                    throw evalContext.getFormulaFunctions().newTypeMismatchException( 2, new int[] { 256, 11 }, b,
                        FormulaFunctions.nodeLocation( right, context ), this, false );
                if( b == 11 )
                    return 11;
                if( a == 134 )
                    return b;
                return b - 256;
            case 135:
            {
                // The left side of 135 needs a concrete type; the right side must be 11, an array,
                // a range or an array of ranges.
                if( a == -1 || a == 0 || a == 1024 )
                    throw FormulaException.create( "FunctionTypeRequired", context, "in", "value" );
                if( b != 11 && !EvalContext.isArrayType( b ) && !EvalContext.isRangeType( b )
                    && !EvalContext.isRangeArrayType( b ) )
                    throw evalContext.getFormulaFunctions().newTypeMismatchException( 2,
                        new int[] { 256, 128, 384, 11 }, b, FormulaFunctions.nodeLocation( right, context ), this,
                        false );
                // The offset lets a type-15 value be tested against type-9 or type-10 collections
                // and a type-9 value against type-15 ones: a = 15 with b = 265 gives offset 6, and
                // 265 - 256 + 6 = 15 passes.
                int offset = 0;
                if( a == 15 )
                {
                    if( b == 9 || b - 128 == 9 || b - 256 == 9 )
                        offset = 6;
                    else if( b == 10 || b - 128 == 10 || b - 256 == 10 )
                        offset = 5;
                }
                if( a == 9 && ( b == 15 || b == 271 || b == 143 ) )
                    offset = -6;
                // A type-6 value may be tested against an array of type 7, since 263 - 256 = 7.
                if( a == 6 && b - 256 + offset == 7 )
                    return 8;
                if( a != b - 256 + offset && a != b - 128 + offset && a != b - 384 + offset && b != 11 )
                {
                    // The offsets 384, 256 and 128 are removed so the message names the element
                    // type; for example b = 262 is reported as type 6.
                    if( b >= 384 )
                        b -= 384;
                    if( b >= 256 )
                        b -= 256;
                    if( b >= 128 )
                        b -= 128;
                    throw FormulaException.create( "TypeMissmatch", context, EvalContext.getTypeName( a ),
                        EvalContext.getTypeName( b ) );
                }
                return 8;
            }
            case 141:
            case 142:
            case 143:
            case 144:
            case 145:
            case 146:
                // Comparisons need both sides typed; 1024 on either side makes the result 1024.
                if( a == -1 || a == 0 )
                    throw FormulaException.create( "ValueMissing", context, "left" );
                if( b == -1 || b == 0 )
                    throw FormulaException.create( "ValueMissing", context, "right" );
                if( b == 1024 || a == 1024 )
                    return 1024;
                // Equality and inequality accept types equal modulo 128, so a value against a
                // range of its own type passes (6 with 134); ordering comparisons need identical
                // types. The pairs 6/7, 9/10, 9/15 and 10/15 are accepted in either order.
                if( b % 128 == a % 128 && ( operator == 141 || operator == 142 || b == a )
                    || isPair( a, b, 6, 7 ) || isPair( a, b, 9, 10 ) || isPair( a, b, 9, 15 )
                    || isPair( a, b, 10, 15 ) )
                {
                    return 8;
                }
                throw evalContext.getFormulaFunctions().newTypeMismatchException( 2, new int[] { a }, b,
                    FormulaFunctions.nodeLocation( right, context ), this, false );
            case 150:
                // Concatenation is typed 11 whatever the operand types.
                return 11;
            case 170:
            case 171:
            case 172:
            case 173:
                // Two-limit ranges take the left limit's type plus the 128 range offset, e.g. two
                // type-6 limits give 134; the right type only has to be concrete.
                if( a == 0 || a == -1 || a == 1024 )
                    throw FormulaException.create( "ValueRequired", context );
                if( b == 0 || b == -1 || b == 1024 )
                    throw FormulaException.create( "ValueRequired", context );
                return 128 + a;
            case 174:
            case 175:
            case 176:
            case 177:
                // One-sided ranges have only the right operand, so its type plus 128 is the
                // result.
                if( b == 0 || b == -1 || b == 1024 )
                    throw FormulaException.create( "ValueRequired", context );
                return 128 + b;
            case 181:
                // Subtraction: 9 minus 9 or 15, 10 minus 10, and 15 minus 15 or 9 give 6, matching
                // eval's day or second counts; subtracting a 6 keeps the left type, and 0 or 1024
                // on the right act as neutral.
                switch( a )
                {
                    case 0:
                    case 1024:
                        // An untyped left side gives 1024 or 0 when the right side has that code,
                        // and otherwise its own code.
                        if( b == 1024 )
                            return 1024;
                        if( b == 0 )
                            return 0;
                        return a;
                    case 6:
                        if( b == 6 )
                            return 6;
                        if( b == 7 )
                            return 7;
                        if( b == 0 )
                            return 6;
                        if( b == 1024 )
                            return 6;
                        throw evalContext.getFormulaFunctions().newTypeMismatchException( 2, new int[] { 6, 7 }, b,
                            FormulaFunctions.nodeLocation( right, context ), this, false );
                    case 7:
                        if( b == 6 || b == 7 )
                            return 7;
                        if( b == 0 )
                            return 7;
                        if( b == 1024 )
                            return 7;
                        throw evalContext.getFormulaFunctions().newTypeMismatchException( 2, new int[] { 6, 7 }, b,
                            FormulaFunctions.nodeLocation( right, context ), this, false );
                    case 9:
                        if( b == 9 || b == 15 )
                            return 6;
                        if( b == 6 )
                            return 9;
                        if( b == 0 )
                            return 9;
                        if( b == 1024 )
                            return 9;
                        throw evalContext.getFormulaFunctions().newTypeMismatchException( 2, new int[] { 6, 9 }, b,
                            FormulaFunctions.nodeLocation( right, context ), this, false );
                    case 10:
                        if( b == 10 )
                            return 6;
                        if( b == 6 )
                            return 10;
                        if( b == 0 )
                            return 10;
                        if( b == 1024 )
                            return 10;
                        throw evalContext.getFormulaFunctions().newTypeMismatchException( 2, new int[] { 6, 10 }, b,
                            FormulaFunctions.nodeLocation( right, context ), this, false );
                    case 15:
                        if( b == 15 || b == 9 )
                            return 6;
                        if( b == 6 )
                            return 15;
                        if( b == 0 )
                            return 15;
                        if( b == 1024 )
                            return 15;
                        throw evalContext.getFormulaFunctions().newTypeMismatchException( 2, new int[] { 6, 15 }, b,
                            FormulaFunctions.nodeLocation( right, context ), this, false );
                    default:
                        throw evalContext.getFormulaFunctions().newTypeMismatchException( 1,
                            new int[] { 6, 7, 9, 10, 15 }, a, FormulaFunctions.nodeLocation( left, context ), this,
                            false );
                }
            case 182:
            {
                // Scalar addition mirrors eval: a 7 on either side of a number gives 7, a 6 added
                // to 9, 10 or 15 keeps that type, and 9 or 10 with 10, 9 or 15 gives 15, as date
                // plus time gives a Timestamp in eval.
                if( !EvalContext.isArrayType( a ) && !EvalContext.isArrayType( b ) )
                {
                    switch( a )
                    {
                        // An untyped left side takes the right type unchanged.
                        case 0:
                        case 1024:
                            return b;
                        case 6:
                            if( b == 6 )
                                return 6;
                            if( b == 7 )
                                return 7;
                            if( b == 10 )
                                return 10;
                            if( b == 9 )
                                return 9;
                            if( b == 15 )
                                return 15;
                            if( b == 0 )
                                return 6;
                            if( b == 1024 )
                                return 6;
                            throw evalContext.getFormulaFunctions().newTypeMismatchException( 2,
                                new int[] { 6, 7, 9, 10, 15 }, b, FormulaFunctions.nodeLocation( right, context ),
                                this, false );
                        case 7:
                            if( b == 6 || b == 7 )
                                return 7;
                            if( b == 0 )
                                return 7;
                            if( b == 1024 )
                                return 7;
                            throw evalContext.getFormulaFunctions().newTypeMismatchException( 2, new int[] { 6, 7 },
                                b, FormulaFunctions.nodeLocation( right, context ), this, false );
                        case 9:
                            if( b == 9 || b == 6 )
                                return 9;
                            if( b == 15 || b == 10 )
                                return 15;
                            if( b == 0 )
                                return 9;
                            if( b == 1024 )
                                return 9;
                            throw evalContext.getFormulaFunctions().newTypeMismatchException( 2,
                                new int[] { 6, 9, 10, 15 }, b, FormulaFunctions.nodeLocation( right, context ), this,
                                false );
                        case 10:
                            if( b == 10 || b == 6 )
                                return 10;
                            if( b == 15 || b == 9 )
                                return 15;
                            if( b == 11 )
                                return 11;
                            throw evalContext.getFormulaFunctions().newTypeMismatchException( 2,
                                new int[] { 6, 11, 9, 10, 15 }, b, FormulaFunctions.nodeLocation( right, context ),
                                this, false );
                        // Text joins only with text or untyped operands; 10 and 15 on the left
                        // also accept 11.
                        case 11:
                            if( b == 11 )
                                return 11;
                            if( b == 0 )
                                return 11;
                            if( b == 1024 )
                                return 11;
                            throw evalContext.getFormulaFunctions().newTypeMismatchException( 2, new int[] { 11 }, b,
                                FormulaFunctions.nodeLocation( right, context ), this, false );
                        case 15:
                            if( b == 15 || b == 10 || b == 9 || b == 6 )
                                return 15;
                            if( b == 11 )
                                return 11;
                            throw evalContext.getFormulaFunctions().newTypeMismatchException( 2,
                                new int[] { 11, 9, 10, 15 }, b, FormulaFunctions.nodeLocation( right, context ), this,
                                false );
                        default:
                            throw evalContext.getFormulaFunctions().newTypeMismatchException( 2,
                                new int[] { 6, 7, 11, 9, 10, 15 }, a, FormulaFunctions.nodeLocation( right, context ),
                                this, false );
                    }
                }
                // the array type is moved to a
                if( EvalContext.isArrayType( b ) )
                {
                    // With an array on either side, the array type is moved into a so the scalar b
                    // can be checked against its element type a - 256; an array 262 plus 6 returns
                    // 262, and two arrays of the same type pass through b == a.
                    int swap = b;
                    b = a;
                    a = swap;
                }
                int offset = 0;
                // A type-15 scalar may join arrays of type 9 or 10 through the offset, as 265 -
                // 256 + 6 = 15.
                if( b == 15 )
                {
                    if( a - 256 == 9 )
                        offset = 6;
                    else if( a - 256 == 10 )
                        offset = 5;
                }
                // A 6 added to a 263 array (element type 7) is accepted and keeps the array type.
                if( b == 6 && a - 256 + offset == 7 )
                    return a;
                if( b != a - 256 + offset && b != a )
                {
                    if( a >= 384 )
                        a -= 384;
                    if( a >= 256 )
                        a -= 256;
                    if( a >= 128 )
                        a -= 128;
                    throw FormulaException.create( "TypeMissmatch", context, EvalContext.getTypeName( a ),
                        EvalContext.getTypeName( b ) );
                }
                return a;
            }
            case 190:
            case 240:
                // Modulo and power: 6 with 6 gives 6 and 7 with 6 gives 7; every other pair goes
                // through numericResultType.
                if( b == 6 )
                {
                    if( a == 6 )
                        return 6;
                    if( a == 7 )
                        return 7;
                }
                return numericResultType( evalContext, a, b );
            case 200:
            case 210:
                // Division and integer division: 7 divided by 6 or 7 gives 7, 6 divided by 7 is
                // rejected, and 6 by 6 gives 6.
                if( a == 7 && ( b == 7 || b == 6 ) )
                    return 7;
                if( a == 6 )
                {
                    if( b == 7 )
                        throw FormulaException.create( "RightValueReq", context, "divide", "number", "number" );
                    if( b == 6 )
                        return 6;
                }
                return numericResultType( evalContext, a, b );
            case 211:
                // Multiplication: 7 times 7 is rejected, one 7 with a 6 gives 7, and a 6 with a
                // non-7 gives 6.
                if( a == 7 && b == 7 )
                    throw FormulaException.create( "CurrencyMultiply", context );
                if( a != 7 && b != 7 )
                {
                    if( a == 6 || b == 6 )
                        return 6;
                }
                else if( a == 6 || b == 6 )
                {
                    return 7;
                }
                return numericResultType( evalContext, a, b );
            case 212:
                // Percentage of a 6 or 7 by a 6 gives 6.
                if( b == 6 && ( a == 6 || a == 7 ) )
                    return 6;
                return numericResultType( evalContext, a, b );
            case 220:
            case 221:
                // Unary plus and minus pass 0 and 1024 through and otherwise need 6 or 7, keeping
                // that type.
                if( b == 0 )
                    return 0;
                if( b == 1024 )
                    return 1024;
                if( b != 6 && b != 7 )
                    throw evalContext.getFormulaFunctions().newTypeMismatchException( 2, new int[] { 6, 7 }, b,
                        FormulaFunctions.nodeLocation( right, context ), this, false );
                if( b == 6 )
                    return 6;
                return 7;
            case 230:
                // Conversion to currency accepts 6 or 7 and always gives 7.
                if( b != 6 && b != 7 )
                    throw evalContext.getFormulaFunctions().newTypeMismatchException( 2, new int[] { 6, 7 }, b,
                        FormulaFunctions.nodeLocation( right, context ), this, false );
                return 7;
            default:
                // Operator codes without a case are typed -1.
                return -1;
        }
        // boolean operations
        if( a != 8 && a != 0 && a != 1024 )
            throw evalContext.getFormulaFunctions().newTypeMismatchException( 1, new int[] { 8 }, a,
                FormulaFunctions.nodeLocation( left, context ), this, false );
        // Reached only through the breaks of 109, 112, 114, 115 and 116: both sides must be 8, 0
        // or 1024, and the result is 8.
        if( b != 8 && b != 0 && b != 1024 )
            throw evalContext.getFormulaFunctions().newTypeMismatchException( 2, new int[] { 8 }, b,
                FormulaFunctions.nodeLocation( right, context ), this, false );
        return 8;
    }

    /**
     * Returns the result type of a numeric operation with the given operand types.
     */
    private int numericResultType( EvalContext evalContext, int a, int b ) throws ReportException
    {
        // Shared fallback for arithmetic typing: 0 and 1024 act as neutral (0 with 0 gives 0, 1024
        // with 1024 gives 1024, otherwise the other side's type); then both sides must be 6 or 7,
        // a type-7 exponent is rejected for 240, and the result is 6.
        if( a == 0 && b == 0 )
            return 0;
        if( a == 1024 && b == 1024 )
            return 1024;
        if( a == 0 || a == 1024 )
            return b;
        if( b == 0 || b == 1024 )
            return a;
        if( a != 6 && a != 7 )
            throw evalContext.getFormulaFunctions().newTypeMismatchException( 1, new int[] { 6, 7 }, a,
                FormulaFunctions.nodeLocation( left, context ), this, false );
        if( b != 6 && b != 7 )
            throw evalContext.getFormulaFunctions().newTypeMismatchException( 2, new int[] { 6, 7 }, b,
                FormulaFunctions.nodeLocation( right, context ), this, false );
        if( operator == 240 && b == 7 )
            throw FormulaException.create( "FunctionTypeRequired", context, "pow", "number",
                EvalContext.getTypeName( b ) );
        return 6;
    }

    /**
     * Returns true if the two types are the two given types in any order.
     */
    private boolean isPair( int a, int b, int first, int second )
    {
        // Order-free test, so isPair(9, 15, 9, 15) and isPair(15, 9, 9, 15) are both true.
        return a == first && b == second || b == first && a == second;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkContext( EvalContext evalContext, int desiredLocation ) throws ReportException
    {
    }

    /**
     * Gives the larger of the operands' evaluation times, with 0 for a missing operand. A left
     * time of 2 returns at once without asking the right side, as if no operand could report more.
     */
    @Override
    public int getEvaluateTime( EvalContext evalContext ) throws ReportException
    {
        int a = 0;
        int b = 0;
        if( left != null )
        {
            a = left.getEvaluateTime( evalContext );
        }
        if( a == 2 )
        {
            return a;
        }
        if( right != null )
        {
            b = right.getEvaluateTime( evalContext );
        }
        return a > b ? a : b;
    }

    /**
     * Returns a String representation of this Operation node.
     */
    @Override
    public String toString()
    {
        // An operator with no identifier prints as OP(code), e.g. "(a OP(999) b)"; the listed
        // unary codes print prefix style as "(op right)".
        String op = SignaturesAndMapping.getIdentifierForSymbol( operator );
        if( op != null )
        {
            // unary operations without a left operand
            switch( operator )
            {
                case 124:
                case 174:
                case 175:
                case 176:
                case 177:
                case 220:
                case 221:
                    return "(" + op + " " + right + ")";
            }

            return "(" + left + " " + op + " " + right + ")";
        }
        else
        {
            return "(" + left + " OP(" + operator + ") " + right + ")";
        }
    }

    /**
     * This map allows us to convert operator symbols back to strings. It is only used for toSql() to generate SQL.
     */
    static final IntStringMap operatorSymbols = new IntStringMap();

    /**
     * Maps operator codes to SQL text padded with spaces, so toSql's "(" + a + op + b + ")" reads
     * "(x = y)". 220 and 230 map to "" so their SQL is just the operand; 221 maps to "-" and toSql
     * puts "0" in front, giving "(0-x)".
     */
    static
    {
        operatorSymbols.put( 109, " OR " );
        operatorSymbols.put( 112, " AND " );
        operatorSymbols.put( 124, " NOT " );
        operatorSymbols.put( 132, " LIKE " );
        operatorSymbols.put( 133, " LIKE " );
        operatorSymbols.put( 135, " BETWEEN " );
        operatorSymbols.put( 141, " = " );
        operatorSymbols.put( 142, " <> " );
        operatorSymbols.put( 143, " > " );
        operatorSymbols.put( 144, " >= " );
        operatorSymbols.put( 145, " < " );
        operatorSymbols.put( 146, " <= " );
        operatorSymbols.put( 150, " + " );
        operatorSymbols.put( 170, " AND " );
        operatorSymbols.put( 181, " - " );
        operatorSymbols.put( 182, " + " );
        operatorSymbols.put( 210, " / " );
        operatorSymbols.put( 211, " * " );
        operatorSymbols.put( 220, "" );
        operatorSymbols.put( 221, "-" );
        operatorSymbols.put( 230, "" );
    }

    /**
     * Pushes the evaluation of this FormulaNode down into the SQL database. It is usually invoked recursively by
     * inner FormulaNodes.
     *
     * @param evalContext the current evaluation context
     * @param database the Database used to create database specific SQL
     * @param wrapOperands passed on to the operands
     * @param specialLike passed on to the operands of ranges
     * @return null if SQL push-down is not supported or an SQL representation of this Formula
     * @throws ReportException if the SQL cannot be produced
     */
    @Override
    public String toSql( EvalContext evalContext, Database database, boolean wrapOperands, boolean specialLike )
            throws ReportException
    {
        // With no right operand there is nothing to translate, and null is returned.
        if( right == null )
            return null;

        // a stays "" for 220 and 230, so their SQL is "(" + b + ")" with the empty symbol.
        String a = "";
        String op;
        String b;

        // Only NOT, OR and AND pass true as specialLike to their operands; every other operator
        // translates its operands with false.
        if( operator != 124 && operator != 109 && operator != 112 )
        {
            switch( operator )
            {
                case 220:
                case 230:
                    break;
                case 221:
                    a = "0";
                    break;
                default:
                    // A binary operator without a left operand cannot be translated, so null is
                    // returned.
                    if( left == null )
                        return null;
                    a = left.toSql( evalContext, database, wrapOperands, false );
                    break;
            }
            b = right.toSql( evalContext, database, wrapOperands, false );
        }
        else
        {
            if( operator != 124 )
            {
                a = left.toSql( evalContext, database, wrapOperands, true );
            }
            b = right.toSql( evalContext, database, wrapOperands, true );
        }
        // op is null for codes without a symbol; that only matters if no case below returns first.
        op = operatorSymbols.get( operator );

        switch( operator )
        {
            case 124:
                return "(NOT ( " + b + " ))";
            case 132:
                // Formula wildcards become SQL ones: each '*' becomes '%' and each '?' becomes '_'
                // unless it directly follows '{', so 'a*b?' becomes 'a%b_'.
                b = b.replace( '*', '%' );
                for( int i = 0; b.indexOf( "?", i ) != -1; i++ )
                {
                    // a "?" after '{' is not a wildcard
                    i = b.indexOf( "?", i );
                    if( ( i == 0 ) || ( b.charAt( i - 1 ) != '{' ) )
                    {
                        b = b.substring( 0, i ) + '_' + b.substring( i + 1 );
                    }
                }
                break;
            case 133:
            {
                // A constant array on the right (token type 2300, or a type with the 256 bit set)
                // becomes one LIKE per element joined by OR.
                ConstantNode cn = null;
                if( right instanceof ConstantNode )
                {
                    cn = ( ConstantNode )right;
                }
                // Both tests apply only when the right operand is a ConstantNode.
                if( cn != null && ( cn.tokenType == 2300
                    || ( cn.getValueType( evalContext ) & 0x100 ) == 256 ) )
                {
                    return buildLikeClause( a, ( Object[] )cn.value, evalContext, database );
                }
                // transform the string in LIKE pattern, that means all '*' is replaced by '%'
                String valString = b.replace( '*', '%' );
                // remove last character that is a ', this is necessary because of LIKE pattern matching
                b = valString.substring( 0, valString.length() - 1 );
                // append a % and a ' for LIKE pattern matching
                b += "%'";
                // The quoted literal gets a trailing % before its closing quote for a prefix
                // match: 'abc' becomes 'abc%' and 'ab*' becomes 'ab%%'.
                break;
            }

            case 135:
                // A prompt field holding an array is evaluated now and its values are inlined into
                // an IN clause; a value that is not an Object[] is only logged in debug mode, and
                // the constant and range forms are tried next.
                try
                {
                    if( right instanceof FieldReference
                        && ( ( FieldReference )right ).getField2() instanceof PromptField
                        && ( ( ( Field )( ( FieldReference )right ).getField2() ).getValueType() & 0x100 ) == 256 )
                    {
                        return buildInClause( a, ( Object[] )( ( FieldReference )right ).eval( evalContext ),
                            evalContext, database, wrapOperands );
                    }
                }
                catch( ClassCastException e )
                {
                    if( BaseUtils.isDebug() )
                        BaseUtils.debug(
                            ( Object )"right operand in toSQL for 'in' keyword is not an array -> classCast problem." );
                }
                // A constant array becomes an IN clause, and a constant FormulaRange becomes one
                // or two comparisons joined by AND.
                if( right instanceof ConstantNode )
                {
                    ConstantNode cn = ( ConstantNode )right;
                    if( cn.tokenType == 2300 || ( cn.getValueType( evalContext ) & 0x100 ) == 256 )
                        return buildInClause( a, ( Object[] )cn.value, evalContext, database, wrapOperands );
                    if( cn.value instanceof FormulaRange )
                    {
                        String lowBound = null;
                        FormulaRange range = ( FormulaRange )cn.value;

                        if( range.getFrom() != null )
                        {
                            int nOp = -1;
                            Object from = range.getFrom();

                            // An excluded plain date lower limit becomes >= the next day, as in
                            // isWithinRange; other excluded limits use >.
                            if( range.isLowLimitIncluded() )
                            {
                                nOp = 144;
                            }
                            else if( from.getClass() == Date.class || from.getClass() == java.sql.Date.class )
                            {
                                // an excluded date starts with the next day
                                from = new Date( ( ( Date )from ).getTime() + 86400000L );
                                nOp = 144;
                            }
                            else
                            {
                                nOp = 143;
                            }
                            // Each limit is written by a temporary comparison Operation, so the
                            // comparison goes through this same method, operand wrapping included.
                            Operation o = new Operation( nOp, left, new ConstantNode(
                                from, range.getValueType( evalContext ), context ), context );
                            lowBound = o.toSql( evalContext, database, wrapOperands, specialLike );
                        }
                        if( range.getTo() != null )
                        {
                            if( lowBound != null )
                                lowBound += " AND ";
                            else
                                lowBound = "";
                            int nOp = -1;
                            Object to = range.getTo();

                            // An included plain date upper limit becomes < the next day so the
                            // whole last day is covered; other included limits use <= and excluded
                            // ones <.
                            if( range.isHighLimitIncluded() )
                            {
                                if( to.getClass() == Date.class || to.getClass() == java.sql.Date.class )
                                {
                                    // increment the hi bound to include the whole last day
                                    to = new Date( ( ( Date )to ).getTime() + 86400000L );
                                    nOp = 145;
                                }
                                else
                                {
                                    nOp = 146;
                                }
                            }
                            else
                            {
                                nOp = 145;
                            }
                            Operation o = new Operation( nOp, left, new ConstantNode(
                                to, range.getValueType( evalContext ), context ), context );
                            lowBound += o.toSql( evalContext, database, wrapOperands, specialLike );
                        }
                        // A range with both limits null leaves lowBound null, and that null is
                        // returned.
                        return lowBound;
                    }
                    break;
                }
                // A range Operation on the right becomes one comparison per limit, with operators
                // matching its inclusion flags and the left SQL a put in front of each; a 170
                // range from 1 to 5 gives "(x >= 1 AND x <= 5)".
                if( right instanceof Operation )
                {
                    // the right operand is a range operation
                    Operation node = ( Operation )right;
                    String s1 = "";
                    String s2 = "";
                    switch( node.operator )
                    {
                        case 170:
                            s1 = toSqlWithOperator( node.left, 144, evalContext, database, wrapOperands,
                                specialLike );
                            s2 = toSqlWithOperator( node.right, 146, evalContext, database, wrapOperands,
                                specialLike );
                            break;
                        case 171:
                            s1 = toSqlWithOperator( node.left, 144, evalContext, database, wrapOperands,
                                specialLike );
                            s2 = toSqlWithOperator( node.right, 145, evalContext, database, wrapOperands,
                                specialLike );
                            break;
                        case 172:
                            s1 = toSqlWithOperator( node.left, 143, evalContext, database, wrapOperands,
                                specialLike );
                            s2 = toSqlWithOperator( node.right, 146, evalContext, database, wrapOperands,
                                specialLike );
                            break;
                        case 173:
                            s1 = toSqlWithOperator( node.left, 143, evalContext, database, wrapOperands,
                                specialLike );
                            s2 = toSqlWithOperator( node.right, 145, evalContext, database, wrapOperands,
                                specialLike );
                            break;
                        case 174:
                            s1 = toSqlWithOperator( node.right, 144, evalContext, database, wrapOperands,
                                specialLike );
                            break;
                        case 175:
                            s1 = toSqlWithOperator( node.right, 143, evalContext, database, wrapOperands,
                                specialLike );
                            break;
                        case 176:
                            s2 = toSqlWithOperator( node.right, 146, evalContext, database, wrapOperands,
                                specialLike );
                            break;
                        case 177:
                            s2 = toSqlWithOperator( node.right, 145, evalContext, database, wrapOperands,
                                specialLike );
                            break;
                        default:
                            break;
                    }
                    String result = "";
                    if( s1.length() > 0 )
                    {
                        result += a + s1;
                    }
                    if( s2.length() > 0 )
                    {
                        if( result.length() > 0 )
                            result += operatorSymbols.get( 112 );
                        result += a + s2;
                    }
                    if( result.length() > 0 )
                    {
                        return "(" + result + ")";
                    }
                }
                // When no form applied, 135 falls through to the generic "(a BETWEEN b)" at the
                // end.
                break;
            case 141:
                if( a != null && b != null )
                {
                    // Equality of a type-8 left side with the SQL literals "(1=1)" or "(1=0)"
                    // becomes the left condition or its NOT; a FieldReference side is compared
                    // with 0 instead, so col = true becomes NOT (col = 0).
                    if( left.getValueType( evalContext ) == 8 )
                    {
                        if( !( left instanceof FieldReference ) )
                        {
                            if( b.equals( "(1=1)" ) )
                            {
                                // special optimization when comparing true bool values
                                return a;
                            }
                            else if( b.equals( "(1=0)" ) )
                            {
                                return "NOT (" + a + ")";
                            }
                        }
                        else
                        {
                            if( b.equals( "(1=1)" ) )
                            {
                                return "NOT ("
                                    + left.toSql( evalContext, database, wrapOperands, false ) + " = 0)";
                            }
                            else if( b.equals( "(1=0)" ) )
                            {
                                return left.toSql( evalContext, database, wrapOperands, false ) + " = 0";
                            }
                        }

                    }
                    // The same reduction with the literal on the left and the boolean condition on
                    // the right.
                    if( right.getValueType( evalContext ) == 8 )
                    {
                        if( !( right instanceof FieldReference ) )
                        {
                            if( a.equals( "(1=0)" ) )
                            {
                                return "NOT (" + b + ")";
                            }
                            else if( a.equals( "(1=1)" ) )
                            {
                                // special optimization when comparing true bool values
                                return b;
                            }
                        }
                        else
                        {
                            if( a.equals( "(1=0)" ) )
                            {
                                return right.toSql( evalContext, database, wrapOperands, false ) + " = 0";
                            }
                            else if( a.equals( "(1=1)" ) )
                            {
                                return "NOT ("
                                    + right.toSql( evalContext, database, wrapOperands, false ) + " = 0)";
                            }
                        }

                    }

                    // special optimization when the right operand of the equals is a prompt field with an array
                    if( right instanceof FieldReference
                        && ( ( FieldReference )right ).getField2() instanceof PromptField
                        && ( ( ( Field )( ( FieldReference )right ).getField2() ).getValueType() & 0x100 ) == 256 )
                    {
                        // The prompt's values are evaluated and inlined, so x = prompt-array
                        // becomes an IN list.
                        return buildInClause( a, ( Object[] )( ( FieldReference )right ).eval( evalContext ),
                            evalContext, database, wrapOperands );
                    }
                }
                // special optimization when an operand of the equals is a constant array.
                if( right instanceof ConstantNode
                    && ( ( ConstantNode )right ).tokenType == 2300 )
                {
                    return buildInClause( a, ( Object[] )( ( ConstantNode )right ).value, evalContext, database,
                        wrapOperands );
                }
                // A constant array on the left is handled the same way, with b as the column.
                if( left instanceof ConstantNode
                    && ( ( ConstantNode )left ).tokenType == 2300 )
                {
                    return buildInClause( b, ( Object[] )( ( ConstantNode )left ).value, evalContext, database,
                        wrapOperands );
                }

                break;
            case 142:
                // Inequality is written as NOT of an equality node so it gets all of 141's
                // rewrites; x <> 5 becomes "(NOT ( (x = 5) ))".
                return new Operation( 124, null, new Operation( 141, left, right, context ), context ).toSql(
                    evalContext, database, wrapOperands, specialLike );
            // Plus and concatenation use the database's concat syntax when either side is typed
            // 11; numeric plus falls to "(a + b)".
            case 150:
            case 182:
                // string concatenation
                if( left.getValueType( evalContext ) != 11 && right.getValueType( evalContext ) != 11 )
                    break;
                return database.sqlConcat( left.toSql( evalContext, database, wrapOperands, false ), right.toSql(
                    evalContext, database, wrapOperands, false ) );
            case 170:
                // A closed range is written as "a AND b" without parentheses.
                return a + op + b;
            case 171:
            case 172:
            case 173:
            case 174:
            case 175:
            case 176:
            case 177:
                // The other range forms give an empty string; 135 reads their operands directly.
                return "";
            case 190:
                // Modulo syntax comes from the database, with both operands translated again with
                // specialLike false.
                return "(" + database.convertModOperation( left.toSql( evalContext, database, wrapOperands, false ),
                    right.toSql( evalContext, database, wrapOperands, false ) ) + ")";
            case 212:
                // Percentage is written as ((a*100.0)/b), the same ratio eval computes before
                // rounding.
                return "((" + a + "*100.0)/" + b + ")";
            case 240:
                // Power uses the JDBC escape syntax {fn POWER(a, b)}.
                return "{fn POWER(" + a + ", " + b + ")}";
            default:
                break;
        }
        // Codes with no symbol and no case above, such as 134 and 200, cannot be pushed down and
        // throw.
        if( op == null )
        {
            throw FormulaFunctions.newNotExecutableException();
        }
        return "(" + a + op + b + ")";
    }

    /**
     * This method optimizes the Operation by evaluating constant parts and by applying boolean logic - IE, expr true
     * is the same as expr, expr false is not expr, etc.
     *
     * @param evalContext the context used for optimization
     * @return a formula as optimized as the supplied expression
     * @throws ReportException if the optimization fails due to errors in other FormulaNodes.
     */
    public FormulaNode optimize( EvalContext evalContext ) throws ReportException
    {
        // Children are optimized first and stored back into this node, so it changes even when it
        // returns itself.
        if( left != null )
            left = left.optimize( evalContext );
        if( right != null )
            right = right.optimize( evalContext );
        try
        {
            // date +/- number is replaced by a dateAdd call
            if( operator == 182 || operator == 181 )
            {
                // Date plus or minus a number becomes function call 1124 with "d", the day count
                // and the date, the form eval uses with dateAdd; for subtraction the count is
                // rebuilt as 0 minus the number, so date - 3 passes -3.
                if( ( left.getValueType( evalContext ) == 9 || left.getValueType( evalContext ) == 15 )
                    && right.getValueType( evalContext ) == 6 )
                {
                    return new FunctionCall( 1124, new FormulaNode[] { new ConstantNode( "d", 11, context ),
                        new Operation( operator, new ConstantNode( new Integer( 0 ), 6, context ), right, context ),
                        left }, context ).optimize( evalContext );
                }
                // A number plus a date is rewritten the same way; a number minus a date is not.
                if( ( right.getValueType( evalContext ) == 9 || right.getValueType( evalContext ) == 15 )
                    && left.getValueType( evalContext ) == 6 && operator == 182 )
                {
                    return new FunctionCall( 1124, new FormulaNode[] { new ConstantNode( "d", 11, context ), left,
                        right }, context ).optimize( evalContext );
                }
            }
            // constant operands can be evaluated now
            if( ( left == null || left instanceof ConstantNode )
                && ( right == null || right instanceof ConstantNode ) )
            {
                // A constant-only operation is evaluated once and stored as a ConstantNode with
                // the computed type; a unary operator qualifies when its right side is constant.
                Object result = eval( evalContext );
                return new ConstantNode( result, getValueType( evalContext ), context );
            }

            switch( operator )
            {
                case 109:
                    // OR with one constant Boolean side: true makes the node true, and false
                    // leaves only the other side.
                    if( left instanceof ConstantNode )
                    {
                        Object value = left.eval( evalContext );
                        if( value.equals( Boolean.TRUE ) )
                        {
                            return new ConstantNode( Boolean.TRUE, getValueType( evalContext ), context );
                        }
                        else if( value.equals( Boolean.FALSE ) )
                        {
                            return right;
                        }
                        else if( right instanceof ConstantNode && value instanceof Integer )
                        {
                            Object rightValue = right.eval( evalContext );

                            if( rightValue instanceof Integer )
                            {
                                return new ConstantNode( new Integer( ( ( Integer )value ).intValue()
                                    & ( ( Integer )rightValue ).intValue() ), getValueType( evalContext ),
                                    context );
                            }
                        }
                        return this;
                    }
                    else if( right instanceof ConstantNode )
                    {
                        Object value = right.eval( evalContext );
                        if( value.equals( Boolean.TRUE ) )
                        {
                            return new ConstantNode( Boolean.TRUE, getValueType( evalContext ), context );
                        }
                        else if( value.equals( Boolean.FALSE ) )
                        {
                            return left;
                        }
                    }
                    return this;
                case 112:
                    // AND with one constant Boolean side: true leaves the other side, and false
                    // makes the node false.
                    if( left instanceof ConstantNode )
                    {
                        Object value = left.eval( evalContext );
                        if( value.equals( Boolean.TRUE ) )
                        {
                            return right;
                        }
                        else if( value.equals( Boolean.FALSE ) )
                        {
                            return new ConstantNode( Boolean.FALSE, getValueType( evalContext ), context );
                        }
                        else if( right instanceof ConstantNode && value instanceof Integer )
                        {
                            Object rightValue = right.eval( evalContext );

                            if( rightValue instanceof Integer )
                            {
                                return new ConstantNode( new Integer( ( ( Integer )value ).intValue()
                                    & ( ( Integer )rightValue ).intValue() ), getValueType( evalContext ),
                                    context );
                            }
                        }
                        return this;
                    }
                    else if( right instanceof ConstantNode )
                    {
                        Object value = right.eval( evalContext );
                        if( value.equals( Boolean.TRUE ) )
                        {
                            return left;
                        }
                        else if( value.equals( Boolean.FALSE ) )
                        {
                            return new ConstantNode( Boolean.FALSE, getValueType( evalContext ), context );
                        }
                    }
                    return this;
                case 124:
                    // a double negation is removed
                    if( right instanceof Operation
                        && ( ( Operation )right ).operator == 124 )
                    {
                        // A double negation returns the inner operand, so NOT NOT x becomes x.
                        return ( ( Operation )right ).right;
                    }
                    return this;
                case 135:
                    // Membership in an empty constant array can never match and becomes false.
                    if( right instanceof ConstantNode && ( ( ConstantNode )right ).valueType >= 256
                        && ( ( Object[] )( ( ConstantNode )right ).value ).length == 0 )
                    {
                        // this statement is false because the right side is an empty array
                        return new ConstantNode( Boolean.FALSE, getValueType( evalContext ), context );
                    }
                    return this;
                case 141:
                case 142:
                {
                    // Equality with a constant Boolean becomes the other side or its NOT, reversed
                    // for 142. An empty constant array gives false for both 141 and 142.
                    boolean equals = operator == 141;
                    if( left instanceof ConstantNode )
                    {
                        Object value = left.eval( evalContext );
                        if( value.equals( Boolean.TRUE ) )
                        {
                            // this will avoid a NOT node if it is not necessary
                            return equals ? right : new Operation( 124, null, right, context );
                        }
                        else if( value.equals( Boolean.FALSE ) )
                        {
                            return equals ? new Operation( 124, null, right, context ) : right;
                        }
                        else if( value instanceof Object[] && ( ( Object[] )value ).length == 0 )
                        {
                            return new ConstantNode( Boolean.FALSE, 8, context );
                        }
                        return this;
                    }
                    else if( right instanceof ConstantNode )
                    {
                        Object value = right.eval( evalContext );
                        if( value.equals( Boolean.TRUE ) )
                        {
                            return equals ? left : new Operation( 124, null, left, context );
                        }
                        else if( value.equals( Boolean.FALSE ) )
                        {
                            return equals ? new Operation( 124, null, left, context ) : left;
                        }
                        else if( value instanceof Object[] && ( ( Object[] )value ).length == 0 )
                        {
                            return new ConstantNode( Boolean.FALSE, 8, context );
                        }
                    }
                    return this;
                }
                default:
                    return this;
            }
        }
        catch( Exception e )
        {
            // Any exception, such as a type error, leaves this node unoptimized, while its
            // children keep their optimized forms.
            return this;
        }
    }

    /**
     * Helper method to build the sql condition to find matching strings with the "LIKE" sql operator, one LIKE
     * condition for each value combined with OR.
     *
     * @param col the column of the table.
     * @param values the possible values.
     * @param evalContext the current evaluation context
     * @param database the current database
     * @return the like clause or an empty string if there are no values.
     */
    private static String buildLikeClause( String col, Object[] values, EvalContext evalContext, Database database )
            throws ReportException
    {
        // One LIKE per value joined by OR, all inside one pair of parentheses; an empty array
        // leaves only "()", and its length of 2 marks the empty result.
        StringBuffer list = new StringBuffer( values.length * 10 );
        list.append( '(' );
        for( int i = 0; i < values.length; i++ )
        {
            if( i > 0 )
                list.append( " OR " );
            list.append( col ).append( " LIKE " );
            String s = null;
            if( !( values[i] instanceof ConstantNode ) && values[i] instanceof FormulaNode )
            {
                // A non-constant formula value is translated and joined with '%' through the
                // database's concat syntax; a literal gets '*' turned into '%' and its closing
                // quote replaced by %', so 'ab' matches as the prefix 'ab%'.
                String valueToSql = ( ( FormulaNode )values[i] ).toSql( evalContext, database, false, false );
                s = database.sqlConcat( valueToSql, "'%'" );
            }
            else
            {
                s = ConstantNode.valueToSql( values[i], evalContext, database ).replace( '*', '%' );
                // remove last character, it is a ' character. This is necessary because of LIKE pattern
                s = s.substring( 0, s.length() - 1 );
                // append a % and a ' for LIKE pattern matching
                s += "%'";
            }
            list.append( s );
        }
        list.append( ')' );
        if( list.length() == 2 )
            return ""; // values is empty
        return list.toString();
    }

    /**
     * Helper method to build the sql IN clause for plain values, combined with OR with the conditions for the ranges.
     *
     * @param col the COLUMN for In-operation as it would appear in an SQL statement.
     * @param values the possible values.
     * @param evalContext the current evaluation context
     * @param database the current database
     * @param wrapOperands passed on to the values
     * @return the IN clause to find required values as where clause.
     */
    private static String buildInClause( String col, Object[] values, EvalContext evalContext, Database database,
            boolean wrapOperands ) throws ReportException
    {
        // A null value list is handled as empty and gives (1=0), a condition that no row
        // satisfies.
        if( values == null )
        {
            values = new Object[] {};
        }
        List<Object> plain = new ArrayList<Object>();
        List<Object> range = new ArrayList<Object>();
        for( int i = 0; i < values.length; i++ )
        {
            // Values are split into range values (bare or inside a ConstantNode) and plain values.
            // Plain ones form one IN list and each range a comparison group, joined by OR: 1, 2
            // and an included range 5 to 9 on x give "((x IN (1,2)) OR ((x >= 5 AND x <= 9)))".
            if( ( values[i] instanceof ConstantNode && ( ( ConstantNode )values[i] ).value instanceof FormulaRange )
                || values[i] instanceof FormulaRange )
            {
                range.add( values[i] );
            }
            else
            {
                plain.add( values[i] );
            }
        }
        StringBuffer list = new StringBuffer( values.length * 10 );
        list.append( '(' );
        if( plain.size() > 0 )
        {
            Iterator<Object> split = plain.iterator();
            list.append( '(' );
            list.append( col );
            list.append( " IN (" );
            boolean isFirst = true;
            while( split.hasNext() )
            {
                Object val = split.next();
                if( isFirst )
                    isFirst = false;
                else
                    list.append( ',' );
                String s = null;
                // FormulaNode elements are translated as SQL expressions and other values as
                // literals.
                if( val instanceof FormulaNode )
                {
                    s = ( ( FormulaNode )val ).toSql( evalContext, database, wrapOperands, false );
                }
                else
                {
                    s = ConstantNode.valueToSql( val, evalContext, database );
                }
                list.append( s );
            }
            list.append( "))" );
            if( range.size() > 0 )
            {
                list.append( " OR " );
            }
        }
        if( range.size() > 0 )
        {
            list.append( '(' );
            boolean isFirst = true;
            Iterator<Object> ranges = range.iterator();
            while( ranges.hasNext() )
            {
                Object rangeValue = ranges.next();
                if( isFirst )
                    isFirst = false;
                else
                    list.append( " OR " );
                list.append( '(' );
                FormulaRange work;
                if( rangeValue instanceof FormulaRange )
                    work = ( FormulaRange )rangeValue;
                else
                    work = ( FormulaRange )( ( ConstantNode )rangeValue ).value;

                if( work.getFrom() != null )
                {
                    int nOp = -1;
                    // Included limits use >= and <=, excluded ones > and <, for every value type.
                    if( work.isLowLimitIncluded() )
                    {
                        nOp = 144;
                    }
                    else
                    {
                        nOp = 143;
                    }
                    // The limit is wrapped in a ConstantNode with the range's value type so it is
                    // quoted like any constant.
                    ConstantNode n = new ConstantNode( work.getFrom(), work.getValueType( evalContext ),
                        null );
                    String temp = n.toSql( evalContext, database, wrapOperands, false );
                    // combine the two
                    list.append( col );
                    list.append( operatorSymbols.get( nOp ) );
                    list.append( temp );
                }

                if( work.getTo() != null )
                {
                    if( work.getFrom() != null )
                    {
                        list.append( " AND " );
                    }
                    int nOp = -1;
                    if( work.isHighLimitIncluded() )
                    {
                        nOp = 146;
                    }
                    else
                    {
                        nOp = 145;
                    }
                    ConstantNode n = new ConstantNode( work.getTo(), work.getValueType( evalContext ), null );
                    String temp = n.toSql( evalContext, database, wrapOperands, false );
                    // combine the two
                    list.append( col );
                    list.append( operatorSymbols.get( nOp ) );
                    list.append( temp );
                }
                list.append( ')' );
            }
            list.append( ')' );
        }
        list.append( ')' );
        // A length of 2 means only the outer parentheses were written, so there were no values.
        if( list.length() == 2 )
        {
            // no values at all
            return "(1=0)";
        }
        else
        {
            return list.toString();
        }
    }

    @Override
    public void setReferencing( EvalContext evalContext, FormulaField rootFormula, ReportContext2 reportContext )
            throws ReportException
    {
        // Hands the referencing setup to both operands, skipping a missing one.
        if( left != null )
            left.setReferencing( evalContext, rootFormula, reportContext );
        if( right != null )
            right.setReferencing( evalContext, rootFormula, reportContext );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TextRange getLocation()
    {
        return context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLocation( TextRange location )
    {
        // The new location is used by later error messages and by the nodes that optimize and
        // toSql create.
        context = location;
    }

    /**
     * Returns the SQL for the operator followed by the given operand. For an operand of the date type the operators
     * ">" and "<=" are replaced by ">=" and "<" with the operand shifted by one day.
     */
    private String toSqlWithOperator( FormulaNode n, int operator, EvalContext evalContext, Database database,
            boolean wrapOperands, boolean specialLike ) throws ReportException
    {
        // A missing operand gives "", which the 135 branch in toSql treats as no limit on that
        // side.
        String result = "";
        if( n == null )
        {
            return result;
        }
        // For a type-9 operand, > d becomes >= d plus one day and <= d becomes < d plus one day
        // through function call 1124 with the literals "d" and 1; >= and < are kept as they are.
        if( n.getValueType( evalContext ) == 9 )
        {
            switch( operator )
            {
                case 143:
                {
                    operator = 144;
                    ConstantNode format = new ConstantNode( "d", 11, context );
                    ConstantNode step = new ConstantNode( Integer.valueOf( 1 ), 6, context );
                    format.setForceLiteral( true );
                    step.setForceLiteral( true );
                    n = new FunctionCall( 1124, new FormulaNode[] { format, step, n }, context );
                    break;
                }
                case 144:
                case 145:
                    break;
                case 146:
                {
                    operator = 145;
                    ConstantNode format = new ConstantNode( "d", 11, context );
                    ConstantNode step = new ConstantNode( Integer.valueOf( 1 ), 6, context );
                    format.setForceLiteral( true );
                    step.setForceLiteral( true );
                    n = new FunctionCall( 1124, new FormulaNode[] { format, step, n }, context );
                    break;
                }
                default:
                    // Any other operator is written directly, the same as after the switch.
                    return operatorSymbols.get( operator ) + n.toSql( evalContext, database, wrapOperands,
                        specialLike );
            }
        }
        return operatorSymbols.get( operator ) + n.toSql( evalContext, database, wrapOperands, specialLike );
    }
}
