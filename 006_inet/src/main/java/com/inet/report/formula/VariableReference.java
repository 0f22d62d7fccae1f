package com.inet.report.formula;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.ast.Node2;
import com.inet.report.formula.ast.NamedVariable;

import java.io.Serializable;

/**
 * A reference to a variable by name and scope. The variable is looked up in the context given on each access.
 */
public class VariableReference implements NamedVariable, Serializable {

    /**
     * The type of the variable.
     */
    private int type = -1;

    /**
     * The name of the variable.
     */
    private String name;

    /**
     * The scope of the variable.
     */
    private int scope;

    /**
     * Holds null until setPosition is called.
     */
    private SourcePosition position;

    /**
     * Creates a variable with name and type.
     *
     * @param type
     *            the type of the variable
     * @param name
     *            the name of the variable
     * @param scope
     *            the scope
     */
    public VariableReference( int type, String name, int scope ) {
        this.type = type;
        this.name = name;
        this.scope = scope;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "Reference for '" + name + "' in scope " + scope;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object eval( EvalContext context ) throws ReportException {
        NamedVariable var = resolveVariable( context );
        return var != null ? var.getValue( context ) : null;
    }

    /**
     * Get the variable or null if it is not found
     *
     * @param context
     *            the context to ask
     * @return the correct variable
     */
    private NamedVariable resolveVariable( EvalContext context ) {
        VariableMap scope;
        // 0: local variables, 2: shared, 3: global, else the default scope
        switch( this.scope ) {
            case 0:
                scope = context.getLocalVariables();
            break;
            case 2:
                scope = context.getVariableScopes().getSharedVariables();
            break;
            case 3:
                scope = context.getVariableScopes().getGlobalVariables();
            break;
            default:
                scope = context.getVariableScopes().getDefaultVariables();
            break;
        }
        // This returns null when the name is not in the chosen map. Every caller treats null as a
        // missing variable: reads return null and writes are dropped.
        return scope.get( name );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getValueType( EvalContext context ) {
        // A type of zero or less counts as unknown. It is looked up lazily and kept only when the
        // variable exists. Once it is positive it is never looked up again, and only setValueType
        // changes it.
        if( this.type <= 0 ) {
            NamedVariable var = resolveVariable( context );
            if( var != null ) {
                type = var.getValueType( context );
            }
        }
        return type;
    }

    /**
     * Does nothing.
     */
    @Override
    public void checkContext( EvalContext node, int requiredReportSections ) throws ReportException {
    }

    /**
     * Returns 0.
     */
    @Override
    public int getEvaluateTime( EvalContext context ) throws ReportException {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Evaluable optimize( EvalContext context ) throws ReportException {
        // There is nothing to fold. The variable is looked up again in the context on every
        // evaluation.
        return this;
    }

    /**
     * Variables can't be converted to sql syntax.
     */
    @Override
    public String toSql( final EvalContext context, final SqlSyntax sql, final boolean bVisual, final boolean root )
                    throws ReportException {
        throw new ReportException( "Use of variables is not executable on the database.", -150 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReferencing( EvalContext context ) throws ReportException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SourcePosition getPosition() {
        return position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPosition( SourcePosition postition ) {
        this.position = postition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize( EvalContext context ) throws ReportException {
        NamedVariable var = resolveVariable( context );
        if( var != null ) {
            var.initialize( context );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValue( Object value, EvalContext context ) {
        NamedVariable var = resolveVariable( context );
        if( var != null ) {
            var.setValue( value, context );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue( EvalContext context ) {
        NamedVariable var = resolveVariable( context );
        return var != null ? var.getValue( context ) : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValueExpression( Evaluable value, EvalContext context ) {
        NamedVariable var = resolveVariable( context );
        if( var != null ) {
            var.setValueExpression( value, context );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Evaluable getValueExpression( EvalContext context ) {
        NamedVariable var = resolveVariable( context );
        return var != null ? var.getValueExpression( context ) : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValueType( int type, EvalContext context ) {
        NamedVariable var = resolveVariable( context );
        if( var != null ) {
            // The cached type changes only when the variable exists, which keeps it in step with
            // the variable's own type.
            this.type = type;
            var.setValueType( type, context );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset( EvalContext context ) {
        NamedVariable var = resolveVariable( context );
        if( var != null ) {
            var.reset( context );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Node2[] getChildNodes() {
        // A reference is a leaf, and this returns null rather than an empty array.
        return null;
    }

    @Override
    public int hashCode() {
        // This hash agrees with equals on name, scope and type. Scope plus 1 and the substitute
        // for type 0 keep the product from becoming zero. Scope 0 with type 0 gives
        // name.hashCode() * 1 * 1000003. The type can change after construction, so do not change
        // it while the reference is a key in a hash collection. A null name throws here and in
        // equals.
        return name.hashCode() * ( scope + 1 ) * ( type != 0 ? type : 1000003 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        if( !( obj instanceof VariableReference ) ) {
            return false;
        }
        VariableReference other = (VariableReference)obj;
        return type == other.type && scope == other.scope && name.equals( other.name );
    }

}
