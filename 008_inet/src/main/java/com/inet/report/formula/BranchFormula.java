/*
 * Represents one branching expression in a formula tree, in one of three shapes chosen by the
 * constructor argument: a two-way if, a select that matches one subject against a list of cases,
 * or a multi-if that takes the first true condition. The setters fill in the child nodes.
 * getValueType then walks the children, caches their types in the type fields and sets
 * valueTypeResolved, and eval and optimize call it first while that flag is false and type
 * checking is on. eval hands each chosen child to FormulaFunctions.evalWithNullCheck together with
 * its cached type and this node's location. getEvaluateTime, setReferencing and optimize recurse
 * into the non-null children, while toSql only translates the if shape.
 */
package com.inet.report.formula;

import com.inet.report.Database;
import com.inet.report.FormulaField;
import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.ReportContext2;

import java.io.Serializable;

/**
 * Class to implement all the variants to branch an expression:
 * if, select, multiif
 */
public class BranchFormula implements LocatedFormula, Serializable{

    /**
     * The kind of branching: 0 = if, 1 = select, 2 = multi if
     */
    private int kind;
    /**
     * For IF the condition
     */
    private FormulaNode condition;
    /**
     * For IF the type of condition
     */
    private int conditionType =Integer.MIN_VALUE;
    /**
     * For IF the then Expr
     */
    private FormulaNode thenPart;
    /**
     * For IF the else Expr
     */
    private FormulaNode elsePart;
    /**
     * If the type of the internal element was successfully resolved
     */
    private boolean valueTypeResolved =false;
    /**
     * The types of the then and else expressions
     */
    private int thenType = Integer.MIN_VALUE;
    /**
     * Stays Integer.MIN_VALUE until getValueType has resolved an else part for the if shape.
     */
    private int elseType = Integer.MIN_VALUE;

    /**
     * For SELECT / MULTI_IF find this condition
     */
    private FormulaNode[] conditions;
    /**
     * For SELECT / MULTI_IF return element of this array
     */
    private FormulaNode[] values;
    /**
     * For SELECT / MULTI_IF return this value if none of the condition matches
     */
    private FormulaNode defaultValue;
    /**
     * The types of the internal FormulaNode called conditions
     */
    private int[] conditionTypes;
    /**
     * The types of the internal FormulaNodes called values.
     */
    private int[] valueTypes;
    /**
     * Type of defaultValue as cached by getValueType for the multi-if shape; for select the
     * default's type is checked in a local variable but not stored here, so it stays
     * Integer.MIN_VALUE.
     */
    private int defaultType = Integer.MIN_VALUE;
    /**
     * The location in the formula node
     */
    private TextRange location;


    /**
     * Creates a BranchFormula
     *
     * @param  type  Parameter type for example 0 for if
     */

    public BranchFormula( int type ) {
        // Any value other than 0, 1 or 2 makes eval and optimize return without work, toString
        // fall back to Object.toString, toSql throw and getValueType throw an engine exception.
        kind = type;
    }

    /**
     * Evaluates the BranchFormula depending on its conditions.
     *
     * @param  cxt  Context object with compile and evaluation informations
     * @throws  ReportException
     * @return  java.lang.Object with the result of the branching
     */

