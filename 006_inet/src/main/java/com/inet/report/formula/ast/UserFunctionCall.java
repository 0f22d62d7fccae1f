/*
 * Calls a user-defined function from a formula. getValueType checks each argument's type against
 * the function's parameter descriptions and records the types in argumentTypes. eval copies
 * argument or default values into local variables by parameter name and evaluates the function's
 * formula tree. Afterwards eval puts back caller variables whose values the function's same-named
 * locals overwrote. optimizeNode optimizes the function body once and folds calls whose arguments
 * are all constants into a Constant, or calls with null-typed arguments into a TypedNull. toSql
 * works only when that folding succeeds.
 */
package com.inet.report.formula.ast;

import com.inet.permissions.AccessDeniedException;
import com.inet.report.BaseUtils;
import com.inet.report.PassThroughException;
import com.inet.report.ReferenceHolder;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaValueHelper;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.VariableTable;
import com.inet.report.formula.userfunctions.UserFunction;
import com.inet.report.formula.userfunctions.UserFunction2;
import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A user defined function call in the AST.
 */
public class UserFunctionCall extends Expression
{
    /**
     * Shared with every call node created by createCopy; its formula tree is set on first verify
     * or optimize and reused afterwards.
     */
    private final UserFunction2 userFunction;

    private final Evaluable[] arguments;

    /**
     * Null until getValueType or the first eval fills it; indexed like arguments.
     */
    private int[] argumentTypes;

    /**
     * Create a new user function call.
     * 
     * @param userFunction the user function to call, not null
     * @param arguments the passed arguments, might be null
     * @param pos The position of the node in the fomula
     */
    public UserFunctionCall( UserFunction2 userFunction, Evaluable[] arguments, SourcePosition pos )
    {
        super( pos );
        this.userFunction = userFunction;
        // arguments is never null after construction; a missing list means a call with zero
        // arguments.
        this.arguments = arguments != null ? arguments : new Evaluable[0];
    }

