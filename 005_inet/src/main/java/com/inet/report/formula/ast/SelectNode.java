/*
 * Evaluates, type-checks, optimizes and prints a conditional whose form is chosen by its kind. IF
 * picks between a then and an else branch. SELECT compares one condition value against case values
 * paired by index with case results. MULTIIF treats each case value as its own condition.
 * getValueType fills the cached type fields and type arrays, and eval and simplify read them,
 * running that analysis first when it has not happened yet. The case setters must be called before
 * use because they also size the type arrays. optimize works on a copy made by copyNode, and
 * simplify then folds constant conditions into a single branch.
 */
package com.inet.report.formula.ast;

import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.EvaluationContext;
import com.inet.report.formula.Expression;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceLocation;
import com.inet.report.i18n.ReportErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Contains functions like IF, SELECT, MULTIIF
 */
public class SelectNode extends FormulaNode implements Serializable
{

    /**
     * The kind of condition.
     */
    public enum ConditionKind
    {
        /**
         * The condition chooses thenExpr when it evaluates to true and elseExpr otherwise.
         */
        IF,

        /**
         * The condition's value is compared with each case value in order, and the first match
         * returns the result at the same index.
         */
        SELECT,

        /**
         * Each case value is a condition of its own, and the first one that evaluates to true
         * returns the result at the same index.
         */
        MULTIIF;
    }

    /**
     * Used by IF and SELECT; the MULTIIF branches of eval and getValueType never read it.
     */
    private Expression condition;//if condition else condition => for "if" and "select"

    /**
     * Integer.MIN_VALUE means not yet resolved; getValueType treats a resolved type as proof that
     * a condition was present even when the field is null.
     */
    private int conditionType = Integer.MIN_VALUE;

    private Expression thenExpr, elseExpr; //if-statement

    /**
     * Set at the very start of getValueType, before any child is analyzed, so it stays true even
     * if that analysis throws.
     */
    private boolean typeResolved = false;

    /**
     * For IF this is the then-branch type. For SELECT and MULTIIF getValueType stores the type of
     * the last non-null case result here and returns it.
     */
    private int thenType = Integer.MIN_VALUE;

    private int elseType = Integer.MIN_VALUE;

    /**
     * SELECT uses these as the values to compare against the condition; MULTIIF uses them as the
     * conditions. They are paired by index with caseResults, and the two arrays may differ in
     * length.
     */
    private Expression[] caseValues; //select statement

    private Expression[] caseResults;

    private Expression defaultExpr;

    /**
     * Sized by setCaseValues to the same length as caseValues and filled by getValueType; entries
     * for null case values keep 0.
     */
    private int[] caseValueTypes;

    /**
     * Sized by setCaseResults to the same length as caseResults and filled by getValueType.
     */
    private int[] caseResultTypes;

    /**
     * Written only by the MULTIIF branch of getValueType; the SELECT branch checks the default's
     * type in a local variable instead.
     */
    private int defaultType;

    private ConditionKind kind;

    /**
     * Constructor of the special conditions.
     * 
     * @param kind the kind of the condition.
     */
    public SelectNode( ConditionKind kind )
    {
        // Only the kind is set here; the parts are added afterwards through the setters, and until
        // then the case arrays and their type arrays are null.
        this.kind = kind;
    }

