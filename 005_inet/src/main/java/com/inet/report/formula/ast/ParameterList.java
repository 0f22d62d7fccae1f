package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.EvaluationContext;
import com.inet.report.formula.Expression;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceLocation;
import com.inet.report.i18n.ReportErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper node for a list of parameters.
 *
 */
public class ParameterList extends FormulaNode {

    /** A single parameter */
    public static class Parameter implements Serializable {
        private Assignable variable;

        private Expression defaultValue;

        private Parameter( Assignable variable, Expression defaultValue ) {
            this.variable = variable;
            this.defaultValue = defaultValue;
        }

        /**
         * @return the variable
         */
        public Assignable getVariable() {
            return variable;
        }

        /**
         * @return the default value expression, or null
         */
        public Expression getDefaultValue() {
            return defaultValue;
        }
    }

    private List<Parameter> parameters = new ArrayList<>();

    /**
     * Defaults to 16384; nothing in this class enforces it.
     */
    private int limit = 16384;

    public ParameterList( SourceLocation position ) {
        super( position );
    }

    /**
     * Adds a parameter: a plain variable, or for an optional parameter a variable assignment with the default value.
     * @param exp the parameter declaration
     * @param optional true if the parameter is optional
     * @throws FormulaException if the declaration is invalid or the parameter name is duplicated
     */
    public void addParameter( Expression exp, boolean optional ) throws FormulaException {
        Assignable var = null;
        Expression defaultExpression = null;
        // A plain variable must not be marked optional. An assignment must be optional, and its
        // right side becomes the default, e.g. "optional x := 1".
        if( exp instanceof Assignable ) {
            var = (Assignable)exp;
            if( optional ) {
                throw FormulaException.create( ReportErrorCode.DefaultRequired, var.getPosition(), var.getName() );
            }
        } else if( exp instanceof VariableAssignment ) {
            var = ( (VariableAssignment)exp ).getVariable();
            if( !optional ) {
                throw FormulaException.create( ReportErrorCode.DefaultRequiresOptional,  ( (VariableAssignment)exp ).getPosition(), var.getName() );
            }
            defaultExpression = ( (VariableAssignment)exp ).getExpression();
        } else {
            throw FormulaException.create( ReportErrorCode.VariableRequired, ( (ChildNode)exp ).getPosition() );
        }
        // Names are compared with equals, so the duplicate check is case-sensitive.
        for( Parameter vv : parameters ) {
            if( vv.getVariable().getName().equals( var.getName() ) ) {
                throw FormulaException.create( ReportErrorCode.DuplicateParameter, ( (ChildNode)exp ).getPosition(), var.getName() );
            }
        }
        Parameter param = new Parameter( var, defaultExpression );
        parameters.add( param );
    }

    /**
     * @return parameter list
     */
    public List<Parameter> getParameters() {
        // Returns the live list; changes affect this node.
        return parameters;
    }

    @Override
    public Object eval( EvaluationContext formula ) throws ReportException {
        // A parameter list carries no value; its type is 0.
        return ConstantNode.NO_VALUE;
    }

    @Override
    public int getValueType( EvaluationContext formula ) throws ReportException {
        return 0;
    }

    @Override
    public void checkContext( EvaluationContext formula, int formulaType ) throws ReportException {
        // nothing to do
    }

    @Override
    public int getEvaluateTime( EvaluationContext formula ) throws ReportException {
        return 0;
    }

    @Override
    Expression optimize4( EvaluationContext formula ) throws ReportException {
        return this;
    }

    @Override
    FormulaNode copy() {
        // Copies share this instance and its parameter list.
        return this;
    }

    @Override
    public String toSql( EvaluationContext formula, SqlSyntax syntax, boolean isPlaceholder, boolean isTopLevel )
            throws ReportException {
        return "";
    }

    @Override
    public void setReferencing( EvaluationContext formula ) throws ReportException {
        // nothing to do
    }

    @Override
    public ChildNode[] getChildNodes() {
        List<Object> list = new ArrayList<>();
        // The list holds Parameter objects rather than nodes; collectChildNodes receives their
        // variable and default value nodes.
        List<Object> nodes = new ArrayList<>();
        for( Parameter p : parameters ) {
            nodes.add( p.getVariable() );
            if( p.getDefaultValue() != null ) {
                nodes.add( p.getDefaultValue() );
            }
        }
        collectChildNodes( nodes.toArray(), list );
        if( list.size() > 0 ) {
            return list.toArray( new ChildNode[list.size()] );
        }
        return null;
    }

    /**
     * @param limit
     *            the limit to set
     */
    public void setLimit( int limit ) {
        this.limit = limit;
    }

    /**
     * @return the limit
     */
    public int getLimit() {
        return limit;
    }

}