    @Override
    public Object eval( EvalContext context ) throws ReportException
    {
        // If the null behavior is not 1, every argument type stays 0 and no parameter check runs.
        // If it is 1, getValueType computes the real types and may throw on a mismatch.
        if( arguments != null && this.argumentTypes == null )
        {
            //calculate the argument types if not done yet
            if( context.getNullBehavior() != 1 )
            {
                argumentTypes = new int[arguments.length];
            }
            else
            {
                getValueType( context ); /* this creates the argument type array */
            }
        }
        if( userFunction.getFormulaTree() == null )
        {
            // function not in verify mode, so be sure everything is initialized with verify
            userFunction.verify();
        }
        // Retries verify once more; if there is still no formula tree, the call yields null before
        // any variable is touched.
        if( userFunction.getFormulaTree() == null )
        {
            userFunction.verify();
            if( userFunction.getFormulaTree() == null )
            {
                // direct dead end
                return null;
            }
        }

        Map<LocalVariable, Object> localVariableBackup = null;
        VariableTable<LocalVariable> callerLocalVariables = context.getLocalVariables();
        VariableTable<LocalVariable> my_localVariables = userFunction.getLocalVariables();
        // Walks the function's own locals so the caller's table has a variable of each name for
        // the body to read and write.
        for( LocalVariable my_var : my_localVariables.values() )
        {
            LocalVariable exists = callerLocalVariables.get( my_var.getName() );
            if( exists != null )
            {
                // there is an overlapping local variable, preserve its value because it will be overwritten
                if( localVariableBackup == null )
                {
                    localVariableBackup = new HashMap();
                }
                // Keyed by the LocalVariable instance, which compares by identity; the saved
                // values are written back after a successful call.
                localVariableBackup.put( exists, exists.getValue( context ) );
            }
            else
            {
                // Names the caller lacks are added with scope 0 and reset to their typed default;
                // they stay in the caller's table after the call.
                LocalVariable newLocalVar = new LocalVariable(
                        my_var.getValueType( context ), my_var.getName(), my_var.isArray(), 0 );
                callerLocalVariables.add( newLocalVar );
                newLocalVar.reset( context );
            }
        }

        // copy the parameters
        List<? extends UserFunction.ParameterDescription> descriptions = userFunction.getParameterDescriptions();
        if( descriptions != null )
        {
            for( int parameter = 0; parameter < descriptions.size(); parameter++ )
            {
                Object value;
                // Parameters past the passed arguments take the declared default, evaluated as the
                // declared type. Example: three parameters and two arguments means parameter index
                // 2 uses its default.
                if( parameter >= arguments.length )
                {
                    // in case the parameter was not set apply the default value
                    value = AstFactory.evalAsType( ( (UserFunction2.ParameterDescription)descriptions.get( parameter ) ).getDefaultValue(),
                            getPosition(), ( (UserFunction2.ParameterDescription)descriptions.get( parameter ) ).getValueType(), context );
                }
                else
                {
                    // Uses the type recorded in argumentTypes, which is 0 when the null behavior
                    // skipped type checking.
                    value = AstFactory.evalAsType( arguments[parameter], getPosition(), argumentTypes[parameter], context );
                }
                // copy the argument value to the caller's local variable
                String name = ( (UserFunction2.ParameterDescription)descriptions.get( parameter ) ).getName();
                LocalVariable callerVar = callerLocalVariables.get( name );
                if( callerVar != null )
                {
                    // The same value goes to the caller's variable and, below, to the function's
                    // own local of that name; a missing caller variable only triggers a warning.
                    callerVar.setValue( value, context );
                }
                else
                {
                    if( BaseUtils.isWarning() )
                    {
                        BaseUtils.warning( "Inconsistent function call to '" + userFunction.getName()
                                + "': paramter '" + name + "' not found in declared variables." );
                    }
                }
                // find the corresponding local variable and set the value
                LocalVariable my_var = my_localVariables.get( name );
                if( my_var != null )
                {
                    my_var.setValue( value, context );
                }
            }
        }
        // For syntax 1002 a variable named after the function exists in the caller's table with
        // the result type, which the body can then use.
        if( userFunction.getSyntax() == 1002 )
        {
            // create the result variable or update the existing one
            LocalVariable resultVar = callerLocalVariables.get( userFunction.getName() );
            if( resultVar == null )
            {
                callerLocalVariables
                        .add( new LocalVariable( userFunction.getResultType(), userFunction.getName(), false, 0 ) );
            }
            else
            {
                // setValueType resets the existing variable only if its type actually changes;
                // otherwise its previous value is kept.
                resultVar.setValueType( userFunction.getResultType(), context );
            }
        }

        // The loop and current function are saved first and restored in the finally block, so
        // changes made while the body runs do not carry over to the caller.
        context.setUserFunctionCall( true, getPosition() );
        ForLoopNode forLoop = context.getForLoop();
        Evaluable func = context.getCurrentFunction();
        Object result;
        try
        {
            // call the function
            result = AstFactory.evalAsType( userFunction.getFormulaTree(),
                    getPosition(), userFunction.getValueType(), context );
        }
        catch( FormulaException e )
        {
            // Errors from the body are reported at this call's position and tied to the user
            // function.
            e.setPosition( getPosition() );
            e.setFormulaField( userFunction );
            throw e;
        }
        catch( AccessDeniedException e )
        {
            // Rethrown as is instead of being wrapped like other report exceptions.
            throw e;
        }
        catch( PassThroughException e )
        {
            throw e;
        }
        catch( ReportException e )
        {
            // Any other ReportException is wrapped into a FormulaException at this call's
            // position.
            FormulaException fe = new FormulaException( e, getPosition() );
            fe.setFormulaField( userFunction );
            throw fe;
        }
        finally
        {
            context.setForLoop( forLoop );
            context.setCurrentFunction( func );
            context.setUserFunctionCall( false, getPosition() );
        }

        //restore an existing local variable, that got an replaced local variable
        if( localVariableBackup != null )
        {
            // Runs only after a normal return. When the body throws, the finally block restores
            // context state but not these variable values.
            for( Map.Entry<LocalVariable, Object> entry : localVariableBackup.entrySet() )
            {
                entry.getKey().setValue( entry.getValue(), context );
            }
        }
        return result;
    }

