package com.inet.report.formula.ast;

import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.IFormulaRunner;
import com.inet.report.formula.Position;
import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Used for If, Select and other branches.
 */
public class Branch extends EvaluableBase implements Serializable
{

    /**
     * Type of branch
     */
    public static enum Type
    {
        /** Ternary expression if(a,b,c) */
        IF,
        /** Switch, first value is the value that is tested, then the cases with their blocks */
        SELECT,
        /** Chain of conditions e.g. if A then B [else if C then D] [else E] */
        MULTIIF
    }

    /**
     * Type of branch to evaluate.
     */
    private Type type;

    /**
     * Condition to evaluate
     */
    private Evaluable condition;

    /**
     * Cached type of condition after getValueType has been called
     */
    private int recentConditionValueType = NOT_INITIALIZED;

    /**
     * Block to evaluate if the condition is true
     */
    private Evaluable thenBlock;

    /**
     * Block to evaluate if condition is false
     */
    private Evaluable elseBlock;

    /**
     * If value types have been cached.
     */
    private boolean typesCached = false;

    /**
     * Cached return type after getValueType has been called
     */
    private int recentThenValueType = NOT_INITIALIZED;

    /**
     * Cached return type after getValueType has been called
     */
    private int recentElseValueType = NOT_INITIALIZED;

    /**
     * Evaluated cases
     */
    private Evaluable[] cases;

    /**
     * Blocks to evaluate for the matching case, same index as the cases
     */
    private Evaluable[] blocks;

    /**
     * Default block to evaluate, if there are cases and but not one matches.
     */
    private Evaluable defaultBlock;

    /**
     * Cached type of cases after getValueType has been called
     */
    private int[] recentCasesValueTypes;

    /**
     * Cached type of blocks after getValueType has been called
     */
    private int[] recentBlockValueTypes;

    /**
     * Cached type of defaultBlock after getValueType has been called
     */
    private int recentDefaultBlockValueType;

    /**
     * Create a branch with the given type
     * 
     * @param type type of branch
     */
    public Branch( Type type )
    {
        // The position stays null until setPosition is called.
        super( null );
        this.type = type;
    }

