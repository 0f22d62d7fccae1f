/*
 * Represents one operator applied to a left and a right operand expression in a formula tree, with
 * an integer operator code that selects the behaviour of every method. eval evaluates the operands
 * through FormulaFunctions.evaluateSafely and combines the results. getValueType derives a static
 * result type code from the operand type codes and caches those operand codes in leftValueType and
 * rightValueType, which eval and toSql read later. toSql renders the node as SQL text, in several
 * cases by building temporary OperatorExpression, FunctionNode or ConstantNode trees and
 * converting those instead. optimize2 folds constant operands and simplifies boolean and
 * comparison patterns. Unary operators keep their single operand on the right side and leave the
 * left operand null.
 */
package com.inet.report.formula.ast;

import com.inet.lib.list.IntStringMap;
import com.inet.report.BackslashEscapeSyntax;
import com.inet.report.BaseUtils;
import com.inet.report.Field;
import com.inet.report.FormulaRange;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.CalendarFactory;
import com.inet.report.formula.EvaluationContext;
import com.inet.report.formula.Expression;
import com.inet.report.formula.FormulaBase;
import com.inet.report.formula.FormulaEvaluator2;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceLocation;
import com.inet.report.formula.number.NumberArithmetic;
import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Implements Serializable and declares no transient fields, so the cached result, the operand type
 * codes and both operand trees belong to the serialized form of a node.
 */
public class OperatorExpression extends FormulaNode implements Serializable {

    /**
     * Seven codes that the static block below sorts into ascending order, so the array is ready
     * for a binary search no matter in which order the literals are written.
     */
    private static final int[] operatorCodes = new int[] { 8, 7, 9, 15, 10, 11, 6 };
    static {
        //make sure the array is sorted
        Arrays.sort( operatorCodes );
    }

    /**
     * The map OperatorCodes->Symbols
     */
    final static IntStringMap operatorSymbols = new IntStringMap();