    @Override
    public Object eval( EvaluationContext formula ) throws ReportException
    {
        // The evaluateSafely calls below receive the cached child types, so type analysis runs
        // once first. If the context skips type analysis, the cached values stay as they are.
        if( !typeResolved && !formula.isTypeAnalysisSkipped() )
            getValueType( formula ); //ensure the valuetype of this expression is analyzed

        switch( kind )
        {
            case MULTIIF:
                {
                    // The loop also stops at caseValues.length, so a result with no matching
                    // condition is never reached. With 3 conditions and 2 results, a true third
                    // condition yields null.
                    int size = caseValues.length > caseResults.length ? caseValues.length : caseResults.length;
                    for( int i = 0; i < size && i < caseValues.length; i++ )
                    {
                        Boolean b = (Boolean)FormulaFunctions.evaluateSafely( caseValues[i], getLocation(), caseValueTypes[i], formula );
                        // A null or false condition is skipped, just like one that does not hold.
                        if( b == null || !b )
                            continue;
                        // A true condition with no result at its index ends the search with null;
                        // the default is not consulted.
                        if( i < caseResults.length )
                            return FormulaFunctions.evaluateSafely( caseResults[i], getLocation(), caseResultTypes[i], formula );
                        else
                            return null;
                    }
                    //return default, if exist
                    if( defaultExpr != null )
                    {
                        return FormulaFunctions.evaluateSafely( defaultExpr, getLocation(), defaultType, formula );
                    }
                    // No condition was true and there is no default, so the switch falls through
                    // to the final return null.
                    break;
                }
            case SELECT:
                {
                    // With caseValues null no case is tried and evaluation goes straight to the
                    // default.
                    int size = caseValues == null ? 0
                            : ( caseValues.length > caseResults.length ? caseValues.length : caseResults.length );
                    // When there is no condition and the context's null behavior is 0, the result
                    // is null without evaluating any case.
                    if( condition == null && formula.getNullBehavior() == 0 )
                        return null;
                    Object expression = FormulaFunctions.evaluateSafely( condition, getLocation(), conditionType, formula );
                    // Checked before the numeric conversion below, so it records the condition's
                    // original kind.
                    boolean expressionIsString = expression instanceof String;
                    // Numbers are converted to Double so that equals treats, for example, an
                    // Integer 2 and a Long 2 as the same value 2.0.
                    if( expression instanceof Number )
                        expression = new Double( ( (Number)expression ).doubleValue() );
                    for( int i = 0; i < size; i++ )
                    {
                        if( i < caseValues.length )
                        {
                            Object value = FormulaFunctions.evaluateSafely( caseValues[i], getLocation(), caseValueTypes[i], formula );
                            // A string condition matches only string case values, ignoring case,
                            // so "abc" matches "ABC"; a numeric case value never matches a string
                            // condition.
                            if( expressionIsString )
                            {
                                if( value instanceof String && expression instanceof String
                                    && ( (String)expression ).equalsIgnoreCase( (String)value ) )
                                {
                                    if( i < caseResults.length )
                                        return FormulaFunctions.evaluateSafely( caseResults[i], getLocation(), caseResultTypes[i], formula );
                                    else
                                        return null;
                                }
                            }
                            else if( expression != null )
                            {
                                // The case value is converted the same way as the condition so
                                // that equals compares Double with Double.
                                if( value instanceof Number )
                                    value = new Double( ( (Number)value ).doubleValue() );
                                if( expression.equals( value ) )
                                {
                                    if( i < caseResults.length )
                                        return FormulaFunctions.evaluateSafely( caseResults[i], getLocation(), caseResultTypes[i], formula );
                                    else
                                        return null;
                                }
                                else if( value instanceof FormulaRange )
                                {
                                    // A range case value that is not equal as a whole is tested by
                                    // an OperatorExpression with operator 135 over the unevaluated
                                    // condition and case expression, so the condition is evaluated
                                    // again inside it.
                                    Object eq = null;
                                    SourceLocation location;
                                    // The operator node is located at the case value when that
                                    // value is a tree node, and at a zero location otherwise.
                                    if( caseValues[i] != null && caseValues[i] instanceof ChildNode )
                                        location = ( (ChildNode)caseValues[i] ).getLocation();
                                    else
                                        location = new SourceLocation( 0, 0, 0, 0 );
                                    OperatorExpression op = new OperatorExpression( 135, condition, caseValues[i], location );
                                    eq = op.eval( formula );
                                    // The check is by identity, so only the Boolean.TRUE instance
                                    // counts as a match.
                                    if( eq == Boolean.TRUE )
                                    {
                                        if( i < caseResults.length )
                                            return FormulaFunctions.evaluateSafely( caseResults[i], getLocation(), caseResultTypes[i], formula );
                                        else
                                            return null;
                                    }
                                }
                            }
                            else if( value == null )
                            {
                                // Reached only when the condition evaluated to null: a case value
                                // that also evaluates to null matches. With cases [1, null] this
                                // returns the second result, or null if that result is missing.
                                if( i >= caseResults.length || caseResults[i] == null )
                                {
                                    return null;
                                }
                                else
                                {
                                    return FormulaFunctions.evaluateSafely( caseResults[i], getLocation(), caseResultTypes[i], formula );
                                }
                            }
                        }
                    }
                    //return default, if exist
                    if( defaultExpr != null )
                    {
                        // The default is evaluated only when no case matched; without a default
                        // the method returns null.
                        return FormulaFunctions.evaluateSafely( defaultExpr, getLocation(), defaultType, formula );
                    }
                    break;
                }
            case IF:
                {
                    // When there is no condition and the context's null behavior is 0, the result
                    // is null without evaluating either branch.
                    if( condition == null && formula.getNullBehavior() == 0 )
                        return null;
                    Object expression = FormulaFunctions.evaluateSafely( condition, getLocation(), conditionType, formula );
                    // Only a Boolean true selects the then branch. False, null and non-Boolean
                    // values all take the else branch.
                    if( expression instanceof Boolean )
                        if( ( (Boolean)expression ).booleanValue() )
                            return FormulaFunctions.evaluateSafely( thenExpr, getLocation(), thenType, formula );
                        else
                            return FormulaFunctions.evaluateSafely( elseExpr, getLocation(), thenType, formula );
                    // Reached when the condition value is null or not a Boolean.
                    return FormulaFunctions.evaluateSafely( elseExpr, getLocation(), thenType, formula );
                }
            default:
                break;
        }
        return null;
    }

