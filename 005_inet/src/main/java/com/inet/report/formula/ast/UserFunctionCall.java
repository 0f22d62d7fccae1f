/*
 * Evaluates a call to a user-defined formula function by binding the call's arguments, or
 * parameter defaults, to the function's local variables and then evaluating the function's formula
 * tree inside the caller's evaluation context. getValueType checks the arguments against the
 * declared parameters and caches their types in argTypes, which eval reads. eval shadows caller
 * variables that share a name with function locals and writes their values back after the body
 * returns normally. optimize4 folds calls whose arguments are all constants into a ConstantNode,
 * and toSql can only emit SQL for such folded calls.
 */
package com.inet.report.formula.ast;

import com.inet.permissions.AccessDeniedException;
import com.inet.report.BaseUtils;
import com.inet.report.FormulaAbortException;
import com.inet.report.ReferencingObject;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.EvaluationContext;
import com.inet.report.formula.Expression;
import com.inet.report.formula.FormulaBase;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.LocalVariables;
import com.inet.report.formula.SourceLocation;
import com.inet.report.formula.userfunctions.DefaultUserFunction;
import com.inet.report.formula.userfunctions.UserFunction;
import com.inet.report.i18n.MessageBundle;
import com.inet.report.i18n.ReportErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * calls user defined formula functions
 *
 */
public class UserFunctionCall extends FormulaNode {

    private final Expression[] args;

    private final DefaultUserFunction function;

    /**
     * Filled lazily, by getValueType or by eval, with one value type per argument; eval indexes it
     * in step with args.
     */
    private int[] argTypes;

    public UserFunctionCall( DefaultUserFunction function, Expression[] args, SourceLocation position ) {
        super( position );
        this.function = function;
        // A null argument array becomes an empty one, so a call without arguments takes every
        // parameter value from its default.
        this.args = args != null ? args : new Expression[0];
    }

    @Override
    public Object eval( EvaluationContext formula ) throws ReportException {
        if( args != null && argTypes == null ) {
            // With null behavior 1 the arguments are type-checked and their real types cached;
            // otherwise every entry stays 0, and that 0 is the type passed to evaluateSafely for
            // each argument.
            if( formula.getNullBehavior() == 1 ) {
                getValueType( formula );
            } else {
                argTypes = new int[args.length];
            }
        }
        if( function.getFormulaTree() == null ) {
            function.verify();
        }
        // If verification still yields no tree, the call evaluates to null instead of failing.
        if( function.getFormulaTree() == null ) {
            function.verify();
            if( function.getFormulaTree() == null ) {
                return null;
            }
        }
        LocalVariables locals = formula.getLocalVariables();
        LocalVariables save = function.getLocalVariables();
        Map<VariableNode, Object> values = null;
        // For each function local, a caller variable with the same name has its current value
        // saved so it can be restored later. A missing name gets a fresh scope-0 variable of the
        // same type and array flag, prepared to its default, and that variable stays in the
        // caller's locals afterwards.
        for( VariableNode newVar : save.values() ) {
            VariableNode old = locals.get( newVar.getName() );
            if( old != null ) {
                if( values == null ) {
                    values = new HashMap<>();
                }
                values.put( old, old.getValue( formula ) );
            } else {
                VariableNode var = new VariableNode( newVar.getValueType( formula ), newVar.getName(),
                        newVar.isArray(), 0 );
                locals.add( var );
                var.prepare( formula );
            }
        }
        List params = function.getParameters();
        if( params != null ) {
            for( int i = 0; i < params.size(); i++ ) {
                Object value;
                // Parameters beyond the given arguments take their default expression, evaluated
                // with the parameter's own declared type.
                if( i >= args.length ) {
                    /*
                     * no argument given: evaluate the default value of the parameter
                     */
                    value = FormulaFunctions.evaluateSafely( ( (DefaultUserFunction.DefaultParameter)params.get( i ) ).getDefaultValue(), getPosition(),
                            ( (DefaultUserFunction.DefaultParameter)params.get( i ) ).getValueType(), formula );
                } else {
                    /*
                     * evaluate function parameter
                     */
                    value = FormulaFunctions.evaluateSafely( args[i], getPosition(), argTypes[i], formula );
                }
                /*
                 * set variable value
                 */
                String name = ( (DefaultUserFunction.DefaultParameter)params.get( i ) ).getName();
                VariableNode var = locals.get( name );
                if( var != null ) {
                    var.setValue( value, formula );
                } else if( BaseUtils.isWarning() ) {
                    BaseUtils.warning( "Inconsistent function call to '" + function.getName() + "': paramter '" + name
                            + "' not found in declared variables." );
                }
                // The value also goes into the function's own variable of that name, keeping both
                // variable sets in step.
                VariableNode var2 = save.get( name );
                if( var2 != null ) {
                    var2.setValue( value, formula );
                }
            }
        }
        /*
         * syntax 1002: the name of the function is also used as a variable
         */
        if( function.getSyntax() == 1002 ) {
            VariableNode asVar = locals.get( function.getName() );
            if( asVar == null ) {
                asVar = new VariableNode( function.getFlags(), function.getName(), false, 0 );
                locals.add( asVar );
            } else {
                // Re-typing makes setValueType prepare the variable again when the type differs,
                // resetting its value to that type's default.
                asVar.setValueType( function.getFlags(), formula );
            }
        }
        // The finally block restores the loop, the current expression and the user-function flag
        // even when the body throws, so the caller's context is left as it was.
        formula.setUserFunctionCall( true, getPosition() );
        LoopStatement oldLoop = formula.getLoop();
        Expression oldExp = formula.getCurrentExpression();
        Object result;
        try {
            result = FormulaFunctions.evaluateSafely( function.getFormulaTree(), getPosition(), function.getValueType(),
                    formula );
        } catch( FormulaException e ) {
            // Errors from the body are reported at the call site, carrying context from the
            // function.
            e.setPosition( getPosition() );
            e.setContextFrom( function );
            throw e;
        } catch( AccessDeniedException e ) {
            // These pass through unchanged rather than being wrapped by the ReportException branch
            // below.
            throw e;
        } catch( FormulaAbortException e ) {
            throw e;
        } catch( ReportException e ) {
            FormulaException ex = new FormulaException( e, getPosition() );
            ex.setContextFrom( function );
            throw ex;
        } finally {
            formula.setLoop( oldLoop );
            formula.setCurrentExpression( oldExp );
            formula.setUserFunctionCall( false, getPosition() );
        }
        // Restores the shadowed caller variables. This step is reached only after a normal return.
        if( values != null ) {
            for( Map.Entry<VariableNode, Object> entry : values.entrySet() ) {
                entry.getKey().setValue( entry.getValue(), formula );
            }
        }
        return result;
    }