    public Object eval( EvalContext cxt ) throws ReportException {
        // In select, val1 holds the evaluated subject and val2 the evaluated case being compared
        // in each iteration.
        Object val1 = null;
        Object val2 = null;
        // Type resolution runs once per node and fills conditionType, thenType and the per-entry
        // type arrays that the evalWithNullCheck calls below pass along; with type checking
        // disabled they keep their initial values.
        if(!valueTypeResolved && !cxt.isTypeCheckDisabled()) {
            getValueType( cxt );
        }
        switch( kind ) {
            case 0: // if
                // A missing condition yields null only under null behavior 0; otherwise evaluation
                // goes on and a null node is handed to evalWithNullCheck.
                if( condition == null && cxt.getFormula().getNullBehavior() == 0) {
                    return null;
                }
                Object rc = FormulaFunctions.evalWithNullCheck( this.condition, location, conditionType, cxt );
                // Anything that is not a Boolean, including null, selects the else part, so a
                // condition evaluating to null behaves like false.
                if( rc instanceof Boolean ) {
                    if(((Boolean) rc).booleanValue()) {
                        return FormulaFunctions.evalWithNullCheck( this.thenPart, location, thenType, cxt );
                    } else {
                        return FormulaFunctions.evalWithNullCheck( this.elsePart, location, thenType, cxt );
                    }
                } else {
                    return FormulaFunctions.evalWithNullCheck( this.elsePart, location, thenType, cxt );
                }
            case 1: // select
                int length = 0;
                if( conditions != null ) {
                    // The loop covers the longer of the two arrays, e.g. 3 conditions and 2 values
                    // give 3 iterations; a case that matches but has no value entry returns null
                    // instead of falling through to the default.
                    length = conditions.length > values.length ? conditions.length : values.length;
                }

                if( condition == null && cxt.getFormula().getNullBehavior() == 0) {
                    return null;
                }
                val1 = FormulaFunctions.evalWithNullCheck( this.condition, location, conditionType, cxt );
                // A String subject is compared case-insensitively and only against String cases,
                // so a non-String case never matches it, and the range test below is not tried for
                // String subjects.
                boolean stringVal = val1 instanceof String;
                // customized the number types:
                if( val1 instanceof Number ) {
                    // Widening every Number to Double lets equals match across numeric classes,
                    // e.g. an Integer 5 subject and a Long 5 case both become 5.0 and compare
                    // equal.
                    val1 = new Double( ((Number) val1).doubleValue() );
                }
                for( int i = 0; i < length; i++ ) {

                    // Iterations past the end of conditions produce no match, so surplus value
                    // entries are never reached.
                    if( i < conditions.length ) {
                        val2 = FormulaFunctions.evalWithNullCheck( conditions[i], location, conditionTypes[i], cxt );
                        if( stringVal ) {
                            if( val2 instanceof String ) {
                                if( ((String) val1).equalsIgnoreCase( (String) val2 ) ) {
                                    if( i < values.length ) {
                                        return FormulaFunctions.evalWithNullCheck( values[i], location, valueTypes[i], cxt );
                                    } else {
                                        return null;
                                    }
                                }
                            }
                        } else {
                            if( val1 != null ) {
                                // customized the number types:
                                if( val2 instanceof Number ) {
                                    val2 = new Double( ((Number) val2).doubleValue() );
                                }
                                // Plain equality is tried first; only a case that does not equal
                                // the subject and evaluates to a FormulaRange gets the range test
                                // below.
                                if( val1.equals( val2 ) ) {
                                    if( i < values.length ) {
                                        return FormulaFunctions.evalWithNullCheck( values[i], location, valueTypes[i], cxt );
                                    } else {
                                        return null;
                                    }
                                } else if( val2 instanceof FormulaRange ) {
                                    TextRange loc = null;
                                    // The range operation needs a location for its own errors; the
                                    // case node's location is used when it has one, otherwise an
                                    // empty range.
                                    if( conditions[i] != null && conditions[i] instanceof LocatedFormula ) {
                                        loc = ((LocatedFormula) conditions[i]).getLocation();
                                    } else {
                                        loc = new TextRange( 0, 0, 0, 0);
                                    }
                                    // The range check is delegated to an Operation built from the
                                    // unevaluated subject node and case node with operator code
                                    // 135; only a result identical to Boolean.TRUE counts, since
                                    // the test uses == rather than equals.
                                    Object result = new Operation( 135, condition, conditions[i], loc ).eval( cxt );
                                    if( result == Boolean.TRUE ) {
                                        if( i < values.length ) {
                                            return FormulaFunctions.evalWithNullCheck( values[i], location, valueTypes[i], cxt );
                                        } else {
                                            return null;
                                        }
                                    }
                                }
                            } else if( val2 == null ) {
                                if( i < values.length && values[i] != null ) {
                                    return FormulaFunctions.evalWithNullCheck( values[i], location, valueTypes[i], cxt );
                                } else {
                                    return null;
                                }
                            }
                        }
                    }
                }
                // Reached when no case matched; without a default the result is null.
                if( defaultValue != null ) {
                    return FormulaFunctions.evalWithNullCheck( defaultValue, location, defaultType, cxt );
                }
                return null;
            case 2: // multi if
                // Unlike select, neither array is checked for null here, so both must have been
                // set before evaluation.
                length = conditions.length > values.length ? conditions.length : values.length;
                for( int i = 0; i < length; i++ ) {
                    Boolean result;
                    if(i < conditions.length){
                        // The cast relies on each condition yielding a Boolean or null;
                        // getValueType enforces type 8 for every non-null condition when type
                        // checking runs.
                        result = (Boolean) FormulaFunctions.evalWithNullCheck( conditions[i], location, conditionTypes[i], cxt );
                    } else {
                        result = null;
                    }

                    // A null result is treated as false and the scan moves on to the next
                    // condition.
                    if( result != null && result.booleanValue() ) {
                        // A true condition without a matching value entry returns null rather than
                        // the default.
                        if( i < values.length ) {
                            return FormulaFunctions.evalWithNullCheck( values[i], location, valueTypes[i], cxt );
                        } else {
                            return null;
                        }
                    }
                }
                if( defaultValue != null ) {
                    return FormulaFunctions.evalWithNullCheck( defaultValue, location, defaultType, cxt );
                }
                return null;
            default:
                break;
        }
        return null;
    }


