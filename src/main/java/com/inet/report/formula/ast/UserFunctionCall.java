package com.inet.report.formula.ast;

import com.inet.report.BaseUtils;
import com.inet.report.ReferenceHolder;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaUtils;
import com.inet.report.formula.IFormulaRunner;
import com.inet.report.formula.Position;
import com.inet.report.formula.Variables;
import com.inet.report.formula.userfunctions.UserFunction;
import com.inet.report.formula.userfunctions.UserFunctionImpl;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls a user defined function. {@link UserFunction} for a detailed
 * explanation
 */
public class UserFunctionCall extends EvaluableBase
{
    /**
     * The actual function parameters defined in the calling report expression.
     */
    private final Evaluable[] parameter;

    /**
     * The actual user defined function.
     */
    private final UserFunctionImpl data;

    /**
     * Creates a new instance of UserFunction
     *
     * @param data the user defined function.
     * @param parameter the parameter defined in the calling report expression.
     * @param pos the parsed source position of the expression
     */
    public UserFunctionCall( UserFunctionImpl data, Evaluable[] parameter, Position pos )
    {
        super( pos );
        this.data = data;
        // A null argument array becomes an empty array, so later code can index parameter without
        // a null check; the parameter != null tests elsewhere are then always true for instances
        // built here.
        this.parameter = parameter != null ? parameter : new Evaluable[0];
    }

    @Override
    public Object eval( IFormulaRunner runner ) throws ReportException
    {
        // Parameter types are resolved once. With null behavior 1 they come from getValueType,
        // which also checks the call against the declaration; otherwise they stay all zero.
        if( parameter != null && recentValueTypes == null )
            if( runner.getNullBehavior() == 1 )
                this.getValueType( runner );
            else
                recentValueTypes = new int[parameter.length];
        // verify is called a second time if the first call still leaves no tree. If both fail to
        // build one, the call evaluates to null and no variables are touched.
        if( data.getFormulaTree() == null )
        {
            data.verify();
        }
        if( data.getFormulaTree() == null )
        {
            data.verify();
            if( data.getFormulaTree() == null )
                return null;
        }
        Variables old = runner.getLocalVariables();
        Variables vars = data.getLocalVariables();
        Map<Variable, Object> withPreviousValue = null;

        // For each declared local of the function, a variable of the same name in the caller's
        // scope is reused and its current value saved. Otherwise a fresh local is created and
        // initialised with the default for its type.
        for( Variable var : vars.values() )
        {
            Variable local = old.get( var.getName() );
            if( local != null )
            {
                if( withPreviousValue == null )
                    withPreviousValue = new HashMap<>();
                withPreviousValue.put( local, local.getValue( runner ) );
            }
            else
            {
                Variable nl = new Variable( var.getValueType( runner ), var.getName(), var.isArray(), Variable.VAR_LOCAL );
                old.put( nl );
                nl.init( runner );
            }
        }
        Object result = null;

        List<UserFunctionImpl.ParameterDescriptionImpl> dec = data.getParameterDescriptions();
        if( dec != null )
        {
            for( int i = 0; i < dec.size(); i++ )
            {
                Object val;
                // If the caller passed fewer arguments than are declared, each missing one takes
                // the declared default value, evaluated with the declared type.
                if( i >= parameter.length )
                {
                    val = ASTUtils.getEvalValue( dec.get( i ).getDefaultValue(), getPosition(), dec.get( i ).getValueType(), runner );
                }
                else
                {
                    // recentValueTypes[i] must already exist here. The block at the top of eval
                    // sets it before any parameter is read.
                    val = ASTUtils.getEvalValue( parameter[i], getPosition(), recentValueTypes[i], runner );
                }
                String vname = dec.get( i ).getName();
                Variable var = old.get( vname );
                // Each parameter is written into the caller's variable of the same name. A name
                // missing from the scope is only warned about, and the value is dropped.
                if( var != null )

                    var.setValue( val, runner );
                else if( BaseUtils.isWarning() )
                    BaseUtils.warning( "Inconsistent function call to '" + data.getName() + "': paramter '" + vname + "' not found in declared variables." );
            }
        }
        // With syntax 1002 a variable named after the function is created or retyped to the
        // expected result type. Retyping a variable whose type changes re-initialises it, which
        // clears its value.
        if( data.getSyntax() == 1002 )
        {
            Variable result_var = old.get( data.getName() );
            if( result_var == null )
                old.put( new Variable( data.getExpectedValueType(), data.getName(), false, Variable.VAR_LOCAL ) );
            else
            {
                result_var.setValueType( data.getExpectedValueType(), runner );
            }
        }
        // The recursion counter is only decremented on the normal path. If the body throws, it
        // stays raised and the saved local values below are not restored.
        runner.updateRecursionCounter( true, getPosition() );
        try
        {
            result = ASTUtils.getEvalValue( data.getFormulaTree(), getPosition(), data.getValueType(), runner );
        }
        catch( FormulaException e )
        {
            // A FormulaException from the body is rethrown with the position of this call site, so
            // the error points at the calling expression.
            e.setPosition( getPosition() );
            e.setFormulaField( data );
            throw e;
        }
        catch( ReportException e )
        {
            FormulaException fe = new FormulaException( e, getPosition() );
            fe.setFormulaField( data );
            throw fe;
        }
        runner.updateRecursionCounter( false, getPosition() );
        // Only variables that already existed before the call get their previous values back.
        // Locals created by this call stay in the caller's scope.
        if( withPreviousValue != null )
        {
            for( Map.Entry<Variable, Object> local : withPreviousValue.entrySet() )
            {
                local.getKey().setValue( local.getValue(), runner );
            }
        }
        return result;
    }