    @Override
    public int getValueType( EvaluationContext formula ) throws ReportException {
        if( function.getFormulaTree() == null ) {
            try {
                // A verification error is reported at the position of this call instead of inside
                // the function.
                function.verify();
            } catch( FormulaException e ) {
                e.setPosition( getPosition() );
                throw e;
            }
        }
        if( args != null ) {
            argTypes = new int[args.length];
            for( int i = 0; i < args.length; i++ ) {
                argTypes[i] = args[i].getValueType( formula );
            }
            int index = 0;
            // Argument types must equal the parameter types exactly. For parameters (Number a,
            // Number b with default) and one Number argument: index 0 matches, index becomes 1, b
            // has a default, so the loop breaks. With a missing argument for a parameter that has
            // no default, InsufficientParameters names that parameter's 1-based position. Checking
            // stops at the first missing argument whose parameter has a default.
            for( UserFunction.ParameterInfo param : function.getParameters() ) {
                if( index < args.length ) {
                    if( argTypes[index] == param.getValueType() ) {
                        index++;
                        continue;
                    }
                    // The reported argument number is 1-based.
                    throw FormulaFunctions.createArgumentTypeError( index + 1, new int[] { param.getValueType() },
                            argTypes[index], ( (ChildNode)args[index] ).getPosition(), this, FormulaBase.MessageTemplate.function );
                }
                if( !param.hasDefaultValue() ) {
                    throw FormulaException.create( ReportErrorCode.InsufficientParameters, getPosition(),
                                                   function.getName(), Integer.toString( index + 1 ) );
                }
                break;
            }
            final int max = function.getParameters().size();
            // Surplus arguments are rejected. With three arguments for the two parameters above,
            // both match, then 3 > 2 raises InvalidParaCount.
            if( args.length > max ) {
                throw FormulaException.create( ReportErrorCode.InvalidParaCount, getPosition(), Integer
                        .toString( args.length ), function.getName() );
            }
        }
        return function.getValueType();
    }

    @Override
    public void checkContext( EvaluationContext formula, int formulaType ) throws ReportException {
        if( args != null ) {
            for( Expression arg : args ) {
                arg.checkContext( formula, formulaType );
            }
        }
    }