    @Override
    public int getValueType( EvaluationContext formula ) throws ReportException
    {
        // Set first so that eval and simplify skip a second analysis of this node.
        typeResolved = true;//ensure, that no two times execute is done
        switch( kind )
        {
            case MULTIIF:
                // Every non-null condition must report type 8, otherwise the error points at that
                // condition's own position; null entries are not checked.
                for( int i = 0; i < caseValues.length; i++ )
                {
                    if( caseValues[i] != null )
                    {
                        caseValueTypes[i] = caseValues[i].getValueType( formula );
                        if( caseValueTypes[i] != 8 )
                        {
                            throw FormulaException.create( ReportErrorCode.BooleanConditionReq,
                                                           FormulaFunctions.getErrorPosition( caseValues[i], getLocation() ) );
                        }
                    }
                }
                //the result type is kept in thenType
                for( int i = 0; i < caseResults.length; i++ )
                {
                    if( caseResults[i] != null )
                    {
                        caseResultTypes[i] = caseResults[i].getValueType( formula );
                        // Each non-null result overwrites thenType, so the last one decides the
                        // reported type. With result types [A, B] the node reports B.
                        thenType = caseResultTypes[i];
                    }
                    // A type of -1 from any result ends the analysis with -1. A null entry keeps
                    // its stored type, which is 0 after setCaseResults.
                    if( caseResultTypes[i] == -1 )
                        return -1;
                }
                //check the defaultExpr-type
                if( defaultExpr != null )
                {
                    defaultType = defaultExpr.getValueType( formula );
                    if( defaultType == -1 )
                        return -1;
                }
                // If no result is non-null, this returns whatever thenType held before, which
                // starts at Integer.MIN_VALUE.
                return thenType;
            case SELECT:
                // A type cached earlier counts as a present condition, so only a node with neither
                // a condition nor a cached type is rejected.
                if( condition != null || conditionType != Integer.MIN_VALUE )
                {
                    if( condition != null )
                        conditionType = condition.getValueType( formula );
                    if( conditionType == -1 )
                        return -1;
                }
                else
                {
                    throw FormulaException.create( ReportErrorCode.IfMissingCondition, getLocation(), "select" );
                }
                //determine the types of the case values
                if( caseValues != null )
                    for( int i = 0; i < caseValues.length; i++ )
                    {
                        if( caseValues[i] != null )
                        {
                            // The case value types are recorded but not compared with the
                            // condition type here.
                            caseValueTypes[i] = caseValues[i].getValueType( formula );
                        }
                    }
                //check the return-type of caseA, caseB ... case default
                thenType = -1;
                if( caseResults != null )
                    for( int i = 0; i < caseResults.length; i++ )
                    {
                        if( caseResults[i] != null )
                        {
                            caseResultTypes[i] = caseResults[i].getValueType( formula );
                            thenType = caseResultTypes[i];
                        }
                    }
                //check the defaultExpr-type
                if( defaultExpr != null )
                {
                    // The default's type is only checked for -1. It becomes the result type only
                    // when there are no cases: with no cases and a default of type T, the node
                    // reports T.
                    int tempDefaultType = defaultExpr.getValueType( formula );
                    //without cases the result type is the type of the default
                    if( caseValues == null || caseValues.length == 0 )
                        thenType = tempDefaultType;
                    if( tempDefaultType == -1 )
                        return -1;
                }
                return thenType;
            case IF:
                // The cached types stand in for missing expressions, so these errors are raised
                // only when both the expression and its cached type are absent.
                if( condition == null && conditionType == Integer.MIN_VALUE )
                {
                    throw FormulaException.create( ReportErrorCode.IfMissingCondition, getLocation(), "if" );
                }
                if( thenExpr == null && thenType == Integer.MIN_VALUE )
                {
                    throw FormulaException.create( ReportErrorCode.IfMissingThen, getLocation() );
                }
                if( condition != null )
                    conditionType = condition.getValueType( formula ); //check the return-type of the IF
                // The condition type must be exactly 8; any other type raises BooleanConditionReq
                // at the condition's position.
                if( conditionType != 8 )
                    throw FormulaException.create( ReportErrorCode.BooleanConditionReq,
                                                   FormulaFunctions.getErrorPosition( condition, getLocation() ) );
                if( thenExpr != null )
                    thenType = thenExpr.getValueType( formula ); //check the return-type of then-Expression
                if( thenType == -1 )
                    return -1;
                if( elseExpr != null )
                {
                    elseType = elseExpr.getValueType( formula ); //check the return-type of else-Expression
                    if( elseType == -1 )
                        return -1;
                    // These two mixed pairs are accepted in either order and report a fixed type:
                    // 15 with 9 gives 9, and 6 with 7 gives 7.
                    if( ( thenType == 15 && elseType == 9 ) || ( thenType == 9 && elseType == 15 ) )
                        return 9;

                    if( ( thenType == 6 && elseType == 7 ) || ( thenType == 7 && elseType == 6 ) )
                        return 7;

                    //the else type must match the then type
                    if( formula.isCompatibilityMode() )
                    { //compatible mode
                        //check no longer
                    }
                    else if( thenType != elseType && thenType < 1024 && elseType < 1024 )
                        throw FormulaException.create( ReportErrorCode.IfDifferentValueType, getLocation() );
                }
                // Without an else branch the node reports the then type.
                return thenType;
            default:
                break;
        }
        return -1;
    }