    /**
     * Returns the Type of the result
     *
     * @param  cxt  Context object with compile and evaluation informations
     * @throws  ReportException  Throws an exception if the type can not be determined
     * @return  int with the type of the effectiv return
     */

    public int getValueType( EvalContext cxt ) throws ReportException {
        // The flag is set before any checks, so a call that throws still marks the node as
        // resolved and eval or optimize will not call this again.
        valueTypeResolved =true;
        switch( kind ) {
            case 0: // if
                // A missing node is accepted when a type was recorded by an earlier call, because
                // the MIN_VALUE sentinel has then been replaced.
                if( condition == null && conditionType == Integer.MIN_VALUE ) {
                    throw FormulaException.create( "IfMissingCondition", location, "if" );
                }
                if( thenPart == null && thenType == Integer.MIN_VALUE ) {
                    throw FormulaException.create( "IfMissingThen", location );
                }
                if( condition != null ) {
                    conditionType = condition.getValueType( cxt );
                }
                // The condition's type must equal 8; any other value, including -1, raises
                // BooleanConditionReq at the condition's location.
                if( conditionType != 8 ) {
                    throw FormulaException.create( "BooleanConditionReq", FormulaFunctions.nodeLocation( condition, location ) );
                }
                if( thenPart != null ) {
                    thenType = thenPart.getValueType( cxt );
                }
                // A -1 from either branch is handed upward at once, before the branches are
                // compared.
                if( thenType == -1 ) {
                    return -1;
                }
                if( elsePart != null ) {
                    elseType = elsePart.getValueType( cxt );
                    if( elseType == -1 ) {
                        return -1;
                    }
                    // The pair 15 and 9 is accepted in either order and reported as 9, ahead of
                    // the equality test below.
                    if( (thenType == 15 && elseType == 9) || (thenType == 9 && elseType == 15) ) {
                        return 9;
                    }
                    // Differing branch types are an error only when not lenient and when neither
                    // side is 1024; in every other case the then type is returned, e.g. thenType
                    // 1024 with any elseType returns 1024.
                    if( !cxt.isLenient()
                            && thenType != elseType
                            && thenType != 1024 && elseType != 1024 ) {
                        throw FormulaException.create( "IfDifferentValueType",location );
                    }
                }
                // Without an else part the then type alone decides.
                return thenType;
            case 1: // select
                if( condition == null && conditionType == Integer.MIN_VALUE ) {
                    throw FormulaException.create( "IfMissingCondition", location, "select" );
                }
                if(condition != null) {
                    conditionType = condition.getValueType( cxt );
                }
                // A -1 subject type ends resolution before the case and value types are filled in.
                if( conditionType == -1 ) {
                    return -1;
                }
                if( conditions != null ) {
                    // Case types are stored for eval but are not compared with the subject's type.
                    for( int i = 0; i < conditions.length; i++ ) {
                        if( conditions[i] != null ) {
                            conditionTypes[i] = conditions[i].getValueType( cxt );
                        }
                    }
                }
                // Search for the type in all returning values
                thenType = -1;
                // The reported type is that of the last non-null value entry, e.g. values typed 8,
                // 8, 15 report 15; with no values it stays -1.
                if( values != null ) {
                    for( int i = 0; i < values.length; i++ ) {
                        if( values[i] != null ) {
                            valueTypes[i] = values[i].getValueType( cxt );
                            thenType = valueTypes[i];
                        }
                    }
                }
                // The default can only stop resolution with -1; its type is neither stored nor
                // compared with the value types.
                if( defaultValue != null ) {
                    int df = defaultValue.getValueType( cxt );
                    if( df == -1 ) {
                        return -1;
                    }
                }
                return thenType;

            case 2: // multi if
                // Every non-null condition must have type 8, otherwise BooleanConditionReq is
                // thrown at that condition's location.
                for( int i = 0; i < conditions.length; i++ ) {
                    if( conditions[i] != null ) {
                        conditionTypes[i] = conditions[i].getValueType( cxt );
                        if( conditionTypes[i] != 8 ) {
                            throw FormulaException.create( "BooleanConditionReq", FormulaFunctions.nodeLocation( conditions[i], location ) );
                        }
                    }
                }
                // Search for the type in all returning values
                for( int i = 0; i < values.length; i++ ) {
                    if( values[i] != null ) {
                        valueTypes[i] = values[i].getValueType( cxt );
                        thenType = valueTypes[i];
                    }
                    // An entry whose node is null keeps its type from an earlier call, or 0 from
                    // the freshly created array, so only a resolved -1 stops the method.
                    if( valueTypes[i] == -1 ) {
                        return -1;
                    }
                }

                if( defaultValue != null ) {
                    defaultType = defaultValue.getValueType( cxt );
                    if( defaultType == -1 ) {
                        return -1;
                    }
                }
                // As with select, the last non-null value entry decides the reported type.
                return thenType;
            default:
                // Reached only for a kind outside 0 to 2, which eval and optimize would otherwise
                // ignore silently.
                throw FormulaFunctions.newEngineException( cxt.getReport().getEngine(), "Unknown type of branching", this );
        }
    }