    /**
     * Recomputes argumentTypes and checks the arguments on every call, then returns the function's
     * declared type whatever the arguments are.
     */
    @Override
    public int getValueType( EvalContext context ) throws ReportException
    {
        if( userFunction.getFormulaTree() == null )
        {
            // function not in verify mode, so be sure everything is initialized with verify
            try
            {
                userFunction.verify();
            }
            catch( FormulaException fe )
            {
                fe.setPosition( getPosition() );
                throw fe;
            }
        }
        if( arguments != null )
        {
            this.argumentTypes = new int[arguments.length];
            for( int i = 0; i < arguments.length; i++ )
            {
                // The argument types must equal the declared parameter types exactly; a mismatch
                // is reported with a 1-based parameter number.
                argumentTypes[i] = arguments[i].getValueType( context );
            }

            int index = 0;
            // parameters checking
            for( UserFunction.ParameterDescription description : userFunction.getParameterDescriptions() )
            {
                // Example: two parameters, the second optional, one argument. Index 0 is checked
                // and index becomes 1; for the second parameter 1 < 1 fails, it is optional, and
                // the loop stops.
                if( index < arguments.length )
                {
                    if( argumentTypes[index] != description.getValueType() )
                    {
                        throw AstFactory.createTypeMismatch( index + 1, new int[]{ description.getValueType() },
                                argumentTypes[index],
                                ( (Node2)arguments[index] ).getPosition(),
                                this,
                                FormulaValueHelper.TypeMismatchKind.function );
                    }
                    index++;
                }
                else if( !description.isOptional() )
                {
                    // A missing non-optional parameter is reported with its 1-based number.
                    throw FormulaException.create( ReportErrorCode.InsufficientParameters, getPosition(),
                            userFunction.getName(), Integer.toString( index + 1 ) );
                }
                else
                {
                    break;
                }
            }
            int required = userFunction.getParameterDescriptions().size();
            // More arguments than declared parameters fails even when all the others match.
            // Example: three arguments to a two-parameter function throws InvalidParaCount.
            if( arguments.length > required )
            {
                throw FormulaException.create( ReportErrorCode.InvalidParaCount, getPosition(),
                        Integer.toString( arguments.length ), userFunction.getName() );
            }
        }
        return userFunction.getValueType();
    }

    @Override
    public void checkContext( EvalContext context, int usageContext ) throws ReportException
    {
        if( this.arguments != null )
        {
            for( Evaluable arg : arguments )
            {
                arg.checkContext( context, usageContext );
            }
        }

    }

    @Override
    public int getEvaluateTime( EvalContext context ) throws ReportException
    {
        // Takes the latest evaluate time of the arguments only; the function body is not
        // inspected, and a call without arguments gives 0.
        int evaluateTime = 0;
        if( arguments != null && arguments.length > 0 )
        {
            for( Evaluable arg : arguments )
            {
                if( arg != null )
                {
                    evaluateTime = Math.max( evaluateTime, arg.getEvaluateTime( context ) );
                }
            }
        }
        return evaluateTime;
    }

    @Override
    Expression createCopy()
    {
        // Shallow copy: the new array holds the same argument nodes, and the user function is
        // shared.
        final Evaluable[] argClone = arguments != null ? Arrays.copyOf( arguments, arguments.length ) : null;

        UserFunctionCall node = new UserFunctionCall( userFunction, argClone, getPosition() );
        // A separate copy of the types, so recomputing them on one node does not change the other.
        node.argumentTypes = argumentTypes != null ? Arrays.copyOf( argumentTypes, argumentTypes.length ) : null;
        return node;
    }