    @Override
    public int getEvaluateTime( EvaluationContext formula ) throws ReportException {
        // Only the arguments count, and the function body does not; a call without arguments
        // yields 0.
        int time = 0;
        if( args != null && args.length > 0 ) {
            for( Expression arg : args ) {
                if( arg != null ) {
                    time = Math.max( time, arg.getEvaluateTime( formula ) );
                }
            }
        }
        return time;
    }

    @Override
    FormulaNode copy() {
        // The new array shares the argument nodes, but the copy gets its own argTypes cache.
        Expression[] cpArgs = args != null ? Arrays.copyOf( args, args.length ) : null;
        final UserFunctionCall copy = new UserFunctionCall( function, cpArgs, getPosition() );
        copy.argTypes = argTypes != null ? Arrays.copyOf( argTypes, argTypes.length ) : null;
        return copy;
    }

    @Override
    Expression optimize4( EvaluationContext formula ) throws ReportException {
        // The function object is shared by every call to it, so its tree is optimized once here
        // and marked, and later calls skip this step.
        if( function.getFormulaTree() == null ) {
            function.verify();
            if( function.getFormulaTree() != null ) {
                function.setFormulaTree( function.getFormulaTree().optimize( formula ) );
                function.setOptimized();
            }
        }
        boolean allConst = true;
        boolean allNull = true;
        if( args != null ) {
            for( int i = 0; i < args.length; i++ ) {
                // Arguments are replaced in place by their optimized form.
                args[i] = args[i].optimize( formula );
                args[i].setReferencing( formula );
                // allConst holds only if every argument is a ConstantNode, which is also true for
                // no arguments. allNull is cleared only by an argument that is neither constant
                // nor a typed null, so f(1, typed null) yields a TypedNullNode.
                if( !( args[i] instanceof ConstantNode ) ) {
                    allConst = false;
                    if( !( args[i] instanceof TypedNullNode ) ) {
                        allNull = false;
                    }
                }
            }
        }
        if( allConst ) {
            // Folding runs the function now, during optimization.
            return new ConstantNode( eval( formula ), function.getValueType(), getPosition() );
        }
        if( allNull ) {
            return new TypedNullNode( function.getValueType() );
        }
        return this;
    }

    @Override
    public String toString() {
        // Renders f(1, 2) as "f( 1, 2 )" and a call without arguments as "f()".
        StringBuilder buffer = new StringBuilder( function.getName() );
        buffer.append( '(' );
        if( args != null && args.length > 0 ) {
            for( int i = 0; i < args.length; i++ ) {
                if( i > 0 ) {
                    buffer.append( ',' );
                }
                buffer.append( ' ' ).append( args[i] );
            }
            buffer.append( ' ' );
        }
        buffer.append( ')' );
        return buffer.toString();
    }

    @Override
    public String toSql( EvaluationContext formula, SqlSyntax syntax, boolean isPlaceholder, boolean isTopLevel )
            throws ReportException {
        if( function.getFormulaTree() == null ) {
            function.verify();
        }
        // SQL is only possible when optimizing the call folds it to a constant or a typed null.
        // Once the function is marked optimized, this branch is skipped and the conversion error
        // is always thrown.
        if( !function.isOptimized() ) {
            Expression opt = optimize( formula );
            if( opt instanceof ConstantNode || opt instanceof TypedNullNode ) {
                return opt.toSql( formula, syntax, isPlaceholder, isTopLevel );
            }
        }
        throw FormulaException.create( ReportErrorCode.SQLConversionFailed, getPosition(), MessageBundle.getMessage( "UserFunctionNotConvertable" ) );
    }

    @Override
    public void setReferencing( EvaluationContext formula ) throws ReportException {
        if( args != null ) {
            for( Expression exp : args ) {
                exp.setReferencing( formula );
            }
        }
        // Registers the current reference holder with the function, so the function records which
        // objects use it.
        ReferencingObject obj = formula.getReferenceHolder();
        if( obj != null ) {
            function.addReferenceHolder( obj );
        }
    }

    @Override
    public ChildNode[] getChildNodes() {
        List<Object> list = new ArrayList<>();
        // Only the arguments are children; the function body is not part of this node's tree.
        collectChildNodes( args, list );
        if( list.size() > 0 ) {
            return list.toArray( new ChildNode[list.size()] );
        }
        return null;
    }

    /**
     * @return the function
     */
    public DefaultUserFunction getFunction() {
        return function;
    }

}
