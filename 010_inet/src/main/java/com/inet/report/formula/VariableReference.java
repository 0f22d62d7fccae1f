/*
 * Stands in for a variable that the parser could not bind, remembering only its name, scope number
 * and value type. Each read or write looks the real variable up again through resolveReference,
 * which picks a map from the FormulaContext by scope, and forwards the call to it. When the name
 * is not found, getters return null and setters, reset and initialize do nothing instead of
 * failing. The reference cannot be turned into SQL and optimize leaves it as it is, so resolution
 * always happens at evaluation time.
 */
package com.inet.report.formula;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.ast.ChildNode;
import com.inet.report.formula.ast.NamedVariable;

import java.io.Serializable;

/**
 * A node which was unable to resolve its variable during parsing.<br>
 * This must be resolve after evaluation of the calls in the current scope.
 *
 */
public class VariableReference implements NamedVariable, Serializable {

    /**
     * -1 means the type is not known yet; getValueType treats any value of 0 or less as unknown
     * and fills it in from the resolved variable.
     */
    private int type = -1;

    private String name;

    /**
     * Only 0, 2 and 3 have their own maps in resolveReference; 1 and every other number fall back
     * to the primary map. Also part of equals and hashCode.
     */
    private int scope;

    /**
     * Stays null until setPosition is called; the constructor does not set it.
     */
    private FormulaPosition position;

    /**
     * a reference to a variable
     *
     * @param valueType the value type
     * @param name name
     * @param scope scope
     */
    public VariableReference( int valueType, String name, int scope )
    {
        this.type = valueType;
        this.name = name;
        this.scope = scope;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return "Reference for '" + name + "' in scope " + scope;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object eval( FormulaContext context ) throws ReportException
    {
        NamedVariable variable = resolveReference( context );
        // A missing variable evaluates to null rather than raising an error.
        return variable != null ? variable.getValue( context ) : null;
    }

    /**
     * Resolves the variable reference.
     *
     * @param context the formula context
     * @return the variable or null if not found
     */
    private NamedVariable resolveReference( FormulaContext context )
    {
        VariableMap map;
        // scope 0 uses the local variables, 2 and 3 the secondary and tertiary maps, all others the primary map
        switch( scope )
        {
            case 0:
                // Local variables come straight from the context rather than from its
                // VariableScopeProvider.
                map = context.getLocalVariables();
                break;
            case 2:
                map = context.getVariableScopes().getSecondaryVariables();
                break;
            case 3:
                map = context.getVariableScopes().getTertiaryVariables();
                break;
            default:
                map = context.getVariableScopes().getPrimaryVariables();
                break;
        }
        // No result is kept, so a variable added to the map after parsing is found on the next
        // call; when the scopes are a FieldVariableScopes, this get goes through its filtering
        // lookup and may return a filtered copy.
        NamedVariable variable = map.get( name );
        return variable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getValueType( FormulaContext context )
    {
        // Once a positive type has been found it is kept and later calls skip the lookup; while
        // the variable is missing the stored value is returned unchanged.
        if( type <= 0 )
        {
            NamedVariable variable = resolveReference( context );
            if( variable != null )
            {
                type = variable.getValueType( context );
            }
        }
        return type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkContext( FormulaContext context, int valueType ) throws ReportException
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getEvaluateTime( FormulaContext context ) throws ReportException
    {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Evaluable optimize( FormulaContext context ) throws ReportException
    {
        // Returning itself keeps the node in the tree, so the lookup is not replaced by whatever
        // variable exists at optimize time.
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toSql( FormulaContext context, SqlSyntax sqlSyntax, boolean inFunction, boolean solved ) throws ReportException
    {
        // Any formula containing a variable reference therefore fails SQL translation with error
        // code -150.
        throw new ReportException( "Use of variables is not executable on the database.", -150 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReferencing( FormulaContext context ) throws ReportException
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaPosition getPosition()
    {
        return position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPosition( FormulaPosition pos )
    {
        position = pos;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset( FormulaContext context ) throws ReportException
    {
        NamedVariable variable = resolveReference( context );
        if( variable != null )
        {
            variable.reset( context );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValue( Object value, FormulaContext context )
    {
        NamedVariable variable = resolveReference( context );
        if( variable != null )
        {
            variable.setValue( value, context );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue( FormulaContext context )
    {
        NamedVariable variable = resolveReference( context );
        return variable != null ? variable.getValue( context ) : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSizeExpression( Evaluable value, FormulaContext context )
    {
        NamedVariable variable = resolveReference( context );
        if( variable != null )
        {
            variable.setSizeExpression( value, context );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Evaluable getSizeExpression( FormulaContext context )
    {
        NamedVariable variable = resolveReference( context );
        return variable != null ? variable.getSizeExpression( context ) : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValueType( int valueType, FormulaContext context )
    {
        NamedVariable variable = resolveReference( context );
        if( variable != null )
        {
            // The stored type is only overwritten when the variable exists, so for a missing
            // variable the call has no effect at all.
            type = valueType;
            variable.setValueType( type, context );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize( FormulaContext context )
    {
        NamedVariable variable = resolveReference( context );
        if( variable != null )
        {
            variable.initialize( context );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ChildNode[] getChildNodes()
    {
        return null;
    }

    /**
     * @return hashcode
     */
    @Override
    public int hashCode()
    {
        // Type 0 is replaced by 1000003 and scope by scope + 1 so neither factor forces the
        // product to zero; e.g. scope 2 and type 0 give name.hashCode() * 3 * 1000003.
        return name.hashCode() * ( scope + 1 ) * ( type != 0 ? type : 1000003 );
    }

    /**
     * @param obj object
     * @return true, if equals
     */
    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof VariableReference ) )
        {
            return false;
        }
        VariableReference other = (VariableReference)obj;
        // Equal only when type, scope and name all match; since getValueType and setValueType can
        // change type, the same reference can compare and hash differently before and after
        // resolution.
        return this.type == other.type && this.scope == other.scope && this.name.equals( other.name );
    }

}
