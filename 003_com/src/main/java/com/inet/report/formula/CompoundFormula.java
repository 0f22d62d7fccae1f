/*
 * Evaluates a sequence of formulas in order, like a block of statements, and yields the value of
 * the last one that produced something other than ConstantFormula.defaultInstance. Elements are
 * appended through addElement, which resets the per-element type cache. getValueType fills that
 * cache, and eval and optimize call it first when no type is cached and the context does not skip
 * type resolution. A nested node can call setSkipping to stop evaluation before the next element.
 * The other Formula methods forward to the elements and combine their results: the largest
 * evaluate time, the last element's SQL and the collected references.
 */
package com.inet.report.formula;

import com.inet.report.Database;
import com.inet.report.ReportException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class represent a compound formula, that means it is a group of formulas.
 * 
 */
public class CompoundFormula extends FormulaNode implements Serializable {

    /**
     * The contained formulas in evaluation order; addElement replaces the array with a copy one
     * slot longer, so its length is always the element count.
     */
    private Formula[] elements;

    /**
     * Last value kept by eval; as a field rather than a local it survives between eval calls, and
     * it is returned again when no element yields a new value.
     */
    private Object value;

    /**
     * Set through setSkipping while an element is evaluated; eval checks it before each following
     * element and returns early when it is true.
     */
    private boolean skipping;

    /**
     * Type code per element, parallel to elements; Integer.MIN_VALUE means not yet resolved.
     * getValueType fills it, and eval hands each entry to FormulaCalendar.evalAsType.
     */
    private int[] elementTypes;

    /**
     * Integer.MIN_VALUE marks that the compound type has not been computed since the last
     * addElement.
     */
    private int cachedValueType = Integer.MIN_VALUE;

    /**
     * Constructor
     */
    public CompoundFormula() {
        // No source span is passed for the compound node itself.
        super( null );
        elements = new Formula[0];
        elementTypes = new int[0];

        value = null;
        skipping = false;
    }