    /**
     * @see com.inet.report.formula.Evaluable#eval(com.inet.report.formula.IFormulaRunner)
     */
    @Override
    public Object eval( IFormulaRunner runner ) throws ReportException
    {
        // If we don't have a return type, we haven't validated this branch
        if( !typesCached && !runner.isDefaultNullBehavior() )
        {
            // throws an error if the branch has no condition or no then block
            getValueType( runner );
        }
        Object cond;
        switch( type )
        {
            case IF :
                // With no condition and a null behavior of 0, this falls through to the final
                // return of null. A null condition value takes the else path.
                if( condition != null || runner.getNullBehavior() != 0 )
                {
                    cond = ASTUtils.getEvalValue( condition, getPosition(), recentConditionValueType, runner );
                    // If the condition is a Boolean, check if its true
                    if( cond instanceof Boolean )
                    {
                        // if the condition is true the then block is evaluated, otherwise the else block
                        if( (Boolean)cond )
                        {
                            return ASTUtils.getEvalValue( thenBlock, getPosition(), recentThenValueType, runner );
                        }
                        else
                        {
                            return ASTUtils.getEvalValue( elseBlock, getPosition(), recentThenValueType, runner );
                        }
                    }
                    else
                    {
                        // If the value is not Boolean, return the else value
                        return ASTUtils.getEvalValue( elseBlock, getPosition(), recentThenValueType, runner );
                    }
                }
                break;
            case SELECT :
                // Find out the maximum list size by comparing the length of the blocks and cases
                int length = 0;
                // The loop runs to the longer of the two arrays. With 3 cases and 2 blocks the
                // length is 3, and a match on the third case returns null. A null cases array
                // leaves the length at 0, so only the default block can apply. A non-null cases
                // array needs a non-null blocks array here.
                if( cases != null )
                {
                    if( cases.length > blocks.length )
                    {
                        length = cases.length;
                    }
                    else
                    {
                        length = blocks.length;
                    }
                }

                // Without a condition and with null behavior 0, SELECT yields null even when a
                // default block exists.
                if( condition != null || runner.getNullBehavior() != 0 )
                {
                    // For Select, the first argument acts the same as the case value
                    cond = ASTUtils.getEvalValue( condition, getPosition(), recentConditionValueType, runner );
                }
                else
                {
                    // without a condition and with null behavior 0, return null
                    return null;
                }

                // This is captured before the numeric conversion below. A String condition matches
                // only String cases and ignores case, so "abc" matches "ABC". It never takes part
                // in range or null matching.
                boolean isStringCond = cond instanceof String;

                // if the condition is a number convert it to double to match cases with decimal digits
                if( cond instanceof Number )
                {
                    // The condition is turned into a Double so numeric cases match across boxed
                    // types. Integer 1 does not equal Double 1.0 under equals, but both sides
                    // become Double 1.0 here. Double.equals treats NaN as equal to NaN and 0.0 as
                    // unequal to -0.0.
                    cond = new Double( ((Number)cond).doubleValue() );
                }

                // Compare the results until one matches
                for( int i = 0; i < length; i++ )
                {
                    // When blocks are longer than cases, the indexes past the last case are
                    // skipped, so those extra blocks are never chosen.
                    if( i < cases.length )
                    {
                        Object caseResult = ASTUtils.getEvalValue( cases[i], getPosition(), recentCasesValueTypes[i],
                                runner );
                        if( isStringCond )
                        {
                            if( caseResult instanceof String && cond instanceof String
                                    && ((String)cond).equalsIgnoreCase( (String)caseResult ) )
                            {
                                // Return the result of the corresponding block, if it exists
                                if( i < blocks.length )
                                    return ASTUtils.getEvalValue( blocks[i], getPosition(), recentBlockValueTypes[i],
                                            runner );
                                else
                                    return null;
                            }
                        }
                        else
                        {
                            if( cond != null )
                            {
                                if( caseResult instanceof Number )
                                {
                                    caseResult = new Double( ((Number)caseResult).doubleValue() );
                                }
                                // if the case is equal to the condition, return the result of the corresponding block, if it exists
                                if( cond.equals( caseResult ) )
                                {
                                    if( i < blocks.length )
                                        return ASTUtils.getEvalValue( blocks[i], getPosition(), recentBlockValueTypes[i],
                                                runner );
                                    else
                                        return null;
                                }
                                // if case is a range also check if the condition is in the range
                                else if( caseResult instanceof FormulaRange )
                                {
                                    // When the case is not an EvaluableInternal, the Operation
                                    // gets a zero position.
                                    Position position = null;
                                    if( cases[i] != null && cases[i] instanceof EvaluableInternal )
                                    {
                                        position = ((EvaluableInternal)cases[i]).getPosition();
                                    }
                                    else
                                    {
                                        position = new Position( 0, 0, 0, 0 );
                                    }
                                    // The membership test gets the original condition Evaluable,
                                    // not the converted cond, so the condition is evaluated again
                                    // inside this Operation. A null check on cases[i] already
                                    // happened in the instanceof test below, so the extra null
                                    // test never changes the outcome.
                                    Operation in = new Operation( 135, condition, cases[i], position );
                                    // This compares by identity with Boolean.TRUE, so only that
                                    // instance counts as a match.
                                    if( in.eval( runner ) == Boolean.TRUE )
                                    {
                                        if( i < blocks.length )
                                            return ASTUtils.getEvalValue( blocks[i], getPosition(), recentBlockValueTypes[i],
                                                    runner );
                                        else
                                            return null;
                                    }
                                }
                            }
                            else
                                // Also check if the condition only matches with an empty case
                                if( caseResult == null )
                                {
                                    if( i < blocks.length && blocks[i] != null )
                                        return ASTUtils.getEvalValue( blocks[i], getPosition(), recentBlockValueTypes[i],
                                                runner );
                                    else
                                        return null;
                                }

                        }
                    }
                }
                // If no case matches, return the result of the default block
                if( defaultBlock != null )
                {
                    return ASTUtils.getEvalValue( defaultBlock, getPosition(), recentDefaultBlockValueType, runner );
                }
                break;
            case MULTIIF :
                // MULTIIF reads both array lengths without a null check, so cases and blocks must
                // both be set before eval.
                int maxlength = 0;
                if( cases.length > blocks.length )
                    maxlength = cases.length;
                else
                    maxlength = blocks.length;
                // If a Boolean case condition matches, return the corresponding result
                for( int i = 0; i < maxlength; i++ )
                {
                    if( i < cases.length )
                    {
                        cond = ASTUtils.getEvalValue( cases[i], getPosition(), recentCasesValueTypes[i], runner );
                        // A null case value counts as false. A non-null value that is not a
                        // Boolean fails the cast.
                        if( cond != null && (Boolean)cond )
                        {
                            if( i < blocks.length )
                                return ASTUtils.getEvalValue( blocks[i], getPosition(), recentBlockValueTypes[i],
                                        runner );
                            else
                                return null;
                        }
                    }
                }
                // If no case matches, return the result of the default block
                if( defaultBlock != null )
                {
                    return ASTUtils.getEvalValue( defaultBlock, getPosition(), recentDefaultBlockValueType, runner );
                }
                break;
        }
        return null;
    }