    @Override
    public void checkContext( EvaluationContext formula, int formulaType ) throws ReportException
    {
        // Forwards the check to every non-null part in a fixed order and stops at the first
        // exception.
        if( condition != null )
        {
            condition.checkContext( formula, formulaType );
        }
        if( thenExpr != null )
        {
            thenExpr.checkContext( formula, formulaType );
        }
        if( elseExpr != null )
        {
            elseExpr.checkContext( formula, formulaType );
        }

        if( caseValues != null )
        {
            for( Expression expr : caseValues )
            {
                if( expr != null )
                    expr.checkContext( formula, formulaType );
            }
        }
        if( caseResults != null )
        {
            for( Expression expr : caseResults )
            {
                if( expr != null )
                    expr.checkContext( formula, formulaType );
            }
        }
        if( defaultExpr != null )
        {
            defaultExpr.checkContext( formula, formulaType );
        }
    }

    @Override
    public int getEvaluateTime( EvaluationContext formula ) throws ReportException
    {
        switch( kind )
        {
            case MULTIIF:
            case SELECT:
                // The node's time is the largest time of any part, with absent parts counting as
                // 0. For example, a condition of 1, one case value of 3 and a default of 2 give 3.
                int max = 0;
                int caseCondition = 0;
                int caseResult = 0;
                if( condition != null )
                {
                    // MULTIIF shares this code, but its condition is normally not set and then
                    // counts as 0.
                    caseCondition = condition.getEvaluateTime( formula );
                }
                if( caseValues != null )
                {
                    for( int i = 0; i < caseValues.length; i++ )
                    {
                        int caseValue = caseValues[i] != null ? caseValues[i].getEvaluateTime( formula ) : 0;
                        if( caseValue > max )
                        {
                            max = caseValue;
                        }
                    }
                }
                if( caseResults != null )
                {
                    for( int i = 0; i < caseResults.length; i++ )
                    {
                        if( caseResults[i] != null )
                        {
                            int caseValue = caseResults[i].getEvaluateTime( formula );
                            if( caseValue > caseResult )
                            {
                                caseResult = caseValue;
                            }
                        }
                    }
                }
                int defaultResult = 0;
                if( defaultExpr != null )
                {
                    defaultResult = defaultExpr.getEvaluateTime( formula );
                }
                return Math.max( Math.max( defaultResult, max ), Math.max( caseCondition, caseResult ) );
            case IF:
                // The same maximum rule applies over the condition, the then branch and the else
                // branch.
                int conditionEvaluateTime = 0;
                int thenEvaluateTime = 0;
                int elseEvaluateTime = 0;
                if( condition != null )
                {
                    conditionEvaluateTime = condition.getEvaluateTime( formula );
                }
                if( thenExpr != null )
                {
                    thenEvaluateTime = thenExpr.getEvaluateTime( formula );
                }
                if( elseExpr != null )
                {
                    elseEvaluateTime = elseExpr.getEvaluateTime( formula );
                }
                return Math.max( Math.max( conditionEvaluateTime, thenEvaluateTime ), elseEvaluateTime );
        }
        return 0;
    }

