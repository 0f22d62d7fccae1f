package com.inet.report.formula;

/**
 * Referenz auf eine einzelne Formel. Diese kann direkt mit {@link #eval(EvalContext)} ausgewertet werden.
 */
public interface FormulaReference extends Formula {

    /**
     * Wert für einen noch nicht initialisierten Wert
     */
    int NOT_INITIALIZED = Integer.MIN_VALUE;

    /**
     * Eindeutiger Platzhalterwert
     */
    Object sentinel = new String();

    /**
     * @return the position
     */
    SourceSpan getPosition();

    /**
     * @param position the position to set
     */
    void setPosition( SourceSpan position );

    /**
     * @return {@link FormulaReference}s in deeper levels of the syntax tree
     */
    public abstract FormulaReference[] getChildren();
}