    /**
     * @see com.inet.report.formula.Evaluable#getValueType(com.inet.report.formula.IFormulaRunner)
     */
    @Override
    public int getValueType( IFormulaRunner runner ) throws ReportException
    {
        // The flag is set before any check. A call that throws still leaves the types marked as
        // cached, so eval and optimizeInternal skip this validation on later calls.
        typesCached = true;
        switch( type )
        {
            case IF :
                // A missing condition is an error only if no earlier call cached its type. A
                // duplicate keeps the cached type, so it passes even without a condition.
                if( condition == null && recentConditionValueType == NOT_INITIALIZED )
                {
                    throw FormulaException.create( ErrorCode.IfMissingCondition, getPosition(), "if" );
                }
                if( thenBlock == null && recentThenValueType == NOT_INITIALIZED )
                {
                    throw FormulaException.create( ErrorCode.IfMissingThen, getPosition() );
                }
                // validates the if condition and throws if its not a boolean
                if( condition != null )
                {
                    recentConditionValueType = condition.getValueType( runner );
                }
                // The condition type must be 8. Otherwise BooleanConditionReq is raised at the
                // condition's position, or at the branch's position as a fallback.
                if( recentConditionValueType != 8 )
                {
                    throw FormulaException.create( ErrorCode.BooleanConditionReq,
                            ASTUtils.getPosition( condition, getPosition() ) );
                }

                // typ of then block
                if( thenBlock != null )
                {
                    recentThenValueType = thenBlock.getValueType( runner );
                }
                // A child type of -1 is passed straight up without looking at the else block.
                if( recentThenValueType == -1 )
                {
                    return -1;
                }
                if( elseBlock != null )
                {
                    recentElseValueType = elseBlock.getValueType( runner );
                    if( recentElseValueType == -1 )
                    {
                        return -1;
                    }
                    // Special case for the mixed value types 15 and 9, the result is 9
                    if( recentThenValueType == 15 && recentElseValueType == 9
                            || recentThenValueType == 9 && recentElseValueType == 15 )
                    {
                        return 9;
                    }
                    // Special case for the mixed value types 6 and 7, the result is 7
                    if( recentThenValueType == 6 && recentElseValueType == 7
                            || recentThenValueType == 7
                                    && recentElseValueType == 6 )
                    {
                        return 7;
                    }
                    // A type mismatch is an error only outside basic syntax and only when both
                    // types are below 1024. If either side is 1024 or more, the then type is
                    // returned unchecked, so then 6 and else 1024 gives 6.
                    if( !runner.isBasicSyntax()
                            && recentThenValueType != recentElseValueType
                            && recentThenValueType < 1024
                            && recentElseValueType < 1024 )
                    {
                        throw FormulaException.create( ErrorCode.IfDifferentValueType, getPosition() );
                    }
                }
                // Without an else block the then type is the result.
                return recentThenValueType;
            case SELECT :
                if( condition == null && recentConditionValueType == NOT_INITIALIZED )
                {
                    throw FormulaException.create( ErrorCode.IfMissingCondition, getPosition(), "select" );
                }
                //first value determines return type
                if( condition != null )
                {
                    recentConditionValueType = condition.getValueType( runner );
                }
                if( recentConditionValueType == -1 )
                {
                    return -1;
                }

                // check cases
                if( cases != null )
                {
                    for( int i = 0; i < cases.length; i++ )
                    {
                        // The cache arrays are indexed like cases and blocks and are sized by
                        // setCases and setBlocks, so the arrays must be set through those setters.
                        if( cases[i] != null )
                            recentCasesValueTypes[i] = cases[i].getValueType( runner );
                    }
                }
                // check all blocks, The return value is the type of the last block
                recentThenValueType = -1;
                if( blocks != null )
                {
                    for( int i = 0; i < blocks.length; i++ )
                    {
                        if( blocks[i] != null )
                        {
                            recentBlockValueTypes[i] = blocks[i].getValueType( runner );
                            recentThenValueType = recentBlockValueTypes[i];
                        }
                    }
                }
                if( defaultBlock != null )
                {
                    // This local shadows the field type.
                    int type = defaultBlock.getValueType( runner );
                    recentDefaultBlockValueType = type;
                    if( cases == null || cases.length == 0 )
                        recentThenValueType = type;
                    if( type == -1 )
                    {
                        return -1;
                    }
                }
                return recentThenValueType;
            case MULTIIF :
                // for multiif all the cases need to be of the same type --> boolean
                // all the blocks need to be of the same type and can be different from the cases
                for( int i = 0; i < cases.length; i++ )
                {
                    if( cases[i] != null )
                    {
                        recentCasesValueTypes[i] = cases[i].getValueType( runner );
                        if( recentCasesValueTypes[i] != 8 )
                        {
                            throw FormulaException.create( ErrorCode.BooleanConditionReq,
                                    ASTUtils.getPosition( cases[i], getPosition() ) );
                        }
                    }
                }
                // MULTIIF reads cases and blocks without a null check, so both must be set.
                for( int i = 0; i < blocks.length; i++ )
                {
                    if( blocks[i] != null )
                    {
                        recentBlockValueTypes[i] = blocks[i].getValueType( runner );
                        recentThenValueType = recentBlockValueTypes[i];
                    }
                    // For a null block this reads the entry left by an earlier call, which is 0
                    // right after setBlocks.
                    if( recentBlockValueTypes[i] == -1 )
                        return -1;
                }
                if( defaultBlock != null )
                {
                    // The default block's type is cached for eval but does not affect the result
                    // type.
                    recentDefaultBlockValueType = defaultBlock.getValueType( runner );
                    if( recentDefaultBlockValueType == -1 )
                    {
                        return -1;
                    }
                }
                return recentThenValueType;
            default :
                break;
        }
        return -1;
    }