    /**
     * The value types of the last evaluation of the parameters.
     */
    private int[] recentValueTypes;

    /**
     * Returns the values type of the function's result. It will call it's UserFunction.verify() during this process to make sure that the
     * function's static source code is interpretable.
     */
    @Override
    public int getValueType( IFormulaRunner runner ) throws ReportException
    {
        if( data.getFormulaTree() == null )
        {
            try
            {
                data.verify();
            }
            catch( ReportException e )
            {
                if( e instanceof FormulaException )
                    ( (FormulaException)e ).setPosition( getPosition() );
                throw e;
            }
        }

        if( parameter != null )
        {
            // The argument types are cached here and then reused by eval for converting arguments.
            recentValueTypes = new int[parameter.length];
            for( int i = 0; i < parameter.length; i++ )
            {
                recentValueTypes[i] = parameter[i].getValueType( runner );
            }
            int pos = 0;
            // Arguments are matched to declarations by position and must match the type exactly.
            // Once the arguments run out, the first optional parameter stops the check. A required
            // parameter there raises InsufficientParameters and reports its 1-based index; for
            // example, two arguments for three required parameters reports "3".
            for( UserFunction.ParameterDescription pd : data.getParameterDescriptions() )
            {
                if( pos < parameter.length )
                {
                    if( recentValueTypes[pos] != pd.getValueType() )
                    {
                        throw ASTUtils.createTypeError( pos + 1, new int[] { pd.getValueType() }, recentValueTypes[pos], ( (EvaluableInternal)parameter[pos] ).getPosition(), this,
                                FormulaUtils.TypeError.function );
                    }
                    pos++;
                }
                else if( !pd.isOptional() )
                {
                    throw FormulaException.create( ErrorCode.InsufficientParameters, getPosition(), data.getName(), Integer.toString( pos + 1 ) );
                }
                else
                {
                    break;
                }
            }
            int paraCnt = data.getParameterDescriptions().size();
            // Extra arguments are rejected, but only after the type loop has passed.
            if( parameter.length > paraCnt )
            {
                throw FormulaException.create( ErrorCode.InvalidParaCount, getPosition(), Integer.toString( parameter.length ), data.getName() );
            }
        }

        return data.getValueType();
    }

    /**
     * Checks if the context of the formula field is valid.
     *
     * @param context the type of context expected by the formula field
     * @throws ReportException if the context is not valid.
     */
    @Override
    public void checkContext( IFormulaRunner runner, int context ) throws ReportException
    {
        if( parameter != null )
            for( Evaluable eval : parameter )
                eval.checkContext( runner, context );
    }

    /**
     * Estimates the point of time this user function can be evaluate's in the report generation process.
     *
     * @return the estimation
     * @throws ReportException if an exceptional error occurred during the analysis.
     */
    @Override
    public int getEvaluateTime( IFormulaRunner runner ) throws ReportException
    {
        // The result is the latest evaluate time among the non-null arguments, or 0 when there are
        // none.
        int result = 0;
        if( parameter != null && parameter.length > 0 )
        {
            for( Evaluable eval : parameter )
            {
                if( eval != null )
                {
                    result = Math.max( result, eval.getEvaluateTime( runner ) );
                }
            }
        }
        return result;
    }

