package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaEnvironment;
import com.inet.report.formula.FormulaException;
import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The AST node to declear the paremter list of an function. Only {@link Variable} nodes are allowed, because only local variables
 * can be parameters. <br>
 */
public class ParameterList extends Expression {

    /**
     * A {@link ParameterList} entry. Store the {@link Variable} and optionally a default value.
     */
    public static class ParameterEntry implements Serializable {

        private Variable parameter;

        /**
         * A null default value marks the parameter as mandatory; a non-null one marks it as
         * optional.
         */
        private Evaluable defaultValue;

        private ParameterEntry( Variable parameter, Evaluable defaultValue ) {
            super();
            this.parameter = parameter;
            this.defaultValue = defaultValue;
        }

        /**
         * The parameter name.
         *
         * @return {@link Variable} node.
         */
        public Variable getParameter() {
            return parameter;
        }

        /**
         * The parameter default value. If it is <code>null</code> the paramter is mandatory.
         *
         * @return {@link Evaluable} node.
         */
        public Evaluable getDefaultValue() {
            return defaultValue;
        }
    }

    /**
     * Entries are kept in declaration order; this order is what positional arguments are matched
     * against. Names are unique, which addParameter enforces.
     */
    private List<ParameterEntry> parameters = new ArrayList<ParameterEntry>();

    /**
     * The result type of the user function for which this is the parameter description.
     */
    private int resultType = 16384;

    /**
     * Create an empty parameter list.
     * 
     * @param env {@link FormulaEnvironment} of this node
     */
    public ParameterList( FormulaEnvironment env ) {
        super( env );
    }

    /**
     * Add an parameter.
     *
     * @param expr A {@link Variable} node or a {@link AssignmentNode} with an {@link Variable} node at the first place.
     * @param optional if the parameter is optional.
     * @throws FormulaException if the parameter was set more than one.
     */
    @SuppressWarnings( "boxing" )
    public void addParameter( Evaluable expr, boolean optional ) throws FormulaException {
        Variable variable;
        Evaluable defalutValue = null;
        // A bare variable must not be flagged optional, and an assignment supplying a default must
        // be flagged optional, so a default and the optional flag always go together.
        if( expr instanceof Variable ) {
            variable = (Variable)expr;
            if( optional ) {
                throw FormulaException.create( ErrorCode.DefaultRequired, variable.getPosition(), variable.getName() );
            }
        } else if( expr instanceof AssignmentNode ) {
            AssignmentNode node = (AssignmentNode)expr;
            variable = node.getTarget();
            if( !optional ) {
                throw FormulaException.create( ErrorCode.DefaultRequiresOptional, node.getPosition(), variable.getName() );
            }
            defalutValue = node.getValueExpr();
        } else {
            throw FormulaException.create( ErrorCode.VariableRequired, ((FormulaElement)expr).getPosition() );
        }
        // Parameter names are compared case-sensitively with equals; a duplicate name is rejected
        // before the entry is added, so a failed call leaves the list unchanged.
        for( ParameterEntry e : parameters ) {
            if( e.getParameter().getName().equals( variable.getName() ) ) {
                throw FormulaException.create( ErrorCode.DuplicateParameter, ((FormulaElement)expr).getPosition(), variable.getName() );
            }
        }
        ParameterEntry entry = new ParameterEntry( variable, defalutValue );
        parameters.add( entry );
    }

    /**
     * Get the parameter list.
     * 
     * @return list of {@link ParameterEntry}
     */
    public List<ParameterEntry> getParameters() {
        return parameters;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.formula.ast.FormulaElement#eval(com.inet.report.formula.EvalContext)
     */
    @Override
    public Object eval( EvalContext rec ) throws ReportException {
        // A parameter list is a declaration, not a value, so evaluation yields the shared null
        // literal node, and its type is 0.
        return LiteralNode.NULL_NODE;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.formula.ast.FormulaElement#getValueType(com.inet.report.formula.EvalContext)
     */
    @Override
    public int getValueType( EvalContext rec ) throws ReportException {
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.formula.ast.FormulaElement#checkContext(com.inet.report.formula.EvalContext, int)
     */
    @Override
    public void checkContext( EvalContext rec, int contextFlags ) throws ReportException {

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.formula.ast.FormulaElement#getEvaluateTime(com.inet.report.formula.EvalContext)
     */
    @Override
    public int getEvaluateTime( EvalContext rec ) throws ReportException {
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.formula.ast.Expression#optimizeNode(com.inet.report.formula.EvalContext)
     */
    @Override
    Evaluable simplify( EvalContext rec ) throws ReportException {
        return this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.formula.ast.Expression#copy()
     */
    @Override
    Expression copy() {
        // The same instance is returned and is not copied, so any copy shares its parameter list.
        return this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.formula.ast.FormulaElement#toSql(com.inet.report.formula.EvalContext, com.inet.report.database.sql.SqlSyntax,
     * boolean, boolean)
     */
    @Override
    public String toSql( EvalContext context, SqlSyntax syntax, boolean logical, boolean negation ) throws ReportException {
        // A declaration contributes nothing to SQL, so an empty string is returned instead of
        // throwing.
        return ""; // not a SQL exception
    }

    @Override
    public void setReferencing( EvalContext rec ) throws ReportException {
        // Do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaElement[] getChildren() {
        List<FormulaElement> children = new ArrayList<FormulaElement>();
        // The entries are ParameterEntry objects rather than formula elements, so their
        // parameter and default value elements are passed to collectChildren.
        List<Object> elements = new ArrayList<Object>();
        for( ParameterEntry entry : parameters ) {
            elements.add( entry.getParameter() );
            if( entry.getDefaultValue() != null ) {
                elements.add( entry.getDefaultValue() );
            }
        }
        collectChildren( elements.toArray(), children );
        if( children.size() > 0 ) {
            return children.toArray( new FormulaElement[children.size()] );
        }
        return null;
    }

    /**
     * Set the result type
     * 
     * @param resultType the result type
     */
    public void setResultType( int resultType ) {
        this.resultType = resultType;
    }

    /**
     * Get the result type
     * 
     * @return the result type
     */
    public int getResultType() {
        return resultType;
    }
}