    /**
     * @see com.inet.report.formula.Evaluable#checkContext(com.inet.report.formula.IFormulaRunner, int)
     */
    @Override
    public void checkContext( IFormulaRunner runner, int expectedContext ) throws ReportException
    {
        // Array elements are visited without a null check, so cases and blocks must hold no null
        // entries when this runs.
        if( condition != null )
        {
            condition.checkContext( runner, expectedContext );
        }
        if( thenBlock != null )
        {
            thenBlock.checkContext( runner, expectedContext );
        }
        if( elseBlock != null )
        {
            elseBlock.checkContext( runner, expectedContext );
        }
        if( cases != null )
        {
            for( Evaluable eval : cases )
            {
                eval.checkContext( runner, expectedContext );
            }
        }
        if( blocks != null )
        {
            for( Evaluable eval : blocks )
            {
                eval.checkContext( runner, expectedContext );
            }
        }
        if( defaultBlock != null )
        {
            defaultBlock.checkContext( runner, expectedContext );
        }

    }

    /**
     * @see com.inet.report.formula.Evaluable#getEvaluateTime(com.inet.report.formula.IFormulaRunner)
     */
    @Override
    public int getEvaluateTime( IFormulaRunner runner ) throws ReportException
    {
        // The result is the latest time among all children, and an empty branch gives 0. For IF,
        // condition 1, then 2 and else 0 give 2.
        int result = 0;
        int conditiontime = 0;
        int blocktime = 0;
        int casestime = 0;
        int defaulttime = 0;
        switch( type )
        {
            case IF :
                if( condition != null )
                {
                    conditiontime = condition.getEvaluateTime( runner );
                }
                if( thenBlock != null )
                {
                    blocktime = thenBlock.getEvaluateTime( runner );
                }
                if( elseBlock != null )
                {
                    defaulttime = elseBlock.getEvaluateTime( runner );
                }
                result = Math.max( Math.max( conditiontime, blocktime ), defaulttime );
                break;
            case SELECT :
            case MULTIIF :
                if( condition != null )
                {
                    conditiontime = condition.getEvaluateTime( runner );
                }
                if( cases != null )
                {
                    for( int i = 0; i < cases.length; i++ )
                    {
                        // Elements of cases are not null-checked here, unlike the blocks.
                        int currenttime = cases[i].getEvaluateTime( runner );
                        if( currenttime > casestime )
                            casestime = currenttime;
                    }
                }
                if( blocks != null )
                {
                    for( int i = 0; i < blocks.length; i++ )
                    {
                        if( blocks[i] != null )
                        {
                            int currenttime = blocks[i].getEvaluateTime( runner );
                            if( currenttime > blocktime )
                                blocktime = currenttime;
                        }
                    }
                }
                if( defaultBlock != null )
                {
                    defaulttime = defaultBlock.getEvaluateTime( runner );
                }
                result = Math.max( Math.max( defaulttime, casestime ), Math.max( conditiontime, blocktime ) );
                break;
        }
        return result;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // SELECT prints only a default marker, not the default block's content. MULTIIF omits the
        // default block entirely.
        switch( type )
        {
            case IF :
                return "IF(" + String.valueOf( condition ) + "," + String.valueOf( thenBlock ) + ","
                        + String.valueOf( elseBlock ) + ")";
            case SELECT :
                int length = 0;
                if( cases != null )
                {
                    // A non-null cases array needs a non-null blocks array here.
                    if( cases.length > blocks.length )
                    {
                        length = cases.length;
                    }
                    else
                    {
                        length = blocks.length;
                    }
                }
                StringBuilder sb = new StringBuilder();
                sb.append( "SELECT(" ).append( String.valueOf( condition ) );
                for( int i = 0; i < length; i++ )
                {
                    if( i > 0 )
                    {
                        sb.append( ',' );
                    }
                    if( i < cases.length && cases[i] != null )
                    {
                        sb.append( String.valueOf( cases[i] ) );
                    }
                    else
                    {
                        sb.append( "null" );
                    }
                    sb.append( ',' );
                    if( i < blocks.length && blocks[i] != null )
                    {
                        sb.append( String.valueOf( blocks[i] ) );
                    }
                    else
                    {
                        sb.append( "null" );
                    }
                }
                if( defaultBlock != null )
                {
                    sb.append( ",default" );
                }
                sb.append( ")" );
                return sb.toString();
            case MULTIIF :
                int maxl = 0;
                if( cases.length > blocks.length )
                    maxl = cases.length;
                else
                    maxl = blocks.length;
                StringBuilder strmultiif = new StringBuilder();
                strmultiif.append( "MULTIIF (" );
                for( int i = 0; i < maxl; i++ )
                {
                    if( i > 0 )
                    {
                        strmultiif.append( ',' );
                    }
                    if( i < cases.length && cases[i] != null )
                    {
                        strmultiif.append( String.valueOf( cases[i] ) );
                    }
                    else
                    {
                        strmultiif.append( "null" );
                    }
                    strmultiif.append( ',' );
                    if( i < blocks.length && blocks[i] != null )
                    {
                        strmultiif.append( String.valueOf( blocks[i] ) );
                    }
                    else
                    {
                        strmultiif.append( "null" );
                    }
                }
                strmultiif.append( ")" );
                return strmultiif.toString();
            default :
                break;
        }
        return super.toString();
    }

