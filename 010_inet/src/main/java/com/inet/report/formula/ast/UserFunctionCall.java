/*
 * Evaluates a call to a user-defined function inside a formula tree. getValueType checks each
 * argument's type against the definition's parameters and stores the types in portalFunc, which
 * eval then uses as the expected types when it evaluates the arguments. eval copies the function's
 * local variables into the context's local scope, assigns argument or default values to the
 * parameter variables, and evaluates the definition's formula tree. After a successful evaluation
 * it restores any variables that were already in scope. optimize3 folds the call to a constant
 * when all arguments are constant. toSql works only when the call folds to a constant or a default
 * node.
 */
package com.inet.report.formula.ast;

import com.inet.report.BaseUtils;
import com.inet.report.PassThroughException;
import com.inet.report.ReferenceHolder;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaCalendarUtil;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.VariableScope;
import com.inet.report.formula.userfunctions.UserFunction;
import com.inet.report.formula.userfunctions.UserFunctionDefinition;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.permissions.ReportAccessDeniedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Call of a user defined function.
 *
 */
public class UserFunctionCall extends FormulaNode
{

    /**
     * The called definition, shared by every call to it and by copies of this node; verify() fills
     * in its formula tree on demand.
     */
    private final UserFunctionDefinition id;

    /**
     * Argument expressions in call order. The constructor turns null into an empty array, and
     * optimize3 replaces the entries in place with their optimized forms.
     */
    private final Evaluable[] evaluables;

    /**
     * Value type of each argument, indexed like evaluables. getValueType fills it, or eval fills
     * it with zeros when null behavior is not 1. eval passes each entry to AstErrors.evaluate as
     * the expected type.
     */
    private int[] portalFunc;

