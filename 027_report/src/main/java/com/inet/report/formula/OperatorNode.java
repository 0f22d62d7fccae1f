/*
 * Represents one operator applied to up to two sub-expressions in a parsed formula tree and
 * implements the Expression contract for it. eval computes the value at run time, getValueType
 * checks operand types and derives the result type before evaluation, optimize folds constant
 * subtrees and rewrites some shapes, toSql renders the node as SQL, and toString prints it. Most
 * of these recurse into the left and right children and then switch on the integer operator code,
 * so the same codes must stay in step across every switch and the operatorSymbols map. Unary
 * operators keep their operand in right. The static helpers do membership tests and build SQL for
 * arrays and ranges.
 */
package com.inet.report.formula;

import com.inet.report.Database;
import com.inet.report.Field;
import com.inet.report.FormulaCurrency;
import com.inet.report.FormulaField;
import com.inet.report.FormulaRange;
import com.inet.report.PromptField;
import com.inet.report.ReportContext;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportLog;
import com.inet.report.list.IntStringMap;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

/**
 * A node in a composite expression, containing an operator and its component expressions.
 */
final class OperatorNode implements Expression, Serializable {

    /**
     * Left expression.
     */
    private Expression left;

    /**
     * Right expression.
     */
    private Expression right;

    /**
     * The operator code.
     */
    private int operator;

    /**
     * Result of the latest eval, for the branches that assign it; some branches, such as LIKE,
     * subscript and the Time arithmetic, return without updating it.
     */
    private Object lastValue;

    /**
     * Expression options passed to each type exception thrown by getValueType and to the nodes and
     * values that optimize and the IN branch of toSql create, so rewritten trees carry the same
     * options.
     */
    private ExpressionOptions context;

    /**
     * Create a new Operator Node.
     */
    OperatorNode( int operator, Expression left, Expression right, ExpressionOptions context ) {

        this.context = context;
        this.operator = operator;
        this.left = left;
        this.right = right;

        // A parsed subtraction or addition with no left operand is a prefix sign: -x becomes
        // negation (221) and +x becomes unary plus (220). The return in the 220 case only ends the
        // constructor early, because nothing follows the switch.
        if( left == null ) {
            switch( this.operator ) {
                case 181: // subtract without left operand is a negation
                    this.operator = 221;
                    break;

                case 182: // add without left operand is a unary plus
                    this.operator = 220;
                    return;

                default:
                    break;
            }
        }
    }

