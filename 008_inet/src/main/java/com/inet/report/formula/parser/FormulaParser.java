package com.inet.report.formula.parser;

import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;

/**
 * Base class of all {@link FormulaNode} parser implementations. 
 *
 */
public abstract class FormulaParser
{

    /**
     * Created lazily and shared by every parser that is not given its own builder. Access to it is
     * synchronized.
     */
    private static FunctionBuilder sharedConstants;

    /**
     * Returns the shared function builder which is used if no local FunctionBuilder was given to the constructor.
     * 
     * @return the shared constants object 
     */
    public synchronized static FunctionBuilder getSharedConstants()
    {
        if( sharedConstants == null )
        {
            sharedConstants = new FunctionBuilder();
        }
        return sharedConstants;
    }

    /**
     * Creates a parser depending on the given formulas syntax.
     * @param syntax of <code>formula</code>, 1001 or 1002.
     * @param formula the formula definition
     * @param localConstants possible null if the global should be used
     * @return a concrete parser, never <code>null</code>.
     * @throws IllegalArgumentException if syntax is invalid
     */
    public static FormulaParser create( int syntax, EvalContext formula, FunctionBuilder localConstants )
    {
        switch( syntax )
        {
            case 1001 :
                return new BasicParser( formula, localConstants );
            case 1002 :
                return new FormulaParser2( formula, localConstants );
        }
        // Only syntaxes 1001 and 1002 are supported.
        throw new IllegalArgumentException();
    }

    /**
     * Parsef the <code>text</code> to an {@link FormulaNode}.
     * @param text to parse.
     * @return the parsed formula tree.
     * @throws FormulaException if any syntax error occurs.
     */
    public abstract FormulaNode parse( String text ) throws FormulaException;

}