    /**
     * @see com.inet.report.formula.Evaluable#toSql(IFormulaRunner, SqlSyntax, boolean, boolean)
     */
    @Override
    public String toSql( IFormulaRunner runner, SqlSyntax dataSyntax, boolean quoted, boolean global )
            throws ReportException
    {
        switch( type )
        {
            // Only an IF with an else block whose two blocks are both of type 8 is translated.
            // With c, t and e it becomes ((c AND t) OR ( NOT c AND e)), with the condition SQL
            // written twice.
            case IF :
                // Create a query with an OR-connected list of the ANDs of both conditions
                String condition1 = condition.toSql( runner, dataSyntax, quoted, false );
                // Both condition and thenBlock must be non-null here.
                String action1 = thenBlock.toSql( runner, dataSyntax, quoted, false );
                if( elseBlock != null )
                {
                    String action2 = elseBlock.toSql( runner, dataSyntax, quoted, false );
                    if( elseBlock.getValueType( runner ) == 8
                            && thenBlock.getValueType( runner ) == 8 )
                    {
                        StringBuilder q = new StringBuilder();
                        q.append( "((" ).append( condition1 ).append( " AND " ).append( action1 ).append( ")" );
                        q.append( " OR" ).append( " ( NOT " ).append( condition1 ).append( " AND " )
                                .append( action2 ).append( "))" );
                        return q.toString();
                    }
                    throw new ReportException(
                            ">If Then Else< is only executeable on Database if it return a Boolean. Formula will be validated after fetching data.",
                            -150 );
                }
                else
                {
                    throw ASTUtils.createSQLError( getPosition() );

                }
            case SELECT :
                throw ASTUtils.createSQLError( getPosition() );
            case MULTIIF :
                throw ASTUtils.createSQLError( getPosition() );
            default :
                throw ASTUtils.createSQLError( getPosition() );
        }
    }

