/*
 * Collects the declared parameters of a user function as a formula node and checks each one as it
 * is added. A parameter arrives either as a bare variable, which must be required, or as an
 * assignment, which must be optional and whose expression becomes the default value. As a node it
 * evaluates to the default constant, reports value type and evaluate time 0, yields empty SQL and
 * returns itself from optimize.
 */
package com.inet.report.formula;

import com.inet.report.Database;
import com.inet.report.ReportException;
import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The parameter declarations of a user function
 *
 */
public class FunctionCall extends FormulaNode
{

    /**
     * Kept in declaration order; names are unique, since addParameter rejects a repeated one.
     */
    private List<ParameterDefinition> parameters = new ArrayList<ParameterDefinition>();

    /**
     * Only stored and returned by the accessors below; starts at 16384.
     */
    private int maxSize = 16384;

    /**
     * Creates a new empty parameter list
     */
    public FunctionCall( final SourceSpan position )
    {
        super( position );
    }

    /**
     * Pairs a parameter variable with its default expression, which is null for a required
     * parameter; built only through addParameter.
     */
    public static class ParameterDefinition implements Serializable
    {
        private Variable variable;
        private Formula defaultValue;

        private ParameterDefinition( final Variable variable,
                final Formula defaultValue )
        {
            this.variable = variable;
            this.defaultValue = defaultValue;
        }

        public Variable getVariable()
        {
            return variable;
        }

        public Formula getDefaultValue()
        {
            return defaultValue;
        }
    }

    /**
     * @param parameter variable or assignment
     * @param optional if the parameter is optional
     * @throws FormulaException if some restrictions are violated
     */
    public void addParameter( final Formula parameter, final boolean optional ) throws FormulaException
    {
        Variable variable;
        Formula defaultExpr = null;
        if( parameter instanceof Variable )
        {
            variable = (Variable)parameter;
            // A bare variable has no default, so it cannot be declared optional.
            if( optional )
            {
                throw FormulaException.create( ErrorCode.DefaultRequired, variable.getPosition(), variable.getName() );
            }
        }
        else if( parameter instanceof Assignment )
        {
            Assignment assignment = (Assignment)parameter;
            variable = assignment.getVariable();
            // An assignment supplies a default, which is only allowed for an optional parameter.
            if( !optional )
            {
                throw FormulaException.create( ErrorCode.DefaultRequiresOptional, assignment.getPosition(),
                        variable.getName() );
            }
            defaultExpr = assignment.getExpression();
        }
        else
        {
            // Any other node is rejected; its position is read by casting it to FormulaReference.
            throw FormulaException.create( ErrorCode.VariableRequired, ( (FormulaReference)parameter ).getPosition() );
        }
        // Linear scan over earlier parameters: adding x after (x, y) fails with
        // DuplicateParameter, and nothing is added.
        for( ParameterDefinition parameterDefinition : parameters )
        {
            if( parameterDefinition.getVariable().getName().equals( variable.getName() ) )
            {
                throw FormulaException.create( ErrorCode.DuplicateParameter,
                        ( (FormulaReference)parameter ).getPosition(), variable.getName() );
            }
        }
        ParameterDefinition definition = new ParameterDefinition( variable, defaultExpr );
        parameters.add( definition );
    }

    /**
     * @return list of parameter definitions
     */
    public List<ParameterDefinition> getParameters()
    {
        return parameters;
    }

    @Override
    public Object eval( final EvalContext context ) throws ReportException
    {
        return ConstantFormula.defaultInstance;
    }

    @Override
    public int getValueType( final EvalContext context ) throws ReportException
    {
        return 0;
    }

    @Override
    public void checkContext( final EvalContext context, int evaluateTime ) throws ReportException
    {
    }

    @Override
    public int getEvaluateTime( final EvalContext context ) throws ReportException
    {
        return 0;
    }

    @Override
    public Formula optimize( final EvalContext context ) throws ReportException
    {
        return this;
    }

    @Override
    public String toSql( final EvalContext context, final Database database, final boolean liveData,
                         final boolean forCube ) throws ReportException
    {
        return "";
    }

    @Override
    public void setReferencing( final EvalContext context ) throws ReportException
    {
    }

    @Override
    public FormulaReference[] getReferences()
    {
        List<FormulaReference> ret = new ArrayList<FormulaReference>();
        // The ParameterDefinition objects themselves are handed to collectNodes; an empty result
        // is returned as null rather than an empty array.
        collectNodes( parameters.toArray(), ret );
        if( ret.size() > 0 )
        {
            return ret.toArray( new FormulaReference[ret.size()] );
        }
        else
        {
            return null;
        }
    }

    /**
     * @param maxSize The maxSize to set.
     */
    public void setMaxSize( int maxSize )
    {
        this.maxSize = maxSize;
    }

    /**
     * @return Returns the maxSize.
     */
    public int getMaxSize()
    {
        return maxSize;
    }
}