    /**
     * BranchFormula has a variable time context depending on the source.
     *
     * @param  cxt            Value of type EvalContext
     * @param  currentContext Time Context of caller
     * @throws  ReportException
     */
    public void checkContext( EvalContext cxt, int currentContext ) throws ReportException {
    }

    /**
     * Returns the evaluation time dependent on the source-elements of the branching.
     *
     * @param  cxt  Context object with compile and evaluation informations
     * @throws  ReportException
     * @return  int with the time when this function should be evaluated
     */

    public int getEvaluateTime( EvalContext cxt ) throws ReportException {

        // Each shape reports the largest evaluation time among its children, with 0 standing in
        // for absent nodes.
        switch( kind ) {
            case 0: // if
                int ct = 0;
                int tt = 0;
                int et = 0;
                if( condition != null ) {
                    ct = condition.getEvaluateTime( cxt );
                }
                if( thenPart != null ) {
                    tt = thenPart.getEvaluateTime( cxt );
                }
                if( elsePart != null ) {
                    et = elsePart.getEvaluateTime( cxt );
                }
                // The latest time of the condition, the then part and the else part is used.
                return Math.max( Math.max( ct, tt ), et );
            case 1: // select
            case 2: // multi if
                // Select and multi-if share this branch; in multi-if the single condition field is
                // normally unset and then contributes 0.
                ct = 0;
                int mt = 0;
                if( condition != null ) {
                    ct = condition.getEvaluateTime( cxt );
                }
                if( conditions != null ) {
                    for( int i = 0; i < conditions.length; i++ ) {
                        // Null condition nodes are skipped.
                        if( conditions[i] != null ) {
                            int t = conditions[i].getEvaluateTime( cxt );
                            if( t > mt ) {
                                mt = t;
                            }
                        }
                    }
                }
                int vt = 0;
                if( values != null ) {
                    for( int i = 0; i < values.length; i++ ) {
                        if( values[i] != null ) {
                            int t = values[i].getEvaluateTime( cxt );
                            if( t > vt ) {
                                vt = t;
                            }
                        }
                    }
                }
                int dt = 0;
                if( defaultValue != null ) {
                    dt = defaultValue.getEvaluateTime( cxt );
                }
                // E.g. subject 0, highest case 1, highest value 2 and default 0 give 2.
                return Math.max( Math.max( dt, mt ), Math.max( ct, vt ) );
            default:
                return 0;
        }
    }


    /**
     * Returns the string-representation of the BranchFormula.
     *
     * @return  java.lang.String
     */