    /**
     * Evaluates the operands, then applies the operator to the resulting Java values. The result
     * class follows the operand classes: Boolean, Double, FormulaCurrency, BigDecimal, Time, Date,
     * Timestamp, FormulaRange, String or Object[]. Two null operands give null for every operator
     * before the switch runs. Most comparisons and most arithmetic give null when one side is
     * null. Unsupported type combinations throw the exceptions created by
     * parser.formulaState.createException.
     */
    public final Object eval( FormulaEngine parser ) throws ReportException {

        // short check for boolean values.
        if( ( operator <= 116 ) && ( left instanceof FormulaValue ) && ( ( (FormulaValue)left ).mode == 2400 ) ) {
            // For the logical operators (codes up to 116), a left FormulaValue in mode 2400 makes
            // the result FALSE at once, without evaluating either operand.
            return lastValue = Boolean.FALSE;
        }
        // NOT (124) has only a right operand, so left is never evaluated for it and arg1 stays
        // null.
        Object arg1 = ( ( operator != 124 ) && ( left != null ) ) ? left.eval( parser ) : null;
        // Same shortcut for the right operand. Left has already been evaluated at this point, so
        // any side effects of that evaluation have already happened.
        if( ( operator <= 116 ) && ( right instanceof FormulaValue ) && ( ( (FormulaValue)right ).mode == 2400 ) ) {
            return lastValue = Boolean.FALSE;
        }
        Object arg2 = right != null ? right.eval( parser ) : null;

        // For the arithmetic codes 181 through 240, a null beside a Number counts as zero; for
        // example null - 5 is evaluated as 0 - 5 = -5.0. The unary codes 220, 221 and 230 also
        // pass through here with arg1 null, and they ignore arg1.
        if( arg1 == null && arg2 instanceof Number && operator >= 181 && operator <= 240 ) {
            arg1 = new Double( 0 );
        }
        // A null right operand next to a Number also becomes zero, except for division (210) and
        // integer division (200). For those two the null survives and the case returns null
        // instead of dividing by zero: 5 + null gives 5.0, while 5 / null gives null.
        if( arg1 instanceof Number && arg2 == null && operator >= 181 && operator <= 240 && operator != 210 && operator != 200 ) {
            arg2 = new Double( 0 );
        }

        // Both operands null, which includes a NOT whose operand evaluates to null, gives null
        // before any operator is applied.
        if( arg1 == null && arg2 == null ) {
            return null;
        }
        switch( operator ) {
            // When at least one side is a Boolean, a non-Boolean side counts as false, so TRUE OR
            // null gives TRUE. Two Integers are combined bitwise, for example 5 OR 3 gives 7. Any
            // other mix gives FALSE.
            case 109: { // OR
                if( arg1 instanceof Boolean || arg2 instanceof Boolean ) {
                    boolean b1 = arg1 instanceof Boolean ? ( (Boolean)arg1 ).booleanValue() : false;
                    boolean b2 = arg2 instanceof Boolean ? ( (Boolean)arg2 ).booleanValue() : false;
                    return ( lastValue = ( !b1 && !b2 ) ? Boolean.FALSE : Boolean.TRUE );
                } else if( arg1 instanceof Integer && arg2 instanceof Integer ) {
                    int int1 = ( (Integer)arg1 ).intValue();
                    int int2 = ( (Integer)arg2 ).intValue();
                    return new Integer( int1 | int2 );
                }
                return Boolean.FALSE;
            }
            // Follows the same pattern as OR: a non-Boolean side counts as false, two Integers
            // give a bitwise and (6 AND 3 gives 2), and any other mix gives FALSE.
            case 112: { // AND
                if( arg1 instanceof Boolean || arg2 instanceof Boolean ) {
                    boolean b1 = arg1 instanceof Boolean ? ( (Boolean)arg1 ).booleanValue() : false;
                    boolean b2 = arg2 instanceof Boolean ? ( (Boolean)arg2 ).booleanValue() : false;
                    return ( lastValue = ( b1 && b2 ) ? Boolean.TRUE : Boolean.FALSE );
                } else if( arg1 instanceof Integer && arg2 instanceof Integer ) {
                    int int1 = ( (Integer)arg1 ).intValue();
                    int int2 = ( (Integer)arg2 ).intValue();
                    return new Integer( int1 & int2 );
                }
                return Boolean.FALSE;
            }
            case 114: { // XOR
                // Non-Boolean operands count as false, so TRUE XOR a number gives TRUE.
                boolean b1 = arg1 instanceof Boolean ? ( (Boolean)arg1 ).booleanValue() : false;
                boolean b2 = arg2 instanceof Boolean ? ( (Boolean)arg2 ).booleanValue() : false;

                return ( lastValue = ( b1 ^ b2 ) ? Boolean.TRUE : Boolean.FALSE );
            }
            case 115: { // equivalence
                // Non-Boolean operands count as false, so a String compared with a Number gives
                // TRUE here.
                boolean b1 = arg1 instanceof Boolean ? ( (Boolean)arg1 ).booleanValue() : false;
                boolean b2 = arg2 instanceof Boolean ? ( (Boolean)arg2 ).booleanValue() : false;

                return ( lastValue = ( b1 == b2 ) ? Boolean.TRUE : Boolean.FALSE );
            }
            case 116: { // implication
                // The test b1 && (!b1 || !b2) is true only when b1 is true and b2 is false. The
                // result is therefore FALSE only for TRUE implies FALSE. Non-Boolean operands
                // count as false.
                boolean b1 = arg1 instanceof Boolean ? ( (Boolean)arg1 ).booleanValue() : false;
                boolean b2 = arg2 instanceof Boolean ? ( (Boolean)arg2 ).booleanValue() : false;

                return ( lastValue = ( b1 && ( !b1 || !b2 ) ) ? Boolean.FALSE : Boolean.TRUE );
            }
            case 124: { // NOT
                // A non-Boolean operand counts as false, so NOT applied to a number yields TRUE.
                boolean b = arg2 instanceof Boolean ? ( (Boolean)arg2 ).booleanValue() : false;
                return ( lastValue = b ? Boolean.FALSE : Boolean.TRUE );
            }
            case 132: // LIKE
                // Pattern matching is delegated to the formula state. Its result is returned
                // unchanged and lastValue is not updated.
                return parser.formulaState.like( arg1, arg2 );

            case 133: { // starts with
                // Only a String left operand can match; any other left value gives FALSE.
                String str1 = ( arg1 instanceof String ) ? (String)arg1 : null;
                String str2 = ( arg2 instanceof String ) ? (String)arg2 : null;
                if( str1 == null ) {
                    return Boolean.FALSE;
                }

                // An array right operand matches if str1 starts with any of its String elements.
                // Non-String elements are skipped, and an empty array gives FALSE. For example,
                // "report" against {"x", "rep"} gives TRUE.
                if( arg2 instanceof Object[] ) {
                    Object[] arr = (Object[])arg2;
                    for( int i = 0; i < arr.length; i++ ) {
                        Object obj;
                        if( ( obj = arr[i] ) instanceof String ) {
                            if( str1.startsWith( (String)obj ) ) {
                                return Boolean.TRUE;
                            }
                        }
                    }
                    return Boolean.FALSE;
                }
                return ( lastValue = ( str2 != null && str1.startsWith( str2 ) ? Boolean.TRUE : Boolean.FALSE ) );
            }

            case 134: // subscript
                // Argument order: the left operand is the index and the right operand is the
                // string or array being indexed.
                return subscript( arg1, arg2 );

            case 135: // IN
                // Membership in an array, range or string is decided by isIn. A null on either
                // side gives null rather than FALSE.
                if( ( arg1 == null ) || ( arg2 == null ) ) {
                    return null;
                }
                return ( lastValue = isIn( arg1, arg2 ) );

            case 141: { // =
                if( ( arg1 == null ) || ( arg2 == null ) ) {
                    return null;
                }
                // With an array on either side, equality means equal to any element or inside any
                // range element, decided by matchesAny. Otherwise the sign of the formula state's
                // compare decides.
                if( arg2 instanceof Object[] ) {
                    return ( lastValue = matchesAny( arg1, (Object[])arg2 ) );
                } else if( arg1 instanceof Object[] ) {
                    return ( lastValue = matchesAny( arg2, (Object[])arg1 ) );
                }

                return ( lastValue = ( parser.formulaState.compare( arg1, arg2 ) == 0 ) ? Boolean.TRUE
                                                                                        : Boolean.FALSE );
            }
            case 142: { // <>
                // Unlike =, <> does not expand arrays: the whole values are passed to compare.
                if( ( arg1 == null ) || ( arg2 == null ) ) {
                    return null;
                }

                return ( lastValue = ( parser.formulaState.compare( arg1, arg2 ) != 0 ) ? Boolean.TRUE
                                                                                        : Boolean.FALSE );
            }
            case 143: { // >
                // The ordering comparisons share one scheme. A null on either side gives null;
                // otherwise the sign of formulaState.compare(arg1, arg2) decides. For example, a
                // positive compare result makes both > and >= TRUE.
                if( ( arg1 == null ) || ( arg2 == null ) ) {
                    return null;
                }

                return ( lastValue = ( parser.formulaState.compare( arg1, arg2 ) > 0 ) ? Boolean.TRUE
                                                                                       : Boolean.FALSE );
            }
            case 144: { // >=
                if( ( arg1 == null ) || ( arg2 == null ) ) {
                    return null;
                }
                return ( lastValue = ( parser.formulaState.compare( arg1, arg2 ) >= 0 ) ? Boolean.TRUE
                                                                                        : Boolean.FALSE );
            }
            case 145: { // <
                if( ( arg1 == null ) || ( arg2 == null ) ) {
                    return null;
                }

                return ( lastValue = ( parser.formulaState.compare( arg1, arg2 ) < 0 ) ? Boolean.TRUE
                                                                                      : Boolean.FALSE );
            }
            case 146: { // <=
                if( ( arg1 == null ) || ( arg2 == null ) ) {
                    return null;
                }

                return ( lastValue = ( parser.formulaState.compare( arg1, arg2 ) <= 0 ) ? Boolean.TRUE
                                                                                        : Boolean.FALSE );
            }

            case 150: { // concatenation
                String str1 = ( arg1 instanceof String ) ? (String)arg1 : null;
                String str2 = ( arg2 instanceof String ) ? (String)arg2 : null;
                // Two null operands give an empty string.
                if( arg1 == null && arg2 == null ) { // return a empty string not null
                    return "";
                }
                // A non-String operand is converted with String.valueOf. For example, "a" & 5
                // gives "a5".
                if( str1 == null && arg1 != null ) {
                    str1 = String.valueOf( arg1 );
                }
                if( str2 == null && arg2 != null ) {
                    str2 = String.valueOf( arg2 );
                }
                // When exactly one side is null, the other side's text is returned unchanged, for
                // example "a" & null gives "a". With both sides present, left is followed by
                // right.
                if( str1 == null && str2 != null ) {
                    return str2;
                } else if( str1 != null && str2 == null ) {
                    return str1;
                } else if( str1 != null && str2 != null ) {
                    StringBuffer strb = new StringBuffer( str1 );
                    strb.append( str2 );
                    return strb.toString();
                }
                return null;
            }

            case 170: // range, both limits included
                // Inclusive range. Time limits get the unit "s" and other Date limits get "d"; any
                // other pair, including numbers and strings, uses the constructor without a unit.
                // Time is tested before Date because java.sql.Time is a subclass of
                // java.util.Date.
                if( arg1 instanceof Time && arg2 instanceof Time ) {
                    return ( lastValue = new FormulaRange( arg1, arg2, "s", true, true ) );
                }
                if( arg1 instanceof Date && arg2 instanceof Date ) {
                    return ( lastValue = new FormulaRange( arg1, arg2, "d", true, true ) );
                }
                return ( lastValue = new FormulaRange( arg1, arg2, true, true ) );

            case 172: // range, low limit excluded
                // Numeric limits are converted to Double, so a currency limit loses its
                // FormulaCurrency class. A currency low limit sets parser.fieldFlag.
                if( arg1 instanceof Number && arg2 instanceof Number ) {
                    if( arg1 instanceof FormulaCurrency ) {
                        parser.fieldFlag = true;
                    }
                    return ( lastValue = new FormulaRange( new Double( ( (Number)arg1 ).doubleValue() ),
                            new Double( ( (Number)arg2 ).doubleValue() ), false, true ) );
                }
                if( arg1 instanceof Time && arg2 instanceof Time ) {
                    return ( lastValue = new FormulaRange( arg1, arg2, "s", false, true ) );
                }
                if( arg1 instanceof Date && arg2 instanceof Date ) {
                    return ( lastValue = new FormulaRange( arg1, arg2, "d", false, true ) );
                }
                return ( lastValue = new FormulaRange( arg1, arg2, false, true ) );

            case 173: // range, both limits excluded
                // Same as the low-excluded case, except that both limits are excluded.
                if( arg1 instanceof Number && arg2 instanceof Number ) {
                    if( arg1 instanceof FormulaCurrency ) {
                        parser.fieldFlag = true;
                    }
                    return ( lastValue = new FormulaRange( new Double( ( (Number)arg1 ).doubleValue() ),
                            new Double( ( (Number)arg2 ).doubleValue() ), false, false ) );
                }
                if( arg1 instanceof Time && arg2 instanceof Time ) {
                    return ( lastValue = new FormulaRange( arg1, arg2, "s", false, false ) );
                }
                if( arg1 instanceof Date && arg2 instanceof Date ) {
                    return ( lastValue = new FormulaRange( arg1, arg2, "d", false, false ) );
                }
                return ( lastValue = new FormulaRange( arg1, arg2, false, false ) );

            case 174: // from, limit included
                // One-sided ranges take their single limit from the right operand and leave the
                // other side null, and both Date and Number limits get the unit "d". An operand of
                // any other type matches none of the checks. It then falls through the following
                // cases and ends in the high-excluded case, which builds a range from null to
                // arg2.
                if( arg2 instanceof Date || arg2 instanceof Number ) {
                    return ( lastValue = new FormulaRange( arg2, null, "d", true, false ) );
                }
                if( arg2 instanceof String ) {
                    return ( lastValue = new FormulaRange( arg2, null, true, false ) );
                }
                // fall through
            case 175: // from, limit excluded
                if( arg2 instanceof Date || arg2 instanceof Number ) {
                    return ( lastValue = new FormulaRange( arg2, null, "d", false, false ) );
                }
                if( arg2 instanceof String ) {
                    return ( lastValue = new FormulaRange( arg2, null, false, false ) );
                }
                // fall through
            case 176: // up to, limit included
                if( arg2 instanceof Date || arg2 instanceof Number ) {
                    return ( lastValue = new FormulaRange( null, arg2, "d", false, true ) );
                }
                if( arg2 instanceof String ) {
                    return ( lastValue = new FormulaRange( null, arg2, false, true ) );
                }
                // fall through
            case 177: // up to, limit excluded
                if( arg2 instanceof Date || arg2 instanceof Number ) {
                    return ( lastValue = new FormulaRange( null, arg2, "d", false, false ) );
                }
                if( arg2 instanceof String ) {
                    return ( lastValue = new FormulaRange( null, arg2, false, false ) );
                }
                // fall through
            case 171: // range, high limit excluded
                // Reached directly for the high-excluded range. It is also reached, by
                // fall-through, for one-sided ranges whose limit is neither a Date, a Number nor a
                // String.
                if( arg1 instanceof Number && arg2 instanceof Number ) {
                    if( arg1 instanceof FormulaCurrency ) {
                        parser.fieldFlag = true;
                    }
                    return ( lastValue = new FormulaRange( new Double( ( (Number)arg1 ).doubleValue() ),
                            new Double( ( (Number)arg2 ).doubleValue() ), true, false ) );
                }
                if( arg1 instanceof Time && arg2 instanceof Time ) {
                    return ( lastValue = new FormulaRange( arg1, arg2, "s", true, false ) );
                }
                if( arg1 instanceof Date && arg2 instanceof Date ) {
                    return ( lastValue = new FormulaRange( arg1, arg2, "d", true, false ) );
                }
                return ( lastValue = new FormulaRange( arg1, arg2, true, false ) );

            case 181: { // subtract

                // Two Numbers take this branch and give a Double, unless both are currencies,
                // which take the currency branch below.
                if( arg1 instanceof Number && arg2 instanceof Number
                    && !( arg1 instanceof FormulaCurrency && arg2 instanceof FormulaCurrency ) ) {
                    return ( lastValue = new Double( ( (Number)arg1 ).doubleValue() - ( (Number)arg2 ).doubleValue() ) );
                } else if( arg1 instanceof FormulaCurrency && arg2 instanceof FormulaCurrency ) {
                    return ( lastValue = new FormulaCurrency( ( (Number)arg1 ).doubleValue() - ( (Number)arg2 ).doubleValue() ) );
                } else if( ( arg1 == null ) || ( arg2 == null ) ) {
                    return null;
                } else if( arg1 instanceof Time && arg2 instanceof Number ) {
                    int sec = ( (Number)arg2 ).intValue();
                    Calendar cal = DateFormatCache.getCalendar();
                    cal.setTime( (Date)arg1 );
                    cal.add( Calendar.SECOND, 0 - sec );
                    return new Time( cal.get( Calendar.HOUR_OF_DAY ), cal.get( Calendar.MINUTE ), cal.get( Calendar.SECOND ) );
                } else if( arg1 instanceof Time && arg2 instanceof Time ) {
                    // The difference of two Times is taken in seconds from their time-of-day
                    // fields only. For example, 10:00:00 - 09:30:00 gives 1800.0; an earlier left
                    // Time gives a negative number.
                    Time time1 = (Time)arg1;
                    Time time2 = (Time)arg2;
                    double time = ( time1.getHours() * 60 * 60 + time1.getMinutes() * 60 + time1.getSeconds() )
                                  - ( time2.getHours() * 60 * 60 + time2.getMinutes() * 60 + time2.getSeconds() );
                    return ( lastValue = new Double( time ) );
                } else if( arg1 instanceof Date && arg2 instanceof Date ) {
                    // calculate the difference between two dates == number of days.
                    // ensure that only the difference of days is calculated and the offset is not included.
                    Date date1 = (Date)arg1;
                    Date date2 = (Date)arg2;
                    // The millisecond difference is corrected by the difference of the two zone
                    // offsets (in minutes, times 60000) and then divided by the length of a day.
                    // With equal offsets, dates 36 hours apart give 1.5, and two midnights one day
                    // apart give 1.0.
                    double time = date1.getTime() - date2.getTime();
                    double timeZoneOffset = ( date1.getTimezoneOffset() - date2.getTimezoneOffset() ) * 60 * 1000;
                    return new Double( ( time - timeZoneOffset ) / ( 1000 * 60 * 60 * 24 ) );
                } else if( arg1 instanceof Date && arg2 instanceof Number ) {
                    // Date minus a number of days is done as dateAdd with the negated count. The
                    // count is truncated by intValue, so subtracting 2.9 subtracts 2 days.
                    return ( lastValue = FormulaErrors.dateAdd( "d", new Integer( 0 - ( (Number)arg2 ).intValue() ), arg1 ) );
                } else if( arg1 instanceof Number && arg2 instanceof Time ) {
                    throw parser.formulaState.createException( "subtract:  rightValue 'Time' - a number is required here" );
                } else {
                    throw parser.formulaState.createException( "subtract: unsupported value type." );
                }
            }

            case 182: { // add
                if( arg1 == null || arg2 == null ) {
                    // A null that gets here sits beside an operand that is not a Number, so the
                    // result is null and lastValue is cleared.
                    lastValue = null;
                    return null;
                }
                // check for Array, like in String evaluation
                else if( arg1 instanceof Object[] || arg2 instanceof Object[] ) {
                    // Adding arrays joins them into a new array, and a single value on either side
                    // is wrapped first. For example, {1,2} + 3 gives {1,2,3} and 0 + {1} gives
                    // {0,1}.
                    if( ( arg2 instanceof Object[] ) == false ) {
                        arg2 = new Object[] { arg2 };
                    } else if( ( arg1 instanceof Object[] ) == false ) {
                        arg1 = new Object[] { arg1 };
                    }
                    int i1 = ( (Object[])arg1 ).length;
                    int i2 = ( (Object[])arg2 ).length;
                    Object[] ret = new Object[i1 + i2];
                    System.arraycopy( arg1, 0, ret, 0, i1 );
                    System.arraycopy( arg2, 0, ret, i1, i2 );
                    return ( lastValue = ret );
                } else if( arg1 instanceof String || arg2 instanceof String ) {
                    // A String on either side turns addition into concatenation of both values'
                    // text, for example 1 + "a" gives "1a".
                    String str1 = String.valueOf( arg1 );
                    String str2 = String.valueOf( arg2 );
                    return ( lastValue = new StringBuffer( str1 ).append( str2 ).toString() );
                } else if( ( arg1 instanceof FormulaCurrency && ( arg2 instanceof FormulaCurrency || arg2 instanceof Number ) )
                           || ( arg1 instanceof Number && arg2 instanceof FormulaCurrency ) ) {
                    // This currency branch has to stay before the plain Number branch:
                    // FormulaCurrency values are cast to Number here and would otherwise be added
                    // as plain Doubles. A currency plus a number, in either order, stays currency.
                    return ( lastValue = new FormulaCurrency( ( (Number)arg1 ).doubleValue() + ( (Number)arg2 ).doubleValue() ) );
                } else if( arg1 instanceof Number ) {
                    if( arg2 instanceof Number ) {
                        return ( lastValue = new Double( ( (Number)arg1 ).doubleValue() + ( (Number)arg2 ).doubleValue() ) );
                    } else if( arg2 instanceof Time ) {
                        // Number plus Time adds that many whole seconds and wraps at midnight in
                        // the same way as Time minus Number.
                        int sec = ( (Number)arg1 ).intValue();
                        Calendar cal = DateFormatCache.getCalendar();
                        cal.setTime( (Date)arg2 );
                        cal.add( Calendar.SECOND, sec );
                        return new Time( cal.get( Calendar.HOUR_OF_DAY ), cal.get( Calendar.MINUTE ), cal.get( Calendar.SECOND ) );
                    } else if( arg2 instanceof java.sql.Date ) {
                        // java.sql.Date is tested before Date so that the result keeps the
                        // java.sql.Date class. The day count is truncated with intValue.
                        Integer dayNum = new Integer( ( (Number)arg1 ).intValue() );
                        return ( lastValue = new java.sql.Date( FormulaErrors.dateAdd( "d", dayNum, arg2 ).getTime() ) );
                    } else if( arg2 instanceof Date ) {
                        return ( lastValue = FormulaErrors.dateAdd( "d", new Integer( ( (Number)arg1 ).intValue() ), arg2 ) );
                    }
                } else if( arg1 instanceof Time ) {
                    if( arg2 instanceof Number ) {
                        // Time plus a number of seconds, with the same wrap at midnight.
                        int sec = ( (Number)arg2 ).intValue();
                        Calendar cal = DateFormatCache.getCalendar();
                        cal.setTime( (Date)arg1 );
                        cal.add( Calendar.SECOND, sec );
                        return new Time( cal.get( Calendar.HOUR_OF_DAY ), cal.get( Calendar.MINUTE ), cal.get( Calendar.SECOND ) );
                    } else if( arg2 instanceof Time ) {
                        throw parser.formulaState.createException( "add:  rightValue 'Time' - a number is required here" );
                    }
                } else if( arg1 instanceof Date ) {
                    if( arg2 instanceof Number ) {
                        return ( lastValue = FormulaErrors.dateAdd( "d", new Integer( ( (Number)arg2 ).intValue() ), arg1 ) );
                    } else if( arg2 instanceof Time ) {
                        // Date plus Time adds the time-of-day fields of the Time to the date and
                        // returns a Timestamp. For example, a date at midnight plus 08:30:00 gives
                        // that date at 08:30.
                        Calendar cal = DateFormatCache.getCalendar();
                        cal.setTime( (Date)arg2 );
                        int hour = cal.get( Calendar.HOUR_OF_DAY );
                        int min = cal.get( Calendar.MINUTE );
                        int sec = cal.get( Calendar.SECOND );
                        cal.setTime( (Date)arg1 );
                        cal.add( Calendar.HOUR, hour );
                        cal.add( Calendar.MINUTE, min );
                        cal.add( Calendar.SECOND, sec );
                        return new Timestamp( cal.getTimeInMillis() );
                    } else if( arg2 instanceof Date ) {
                        throw parser.formulaState.createException( "add:  rightValue 'Date' - a number is required here" );
                    }
                } else if( arg1 instanceof java.sql.Date ) {
                    if( arg2 instanceof Number ) {
                        Integer dayNum = new Integer( ( (Number)arg2 ).intValue() );
                        return ( lastValue = new java.sql.Date( FormulaErrors.dateAdd( "d", dayNum, arg1 ).getTime() ) );
                    }
                }
                // Combinations not returned above end here and are added as two Numbers; an
                // operand that is not a Number makes the cast throw ClassCastException.
                return ( lastValue = new Double( ( (Number)arg1 ).doubleValue() + ( (Number)arg2 ).doubleValue() ) );
            }

            case 190: { // remainder
                if( ( arg1 == null ) || ( arg2 == null ) ) {
                    return null;
                } else {
                    // Both operands are rounded to the nearest whole number first (Math.rint, ties
                    // to even), so 7.6 mod 3.2 becomes 8 mod 3 = 2.0. A divisor that rounds to 0,
                    // such as 0.4, raises the division-by-zero error.
                    double dd1 = Math.rint( ( (Number)arg1 ).doubleValue() );
                    double dd2 = Math.rint( ( (Number)arg2 ).doubleValue() );
                    if( dd2 == 0 ) {
                        throw parser.formulaState.createException( "divide:  the value of the right-hand operand expression is zero." );
                    }

                    // A currency dividend gives a FormulaCurrency whose remainder is truncated to
                    // int. A plain number dividend gives a Double.
                    if( arg1 instanceof FormulaCurrency && arg2 instanceof Number ) {
                        return ( lastValue = new FormulaCurrency( (int)( dd1 % dd2 ) ) );
                    } else if( arg1 instanceof Number && arg2 instanceof Number ) {
                        return ( lastValue = new Double( dd1 % dd2 ) );
                    } else {
                        throw parser.formulaState.createException( "divide: Number or Currency expected. " );
                    }
                }

            }

            case 200: { // integer division
                if( ( arg2 == null ) || ( arg1 == null ) ) {
                    return null;
                }

                // div stays 1 only when arg2 is not a Number, and that case reaches the final type
                // error in every branch.
                double div = 1;
                if( arg2 instanceof Number ) {
                    div = ( (Number)arg2 ).doubleValue();
                    if( div == 0 ) {
                        throw parser.formulaState.createException( "divide:  the value of the right-hand operand expression is zero." );
                    }
                }

                // Only the dividend is rounded. The int cast then truncates the quotient toward
                // zero: 7 \ 2 is 3.5, giving 3.0, and -7 \ 2 gives -3.0. Currency divided by
                // currency gives a plain Double and sets parser.fieldFlag, while currency divided
                // by a number stays currency.
                if( arg1 instanceof FormulaCurrency ) {
                    if( arg2 instanceof FormulaCurrency ) {
                        double val = Math.rint( ( (Number)arg1 ).doubleValue() );
                        parser.fieldFlag = true;
                        return ( lastValue = new Double( (int)( val / div ) ) );
                    } else if( arg2 instanceof Number ) {
                        double val = Math.rint( ( (Number)arg1 ).doubleValue() );
                        return ( lastValue = new FormulaCurrency( (int)( val / div ) ) );
                    }
                }

                else if( arg1 instanceof Number ) {
                    if( arg2 instanceof FormulaCurrency ) {
                        throw parser.formulaState.createException( "divide:  rightValue 'Currency' - a number is required here" );
                    }
                    if( arg2 instanceof Number ) {
                        double val = Math.rint( ( (Number)arg1 ).doubleValue() );
                        return ( lastValue = new Double( (int)( val / div ) ) );
                    }
                }

                throw parser.formulaState.createException( "divide: Number or Currency expected. " );
            }

            case 210: { // division
                if( ( arg2 == null ) || ( arg1 == null ) ) {
                    return null;
                } else if( ( ( (Number)arg2 ).doubleValue() == 0 ) ) {
                    throw parser.formulaState.createException( "divide:  the value of the right-hand operand expression is zero." );
                }

                // Currency over currency gives their ratio as a Double and sets parser.fieldFlag.
                // Currency over a number stays currency, for example currency 10 / 4 gives
                // currency 2.5. A number over a currency is rejected.
                if( arg1 instanceof FormulaCurrency ) {
                    if( arg2 instanceof FormulaCurrency ) {
                        parser.fieldFlag = true;
                        lastValue = new Double( ( (Number)arg1 ).doubleValue() / ( (Number)arg2 ).doubleValue() );
                        return lastValue;
                    } else if( arg2 instanceof Number ) {
                        return ( lastValue = new FormulaCurrency( ( (Number)arg1 ).doubleValue()
                                                                  / ( (Number)arg2 ).doubleValue() ) );
                    }
                }

                else if( arg1 instanceof Number ) {
                    if( arg2 instanceof FormulaCurrency ) {
                        throw parser.formulaState.createException( "divide:  rightValue 'Currency' - a number is required here" );
                    }
                    if( arg2 instanceof Number ) {
                        return ( lastValue = new Double( ( (Number)arg1 ).doubleValue()
                                                         / ( (Number)arg2 ).doubleValue() ) );
                    }
                }

                throw parser.formulaState.createException( "divide: Number or Currency expected. " );
            }

            case 211: { // multiply
                if( arg1 == null || arg2 == null ) {
                    return null;
                } else if( ( arg1 instanceof FormulaCurrency ) && ( arg2 instanceof FormulaCurrency ) ) {
                    throw parser.formulaState.createException( "Error:  $*$" );
                } else if( ( arg1 instanceof FormulaCurrency ) || ( arg2 instanceof FormulaCurrency ) ) {
                    return ( lastValue = new FormulaCurrency( ( (Number)arg1 ).doubleValue()
                                                              * ( (Number)arg2 ).doubleValue() ) );
                }
                return ( lastValue = new Double( ( (Number)arg1 ).doubleValue()
                                                 * ( (Number)arg2 ).doubleValue() ) );
            }

            case 212: { // percentage
                if( ( arg2 == null ) || ( arg1 == null ) ) {
                    return null;
                }
                // a % b is a / b * 100, rounded half-even to two decimals and returned as a
                // BigDecimal: 1 % 3 gives 33.33 and 1 % 8 gives 12.50. Two currency operands also
                // set parser.fieldFlag.
                if( arg1 instanceof Number && arg2 instanceof Number ) {
                    double a = ( (Number)arg1 ).doubleValue();
                    double b = ( (Number)arg2 ).doubleValue();
                    if( b == 0 ) {
                        throw parser.formulaState.createException( "percentage (%):  the value of the right-hand operand expression is zero." );
                    }
                    BigDecimal val = new BigDecimal( ( a / b ) * 100 );
                    val = val.setScale( 2, BigDecimal.ROUND_HALF_EVEN );
                    if( ( arg1 instanceof FormulaCurrency ) && ( arg2 instanceof FormulaCurrency ) ) {
                        parser.fieldFlag = true;
                    }
                    lastValue = val;
                    return lastValue;
                } else {
                    throw parser.formulaState.createException( "percentage (%): Number or Currency expected. " );
                }
            }

            case 220: // unary plus
                // The operand is returned unchanged, whatever its type.
                if( ( arg2 instanceof String ) ) {
                    return ( lastValue = arg2 );
                }
                return ( lastValue = arg2 );

            case 221: { // negation
                // Only Numbers can be negated. A currency stays currency, and a zero gives
                // positive 0.0 instead of -0.0.
                if( !( arg2 instanceof Number ) ) {
                    throw parser.formulaState.createException( "The op for -" + arg2 + " must be a number" );
                }

                double d = ( (Number)arg2 ).doubleValue();
                if( arg2 instanceof FormulaCurrency ) {
                    return ( lastValue = new FormulaCurrency( -d ) );
                } else if( d == 0 ) // avoid -0
                {
                    return ( lastValue = new Double( 0d ) );
                }
                return ( lastValue = new Double( -d ) );
            }

            case 230: // cast to currency
                // Converts any Number through doubleValue; an operand that is not a Number makes
                // the cast throw.
                return ( lastValue = new FormulaCurrency( ( (Number)arg2 ).doubleValue() ) );

            case 240: { // power
                if( ( arg1 == null ) || ( arg2 == null ) ) {
                    return null;
                }

                double d1 = ( (Number)arg1 ).doubleValue();
                double d2 = ( (Number)arg2 ).doubleValue();

                // A currency exponent is rejected. A currency base keeps the currency class, for
                // example currency 2 ^ 3 gives currency 8.0. Any other numbers give a Double from
                // Math.pow.
                if( ( ( arg1 instanceof FormulaCurrency ) && ( arg2 instanceof FormulaCurrency ) )
                    || ( arg2 instanceof FormulaCurrency ) ) {
                    throw parser.formulaState.createException( "Error:  $^$" );
                }
                if( ( arg1 instanceof FormulaCurrency ) && ( arg2 instanceof Number ) ) {
                    return ( lastValue = new FormulaCurrency( Math.pow( d1, d2 ) ) );
                } else {
                    return ( lastValue = new Double( Math.pow( d1, d2 ) ) );
                }
            }

            default:
                // Operator codes not handled above evaluate to null.
                return null;
        }
    }

