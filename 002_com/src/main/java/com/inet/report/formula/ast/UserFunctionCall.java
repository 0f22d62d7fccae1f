package com.inet.report.formula.ast;

import com.inet.report.BaseUtils;
import com.inet.report.ReferenceHolder;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.CallContext;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaEnvironment;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.VariableScope;
import com.inet.report.formula.userfunctions.UserFunction;
import com.inet.report.formula.userfunctions.UserFunctionDefinition;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls a user defined function. <br>
 */
public class UserFunctionCall extends Expression {

    /**
     * The Actual arguments of this {@link UserFunctionCall}
     */
    private final Evaluable[] arguments;

    private final UserFunctionDefinition function;

    /**
     * The detected types of {@link #arguments}. This is calculated in {@link #getValueType(EvalContext)}
     */
    private int[] argumentTypes;

    /**
     * Creates a new {@link UserFunctionCall}
     * 
     * @param function the {@link UserFunctionDefinition} to call
     * @param arguments the Actual arguments of this {@link UserFunctionCall}
     * @param env the {@link FormulaEnvironment} in which this node is part of
     */
    public UserFunctionCall( UserFunctionDefinition function, Evaluable[] arguments, FormulaEnvironment env ) {
        super( env );
        this.function = function;
        this.arguments = arguments != null ? arguments : new Evaluable[0];
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.Evaluable#eval(com.inet.report.formula.EvalContext) */
    @Override
    public Object eval( EvalContext rec ) throws ReportException {
        // On the first call argumentTypes is still null; with null behavior 1 the argument types
        // are detected and checked, otherwise a zero-filled array is used so that the lookup at
        // argumentTypes[i] below does not fail.
        if( arguments != null && argumentTypes == null ) { // first run
            if( rec.getNullBehavior() == 1 ) {
                getValueType( rec ); // detect and check parameters otherwise the default values are not used for the first run.
            } else {
                argumentTypes = new int[arguments.length]; // don't use the uninitialized value for the null test
            }
        }
        if( function.getFormulaTree() == null ) {
            function.verify();
        }
        // verify is retried once more here; if the function still has no formula tree, the call
        // yields null instead of throwing.
        if( function.getFormulaTree() == null ) {
            function.verify(); // test again if the function is not broken yet but verified;
            if( function.getFormulaTree() == null ) {
                return null;
            }
        }
        VariableScope pva = rec.getLocalVariables();
        VariableScope lvars = function.getLocalVariables();
        Map<FormulaVariable, Object> blocked = null;
        // for recursive functions save current values and block the local variables
        for( FormulaVariable var : lvars.values() ) {
            FormulaVariable variable = pva.lookup( var.getName() );
            if( variable != null ) { // block it
                if( blocked == null ) {
                    blocked = new HashMap<FormulaVariable, Object>();
                }
                blocked.put( variable, variable.getValue( rec ) );
            } else { // add it local variable, not set default value yet
                // A variable not yet present is created with scope 0 and reset to its type's
                // default; the parameter assignment below then overwrites it.
                variable = new FormulaVariable( var.getValueType( rec ), var.getName(), var.isArray(), 0 );
                pva.add( variable );
                variable.reset( rec );
            }
        }

        // Assign the arguments values to the parameteres in the function
        List<?> params = function.getParameterDescriptions();
        if( params != null ) {
            for( int i = 0; i < params.size(); i++ ) { // get parameter values
                Object o;
                // Missing trailing arguments take the parameter's declared default value,
                // evaluated with the parameter's own type rather than a detected argument type.
                if( i >= arguments.length ) {
                    o = AstErrors
                            .evaluateArgument( ((UserFunctionDefinition.Parameter)params.get( i )).getDefaultValue(), getPosition(), ((UserFunctionDefinition.Parameter)params.get( i )).getValueType(), rec );
                } else {
                    o = AstErrors.evaluateArgument( arguments[i], getPosition(), argumentTypes[i], rec );
                }
                String name = ((UserFunctionDefinition.Parameter)params.get( i )).getName(); // get local variable name of the parameter
                FormulaVariable var = pva.lookup( name );
                // A parameter without a matching declared local variable is skipped and only
                // logged as a warning, so the call still evaluates.
                if( var != null ) {
                    var.setValue( o, rec );
                } else {
                    if( BaseUtils.isWarning() ) {
                        BaseUtils.warning( "Inconsistent function call to '" + function.getName() + "': paramter '" + name + "' not found in declared variables." );
                    }
                }
            }
        }
        // In syntax 1002 the function name also acts as a variable that receives the result, so it
        // must exist in the scope with the function's result type before the body runs.
        if( function.getSyntax() == 1002 ) { // allow function name like variable and set the reult type
            FormulaVariable var = pva.lookup( function.getName() );
            if( var == null ) {
                pva.add( new FormulaVariable( function.getResultType(), function.getName(), false, 0 ) );// add result generator
            } else {
                var.setValueType( function.getResultType(), rec );
            }
        }
        // The in-function flag is cleared only on normal return; when an exception is thrown it
        // stays set, and blocked values are not restored.
        rec.setInFunction( true, getPosition() );
        Object result;
        try {
            result = AstErrors.evaluateArgument( function.getFormulaTree(), getPosition(), function.getValueType(), rec );
        } catch( FormulaException e ) {
            // Errors from the body are reported at the call site's position, and the function is
            // attached so the message names the sub formula the error came from.
            e.setPosition( getPosition() );
            e.setFormulaField( function ); // set the sub formula field node to report from where the error is thrown
            throw e;
        } catch( ReportException e ) {
            FormulaException fe = new FormulaException( e, getPosition() );
            fe.setFormulaField( function ); // set the sub formula field node to report from where the error is thrown
            throw fe;
        }
        rec.setInFunction( false, getPosition() );

        // recovering original values for recursive functions
        if( blocked != null ) {
            for( Map.Entry<FormulaVariable, Object> value : blocked.entrySet() ) {
                value.getKey().setValue( value.getValue(), rec );
            }
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.ast.FormulaElement#getValueType(com.inet.report.formula.EvalContext) */
    @Override
    public int getValueType( EvalContext rec ) throws ReportException {
        if( function.getFormulaTree() == null ) {
            try {
                function.verify();
            } catch( ReportException e ) {
                if( e instanceof FormulaException ) {
                    ((FormulaException)e).setPosition( getPosition() );
                }
                throw e;
            }
        }
        // Arguments are matched to parameters by position and their types must be exactly equal,
        // with no conversion. For example, with parameters (a, optional b) and one argument, b is
        // accepted; with no arguments, a raises InsufficientParameters with index 1.
        if( arguments != null ) {
            argumentTypes = new int[arguments.length];
            for( int i = 0; i < arguments.length; i++ ) {
                argumentTypes[i] = arguments[i].getValueType( rec );
            }
            int k = 0;
            for( UserFunction.ParameterDescription d : function.getParameterDescriptions() ) {
                if( k < arguments.length ) {
                    if( argumentTypes[k] != d.getValueType() ) { // if the types are not compatible
                        throw AstErrors.argumentTypeMismatch( k + 1, new int[]{ d.getValueType() }, argumentTypes[k], ((FormulaElement)arguments[k]).getPosition(), this,
                                                              CallContext.ContextKind.function );
                    }
                    k++;
                } else {
                    if( !d.isOptional() ) {
                        throw FormulaException.create( ErrorCode.InsufficientParameters, getPosition(), function.getName(), Integer.toString( k + 1 ) );
                    }
                    break;
                }
            }
            // More arguments than declared parameters is an error even when every type check above
            // passed.
            int numberOfParaPossible = function.getParameterDescriptions().size();
            if( arguments.length > numberOfParaPossible ) {
                throw FormulaException.create( ErrorCode.InvalidParaCount, getPosition(), Integer.toString( arguments.length ), function.getName() );
            }
        }
        return function.getValueType();
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.ast.FormulaElement#checkContext(com.inet.report.formula.EvalContext, int) */
    @Override
    public void checkContext( EvalContext rec, int contextFlags ) throws ReportException {
        if( arguments != null ) {
            for( Evaluable element : arguments ) {
                element.checkContext( rec, contextFlags );
            }
        }
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.ast.FormulaElement#getEvaluateTime(com.inet.report.formula.EvalContext) */
    @Override
    public int getEvaluateTime( EvalContext rec ) throws ReportException {
        // The call is only as late as its latest argument; the function body is not considered,
        // and with no arguments the result is 0.
        int eval = 0;
        if( arguments != null && arguments.length > 0 ) {
            for( Evaluable arg : arguments ) {
                if( arg != null ) {
                    eval = Math.max( eval, arg.getEvaluateTime( rec ) );
                }
            }
        }
        return eval;
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.ast.Expression#copy() */
    @Override
    Expression copy() {
        // Only the array is copied; the argument nodes and the function definition are shared with
        // the copy.
        Evaluable[] assignments = arguments != null ? Arrays.copyOf( arguments, arguments.length ) : null;
        UserFunctionCall ufunc = new UserFunctionCall( function, assignments, getPosition() );
        ufunc.argumentTypes = argumentTypes != null ? Arrays.copyOf( argumentTypes, argumentTypes.length ) : null;
        return ufunc;
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.ast.Expression#optimizeNode(com.inet.report.formula.EvalContext) */
    @SuppressWarnings( "boxing" )
    @Override
    Evaluable simplify( EvalContext rec ) throws ReportException {
        // The function body is optimized only once, on the first verify that produces a tree;
        // setOptimized records this for later callers such as toSql.
        if( function.getFormulaTree() == null ) {
            function.verify();
            if( function.getFormulaTree() != null ) {
                function.setFormulaTree( function.getFormulaTree().optimize( rec ) );
                function.setOptimized(); // internal usage of function must know it is optimized
            }
        }
        boolean canOptimize = true;
        boolean isAllDefault = true;
        if( arguments != null ) {
            for( int i = 0; i < arguments.length; i++ ) {
                // Arguments are optimized in place, so this node's array is changed even when the
                // call itself cannot be folded.
                arguments[i] = arguments[i].optimize( rec );
                arguments[i].setReferencing( rec );
                if( arguments[i] instanceof LiteralNode == false ) {
                    canOptimize = false;
                    if( arguments[i] instanceof DefaultValueNode == false ) {
                        isAllDefault = false;
                    }
                }
            }
        }
        // With all literal arguments, or none at all, the call is evaluated now and replaced by a
        // literal of its result.
        if( canOptimize ) { // all arguments are literals, so the call can be evaluated now
            return new LiteralNode( eval( rec ), function.getValueType(), getPosition() );
        }
        // When every argument is a default value node but none is a literal, the result becomes a
        // default value of the function's type.
        if( isAllDefault ) {
            return new DefaultValueNode( function.getValueType() );
        }
        return this;
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.ast.FormulaElement#toSql(com.inet.report.formula.EvalContext,
     * com.inet.report.database.sql.SqlSyntax, boolean, boolean) */
    @Override
    public String toSql( EvalContext context, SqlSyntax syntax, boolean logical, boolean negation ) throws ReportException {
        if( function.getFormulaTree() == null ) {
            function.verify();
        }
        // Only a call that folds to a literal or default value can become SQL; any other case,
        // including an already optimized function, fails with SQLConversionFailed.
        if( !function.isOptimized() ) { // try to optimize if possible
            Evaluable opt = optimize( context );
            if( opt instanceof LiteralNode || opt instanceof DefaultValueNode ) {
                return opt.toSql( context, syntax, logical, negation );
            }
        }
        throw FormulaException.create( ErrorCode.SQLConversionFailed, getPosition(), Msg.getMsg( "UserFunctionNotConvertable" ) );
    }

    @Override
    public void setReferencing( EvalContext rec ) throws ReportException {
        if( arguments != null ) {
            for( Evaluable element : arguments ) {
                element.setReferencing( rec );
            }
        }
        // The function definition records the reference holder, so whatever holds this call also
        // tracks the function it uses.
        ReferenceHolder holder = rec.getReferenceHolder();
        if( holder != null ) {
            function.addReferenceHolder( holder );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaElement[] getChildren() {
        List<FormulaElement> children = new ArrayList<FormulaElement>();
        collectChildren( arguments, children );
        if( children.size() > 0 ) {
            return children.toArray( new FormulaElement[children.size()] );
        }
        return null;
    }
}