    @Override
    public String toString()
    {
        switch( kind )
        {
            case IF:
                return "IF(" + condition + "," + thenExpr + "," + elseExpr + ")";
            case SELECT:
                // Each case is printed as its value followed by its result, with "null" for a
                // missing side; a default shows only as the word default, not its content.
                int size = caseValues == null ? 0
                        : ( caseValues.length > caseResults.length ? caseValues.length : caseResults.length );
                StringBuilder sb = new StringBuilder();
                sb.append( "SELECT(" ).append( condition );
                for( int i = 0; i < size; i++ )
                {
                    if( i > 0 )
                        sb.append( ',' );
                    if( i < caseValues.length && caseValues[i] != null )
                    {
                        sb.append( caseValues[i] );
                    }
                    else
                        sb.append( "null" );
                    sb.append( ',' );
                    if( i < caseResults.length && caseResults[i] != null )
                    {
                        sb.append( caseResults[i] );
                    }
                    else
                        sb.append( "null" );
                }
                if( defaultExpr != null )
                    sb.append( ",default" );
                sb.append( ")" );
                return sb.toString();
            case MULTIIF:
                // The same value,result pairs are printed as for SELECT, without a condition or a
                // default.
                int size2 = caseValues.length > caseResults.length ? caseValues.length : caseResults.length;
                StringBuilder sb2 = new StringBuilder();
                sb2.append( "MULTIIF (" );
                for( int i = 0; i < size2; i++ )
                {
                    if( i > 0 )
                        sb2.append( ',' );
                    if( i < caseValues.length && caseValues[i] != null )
                    {
                        sb2.append( caseValues[i] );
                    }
                    else
                        sb2.append( "null" );
                    sb2.append( ',' );
                    if( i < caseResults.length && caseResults[i] != null )
                    {
                        sb2.append( caseResults[i] );
                    }
                    else
                        sb2.append( "null" );
                }
                sb2.append( ")" );
                return sb2.toString();
        }
        return super.toString();
    }

