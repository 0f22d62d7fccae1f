/*
 * Evaluates a call to a user-defined formula function inside the caller's evaluation context.
 * getValueType verifies the function, records the argument types and checks them against the
 * declared parameters. eval then binds argument values, or defaults for missing optional ones, to
 * variables in the caller's local table, runs the function's formula tree and restores any caller
 * locals it overwrote. optimize folds calls with all-constant arguments into a constant, and toSql
 * can only emit the result of such folding. argumentTypes is shared state that eval fills lazily,
 * so getValueType normally runs first.
 */
package com.inet.report.formula;

import com.inet.report.BaseUtils;
import com.inet.report.Database;
import com.inet.report.ReferenceHolder;
import com.inet.report.ReportException;
import com.inet.report.formula.userfunctions.UserFunction;
import com.inet.report.formula.userfunctions.UserFunctionDefinition;
import com.inet.report.formula.userfunctions.UserFunctionDefinition.ParameterDescriptionImpl;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.LocalizedMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Call of an user function
 *
 */
public class UserFunctionCall extends FormulaNode
{

    /**
     * The function call parameters
     */
    private final Formula[] arguments;

    /**
     * Verified lazily: several methods call verify while its formula tree is still null.
     */
    private final UserFunctionDefinition function;

    /**
     * The value types of the call arguments, used to convert the argument values on evaluation.
     */
    private int[] argumentTypes;

    /**
     * Creates a new call of the given user function
     */
    public UserFunctionCall( final UserFunctionDefinition function,
    final Formula[] arguments,
    final SourceSpan position )
    {
        super( position );
        this.function = function;
        // A null argument array becomes empty, so arguments is never null after construction.
        this.arguments = arguments != null ? arguments : new Formula[0];
    }

    @Override
    public Object eval( final EvalContext context ) throws ReportException
    {
        if( arguments != null && argumentTypes == null )
        {
            // With null behavior 1 the types come from getValueType, which also checks the call.
            // Otherwise every type stays 0 and is passed as is to evalAsType.
            if( context.getNullBehavior() == 1 )
            {
                getValueType( context );
            }
            else
            {
                argumentTypes = new int[arguments.length];
            }
        }
        if( function.getFormulaTree() == null )
        {
            function.verify();
        }
        // If verification still leaves no formula tree, the call evaluates to null.
        if( function.getFormulaTree() == null )
        {
            function.verify();
            if( function.getFormulaTree() == null )
            {
                return null;
            }
        }

        LocalVariableTable localVars = context.getLocalVariables();
        LocalVariableTable functionVars = function.getLocalVariables();
        Map<VariableDeclaration, Object> oldDefs = null;
        // Each function variable is made available in the caller's local table. An existing
        // declaration of the same name has its current value saved in oldDefs for restoring
        // afterwards; a missing one is added as a new local declaration and stays in the table
        // after the call.
        for( VariableDeclaration functionDec : functionVars.values() )
        {
            VariableDeclaration localdDec;
            localdDec = localVars.find( functionDec.getName() );
            if( localdDec != null )
            {
                if( oldDefs == null )
                {
                    oldDefs = new HashMap<VariableDeclaration, Object>();
                }
                oldDefs.put( localdDec, localdDec.getValue( context ) );
            }
            else
            {
                localdDec = new VariableDeclaration( functionDec.getValueType( context ), functionDec.getName(),
                    functionDec.isArray(), VariableDeclaration.VAR_LOCAL );
                localVars.put( localdDec );
            }
        }

        List<? extends UserFunction.ParameterDescription> paras = function.getParameterDescriptions();

        if( paras != null )
        {
            for( int i = 0; i < paras.size(); i++ )
            {
                Object value;
                // Parameters beyond the passed arguments take their default expression, evaluated
                // as the parameter's declared type. For example, two arguments for three
                // parameters evaluate the third parameter's default. The casts assume
                // ParameterDescriptionImpl instances.
                if( i >= arguments.length )
                {
                    value = FormulaUtils.evalAsType( ( (ParameterDescriptionImpl)paras.get( i ) ).getDefaultExpression(),
                        getPosition(), ( (ParameterDescriptionImpl)paras.get( i ) ).getValueType(), context );
                }
                else
                {
                    value = FormulaUtils.evalAsType( arguments[i], getPosition(), argumentTypes[i], context );
                }
                String varName = ( (ParameterDescriptionImpl)paras.get( i ) ).getName();
                VariableDeclaration localDec = localVars.find( varName );
                // A parameter without a matching local only produces a warning, and only when
                // warnings are enabled; the call still proceeds.
                if( localDec != null )
                {
                    localDec.setValue( value, context );
                }
                else
                {
                    if( BaseUtils.isWarn() )
                    {
                        BaseUtils.warning( "Inconsistent function call to '" + function.getName()
                            + "': paramter '" + varName + "' not found in declared variables." );
                    }
                }
            }
        }

        // For syntax 1002, a local named after the function is declared, or retyped, using the
        // function's getMaxLength value as its value type.
        if( function.getSyntax() == 1002 )
        {
            VariableDeclaration lv = localVars.find( function.getName() );
            if( lv == null )
            {
                localVars.put( new VariableDeclaration( function.getMaxLength(), function.getName(), false,
                    VariableDeclaration.VAR_LOCAL ) );
            }
            else
            {
                lv.setValueType( function.getMaxLength(), context );
            }
        }

        // The evaluating flag is set only around the formula tree, and the tree's result is
        // converted to the function's declared value type.
        context.setEvaluating( true, getPosition() );
        Object result = FormulaUtils.evalAsType( function.getFormulaTree(), getPosition(), function.getValueType(), context );
        context.setEvaluating( false, getPosition() );

        // Caller locals that existed before the call get back the values saved in oldDefs.
        if( oldDefs != null )
        {
            for( Map.Entry<VariableDeclaration, Object> entry : oldDefs.entrySet() )
            {
                entry.getKey().setValue( entry.getValue(), context );
            }
        }

        return result;
    }

