package com.inet.report.formula;

import java.io.Serializable;
import java.util.List;

/**
 * Basisklasse für Knoten des Syntaxbaumes einer Formel.
 */
public abstract class FormulaNode implements FormulaReference, Serializable {

    /**
     * Position im Quelltext der Formel
     */
    private SourceSpan position;

    /**
     * Erzeuge einen leeren Formelknoten
     */
    public FormulaNode() {
    }

    /**
     * Erzeuge einen Formelknoten mit der übergebenen Position
     * @param position die Position im Quelltext der Formel
     */
    public FormulaNode( SourceSpan position ) {
        this.position = position;
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.FormulaReference#getPosition()
     */
    @Override
    public SourceSpan getPosition() {
        // This is null when the node was built with the no-argument constructor and no position
        // was set.
        return position;
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.FormulaReference#setPosition(com.inet.report.formula.SourceSpan)
     */
    @Override
    public void setPosition( SourceSpan position ) {
        this.position = position;
    }

    /**
     * Fügt das Element der {@link List} hinzu, falls es eine FormulaReference ist
     * @param value das Element
     * @param refs Liste zum Einfügen der Elemente
     */
    void collectNodes( Object value, List<FormulaReference> refs ) {
        // Values that are not a FormulaReference, including null, are skipped, so callers can pass
        // any child object without checking its type first.
        if( value instanceof FormulaReference ) {
            refs.add( (FormulaReference)value );
        }
    }

    /**
     * Fügt alle FormulaReference des Arrays der {@link List} hinzu
     * @param values das Array, darf null sein
     * @param refs Liste zum Einfügen der Elemente
     */
    void collectNodes( Object[] values, List<FormulaReference> refs ) {
        // A null array adds nothing. Elements are added in array order, and duplicates are kept.
        if( values == null ) {
            return;
        }
        for( Object object : values ) {
            collectNodes( object, refs );
        }
    }
}