    @Override
    public String toSql( EvaluationContext formula, SqlSyntax syntax, boolean isPlaceholder, boolean isTopLevel )
            throws ReportException
    {
        switch( kind )
        {
            case IF:
                // Both branches are converted before the type check, so a child that cannot be
                // converted fails first with its own error.
                String ifCondition = condition.toSql( formula, syntax, isPlaceholder, false );
                String ifThen = thenExpr.toSql( formula, syntax, isPlaceholder, false );
                // Without an else branch the IF has no SQL form and a located conversion error is
                // raised.
                if( elseExpr == null )
                    throw FormulaFunctions.createLocatedConversionError( getLocation() );
                String ifElse = elseExpr.toSql( formula, syntax, isPlaceholder, false );
                // When both branches have type 8, the IF is written as a boolean expression. For
                // condition c, then t and else e this gives ((c AND t) OR ( NOT c AND e)).
                if( elseExpr.getValueType( formula ) == 8
                    && thenExpr.getValueType( formula ) == 8 )
                {
                    return "((" + ifCondition + " AND " + ifThen + ") OR ( NOT " + ifCondition + " AND " + ifElse + "))";
                }
                // Any other result type raises error -150 instead, as the message says, so the
                // formula is validated after the data is fetched.
                throw new ReportException( ">If Then Else< is only executeable on Database if it return a Boolean. Formula will be validated after fetching data.",
                                           -150 );

            case SELECT:
            case MULTIIF:
            default:
                // SELECT and MULTIIF always raise a conversion error here.
                throw FormulaFunctions.createLocatedConversionError( getLocation() );
        }
    }

    /** {@inheritDoc} */
    @Override
    FormulaNode copyNode()
    {
        // Arrays.copyOf gives the copy its own arrays, so simplify can replace case entries there
        // without changing this node's arrays. The child expressions themselves are shared.
        SelectNode sn = new SelectNode( kind );
        sn.caseResults = caseResults != null ? Arrays.copyOf( caseResults, caseResults.length ) : null;
        sn.caseValues = caseValues != null ? Arrays.copyOf( caseValues, caseValues.length ) : null;
        sn.caseResultTypes = caseResultTypes != null ? Arrays.copyOf( caseResultTypes, caseResultTypes.length ) : null;
        sn.caseValueTypes = caseValueTypes != null ? Arrays.copyOf( caseValueTypes, caseValueTypes.length ) : null;
        sn.condition = condition;
        sn.defaultExpr = defaultExpr;
        sn.elseExpr = elseExpr;
        sn.conditionType = conditionType;
        sn.defaultType = defaultType;
        sn.elseType = elseType;
        sn.thenType = thenType;
        sn.thenExpr = thenExpr;
        sn.typeResolved = typeResolved;
        return sn;
    }

