package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.IFormulaRunner;
import com.inet.report.formula.Position;
import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Declares an function in the a report formula.
 * 
 */
public class UserFunctionDeclaration extends EvaluableBase
{

    /**
     * Describes a specific parameter. This includes a (optional) default value. 
     */
    public static class Parameter implements Serializable
    {
        private IVariable variable;
        private Evaluable defaultValue;

        /**
         * @param variable the variable of the parameter
         * @param defaultValue the default value, or null if there is none
         */
        private Parameter( IVariable variable, Evaluable defaultValue )
        {
            this.variable = variable;
            this.defaultValue = defaultValue;
        }
        
        /**
         * Obtain the parameter
         * @return the parameter
         */
        public IVariable getVariable()
        {
            return variable;
        }
        
        /**
         * Obtain the default value
         * @return the default value
         */
        public Evaluable getDefaultValue()
        {
            return defaultValue;
        }
    }

    private List<Parameter> parameters = new ArrayList<Parameter>();
    
    /**
     * Default result type, kept until a function header sets another.
     */
    private int expectedValueType = 16384;
    
    /**
     * @param pos the parsed source position of the declaration
     */
    public UserFunctionDeclaration( Position pos )
    {
        super( pos );
    }

    /**
     * Add a parameter
     * @param parameter the parameter
     * @param optional true, if the parameter is optional
     * @throws FormulaException if the parameter is invalid or already declared
     */
    public void addParameter( Evaluable parameter, boolean optional ) throws FormulaException
    {
        IVariable variable = null;
        Evaluable defaultValue = null;
        // A bare variable is a required parameter and an assignment is an optional one with a
        // default value; the optional flag must agree with the form used. Anything else is
        // rejected.
        if( parameter instanceof IVariable)
        {
            variable = (IVariable)parameter;
            if( optional )
                throw FormulaException.create( ErrorCode.DefaultRequired, variable.getPosition(), variable.getName());
        }
        else if( parameter instanceof Assignment)
        {
            Assignment ass = (Assignment)parameter;
            variable = ass.getVariable();
            if( !optional )
                throw FormulaException.create( ErrorCode.DefaultRequiresOptional, ass.getPosition(), variable.getName());
            defaultValue = ass.getExpression();
        }
        else 
        {
            throw FormulaException.create( ErrorCode.VariableRequired, ( (EvaluableInternal)parameter ).getPosition());
        }

        // Parameter names must be unique, compared by exact, case-sensitive string equality, and
        // the check is a linear scan.
        for( Parameter p : parameters )
        {
            if( p.getVariable().getName().equals( variable.getName() ) )
                throw FormulaException.create( ErrorCode.DuplicateParameter, ( (EvaluableInternal)parameter ).getPosition(), variable.getName() );
        }
        Parameter p = new Parameter( variable, defaultValue );
        parameters.add( p );
    }
    
    /**
     * Obtain the parameters of this function.
     * @return the parameters
     */
    public List<Parameter> getFunctionParameters()
    {
        // The live list is returned, so changes made by a caller alter this declaration.
        return parameters;
    }
    
    /* (non-Javadoc)
     * @see com.inet.report.formula.ast.EvaluableBase#eval(com.inet.report.formula.IFormulaRunner)
     */
    @Override
    public Object eval( IFormulaRunner runner ) throws ReportException
    {
        return Objekt.NOTHING;
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.ast.EvaluableBase#getValueType(com.inet.report.formula.IFormulaRunner)
     */
    @Override
    public int getValueType( IFormulaRunner runner ) throws ReportException
    {
        return 0;
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.ast.EvaluableBase#checkContext(com.inet.report.formula.IFormulaRunner, int)
     */
    @Override
    public void checkContext( IFormulaRunner runner, int context ) throws ReportException
    {
        
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.ast.EvaluableBase#getEvaluateTime(com.inet.report.formula.IFormulaRunner)
     */
    @Override
    public int getEvaluateTime( IFormulaRunner runner ) throws ReportException
    {
        return 0;
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.ast.EvaluableBase#optimizeInternal(com.inet.report.formula.IFormulaRunner)
     */
    @Override
    Evaluable optimizeInternal( IFormulaRunner runner ) throws ReportException
    {
        return this;
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.ast.EvaluableBase#duplicate()
     */
    @Override
    EvaluableBase duplicate()
    {
        // The node is shared rather than copied, so duplicates see the same parameter list.
        return this;
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.ast.EvaluableBase#toSql(com.inet.report.formula.IFormulaRunner, com.inet.report.database.sql.SqlSyntax, boolean, boolean)
     */
    @Override
    public String toSql( IFormulaRunner runner, SqlSyntax syntax, boolean inExpressionField, boolean asLiteral ) throws ReportException
    {
        return "";
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.ast.EvaluableBase#setReferencing(com.inet.report.formula.IFormulaRunner)
     */
    @Override
    public void setReferencing( IFormulaRunner runner ) throws ReportException
    {
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.ast.Evaluable#getParameters()
     */
    @Override
    public EvaluableInternal[] getParameters()
    {
        List<EvaluableInternal> result = new ArrayList<>();
        // The variables and default values held by the Parameter wrappers are passed here.
        List<Object> items = new ArrayList<>();
        for( Parameter p : parameters )
        {
            items.add( p.getVariable() );
            if( p.getDefaultValue() != null )
                items.add( p.getDefaultValue() );
        }
        addEvaluables( items.toArray(), result );
        if( result.size() > 0 )
            return result.toArray( new EvaluableInternal[result.size()] );
        return null;
    }
    
    /**
     * Set the expected value type for the FormulaField (only for Function Header Syntax)
     * @param expectedValueType the expected value type
     */
    public void setExpectedValueType( int expectedValueType )
    {
        this.expectedValueType = expectedValueType;
    }

    /**
     * Returns the expected value type for the FormulaField (only for Function Header Syntax)
     * @return the expected value type
     */
    public int getExpectedValueType()
    {
        return expectedValueType;
    }
}