    @Override
    public int getValueType( final EvalContext context ) throws ReportException
    {
        // A verification failure is rethrown with this call's position when it is a
        // FormulaException, so the error points at the call site.
        if( function.getFormulaTree() == null )
        {
            try
            {
                function.verify();
            }
            catch( ReportException e )
            {
                if(e instanceof FormulaException)
                {
                    ((FormulaException)e).setPosition( getPosition() );
                }
                throw e;
            }
        }

        if( arguments != null )
        {
            argumentTypes = new int[arguments.length];
            for( int i = 0; i < arguments.length; i++ )
            {
                argumentTypes[i] = arguments[i].getValueType( context );
            }

            int i = 0;
            for( UserFunction.ParameterDescription para : function.getParameterDescriptions() )
            {
                if( i < arguments.length )
                {
                    // Types must match exactly, with no widening. The error reports the 1-based
                    // argument number and the argument's own position when it has one.
                    if( argumentTypes[i] != ( para.getValueType() ) )
                    {
                        throw context.getFormulaStack().createTypeMismatchException( i + 1,
                            new int[] { ( para.getValueType() ) }, argumentTypes[i],
                            arguments[i] instanceof FormulaReference ? ( (FormulaReference)arguments[i] ).getPosition()
                                : getPosition(), this, FormulaUtils.NodeKind.function );
                    }
                    i++;
                }
                else if( !para.isOptional() )
                {
                    // Example: parameters (a, b optional, c) with one argument pass a, then stop
                    // at b because it is optional, so c is not checked. With no arguments and a
                    // required a, the error names parameter 1.
                    throw FormulaException.create( ErrorCode.InsufficientParameters, getPosition(), function.getName(),
                        Integer.toString( i + 1 ) );
                }
                else
                {
                    break;
                }
            }
            // Extra arguments are caught only after the loop: three arguments for two parameters
            // throw InvalidParaCount.
            if( arguments.length > function.getParameterDescriptions().size() )
            {
                throw FormulaException.create( ErrorCode.InvalidParaCount, getPosition(),
                    Integer.toString( arguments.length ), function.getName() );
            }
        }
        return function.getValueType();
    }