    /** {@inheritDoc} */
    @Override
    Expression simplify( EvaluationContext formula ) throws ReportException
    {
        // The type analysis runs on this node before its children are replaced by their optimized
        // forms.
        if( !typeResolved && !formula.isTypeAnalysisSkipped() )
            getValueType( formula ); //ensure the valuetype of this expression is analyzed

        //try to simplify all children
        if( condition != null )
        {
            // Each non-null part is replaced by the result of its own optimize call, so constant
            // folding works from the leaves up.
            condition = condition.optimize( formula );
        }
        //results
        if( caseResults != null )
        {
            for( int i = 0; i < caseResults.length; i++ )
            {
                if( caseResults[i] != null )
                {
                    caseResults[i] = caseResults[i].optimize( formula );
                }
            }
        }
        //values
        if( caseValues != null )
        {
            for( int i = 0; i < caseValues.length; i++ )
            {
                if( caseValues[i] != null )
                {
                    caseValues[i] = caseValues[i].optimize( formula );
                }
            }
        }
        //defaultExpr
        if( defaultExpr != null )
        {
            defaultExpr = defaultExpr.optimize( formula );
        }

        try
        {
            // simplify...
            switch( kind )
            {
                case IF:
                    // if (0+1) then "a" else "b" => 0+1 will be "true"
                    //opt most exterior(root-node)-if
                    if( condition != null )
                    {
                        // The condition is optimized a second time before the constant check
                        // below.
                        condition = condition.optimize( formula );
                    }
                    // A constant true returns the optimized then branch and a constant false the
                    // optimized else branch. Any other constant value falls through and the node
                    // is kept.
                    if( condition instanceof ConstantNode ) //cann be simplified
                    {
                        Object booleanValue = ( (ConstantNode)condition ).eval( formula );
                        if( Boolean.TRUE.equals( booleanValue ) )
                            return thenExpr != null ? thenExpr.optimize( formula ) : null;
                        else if( Boolean.FALSE.equals( booleanValue ) )
                            return elseExpr != null ? elseExpr.optimize( formula ) : null;
                    }
                    // if <NULL> then 11 else 12 => <NULL>
                    if( formula.isNullPropagating() && condition instanceof TypedNullNode
                        && isLiteralOrNull( thenExpr != null ? thenExpr.optimize( formula ) : null )
                        && isLiteralOrNull( elseExpr != null ? elseExpr.optimize( formula ) : null ) )
                    {
                        // With null propagation, a typed-null condition and branches that are only
                        // literals or null, the whole IF becomes a typed null of this node's type.
                        return new TypedNullNode( getValueType( formula ) );
                    }
                    // This branch is reached only when the IF has no condition at all; the else
                    // branch then stands for the whole node.
                    if( condition == null )
                    { //this is the else-Expr
                        return elseExpr != null ? elseExpr.optimize( formula ) : null;
                    }
                    else
                    {
                        // simplify else/then expressions
                        if( elseExpr != null )
                        {
                            elseExpr = elseExpr.optimize( formula );
                        }
                        if( thenExpr != null )
                        {
                            thenExpr = thenExpr.optimize( formula );
                        }
                        // The IF stays, with its branches replaced by their optimized forms.
                        return this;
                    }

                case SELECT:
                    // Without cases the default is always the result, so it replaces the node.
                    if( ( caseValues == null || caseValues.length == 0 ) && defaultExpr != null )
                    {
                        return defaultExpr;
                    }
                    else if( ( condition instanceof ConstantNode
                               || ( formula.isNullPropagating() && condition instanceof TypedNullNode ) )
                             && caseValues != null )
                    {
                        //optimize constant conditions and <NULL> conditions, which return <NULL> in all cases
                        if( formula.isNullPropagating() && condition instanceof TypedNullNode )
                        {
                            // A typed-null condition folds to a typed null only if every case
                            // value, and every result at an index below caseValues.length, is a
                            // literal or null; one non-literal keeps the node.
                            for( int i = 0; i < caseValues.length; i++ )
                            {
                                if( !isLiteralOrNull( caseValues[i] ) )
                                {
                                    return this;
                                }
                                else if( caseResults.length > i && !isLiteralOrNull( caseResults[i] ) )
                                {
                                    return this;
                                }
                            }
                            return new TypedNullNode( getValueType( formula ) );
                        }

                        // The constant condition is evaluated and converted to Double exactly as
                        // eval does it, so folding matches evaluation.
                        Object conditionValue = ( (ConstantNode)condition ).eval( formula );
                        if( conditionValue instanceof Number )
                            conditionValue = new Double( ( (Number)conditionValue ).doubleValue() );
                        for( int i = 0; i < caseValues.length; i++ )
                        {
                            if( caseValues[i] instanceof ConstantNode )
                            {
                                Object caseValue = ( (ConstantNode)caseValues[i] ).eval( formula );
                                if( caseValue instanceof FormulaRange )
                                {
                                    // Range cases use OperatorExpression.matchesValue with the
                                    // context's comparison mode and context, and only Boolean.TRUE
                                    // counts as a match.
                                    if( OperatorExpression.matchesValue( conditionValue, caseValue, formula.getComparisonMode(),
                                                                         formula.getComparisonContext() ) == Boolean.TRUE )
                                        return caseResults.length > i ? caseResults[i] : null;
                                }
                                else
                                {
                                    if( caseValue instanceof Number )
                                        caseValue = new Double( ( (Number)caseValue ).doubleValue() );
                                    // Strings compare ignoring case and other values by equals,
                                    // mirroring eval. A null condition value makes equals throw,
                                    // which the catch below handles.
                                    if( conditionValue instanceof String && caseValue instanceof String
                                            ? ( (String)conditionValue ).equalsIgnoreCase( (String)caseValue )
                                            : conditionValue.equals( caseValue ) )
                                    {
                                        // The first matching case's result, already optimized
                                        // above, replaces the node; a missing result gives null.
                                        return caseResults.length > i ? caseResults[i] : null;
                                    }
                                }
                            }
                            else
                            {
                                //one non constant value => can not optimize
                                return this;
                            }
                        }
                        // No constant case matched, so the default replaces the node and may be
                        // null.
                        return defaultExpr;
                    }
                    return this;

                case MULTIIF:
                    // if X and Y => the conditions will be up to the first match of true, the result will return
                    for( int i = 0; i < caseValues.length; i++ )
                    {
                        if( caseValues[i] instanceof ConstantNode )
                        {
                            Object caseValue = ( (ConstantNode)caseValues[i] ).eval( formula );
                            if( Boolean.TRUE.equals( caseValue ) )
                            {
                                return caseResults.length > i ? caseResults[i] : null;
                            }
                        }
                        else
                        {
                            //one non constant value => can not optimize
                            return this;
                        }
                    }
                    // Every condition was a constant and none was true, so the default replaces
                    // the node.
                    return defaultExpr;
            }
        }
        catch( RuntimeException e )
        {
            // With null propagation, failures while folding become formula errors for this node.
            // Otherwise they are dropped and the node is returned with its children already
            // optimized.
            if( formula.isNullPropagating() )
                throw FormulaFunctions.toFormulaError( e, this );
        }
        catch( ReportException e )
        {
            if( formula.isNullPropagating() )
                throw FormulaFunctions.toFormulaError( e, this );
        }
        return this;
    }

