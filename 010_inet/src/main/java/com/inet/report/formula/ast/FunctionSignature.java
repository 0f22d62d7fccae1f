package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Defines the parameter list of a function.
 *
 */
public class FunctionSignature extends FormulaNode
{
    
    /**
     * Defines a parameter name and an optional default value.
     */
    public static class ParameterEntry implements Serializable
    {
        private NamedVariable variable;
        private Evaluable defaultValue;
        
        /**
         * Private: entries are created only through addParameter, which enforces the
         * default/optional pairing.
         */
        private ParameterEntry(NamedVariable variable, Evaluable defaultValue) {
            this.variable = variable;
            this.defaultValue = defaultValue;
        }
        
        /**
         * Get the parameter variable for the function.
         */
        public NamedVariable getVariable() 
        {
            return variable;
        }
        
        /**
         * Get the default value.
         */
        public Evaluable getDefaultValue() 
        {
            return defaultValue;
        }
    }

    private List<ParameterEntry> parameters = new ArrayList<FunctionSignature.ParameterEntry>();
    /**
     * Default return type until setReturnType is called.
     */
    private int returnType = 16384;
    
    /**
     * Create a new signature with all parameters.
     * 
     * @param pos the position for error messages
     */
    public FunctionSignature( FormulaPosition pos )
    {
        super( pos );
    }

    /**
     * Add a parameter to the defined parameter list.
     * 
     * @param parameter the parameter entry. The name have to be unique for the whole list.
     * @param isOptional if the parameter can be omitted or not.
     * @throws FormulaException if the parameter can not be added
     */
    public void addParameter( final Evaluable parameter, boolean isOptional ) throws FormulaException
    {
        Evaluable defaultValue = null;
        NamedVariable var = null;
        
        // A bare variable declares a required parameter; declaring it optional fails because an
        // optional parameter needs a default.
        if ( parameter instanceof NamedVariable ) 
        {
            // user define the parameter without default value
            var = (NamedVariable)parameter;
            if ( isOptional )
            {
                throw FormulaException.create( ErrorCode.DefaultRequired, var.getPosition(), var.getName() );
            }
        }
        else if ( parameter instanceof AssignNode ) 
        {
            // user define the parameter with default value
            AssignNode assigment = (AssignNode)parameter;
            var = assigment.getTarget();
            if ( !isOptional )
            {
                throw FormulaException.create( ErrorCode.DefaultRequiresOptional, assigment.getPosition(), var.getName() );
            }
            defaultValue = assigment.getValue();
        }
        else
        {
            // Any other node is not a valid parameter declaration.
            throw FormulaException.create( ErrorCode.VariableRequired, ((ChildNode)parameter).getPosition() );
        }
        
        // uniqueness of parameter are checked over the all parameters
        for( ParameterEntry pe : parameters )
        {
            if ( pe.getVariable().getName().equals( var.getName() ) ) 
            {
                throw FormulaException.create( ErrorCode.DuplicateParameter, ((ChildNode)parameter).getPosition(), var.getName() );
            }
        }
        
        ParameterEntry p = new ParameterEntry( var, defaultValue );
        parameters.add( p );
    }
    
    /**
     * Return the defined parameters in a list of entries.
     * 
     * @return the defined parameters as a list of entries.
     */
    public List<ParameterEntry> getParameters() 
    {
        return parameters;
    }

    
    @Override
    public Object eval( FormulaContext context ) throws ReportException
    {
        // A signature is declaration only and yields no runtime value.
        return ConstantValue.NO_VALUE;
    }

    @Override
    public int getValueType( FormulaContext context ) throws ReportException
    {
        return 0;
    }

    @Override
    public void checkContext( FormulaContext context, int type ) throws ReportException
    {
        // no need to check
    }

    @Override
    public int getEvaluateTime( FormulaContext context ) throws ReportException
    {
        return 0;
    }

    @Override
    Evaluable optimize3( FormulaContext context ) throws ReportException
    {
        return this;
    }

    @Override
    FormulaNode copy()
    {
        // The same instance is returned, so copies share one mutable parameter list.
        return this;
    }
    
    @Override
    public String toSql( FormulaContext context, SqlSyntax syntax, boolean endOfPredicate, boolean singleValueExpected ) throws ReportException
    {
        return ""; //The signature is never converted to SQL
    }

    @Override
    public void setReferencing( FormulaContext context ) throws ReportException
    {
        // no need to add references here
    }

    @Override
    public ChildNode[] getChildren()
    {
        List<Object> list = new ArrayList<Object>();
        // Entries are ParameterEntry objects, not nodes, so their variable and default value
        // nodes are passed to addChildren.
        for( ParameterEntry pe : parameters )
        {
            addChildren( new Object[] { pe.getVariable(), pe.getDefaultValue() }, list );
        }
        if( list.size() > 0 )
        {
            return list.toArray( new ChildNode[list.size()] );
        }
        return null;
    }

    /**
     * Set the value type of the return value.
     * 
     * @param type The value type of the return value.
     */
    public void setReturnType(final int type)
    {
        this.returnType = type;
    }
    
    /**
     * Get the value type of the return value.
     * 
     * @return The value type of the return value.
     * @see #setReturnType(int)
     */
    public int getReturnType()
    {
        return returnType;
    }

}