    /**
     * @see com.inet.report.formula.ast.EvaluableBase#duplicate()
     */
    @Override
    EvaluableBase duplicate()
    {
        // The arrays are copied so that optimizeInternal can replace their elements without
        // changing this instance. The child Evaluables themselves are shared. Cached types are
        // carried over so the copy does not need validating again.
        Branch copy = new Branch( type );

        copy.blocks = blocks != null ? Arrays.copyOf( blocks, blocks.length ) : null;
        copy.cases = cases != null ? Arrays.copyOf( cases, cases.length ) : null;
        copy.recentBlockValueTypes = recentBlockValueTypes != null ? Arrays.copyOf( recentBlockValueTypes,
                recentBlockValueTypes.length ) : null;
        copy.recentCasesValueTypes = recentCasesValueTypes != null ? Arrays.copyOf( recentCasesValueTypes,
                recentCasesValueTypes.length ) : null;
        copy.condition = condition;
        copy.defaultBlock = defaultBlock;
        copy.elseBlock = elseBlock;
        copy.recentConditionValueType = recentConditionValueType;
        copy.recentDefaultBlockValueType = recentDefaultBlockValueType;
        copy.recentElseValueType = recentElseValueType;
        copy.recentThenValueType = recentThenValueType;
        copy.thenBlock = thenBlock;
        copy.typesCached = typesCached;

        return copy;
    }