    @Override
    public void checkContext( final EvalContext context, final int evaluateTime ) throws ReportException
    {
        if( arguments == null )
        {
            return;
        }

        for( Formula arg : arguments )
        {
            arg.checkContext( context, evaluateTime );
        }
    }

    @Override
    public int getEvaluateTime( final EvalContext context ) throws ReportException
    {
        // The call's evaluate time is the largest of its arguments' times, or 0 without arguments;
        // the function body does not add to it.
        int evaluateTime = 0;
        if( arguments != null && arguments.length > 0 )
        {
            for( Formula arg : arguments )
            {
                // Not sure if this really happen, but it is better check it
                if( arg != null )
                {
                    evaluateTime = Math.max( evaluateTime, arg.getEvaluateTime( context ) );
                }
            }
        }
        return evaluateTime;
    }

    @Override
    public Formula optimize( final EvalContext context ) throws ReportException
    {
        if( function.getFormulaTree() == null )
        {
            function.verify();
            // The function tree is optimized and flagged only when it was verified here; toSql
            // checks that flag.
            if( function.getFormulaTree() != null )
            {
                function.getFormulaTree().optimize( context );
                function.setOptimized();
            }
        }

        boolean allConstant = true;
        boolean canSqlOptimize = true;

        if( arguments != null )
        {
            for( int i = 0; i < arguments.length; i++ )
            {
                // Arguments are replaced in place by their optimized form, so this node changes
                // even when optimize returns it unchanged.
                arguments[i] = arguments[i].optimize( context );
                arguments[i].setReferencing( context );
                if( !( arguments[i] instanceof ConstantFormula ) )
                {
                    allConstant = false;
                    // A TypedValuePlaceholder argument keeps SQL folding possible but prevents
                    // constant folding.
                    if( !( arguments[i] instanceof TypedValuePlaceholder ) )
                    {
                        canSqlOptimize = false;
                    }
                }
            }

        }

        if( allConstant )
        {
            // Example: f(1, 2) with constant arguments is evaluated now and replaced by a
            // ConstantFormula of the function's type.
            return new ConstantFormula( eval( context ), function.getValueType(), getPosition() );
        }

        if( canSqlOptimize )
        {
            return new TypedValuePlaceholder( function.getValueType() );
        }

        return this;
    }

    @Override
    public String toSql( final EvalContext context, final Database database, final boolean liveData,
                         final boolean forCube ) throws ReportException
    {
        if( function.getFormulaTree() == null )
        {
            function.verify();
        }
        // Conversion succeeds only when optimize reduces the call to a constant or a placeholder.
        // An already optimized function, or any other optimize result, ends in
        // SQLConversionFailed.
        if( !function.isOptimized() )
        {
            Formula n = optimize( context );
            if( n instanceof ConstantFormula || n instanceof TypedValuePlaceholder )
            {
                return n.toSql( context, database, liveData, forCube );
            }
        }
        throw FormulaException.create( ErrorCode.SQLConversionFailed, getPosition(),
            LocalizedMessages.getMsg( "UserFunctionNotConvertable" ) );
    }

    @Override
    public void setReferencing( final EvalContext context ) throws ReportException
    {
        // parameters
        if( arguments != null )
        {
            for( Formula arg : arguments )
            {
                arg.setReferencing( context );
            }
        }

        ReferenceHolder holder = context.getReferenceHolder();
        if( holder != null )
        {
            // Registers the current reference holder with the function definition; without a
            // holder nothing is registered.
            function.addReferenceHolder( holder );
        }
    }

    @Override
    public FormulaReference[] getReferences()
    {
        List<FormulaReference> ret = new ArrayList<FormulaReference>();
        collectNodes( arguments, ret );
        if( ret.size() > 0 )
        {
            return ret.toArray( new FormulaReference[ret.size()] );
        }
        else
        {
            return null;
        }
    }

}