    /**
     * Checks whether the value is contained in an array, a range or a string.
     */
    static Object isIn( Object value, Object set ) {
        // An array is searched element by element through matchesAny, and a range is tested with
        // isInRange. A String set uses FormulaErrors.inStr, where any non-zero result means found.
        // Any other kind of set gives FALSE. eval has already ruled out null on either side.
        if( set instanceof Object[] ) {
            return matchesAny( value, (Object[])set );
        }
        if( set instanceof FormulaRange ) {
            return isInRange( value, (FormulaRange)set );
        }
        if( set instanceof String ) {
            if( ( (Integer)FormulaErrors.inStr( set, value ) ).intValue() != 0 ) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        return Boolean.FALSE;
    }

    /**
     * Checks whether the value equals an element or lies in a range element of the array.
     */
    private static Object matchesAny( Object value, Object[] values ) {
        // Returns TRUE at the first matching element. Range elements are tested with isInRange;
        // other elements match when FormulaErrors.compare returns 0. An empty array gives FALSE.
        for( int i = 0; i < values.length; i++ ) {
            if( values[i] instanceof FormulaRange ) {
                Object result;
                if( ( result = isInRange( value, (FormulaRange)values[i] ) ).equals( Boolean.TRUE ) ) {
                    return result;
                }
            } else if( FormulaErrors.compare( value, values[i] ) == 0 ) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Checks whether the value lies in the range, for dates, strings and numbers.
     */
    private static Object isInRange( Object value, FormulaRange range ) {
        // A range whose limits are each a Date or null is handled as a date range and compared by
        // epoch milliseconds, so value must then be a Date or the cast throws. A range with both
        // limits null accepts any value without casting it.
        if( range.getFrom() instanceof Date || range.getFrom() == null ) {
            if( range.getTo() instanceof Date || range.getTo() == null ) {
                boolean lowOk;
                if( range.getFrom() == null ) {
                    lowOk = true;
                } else if( range.isLowLimitIncluded() ) {
                    lowOk = ( (Date)range.getFrom() ).getTime() <= ( (Date)value ).getTime();
                } else {
                    lowOk = ( (Date)range.getFrom() ).getTime() < ( (Date)value ).getTime();
                }
                boolean highOk;
                if( range.getTo() == null ) {
                    highOk = true;
                } else if( range.isHighLimitIncluded() ) {
                    highOk = ( (Date)range.getTo() ).getTime() >= ( (Date)value ).getTime();
                } else {
                    highOk = ( (Date)range.getTo() ).getTime() > ( (Date)value ).getTime();
                }
                if( lowOk && highOk ) {
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            }
            // from is a Date but to is neither a Date nor null, so the limits are of mixed types
            // and nothing matches.
            if( range.getFrom() != null ) {
                return Boolean.FALSE;
            }
        }
        // A null from with a non-Date to continues here. If the limits or the value are not
        // numeric, the string branch is tried. That branch needs every non-null limit and the
        // value to be Strings, and otherwise gives FALSE.
        if( !( range.getFrom() instanceof Number ) && range.getFrom() != null || !( value instanceof Number ) ) {
            if( !( range.getFrom() instanceof String ) && range.getFrom() != null
                || !( range.getTo() instanceof String ) && range.getTo() != null || !( value instanceof String ) ) {
                return Boolean.FALSE;
            }
            // Strings are ordered by the default locale's Collator at TERTIARY strength, not by
            // char codes. For example, "b" lies in the inclusive range "a" to "c".
            Collator collator = Collator.getInstance();
            collator.setStrength( Collator.TERTIARY );
            boolean lowOk;
            if( range.getFrom() == null ) {
                lowOk = true;
            } else {
                int compare = collator.compare( (String)value, (String)range.getFrom() );
                lowOk = range.isLowLimitIncluded() ? compare >= 0 : compare > 0;
            }
            boolean highOk;
            if( range.getTo() == null ) {
                highOk = true;
            } else {
                int compare = collator.compare( (String)value, (String)range.getTo() );
                highOk = range.isHighLimitIncluded() ? compare <= 0 : compare < 0;
            }
            if( lowOk && highOk ) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        // Numeric branch: value is a Number and from is a Number or null; a to limit that is not
        // numeric makes the range not match. Values are compared as doubles, so 5 in 1 to 5 with
        // the high limit excluded gives FALSE.
        if( !( range.getTo() instanceof Number ) && range.getTo() != null ) {
            return Boolean.FALSE;
        }
        boolean lowOk;
        if( range.getFrom() == null ) {
            lowOk = true;
        } else if( range.isLowLimitIncluded() ) {
            lowOk = ( (Number)value ).doubleValue() >= ( (Number)range.getFrom() ).doubleValue();
        } else {
            lowOk = ( (Number)value ).doubleValue() > ( (Number)range.getFrom() ).doubleValue();
        }
        boolean highOk;
        if( range.getTo() == null ) {
            highOk = true;
        } else if( range.isHighLimitIncluded() ) {
            highOk = ( (Number)value ).doubleValue() <= ( (Number)range.getTo() ).doubleValue();
        } else {
            highOk = ( (Number)value ).doubleValue() < ( (Number)range.getTo() ).doubleValue();
        }
        if( lowOk && highOk ) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Returns the part of a string or array selected by a 1-based index or a range of indices.
     * Negative indices count from the end of a string.
     */
    private static Object subscript( Object index, Object source ) {
        // For strings, index 1 is the first character and -1 the last. "Hello"[2] is taken by
        // FunctionCall.mid from position 2 for 1 character, and "Hello"[-1] is substring(4, 5),
        // "o". Index 0 or an index beyond the length gives an empty string. Index or source types
        // not handled below give null.
        if( index != null && source != null ) {
            if( source instanceof String ) {
                String str = (String)source;
                int length = str.length();
                if( index instanceof FormulaRange ) {
                    // A missing low limit is read as 0, which fails the check below, so an
                    // open-low range gives an empty string. A missing high limit is read as the
                    // string length.
                    int from = ( (FormulaRange)index ).getFrom() == null ? 0
                                    : ( (Number)( (FormulaRange)index ).getFrom() ).intValue();
                    int to = ( (FormulaRange)index ).getTo() == null ? length
                                    : ( (Number)( (FormulaRange)index ).getTo() ).intValue();
                    // Two negative limits given high to low are swapped, so -1 to -3 is read as -3
                    // to -1.
                    if( from < 0 && to < 0 && from > to ) {
                        int swap = from;
                        from = to;
                        to = swap;
                    }
                    // Positive limits go through mid with length to - from + 1; for example,
                    // "Hello"[2 to 4] takes 3 characters from position 2. Negative limits count
                    // from the end: "Hello"[-3 to -1] becomes substring(2, 5), "llo".
                    if( from <= to && from != 0 && to != 0 && Math.abs( from ) <= length && Math.abs( to ) <= length ) {
                        if( from > 0 ) {
                            return FunctionCall.mid( source, new Integer( from ), new Integer( to - from + 1 ) );
                        }
                        return str.substring( length + from, length + to + 1 );
                    }
                    return "";
                }
                if( index instanceof Number ) {
                    int pos;
                    if( ( pos = ( (Number)index ).intValue() ) != 0 && Math.abs( pos ) <= length ) {
                        if( pos > 0 ) {
                            return FunctionCall.mid( source, new Integer( pos ), new Integer( 1 ) );
                        }
                        return str.substring( length + pos, length + pos + 1 );
                    }
                    return "";
                }
            }
            // Arrays use 1-based positions and no negative indexing: {10,20,30}[2] is 20, and [2
            // to 3] copies elements 2 and 3 into a new array. A position out of range, a low limit
            // above the high one, or a missing low limit gives null.
            if( source instanceof Object[] ) {
                Object[] array = (Object[])source;
                if( index instanceof Number ) {
                    int pos;
                    if( ( pos = ( (Number)index ).intValue() ) >= 1 && pos <= array.length ) {
                        return array[pos - 1];
                    }
                    return null;
                }
                if( index instanceof FormulaRange ) {
                    int from;
                    if( ( from = ( (FormulaRange)index ).getFrom() == null ? 0
                                    : ( (Number)( (FormulaRange)index ).getFrom() ).intValue() ) >= 1 && from <= array.length ) {
                        int to;
                        if( ( to = ( (FormulaRange)index ).getTo() == null ? array.length
                                        : ( (Number)( (FormulaRange)index ).getTo() ).intValue() ) >= 1
                            && to <= array.length ) {
                            if( from > to ) {
                                return null;
                            }
                            ArrayList list = new ArrayList( to - from + 1 );
                            for( int i = from - 1; i < to; i++ ) {
                                list.add( array[i] );
                            }
                            return list.toArray();
                        }
                        return null;
                    }
                    return null;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Derives the static result type from the operand types without evaluating anything. It throws
     * a ReportException when the operand types do not fit the operator. Type codes are compared as
     * plain ints: the range operators return 128 plus their limit type, arrays are recognised by
     * FormulaEngine.isArrayType, and 256 is subtracted from an array type to get its element type.
     * Types 0 and 1024 on an operand are mostly passed through rather than rejected.
     */
    public final int getValueType( FormulaEngine parser ) throws ReportException {
        int expr_type = -1;
        int op_type;
        // The unary operators read only right, so expr_type stays -1 for them. Every other
        // operator needs both operands, and the exception says which one is missing.
        if( ( operator != 124 ) && ( operator != 220 ) && ( operator != 221 ) && ( operator != 174 )
            && ( operator != 175 ) && ( operator != 176 ) && ( operator != 177 ) && ( operator != 230 ) ) {
            if( left == null ) {
                throw ReportExceptionFactory.createReportException( parser.report.getEngine(),
                        "Missing left Operand" ); //$NON-NLS-1$
            }
            expr_type = left.getValueType( parser );
            if( right == null ) {
                throw ReportExceptionFactory.createReportException( parser.report.getEngine(),
                        "Missing right Operand" ); //$NON-NLS-1$
            }
            op_type = right.getValueType( parser );

        } else {
            if( right == null ) {
                throw ReportExceptionFactory.createReportException( parser.report.getEngine(),
                        "Missing Operand" ); //$NON-NLS-1$
            }
            op_type = right.getValueType( parser );
        }
        switch( operator ) {
            case 109:
            case 112:
                // OR and AND of two type-6 operands return 6 directly. Any other combination
                // breaks out to the shared check after the switch, which needs type 8, 0 or 1024
                // on both sides.
                if( expr_type == 6 && op_type == 6 ) {
                    return 6;
                }
                break;

            case 114:
            case 115:
            case 116:
                break;

            case 124:
                // The operand must be of type 8, 0 or 1024, and the result is 8.
                if( ( op_type != 8 ) && ( op_type != 0 ) && ( op_type != 1024 ) ) {
                    throw parser.formulaState.createTypeException( 1, new int[] { 8 }, expr_type, context, this );
                }
                return 8;

            case 132:
                // The left side must be type 11, and the right side type 11 or 267.
                if( expr_type != 11 ) {
                    throw parser.formulaState.createTypeException( 1, new int[] { 11 }, expr_type, context, this );
                }
                if( ( op_type != 11 ) && ( op_type != 267 ) ) {
                    throw parser.formulaState.createTypeException( 2, new int[] { 11, 267 }, op_type, context, this );
                }
                return 8;

            case 133:
                if( expr_type != 11 ) {
                    throw parser.formulaState.createTypeException( 1, new int[] { 11 }, expr_type, context, this );
                }
                if( ( op_type != 11 ) && ( op_type != 267 ) ) {
                    throw parser.formulaState.createTypeException( 2, new int[] { 11 }, op_type, context, this );
                }
                return 8;

            case 134:
                // The left operand is the index, of type 6 or 134 (128 + 6, the type a range
                // operator gives for type-6 limits); the right operand is the value being indexed.
                // A type-11 value stays 11. A range index on an array keeps the array type. A
                // single index returns the element type, which is the array type minus 256.
                if( expr_type != 134 && expr_type != 6 ) {
                    throw parser.formulaState.createTypeException( 1, new int[] { 6, 134 }, expr_type, context, this );
                }
                if( !FormulaEngine.isArrayType( op_type ) && op_type != 11 ) {
                    throw parser.formulaState.createTypeException( 2, new int[] { 256, 11 }, op_type, context, this );
                }
                if( op_type == 11 ) {
                    return 11;
                }
                if( expr_type == 134 ) {
                    return op_type;
                }
                return op_type - 256;

            case 135:
                // The right side may be type 11, an array, a range or a range array. The left side
                // must equal the element type, found by subtracting 256, 128 or 384 from op_type.
                // For a type-15 left, element types 9 and 10 are shifted by 6 or 5 to reach 15;
                // for example, op_type 265 gives 265 - 256 + 6 = 15. Type 6 against element type 7
                // is also accepted.
                if( expr_type != -1 && expr_type != 0 && expr_type != 1024 ) {
                    if( op_type != 11 && !FormulaEngine.isArrayType( op_type ) && !FormulaEngine.isRangeType( op_type )
                        && !FormulaEngine.isRangeArrayType( op_type ) ) {
                        throw parser.formulaState.createTypeException( 2, new int[] { 256, 128, 384, 11 }, op_type, context, this );
                    }
                    int offset = 0;
                    if( expr_type == 15 ) {
                        if( op_type != 9 && op_type - 128 != 9 && op_type - 256 != 9 ) {
                            if( op_type == 10 || op_type - 128 == 10 || op_type - 256 == 10 ) {
                                offset = 5;
                            }
                        } else {
                            offset = 6;
                        }
                    }
                    if( expr_type == 6 && op_type - 256 + offset == 7 ) {
                        return 8;
                    }
                    if( expr_type != op_type - 256 + offset && expr_type != op_type - 128 + offset
                        && expr_type != op_type - 384 + offset && op_type != 11 ) {
                        // Before the mismatch is reported, the right type is reduced to its plain
                        // element type for the message, for example 262 becomes 6.
                        if( op_type >= 384 ) {
                            op_type -= 384;
                        }
                        if( op_type >= 256 ) {
                            op_type -= 256;
                        }
                        if( op_type >= 128 ) {
                            op_type -= 128;
                        }
                        throw ReportExceptionFactory.createReportException( parser.report.getEngine(),
                                "Type of left operand (" + FormulaEngine.getTypeName( expr_type )
                                + ") does not match the type of right operand (" + FormulaEngine.getTypeName( op_type ) + ")." );
                    }
                    return 8;
                }
                throw ReportExceptionFactory.createReportException( parser.report.getEngine(), "Left value required." );

            // value equality
            case 141:
            case 142:
            case 143:
            case 144:
            case 145:
            case 146:
                // Both sides need a known type, and if either side is 1024 the result is 1024.
                // Otherwise the types must agree modulo 128: = and <> accept a value against a
                // range of the same type, while the ordering operators need identical types. The
                // pairs (6,7), (9,10), (9,15) and (10,15) are accepted in either order. For
                // example, 6 = 134 passes because 134 % 128 = 6, but 6 > 134 throws.
                if( ( expr_type == -1 ) || ( expr_type == 0 ) ) {
                    throw ReportExceptionFactory.createReportException( parser.report.getEngine(),
                            "Left value required - a left value is missing, the left value returns no value or the value type could not derived." ); //$NON-NLS-1$
                }

                else if( op_type == -1 || op_type == 0 ) {
                    throw ReportExceptionFactory.createReportException( parser.report.getEngine(),
                            "Right value required - a right value is missing, the right value returns no value or the value type could not derived." ); //$NON-NLS-1$
                } else if( ( op_type != 1024 ) && ( expr_type != 1024 ) ) {
                    if( ( op_type % 128 == expr_type % 128
                          && ( operator == 141 || operator == 142 || op_type == expr_type ) )
                        || isOperandPair( expr_type, op_type, 6, 7 )
                        || isOperandPair( expr_type, op_type, 9, 10 )
                        || isOperandPair( expr_type, op_type, 9, 15 )
                        || isOperandPair( expr_type, op_type, 10, 15 ) ) {
                        return 8;
                    }
                    throw parser.formulaState.createTypeException( 2, new int[] { expr_type }, op_type, context, this );
                } else {
                    return 1024;
                }

            case 150:
                // Concatenation yields type 11 without checking the operand types.
                return 11;

            // ranges
            case 170:
            case 171:
            case 172:
            case 173:
                // Two-limit ranges produce 128 plus the left limit type, so 6 to 6 gives 134. The
                // right type is only checked for being known, not for matching the left type.
                if( expr_type != 0 && expr_type != -1 && expr_type != 1024 ) {
                    if( op_type != 0 && op_type != -1 && op_type != 1024 ) {
                        return 128 + expr_type;
                    }
                    throw ReportExceptionFactory.createReportException( parser.report.getEngine(), "Value required." );
                }
                throw ReportExceptionFactory.createReportException( parser.report.getEngine(), "Value required." );

            case 174:
            case 175:
            case 176:
            case 177:
                // One-sided ranges produce 128 plus the type of their single operand.
                if( op_type != 0 && op_type != -1 && op_type != 1024 ) {
                    return 128 + op_type;
                }
                throw ReportExceptionFactory.createReportException( parser.report.getEngine(), "Value required." );

            // value arithmetics
            case 181:
                // Subtraction result by left type. 6 stays 6, or becomes 7 against 7. 7 stays 7. 9
                // minus 9 or 15, and 15 minus 15 or 9, give 6, while minus 6 keeps the left type;
                // 10 minus 10 gives 6. Types 0 and 1024 on the right keep the left type, except
                // that a left 0 or 1024 takes the right's 0 or 1024.
                switch( expr_type ) {
                    case 0:
                    case 1024:
                        if( op_type == 1024 ) {
                            return 1024;
                        }
                        if( op_type == 0 ) {
                            return 0;
                        }
                        return expr_type;
                    case 6:
                        if( op_type == 6 ) {
                            return 6;
                        }
                        if( op_type == 7 ) {
                            return 7;
                        }
                        if( op_type == 0 ) {
                            return 6;
                        }
                        if( op_type == 1024 ) {
                            return 6;
                        }
                        throw parser.formulaState.createTypeException( 2, new int[] { 6, 7 }, op_type, context, this );
                    case 7:
                        if( op_type != 6 && op_type != 7 ) {
                            if( op_type == 0 ) {
                                return 7;
                            }
                            if( op_type == 1024 ) {
                                return 7;
                            }
                            throw parser.formulaState.createTypeException( 2, new int[] { 6, 7 }, op_type, context, this );
                        }
                        return 7;
                    case 9:
                        if( op_type != 9 && op_type != 15 ) {
                            if( op_type == 6 ) {
                                return 9;
                            }
                            if( op_type == 0 ) {
                                return 9;
                            }
                            if( op_type == 1024 ) {
                                return 9;
                            }
                            throw parser.formulaState.createTypeException( 2, new int[] { 6, 9 }, op_type, context, this );
                        }
                        return 6;
                    case 10:
                        if( op_type == 10 ) {
                            return 6;
                        }
                        if( op_type == 6 ) {
                            return 10;
                        }
                        if( op_type == 0 ) {
                            return 10;
                        }
                        if( op_type == 1024 ) {
                            return 10;
                        }
                        throw parser.formulaState.createTypeException( 2, new int[] { 6, 10 }, op_type, context, this );
                    case 15:
                        if( op_type != 15 && op_type != 9 ) {
                            if( op_type == 6 ) {
                                return 15;
                            }
                            if( op_type == 0 ) {
                                return 15;
                            }
                            if( op_type == 1024 ) {
                                return 15;
                            }
                            throw parser.formulaState.createTypeException( 2, new int[] { 6, 15 }, op_type, context, this );
                        }
                        return 6;
                    default:
                        throw parser.formulaState.createTypeException( 1, new int[] { 6, 7, 9, 10, 15 }, expr_type, context, this );
                }

            case 182: {
                // Without arrays, the result depends on the left type. Types 0 and 1024 take the
                // right type. 6 takes a right type of 6, 7, 9, 10 or 15. 9 and 10 keep their type
                // with 6 or themselves and give 15 with each other or with 15. 11 stays 11. 15
                // stays 15 with 6, 9, 10 or 15, and 11 on the right gives 11.
                if( !FormulaEngine.isArrayType( expr_type ) && !FormulaEngine.isArrayType( op_type ) ) {
                    switch( expr_type ) {
                        case 0:
                        case 1024:
                            return op_type;
                        case 6:
                            if( op_type == 6 ) {
                                return 6;
                            }
                            if( op_type == 7 ) {
                                return 7;
                            }
                            if( op_type == 10 ) {
                                return 10;
                            }
                            if( op_type == 9 ) {
                                return 9;
                            }
                            if( op_type == 15 ) {
                                return 15;
                            }
                            if( op_type == 0 ) {
                                return 6;
                            }
                            if( op_type == 1024 ) {
                                return 6;
                            }
                            throw parser.formulaState.createTypeException( 2, new int[] { 6, 7, 9, 10, 15 }, op_type, context, this );
                        case 7:
                            if( op_type != 6 && op_type != 7 ) {
                                if( op_type == 0 ) {
                                    return 7;
                                }
                                if( op_type == 1024 ) {
                                    return 7;
                                }
                                throw parser.formulaState.createTypeException( 2, new int[] { 6, 7 }, op_type, context, this );
                            }
                            return 7;
                        case 9:
                            if( op_type != 9 && op_type != 6 ) {
                                if( op_type != 15 && op_type != 10 ) {
                                    if( op_type == 0 ) {
                                        return 11;
                                    }
                                    if( op_type == 1024 ) {
                                        return 11;
                                    }
                                    throw parser.formulaState.createTypeException( 2, new int[] { 6, 9, 10, 15 }, op_type, context, this );
                                }
                                return 15;
                            }
                            return 9;
                        case 10:
                            if( op_type != 10 && op_type != 6 ) {
                                if( op_type != 15 && op_type != 9 ) {
                                    if( op_type == 11 ) {
                                        return 11;
                                    }
                                    throw parser.formulaState.createTypeException( 2, new int[] { 6, 11, 9, 10, 15 }, op_type, context, this );
                                }
                                return 15;
                            }
                            return 10;
                        case 11:
                            if( op_type == 11 ) {
                                return 11;
                            }
                            if( op_type == 0 ) {
                                return 11;
                            }
                            if( op_type == 1024 ) {
                                return 11;
                            }
                            throw parser.formulaState.createTypeException( 2, new int[] { 11 }, op_type, context, this );
                        case 15:
                            if( op_type != 15 && op_type != 10 && op_type != 9 && op_type != 6 ) {
                                if( op_type == 11 ) {
                                    return 11;
                                }
                                throw parser.formulaState.createTypeException( 2, new int[] { 11, 9, 10, 15 }, op_type, context, this );
                            }
                            return 15;
                        default:
                            throw parser.formulaState.createTypeException( 2, new int[] { 6, 7, 11, 9, 10, 15 }, expr_type, context, this );
                    }
                }
                // an array operand: keep the array type in expr_type
                if( FormulaEngine.isArrayType( op_type ) ) {
                    int swap = op_type;
                    op_type = expr_type;
                    expr_type = swap;
                }
                // Same offset rule as IN: against a type-15 scalar, array element types 9 and 10
                // are shifted to 15. For example, 6 added to an array of type 262 matches 262 -
                // 256 = 6 and returns 262. Two arrays of identical type also pass.
                int offset = 0;
                if( op_type == 15 ) {
                    if( expr_type - 256 == 9 ) {
                        offset = 6;
                    } else if( expr_type - 256 == 10 ) {
                        offset = 5;
                    }
                }
                // A type-6 scalar may be added to an array whose element type is 7, and the array
                // type is kept.
                if( op_type == 6 && expr_type - 256 + offset == 7 ) {
                    return expr_type;
                }
                if( op_type != expr_type - 256 + offset && op_type != expr_type ) {
                    if( expr_type >= 384 ) {
                        expr_type -= 384;
                    }
                    if( expr_type >= 256 ) {
                        expr_type -= 256;
                    }
                    if( expr_type >= 128 ) {
                        expr_type -= 128;
                    }
                    throw ReportExceptionFactory.createReportException( parser.report.getEngine(),
                            "Type of right operand (" + FormulaEngine.getTypeName( op_type )
                            + ") does not match the type of left operand (" + FormulaEngine.getTypeName( expr_type ) + ")." );
                }
                return expr_type;
            }

            case 190:
            case 200:
            case 210:
            case 211:
            case 212:
            case 240:
                // Both sides 0 give 0, and both sides 1024 give 1024. When one side is 0 or 1024,
                // the other side's type is returned unchecked: 0 * 7 gives 7, and 0 with 1024
                // gives 1024. Two known types must each be 6 or 7 and give 6, and power rejects a
                // type-7 exponent.
                if( expr_type == 0 && op_type == 0 ) {
                    return 0;
                }

                if( expr_type == 1024 && op_type == 1024 ) {
                    return 1024;
                }

                if( ( expr_type != 0 ) && ( expr_type != 1024 ) ) {
                    if( ( op_type != 0 ) && ( op_type != 1024 ) ) {
                        if( ( expr_type != 6 ) && ( expr_type != 7 ) ) {
                            throw parser.formulaState.createTypeException( 1, new int[] { 6, 7 }, op_type, context, this );
                        }
                        if( ( op_type != 6 ) && ( op_type != 7 ) ) {
                            throw parser.formulaState.createTypeException( 2, new int[] { 6, 7 }, op_type, context, this );
                        }
                        if( ( operator == 240 )
                            && ( ( ( expr_type == 7 ) && ( op_type == 7 ) ) || ( op_type == 7 ) ) ) {
                            throw parser.formulaState.createException( "Error:  Cannot exponentiate to the power of a currency" );
                        }
                        return 6;
                    }
                    return expr_type;
                }
                return op_type;

            case 220:
            case 221:
                // Types 0 and 1024 pass through; any other operand must be type 6.
                if( op_type == 0 ) {
                    return 0;
                }
                if( op_type == 1024 ) {
                    return 1024;
                }
                if( op_type != 6 ) {
                    throw parser.formulaState.createTypeException( 2, new int[] { 6 }, op_type, context, this );
                }
                return 6;

            case 230:
                // Accepts type 6 or 7 and always yields 7.
                if( op_type != 6 && op_type != 7 ) {
                    throw parser.formulaState.createTypeException( 2, new int[] { 6, 7 }, op_type, context, this );
                }
                return 7;

            default:
                // Unknown operator codes report -1 instead of throwing.
                return -1; // don't know
        }
        // boolean operators
        if( expr_type != 8 && expr_type != 0 && expr_type != 1024 ) {
            throw parser.formulaState.createTypeException( 1, new int[] { 8, 6 }, expr_type, context, this );
        }
        if( op_type != 8 && op_type != 0 && op_type != 1024 ) {
            throw parser.formulaState.createTypeException( 1, new int[] { 8, 6 }, op_type, context, this );
        }
        return 8;
    }

    /**
     * Test if parts of an operation are for example of String and Stringarray, because a String is getting evaluated to a StringArray.
     * @param expr_type - the left operand type
     * @param op_type - the right operand type
     * @param part1 - the first to test for
     * @param part2 - the second to test for
     * @return <b>true</b> means the operation is ok - <b>false</b> means no.
     */
    private static boolean isOperandPair( int expr_type, int op_type, int part1, int part2 ) {
        // The order does not matter: (6,7) and (7,6) both match the pair 6, 7.
        if( expr_type == part1 && op_type == part2 ) {
            return true;
        } else if( op_type == part1 && expr_type == part2 ) {
            return true;
        }
        return false;
    }

    /**
     * Check whether this expression is allowed in its context. Operators have no restrictions.
     */
    public final void checkContext( FormulaEngine parser, int st_inside ) throws ReportException {
    }

    public final int getEvaluateTime( FormulaEngine parser ) throws ReportException {
        // Returns the larger of the children's evaluation times, with a missing child counting as
        // 0. A left result of 2 is returned without asking the right child. For example, left 1
        // and right 0 give 1.
        int l = 0, r = 0;
        if( left != null ) {
            l = left.getEvaluateTime( parser );
        }
        if( l == 2 ) {
            return l;
        }

        if( right != null ) {
            r = right.getEvaluateTime( parser );
        }

        if( l > r ) {
            return l;
        }
        return r;
    }

    public final String toString() {
        String ret;
        // Unknown codes print as OP(code) with both children. Known unary operators print in
        // prefix form with right only, and other operators in infix form; a null child prints as
        // "null".
        if( ( ret = FormulaEngine.functionIdMap.getString( operator ) ) == null ) {
            // operator not in map
            return "(" + left + " OP(" + ( operator ) + ") " + right + ")";
        }

        switch( operator ) {
            case 124:
            case 174:
            case 175:
            case 176:
            case 177:
            case 220:
            case 221:
                return "(" + ret + " " + String.valueOf( right ) + ")";
            default:
                return "(" + String.valueOf( left ) + " " + ret + " " + String.valueOf( right ) + ")";
        }

    }

    /**
     * Renders the node as SQL for the given Database. It returns null when an operand needed for
     * the SQL is missing, and throws FormulaErrors.notSupported when the final generic path has no
     * symbol. Children are rendered first: NOT, OR and AND pass forParameter true to them, other
     * operators pass false. Many operators return early with special forms, and the rest end as
     * "(left SYMBOL right)" using operatorSymbols.
     */
    public final String toSql( FormulaEngine parser, Database con, boolean useAS, boolean forParameter ) throws ReportException {
        if( right == null ) {
            return null;
        }
        String leftstr = "", rightstr = null;
        if( ( operator == 124 ) || ( operator == 109 ) || ( operator == 112 ) ) {
            // NOT renders only right, so leftstr stays empty.
            if( operator != 124 ) {
                leftstr = left.toSql( parser, con, useAS, true );
            }
            rightstr = right.toSql( parser, con, useAS, true );
        } else {
            switch( operator ) {
                // Unary plus and cast to currency render no left part, so with their empty symbols
                // x becomes "(x)". Negation uses "0" as the left part, so -x becomes "(0-x)".
                case 220:
                case 230:
                    break;
                case 221:
                    leftstr = "0";
                    break;

                default:
                    // A binary operator with no left operand has no SQL form.
                    if( left == null ) {
                        return null;
                    }
                    leftstr = left.toSql( parser, con, useAS, false );
            }
            rightstr = right.toSql( parser, con, useAS, false );
        }
        String operSymbol = OperatorNode.operatorSymbols.getString( operator );
        switch( operator ) {
            case 124: {
                return "(NOT ( " + rightstr + " ))";
            }

            case 132: // LIKE: map the wildcards * and ? to SQL, a ? after { is kept
                rightstr = rightstr.replace( '*', '%' );
                // Each ? that is not preceded by { becomes _, so 'a?b*' becomes 'a_b%'. The search
                // restarts just after the position last found.
                for( int i = 0; rightstr.indexOf( "?", i ) != -1; i++ ) {
                    if( ( i = rightstr.indexOf( "?", i ) ) == 0 || rightstr.charAt( i - 1 ) != '{' ) {
                        rightstr = rightstr.substring( 0, i ) + '_' + rightstr.substring( i + 1 );
                    }
                }
                break;

            case 133: { // starts with
                FormulaValue formValue = null;
                if( this.right instanceof FormulaValue ) {
                    formValue = (FormulaValue)this.right;
                }
                // A right literal in mode 2300, or whose type has the 0x100 bit, holds an array;
                // each element becomes one LIKE term, built by buildLikeClause.
                if( formValue != null
                    && ( formValue.mode == 2300 || ( formValue.getValueType( parser ) & 0x100 ) == 256 ) ) {
                    return buildLikeClause( leftstr, (Object[])formValue.value, parser, con );
                }
                if( formValue == null ) {
                    // A right operand that is not a literal gets '%' appended in SQL, using the
                    // database's concatenation.
                    rightstr = con.sqlConcat( rightstr, "'%'" );
                    break;
                }
                // A literal is handled as rendered SQL text: * becomes % and the last character,
                // taken to be the closing quote, is replaced by %'. So 'abc' becomes 'abc%', and
                // the result is (x LIKE 'abc%').
                rightstr = rightstr.replace( '*', '%' );
                rightstr = rightstr.substring( 0, rightstr.length() - 1 ) + "%'";
                break;
            }

            case 135: // IN
                try {
                    // A multi-value prompt field on the right is evaluated now, and its values are
                    // expanded by buildInClause. If the value is not an array, the
                    // ClassCastException is only logged and the other forms below are tried.
                    if( this.right instanceof FieldRef && ( (FieldRef)this.right ).value instanceof PromptField
                        && ( ( (Field)( (FieldRef)this.right ).value ).getValueType() & 0x100 ) == 256 ) {
                        Object[] paramValue = (Object[])( (FieldRef)this.right ).eval( parser );
                        return buildInClause( leftstr, paramValue, parser, con, useAS );
                    }
                } catch( ClassCastException ex ) {
                    if( ReportLog.isDebug() ) {
                        ReportLog.debug( (Object)"right operand in toSQL for 'in' keyword is not an array -> classCast problem." );
                    }
                }
                if( this.right instanceof FormulaValue ) {
                    FormulaValue formValue = (FormulaValue)this.right;
                    // A literal that is neither in mode 2300 nor flagged with 0x100 holds a single
                    // value rather than an array.
                    if( formValue.mode != 2300 && ( formValue.getValueType( parser ) & 0x100 ) != 256 ) {
                        // A range literal is split into a low comparison (>= or >, depending on
                        // inclusion) and a high one (<= or <). Each is rendered through a
                        // temporary OperatorNode on the same left operand, and the two are joined
                        // with AND. A range with neither limit returns null.
                        if( formValue.value instanceof FormulaRange ) {
                            FormulaRange range = (FormulaRange)formValue.value;

                            String opMinString = null;
                            if( range.getFrom() != null ) {
                                int minOper;
                                if( range.isLowLimitIncluded() ) {
                                    minOper = 144;
                                } else {
                                    minOper = 143;
                                }
                                // use greater then as root
                                OperatorNode optree = new OperatorNode( minOper, this.left, new FormulaValue( range.getFrom(),
                                        range.getValueType( parser ), this.context ), this.context );
                                opMinString = optree.toSql( parser, con, useAS, forParameter );
                            }

                            if( range.getTo() != null ) {
                                String innerOpString = opMinString != null ? opMinString + " AND " : "";
                                int maxOper;
                                if( range.isHighLimitIncluded() ) {
                                    maxOper = 146;
                                } else {
                                    maxOper = 145;
                                }
                                OperatorNode optree = new OperatorNode( maxOper, this.left, new FormulaValue( range.getTo(),
                                        range.getValueType( parser ), this.context ), this.context );
                                opMinString = innerOpString + optree.toSql( parser, con, useAS, forParameter );
                            }
                            return opMinString;
                        }
                        // A scalar, non-range literal is a substring test, which has no SQL form
                        // here.
                        throw FormulaErrors.notSupported();
                    }
                    // Array literals are expanded by buildInClause.
                    return buildInClause( leftstr, (Object[])formValue.value, parser, con, useAS );
                }
                // the right operand is a range expression
                if( this.right instanceof OperatorNode ) {
                    OperatorNode operatorright = (OperatorNode)this.right;

                    String opMinString = "";
                    String opMaxString = "";
                    // Two-limit range nodes take their limits from the range node's left and
                    // right. One-sided nodes take only its right. Inclusion decides between >= and
                    // > and between <= and <.
                    switch( operatorright.operator ) {
                        case 170:
                            opMinString = OperatorNode.operatorSymbols.getString( 144 )
                                          + operatorright.left.toSql( parser, con, useAS, forParameter );
                            opMaxString = OperatorNode.operatorSymbols.getString( 146 )
                                          + operatorright.right.toSql( parser, con, useAS, forParameter );
                            break;
                        case 171:
                            opMinString = OperatorNode.operatorSymbols.getString( 144 )
                                          + operatorright.left.toSql( parser, con, useAS, forParameter );
                            opMaxString = OperatorNode.operatorSymbols.getString( 145 )
                                          + operatorright.right.toSql( parser, con, useAS, forParameter );
                            break;
                        case 172:
                            opMinString = OperatorNode.operatorSymbols.getString( 143 )
                                          + operatorright.left.toSql( parser, con, useAS, forParameter );
                            opMaxString = OperatorNode.operatorSymbols.getString( 146 )
                                          + operatorright.right.toSql( parser, con, useAS, forParameter );
                            break;
                        case 173:
                            opMinString = OperatorNode.operatorSymbols.getString( 143 )
                                          + operatorright.left.toSql( parser, con, useAS, forParameter );
                            opMaxString = OperatorNode.operatorSymbols.getString( 145 )
                                          + operatorright.right.toSql( parser, con, useAS, forParameter );
                            break;
                        case 174:
                            opMinString = OperatorNode.operatorSymbols.getString( 144 )
                                          + operatorright.right.toSql( parser, con, useAS, forParameter );
                            break;
                        case 175:
                            opMinString = OperatorNode.operatorSymbols.getString( 143 )
                                          + operatorright.right.toSql( parser, con, useAS, forParameter );
                            break;
                        case 176:
                            opMaxString = OperatorNode.operatorSymbols.getString( 146 )
                                          + operatorright.right.toSql( parser, con, useAS, forParameter );
                            break;
                        case 177:
                            opMaxString = OperatorNode.operatorSymbols.getString( 145 )
                                          + operatorright.right.toSql( parser, con, useAS, forParameter );
                            break;
                        default:
                    }
                    // The parts are joined with AND and wrapped in parentheses, for example (x >=
                    // 1 AND x < 5). An unknown range code leaves both parts empty, and control
                    // continues to the generic path.
                    String globalOp = "";
                    if( opMinString.length() > 0 ) {
                        globalOp += leftstr + opMinString;
                    }

                    if( opMaxString.length() > 0 ) {
                        if( globalOp.length() > 0 ) {
                            globalOp += OperatorNode.operatorSymbols.getString( 112 );
                        }
                        globalOp += leftstr + opMaxString;
                    }
                    if( globalOp.length() > 0 ) {
                        return "(" + globalOp + ")";
                    }
                }
                // Other right operands reach the generic path and render as "(left BETWEEN
                // right)".
                break;

            case 141:
                if( ( leftstr != null ) && ( rightstr != null ) ) {
                    // check if we have only one boolean value, not a statement, so
                    // we have to check for != 0

                    if( left.getValueType( parser ) == 8 ) {
                        if( !( left instanceof FieldRef ) ) {
                            if( "(1=1)".equals( rightstr ) ) {
                                return leftstr;
                            } else if( "(1=0)".equals( rightstr ) ) {
                                return "NOT (" + leftstr + ")";
                            }
                        } else {
                            if( "(1=1)".equals( rightstr ) ) {
                                return "NOT ("
                                       + left.toSql( parser, con, useAS, false )
                                       + " = 0)";
                            } else if( "(1=0)".equals( rightstr ) ) {
                                return left.toSql( parser, con, useAS, false ) + " = 0";
                            }
                        }
                    }

                    // Mirror of the left-side case, for a type-8 right side compared with (1=0) or
                    // (1=1) on the left.
                    if( this.right.getValueType( parser ) == 8 ) {
                        if( !( this.right instanceof FieldRef ) ) {
                            if( "(1=0)".equals( leftstr ) ) {
                                return "NOT (" + rightstr + ")";
                            } else if( "(1=1)".equals( leftstr ) ) {
                                return rightstr;
                            }
                        } else {
                            if( "(1=0)".equals( leftstr ) ) {
                                return this.right.toSql( parser, con, useAS, false ) + " = 0";
                            } else if( "(1=1)".equals( leftstr ) ) {
                                return "NOT ("
                                       + this.right.toSql( parser, con, useAS, false )
                                       + " = 0)";
                            }
                        }
                    }

                    //-- check for in-expression
                    if( this.right instanceof FieldRef && ( (FieldRef)this.right ).value instanceof PromptField
                        && ( ( (Field)( (FieldRef)this.right ).value ).getValueType() & 0x100 ) == 256 ) {
                        // Equality against a multi-value prompt becomes an IN list of the prompt's
                        // current values.
                        Object[] paramValue = (Object[])( (FieldRef)this.right ).eval( parser );
                        return buildInClause( leftstr, paramValue, parser, con, useAS );
                    }
                }
                // An array literal (mode 2300) on either side also becomes an IN list, with the
                // other side as the expression being tested.
                if( this.right instanceof FormulaValue && ( (FormulaValue)this.right ).mode == 2300 ) {
                    return buildInClause( leftstr, (Object[])( (FormulaValue)this.right ).value, parser, con, useAS );
                }
                if( this.left instanceof FormulaValue && ( (FormulaValue)this.left ).mode == 2300 ) {
                    return buildInClause( rightstr, (Object[])( (FormulaValue)this.left ).value, parser, con, useAS );
                }
                break;

            case 142: {
                // <> is rendered as NOT over a temporary = node, so it gets every special form of
                // =, wrapped as (NOT ( ... )).
                OperatorNode notOperator = new OperatorNode( 124, null, new OperatorNode(
                        141, this.left, this.right, this.context ), this.context );
                return notOperator.toSql( parser, con, useAS, forParameter );
            }
            // string concatenation
            case 150:
            case 182:
                // When either side has type 11, the database's concatenation is used. Otherwise
                // both operators continue to the generic path with the " + " symbol.
                if( ( left.getValueType( parser ) != 11 )
                    && ( right.getValueType( parser ) != 11 ) ) {
                    break;
                }
                return con.sqlConcat( left.toSql( parser, con, useAS, false ),
                        right.toSql( parser, con, useAS, false ) );

            case 170:
                // An inclusive range renders as "low AND high" without parentheses.
                return leftstr + operSymbol + rightstr;

            case 171:
            case 172:
            case 173:
            case 174:
            case 175:
            case 176:
            case 177:
                // The other range forms have no standalone SQL and render as an empty string.
                return "";

            case 190: {
                // Remainder uses the database's own conversion of the modulo operation.
                return "(" + con.convertModOperation( left.toSql( parser, con, useAS, false ),
                        right.toSql( parser, con, useAS, false ) ) + ")";
            }

            case 212:
                // Percentage in SQL is ((a*100.0)/b). Unlike eval, it is not rounded to two
                // decimals.
                return "((" + leftstr + "*100.0)/" + rightstr + ")";

            case 240:
                // {fn POWER(a, b)} is the JDBC escape syntax for the scalar power function.
                return "{fn POWER(" + leftstr + ", " + rightstr + ")" + "}";

            default:
                break;
        }
        // Codes without an entry in operatorSymbols that get here, such as XOR (114), integer
        // division (200) and subscript (134), are reported as not supported.
        if( operSymbol == null ) {
            throw FormulaErrors.notSupported();
        }
        return "(" + leftstr + operSymbol + rightstr + ")";
    }

    /**
     * Optimizes the expression tree. Detects constant value subtrees.
     * 
     * @return The optimized tree.
     */
    public final Expression optimize( FormulaEngine fp ) throws ReportException {
        // The children are optimized first, so folding works bottom-up. Any exception in the steps
        // below is swallowed and the node is returned unchanged, for example when a constant
        // operand evaluates to null and the call to equals throws.
        if( left != null ) {
            left = left.optimize( fp );
        }
        if( right != null ) {
            right = right.optimize( fp );
        }
        try {
            // date plus/minus a number of days
            if( operator == 182 || operator == 181 ) {
                if( ( left.getValueType( fp ) == 9 || left.getValueType( fp ) == 15 )
                    && right.getValueType( fp ) == 6 ) {
                    FunctionCall funcCall = new FunctionCall( 1124, new Expression[] {
                            new FormulaValue( "d", 11, this.context ),
                            ( new OperatorNode( operator, new FormulaValue( new Integer( 0 ), 6,
                                    this.context ), right, this.context ) ),
                            left
                    }, this.context );
                    return funcCall.optimize( fp );
                }
                if( ( right.getValueType( fp ) == 9 || right.getValueType( fp ) == 15 )
                    && left.getValueType( fp ) == 6 && operator == 182 ) {
                    FunctionCall funcCall = new FunctionCall( 1124, new Expression[] {
                            new FormulaValue( "d", 11, this.context ), left, right
                    }, this.context );
                    return funcCall.optimize( fp );
                }
            }
            // When the children are only literals or missing, the node is evaluated once and
            // replaced by a literal with its result and static type; for example, 2 * 3 becomes
            // the literal 6.0.
            if( ( left == null || ( left instanceof FormulaValue ) )
                && ( right == null || ( right instanceof FormulaValue ) ) ) {
                Object foldedValue = eval( fp );
                return new FormulaValue( foldedValue, this.getValueType( fp ), this.context );
            }
            switch( operator ) {
                case 109: { // OR
                    // A literal TRUE on either side makes the OR a literal TRUE, and a literal
                    // FALSE yields the other operand. Any other literal keeps the node.
                    if( left instanceof FormulaValue ) {
                        Object retValue = null;
                        if( ( retValue = left.eval( fp ) ).equals( Boolean.TRUE ) ) {
                            return new FormulaValue( Boolean.TRUE,
                                    this.getValueType( fp ), this.context );
                        }
                        if( retValue.equals( Boolean.FALSE ) ) {
                            return right;
                        }
                        Object rightValue;
                        if( right instanceof FormulaValue && retValue instanceof Integer
                            && ( rightValue = right.eval( fp ) ) instanceof Integer ) {
                            return new FormulaValue( new Integer( ( (Integer)retValue ).intValue()
                                                                 & ( (Integer)rightValue ).intValue() ),
                                    this.getValueType( fp ), this.context );
                        }
                        return this;
                    }
                    if( right instanceof FormulaValue ) {
                        Object retValue = null;
                        if( ( retValue = right.eval( fp ) ).equals( Boolean.TRUE ) ) {
                            return new FormulaValue( Boolean.TRUE,
                                    this.getValueType( fp ), this.context );
                        }
                        if( retValue.equals( Boolean.FALSE ) ) {
                            return left;
                        }
                    }
                    return this;
                }

                case 112: { // AND
                    // A literal TRUE on either side yields the other operand, and a literal FALSE
                    // makes the AND a literal FALSE.
                    if( left instanceof FormulaValue ) {
                        Object retValue = null;
                        if( ( retValue = left.eval( fp ) ).equals( Boolean.TRUE ) ) {
                            return right;
                        }
                        if( retValue.equals( Boolean.FALSE ) ) {
                            return new FormulaValue( Boolean.FALSE,
                                    this.getValueType( fp ), this.context );
                        }
                        Object rightValue;
                        if( right instanceof FormulaValue && retValue instanceof Integer
                            && ( rightValue = right.eval( fp ) ) instanceof Integer ) {
                            return new FormulaValue( new Integer( ( (Integer)retValue ).intValue()
                                                                 & ( (Integer)rightValue ).intValue() ),
                                    this.getValueType( fp ), this.context );
                        }
                        return this;
                    }
                    if( right instanceof FormulaValue ) {
                        Object retValue = null;
                        if( ( retValue = right.eval( fp ) ).equals( Boolean.TRUE ) ) {
                            return left;
                        }
                        if( retValue.equals( Boolean.FALSE ) ) {
                            return new FormulaValue( Boolean.FALSE,
                                    this.getValueType( fp ), this.context );
                        }
                    }
                    return this;
                }

                case 124: { // double negation
                    // NOT NOT x reduces to x.
                    if( right instanceof OperatorNode && ( (OperatorNode)right ).operator == 124 ) {
                        return ( (OperatorNode)right ).right;
                    }
                    return this;
                }

                case 135: { // IN an empty array
                    // x IN an empty array literal (value type 256 or above) folds to FALSE without
                    // evaluating x.
                    if( right instanceof FormulaValue && ( (FormulaValue)right ).valueType >= 256
                        && ( (Object[])( (FormulaValue)right ).value ).length == 0 ) {
                        return new FormulaValue( Boolean.FALSE,
                                this.getValueType( fp ), this.context );
                    }
                    return this;
                }

                case 141:
                case 142: {
                    // Comparison with a Boolean literal: x = TRUE becomes x and x = FALSE becomes
                    // NOT x, while <> swaps the two results. A non-Boolean literal on the left
                    // returns the node at once, without looking at the right side.
                    final boolean isEqual = operator == 141;
                    if( left instanceof FormulaValue ) {
                        Object retValue = null;
                        if( ( retValue = left.eval( fp ) ).equals( Boolean.TRUE ) ) {
                            return ( isEqual ? right
                                             : new OperatorNode( 124, null, right,
                                                     this.context ) );
                        } else if( retValue.equals( Boolean.FALSE ) ) {
                            return ( isEqual ? new OperatorNode( 124, null,
                                    right, this.context ) : right );
                        }
                        return this;
                    }
                    if( right instanceof FormulaValue ) {
                        Object retValue = null;
                        if( ( retValue = right.eval( fp ) ).equals( Boolean.TRUE ) ) {
                            return ( isEqual ? left
                                             : new OperatorNode( 124, null, left,
                                                     this.context ) );
                        } else if( retValue.equals( Boolean.FALSE ) ) {
                            return ( isEqual ? new OperatorNode( 124, null,
                                    left, this.context ) : left );
                        }
                    }
                    return this;
                }

                default:
                    return this;
            }
        } catch( Exception ex ) {
            return this;
        }
    }

    /**
     * Builds an SQL condition that matches the expression against the given values and ranges.
     */
    private static String buildInClause( String paramSQL, Object[] value, FormulaEngine parser, Database con, boolean useAS ) throws ReportException {
        // A null value list is treated as empty, and the result is then "", because only "()" is
        // built.
        Object[] paramValue = value;
        if( paramValue == null ) {
            paramValue = new Object[0];
        }

        // The values are split into ranges (a bare FormulaRange, or a literal wrapping one) and
        // plain values, keeping their order within each group.
        ArrayList simpleValues = new ArrayList();
        ArrayList ranges = new ArrayList();
        for( int i = 0; i < paramValue.length; i++ ) {
            if( ( paramValue[i] instanceof FormulaValue && ( (FormulaValue)paramValue[i] ).value instanceof FormulaRange )
                || paramValue[i] instanceof FormulaRange ) {
                ranges.add( paramValue[i] );
            } else {
                simpleValues.add( paramValue[i] );
            }
        }
        StringBuffer stringBuffer = new StringBuffer( paramValue.length * 10 );
        stringBuffer.append( '(' );
        // Plain values form one (expr IN (v1,v2)) group. Each value is rendered through toSql when
        // it is an Expression and through FormulaValue.toSqlLiteral otherwise. Ranges are ORed
        // after the group. For example, 1, 2 and the inclusive range 5 to 9 give ((x IN (1,2)) OR
        // ((x >= 5 AND x <= 9))), if the literals render as digits.
        if( simpleValues.size() > 0 ) {
            Iterator iterator = simpleValues.iterator();
            boolean isFirst = true;
            stringBuffer.append( '(' );
            stringBuffer.append( paramSQL );
            stringBuffer.append( " IN (" );
            while( iterator.hasNext() ) {
                Object object = iterator.next();
                if( isFirst ) {
                    isFirst = false;
                } else {
                    stringBuffer.append( ',' );
                }
                String str;
                if( object instanceof Expression ) {
                    str = ( (Expression)object ).toSql( parser, con, useAS, false );
                } else {
                    str = FormulaValue.toSqlLiteral( object, parser, con );
                }
                stringBuffer.append( str );
            }
            stringBuffer.append( "))" );
            if( ranges.size() > 0 ) {
                stringBuffer.append( " OR " );
            }
        }
        if( ranges.size() > 0 ) {
            stringBuffer.append( '(' );
            boolean isFirst = true;
            for( Iterator iterator = ranges.iterator(); iterator.hasNext(); ) {
                Object object = iterator.next();
                if( isFirst ) {
                    isFirst = false;
                } else {
                    stringBuffer.append( " OR " );
                }
                int operatorToken;
                stringBuffer.append( '(' );
                FormulaRange range;
                if( object instanceof FormulaRange ) {
                    range = (FormulaRange)object;
                } else {
                    range = (FormulaRange)( (FormulaValue)object ).value;
                }
                // Each range renders only the limits it has, joined with AND; a range with neither
                // limit adds an empty "()".
                if( range.getFrom() != null ) {
                    if( range.isLowLimitIncluded() ) {
                        operatorToken = 144;
                    } else {
                        operatorToken = 143;
                    }
                    String valueStr = new FormulaValue( range.getFrom(), range.getValueType( parser ), null ).toSql( parser, con, useAS, false );
                    stringBuffer.append( paramSQL );
                    stringBuffer.append( OperatorNode.operatorSymbols.getString( operatorToken ) );
                    stringBuffer.append( valueStr );
                }
                if( range.getTo() != null ) {
                    if( range.getFrom() != null ) {
                        stringBuffer.append( " AND " );
                    }
                    if( range.isHighLimitIncluded() ) {
                        operatorToken = 146;
                    } else {
                        operatorToken = 145;
                    }
                    String valueStr = new FormulaValue( range.getTo(), range.getValueType( parser ), null ).toSql( parser, con, useAS, false );
                    stringBuffer.append( paramSQL );
                    stringBuffer.append( OperatorNode.operatorSymbols.getString( operatorToken ) );
                    stringBuffer.append( valueStr );
                }
                stringBuffer.append( ')' );
            }
            stringBuffer.append( ')' );
        }
        stringBuffer.append( ')' );
        // Empty input builds just "()", which is returned as an empty string.
        if( stringBuffer.length() == 2 ) {
            return "";
        }
        return stringBuffer.toString();
    }

    /**
     * Builds an SQL condition that is true if the expression starts with one of the given values.
     */
    private static String buildLikeClause( String paramSQL, Object[] paramValue, FormulaEngine parser, Database con ) throws ReportException {
        // Each value becomes "expr LIKE pattern", and the terms are joined with OR inside
        // parentheses. For example, "ab" and "c" give (x LIKE 'ab%' OR x LIKE 'c%') if the
        // literals render quoted.
        StringBuffer stringBuffer = new StringBuffer( paramValue.length * 10 );
        stringBuffer.append( '(' );
        for( int i = 0; i < paramValue.length; i++ ) {
            if( i > 0 ) {
                stringBuffer.append( " OR " );
            }
            stringBuffer.append( paramSQL );
            stringBuffer.append( " LIKE " );
            String valStr;
            // Literals and values that are not expressions are rendered as SQL literals; * becomes
            // %, and the last character, taken to be the closing quote, is replaced by %'. Other
            // expressions get '%' appended through the database's concatenation.
            if( ( paramValue[i] instanceof FormulaValue ) || !( paramValue[i] instanceof Expression ) ) {
                valStr = FormulaValue.toSqlLiteral( paramValue[i], parser, con );
                valStr = valStr.replace( '*', '%' );
                int len = valStr.length() - 1;
                valStr = valStr.substring( 0, len ) + "%'";
            } else {
                valStr = ( (Expression)paramValue[i] ).toSql( parser, con, false, false );
                valStr = con.sqlConcat( valStr, "'%'" );
            }
            stringBuffer.append( valStr );
        }
        stringBuffer.append( ')' );
        // An empty array yields only "()" and is therefore returned as an empty string.
        if( stringBuffer.length() == 2 ) {
            return "";
        }
        return stringBuffer.toString();
    }

    /**
     * Passes the referencing formula field and report context down to both children; the node
     * itself keeps neither.
     */
    public final void setReferencing( FormulaEngine fe, FormulaField referencing, ReportContext subrep ) throws ReportException {
        if( left != null ) {
            left.setReferencing( fe, referencing, subrep );
        }
        if( right != null ) {
            right.setReferencing( fe, referencing, subrep );
        }
    }

    /**
     * SQL symbols of the operators.
     */
    static final IntStringMap operatorSymbols;

    static {
        // The symbols are padded with spaces so that toSql and buildInClause can concatenate them
        // directly, as in x + " >= " + 1. Unary plus and cast to currency map to empty strings,
        // and negation maps to "-" without spaces. Codes not listed here make the generic toSql
        // path throw notSupported.
        operatorSymbols = new IntStringMap();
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
}