    /**
     * @see com.inet.report.formula.ast.EvaluableBase#optimizeInternal(com.inet.report.formula.IFormulaRunner)
     */
    @Override
    Evaluable optimizeInternal( IFormulaRunner runner ) throws ReportException
    {
        if( !typesCached && !runner.isDefaultNullBehavior() )
        {
            // throws an error if the branch has no condition or no then block
            getValueType( runner );
        }

        // Children are optimized first, and the results are written only into this copy's fields
        // and arrays. The then and else blocks are optimized later, inside the IF case.
        if( condition != null )
            condition = condition.optimize( runner );
        if( blocks != null )
        {
            for( int i = 0; i < blocks.length; i++ )
                if( blocks[i] != null )
                    blocks[i] = blocks[i].optimize( runner );
        }
        if( cases != null )
        {
            for( int i = 0; i < cases.length; i++ )
            {
                if( cases[i] != null )
                {
                    cases[i] = cases[i].optimize( runner );
                }
            }
        }
        if( defaultBlock != null )
        {
            defaultBlock = defaultBlock.optimize( runner );
        }
        try
        {
            switch( type )
            {
                case IF :
                    if( condition != null )
                    {
                        // The condition was already optimized above, so this runs the optimizer on
                        // it a second time.
                        condition = condition.optimize( runner );
                    }
                    // A static condition picks its branch now. A missing then or else block folds
                    // to null. A static value that is not a Boolean falls through unchanged.
                    if( condition instanceof Objekt )
                    {
                        // if the condition is static, we know now which branch to evaluate
                        Object value = ((Objekt)condition).eval( runner );
                        if( Boolean.TRUE.equals( value ) )
                        {
                            return thenBlock != null ? thenBlock.optimize( runner ) : null;
                        }
                        else if( Boolean.FALSE.equals( value ) )
                        {
                            return elseBlock != null ? elseBlock.optimize( runner ) : null;
                        }
                    }
                    // in design time, if the condition is a runtime constant
                    // and both branches are static blocks, we can make a RuntimeConstant of it
                    if( runner.isDesignEnvironment()
                            && (condition instanceof RuntimeConstant))
                    {
                        Evaluable optimizedThenBlock = thenBlock != null ? thenBlock.optimize( runner ) : null;
                        if( isConstant( optimizedThenBlock )
                                && isConstant( elseBlock != null ? elseBlock.optimize( runner ) : null ) )
                            return new RuntimeConstant( getValueType( runner ) );
                    }
                    // Without a condition only the else block remains
                    if( condition == null )
                    {
                        return elseBlock != null ? elseBlock.optimize( runner ) : null;
                    }
                    else
                    {
                        if( elseBlock != null )
                            elseBlock = elseBlock.optimize( runner );
                        if( thenBlock != null )
                            thenBlock = thenBlock.optimize( runner );
                        return this;
                    }
                case SELECT :
                    // Without cases, a default block replaces the whole SELECT and the condition
                    // is dropped. Without a default, optimizing continues.
                    if( cases == null || cases.length == 0 )
                    {
                        if( defaultBlock != null )
                        {
                            return defaultBlock;
                        }
                    }
                    if( condition instanceof Objekt || runner.isDesignEnvironment() && (condition instanceof RuntimeConstant) )
                    {
                        if( cases == null )
                        {
                            return this;
                        }
                        else if( runner.isDesignEnvironment() && (condition instanceof RuntimeConstant) )
                        {
                            // in design time, if the condition is a runtime constant
                            // we check if any case and block are not a constant,
                            // this would make a runtime value
                            for( int i = 0; i < cases.length; i++ )
                            {
                                // In design time any non-constant case or paired block keeps the
                                // branch. Blocks beyond the last case and the default block are
                                // not checked.
                                if( !isConstant( cases[i] ) )
                                {
                                    return this;
                                }
                                else if( (blocks.length > i) && !isConstant( blocks[i] ) )
                                {
                                    return this;
                                }
                            }
                            return new RuntimeConstant( getValueType( runner ) );
                        }
                        else
                        {
                            Object value = ((Objekt)condition).eval( runner );
                            if( value instanceof Number )
                            {
                                // if we compare doubles or similar we always want to use doubles to check equality.
                                value = new Double( ((Number)value).doubleValue() );
                            }
                            for( int i = 0; i < cases.length; i++ )
                            {
                                // A non-constant case stops folding because it might match at
                                // runtime, and all earlier constant cases have already failed.
                                // Skipping it could pick a later block too early.
                                if( cases[i] instanceof Objekt )
                                {
                                    Object caseValue = ((Objekt)cases[i]).eval( runner );

                                    // if case is a range also check if the condition is in the range
                                    if( caseValue instanceof FormulaRange )
                                    {
                                        if( Operation.in( value, caseValue, runner.getFormulaUtils(),
                                                runner.getServerLocale() ) == Boolean.TRUE )
                                        {
                                            return (blocks.length > i) ? blocks[i] : null;
                                        }
                                    }
                                    else
                                    {
                                        if( caseValue instanceof Number )
                                        {
                                            // if we compare doubles or similar we always want to use doubles to check equality.
                                            caseValue = new Double( ((Number)caseValue).doubleValue() );
                                        }
                                        // A null constant condition value throws here. The catch
                                        // below then keeps the branch at runtime, or wraps the
                                        // error in the design environment.
                                        if( value instanceof String && caseValue instanceof String
                                                        ? ((String)value).equalsIgnoreCase( (String)caseValue )
                                                        : value.equals( caseValue ) )
                                        {
                                            return (blocks.length > i) ? blocks[i] : null;
                                        }
                                    }
                                }
                                else
                                {
                                    return this;
                                }
                            }
                        }
                        // All cases were constant and none matched, so the result is the default
                        // block, which may be null.
                        return defaultBlock;
                    }
                    else
                    {
                        return this;
                    }
                case MULTIIF :
                    // The first constant TRUE case selects its block. Constant cases that are not
                    // TRUE are skipped, and the first non-constant case keeps the branch.
                    for( int i = 0; i < cases.length; i++ )
                    {
                        if( cases[i] instanceof Objekt )
                        {
                            Object value = ((Objekt)cases[i]).eval( runner );
                            if( Boolean.TRUE.equals( value ) )
                            {
                                return (blocks.length > i) ? blocks[i] : null;
                            }
                        }
                        else
                        {
                            return this;
                        }
                    }
                    // This may be null when there is no default block.
                    return defaultBlock;
            }
        }
        catch( Exception e )
        {
            // if an error is thrown by executing the if, el or mif, we just return same If for runtime to be able to
            // handle the error in proper way in a context
            if( runner.isDesignEnvironment() )
            {
                // Only the design environment reports folding errors. Elsewhere the branch is
                // returned unchanged so the error appears when it is evaluated.
                throw ASTUtils.wrapException( e, this );
            }
        }
        // there was no static value in the code to check, so return same if for runtime
        return this;
    }