    @Override
    Evaluable optimizeNode( EvalContext context ) throws ReportException
    {
        // The body is optimized and flagged only when this call is the one that created the
        // formula tree through verify, so it is optimized once.
        if( userFunction.getFormulaTree() == null )
        {
            // function not in verify mode, so be sure everything is initialized with verify
            userFunction.verify();
            // optimize the function content only once
            if( userFunction.getFormulaTree() != null )
            {
                userFunction.setFormulaTree( userFunction.getFormulaTree().optimize( context ) );
                userFunction.setOptimized();
            }
        }
        boolean constant = true;
        boolean typedNull = true;
        if( arguments != null )
        {
            for( int i = 0; i < arguments.length; i++ )
            {
                // Arguments are replaced in place with their optimized form and marked as
                // referenced.
                arguments[i] = arguments[i].optimize( context );
                arguments[i].setReferencing( context );
                // constant stays true only if all arguments are Constant. typedNull stays true
                // only if each non-Constant argument is a TypedNull; Constant arguments leave it
                // unchanged.
                if( !( arguments[i] instanceof Constant ) )
                {
                    constant = false;
                    if( !( arguments[i] instanceof TypedNull ) )
                    {
                        typedNull = false;
                    }
                }
            }
        }
        if( constant )
        {
            // All-constant arguments, including none at all, run the whole call now and store its
            // result. Example: f(1, 2) becomes a Constant.
            return new Constant( eval( context ), userFunction.getValueType(), getPosition() );
        }
        if( typedNull )
        {
            // Example: f(1, nullTyped) with a TypedNull argument becomes a TypedNull of the
            // function's type without calling it.
            return new TypedNull( userFunction.getValueType() );
        }
        return this;
    }

    @Override
    public String toString()
    {
        // Output example: "f( a, b )" for two arguments and "f()" for none.
        StringBuilder buffer = new StringBuilder( userFunction.getName() );
        buffer.append( '(' );
        if( arguments != null && arguments.length > 0 )
        {
            for( int i = 0; i < arguments.length; i++ )
            {
                if( i > 0 )
                {
                    buffer.append( ',' );
                }
                buffer.append( ' ' );
                buffer.append( arguments[i] );
            }
            buffer.append( ' ' );
        }
        buffer.append( ')' );
        return buffer.toString();
    }

    @Override
    public String toSql( EvalContext context, SqlSyntax syntax, boolean useNativeFunctions, boolean outerSelect ) throws ReportException
    {
        if( userFunction.getFormulaTree() == null )
        {
            // function not in verify mode, so be sure everything is initialized with verify
            userFunction.verify();
        }
        // Once the function is flagged as optimized, no folding is tried and the conversion always
        // fails.
        if( !userFunction.isOptimized() )
        {
            // lets try to optimize the function with the arguments in the case this generates
            // a Constant value or TypedNull
            Evaluable func = optimize( context );
            // Only a folded Constant or TypedNull can be turned into SQL; any other result falls
            // through to the error.
            if( func instanceof Constant || func instanceof TypedNull )
            {
                return func.toSql( context, syntax, useNativeFunctions, outerSelect );
            }
        }

        throw FormulaException.create( ReportErrorCode.SQLConversionFailed, getPosition(),
                Msg.getMsg( "UserFunctionNotConvertable" ) );
    }

    @Override
    public void setReferencing( EvalContext context ) throws ReportException
    {
        if( this.arguments != null )
        {
            for( Evaluable arg : arguments )
            {
                // Marks the arguments first, then registers the context's reference holder with
                // the function, if there is one.
                arg.setReferencing( context );
            }
        }
        ReferenceHolder refHolder = context.getReferenceHolder();
        if( refHolder != null )
        {
            userFunction.addReferenceHolder( refHolder );
        }
    }

    @Override
    public Node2[] getChildren()
    {
        List<Node2> children = new ArrayList<>();
        // Only the arguments are children; the function's formula tree is not, and an empty list
        // is returned as null.
        addChildren( arguments, children );
        if( children.size() > 0 )
        {
            return children.toArray( new Node2[children.size()] );
        }
        return null;
    }

    /**
     * Get the called user function.
     * 
     * @return the called user defined function
     */
    public UserFunction2 getUserFunction()
    {
        return userFunction;
    }

}