    public String toString() {
        switch( kind ) {
            case 0: // if
                return "IF(" + condition + "," + thenPart + "," + elsePart + ")";
            case 1: // select
                int length = 0;
                if( conditions != null ) {
                    // The pair count matches eval, the longer of conditions and values, so missing
                    // entries on either side are printed rather than dropped.
                    length = conditions.length > values.length ? conditions.length : values.length;
                }
                StringBuffer sb = new StringBuffer();
                sb.append( "SELECT(" ).append( condition );
                for( int i = 0; i < length; i++ ) {
                    if( i > 0 ) {
                        sb.append( ',' );
                    }
                    // Each case prints as its condition followed by its value, a missing entry on
                    // either side as null.
                    if(i < conditions.length && conditions[i] != null) {
                        sb.append( conditions[i] );
                    } else {
                        sb.append( "null" );
                    }
                    sb.append( ',' );
                    if(i < values.length && values[i] != null) {
                        sb.append( values[i] );
                    } else {
                        sb.append( "null" );
                    }
                }
                if( defaultValue != null ) {
                    // The default is only marked by a keyword; its expression is not printed.
                    sb.append( ",default" );
                }
                sb.append( ")" );
                return sb.toString();
            case 2: // multi if
                // Both arrays are read without null checks here, as in eval.
                length = conditions.length > values.length ? conditions.length : values.length;
                sb = new StringBuffer();
                sb.append( "MULTIIF (" );
                for( int i = 0; i < length; i++ ) {
                    if( i > 0 ) {
                        sb.append( ',' );
                    }
                    if(i < conditions.length && conditions[i] != null) {
                        sb.append( conditions[i] );
                    } else {
                        sb.append( "null" );
                    }
                    sb.append( ',' );
                    if(i < values.length && values[i] != null) {
                        sb.append( values[i] );
                    } else {
                        sb.append( "null" );
                    }
                }
                sb.append( ")" );
                return sb.toString();
            default:
                // Unknown kinds print with the default Object representation.
                return super.toString();
        }
    }


    /**
     * toSql
     *
     * @param  cxt            Evaluation context.
     * @param  db             Database context
     * @param  withRecordSort If true the fields can be filtered by a record sort
     * @param  legacyConversion if true an error should be throw if the expression is not executeable
     * @return                A SQL statement
     * @throws ReportException
     */
    public String toSql( EvalContext cxt, Database db, boolean withRecordSort, boolean legacyConversion  ) throws ReportException {
        switch( kind ) {
            case 0: // if
                // Both branches are translated before the else part is checked, so their own
                // errors surface first.
                String ifSql = condition.toSql( cxt, db, withRecordSort, false );
                String thenSql = thenPart.toSql( cxt, db, withRecordSort, false );
                if( elsePart == null ) {
                    throw FormulaFunctions.newNotExecutableException();
                }
                String elseSql = elsePart.toSql( cxt, db, withRecordSort, false );
                // The boolean form (c AND t) OR (NOT c AND e) stands for the if only when both
                // branches have type 8; any other combination is rejected.
                if( elsePart.getValueType( cxt ) == 8
                        && thenPart.getValueType( cxt ) == 8 ) {
                    return "((" + ifSql + " AND " + thenSql + ")" + " OR ( NOT " + ifSql + " AND " + elseSql + "))";
                } else {
                    // -150 is the error code attached to this refusal.
                    throw new ReportException( ">If Then Else< is only executeable on Database if it return a Boolean. Formula will be validated after fetching data.", -150 );
                }
            case 1: // select
                // Select and multi-if have no SQL form and always report themselves as not
                // executable.
                throw FormulaFunctions.newNotExecutableException();
            case 2: // multi if
                throw FormulaFunctions.newNotExecutableException();
            default:
                throw FormulaFunctions.newNotExecutableException();
        }
    }