    @Override
    EvaluableBase duplicate()
    {
        Evaluable[] copy = parameter != null ? Arrays.copyOf( parameter, parameter.length ) : null;
        UserFunctionCall result = new UserFunctionCall( data, copy, getPosition() );
        // The copy is shallow: the argument nodes are shared, and only the array of cached types
        // is cloned.
        result.recentValueTypes = recentValueTypes != null ? Arrays.copyOf( recentValueTypes, recentValueTypes.length ) : null;
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Evaluable optimizeInternal( IFormulaRunner runner ) throws ReportException
    {
        boolean isConst = true;
        boolean isRuntimeConst = true;
        // A function body verified here is optimised once and marked as optimised.
        if( data.getFormulaTree() == null )
        {
            data.verify();
            if( data.getFormulaTree() != null )
            {
                data.setFormulaTree( data.getFormulaTree().optimize( runner ) );
                data.setOptimized();
            }
        }
        if( parameter != null )
        {
            for( int i = 0; i < parameter.length; i++ )
            {
                parameter[i] = parameter[i].optimize( runner );
                parameter[i].setReferencing( runner );
                // If every argument folds to a constant, the whole call is evaluated now and
                // replaced by its value. If every argument is a constant or a runtime constant,
                // the call becomes a RuntimeConstant of the result type.
                if( !( parameter[i] instanceof Objekt ) )
                {
                    isConst = false;
                    if( !( parameter[i] instanceof RuntimeConstant ) )
                        isRuntimeConst = false;
                }
            }
        }
        if( isConst )
        {
            return new Objekt( eval( runner ), data.getValueType(), getPosition() );
        }
        else if( isRuntimeConst )
        {
            return new RuntimeConstant( data.getValueType() );
        }
        return this;
    }

    /**
     * A verbose description of the user defined function, the name and the explicit parameters.
     */
    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder( data.getName() );
        buffer.append( '(' );
        if( parameter != null && parameter.length > 0 )
        {
            for( int i = 0; i < parameter.length; i++ )
            {
                if( i > 0 )
                    buffer.append( ',' );
                buffer.append( ' ' );
                buffer.append( parameter[i] );
            }
            buffer.append( ' ' );
        }
        buffer.append( ')' );
        return buffer.toString();
    }

    /**
     * Create an equivalent SQL expression for this user function
     *
     * @param syntax the database dialect
     * @param inExpressionField true if this evaluable is located within an expression field.
     * @param asLiteral true if this expression will be embedded in a SQL statement via {@link java.sql.PreparedStatement#setObject}. In this case
     *            literals are not quoted.
     * @return an equivalent SQL expression
     * @throws ReportException if it is not possible to translate this evaluable instance.
     */
    @Override
    public String toSql( IFormulaRunner runner, SqlSyntax syntax, boolean inExpressionField, boolean asLiteral ) throws ReportException
    {
        if( data.getFormulaTree() == null )
            data.verify();
        // A call can only become SQL if optimising folds it to a constant. Every other path ends
        // in SQLConversionFailed.
        if( !data.isOptimized() )
        {
            Evaluable result = optimize( runner );
            if( result instanceof Objekt || result instanceof RuntimeConstant )
            {
                return result.toSql( runner, syntax, inExpressionField, asLiteral );
            }
        }

        throw FormulaException.create( ErrorCode.SQLConversionFailed, getPosition(), Msg.getMsg( "UserFunctionNotConvertable" ) );
    }

    @Override
    public void setReferencing( IFormulaRunner runner ) throws ReportException
    {
        if( parameter != null )
        {
            for( Evaluable eval : parameter )
                eval.setReferencing( runner );
        }
        ReferenceHolder ref = runner.getReferenceHolder();
        // The calling field's reference holder is registered on the function so that it sees
        // changes to the function.
        if( ref != null )
            data.addReferenceHolder( ref );
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.ast.Evaluable#getParameters()
     */
    @Override
    public EvaluableInternal[] getParameters()
    {
        List<EvaluableInternal> result = new ArrayList<>();
        addEvaluables( parameter, result );
        if( result.size() > 0 )
            return result.toArray( new EvaluableInternal[result.size()] );
        return null;
    }

    /**
     * @return the UserFunctioImpl
     */
    public UserFunctionImpl getCalledFunction()
    {
        return data;
    }

}
