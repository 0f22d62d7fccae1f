package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;
import com.inet.report.i18n.ReportErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This nodes contains the parameter definition of a formula.
 */
public class ParameterDeclarations extends Expression
{
    private List<Parameter> parameters = new ArrayList<Parameter>();
    /**
     * Defaults to 16384 unless changed through setMaxLength.
     */
    private int maxLength = 16384;

    /**
     * Creates an empty {@link ParameterDeclarations} node. 
     * 
     * @param position the position
     */
    public ParameterDeclarations( SourcePosition position )
    {
        super( position );
    }

    /**
     * Add a new parameter, in most cases this is just a {@link NamedVariable},
     * but default parameters will set a different node for it 
     * 
     * @param param the parameter node to add
     * @param optional true if this parameter is optional
     * @throws FormulaException if a parameter with same name was already added 
     */
    public void addParameter( Evaluable param, boolean optional )
            throws FormulaException
    {
        Evaluable assignedValue = null;
        NamedVariable parameter;
        // A plain variable is a required parameter and must not be marked optional; an assignment
        // gives a default and must be optional.
        if( param instanceof NamedVariable )
        {
            parameter = (NamedVariable)param;
            if( optional )
            {
                throw FormulaException.create(
                        ReportErrorCode.DefaultRequired, parameter.getPosition(), parameter.getName() );
            }
        }
        else if( param instanceof AssignmentNode )
        {
            AssignmentNode assign = (AssignmentNode)param;
            parameter = assign.getVariable();
            if( !optional )
            {
                throw FormulaException.create(
                        ReportErrorCode.DefaultRequiresOptional, assign.getPosition(), parameter.getName() );
            }
            assignedValue = assign.getValue();
        }
        else
        {
            throw FormulaException.create( ReportErrorCode.VariableRequired, ( (Node2)param ).getPosition() );
        }

        // check for duplicate parameter
        for( Parameter p : parameters )
        {
            if( p.getVariable().getName().equals( parameter.getName() ) )
            {
                throw FormulaException.create(
                        ReportErrorCode.DuplicateParameter, ( (Node2)param ).getPosition(), parameter.getName() );
            }
        }
        Parameter newParam = new Parameter( parameter, assignedValue );
        parameters.add( newParam );
    }

    /**
     * Get all parameter, the {@link AssignmentNode} is split into {@link Parameter#getVariable()} 
     * and {@link Parameter#getDefaultValue()}.
     * 
     * @return all named variables. 
     */
    public List<Parameter> getParameters()
    {
        return parameters;
    }

    @Override
    public Object eval( EvalContext context ) throws ReportException
    {
        // Declarations produce no value when evaluated.
        return Constant.NO_VALUE;
    }

    @Override
    public int getValueType( EvalContext context ) throws ReportException
    {
        return 0; // ignored
    }

    @Override
    public void checkContext( EvalContext context, int usageContext ) throws ReportException
    {
        // ignored
    }

    @Override
    public int getEvaluateTime( EvalContext context ) throws ReportException
    {
        return 0;
    }

    @Override
    Evaluable optimizeNode( EvalContext c ) throws ReportException
    {
        return this;
    }

    @Override
    Expression createCopy()
    {
        // The node is shared instead of copied, so copies see the same parameter list.
        return this;
    }

    @Override
    public String toSql( EvalContext context, SqlSyntax syntax, boolean useNativeFunctions, boolean outerSelect )
            throws ReportException
    {
        return "";
    }

    @Override
    public void setReferencing( EvalContext context ) throws ReportException
    {
        // do nothing here
    }

    /**
     * This class holds the parameter definition is the variable node and the default value.
     */
    public static class Parameter implements Serializable
    {
        private NamedVariable variable;
        private Evaluable defaultValue;

        private Parameter( NamedVariable variable, Evaluable defaultValue )
        {
            this.variable = variable;
            this.defaultValue = defaultValue;
        }

        /**
         * Get the variable node to access the values value.
         * 
         * @return the parameter variable
         */
        public NamedVariable getVariable()
        {
            return variable;
        }

        /**
         * Get the default value to use when the parameter was not set.
         * 
         * @return the default value or null if there is none
         */
        public Evaluable getDefaultValue()
        {
            return defaultValue;
        }
    }

    @Override
    public Node2[] getChildren()
    {
        List<Node2> children = new ArrayList<>();
        // The variable nodes and default value nodes of the parameters are passed here.
        List<Object> nodes = new ArrayList<>();
        for( Parameter p : parameters )
        {
            nodes.add( p.getVariable() );
            if( p.getDefaultValue() != null )
            {
                nodes.add( p.getDefaultValue() );
            }
        }
        addChildren( nodes.toArray(), children );
        if( children.size() > 0 )
        {
            return children.toArray( new Node2[children.size()] );
        }
        return null;
    }

    /**
     * Set the maximum length of the parameter value.
     * 
     * @param maxlen the maximum length
     */
    public void setMaxLength( int maxlen )
    {
        this.maxLength = maxlen;
    }

    /**
     * Return the maximum length of the parameter value.
     * 
     * @return the value
     */
    public int getMaxLength()
    {
        return maxLength;
    }

}
