package com.inet.report.formula;

import java.io.Serializable;

/**
 * A container for the local, global and shared variables being used in formulas.
 */
public final class FormulaVariables implements Serializable
{

    private final VariableMap locals, globals, shared;

    /**
     * The default constructor setting new maps to {@link #getLocals()}, {@link #getGlobals()} and {@link #getShared()}.
     */
    public FormulaVariables()
    {
        this.locals = new VariableMap();
        this.globals = new VariableMap();
        this.shared = new VariableMap();
    }

    /**
     * @param p a parent to inherit the globals and shared from.
     */
    public FormulaVariables( FormulaVariables p )
    {
        // Only locals are new. Globals and shared are the parent's own maps, so writes to them
        // through either object are seen by both.
        this.locals = new VariableMap();
        this.globals = p.globals;
        this.shared = p.shared;
    }

    public VariableMap getLocals()
    {
        return locals;
    }

    public VariableMap getGlobals()
    {
        return globals;
    }

    public VariableMap getShared()
    {
        return shared;
    }
}