    /**
     * Creates a new instance of UserFunctionCall
     * 
     * @param id the called function
     * @param evaluables the list of arguments passed to the function
     * @param pos the position for the errors
     */
    public UserFunctionCall( UserFunctionDefinition id, Evaluable[] evaluables, FormulaPosition pos )
    {
        super( pos );
        this.id = id;
        this.evaluables = evaluables != null ? evaluables : new Evaluable[0];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object eval( FormulaContext context ) throws ReportException
    {
        // Argument types are worked out once. With null behavior 1, getValueType computes and
        // checks them; otherwise each expected type stays 0.
        if( evaluables != null && portalFunc == null )
        {
            if( context.getNullBehavior() == 1 )
            {
                // determines and checks the argument types
                getValueType( context );
            }
            else
            {
                portalFunc = new int[evaluables.length];
            }
        }

        // A definition without a formula tree is verified to build one; if it still has none, the
        // call yields null.
        if( id.getFormulaTree() == null )
        {
            id.verify();
        }
        if( id.getFormulaTree() == null )
        {
            id.verify(); //TODO Why are we verifying twice
            if( id.getFormulaTree() == null )
            {
                return null; //The function is invalid
            } 
        }
        // Each function local is looked up by name in the context scope. One already present, as
        // in a recursive call, has its current value saved in vars for restoring later. A missing
        // one is added with scope 0 and reset to its type's default.
        VariableScope newScope = context.getLocalVariables();
        VariableScope functionScope = id.getLocalVariables();
        
        Map<FormulaVariable,Object> vars = null;
        for( FormulaVariable var : functionScope.values() )
        {
            FormulaVariable newVar = newScope.get( var.getName() );
            if( newVar != null )
            {
                // rekursive call of variable
                if( vars == null )
                {
                    vars = new HashMap<FormulaVariable, Object>();
                }
                vars.put( newVar, newVar.getValue(context) );
            }
            else
            {
                // add static variable used by the function
                newVar = new FormulaVariable( var.getValueType(context), var.getName(), var.isArray(), 0 );
                newScope.addVariable( newVar );
                newVar.reset( context );
            }
        }
        
        // Transfer values from function call to the shadowed variables of the function
        List<UserFunctionDefinition.Parameter> portalGlobals = id.getParameterDescriptions();
        // Parameter i takes argument i when one was passed, otherwise its default expression
        // evaluated as the parameter's declared type. For example, three parameters and two
        // arguments give the third its default.
        if ( portalGlobals != null )
        {
            for ( int i = 0; i < portalGlobals.size(); i++)
            {
                final Object value;
                if( i >= evaluables.length )
                {
                    // use default value of parameter because no value is set in this function
                    value = AstErrors.evaluate( portalGlobals.get( i ).getDefaultExpression(), getPosition(), portalGlobals.get( i ).getValueType(), context );
                }
                else
                {
                    // use value passed as parameter
                    value = AstErrors.evaluate( evaluables[i], getPosition(), portalFunc[i], context );
                }
                // The value is set on the context-scope variable and also on the function-scope
                // variable of that name, because a parameter may share its name with a local.
                String name = portalGlobals.get( i ).getName();
                FormulaVariable desc = newScope.get( name );
                if( desc != null )
                {
                    desc.setValue( value, context );
                }
                else if( BaseUtils.isWarning() )
                {
                    BaseUtils.warning( "Inconsistent function call to '" + id.getName() + "': paramter '" + name
                        + "' not found in declared variables." );
                }
                // call parameter could have same name than a local variable
                desc = functionScope.get( name );
                if( desc != null )
                {
                    desc.setValue( value, context );
                }
            }
        }
        // With syntax 1002 the result is assigned through a variable named like the function. Such
        // a variable is created with the return type, or an existing one is retyped; setValueType
        // resets it only when the type actually changes.
        if( id.getSyntax() == 1002 )
        {
            // the function name is also used as a local variable
              FormulaVariable fVar = newScope.get( id.getName() );
              if (fVar == null) {
                  // if the variable is not explicit defined, we must add it now
                  fVar = new FormulaVariable( id.getReturnValueType(), id.getName(), false, 0 );
                  newScope.addVariable( fVar );
              } else {
                  fVar.setValueType( id.getReturnValueType(), context );
              }
        }
        
        // Evaluate the function
        context.setInFunction( true, getPosition() ); //It is known now that we are in a function
        Object result;
        // FormulaExceptions get this call's position and the definition attached. Access-denied
        // and pass-through exceptions are caught before the general handler so they propagate
        // unwrapped. Any other ReportException is wrapped at this position.
        try
        {
            result = AstErrors.evaluate( id.getFormulaTree(), getPosition(), id.getValueType(), context );
        }
        catch( FormulaException e )
        {
            e.setPosition( getPosition() );
            e.setFormulaField( id );
            throw e;
        }
        catch( ReportAccessDeniedException e )
        {
            throw e; //Never wrap this exception
        }
        catch( PassThroughException e )
        {
            throw e; // Never wrap this exception
        }
        catch( ReportException e )
        {
            FormulaException formulae = new FormulaException( e, getPosition() );
            formulae.setFormulaField( id );
            throw formulae;
        }
        context.setInFunction( false, getPosition() );
        // Reached only when evaluation succeeded. Variables that existed before the call get back
        // the values saved in vars.
        if( vars != null )
        {
            for( Map.Entry<FormulaVariable, Object> entry : vars.entrySet() )
            {
                entry.getKey().setValue( entry.getValue(), context );
            }
        }
        
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getValueType( FormulaContext context ) throws ReportException
    {
        if( id.getFormulaTree() == null )
        {
            // Errors from verifying the definition are reported at the position of this call.
            try
            {
                id.verify(); //verify the function to have constant values
            }
            catch( FormulaException fe )
            {
                fe.setPosition( getPosition() );
                throw fe;
            }
        }
        if( evaluables != null )
        {
            // Records every argument type, then walks the parameter descriptions. A passed
            // argument must match the declared type exactly, or a mismatch is reported for the
            // 1-based argument number. A missing required parameter fails, and the first missing
            // optional one ends the walk; so two arguments against three parameters pass when the
            // third is optional.
            portalFunc = new int[evaluables.length];
            for( int i = 0; i < evaluables.length; i++ )
            {
                portalFunc[i] = evaluables[i].getValueType( context );
            }
            int index = 0;
            for( UserFunction.ParameterDescription description : id.getParameterDescriptions() )
            {
                if( index < evaluables.length )
                {
                    if( portalFunc[index] != description.getValueType() )
                    {
                        throw AstErrors.createTypeMismatch( index + 1, new int[]{description.getValueType()}, portalFunc[index], ((ChildNode)evaluables[index]).getPosition(), this, FormulaCalendarUtil.CallerType.function );
                    }
                }
                else if( !description.isOptional() )
                {
                    throw FormulaException.create( ErrorCode.InsufficientParameters, getPosition(), id.getName(), Integer.toString( index + 1 ) );
                }
                else
                {
                    break;
                }
                index++;
            }
            // Extra arguments are rejected, for example four arguments against three parameters.
            int paramCount = id.getParameterDescriptions().size();
            if( evaluables.length > paramCount )
            {
                throw FormulaException.create( ErrorCode.InvalidParaCount, getPosition(), Integer.toString(evaluables.length), id.getName() );
            }
        }
        return id.getValueType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkContext( FormulaContext context, int evaluateTime ) throws ReportException
    {
        if( evaluables != null )
        {
            for( Evaluable v : evaluables )
            {
                v.checkContext( context, evaluateTime );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getEvaluateTime( FormulaContext context ) throws ReportException
    {
        // Only the arguments decide the evaluate time: the largest of theirs, or 0 when there are
        // none.
        int evaluateTime = 0;
        if( evaluables != null && evaluables.length > 0 )
        {
            for( Evaluable evaluable : evaluables )
            {
                if( evaluable != null )
                {
                    evaluateTime = Math.max( evaluateTime, evaluable.getEvaluateTime( context ) );
                }
            }
        }
        return evaluateTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    FormulaNode copy()
    {
        // The argument array is copied so that optimize3 on the copy replaces its own entries, not
        // the original's. The definition object itself stays shared.
        Evaluable[] p = null;
        if( evaluables != null )
        {
            p = Arrays.copyOf( evaluables, evaluables.length );
        }
        UserFunctionCall c = new UserFunctionCall( id, p, getPosition() );
        c.portalFunc = portalFunc != null ? Arrays.copyOf( portalFunc, portalFunc.length ) : null;
        return c;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Evaluable optimize3( FormulaContext context ) throws ReportException
    {
        // When the tree is still missing, it is built, optimized once and the definition is marked
        // optimized.
        if( id.getFormulaTree() == null )
        {
            // this call should not needed, because of a verify() in getValueType().
            id.verify();
            if( id.getFormulaTree() != null )
            {
                id.setFormulaTree( id.getFormulaTree().optimize( context ) );
                id.setOptimized();
            }
        }
        // allconst stays true only if every optimized argument is a ConstantValue, so a call with
        // no arguments is also evaluated now. allconstNull stays true if every argument is a
        // ConstantValue or a DefaultNode, so a mix containing a DefaultNode becomes a DefaultNode
        // of the return type.
        boolean allconst = true;
        boolean allconstNull = true;
        if( evaluables != null )
        {
            for( int i = 0; i < evaluables.length; i++ )
            {
                evaluables[i] = evaluables[i].optimize( context );
                // Each optimized argument registers its references again because it may be a new
                // node.
                evaluables[i].setReferencing( context );
                if( !(evaluables[i] instanceof ConstantValue) )
                {
                    allconst = false;
                    if( !(evaluables[i] instanceof DefaultNode) )
                    {
                        allconstNull = false;
                    }
                }
            }
        }
        if( allconst )
        {
            return new ConstantValue( eval( context ), id.getValueType(), getPosition() );
        }
        else if( allconstNull )
        {
            return new DefaultNode( id.getValueType() );
        }
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // Builds text such as "f( a, b )", or "f()" when there are no arguments.
        StringBuilder sb = new StringBuilder( id.getName() );
        sb.append( '(' );
        if( evaluables != null && evaluables.length > 0 )
        {
            for( int i = 0; i < evaluables.length; i++ )
            {
                if( i > 0 )
                {
                    sb.append( ',' );
                }
                sb.append( ' ' );
                sb.append( evaluables[i] );
            }
            sb.append( ' ' );
        }
        sb.append( ')' );
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toSql( FormulaContext context, SqlSyntax syntax, boolean doCast, boolean topElement ) throws ReportException
    {
        // SQL is produced only when the definition is not yet optimized and the call folds to a
        // constant or default node; every other case raises SQLConversionFailed.
        if( id.getFormulaTree() == null )
        {
            id.verify(); //verify the function to have constant values, needed for later methods.
        }
        if( !id.isOptimized() )
        {
            Evaluable opt = optimize( context );
            if( opt instanceof ConstantValue || opt instanceof DefaultNode )
            {
                return opt.toSql( context, syntax, doCast, topElement );
            }
        }
        throw FormulaException.create( ErrorCode.SQLConversionFailed, getPosition(), Msg.getMsg( "UserFunctionNotConvertable" ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReferencing( FormulaContext context ) throws ReportException
    {
        if( evaluables != null )
        {
            for( Evaluable eval : evaluables )
            {
                eval.setReferencing( context );
            }
        }
        // After the arguments, the context's reference holder, if any, is registered with the
        // called definition.
        ReferenceHolder holder = context.getReferenceHolder();
        if( holder != null )
        {
            id.addReferenceHolder( holder );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ChildNode[] getChildren()
    {
        // Returns null instead of an empty array when no argument nodes are collected.
        List<Object> list = new ArrayList<Object>();
        addChildren( evaluables, list );
        if( list.size() > 0 )
        {
            return list.toArray( new ChildNode[list.size()] );
        }
        return null;
    }

    /**
     * Return the used function of the call.
     * 
     * @return the used function
     */
    public UserFunctionDefinition getFunction()
    {
        return id;
    }
}