    /**
     * Add a new element to the formula.
     * 
     * @param formula Formula to add.
     */
    public void addElement( Formula formula ) {
        Formula[] ff = new Formula[elements.length + 1];
        System.arraycopy( elements, 0, ff, 0, elements.length );
        ff[elements.length] = formula;
        elements = ff;
        // The type array is rebuilt rather than extended, so every earlier element's resolved type
        // is discarded together with the compound type.
        elementTypes = new int[elements.length];
        Arrays.fill( elementTypes, 0, elementTypes.length, Integer.MIN_VALUE );
        cachedValueType = Integer.MIN_VALUE;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.formula.FormulaNode#getValueType()
     */
    public int getValueType( EvalContext context ) throws ReportException {
        if( cachedValueType != Integer.MIN_VALUE ) {
            return cachedValueType;
        }
        int foundType = -1;
        // Storing -1 before the loop means a call that reaches this method again while elements
        // are being resolved gets -1 instead of recursing.
        cachedValueType = foundType;
        for( int i = 0; i < elements.length; i++ ) {
            // A null element makes the whole type unknown, and the -1 stays cached until the next
            // addElement.
            if( elements[i] == null ) {
                return -1;
            }
            int vt = elements[i].getValueType( context );
            elementTypes[i] = vt;
            // preset the first found type.
            if( foundType == -1 ) {
                foundType = vt;
            }
            if( vt == -1 ) {
                return -1;
            }
            // The last element whose type is not 0 decides the result, and 0 only wins when every
            // element has it; types 0, 6, 0 give 6 (preset to 0, then 6, then kept), types 0, 0
            // give 0.
            if( vt != 0 ) {
                foundType = vt;
            }
        }
        // An empty compound has type 0.
        if( elements.length == 0 ) {
            foundType = 0;
        }
        cachedValueType = foundType;
        return foundType;
    }

    /**
     * Return the number of contained formulas.
     * 
     * @return Size of formulas.
     */
    public int size() {
        return elements.length;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.formula.Formula#eval()
     */
    public Object eval( EvalContext context ) throws ReportException {
        // Cleared on entry so a flag left from a previous run cannot cut this one short.
        skipping = false;
        Object value2 = null;
        // Resolves elementTypes before evaluation; when the context skips type resolution the
        // entries may still hold Integer.MIN_VALUE when evalAsType receives them.
        if( cachedValueType == Integer.MIN_VALUE && !context.skipTypeResolution() ) {
            getValueType( context );
        }
        for( int i = 0; i < elements.length; i++ ) {
            // The flag is tested before element i runs, so it reflects something set while element
            // i-1 was evaluated; the value returned is the one kept up to that point.
            if( skipping ) {
                // stop if a break was caught
                skipping = false;
                for( int x = 0; x < elements.length; x++ ) {
                    // reset the break state of loop statements
                    if( elements[i] instanceof ForStatement ) {
                        ( (ForStatement)elements[i] ).setSkipping( false );
                    }
                    // reset the skip flag of nested compound formulas
                    if( elements[i] instanceof CompoundFormula ) {
                        ( (CompoundFormula)elements[i] ).skipping = false;
                    }
                }
                return value;
            }
            // For a null element value2 keeps the previous element's result, so the step below
            // stores that result again.
            if( elements[i] != null ) {
                // evaluate directly without a type conversion if the context requests it
                if( context.useDirectEval() ) {
                    value2 = elements[i].eval( context );
                } else {
                    value2 = FormulaCalendar.evalAsType( elements[i], getSourceSpan(), elementTypes[i], context );
                }
            }
            // A result of ConstantFormula.defaultInstance does not replace the kept value, so a
            // trailing element yielding it leaves the previous value as the result.
            if( value2 != ConstantFormula.defaultInstance ) {
                value = value2;
            }
        }
        return value;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.formula.Formula#checkContext()
     */
    public void checkContext( EvalContext context, int type ) throws ReportException {
        if( elements != null ) {
            for( Formula element : elements ) {
                element.checkContext( context, type );
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.formula.Formula#getEvaluateTime()
     */
    public int getEvaluateTime( EvalContext context ) throws ReportException {
        // Result is the largest evaluate time among the non-null elements, or 0 when there are
        // none.
        int evaluateTime = 0;
        if( elements == null ) {
            return evaluateTime;
        }
        for( int i = 0, size = elements.length; i < size; i++ ) {
            if( elements[i] != null ) {
                int ev2 = elements[i].getEvaluateTime( context );
                if( ev2 > evaluateTime ) {
                    evaluateTime = ev2;
                }
                // 2 is treated as the ceiling, so the scan stops as soon as it is reached.
                if( evaluateTime == 2 ) {
                    return evaluateTime;
                }
            }
        }
        return evaluateTime;
    }

    /**
     * Joins the elements in parentheses, each followed by a semicolon, e.g. "(a;b;)"; null
     * elements print as "null".
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append( "(" );
        for( int i = 0; i < elements.length; i++ ) {
            sb.append( elements[i] ).append( ";" );
        }
        sb.append( ")" );
        return sb.toString();
    }

    public String toSql( EvalContext context, Database database, boolean optimize, boolean serverSide )
            throws ReportException {
        String elementToSQL = "";
        // Every element is converted in order with serverSide false, but only the last element's
        // SQL is returned; an empty compound gives "".
        for( int i = 0; i < elements.length; i++ ) {
            elementToSQL = elements[i].toSql( context, database, optimize, false );
        }
        return elementToSQL;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.formula.Formula#optimize()
     */
    public Formula optimize( EvalContext context ) throws ReportException {
        boolean retNull = false;
        int length = elements.length;
        // Same lazy type resolution as in eval, so elementTypes is filled before elements are
        // replaced by their optimized forms.
        if( cachedValueType == Integer.MIN_VALUE && !context.skipTypeResolution() ) {
            getValueType( context );
        }
        for( int i = 0; i < length; i++ ) {
            Formula formula = elements[i];
            if( formula != null ) {
                // The optimized node replaces the element in place, so later eval calls use it.
                elements[i] = formula.optimize( context );
                if( elements[i] != null ) {
                    retNull = false;
                }
            }
        }
        if( retNull ) {
            return null;
        }
        return this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.formula.Formula#setReferencing()
     */
    public void setReferencing( EvalContext context ) throws ReportException {
        if( elements == null ) {
            return;
        }
        for( int i = 0; i < elements.length; i++ ) {
            elements[i].setReferencing( context );
        }
    }

    /**
     * Return the elements.
     * 
     * @return the elements
     */
    public Formula[] getElements() {
        // The backing array itself is returned.
        return elements;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.formula.Formula#getReferences()
     */
    public FormulaReference[] getReferences() {
        List list = new ArrayList();
        collectReferences( elements, list );
        // null rather than an empty array when no element contributes a reference.
        if( list.size() > 0 ) {
            return (FormulaReference[])list.toArray( new FormulaReference[list.size()] );
        } else {
            return null;
        }
    }

    /**
     * Lets other nodes in this package stop eval before the next element.
     */
    void setSkipping( boolean skipping ) {
        this.skipping = skipping;
    }
}
