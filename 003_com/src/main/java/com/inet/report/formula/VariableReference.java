/*
 * Stands for a variable by name and scope and resolves it anew from the evaluation context on
 * every call, so the same reference can reach different declarations in different contexts. Value,
 * formula, type and reset operations are forwarded to the resolved variable. They do nothing, or
 * yield null, when the name is not found. The declared type is cached locally once known.
 */
package com.inet.report.formula;

import com.inet.report.Database;
import com.inet.report.ReportException;

import java.io.Serializable;

/**
 * A reference to a variable by its name. The variable is resolved from the evaluation context on each access.
 *
 */
public class VariableReference implements Variable, Serializable
{

    private int type;
    private String name;
    private int scope;
    /**
     * Not set by the constructor; null until setPosition is called.
     */
    private SourceSpan position;

    /**
     * Creates a new instance of VariableReference.
     *
     * @param type The result type of this variable
     * @param name The variable name
     * @param scope one of the VAR_ values of VariableDeclaration
     */
    public VariableReference( int type, String name, int scope )
    {
        this.type = type;
        this.name = name;
        this.scope = scope;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object eval( final EvalContext context ) throws ReportException
    {
        Variable var = resolveVariable( context );
        // An unresolved name evaluates to null rather than failing.
        return var != null ? var.eval( context ) : null;
    }

    private Variable resolveVariable( final EvalContext context )
    {
        LocalVariableTable vars = null;
        // Local scope comes from the context's own table; the other three scopes come from the
        // context's LocalVariableProvider.
        switch( scope )
        {
            case VariableDeclaration.VAR_LOCAL:
                vars = context.getLocalVariables();
                break;
            case VariableDeclaration.VAR_GLOBAL:
                vars = context.getLocalVariableProvider().getGlobalVariables();
                break;
            case VariableDeclaration.VAR_SHARED:
                vars = context.getLocalVariableProvider().getSharedVariables();
                break;
            case VariableDeclaration.VAR_STORE:
                vars = context.getLocalVariableProvider().getPrivateVariables();
                break;
        }
        return vars.find( name );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getValueType( final EvalContext context )
    {
        // A type of 0 or less counts as unknown and is replaced by the resolved variable's type.
        // For example, 0 with a resolved type of 6 caches 6, while an unresolved name leaves 0.
        if( type <= 0 )
        {
            Variable var = resolveVariable( context );
            if( var != null )
            {
                type = var.getValueType( context );
            }
        }
        return type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkContext( final EvalContext context, int evaluateTime ) throws ReportException
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getEvaluateTime( final EvalContext context ) throws ReportException
    {
        // Always 0, even for shared scope, where a VariableDeclaration reports 2.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Formula optimize( final EvalContext context ) throws ReportException
    {
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toSql( final EvalContext context, final Database database, final boolean liveData,
                         final boolean forCube ) throws ReportException
    {
        // Always refused, unlike VariableDeclaration, which converts non-shared variables to a SQL
        // constant.
        throw new ReportException( "Use of variables is not executable on the database.", -150 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReferencing( final EvalContext context ) throws ReportException
    {
    }

    @Override
    public SourceSpan getPosition()
    {
        return position;
    }

    @Override
    public void setPosition( SourceSpan position )
    {
        this.position = position;
    }

    @Override
    public void checkVariable( EvalContext context ) throws ReportException
    {
        Variable var = resolveVariable( context );
        if( var != null )
        {
            // On a resolved declaration this resets the value to the type's default.
            var.checkVariable( context );
        }
    }

    @Override
    public void setValue( Object value, EvalContext context )
    {
        Variable var = resolveVariable( context );
        if( var != null )
        {
            var.setValue( value, context );
        }
    }

    @Override
    public Object getValue( EvalContext context )
    {
        Variable var = resolveVariable( context );
        return var != null ? var.getValue( context ) : null;
    }

    @Override
    public void setFormula( Formula formula, EvalContext context )
    {
        Variable var = resolveVariable( context );
        if( var != null )
        {
            var.setFormula( formula, context );
        }
    }

    @Override
    public Formula getFormula( EvalContext context )
    {
        Variable var = resolveVariable( context );
        return var != null ? var.getFormula( context ) : null;
    }

    @Override
    public void setValueType( int type, EvalContext context )
    {
        Variable var = resolveVariable( context );
        if( var != null )
        {
            // The cached type changes only when the variable resolves, which keeps it consistent
            // with the declaration.
            this.type = type;
            var.setValueType( type, context );
        }
    }

    @Override
    public void resetValue( EvalContext context )
    {
        Variable var = resolveVariable( context );
        if( var != null )
        {
            var.resetValue( context );
        }
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public FormulaReference[] getReferences()
    {
        return null;
    }

}