    /**
     * Check if the given statement is static when it is optimized.
     *
     * @param block statement to check.
     * @return true if the block represents a static value.
     */
    private boolean isConstant( Evaluable block )
    {
        // A null block counts as constant, so a missing block never prevents folding.
        return block == null || block instanceof Objekt || block instanceof RuntimeConstant;
    }

    /**
     * @see com.inet.report.formula.Evaluable#setReferencing(com.inet.report.formula.IFormulaRunner)
     */
    @Override
    public void setReferencing( IFormulaRunner runner ) throws ReportException
    {
        if( condition != null )
            condition.setReferencing( runner );
        if( thenBlock != null )
            thenBlock.setReferencing( runner );
        if( elseBlock != null )
            elseBlock.setReferencing( runner );
        if( cases != null )
        {
            for( int i = 0; i < cases.length; i++ )
            {
                if( cases[i] != null )
                    cases[i].setReferencing( runner );
            }
        }
        if( blocks != null )
        {
            for( int i = 0; i < blocks.length; i++ )
            {
                if( blocks[i] != null )
                    blocks[i].setReferencing( runner );
            }
        }
        if( defaultBlock != null )
            defaultBlock.setReferencing( runner );
    }

    /**
     * @param condition the condition to set
     */
    public void setCondition( Evaluable condition )
    {
        this.condition = condition;
    }

    /**
     * @param thenBlock the thenBlock to set
     */
    public void setThenBlock( Evaluable thenBlock )
    {
        this.thenBlock = thenBlock;
    }

    /**
     * @param elseBlock the elseBlock to set
     */
    public void setElseBlock( Evaluable elseBlock )
    {
        this.elseBlock = elseBlock;
    }

    /**
     * @param cases the cases to set
     */
    public void setCases( Evaluable[] cases )
    {
        // This replaces the case type cache with one of matching length, empty for null, so
        // earlier cached case types are lost until getValueType runs again.
        this.cases = cases;
        recentCasesValueTypes = new int[cases != null ? cases.length : 0];
    }

    /**
     * @param blocks the blocks to set
     */
    public void setBlocks( Evaluable[] blocks )
    {
        // This replaces the block type cache with one of matching length, empty for null, so
        // earlier cached block types are lost until getValueType runs again.
        this.blocks = blocks;
        recentBlockValueTypes = new int[blocks != null ? blocks.length : 0];
    }

    /**
     * @param defaultBlock the defaultBlock to set
     */
    public void setDefaultBlock( Evaluable defaultBlock )
    {
        this.defaultBlock = defaultBlock;
    }

    /**
     * @see com.inet.report.formula.ast.EvaluableInternal#getParameters()
     */
    @Override
    public EvaluableInternal[] getParameters()
    {
        // Parameters are ordered as condition, then, else, default, blocks, cases, not in source
        // order. Children that are not EvaluableInternal are left out.
        List<EvaluableInternal> list = new ArrayList<EvaluableInternal>();
        addEvaluable( condition, list );
        addEvaluable( thenBlock, list );
        addEvaluable( elseBlock, list );
        addEvaluable( defaultBlock, list );
        addEvaluables( blocks, list );
        addEvaluables( cases, list );
        if( list.size() > 0 )
        {
            return list.toArray( new EvaluableInternal[list.size()] );
        }
        // When there are no children the result is null, not an empty array.
        return null;
    }

}