    /**
     * Optimize this node to avoid un-necessary evaluations.
     *
     * @param cxt the formula context.
     */
    public FormulaNode optimize( EvalContext cxt ) throws ReportException {
        // Types are resolved before children are replaced, so the cached types describe the
        // unoptimized children.
        if( !valueTypeResolved && !cxt.isTypeCheckDisabled()) {
            getValueType( cxt );
        }

        switch( kind ) {
            case 0: // if
                if( condition != null ) {
                    // Children are optimized first so that a condition folded to a constant can be
                    // detected below.
                    condition = condition.optimize( cxt );
                }
                if( thenPart != null ) {
                    thenPart = thenPart.optimize( cxt );
                }
                if( elsePart != null ) {
                    elsePart = elsePart.optimize( cxt );
                }
                try {
                    // A constant true or false condition replaces this node with the matching
                    // branch, which may be null when no else part was set.
                    if( condition instanceof ConstantNode ) {
                        Object rc = ((ConstantNode) condition).eval( cxt );
                        if( Boolean.TRUE.equals( rc ) ) {
                            return thenPart;
                        } else if( Boolean.FALSE.equals( rc ) ) {
                            return elsePart;
                        }
                    }
                    // Without a condition the else part takes the place of this node.
                    if( condition==null ) {
                        return elsePart;
                    }
                } catch( Exception ex ) {
                    // Any failure while folding keeps this node unchanged.
                    return this;
                }
                return this;
            case 1: // select
                // In select the subject, values and default are optimized, while the case nodes
                // are kept as they are.
                if( condition != null ) {
                    condition = condition.optimize( cxt );
                }
                if( values != null ) {
                    for( int i = 0; i < values.length; i++ ) {
                        if( values[i] != null ) {
                            values[i] = values[i].optimize( cxt );
                        }
                    }
                }
                if(defaultValue != null) {
                    defaultValue = defaultValue.optimize( cxt );
                }
                return this;
            case 2: // multi if
                // Both arrays are read without null checks, so a multi-if must have them set
                // before optimizing.
                for( int i = 0; i < conditions.length; i++ ) {
                    if( conditions[i] != null ) {
                        conditions[i] = conditions[i].optimize( cxt );
                    }
                }
                for( int i = 0; i < values.length; i++ ) {
                    if( values[i] != null ) {
                        values[i] = values[i].optimize( cxt );
                    }
                }
                if(defaultValue != null) {
                    defaultValue = defaultValue.optimize( cxt );
                }
                return this;
        }
        return this;
    }

    @Override
    public void setReferencing( EvalContext cxt, FormulaField field, ReportContext2 refContext ) throws ReportException {
        // Forwards to every child field regardless of shape; fields unused by the current shape
        // are null and skipped.
        if( condition != null ) {
            condition.setReferencing( cxt, field, refContext );
        }
        if( thenPart != null ) {
            thenPart.setReferencing( cxt, field, refContext );
        }
        if( elsePart != null ) {
            elsePart.setReferencing( cxt, field, refContext );
        }

        if( conditions!=null ) {
            for( int i = 0; i<conditions.length; i++ ) {
                if( conditions[i] != null ) {
                    conditions[i].setReferencing( cxt, field, refContext );
                }
            }
        }
        if( values!=null ) {
            for( int i = 0; i<values.length; i++ ) {
                if( values[i] != null ) {
                    values[i].setReferencing( cxt, field, refContext );
                }
            }
        }
        if(defaultValue != null) {
            defaultValue.setReferencing( cxt, field, refContext );
        }
    }


    /**
     * Sets the if-condition
     *
     * @param  f  FormulaNode
     */

    public void setCondition( FormulaNode f ) {
        condition = f;
    }


    /**
     * Sets the then-part for the if-branching.
     *
     * @param  f  FormulaNode
     */

    public void setThenPart( FormulaNode f ) {
        thenPart = f;
    }


    /**
     * Sets the else-part for the if-branching.
     *
     * @param  f  FormulaNode
     */

    public void setElsePart( FormulaNode f ) {
        elsePart = f;
    }


    /**
     * Sets the if-conditions for multi-if / select-branching.
     *
     * @param  f  FormulaNode[]
     */

    public void setConditions( FormulaNode[] f ) {
        conditions = f;
        // The type array is replaced together with the nodes, sized to match and zero-filled until
        // getValueType runs; a null array gives length 0.
        conditionTypes = new int[ f != null ? f.length : 0];
    }


    /**
     * Sets the then|else-results for a multi-if / select-branching.
     *
     * @param  f  FormulaNode[]
     */

    public void setValues( FormulaNode[] f ) {
        values = f;
        // As with setConditions, the cached value types are reset to a new zero-filled array of
        // matching length.
        valueTypes = new int[ f != null ? f.length : 0];
    }


    /**
     * Sets the default value that is returned if none of the select- or multi-if-conditions matches.
     *
     * @param  f  FormulaNode containing the Default-Value
     */

    public void setDefaultValue( FormulaNode f ) {
        defaultValue = f;
    }


    /**
     * @return the location
     */
    @Override
    public TextRange getLocation() {
        return location;
    }

    /**
     * @param location the location to set
     */
    @Override
    public void setLocation( TextRange location ) {
        this.location = location;
    }
}