    private boolean isLiteralOrNull( Expression exp )
    {
        // A missing expression counts as a literal for the typed-null folding checks.
        return exp == null || exp instanceof ConstantNode || exp instanceof TypedNullNode;
    }

    /** {@inheritDoc} */
    @Override
    public void setReferencing( EvaluationContext referenceHolder ) throws ReportException
    {
        // inform all children
        if( condition != null )
        {
            // Forwards the call to every non-null part, with null entries in the case arrays
            // skipped.
            condition.setReferencing( referenceHolder );
        }
        if( thenExpr != null )
        {
            thenExpr.setReferencing( referenceHolder );
        }
        if( elseExpr != null )
        {
            elseExpr.setReferencing( referenceHolder );
        }
        if( caseValues != null )
        {
            for( int i = 0; i < caseValues.length; i++ )
            {
                if( caseValues[i] != null )
                {
                    caseValues[i].setReferencing( referenceHolder );
                }
            }
        }
        if( caseResults != null )
        {
            for( int i = 0; i < caseResults.length; i++ )
            {
                if( caseResults[i] != null )
                {
                    caseResults[i].setReferencing( referenceHolder );
                }
            }
        }
        if( defaultExpr != null )
        {
            defaultExpr.setReferencing( referenceHolder );
        }
    }

    /**
     * @param condition the condition to set
     */
    public void setCondition( Expression condition )
    {
        this.condition = condition;
    }

    /**
     * @param thenExpr the thenExpr to set
     */
    public void setThenExpr( Expression thenExpr )
    {
        this.thenExpr = thenExpr;
    }

    /**
     * @param elseExpr the elseExpr to set
     */
    public void setElseExpr( Expression elseExpr )
    {
        this.elseExpr = elseExpr;
    }

    /**
     * @param caseValues the caseValues to set
     */
    public void setCaseValues( Expression[] caseValues )
    {
        this.caseValues = caseValues;
        // Replaces the type array with a new zero-filled one of the matching length; a null array
        // gives an empty type array.
        this.caseValueTypes = new int[caseValues == null ? 0 : caseValues.length];
    }

    /**
     * @param caseResults the caseResults to set
     */
    public void setCaseResults( Expression[] caseResults )
    {
        this.caseResults = caseResults;
        // Replaces the type array with a new zero-filled one of the matching length; a null array
        // gives an empty type array.
        this.caseResultTypes = new int[caseResults == null ? 0 : caseResults.length];
    }

    /**
     * @param defaultExpr the defaultExpr to set
     */
    public void setDefaultExpr( Expression defaultExpr )
    {
        this.defaultExpr = defaultExpr;
    }

    /** {@inheritDoc} */
    @Override
    public ChildNode[] getChildren()
    {
        // Children are collected in the order condition, then, else, default, results, values.
        // Parts that are not ChildNode are left out, and null is returned when no part qualifies.
        List<ChildNode> children = new ArrayList<ChildNode>();
        collectNode( condition, children );
        collectNode( thenExpr, children );
        collectNode( elseExpr, children );
        collectNode( defaultExpr, children );

        collectNodes( caseResults, children );
        collectNodes( caseValues, children );

        if( children.size() > 0 )
            return children.toArray( new ChildNode[children.size()] );
        return null;
    }

}