    static {
        // SQL text for each operator code, read by toSql, buildInClause and buildOperand. Binary
        // symbols carry a space on each side so they can be placed directly between two rendered
        // operands, e.g. "x" + " >= " + "5". Codes 220 and 230 map to empty text and 221 to a bare
        // minus; toSql sets the left text of 221 to "0", so unary minus becomes "(0-x)".
        operatorSymbols.put( 109, " OR " );
        operatorSymbols.put( 112, " AND " );
        operatorSymbols.put( 124, " NOT " );
        operatorSymbols.put( 132, " LIKE " );
        // Code 133 shares the LIKE symbol with 132; toSql changes its right literal into a prefix
        // pattern by putting a % before the closing quote.
        operatorSymbols.put( 133, " LIKE " );
        operatorSymbols.put( 135, " BETWEEN " );
        operatorSymbols.put( 141, " = " );
        operatorSymbols.put( 142, " <> " );
        operatorSymbols.put( 143, " > " );
        operatorSymbols.put( 144, " >= " );
        operatorSymbols.put( 145, " < " );
        operatorSymbols.put( 146, " <= " );
        operatorSymbols.put( 150, " + " );
        // Code 170 renders as AND, so toSql turns a code 170 node on its own into "low AND high"
        // without surrounding parentheses, and buildInClause uses the same entry to join the two
        // bounds of a range.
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
     * Result of the latest eval call that assigned it; copy() carries it into the new node.
     */
    private Object value;
    /**
     * For unary forms the left operand is null and the right operand holds the single operand; NOT
     * (124) is built with a null left operand by optimize2, wrapNot and toSql.
     */
    private Expression leftOperand, rightOperand;
    /**
     * Drives every switch in this class. It is assigned in the constructor, which remaps unary
     * plus and minus, and switched temporarily by toSql when an equality against a range is
     * rendered as IN.
     */
    private int operatorCode;
    /**
     * Cached operand type codes; Integer.MIN_VALUE means not computed yet. getValueType fills both
     * together, toSql may fill each one on its own, copy() carries them over and eval passes them
     * to evaluateSafely.
     */
    private int leftValueType = Integer.MIN_VALUE;
    private int rightValueType = Integer.MIN_VALUE;

    /**
     * @param operatorCode The operator code.
     * @param left         The left operand of the operator.
     * @param right        The right operand of the operator.
     * @param location     The source location of the operator.
     */
    public OperatorExpression( int operatorCode, Expression left, Expression right, SourceLocation location ) {
        // Stores the raw code and operands first; the check below can only change the code after
        // the operands are known.
        super( location );
        this.operatorCode = operatorCode;
        leftOperand = left;
        rightOperand = right;
        // With no left operand, binary minus 181 becomes unary 221 and binary plus 182 becomes
        // unary 220. For example "-x" arriving as (181, null, x) is stored as 221 and later
        // negates x in eval. Any other code keeps its null left operand unchanged.
        if( leftOperand == null ) {
            switch( this.operatorCode ) {
                case 181:
                    this.operatorCode = 221;
                    break;
                case 182:
                    this.operatorCode = 220;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * @return Returns the leftOperand.
     */
    public Expression getLeftOperand() {
        return leftOperand;
    }

    /**
     * @return Returns the rightOperand.
     */
    public Expression getRightOperand() {
        return rightOperand;
    }

    /**
     * @return Returns the operatorCode.
     */
    public int getOperatorCode() {
        return operatorCode;
    }

    /**
     * Evaluates the node in a fixed order: compatibility-mode shortcuts, type caching, the left
     * operand, more shortcuts, the right operand, null-marker propagation, replacement of nulls by
     * zero, and finally the operator switch. Most branches return null when an operand value is
     * missing; errors are raised as FormulaException with this node's location.
     */
    @Override
    public Object eval( EvaluationContext formulaToEvaluate ) throws ReportException {
        // In compatibility mode, a logical operator (codes up to 116) whose left operand is a
        // constant of token type 2400 yields FALSE without evaluating either side.
        if( operatorCode <= 116 && leftOperand instanceof ConstantNode && ( (ConstantNode)leftOperand ).tokenType == 2400 && formulaToEvaluate.isCompatibilityMode() ) {
            return value = Boolean.FALSE;
        }

        // Outside compatibility mode the operand types are obtained once before the first
        // evaluation, so evaluateSafely below receives computed type codes instead of
        // Integer.MIN_VALUE.
        if( leftValueType == Integer.MIN_VALUE && !formulaToEvaluate.isCompatibilityMode() ) {
            // caches the operand types
            getValueType( formulaToEvaluate );
        }

        // The left side is not evaluated for NOT (124), whose operand sits on the right, or when
        // there is no left operand; left then stays null.
        Object left = operatorCode == 124 || leftOperand == null ? null : FormulaFunctions.evaluateSafely( leftOperand, getLocation(), leftValueType, formulaToEvaluate );

        // Same check as above for the right operand, made after the left side has been evaluated.
        if( operatorCode <= 116 && rightOperand instanceof ConstantNode && ( (ConstantNode)rightOperand ).tokenType == 2400 && formulaToEvaluate.isCompatibilityMode() ) {
            return value = Boolean.FALSE;
        }
        // The right operand is not evaluated at all on this path, so side effects of the right
        // side do not occur when the left side already decides OR.
        if( operatorCode == 109 && left != null && left instanceof Boolean && ( ( (Boolean)left ).booleanValue() == true ) && formulaToEvaluate.isCompatibilityMode() ) {
            return Boolean.TRUE; // shortcut (like in VB and Java)
        }

        // Mirror of the OR shortcut: a FALSE left side ends AND before the right side is
        // evaluated.
        if( operatorCode == 112 && left != null && left instanceof Boolean && ( ( (Boolean)left ).booleanValue() == false ) && formulaToEvaluate.isCompatibilityMode() ) {
            return Boolean.FALSE; // shortcut (like in VB and Java)
        }

        // The right operand is evaluated for every operator that reaches this point, including the
        // unary ones, with the cached right type.
        Object right = FormulaFunctions.evaluateSafely( rightOperand, getLocation(), rightValueType, formulaToEvaluate );
        // When the context's null behaviour is not 0, a NULL_MARKER from either side is returned
        // as the result instead of being passed to the operator.
        if( formulaToEvaluate.getNullBehavior() != 0 && ( left == NULL_MARKER || right == NULL_MARKER ) ) {
            return NULL_MARKER;
        }

        // For codes 181 to 240 in compatibility mode a missing left operand becomes 0.0, so null -
        // 3 is computed as 0.0 - 3.
        if( left == null && right instanceof Number && operatorCode >= 181 && operatorCode <= 240 && formulaToEvaluate.isCompatibilityMode() ) {
            left = new Double( 0 ); // null is 0 in arithmetical expressions
        }
        // A missing right operand becomes 0.0 for the same codes except 210 and 200, so 7 * null
        // is 7 * 0.0 while 7 / null keeps the null and returns null below.
        if( left instanceof Number && right == null && operatorCode >= 181 && operatorCode <= 240 && operatorCode != 210
                && operatorCode != 200 && formulaToEvaluate.isCompatibilityMode() ) {
            right = new Double( 0 ); // null is 0 in arithmetical expressions, except in divisions
        }
        // When both sides are null, only = and <> go on; every other operator returns null here.
        if( left == null && right == null && ( operatorCode != 141 && operatorCode != 142 ) ) {
            // in case of = or <> null has to be compared to other values
            return null;
        }
        switch( operatorCode ) {
            // Subtraction. Two numbers go through NumberArithmetic; a null side gives null; the
            // type pairs below are handled individually and any other pair raises
            // UnsupportedValueType.
            case 181:
                if( left instanceof Number && right instanceof Number ) {
                    return value = NumberArithmetic.of( (Number)left ).subtract( (Number)right );
                }
                if( left != null && right != null ) {
                    // The number is truncated to whole seconds and subtracted with a Calendar, and
                    // only hour, minute and second are kept, so the result wraps around midnight:
                    // 00:00:10 minus 20 gives 23:59:50.
                    if( left instanceof Time && right instanceof Number ) {
                        // time minus seconds
                        int secs = ( (Number)right ).intValue();
                        Calendar oc = CalendarFactory.getCalendar( formulaToEvaluate.getLocale() );
                        oc.setTime( (Date)left );
                        oc.add( Calendar.SECOND, 0 - secs );
                        return new Time( oc.get( Calendar.HOUR_OF_DAY ), oc.get( Calendar.MINUTE ), oc.get( Calendar.SECOND ) );
                    }
                    // The Time pair is tested before the general Date pair because Time extends
                    // Date. Example: 10:00:00 minus 09:30:00 gives 1800.0.
                    if( left instanceof Time && right instanceof Time ) {
                        // time minus time = duration in seconds
                        int ds = timeDifference( (Time)left, (Time)right );
                        return value = new Double( ds );
                    }
                    // The difference of the timezone offsets is removed from the millisecond
                    // difference, so two local midnights separated by a daylight-saving change
                    // still give a whole number; two values 48 hours apart in the same offset give
                    // 2.0.
                    if( left instanceof Date && right instanceof Date ) {
                        // date minus date = time duration in days
                        Date d1 = (Date)left;
                        Date d2 = (Date)right;
                        double diff = d1.getTime() - d2.getTime();
                        double timeZ = ( d1.getTimezoneOffset() - d2.getTimezoneOffset() ) * 60 * 1000;
                        diff = diff - timeZ;
                        return new Double( diff / ( 24 * 60 * 60 * 1000 ) );
                    }
                    // Reuses addFractionalDays with the negated number, so a date minus 1.5 moves
                    // back one day and twelve hours and returns a Timestamp.
                    if( left instanceof Date && right instanceof Number ) {
                        return value = addFractionalDays( new Double( 0 - ( (Number)right ).doubleValue() ), (Date)left, formulaToEvaluate.getLocale() );
                    }
                    // A number minus a time gets its own message naming the expected number
                    // operands; any other non-null pair ends in UnsupportedValueType.
                    if( left instanceof Number && right instanceof Time ) {
                        throw FormulaException.create( ReportErrorCode.RightValueReq, getLocation(), "subtract", "number", "number" );
                    }
                    throw FormulaException.create( ReportErrorCode.UnsupportedValueType, getLocation(), "subtract" );
                }
                return null;
            // Addition. With both sides present the branches below are chosen by the runtime
            // classes of the values, arrays first, then strings, numbers, times and dates; a null
            // side gives null.
            case 182:
                if( left != null && right != null ) {
                    // When either side is an array, the other side is wrapped in a one-element
                    // array if it is not one already, and the two are joined with the left
                    // elements first: [1,2] + 3 gives [1,2,3] and 0 + [1] gives [0,1].
                    if( left instanceof Object[] || right instanceof Object[] ) {
                        // convert to arrays
                        if( !( right instanceof Object[] ) ) {
                            right = new Object[] { right };
                        } else if( !( left instanceof Object[] ) ) {
                            left = new Object[] { left };
                        }
                        Object[] arr1 = (Object[])left;
                        Object[] arr2 = (Object[])right;
                        Object[] newarray = new Object[arr1.length + arr2.length];
                        System.arraycopy( left, 0, newarray, 0, arr1.length );
                        System.arraycopy( right, 0, newarray, arr1.length, arr2.length );
                        return value = newarray;
                    }
                    // A string on the left only accepts a string on the right; the error position
                    // points at the right operand.
                    if( left instanceof String ) {
                        if( !( right instanceof String ) ) {
                            throw FormulaException.create( ReportErrorCode.RightValueReq,
                                                           FormulaFunctions.getErrorPosition( rightOperand, getLocation() ), "add", "STRING", "STRING" );
                        }
                        String leftStr = String.valueOf( left );
                        String rightStr = String.valueOf( right );
                        return value = leftStr + rightStr;
                    }
                    // Number on the left: a number keeps the NumberArithmetic result type, a Time
                    // gets whole seconds added with wraparound at midnight, a java.sql.Date gets
                    // fractional days via addFractionalDays, and any other Date gets the number
                    // truncated to whole days through dateAdd, so 1.5 + a timestamp adds one day.
                    if( left instanceof Number ) {
                        if( right instanceof Number ) {
                            return NumberArithmetic.of( (Number)left ).add( (Number)right ); // preserving types
                        }
                        if( right instanceof Time ) {
                            int secs = ( (Number)left ).intValue();
                            Calendar oc = CalendarFactory.getCalendar( formulaToEvaluate.getLocale() );
                            oc.setTime( (Date)right );
                            oc.add( Calendar.SECOND, secs );
                            return new Time( oc.get( Calendar.HOUR_OF_DAY ), oc.get( Calendar.MINUTE ), oc.get( Calendar.SECOND ) );
                        }
                        if( right instanceof java.sql.Date ) {
                            return value = addFractionalDays( (Number)left, (Date)right, formulaToEvaluate.getLocale() );
                        }
                        if( right instanceof Date ) {
                            return value = FunctionNode.dateAdd( "d", new Integer( ( (Number)left ).intValue() ), right );
                        }
                        final String or = Msg.getMsg( "or" );
                        throw FormulaException.create( ReportErrorCode.RightValueReq, FormulaFunctions.getErrorPosition( rightOperand, getLocation() ), "add",
                                                       "NUMBER", "NUMBER, TIME, DATE " + or + " DATETIME" );
                    }
                    // Time on the left: a number adds whole seconds with wraparound at midnight; a
                    // java.sql.Date receives the time's hour, minute and second, so 10:30:00 + a
                    // date yields a Timestamp at 10:30:00 of that date.
                    if( left instanceof Time ) {
                        if( right instanceof Number ) {
                            int secs = ( (Number)right ).intValue();
                            Calendar oc = CalendarFactory.getCalendar( formulaToEvaluate.getLocale() );
                            oc.setTime( (Date)left );
                            oc.add( Calendar.SECOND, secs );
                            return new Time( oc.get( Calendar.HOUR_OF_DAY ), oc.get( Calendar.MINUTE ), oc.get( Calendar.SECOND ) );
                        }
                        if( right instanceof Time ) {
                            throw FormulaException.create( ReportErrorCode.RightValueReq, getLocation(), "add",
                                                           "TIME", "NUMBER " + Msg.getMsg( "or" ) + " DATE" );
                        }
                        if( right instanceof java.sql.Date ) { // combine date and time to Timestamp
                            Calendar oc = CalendarFactory.getCalendar( formulaToEvaluate.getLocale() );
                            oc.setTime( (Date)left );
                            int hours = oc.get( Calendar.HOUR_OF_DAY );
                            int minutes = oc.get( Calendar.MINUTE );
                            int seconds = oc.get( Calendar.SECOND );
                            oc.setTime( (Date)right );
                            oc.add( Calendar.HOUR, hours );
                            oc.add( Calendar.MINUTE, minutes );
                            oc.add( Calendar.SECOND, seconds );
                            return new Timestamp( oc.getTimeInMillis() );
                        }
                        final String or = Msg.getMsg( "or" );
                        throw FormulaException.create( ReportErrorCode.RightValueReq, FormulaFunctions.getErrorPosition( rightOperand, getLocation() ), "add", "TIME", "NUMBER, TIME " + or + " DATETIME" );
                    }
                    // Any other Date on the left, including java.sql.Date and Timestamp: a number
                    // adds fractional days, and a Time adds its clock fields onto the date as in
                    // the branch above.
                    if( left instanceof Date ) {
                        if( right instanceof Number ) {
                            return value = addFractionalDays( (Number)right, (Date)left, formulaToEvaluate.getLocale() );
                        }
                        if( right instanceof Time ) {
                            Calendar oc = CalendarFactory.getCalendar( formulaToEvaluate.getLocale() );
                            oc.setTime( (Date)right );
                            int hours = oc.get( Calendar.HOUR_OF_DAY );
                            int minutes = oc.get( Calendar.MINUTE );
                            int seconds = oc.get( Calendar.SECOND );
                            oc.setTime( (Date)left );
                            oc.add( Calendar.HOUR, hours );
                            oc.add( Calendar.MINUTE, minutes );
                            oc.add( Calendar.SECOND, seconds );
                            return new Timestamp( oc.getTimeInMillis() );
                        }
                        final String or = Msg.getMsg( "or" );
                        throw FormulaException.create( ReportErrorCode.RightValueReq, FormulaFunctions.getErrorPosition( rightOperand, getLocation() ), "add", "DATE", "NUMBER " + or + " TIME" );
                    }
                    if( left instanceof java.sql.Date ) {
                        if( right instanceof Number ) {
                            Integer days = new Integer( ( (Number)right ).intValue() );
                            return value = new java.sql.Date( FunctionNode.dateAdd( "d", days, left ).getTime() );
                        }
                        throw FormulaException.create( ReportErrorCode.RightValueReq, FormulaFunctions.getErrorPosition( rightOperand, getLocation() ),
                                                       "add", "DATETIME", "NUMBER" );
                    }
                    return value = new Double( ( (Number)left ).doubleValue() + ( (Number)right ).doubleValue() );
                }
                // A null side makes the sum null.
                return value = null;
            // Multiplication accepts only two numbers; a null side gives null and any other pair
            // raises TypeAccepted.
            case 211:
                if( left instanceof Number && right instanceof Number ) {
                    return value = NumberArithmetic.of( (Number)left ).multiply( (Number)right );
                }
                if( right != null && left != null ) {
                    throw FormulaException.create( ReportErrorCode.TypeAccepted, getLocation(), "multiply", "NUMBER " + Msg.getMsg( "or" ) + " CURRENCY" );
                }
                return null;
            // Division of two numbers is left to NumberArithmetic.divide; no zero check is made
            // here, unlike the percentage case below.
            case 210:
                if( right != null && left != null ) {
                    if( ( left instanceof Number ) && ( right instanceof Number ) ) {
                        return value = NumberArithmetic.of( (Number)left ).divide( (Number)right );
                    }
                    throw FormulaException.create( ReportErrorCode.TypeAccepted, getLocation(), "divide", "NUMBER " + Msg.getMsg( "or" ) + " CURRENCY" );
                }
                return null;
            // Percentage: left divided by right times 100, rounded to two decimals half-even. dR
            // is taken from the left operand and dL from the right, which is the divisor. Example:
            // 1 and 3 give 33.33; a right side of 0 raises DivZero.
            case 212:
                if( right != null && left != null ) {
                    if( ( left instanceof Number ) && ( right instanceof Number ) ) {
                        double dR = ( (Number)left ).doubleValue();
                        double dL = ( (Number)right ).doubleValue();
                        if( dL == 0 ) {
                            throw FormulaException.create( ReportErrorCode.DivZero, getLocation(), "percentage" );
                        }
                        return value = new BigDecimal( ( dR / dL ) * 100.0 ).setScale( 2, BigDecimal.ROUND_HALF_EVEN );
                    }
                    throw FormulaException.create( ReportErrorCode.TypeAccepted, getLocation(), "percentage", "NUMBER " + Msg.getMsg( "or" ) + " CURRENCY" );
                }
                return null;
            // Integer division of two numbers through NumberArithmetic.divideInteger; a null side
            // gives null.
            case 200:
                if( right != null && left != null ) {
                    if( ( left instanceof Number ) && ( right instanceof Number ) ) {
                        return value = NumberArithmetic.of( (Number)left ).divideInteger( (Number)right );
                    }
                    throw FormulaException.create( ReportErrorCode.TypeAccepted, getLocation(), "divide integer", "NUMBER " + Msg.getMsg( "or" ) + " CURRENCY" );
                }
                return null;
            // Modulo of two numbers through NumberArithmetic.modulo; a null side gives null.
            case 190:
                if( right != null && left != null ) {
                    if( ( left instanceof Number ) && ( right instanceof Number ) ) {
                        return value = NumberArithmetic.of( (Number)left ).modulo( (Number)right );
                    }
                    throw FormulaException.create( ReportErrorCode.TypeAccepted, getLocation(), "modulo", "NUMBER " + Msg.getMsg( "or" ) + " CURRENCY" );
                }
                return null;
            // Power: a currency on either side is rejected; otherwise both sides are turned into
            // doubles for Math.pow, so 2 ^ 10 gives 1024.0.
            case 240:
                if( right != null && left != null ) {
                    if( NumberArithmetic.isCurrency( (Object)left ) || NumberArithmetic.isCurrency( (Object)right ) ) {
                        throw FormulaException.create( ReportErrorCode.FunctionTypeRequired, getLocation(), "pow", "NUMBER", right.toString() );
                    }
                    double dLeft = ( (Number)left ).doubleValue();
                    double dRight = ( (Number)right ).doubleValue();
                    return value = new Double( Math.pow( dLeft, dRight ) );
                }
                return null;
            // Ordering comparisons: a null side gives null, otherwise FormulaBase.compare decides,
            // with 146, 145, 143 and 144 testing the result for <= 0, < 0, > 0 and >= 0.
            case 146:
                if( left == null || right == null ) {
                    return null;
                }
                return value = formulaToEvaluate.getFormulaBase().compare( left, right ) <= 0 ? Boolean.TRUE : Boolean.FALSE;
            case 145:
                if( left == null || right == null ) {
                    return null;
                }
                return value = formulaToEvaluate.getFormulaBase().compare( left, right ) < 0 ? Boolean.TRUE : Boolean.FALSE;
            case 141:
            case 142:
                // apply not if requested, must be here (not at the end), because of the NULL handling!
                boolean apply = operatorCode == 142;
                // Comparison goes on when both values are present or when either operand is a
                // constant of token type 2400, so a missing value can still be compared against
                // such a constant instead of yielding null.
                if( left != null && right != null || ( isNullConstant( leftOperand ) || isNullConstant( rightOperand ) ) ) {
                    // A range on the right side makes = act as IN, as a list holding only the
                    // range; <> negates it below.
                    if( ( ( right instanceof FormulaRange ) && ( !( left instanceof FormulaRange ) ) ) ) {
                        // A non-range value against a range needs a value; when it is missing the
                        // result is null.
                        if( left == null ) {
                            return null;
                        }
                        right = new Object[] { right };
                    }
                    // With an array on the right the result is TRUE when the left value matches
                    // any element, ranges being tested with inRange and other elements with
                    // compareElements; an array on the left is handled the same way with the sides
                    // swapped.
                    if( ( right instanceof Object[] ) ) {
                        value = matchesAny( left, (Object[])right, formulaToEvaluate.getFormulaBase(), formulaToEvaluate.getLocale() );
                    } else if( left instanceof Object[] ) {
                        // flip arguments
                        value = matchesAny( right, (Object[])left, formulaToEvaluate.getFormulaBase(), formulaToEvaluate.getLocale() );
                    } else {
                        // Two plain values are equal when compare returns 0.
                        value = formulaToEvaluate.getFormulaBase().compare( left, right ) == 0 ? Boolean.TRUE : Boolean.FALSE;
                    }
                    // <> inverts the finished result, so 3 <> [1,3] is FALSE and 3 <> 4 is TRUE.
                    if( apply && value != null ) {
                        value = value == Boolean.TRUE ? Boolean.FALSE : Boolean.TRUE;
                    }
                    return value;
                }
                // Reached when a value is missing and neither operand is a 2400 constant.
                return null;
            case 143:
                if( left == null || right == null ) {
                    return null;
                }
                return value = formulaToEvaluate.getFormulaBase().compare( left, right ) > 0 ? Boolean.TRUE : Boolean.FALSE;
            case 144:
                if( left == null || right == null ) {
                    return null;
                }
                return value = formulaToEvaluate.getFormulaBase().compare( left, right ) >= 0 ? Boolean.TRUE : Boolean.FALSE;
            // IN delegates to matchesValue: an array tests each element, a range tests its bounds,
            // a string is a wildcard pattern and any other sample gives FALSE.
            case 135:
                if( left != null && right != null ) {
                    return value = matchesValue( left, right, formulaToEvaluate.getFormulaBase(), formulaToEvaluate.getLocale() );
                }
                return null;
            // Concatenation converts non-string sides with String.valueOf and treats a single null
            // side as absent: null and "a" give "a", 5 and "x" give "5x".
            case 150: {
                String leftStr = left instanceof String ? (String)left : null;
                String rightStr = right instanceof String ? (String)right : null;
                if( left == null && right == null ) {
                    return "";
                }
                if( leftStr == null && left != null ) {
                    leftStr = String.valueOf( left );
                }
                if( rightStr == null && right != null ) {
                    rightStr = String.valueOf( right );
                }
                if( leftStr == null && rightStr != null ) {
                    return rightStr;
                }
                if( leftStr != null && rightStr == null ) {
                    return leftStr;
                }
                if( leftStr != null && rightStr != null ) {
                    return leftStr + rightStr;
                }
                break;
            }
            // Range building: 170 passes (true, true) as the last two arguments of BetweenNode.
            // Two Time bounds get unit "s", two other Date bounds unit "d", and other values use
            // the constructor without a unit.
            case 170:
                if( left instanceof java.sql.Time && right instanceof java.sql.Time ) {
                    return value = new BetweenNode( left, right, "s", true, true, getLocation() );
                }
                if( left instanceof Date && right instanceof Date ) {
                    return value = new BetweenNode( left, right, "d", true, true, getLocation() );
                }
                return value = new BetweenNode( left, right, true, true, getLocation() );
            // Same as 170 with the flags (true, false); two numbers are first turned into Double
            // bounds, so Integer bounds 1 and 5 become 1.0 and 5.0.
            case 171:
                if( left instanceof Number && right instanceof Number ) {
                    return value = new BetweenNode( new Double( ( (Number)left ).doubleValue() ), new Double( ( (Number)right ).doubleValue() ), true, false,
                            getLocation() );
                }
                if( left instanceof java.sql.Time && right instanceof java.sql.Time ) {
                    return value = new BetweenNode( left, right, "s", true, false, getLocation() );
                }
                if( left instanceof Date && right instanceof Date ) {
                    return value = new BetweenNode( left, right, "d", true, false, getLocation() );
                }
                return value = new BetweenNode( left, right, true, false, getLocation() );
            // Same as 171 with the flags (false, true).
            case 172:
                if( left instanceof Number && right instanceof Number ) {
                    return value = new BetweenNode( new Double( ( (Number)left ).doubleValue() ), new Double( ( (Number)right ).doubleValue() ), false, true,
                            getLocation() );
                }
                if( left instanceof java.sql.Time && right instanceof java.sql.Time ) {
                    return value = new BetweenNode( left, right, "s", false, true, getLocation() );
                }
                if( left instanceof Date && right instanceof Date ) {
                    return value = new BetweenNode( left, right, "d", false, true, getLocation() );
                }
                return value = new BetweenNode( left, right, false, true, getLocation() );
            // Same as 171 with the flags (false, false).
            case 173:
                if( left instanceof Number && right instanceof Number ) {
                    return value = new BetweenNode( new Double( ( (Number)left ).doubleValue() ), new Double( ( (Number)right ).doubleValue() ), false, false,
                            getLocation() );
                }
                if( left instanceof java.sql.Time && right instanceof java.sql.Time ) {
                    return value = new BetweenNode( left, right, "s", false, false, getLocation() );
                }
                if( left instanceof Date && right instanceof Date ) {
                    return value = new BetweenNode( left, right, "d", false, false, getLocation() );
                }
                return value = new BetweenNode( left, right, false, false, getLocation() );
            // One-sided ranges use only the right operand: 174 and 175 make it the first bound and
            // 176 and 177 the second, with null for the other bound. Date and Number values get
            // the unit "d"; other values use the constructor without a unit.
            case 174:
                if( ( !( right instanceof Date ) ) && ( !( right instanceof Number ) ) ) {
                    return value = new BetweenNode( right, null, true, false, getLocation() );
                }
                return value = new BetweenNode( right, null, "d", true, false, getLocation() );
            case 175:
                if( ( !( right instanceof Date ) ) && ( !( right instanceof Number ) ) ) {
                    return value = new BetweenNode( right, null, false, false, getLocation() );
                }
                return value = new BetweenNode( right, null, "d", false, false, getLocation() );
            case 176:
                if( ( !( right instanceof Date ) ) && ( !( right instanceof Number ) ) ) {
                    return value = new BetweenNode( null, right, false, true, getLocation() );
                }
                return value = new BetweenNode( null, right, "d", false, true, getLocation() );
            case 177:
                if( ( !( right instanceof Date ) ) && ( !( right instanceof Number ) ) ) {
                    return value = new BetweenNode( null, right, false, false, getLocation() );
                }
                return value = new BetweenNode( null, right, "d", false, false, getLocation() );
            // Subscript passes left as the index and right as the string or array being indexed.
            case 134:
                return subscript( left, right, formulaToEvaluate );
            // AND with a Boolean on either side treats a non-Boolean side as false. Two Integers
            // are combined bitwise, so 6 AND 3 gives 2; any other pair gives FALSE.
            case 112:
                if( left instanceof Boolean || right instanceof Boolean ) {
                    boolean l = left instanceof Boolean ? ( (Boolean)left ).booleanValue() : false;
                    boolean r = right instanceof Boolean ? ( (Boolean)right ).booleanValue() : false;
                    return value = ( l && r ) ? Boolean.TRUE : Boolean.FALSE;
                }
                if( left instanceof Integer && right instanceof Integer ) {
                    int l = ( (Integer)left ).intValue();
                    int r = ( (Integer)right ).intValue();
                    return new Integer( l & r );
                }
                return Boolean.FALSE;
            // EQV is TRUE when both sides have the same truth value, non-Boolean sides counting as
            // false.
            case 115: {
                boolean l = left instanceof Boolean ? ( (Boolean)left ).booleanValue() : false;
                boolean r = right instanceof Boolean ? ( (Boolean)right ).booleanValue() : false;
                return value = ( l == r ) ? Boolean.TRUE : Boolean.FALSE;
            }
            // IMP is FALSE only when the left side is true and the right side is not true.
            case 116: {
                boolean l = left instanceof Boolean ? ( (Boolean)left ).booleanValue() : false;
                boolean r = right instanceof Boolean ? ( (Boolean)right ).booleanValue() : false;
                return value = ( l && !r ) ? Boolean.FALSE : Boolean.TRUE;
            }
            // NOT inverts a Boolean; a non-Boolean right side counts as false and gives TRUE.
            case 124:
                if( right instanceof Boolean ) {
                    return value = ( ( (Boolean)right ).booleanValue() == true ) ? Boolean.FALSE : Boolean.TRUE;
                }
                return value = ( ( right instanceof Boolean ? ( (Boolean)right ).booleanValue() : false ) == false ) ? Boolean.TRUE : Boolean.FALSE;
            // LIKE is left entirely to FormulaBase.like.
            case 132:
                return formulaToEvaluate.getFormulaBase().like( left, right );
            // XOR is TRUE when exactly one side is true, non-Boolean sides counting as false.
            case 114: {
                boolean l = left instanceof Boolean ? ( (Boolean)left ).booleanValue() : false;
                boolean r = right instanceof Boolean ? ( (Boolean)right ).booleanValue() : false;
                return value = ( l ^ r ) ? Boolean.TRUE : Boolean.FALSE;
            }
            // OR with a Boolean on either side treats a non-Boolean side as false. Two Integers
            // are combined bitwise, so 5 OR 2 gives 7; any other pair gives FALSE.
            case 109:
                if( left instanceof Boolean || right instanceof Boolean ) {
                    boolean l = left instanceof Boolean ? ( (Boolean)left ).booleanValue() : false;
                    boolean r = right instanceof Boolean ? ( (Boolean)right ).booleanValue() : false;
                    return value = ( ( l || r ) ? Boolean.TRUE : Boolean.FALSE );
                }
                if( left instanceof Integer && right instanceof Integer ) {
                    int l = ( (Integer)left ).intValue();
                    int r = ( (Integer)right ).intValue();
                    return new Integer( l | r );
                }
                return Boolean.FALSE;
            // STARTSWITH: a non-string left side gives FALSE. With an array on the right the
            // result is TRUE when the left starts with any string element, other elements being
            // skipped: "abc" against ["x", "ab"] is TRUE.
            case 133: {
                String leftStr = left instanceof String ? (String)left : null;
                String rightStr = right instanceof String ? (String)right : null;
                if( leftStr == null ) {
                    return Boolean.FALSE;
                }
                if( right instanceof Object[] ) {
                    for( int i = 0; i < ( (Object[])right ).length; i++ ) {
                        Object obj = ( (Object[])right )[i];
                        if( obj instanceof String ) {
                            if( leftStr.startsWith( (String)obj ) ) {
                                return Boolean.TRUE;
                            }
                        }
                    }
                    return Boolean.FALSE;
                }
                // A right side that is not a string leaves rightStr null here and gives FALSE.
                return value = ( rightStr != null && leftStr.startsWith( rightStr ) ? Boolean.TRUE : Boolean.FALSE );
            }
            // Unary plus returns the right value unchanged.
            case 220:
                value = right;
                return right;
            // Unary minus requires a number; the error message receives the operand expression
            // itself.
            case 221:
                if( !( right instanceof Number ) ) {
                    throw FormulaException.create( ReportErrorCode.FunctionTypeRequired, getLocation(), "- value", "NUMBER", rightOperand );
                }
                return value = NumberArithmetic.of( (Number)right ).negate();
            // Converts a number to a currency value via NumberArithmetic.toCurrency; null stays
            // null.
            case 230:
                return value = right != null ? NumberArithmetic.toCurrency( (Number)right, true ) : null;
            default:
                break;
        }
        // Reached by codes without a case, and by 150 if none of its returns applies.
        return null;
    }

    /**
     * Calculates the time difference in seconds.
     *
     * @param left the first time
     * @param right the time to subtract
     * @return the difference between left and right in seconds
     */
    public static int timeDifference( Time left, Time right ) {
        // Each time is reduced to seconds since midnight, so the date part is ignored: 01:00:00
        // minus 00:59:30 gives 30, and an earlier left time gives a negative result.
        int ll = left.getHours() * 60 * 60 + left.getMinutes() * 60 + left.getSeconds(); // left
        int rr = right.getHours() * 60 * 60 + right.getMinutes() * 60 + right.getSeconds(); // right
        return ll - rr;
    }

    /**
     * Add the given number of fractional days to the given date and return them as new Timestamp.
     * This method rounds the value to seconds.
     *
     * @param days date increase (can be negative)
     * @param date to increase
     * @param loc  for date conversion
     */
    private Timestamp addFractionalDays( Number days, Date date, Locale loc ) {
        // The integer part is added as calendar days, truncated toward zero, so -1.5 adds -1 day
        // here and -12 hours below.
        int d = days.intValue(); // days
        double dv = days.doubleValue(); // days double
        Calendar c = CalendarFactory.getCalendar( loc );
        c.setTime( date );
        c.add( Calendar.DAY_OF_MONTH, d ); // add full days
        if( dv != d ) { // not rounded days
            // The fraction becomes whole seconds and is split into hours, minutes and seconds. The
            // variable mins receives the hour count and hours the minute count. For 0.1 days: 8640
            // s, mins = 2, hours = 144 - 120 = 24, leftover seconds 8640 - 7200 - 1440 = 0, i.e. 2
            // h 24 min.
            int hours = (int)( ( dv - d ) * 86400.00 ); // seconds
            int mins = hours / 3600; // seconds -> hours
            hours = hours / 60 - mins * 60; // seconds -> minutes (henceforth hours)
            c.add( Calendar.HOUR, mins ); // add fractional hours
            c.add( Calendar.MINUTE, hours ); // add fractional minutes
            c.add( Calendar.SECOND, (int)( ( (double)dv - d ) * 86400.00 ) - 3600 * mins - 60 * hours ); // add fractional seconds
        }
        // A Timestamp is returned even for a java.sql.Date input, so date + 1 produces a
        // Timestamp.
        return new java.sql.Timestamp( c.getTimeInMillis() );
    }

    /**
     * Tests if the given value matches the given sample object. If sample is of type Object[] each component of this
     * array is checked. If sample is a range the value is checked against the range. If sample is of type String a
     * wildcard match is done. Otherwise the result is false.
     *
     * @param value  the value to check.
     * @param sample the sample to check value against.
     * @param fce    the comparator for the values.
     * @param loc    the Locale of the report.
     * @return Boolean.TRUE if value matches sample, Boolean.FALSE otherwise.
     */
    public static Object matchesValue( Object value, Object sample, FormulaBase fce, Locale loc ) {
        // The array test comes before the range test. A string sample is passed as the wildcard
        // pattern to FunctionNode.matchWildcard, whose Integer result counts as a match when it is
        // not 0.
        if( sample instanceof Object[] ) {
            return matchesAny( value, (Object[])sample, fce, loc );
        }
        if( sample instanceof FormulaRange ) {
            return inRange( value, (FormulaRange)sample, loc );
        }
        if( sample instanceof String ) {
            return ( (Integer)( FunctionNode.matchWildcard( sample, value ) ) ).intValue() != 0 ? Boolean.TRUE : Boolean.FALSE;
        }
        return Boolean.FALSE;
    }

    /**
     * Tests if the given value matches any of the provided sample objects.
     *
     * @return true if value matches any sample, false otherwise.
     */
    private static Object matchesAny( Object value, Object[] sample, FormulaBase fce, Locale loc ) {
        // Returns on the first match. A range element is compared with FormulaBase.compare when
        // the value is a range too, and otherwise tested with inRange; other elements use
        // compareElements. An empty array gives FALSE.
        for( int i = 0; i < sample.length; i++ ) {
            if( sample[i] instanceof FormulaRange ) {
                if( value instanceof FormulaRange ) {
                    if( fce.compare( value, sample[i] ) == 0 ) {
                        return Boolean.TRUE;
                    }
                } else {
                    Object ggg = inRange( value, (FormulaRange)sample[i], loc );
                    if( ggg.equals( Boolean.TRUE ) ) {
                        return ggg;
                    }
                }
            } else {
                if( fce.compareElements( value, sample[i] ) == 0 ) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Tests if the given value matches the given range.
     *
     * @param value the value to check.
     * @param range the range to check against.
     * @param loc   the Locale of the report.
     * @return true if sample is in range, false otherwise.
     */
    public static Object inRange( Object value, FormulaRange range, Locale loc ) {
        // Date ranges are handled when the lower bound is a Date or null and the upper bound is a
        // Date or null. A range with both bounds null is handled here too and matches any value,
        // because a missing bound counts as satisfied.
        Object to = range.getTo();
        if( range.getFrom() instanceof java.util.Date || range.getFrom() == null ) {
            Object from = range.getFrom();
            if( to instanceof java.util.Date || to == null ) {
                boolean fromSampleInRange;
                if( from == null ) {
                    fromSampleInRange = true;
                } else if( range.isLowLimitIncluded() ) {
                    fromSampleInRange = ( (Date)from ).getTime() <= ( (Date)value ).getTime();
                } else {
                    // An exclusive lower bound whose exact class is java.util.Date or
                    // java.sql.Date, not a subclass such as Timestamp, excludes its whole day: the
                    // value must lie after the last millisecond of that day. Other classes compare
                    // milliseconds strictly.
                    if( from.getClass() == java.util.Date.class || from.getClass() == java.sql.Date.class ) {
                        // the value must be after the end of the day
                        Calendar oc = CalendarFactory.getCalendar( loc );
                        oc.setTime( (java.sql.Date)from );
                        oc.add( Calendar.DATE, 1 );
                        oc.set( Calendar.HOUR, 0 );
                        oc.set( Calendar.MINUTE, 0 );
                        oc.set( Calendar.SECOND, 0 );
                        oc.set( Calendar.MILLISECOND, 0 );
                        oc.add( Calendar.MILLISECOND, -1 );
                        fromSampleInRange = oc.getTime().before( (Date)value );
                    } else {
                        fromSampleInRange = ( (Date)from ).getTime() < ( (Date)value ).getTime();
                    }
                }
                boolean toSampleInRange;
                if( to == null ) {
                    toSampleInRange = true;
                } else if( range.isHighLimitIncluded() ) {
                    // An inclusive upper bound of exact class java.util.Date or java.sql.Date
                    // includes its whole day: the value must be before the start of the following
                    // day. Bounds of other Date classes compare milliseconds.
                    if( to.getClass() != java.util.Date.class && to.getClass() != java.sql.Date.class ) {
                        toSampleInRange = ( (Date)to ).getTime() >= ( (Date)value ).getTime();
                    } else {
                        // include the whole last day
                        Calendar oc = CalendarFactory.getCalendar( loc );
                        oc.setTime( (java.sql.Date)to );
                        oc.add( Calendar.DATE, 1 );
                        toSampleInRange = oc.getTime().after( (Date)value );
                    }
                } else {
                    // An exclusive upper bound compares milliseconds strictly.
                    toSampleInRange = ( (Date)to ).getTime() > ( (Date)value ).getTime();
                }
                return fromSampleInRange && toSampleInRange ? Boolean.TRUE : Boolean.FALSE;
            }
            // A Date lower bound with a non-Date upper bound gives FALSE; a null lower bound falls
            // through to the number and string checks below.
            if( range.getFrom() != null ) { // one is date and the other not:
                return Boolean.FALSE;
            }
        }
        // numbers, strings, etc.:
        if( ( range.getFrom() instanceof java.lang.Number || range.getFrom() == null ) && ( value instanceof java.lang.Number ) ) {
            boolean fromSampleInRange;
            // The double negation reads: the upper bound is a Number or null.
            if( !( !( to instanceof java.lang.Number ) && to != null ) ) {
                if( range.getFrom() == null ) {
                    fromSampleInRange = true;
                } else if( range.isLowLimitIncluded() ) {
                    fromSampleInRange = ( (Number)value ).doubleValue() >= ( (Number)range.getFrom() ).doubleValue();
                } else {
                    fromSampleInRange = ( (Number)value ).doubleValue() > ( (Number)range.getFrom() ).doubleValue();
                }
                boolean toSampleInRange;
                if( to == null ) {
                    toSampleInRange = true;
                } else if( range.isHighLimitIncluded() ) {
                    toSampleInRange = ( (Number)value ).doubleValue() <= ( (Number)to ).doubleValue();
                } else {
                    toSampleInRange = ( (Number)value ).doubleValue() < ( (Number)to ).doubleValue();
                }
                return fromSampleInRange && toSampleInRange ? Boolean.TRUE : Boolean.FALSE;
            }
        }
        // String ranges compare with a Collator for the default locale at TERTIARY strength, so
        // the order follows that locale's collation rules instead of character codes, and case
        // differences still count.
        if( ( range.getFrom() instanceof java.lang.String || range.getFrom() == null ) && ( to instanceof java.lang.String || to == null ) && ( value instanceof java.lang.String ) ) {
            Collator collator = Collator.getInstance();
            collator.setStrength( Collator.TERTIARY );
            boolean fromSampleInRange;
            if( range.getFrom() == null ) {
                fromSampleInRange = true;
            } else {
                int order = collator.compare( (String)value, (String)range.getFrom() );
                fromSampleInRange = range.isLowLimitIncluded() ? ( order >= 0 ) : ( order > 0 );
            }

            boolean toSampleInRange;
            if( to == null ) {
                toSampleInRange = true;
            } else {
                int order = collator.compare( (String)value, (String)to );
                toSampleInRange = range.isHighLimitIncluded() ? ( order <= 0 ) : ( order < 0 );
            }

            return fromSampleInRange && toSampleInRange ? Boolean.TRUE : Boolean.FALSE;
        }
        // Mixed kinds, such as a string value against numeric bounds, give FALSE.
        return Boolean.FALSE;
    }

    /**
     * Implements the subscript operator: returns a character or substring of a string, or an element or a slice of an
     * array. Negative string positions count from the end.
     *
     * @param index the index or index range
     * @param array the string or array
     * @param formula the current formula
     * @return the selected part, an empty string or null if out of range
     * @throws FormulaException if the substring calculation fails
     */
    private Object subscript( Object index, Object array, EvaluationContext formula ) throws FormulaException {
        // A missing string, array or index gives null.
        if( array == null || index == null ) {
            return null;
        }
        if( array instanceof String ) {
            String str = (String)array;
            int strLength = str.length();
            // A range over a string: a missing from becomes 0 and a missing to becomes the length.
            // Positive positions are 1-based, and negative ones count from the end with -1 as the
            // last character.
            if( index instanceof FormulaRange ) {
                int from = ( ( (FormulaRange)index ).getFrom() == null ) ? 0 : ( (Number)( (FormulaRange)index ).getFrom() ).intValue();
                int to = ( ( (FormulaRange)index ).getTo() == null ) ? strLength : ( (Number)( (FormulaRange)index ).getTo() ).intValue();
                // Example: -1 to -3 is reordered to -3 to -1.
                if( from < 0 && to < 0 && from > to ) { // swapped negative range
                    int temp = from;
                    from = to;
                    to = temp;
                }
                // A position of 0, a descending range or any position beyond the length yields an
                // empty string.
                if( from > to || from == 0 || to == 0 || Math.abs( from ) > strLength || Math.abs( to ) > strLength ) {
                    return ""; // out of range
                }
                // Positive from: mid with length to - from + 1, so "Hello"[2 to 4] gives "ell".
                if( from > 0 ) { // from ascending
                    return FunctionNode.mid( array, new Integer( from ), new Integer( to - from + 1 ) ,getLocation());
                } else { // from descending
                    // Negative from: for "Hello", -3 to -1 maps to substring(2, 5), which is
                    // "llo".
                    return str.substring( strLength + from, strLength + to + 1 );
                }
            }
            // A single position: "Hello"[1] gives "H", "Hello"[-1] gives "o", and 0 or any
            // position beyond 5 gives "".
            if( index instanceof Number ) {
                int i = ( (Number)index ).intValue();
                if( i == 0 || Math.abs( i ) > strLength ) { // out of range
                    return "";
                }
                if( i > 0 ) {
                    return FunctionNode.mid( array, new Integer( i ), new Integer( 1 ) ,getLocation());
                } else {
                    return str.substring( strLength + i, strLength + i + 1 );
                }
            }
        }
        // Array positions are 1-based and never count from the end; a position outside 1..length
        // gives null instead of an empty string.
        if( array instanceof Object[] ) {
            if( index instanceof Number ) {
                int i = ( (Number)index ).intValue();
                if( i < 1 || i > ( (Object[])array ).length ) { // out of range
                    return null;
                }
                return ( (Object[])array )[i - 1];
            }
            // Both bounds must lie within 1..length with from <= to, otherwise null; [a,b,c,d][2
            // to 3] gives the new array [b,c].
            if( index instanceof FormulaRange ) {
                int from = ( ( (FormulaRange)index ).getFrom() == null ) ? 0 : ( (Number)( (FormulaRange)index ).getFrom() ).intValue();
                if( from < 1 || from > ( (Object[])array ).length ) { // out of range
                    return null;
                }
                int to = ( ( (FormulaRange)index ).getTo() == null ) ? ( (Object[])array ).length : ( (Number)( (FormulaRange)index ).getTo() ).intValue();
                if( to < 1 || to > ( (Object[])array ).length ) { // out of range
                    return null;
                }
                if( from > to ) {
                    return null;
                }
                List al = new ArrayList( to - from + 1 ); // avoid multiple reallocations
                for( int i = from - 1; i < to; i++ ) {
                    al.add( ( (Object[])array )[i] );
                }
                return al.toArray();
            }
        }
        return null;
    }

    /**
     * Derives the result type code of the operator from the operand type codes and throws a
     * FormulaException for unsupported combinations or missing operands. The operand codes are
     * asked from the operands once and then cached; later calls reuse the cached pair without
     * asking the operands again.
     */
    @Override
    public int getValueType( EvaluationContext formula ) throws ReportException {
        // -1 stays for the side a unary operator does not have.
        int left = -1;
        int right = -1;
        // caching of gettype operations
        if( leftValueType != Integer.MIN_VALUE && rightValueType != Integer.MIN_VALUE ) {
            left = leftValueType;
            right = rightValueType;
        } else {
            // Unary operators need only the right operand, so the left type stays -1 and is cached
            // as -1.
            if( operatorCode == 124 || operatorCode == 220 || operatorCode == 221
                    || operatorCode == 174 || operatorCode == 175
                    || operatorCode == 176 || operatorCode == 177 || operatorCode == 230 ) {
                if( rightOperand == null ) {
                    throw FormulaException.create( ReportErrorCode.MissingOperand, getLocation() );
                }
                right = rightOperand.getValueType( formula );
            } else {
                if( leftOperand == null ) {
                    throw FormulaException.create( ReportErrorCode.MissingOperandLR, getLocation(), FormulaFunctions.getOrdinalWord( 1, true ) );
                }
                left = leftOperand.getValueType( formula );
                if( rightOperand == null ) {
                    throw FormulaException.create( ReportErrorCode.MissingOperandLR, getLocation(), FormulaFunctions.getOrdinalWord( 2, true ) );
                }
                right = rightOperand.getValueType( formula );
            }
            leftValueType = left;
            rightValueType = right;
        }
        // "break logical" continues with the check of boolean operands, "break" with the comparison check
        logical: {
            // Each case returns a type, throws, uses "break logical" to reach the boolean operand
            // check after the block, or uses a plain break to reach the comparison check at the
            // end of the block. Codes without a case, such as 162, return -1.
            switch( operatorCode ) {
                case 109:
                case 112:
                    // OR and AND of two type-6 operands give type 6; every other pair must pass
                    // the boolean check below and gives 8.
                    if( left == 6 && right == 6 ) {
                        return 6;
                    }
                    break logical;
                case 114:
                case 115:
                case 116:
                    break logical;
                case 124:
                    // NOT needs a right type of 8, 0, 1024 or 2048 and gives 8.
                    if( right != 8 && right != 0 && right != 1024 && right != 2048 ) {
                        throw FormulaFunctions.createArgumentTypeError( 1, new int[] { 8 }, left, FormulaFunctions.getErrorPosition( leftOperand, getLocation() ), this, FormulaBase.MessageTemplate.operation );
                    }
                    return 8;
                case 132:
                    // LIKE needs a type-11 left side and a right side of 11 or 267, and gives 8.
                    if( left != 11 ) {
                        throw FormulaFunctions.createArgumentTypeError( 1, new int[] { 11 }, left, FormulaFunctions.getErrorPosition( leftOperand, getLocation() ), this, FormulaBase.MessageTemplate.operation );
                    }
                    if( right != 11 && right != 267 ) {
                        throw FormulaFunctions.createArgumentTypeError( 2, new int[] { 11, 267 }, right, FormulaFunctions.getErrorPosition( rightOperand, getLocation() ), this, FormulaBase.MessageTemplate.operation );
                    }
                    return 8;
                case 133:
                    // STARTSWITH accepts the same operand types as LIKE and gives 8.
                    if( left != 11 ) {
                        throw FormulaFunctions.createArgumentTypeError( 1, new int[] { 11 }, left, FormulaFunctions.getErrorPosition( leftOperand, getLocation() ), this, FormulaBase.MessageTemplate.operation );
                    }
                    if( right != 11 && right != 267 ) {
                        throw FormulaFunctions.createArgumentTypeError( 2, new int[] { 11 }, right, FormulaFunctions.getErrorPosition( rightOperand, getLocation() ), this, FormulaBase.MessageTemplate.operation );
                    }
                    return 8;
                case 134:
                    // Subscript: the index type must be 6 or 134 and the subject an array type or
                    // 11. A string subject gives 11; an index of 134 gives the array type itself;
                    // a plain index gives the element type, the array type minus 256, e.g. 267
                    // gives 11.
                    if( left != 134 && left != 6 ) {
                        throw FormulaFunctions.createArgumentTypeError( 1, new int[] { 6, 134 }, left, FormulaFunctions.getErrorPosition( leftOperand, getLocation() ), this, FormulaBase.MessageTemplate.operation );
                    }
                    if( !FormulaEvaluator2.isArray( right ) && right != 11 ) {
                        throw FormulaFunctions.createArgumentTypeError( 2, new int[] { 256, 11 }, right, FormulaFunctions.getErrorPosition( rightOperand, getLocation() ), this, FormulaBase.MessageTemplate.operation );
                    }
                    if( right == 11 ) {
                        return 11;
                    }
                    if( left == 134 ) {
                        return right;
                    }
                    return right - 256;
                case 135:
                    // IN needs a left type other than -1 and 0, and other than 1024 unless the
                    // right is 2048. The right type must be 11, an array, a range or a range
                    // array.
                    if( left != -1 && left != 0 && ( left != 1024 || right == 2048 ) ) {
                        if( right != 11 && !FormulaEvaluator2.isArray( right ) && !FormulaEvaluator2.isRange( right )
                                && !FormulaEvaluator2.isRangeArray( right ) ) {
                            throw FormulaFunctions.createArgumentTypeError( 2, new int[] { 256, 128, 384, 11 }, right, FormulaFunctions.getErrorPosition( rightOperand, getLocation() ), this, FormulaBase.MessageTemplate.operation );
                        }
                        // shift lets related element types pass: left 15 against an element type
                        // of 9 adds 6 and of 10 adds 5; left 9 against 15, 271 or 143 subtracts 6,
                        // so 15 - 6 = 9 matches.
                        int shift = 0;
                        if( left == 15 ) {
                            if( right != 9 && right - 128 != 9 && right - 256 != 9 ) {
                                if( right == 10 || right - 128 == 10 || right - 256 == 10 ) {
                                    shift = 5;
                                }
                            } else {
                                shift = 6;
                            }
                        }
                        if( left == 9 && ( right == 15 || right == 271 || right == 143 ) ) {
                            shift = -6;
                        }
                        // A left 6 also matches elements of type 7, for example right type 263.
                        if( left == 6 && right - 256 + shift == 7 ) {
                            return 8;
                        }
                        // The left type must equal the element type under one of the offsets 256,
                        // 128 or 384. Otherwise the offsets are stripped for the message: left 11
                        // against right 262 fails and names the types 11 and 6.
                        if( left != right - 256 + shift && left != right - 128 + shift && left != right - 384 + shift && right != 11 ) {
                            if( right >= 384 ) {
                                right -= 384;
                            }
                            if( right >= 256 ) {
                                right -= 256;
                            }
                            if( right >= 128 ) {
                                right -= 128;
                            }
                            String msg = Msg.getMsg( "TypeMissmatchGeneric", FormulaEvaluator2.typeName( left ), FormulaEvaluator2.typeName( right ) );
                            throw FormulaException.create( ReportErrorCode.TypeMissmatch, getLocation(), msg );
                        }
                        return 8;
                    }
                    // Reached for a left type of -1, 0, or 1024 without a 2048 right side.
                    throw FormulaException.create( ReportErrorCode.ValueRequired, getLocation() );
                case 141:
                case 142:
                    // In formulas whose formula type is 1, a type-11 side compared with a type-8
                    // side is treated as 8 so the comparison check accepts it; toSql checks the
                    // string's text in the same situation.
                    if( isTypeOneFormula( formula ) ) {
                        if( left == 11 && right == 8 ) {
                            left = 8;
                        }
                        if( right == 11 && left == 8 ) {
                            right = 8;
                        }
                    }
                    // A 2048 side gives 8, or a NullComparison error in strict contexts; any other
                    // pair goes to the comparison check.
                    if( right != 2048 && left != 2048 ) {
                        break;
                    }
                    if( formula.isStrict() ) {
                        throw FormulaException.create( ReportErrorCode.NullComparison, getLocation() );
                    }
                    return 8;
                case 143:
                case 144:
                case 145:
                case 146:
                    break;
                case 150:
                    return 11;
                case 170:
                case 171:
                case 172:
                case 173:
                    // Both bounds of a two-sided range need a real value type; the result is 128
                    // plus the left type, so bounds of type 6 give 134, the index type that
                    // subscript accepts.
                    if( left != 0 && left != -1 && left != 1024 ) {
                        if( right != 0 && right != -1 && right != 1024 ) {
                            return 128 + left;
                        }
                        throw FormulaException.create( ReportErrorCode.ValueRequired, getLocation() );
                    }
                    throw FormulaException.create( ReportErrorCode.ValueRequired, getLocation() );
                case 174:
                case 175:
                case 176:
                case 177:
                    // A one-sided range gives 128 plus the bound's type; 0, -1, 1024 and 2048 are
                    // rejected.
                    if( right != 0 && right != -1 && right != 1024 && right != 2048 ) {
                        return 128 + right;
                    }
                    throw FormulaException.create( ReportErrorCode.ValueRequired, getLocation() );
                // Result types of subtraction, e.g. 9 - 9 gives 6, 9 - 6 gives 15, 10 - 10 gives
                // 6, 15 - 9 gives 6 and 7 - 6 gives 7. A 0, 1024 or 2048 on the right mostly keeps
                // the left type.
                case 181:
                    switch( left ) {
                        // With a 0, 1024 or 2048 left type the result is the right type only when
                        // that is one of these three too; otherwise it stays the left type, so 0 -
                        // 6 gives 0.
                        case 0:
                        case 1024:
                        case 2048:
                            if( right == 1024 ) {
                                return 1024;
                            }
                            if( right == 2048 ) {
                                return 2048;
                            }
                            if( right == 0 ) {
                                return 0;
                            }
                            return left;
                        case 6:
                            if( right == 6 ) {
                                return 6;
                            }
                            if( right == 7 ) {
                                return 7;
                            }
                            if( right == 0 ) {
                                return 6;
                            }
                            if( right == 1024 ) {
                                return 6;
                            }
                            if( right == 2048 ) {
                                return 6;
                            }
                            throw FormulaFunctions.createArgumentTypeError( 2, new int[] { 6, 7 }, right, FormulaFunctions.getErrorPosition( rightOperand, getLocation() ), this, FormulaBase.MessageTemplate.operation );
                        case 7:
                            if( right != 6 && right != 7 ) {
                                if( right == 0 ) {
                                    return 7;
                                }
                                if( right == 1024 ) {
                                    return 7;
                                }
                                if( right == 2048 ) {
                                    return 7;
                                }
                                throw FormulaFunctions.createArgumentTypeError( 2, new int[] { 6, 7 }, right, FormulaFunctions.getErrorPosition( rightOperand, getLocation() ), this, FormulaBase.MessageTemplate.operation );
                            }
                            return 7;
                        case 9:
                            if( right != 9 && right != 15 ) {
                                if( right == 6 ) {
                                    return 15;
                                }
                                if( right == 0 ) {
                                    return 9;
                                }
                                if( right == 1024 ) {
                                    return 9;
                                }
                                if( right == 2048 ) {
                                    return 9;
                                }
                                throw FormulaFunctions.createArgumentTypeError( 2, new int[] { 6, 9 }, right, FormulaFunctions.getErrorPosition( rightOperand, getLocation() ), this, FormulaBase.MessageTemplate.operation );
                            }
                            return 6;
                        case 10:
                            if( right == 10 ) {
                                return 6;
                            }
                            if( right == 6 ) {
                                return 10;
                            }
                            if( right == 0 ) {
                                return 10;
                            }
                            if( right == 1024 ) {
                                return 10;
                            }
                            if( right == 2048 ) {
                                return 10;
                            }
                            throw FormulaFunctions.createArgumentTypeError( 2, new int[] { 6, 10 }, right, FormulaFunctions.getErrorPosition( rightOperand, getLocation() ), this, FormulaBase.MessageTemplate.operation );
                        case 15:
                            if( right != 15 && right != 9 ) {
                                if( right == 6 ) {
                                    return 15;
                                }
                                if( right == 0 ) {
                                    return 15;
                                }
                                if( right == 1024 ) {
                                    return 15;
                                }
                                if( right == 2048 ) {
                                    return 15;
                                }
                                throw FormulaFunctions.createArgumentTypeError( 2, new int[] { 6, 15 }, right, FormulaFunctions.getErrorPosition( rightOperand, getLocation() ), this, FormulaBase.MessageTemplate.operation );
                            }
                            return 6;
                        default:
                            throw FormulaFunctions.createArgumentTypeError( 1, new int[] { 6, 7, 9, 10, 15 }, left, FormulaFunctions.getErrorPosition( leftOperand, getLocation() ), this, FormulaBase.MessageTemplate.operation );
                    }
                case 182: {
                    // Without arrays: 0, 1024 or 2048 plus x gives x; 6 + 9 and 9 + 6 give 15; 10
                    // + 6 gives 10; 9 + 10 gives 15; 11 needs 11 or a null-like type and gives 11.
                    if( !FormulaEvaluator2.isArray( left ) && !FormulaEvaluator2.isArray( right ) ) {
                        switch( left ) {
                            case 0:
                            case 1024:
                            case 2048:
                                return right;
                            case 6:
                                if( right == 6 ) {
                                    return 6;
                                }
                                if( right == 7 ) {
                                    return 7;
                                }
                                if( right == 10 ) {
                                    return 10;
                                }
                                if( right == 9 ) {
                                    return 15;
                                }
                                if( right == 15 ) {
                                    return 15;
                                }
                                if( right == 0 ) {
                                    return 6;
                                }
                                if( right == 1024 ) {
                                    return 6;
                                }
                                if( right == 2048 ) {
                                    return 6;
                                }
                                throw FormulaFunctions.createArgumentTypeError( 2, new int[] { 6, 7, 9, 10, 15 }, right, FormulaFunctions.getErrorPosition( rightOperand, getLocation() ), this, FormulaBase.MessageTemplate.operation );
                            case 7:
                                if( right != 6 && right != 7 ) {
                                    if( right == 0 ) {
                                        return 7;
                                    }
                                    if( right == 1024 ) {
                                        return 7;
                                    }
                                    if( right == 2048 ) {
                                        return 7;
                                    }
                                    throw FormulaFunctions.createArgumentTypeError( 2, new int[] { 6, 7 }, right, FormulaFunctions.getErrorPosition( rightOperand, getLocation() ), this, FormulaBase.MessageTemplate.operation );
                                }
                                return 7;
                            case 9:
                                if( right != 9 && right != 6 ) {
                                    if( right != 15 && right != 10 ) {
                                        if( right == 0 ) {
                                            return 11;
                                        }
                                        if( right == 1024 ) {
                                            return 11;
                                        }
                                        if( right == 2048 ) {
                                            return 11;
                                        }
                                        throw FormulaFunctions.createArgumentTypeError( 2, new int[] { 6, 9, 10, 15 }, right, FormulaFunctions.getErrorPosition( rightOperand, getLocation() ), this, FormulaBase.MessageTemplate.operation );
                                    }
                                    return 15;
                                }
                                return 15;
                            case 10:
                                if( right != 10 && right != 6 ) {
                                    if( right != 15 && right != 9 ) {
                                        throw FormulaFunctions.createArgumentTypeError( 2, new int[] { 6, 0, 9, 10, 15 }, right, FormulaFunctions.getErrorPosition( rightOperand, getLocation() ), this, FormulaBase.MessageTemplate.operation );
                                    }
                                    return 15;
                                }
                                return 10;
                            case 11:
                                if( right == 11 ) {
                                    return 11;
                                }
                                if( right == 0 ) {
                                    return 11;
                                }
                                if( right == 1024 ) {
                                    return 11;
                                }
                                if( right == 2048 ) {
                                    return 11;
                                }
                                throw FormulaFunctions.createArgumentTypeError( 2, new int[] { 11 }, right, FormulaFunctions.getErrorPosition( rightOperand, getLocation() ), this, FormulaBase.MessageTemplate.operation );
                            case 15:
                                if( right != 15 && right != 10 && right != 9 && right != 6 ) {
                                    throw FormulaFunctions.createArgumentTypeError( 2, new int[] { 6, 9, 10, 15 }, right, FormulaFunctions.getErrorPosition( rightOperand, getLocation() ), this, FormulaBase.MessageTemplate.operation );
                                }
                                return 15;
                            default:
                                throw FormulaFunctions.createArgumentTypeError( 2, new int[] { 6, 7, 11, 9, 10, 15 }, left, FormulaFunctions.getErrorPosition( rightOperand, getLocation() ), this, FormulaBase.MessageTemplate.operation );
                        }
                    }
                    // the array type is kept in left
                    if( FormulaEvaluator2.isArray( right ) ) {
                        int t = right;
                        right = left;
                        left = t;
                    }
                    // With an array, the element check mirrors IN: against a 15 value, element
                    // type 9 shifts by 6 and 10 by 5; 6 added to an array of 7 keeps the array
                    // type. Otherwise the other type must equal the element type or the whole
                    // array type, so 262 + 6 gives 262 and 262 + 11 fails.
                    int shift = 0;
                    if( right == 15 ) {
                        if( left - 256 == 9 ) {
                            shift = 6;
                        } else if( left - 256 == 10 ) {
                            shift = 5;
                        }
                    }
                    if( right == 6 && left - 256 + shift == 7 ) {
                        return left;
                    }
                    if( right != left - 256 + shift && right != left ) {
                        if( left >= 384 ) {
                            left -= 384;
                        }
                        if( left >= 256 ) {
                            left -= 256;
                        }
                        if( left >= 128 ) {
                            left -= 128;
                        }
                        String msg = Msg.getMsg( "TypeMissmatchGeneric", FormulaEvaluator2.typeName( left ), FormulaEvaluator2.typeName( right ) );
                        throw FormulaException.create( ReportErrorCode.TypeMissmatch, getLocation(), msg );
                    }
                    return left;
                }
                case 190:
                case 240:
                    // MOD and power: 6 with 6 gives 6, 7 with 6 gives 7, and every other pair is
                    // resolved by arithmeticType.
                    if( right == 6 ) {
                        if( left == 6 ) {
                            return 6;
                        }
                        if( left == 7 ) {
                            return 7;
                        }
                    }
                    return arithmeticType( formula, left, right );
                case 200:
                case 210:
                    // Division: 7 by 7 or by 6 gives 7; 6 by 7 is rejected; 6 by 6 gives 6; other
                    // pairs go to arithmeticType.
                    if( left == 7 && ( right == 7 || right == 6 ) ) {
                        return 7;
                    }
                    if( left == 6 ) {
                        if( right == 7 ) {
                            throw FormulaException.create( ReportErrorCode.RightValueReq, getLocation(), "divide", "number", "number" );
                        }
                        if( right == 6 ) {
                            return 6;
                        }
                    }
                    return arithmeticType( formula, left, right );
                case 211:
                    // Multiplication: 7 with 7 raises CurrencyMultiply; a 6 with no 7 gives 6; a 7
                    // with a 6 on the other side gives 7.
                    if( left == 7 && ( right == 7 ) ) {
                        throw FormulaException.create( ReportErrorCode.CurrencyMultiply, getLocation() );
                    }
                    if( ( left != 7 ) && ( right != 7 ) ) {
                        if( left == 6 || right == 6 ) {
                            return 6;
                        }
                    } else {
                        if( left == 6 || right == 6 ) {
                            return 7;
                        }
                    }
                    return arithmeticType( formula, left, right );
                case 212:
                    // Percentage of 6 or 7 by 6 gives 6.
                    if( right == 6 && ( left == 6 || left == 7 ) ) {
                        return 6;
                    }
                    return arithmeticType( formula, left, right );
                case 220:
                case 221:
                    // Unary plus and minus pass 0, 1024 and 2048 through and keep 6 or 7; anything
                    // else is an error.
                    if( right == 0 ) {
                        return 0;
                    }
                    if( right == 1024 ) {
                        return 1024;
                    }
                    if( right == 2048 ) {
                        return 2048;
                    }
                    if( right != 6 && right != 7 ) {
                        throw FormulaFunctions.createArgumentTypeError( 2, new int[] { 6, 7 }, right, FormulaFunctions.getErrorPosition( rightOperand, getLocation() ), this, FormulaBase.MessageTemplate.operation );
                    }
                    if( right == 6 ) {
                        return 6;
                    }
                    return 7;
                case 230:
                    // Conversion to currency accepts 6 or 7 and gives 7.
                    if( right != 6 && right != 7 ) {
                        throw FormulaFunctions.createArgumentTypeError( 2, new int[] { 6, 7 }, right, FormulaFunctions.getErrorPosition( rightOperand, getLocation() ), this, FormulaBase.MessageTemplate.operation );
                    }
                    return 7;
                default:
                    return -1;
            }
            // comparison operators
            if( left != -1 && left != 0 ) {
                if( right != -1 && right != 0 ) {
                    if( right != 2048 && left != 2048 ) {
                        if( right % 128 == left % 128 && ( operatorCode == 141 || operatorCode == 142 || right == left )
                                || matchesEitherOrder( left, right, 6, 7 ) || matchesEitherOrder( left, right, 9, 10 )
                                || matchesEitherOrder( left, right, 9, 15 ) || matchesEitherOrder( left, right, 10, 15 ) ) {
                            return 8;
                        }
                        throw FormulaFunctions.createArgumentTypeError( 2, new int[] { left }, right, FormulaFunctions.getErrorPosition( rightOperand, getLocation() ), this, FormulaBase.MessageTemplate.operation );
                    }
                    return 2048;
                }
                throw FormulaException.create( ReportErrorCode.ValueMissing, getLocation(), FormulaFunctions.getOrdinalWord( 2, true ) );
            }
            throw FormulaException.create( ReportErrorCode.ValueMissing, getLocation(), FormulaFunctions.getOrdinalWord( 1, true ) );
        }
        // boolean operators
        if( left != 8 && left != 0 && left != 1024 && left != 2048 ) {
            throw FormulaFunctions.createArgumentTypeError( 1, new int[] { 8 }, left, FormulaFunctions.getErrorPosition( leftOperand, getLocation() ), this, FormulaBase.MessageTemplate.operation );
        }
        if( right != 8 && right != 0 && right != 1024 && right != 2048 ) {
            throw FormulaFunctions.createArgumentTypeError( 1, new int[] { 8 }, right, FormulaFunctions.getErrorPosition( leftOperand, getLocation() ), this, FormulaBase.MessageTemplate.operation );
        }
        return 8;
    }

    /**
     * Result type of the arithmetic operators for numbers and currencies.
     */
    private int arithmeticType( EvaluationContext formula, int left, int right ) throws ReportException {
        // Two equal codes of 0, 1024 or 2048 keep that code. Otherwise a 0 or 1024 on one side
        // yields the other side's type, e.g. 0 with 7 gives 7. Two value types must each be 6 or 7
        // and give 6; power with a type-7 exponent is rejected.
        if( left == 0 && right == 0 ) {
            return 0;
        }
        if( left == 1024 && right == 1024 ) {
            return 1024;
        }
        if( left == 2048 && right == 2048 ) {
            return 2048;
        }
        if( left != 0 && left != 1024 ) {
            if( right != 0 && right != 1024 ) {
                if( left != 6 && left != 7 ) {
                    throw FormulaFunctions.createArgumentTypeError( 1, new int[] { 6, 7 }, left, FormulaFunctions.getErrorPosition( leftOperand, getLocation() ), this, FormulaBase.MessageTemplate.operation );
                }
                if( right != 6 && right != 7 ) {
                    throw FormulaFunctions.createArgumentTypeError( 2, new int[] { 6, 7 }, right, FormulaFunctions.getErrorPosition( rightOperand, getLocation() ), this, FormulaBase.MessageTemplate.operation );
                }
                if( operatorCode == 240 && right == 7 ) {
                    throw FormulaException.create( ReportErrorCode.FunctionTypeRequired, getLocation(), "pow", "NUMBER", FormulaEvaluator2.typeName( right ) );
                }
                return 6;
            }
            return left;
        }
        return right;
    }

    private boolean matchesEitherOrder( int left, int right, int t1, int t2 ) {
        // True when {left, right} equals {t1, t2} as an unordered pair.
        return ( left == t1 && right == t2 ) || ( right == t1 && left == t2 );
    }

    @Override
    public void checkContext( EvaluationContext formula, int context ) throws ReportException {
        // Checks the left operand before the right one; a missing operand of a unary form is
        // skipped.
        if( leftOperand != null ) {
            leftOperand.checkContext( formula, context );
        }
        if( rightOperand != null ) {
            rightOperand.checkContext( formula, context );
        }
    }

    @Override
    public int getEvaluateTime( EvaluationContext formulaToEvaluate ) throws ReportException {
        // Returns the larger evaluate time of the two operands, a missing operand counting as 0.
        // If the left already reports 2 the right operand is not asked. Example: left 1 and right
        // 2 give 2.
        int left = 0;
        int right = 0;
        if( leftOperand != null ) {
            left = leftOperand.getEvaluateTime( formulaToEvaluate );
        }
        if( left == 2 ) {
            return left;
        }
        if( rightOperand != null ) {
            right = rightOperand.getEvaluateTime( formulaToEvaluate );
        }
        return left > right ? left : right;
    }

    @Override
    public String toString() {
        // Unary forms print as "(OP right)" and all others as "(left OP right)", e.g. "(NOT x)" or
        // "(a + b)".
        switch( operatorCode ) {
            case 124:
            case 220:
            case 221:
            case 174:
            case 175:
            case 176:
            case 177:
                return "(" + getOperatorName() + " " + rightOperand + ")";

            default:
                break;
        }
        return "(" + leftOperand + " " + getOperatorName() + " " + rightOperand + ")";
    }

    public String getOperatorName() {
        // Display names used by toString; codes without a name print as OP(code), e.g. OP(999).
        // 142 prints "!=" while its SQL symbol is "<>".
        switch( operatorCode ) {
            case 109:
                return "OR";
            case 112:
                return "AND";
            case 115:
                return "EQV";
            case 116:
                return "IMP";
            case 124:
                return "NOT";
            case 162:
                return "LITERAL";
            case 132:
                return "LIKE";
            case 133:
                return "STARTSWITH";
            case 135:
                return "IN";
            case 141:
                return "=";
            case 142:
                return "!=";
            case 143:
                return ">";
            case 144:
                return ">=";
            case 145:
                return "<";
            case 146:
                return "<=";
            case 150:
                return "CONCAT";
            case 182:
                return "+";
            case 181:
                return "-";
            case 210:
                return "/";
            case 200:
                return "DIVIDE_INTEGER";
            case 240:
                return "^";
            case 190:
                return "MOD";
            case 211:
                return "*";
            case 212:
                return "%";
            case 170:
                return "TO";
            case 171:
                return "TO_";
            case 172:
                return "_TO";
            case 173:
                return "_TO_";
            case 174:
                return "UP_FROM";
            case 175:
                return "UP_FROM_EXCL";
            case 176:
                return "UP_TO";
            case 177:
                return "UP_TO_EXCL";
            case 134:
                return "SUBSCRIPT";
            case 220:
                return "";
            case 221:
                return "-";
            case 230:
                return "$";
            case 114:
                return "XOR";
            default:
                break;
        }
        return "OP(" + operatorCode + ")";
    }

    /**
     * Renders this node as an SQL fragment, or returns null when the right operand is missing, or
     * when a binary operator other than NOT, OR or AND lacks its left operand. Several operators
     * are rewritten into temporary nodes whose SQL is returned instead.
     */
    @Override
    public String toSql( EvaluationContext formula, SqlSyntax syntax, boolean isPlaceholder, boolean isTopLevel ) throws ReportException {
        if( rightOperand == null ) {
            return null;
        }
        String s = ""; // left
        String s1; // right
        // isStringSubscript runs getValueType, which fills leftValueType, and toRangeComparison
        // reads it to turn a string subscript into a FunctionNode of id 1086; if the rewrite gives
        // null the normal path continues.
        if( ( operatorCode == 134 ) && isStringSubscript( formula ) ) {
            Expression expr = toRangeComparison();
            if( expr != null ) {
                return expr.toSql( formula, syntax, isPlaceholder, isTopLevel );
            }
        }
        // Operands of NOT, OR and AND are rendered with isTopLevel true and all others with false.
        // For unary minus the left text is "0", producing "(0-x)"; 220 and 230 keep an empty left
        // text.
        if( operatorCode != 124 && operatorCode != 109 && operatorCode != 112 ) {
            switch( operatorCode ) {
                case 220:
                case 230:
                    break;
                case 221:
                    s = "0";
                    break;
                default:
                    if( leftOperand == null ) {
                        return null;
                    }
                    s = leftOperand.toSql( formula, syntax, isPlaceholder, false );
                    break;
            }
            s1 = rightOperand.toSql( formula, syntax, isPlaceholder, false );
        } else {
            if( operatorCode != 124 ) {
                s = leftOperand.toSql( formula, syntax, isPlaceholder, true );
            }
            s1 = rightOperand.toSql( formula, syntax, isPlaceholder, true );
        }
        // May be null; the generic path at the end turns a missing symbol into a conversion error.
        String os = operatorSymbols.get( operatorCode );
        switch( operatorCode ) {
            case 124:
                return "(NOT ( " + s1 + " ))";
            case 132:
                // convert the wildcards * and ? to the SQL wildcards % and _
                s1 = s1.replace( '*', '%' );
                // Each ? becomes _ unless it directly follows '{': "a?{?" becomes "a_{?". i jumps
                // to each match and the loop increment steps past it.
                for( int i = 0; s1.indexOf( "?", i ) != -1; i++ ) {
                    i = s1.indexOf( "?", i );
                    if( i == 0 || s1.charAt( i - 1 ) != '{' ) {
                        s1 = s1.substring( 0, i ) + '_' + s1.substring( i + 1 );
                    }
                }
                // For backslash-escaping syntaxes each backslash in the pattern is replaced by
                // four backslashes.
                if( syntax instanceof BackslashEscapeSyntax ) {
                    s1 = s1.replaceAll( "\\\\", "\\\\\\\\\\\\\\\\" );
                }
                break;
            // An array constant (token 2300 or type bit 256) becomes an OR of LIKE clauses via
            // buildLikeClause. Otherwise * becomes % and a % is placed before the closing quote of
            // the literal, so 'ab' turns into 'ab%'.
            case 133: {
                ConstantNode constant = null;
                if( rightOperand instanceof ConstantNode ) {
                    constant = (ConstantNode)rightOperand;
                }
                if( constant != null && ( constant.tokenType == 2300 || ( constant.getValueType( formula ) & 0x100 ) == 256 ) ) {
                    return buildLikeClause( s, (Object[])constant.value, formula, syntax );
                }
                String pattern = s1.replace( '*', '%' );
                s1 = pattern.substring( 0, pattern.length() - 1 ) + "%'";
                break;
            }
            case 135:
                try {
                    // A prompt field of array type (bit 256): with placeholders and no range bit
                    // 128 it renders as "(x IN <field sql>)", with the range bit it cannot be
                    // converted, and without placeholders the field is evaluated and its values
                    // are expanded by buildInClause.
                    if( rightOperand instanceof FieldNode && ( (FieldNode)rightOperand ).getField() instanceof PromptField ) {
                        PromptField pf = (PromptField)( (FieldNode)rightOperand ).getField();
                        if( ( pf.getValueType() & 0x100 ) == 256 ) {
                            if( formula.usesPlaceholders() ) {
                                if( ( pf.getValueType() & 0x80 ) == 0 ) {
                                    return "(" + s + " IN " + rightOperand.toSql( formula, syntax, isPlaceholder, false ) + ")";
                                }
                                throw FormulaException.create( ReportErrorCode.SQLConversionFailed, ( (FieldNode)rightOperand ).getLocation() );
                            }
                            return buildInClause( s, (Object[])( (FieldNode)rightOperand ).eval( formula ), formula, syntax, isPlaceholder );
                        }
                    }
                } catch( ClassCastException e ) {
                    // A prompt value that is not an Object[] lands here; the checks below then
                    // proceed.
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "right operand in toSQL for 'in' keyword is not an array -> classCast problem." );
                    }
                }
                if( rightOperand instanceof ConstantNode ) {
                    ConstantNode constant = (ConstantNode)rightOperand;
                    // An array constant on the right becomes an IN list through buildInClause.
                    if( constant.tokenType == 2300 || ( constant.getValueType( formula ) & 0x100 ) == 256 ) {
                        return buildInClause( s, (Object[])constant.value, formula, syntax, isPlaceholder );
                    }
                    // A single range constant becomes one or two comparisons joined by AND, built
                    // as temporary OperatorExpressions: x IN 1 to 5 gives the SQL of x >= 1, then
                    // AND, then x <= 5. An inclusive lower bound uses >= and an exclusive non-date
                    // one uses >.
                    if( constant.value instanceof FormulaRange ) {
                        FormulaRange range = (FormulaRange)constant.value;
                        String from = null;
                        if( range.getFrom() != null ) {
                            int op = -1;
                            Object ng = range.getFrom();
                            if( range.isLowLimitIncluded() ) {
                                op = 144;
                            } else if( ng.getClass() != java.util.Date.class && ng.getClass() != java.sql.Date.class ) {
                                op = 143;
                            } else {
                                new java.sql.Date( ( (java.util.Date)ng ).getTime() + 86400000L );
                                op = 144;
                            }
                            FormulaNode fn = new OperatorExpression( op, leftOperand, new ConstantNode( range.getFrom(), range.getValueType( formula ), getLocation() ),
                                                                     getLocation() );
                            from = fn.toSql( formula, syntax, isPlaceholder, isTopLevel );
                        }
                        if( range.getTo() != null ) {
                            String prefix;
                            if( from != null ) {
                                prefix = from + " AND ";
                            } else {
                                prefix = "";
                            }
                            int op = -1;
                            Object ob = range.getTo();
                            // An inclusive upper bound of exact class java.util.Date or
                            // java.sql.Date is moved one day later and compared with <, so the
                            // whole last day is included, matching inRange.
                            if( range.isHighLimitIncluded() ) {
                                if( ob.getClass() != java.util.Date.class && ob.getClass() != java.sql.Date.class ) {
                                    op = 146;
                                } else {
                                    ob = new java.sql.Date( ( (java.util.Date)ob ).getTime() + 86400000L ); //next day
                                    op = 145;
                                }
                            } else {
                                op = 145;
                            }
                            FormulaNode fn1 = new OperatorExpression( op, leftOperand, new ConstantNode( ob, range.getValueType( formula ), getLocation() ),
                                                                      getLocation() );
                            from = prefix + fn1.toSql( formula, syntax, isPlaceholder, isTopLevel );
                        }
                        return from;
                    }
                } else if( rightOperand instanceof OperatorExpression ) {
                    // A range built by operator nodes 170 to 177 is rendered bound by bound
                    // through buildOperand and joined with AND: x IN a _TO b gives "(x > a AND x
                    // <= b)". Codes without a case leave both texts empty and fall through.
                    OperatorExpression r = (OperatorExpression)rightOperand;
                    String stRange = "";
                    String enRange = "";
                    switch( r.operatorCode ) {
                        case 170:
                            stRange = buildOperand( r.leftOperand, 144, formula, syntax, isPlaceholder, isTopLevel );
                            enRange = buildOperand( r.rightOperand, 146, formula, syntax, isPlaceholder, isTopLevel );
                            break;
                        case 171:
                            stRange = buildOperand( r.leftOperand, 144, formula, syntax, isPlaceholder, isTopLevel );
                            enRange = buildOperand( r.rightOperand, 145, formula, syntax, isPlaceholder, isTopLevel );
                            break;
                        case 172:
                            stRange = buildOperand( r.leftOperand, 143, formula, syntax, isPlaceholder, isTopLevel );
                            enRange = buildOperand( r.rightOperand, 146, formula, syntax, isPlaceholder, isTopLevel );
                            break;
                        case 173:
                            stRange = buildOperand( r.leftOperand, 143, formula, syntax, isPlaceholder, isTopLevel );
                            enRange = buildOperand( r.rightOperand, 145, formula, syntax, isPlaceholder, isTopLevel );
                            break;
                        case 174:
                            stRange = buildOperand( r.rightOperand, 144, formula, syntax, isPlaceholder, isTopLevel );
                            break;
                        case 175:
                            stRange = buildOperand( r.rightOperand, 143, formula, syntax, isPlaceholder, isTopLevel );
                            break;
                        case 176:
                            enRange = buildOperand( r.rightOperand, 146, formula, syntax, isPlaceholder, isTopLevel );
                            break;
                        case 177:
                            enRange = buildOperand( r.rightOperand, 145, formula, syntax, isPlaceholder, isTopLevel );
                            break;
                        default:
                            break;
                    }
                    String r1 = "";
                    if( stRange.length() > 0 ) {
                        r1 += s + stRange;
                    }
                    if( enRange.length() > 0 ) {
                        if( r1.length() > 0 ) {
                            r1 += operatorSymbols.get( 112 );
                        }
                        r1 += s + enRange;
                    }
                    if( r1.length() > 0 ) {
                        return "(" + r1 + ")";
                    }
                }
                // Types are cached here if no earlier call has done so. With two type-11 sides, x
                // IN y becomes a FunctionNode of id 1083 over (y, x) compared > 0, rendered
                // recursively.
                if( leftValueType == Integer.MIN_VALUE ) {
                    leftValueType = leftOperand.getValueType( formula );
                }
                if( rightValueType == Integer.MIN_VALUE ) {
                    rightValueType = rightOperand.getValueType( formula );
                }
                if( leftValueType == 11 && rightValueType == 11 ) {
                    FunctionNode f = new FunctionNode( 1083, new Expression[] { rightOperand, leftOperand }, getLocation() );
                    ConstantNode d0 = new ConstantNode( Long.valueOf( 0 ), 6, getLocation() );
                    return new OperatorExpression( 143, f, d0, getLocation() ).toSql( formula, syntax, isPlaceholder, isTopLevel );
                }
                // Any other right side takes the generic path with the symbol table, giving "(x
                // BETWEEN <right sql>)".
                break;
            case 141:
                if( s != null && s1 != null ) {
                    // The operand texts are compared by reference (==) with the strings returned
                    // by convertToBoolean. A field compared with such a literal goes through
                    // convertToBoolean with the field text; any other expression becomes "s" for
                    // true or "NOT (s)" for false.
                    String syn_sql_true = syntax.convertToBoolean( true );
                    String syn_sql_false = syntax.convertToBoolean( false );
                    int leftT = leftOperand.getValueType( formula );
                    int rightT = rightOperand.getValueType( formula );
                    if( leftT == 8 ) {
                        if( ( s1 == syn_sql_true ) || s1 == syn_sql_false ) {
                            if( leftOperand instanceof FieldNode ) {
                                return syntax.convertToBoolean( s, ( s1 == syn_sql_false ) );
                            }
                            return s1 == syn_sql_true ? s : "NOT (" + s + ")";
                        }
                        // In formula type 1, a string compared with a boolean is accepted only
                        // when the syntax's true literal reads "true" ignoring case and the string
                        // equals the quoted form of the true or false literal; it is then replaced
                        // by that literal, otherwise an argument type error is thrown.
                        if( isTypeOneFormula( formula ) && rightT == 11 ) {
                            boolean v = false;
                            if( "true".equalsIgnoreCase( syn_sql_true ) ) {
                                if( s1.equalsIgnoreCase( syntax.convertStringToSQLSyntax( syn_sql_true, false ) ) ) {
                                    s1 = syn_sql_true;
                                    v = true;
                                } else if( s1.equalsIgnoreCase( syntax.convertStringToSQLSyntax( syn_sql_false, false ) ) ) {
                                    s1 = syn_sql_false;
                                    v = true;
                                }
                            }
                            if( !v ) {
                                throw FormulaFunctions.createArgumentTypeError( 2, new int[] { 8 }, rightT, FormulaFunctions.getErrorPosition( rightOperand, getLocation() ), this, FormulaBase.MessageTemplate.operation );
                            }
                        }
                    }
                    if( rightT == 8 ) {
                        if( ( s == syn_sql_true ) || ( s == syn_sql_false ) ) {
                            if( rightOperand instanceof FieldNode ) {
                                return syntax.convertToBoolean( s1, s == syn_sql_false );
                            }
                            return s == syn_sql_true ? s1 : "NOT (" + s1 + ")";
                        }
                        if( isTypeOneFormula( formula ) && leftT == 11 ) {
                            boolean v = false;
                            if( "true".equalsIgnoreCase( syn_sql_true ) ) {
                                if( s.equalsIgnoreCase( syntax.convertStringToSQLSyntax( syn_sql_true, false ) ) ) {
                                    s = syn_sql_true;
                                    v = true;
                                } else if( s.equalsIgnoreCase( syntax.convertStringToSQLSyntax( syn_sql_false, false ) ) ) {
                                    s = syn_sql_false;
                                    v = true;
                                }
                            }
                            if( !v ) {
                                throw FormulaFunctions.createArgumentTypeError( 2, new int[] { 8 }, rightT, FormulaFunctions.getErrorPosition( rightOperand, getLocation() ), this, FormulaBase.MessageTemplate.operation );
                            }
                        }
                    }
                    // A right type with range bit 128 but no array bit 256 is rendered as IN by
                    // switching operatorCode to 135 for a recursive call; the finally block
                    // restores the previous code even when that call throws.
                    if( leftOperand != null && ( rightT & 0x80 ) > 0 && ( rightT & 0x100 ) == 0 ) {
                        // a range on the right side: handle as IN
                        int old = operatorCode;
                        operatorCode = 135;
                        try {
                            return toSql( formula, syntax, isPlaceholder, isTopLevel );
                        } finally {
                            operatorCode = old;
                        }
                    }
                    // A prompt field of array type is evaluated and expanded into an IN list.
                    if( rightOperand instanceof FieldNode && ( (FieldNode)rightOperand ).getField() instanceof PromptField
                            && ( ( (Field)( (FieldNode)rightOperand ).getField() ).getValueType() & 0x100 ) == 256 ) {
                        return buildInClause( s, (Object[])( (FieldNode)rightOperand ).eval( formula ), formula, syntax, isPlaceholder );
                    }
                }
                // An array constant of token type 2300 on either side becomes an IN list; on the
                // left side, the right text becomes the tested value.
                if( rightOperand instanceof ConstantNode && ( (ConstantNode)rightOperand ).tokenType == 2300 ) {
                    return buildInClause( s, (Object[])( (ConstantNode)rightOperand ).value, formula, syntax, isPlaceholder );
                }
                if( leftOperand instanceof ConstantNode && ( (ConstantNode)leftOperand ).tokenType == 2300 ) {
                    return buildInClause( s1, (Object[])( (ConstantNode)leftOperand ).value, formula, syntax, isPlaceholder );
                }
                break;
            case 142:
                // <> is rendered as NOT of the equivalent =, so every = rewrite above applies too:
                // a <> b gives "(NOT ( (a = b) ))".
                return new OperatorExpression( 124,
                                               null,
                                               new OperatorExpression( 141,
                                                                       leftOperand,
                                                                       rightOperand,
                                                                       getLocation() ),
                                               getLocation() ).toSql( formula, syntax, isPlaceholder, isTopLevel );
            case 150:
            case 182:
                // When either side has type 11, the syntax's concatenation is used; otherwise 150
                // and 182 take the generic path and give "(a + b)".
                if( leftOperand.getValueType( formula ) != 11 && rightOperand.getValueType( formula ) != 11 ) {
                    break;
                }
                return syntax.sqlConcat( leftOperand.toSql( formula, syntax, isPlaceholder, false ), rightOperand.toSql( formula, syntax, isPlaceholder, false ) );
            case 170:
                // A two-sided inclusive range renders as "low AND high" with no parentheses.
                return s + os + s1;
            case 171:
            case 172:
            case 173:
            case 174:
            case 175:
            case 176:
            case 177:
                // The other range operators have no SQL form here and give an empty string.
                return "";
            case 190:
                // Modulo is delegated to the syntax and wrapped in parentheses.
                return "(" + syntax.convertModOperation( leftOperand.toSql( formula, syntax, isPlaceholder, false ),
                                                         rightOperand.toSql( formula, syntax, isPlaceholder, false ) ) + ")";
            case 212:
                // Percentage renders as "((a*100.0)/b)", the multiplication by 100.0 coming before
                // the division.
                return "((" + s + "*100.0)/" + s1 + ")";
            case 240:
                // Power uses the JDBC escape syntax for the POWER scalar function.
                return "{fn POWER(" + s + ", " + s1 + ")}";
            default:
                break;
        }
        // Codes without a symbol, such as 114 or 200, raise a conversion error; the rest become
        // "(left symbol right)".
        if( os == null ) {
            throw FormulaFunctions.createLocatedConversionError( getLocation() );
        }
        return "(" + s + os + s1 + ")";
    }

    /**
     * A range index must be a constant FormulaRange whose bounds are Expressions or Numbers, read
     * from its from and to fields; any other range gives null. A single index is used as both
     * bounds. A bound that cannot be converted also gives null, so toSql goes on normally.
     */
    private Expression toRangeComparison() {
        Expression from, to;
        if( FormulaEvaluator2.isRange( leftValueType ) ) {
            if( leftOperand instanceof ConstantNode ) {
                if( ( ( (ConstantNode)leftOperand ).value instanceof FormulaRange ) ) {
                    FormulaRange r = (FormulaRange)( (ConstantNode)leftOperand ).value;
                    from = toFormula( r.from );
                    to = toFormula( r.to );
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } else {
            from = to = leftOperand;
        }
        if( from == null || to == null ) {
            return null;
        }
        return new FunctionNode( 1086, new Expression[] { from, to, rightOperand },getLocation() );
    }

    private Expression toFormula( Object to ) {
        // An Expression passes through, a Number becomes a type-6 ConstantNode, and anything else,
        // including null, gives null.
        if( ( to instanceof Expression ) ) {
            return (Expression)to;
        }
        if( to instanceof Number ) {
            return new ConstantNode( to, 6, getLocation() );
        }
        return null;
    }

    private boolean isStringSubscript( EvaluationContext formula ) {
        // Type errors are logged in debug mode and treated as false.
        try {
            int type = getValueType( formula );
            return operatorCode == 134 && type == 11 && !FormulaEvaluator2.isArray( rightValueType );
        } catch( ReportException e ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( e );
            }
        }
        return false;
    }

    @Override
    FormulaNode copy() {
        // The new node shares the operand expressions with this one and receives the cached types
        // and value. Building it through the constructor also reapplies the unary remapping, which
        // leaves codes 220 and 221 unchanged.
        OperatorExpression copy = new OperatorExpression( operatorCode, leftOperand, rightOperand, getLocation() );
        copy.leftValueType = leftValueType;
        copy.rightValueType = rightValueType;
        copy.value = value;
        return copy;
    }

    @Override
    Expression optimize2( EvaluationContext formula ) throws ReportException {
        // Operands are optimized first, so the constant checks below see already folded children.
        if( leftOperand != null ) {
            leftOperand = leftOperand.optimize( formula );
        }
        if( rightOperand != null ) {
            rightOperand = rightOperand.optimize( formula );
        }
        try{
            // A missing operand counts as constant, so a unary operator over a constant folds as
            // well.
            boolean constLeft = true;
            boolean constRight = true;
            if( leftOperand != null && !( leftOperand instanceof ConstantNode ) ) {
                constLeft = false;
            }
            if( rightOperand != null && !( rightOperand instanceof ConstantNode ) ) {
                constRight = false;
            }
            // Both sides constant: the node is evaluated now and replaced by a ConstantNode with
            // that result and the static type, e.g. 2 + 3 becomes the constant 5.
            if( constLeft && constRight ) {
                Object res = eval( formula );
                return new ConstantNode( res, getValueType( formula ),getLocation() );
            }
            // In strict mode, operands that are all constants or TypedNullNodes, with at least one
            // TypedNullNode since the all-constant case returned above, collapse into a
            // TypedNullNode of the result type.
            if( formula.isStrict() ) {
                boolean nullLeft = true;
                boolean nullRight = true;
                if( leftOperand != null && !( leftOperand instanceof TypedNullNode ) ) {
                    nullLeft = false;
                }
                if( rightOperand != null && !( rightOperand instanceof TypedNullNode ) ) {
                    nullRight = false;
                }
                if( ( constLeft || nullLeft ) && ( constRight || nullRight ) ) {
                    return new TypedNullNode( getValueType( formula ) );
                }
            }
            switch( operatorCode ) {
                // OR with one constant side: TRUE makes the whole OR a TRUE constant and FALSE
                // leaves just the other operand.
                case 109:
                    if( leftOperand instanceof ConstantNode ) {
                        Object o = leftOperand.eval( formula );
                        if( o.equals( Boolean.TRUE ) ) {
                            return new ConstantNode( Boolean.TRUE, getValueType( formula ), getLocation() );
                        }
                        if( o.equals( Boolean.FALSE ) ) {
                            return rightOperand;
                        }
                        if( rightOperand instanceof ConstantNode && ( o instanceof Integer ) ) {
                            Object rigO = rightOperand.eval( formula );
                            if( rigO instanceof Integer ) {
                                return new ConstantNode( new Integer( ( (Integer)o ).intValue() & ( (Integer)rigO ).intValue() ), getValueType( formula ), getLocation() );
                            }
                        }
                    } else if( rightOperand instanceof ConstantNode ) {
                        Object o = rightOperand.eval( formula );
                        if( o.equals( Boolean.TRUE ) ) {
                            return new ConstantNode( Boolean.TRUE, getValueType( formula ), getLocation() );
                        }
                        if( o.equals( Boolean.FALSE ) ) {
                            return leftOperand;
                        }
                    }
                    break;
                // AND with one constant side: TRUE leaves just the other operand and FALSE makes
                // the whole AND a FALSE constant.
                case 112:
                    if( leftOperand instanceof ConstantNode ) {
                        Object o = leftOperand.eval( formula );
                        if( o.equals( Boolean.TRUE ) ) {
                            return rightOperand;
                        }
                        if( o.equals( Boolean.FALSE ) ) {
                            return new ConstantNode( Boolean.FALSE, getValueType( formula ), getLocation() );
                        }
                        if( rightOperand instanceof ConstantNode && ( o instanceof Integer ) ) {
                            Object rigO = rightOperand.eval( formula );
                            if( rigO instanceof Integer ) {
                                return new ConstantNode( new Integer( ( ( (Integer)o ).intValue() & ( (Integer)rigO ).intValue() ) ), getValueType( formula ), getLocation() );
                            }
                        }
                    } else if( rightOperand instanceof ConstantNode ) {
                        Object o = rightOperand.eval( formula );
                        if( o.equals( Boolean.TRUE ) ) {
                            return leftOperand;
                        }
                        if( o.equals( Boolean.FALSE ) ) {
                            return new ConstantNode( Boolean.FALSE, getValueType( formula ), getLocation() );
                        }
                    }
                    break;

                case 124:
                    // negation of negation
                    if( rightOperand instanceof OperatorExpression && ( ( (OperatorExpression)rightOperand ).operatorCode == 124 ) ) {
                        return ( (OperatorExpression)rightOperand ).rightOperand;
                    }
                    break;

                case 141:
                case 142:
                    // A comparison with a constant of token type 2400 becomes FunctionNode 1222
                    // over the other side, wrapped in NOT for <>, and that node is optimized
                    // again. Other constants go through simplifyConstantCondition.
                    boolean eq = operatorCode == 141;
                    if( leftOperand instanceof ConstantNode ) {
                        if( ( (ConstantNode)leftOperand ).tokenType == 2400 ) {
                            return wrapNot( rightOperand, eq ).optimize( formula );
                        }
                        // a = true -> a: conversion rule
                        return simplifyConstantCondition( formula, (ConstantNode)leftOperand, rightOperand, eq );
                    }
                    if( rightOperand instanceof ConstantNode ) {
                        if( ( (ConstantNode)rightOperand ).tokenType == 2400 ) {
                            return wrapNot( leftOperand, eq ).optimize( formula );
                        }
                        return simplifyConstantCondition( formula, (ConstantNode)rightOperand, leftOperand, eq );
                    }
                    break;
                case 135:
                    // IN against an empty array constant (value type 256 or above) becomes a FALSE
                    // constant.
                    if( rightOperand instanceof ConstantNode && ( ( (ConstantNode)rightOperand ).valueType >= 256 ) ) {
                        if( ( (Object[])(Object[])( (ConstantNode)rightOperand ).value ).length == 0 ) {
                            // field in [] returns false
                            return new ConstantNode( Boolean.FALSE, getValueType( formula ), getLocation() );
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch( Exception e ) {
            // Errors raised while folding become formula errors only in strict mode; otherwise
            // this node is returned, keeping the operands it already optimized.
            if( formula.isStrict() ) {
                throw FormulaFunctions.toFormulaError( e, this );
            }
        }
        return this;
    }

    private Expression wrapNot( Expression child, boolean eq ) {
        // Builds FunctionNode 1222 over the child for =, and NOT of that function for <>.
        FunctionNode isNullFc = new FunctionNode( 1222, new Expression[] { child }, getLocation() );
        return eq ? (Expression)isNullFc : new OperatorExpression( 124, null, isNullFc, getLocation() );
    }

    private boolean isNullConstant( Expression e ) {
        // True for a ConstantNode whose token type is 2400.
        return ( e instanceof ConstantNode ) && ( ( (ConstantNode)e ).tokenType == 2400 );
    }

    private Expression simplifyConstantCondition( EvaluationContext formula, ConstantNode constant, Expression condition, boolean valueToCompare ) throws ReportException {
        // x = TRUE gives x, x = FALSE gives NOT x, x <> TRUE gives NOT x and x <> FALSE gives x.
        // An empty array constant gives a FALSE constant of type 8, and any other constant, or a
        // null constant value, leaves the node unchanged.
        Object conObj = constant.eval( formula );
        if( conObj == null ) {
            // cant handle constants that are null pointers
            return this;
        }
        if( conObj.equals( Boolean.TRUE ) ) {
            if( valueToCompare ) {
                return condition;
            }
            return new OperatorExpression( 124, null, condition, getLocation() );
        }
        if( conObj.equals( Boolean.FALSE ) ) {
            if( valueToCompare ) {
                return new OperatorExpression( 124, null, condition, getLocation() );
            }
            return condition;
        }
        if( conObj instanceof Object[] ) {
            if( ( (Object[])conObj ).length == 0 ) {
                return new ConstantNode( Boolean.FALSE, 8, getLocation() );
            }
        }
        return this;
    }

    /**
     * Builds an IN clause for the values and an OR of comparisons for the ranges in the given array.
     */
    private static String buildInClause( final String left, Object[] in, EvaluationContext formula, SqlSyntax syntax, boolean isPlaceholder ) throws ReportException {
        // A null list is handled as an empty one.
        if( in == null ) {
            in = new Object[0];
        }
        // Elements are split into ranges, either raw FormulaRange objects or ConstantNodes holding
        // one, and plain values.
        ArrayList arrays = new ArrayList();
        ArrayList ranges = new ArrayList();
        for( int i = 0; i < in.length; i++ ) {
            if( ( in[i] instanceof ConstantNode && ( ( (ConstantNode)in[i] ).value instanceof FormulaRange ) ) || ( (in[i]) instanceof FormulaRange ) ) {
                ranges.add( in[i] );
            } else {
                arrays.add( in[i] );
            }
        }
        // x IN [1,2] OR x IN [5..10]
        StringBuilder sb = new StringBuilder( in.length * 10 );
        sb.append( '(' );
        // Plain values form "(x IN (v1,v2))"; an Expression element is rendered by its own toSql,
        // anything else as a literal through ConstantNode.toSqlLiteral.
        if( arrays.size() > 0 ) {
            Iterator it = arrays.iterator();
            sb.append( '(' );
            sb.append( left );
            sb.append( " IN (" );
            boolean isFirst = true;
            while( it.hasNext() ) {
                Object obj = it.next();
                if( isFirst ) {
                    isFirst = false;
                } else {
                    sb.append( ',' );
                }
                String generated;
                if( obj instanceof Expression ) {
                    generated = ( (Expression)obj ).toSql( formula, syntax, isPlaceholder, false );
                } else {
                    generated = ConstantNode.toSqlLiteral( obj, formula, syntax );
                }
                sb.append( generated );
            }
            sb.append( "))" );
            if( ranges.size() > 0 ) {
                sb.append( operatorSymbols.get( 109 ) );
            }
        }
        // Each range becomes "(x >= a AND x <= b)", with > or < for excluded bounds and a missing
        // bound left out; ranges are joined with OR, as are the value list and the ranges. [1, 2,
        // 5 to 10] gives "((x IN (1,2)) OR ((x >= 5 AND x <= 10)))".
        if( ranges.size() > 0 ) {
            sb.append( '(' );
            boolean isFirst = true;
            for( Object element : ranges ) {
                if( isFirst ) {
                    isFirst = false;
                } else {
                    sb.append( operatorSymbols.get( 109 ) );
                }
                sb.append( '(' );
                FormulaRange range;
                if( element instanceof FormulaRange ) {
                    range = (FormulaRange)element;
                } else {
                    range = (FormulaRange)( (ConstantNode)element ).value;
                }
                if( range.getFrom() != null ) {
                    int op = 144;
                    if( !range.isLowLimitIncluded() ) {
                        op = 143;
                    }
                    String value = new ConstantNode( range.getFrom(),
                                                     range.getValueType( formula),  null ).toSql( formula,
                                                                                                          syntax,
                                                                                                          isPlaceholder,
                                                                                                          false );
                    sb.append( left );
                    sb.append( operatorSymbols.get( op ) );
                    sb.append( value );
                }
                if( range.getTo() != null ) {
                    if( range.getFrom() != null ) {
                        sb.append( operatorSymbols.get( 112 ) );
                    }
                    int op = 146;
                    if( !range.isHighLimitIncluded() ) {
                        op = 145;
                    }
                    String value = new ConstantNode( range.getTo(),
                                                     range.getValueType( formula), null ).toSql( formula,
                                                                                                                            syntax,
                                                                                                                            isPlaceholder,
                                                                                                                            false );
                    sb.append( left );
                    sb.append( operatorSymbols.get( op ) );
                    sb.append( value );
                }
                sb.append( ')' );
            }
            sb.append( ')' );
        }
        sb.append( ')' );
        // Only the two outer parentheses means the list was empty, so the syntax's false literal
        // is returned instead of "()".
        if( sb.length() == 2 ) {
            return syntax.convertToBoolean( false );
        }
        return sb.toString();
    }

    /**
     * Builds an OR of LIKE comparisons that test whether the left side starts with one of the given values.
     */
    private static String buildLikeClause( String left, Object[] in, EvaluationContext formula, SqlSyntax syntax ) throws ReportException {
        // Each element becomes "x LIKE pattern" and the clauses are joined with OR. A non-constant
        // expression gets '%' appended through sqlConcat; anything else is rendered as a literal
        // with * turned into % and a % before the closing quote, so "ab" gives 'ab%'. An empty
        // array yields an empty string.
        StringBuilder sb = new StringBuilder( in.length * 10 );
        sb.append( '(' );
        for( int i = 0; i < in.length; i++ ) {
            if( i > 0 ) {
                sb.append( " OR " );
            }
            sb.append( left ).append( " LIKE " );
            String generated = null;
            if( !( in[i] instanceof ConstantNode ) && in[i] instanceof Expression ) {
                String toCompare = ( (Expression)in[i] ).toSql( formula, syntax, false, false );
                toCompare = syntax.sqlConcat( toCompare, "'%'" );
                generated = toCompare;
            } else {
                generated = ConstantNode.toSqlLiteral( in[i], formula, syntax ).replace( '*', '%' );
                generated = generated.substring( 0, generated.length() - 1 ) + "%'";
            }
            sb.append( generated );
        }
        sb.append( ')' );
        if( sb.length() == 2 ) {
            return "";
        }
        return sb.toString();
    }

    @Override
    public void setReferencing( EvaluationContext formula ) throws ReportException {
        // Forwards to the left operand and then the right one; a missing operand is skipped.
        if( leftOperand != null ) {
            leftOperand.setReferencing( formula );
        }
        if( rightOperand != null ) {
            rightOperand.setReferencing( formula );
        }
    }

    /**
     * Builds the comparison of one range bound. For dates the exclusive lower bound and the inclusive upper bound
     * are moved to the next day.
     */
    private String buildOperand( Expression exp, int op, EvaluationContext formula, SqlSyntax syntax, boolean isPlaceholder, boolean isTopLevel ) throws ReportException {
        // Returns the operator symbol followed by the bound's SQL, e.g. " >= a", or "" for a
        // missing bound. For a bound of type 9, > becomes >= and <= becomes < around a
        // FunctionNode 1124 with the unquoted constants "d" and 1 in front of the bound; >= and <
        // keep the bound as it is.
        if( exp != null ) {
            if( exp.getValueType( formula ) == 9 ) {
                switch( op ) {
                    case 143: {
                        op = 144;
                        ConstantNode fn1 = new ConstantNode( "d", 11, getLocation() );
                        ConstantNode fn2 = new ConstantNode( Integer.valueOf( 1 ), 6, getLocation() );
                        fn1.setNoQuoting( true ); // no doublequoting!
                        fn2.setNoQuoting( true ); // no doublequoting!
                        exp = new FunctionNode( 1124, new Expression[] { fn1, fn2, exp },getLocation() );
                        break;
                    }
                    case 144:
                    case 145:
                        break;
                    case 146: {
                        op = 145;
                        ConstantNode fn1 = new ConstantNode( "d", 11, getLocation() );
                        ConstantNode fn2 = new ConstantNode( Integer.valueOf( 1 ), 6, getLocation() );
                        fn1.setNoQuoting( true ); // no doublequoting!
                        fn2.setNoQuoting( true ); // no doublequoting!
                        exp = new FunctionNode( 1124, new Expression[] { fn1, fn2, exp }, getLocation() );
                        break;
                    }
                    default:
                        return operatorSymbols.get( op ) + exp.toSql( formula, syntax, isPlaceholder, isTopLevel );
                }
            }
            return operatorSymbols.get( op ) + exp.toSql( formula, syntax, isPlaceholder, isTopLevel );
        }
        return "";
    }

    @Override
    public ChildNode[] getChildren() {
        // Collects the left and then the right operand through addChildren; returns null instead
        // of an empty array when nothing was added.
        List l = new ArrayList();
        addChildren( leftOperand, l );
        addChildren( rightOperand, l );
        if( l.size() > 0 ) {
            return (ChildNode[])l.toArray( new ChildNode[l.size()] );
        }
        return null;
    }

    private boolean isTypeOneFormula( EvaluationContext formula ) {
        // False when the context has no formula; otherwise compares the formula's type with 1.
        if( formula.getFormula() != null ) {
            return formula.getFormula().getFormulaType() == 1;
        }
        return false;
    }
}
