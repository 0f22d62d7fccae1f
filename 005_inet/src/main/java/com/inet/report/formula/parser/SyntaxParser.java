package com.inet.report.formula.parser;

import com.inet.report.formula.Expression;
import com.inet.report.formula.FormulaException;

/**
 * Abstract class that implement the create Parser Method for basic syntaxes.
 */
public abstract class SyntaxParser {

    /**
     * Create a new Parser for the syntax.
     *
     * @param syntax the syntax id
     * @return the instance
     */
    public static SyntaxParser createParser( int syntax )
    {
        // These are the same syntax ids as in Tokenizer.create. Any other id throws
        // IllegalArgumentException with no message.
        switch( syntax )
        {
            case 1002:
                return new CSharpParser();

            case 1001:
                return new BasicParser();
        }
        throw new IllegalArgumentException();
    }

    /**
     * Start to parse the simple data.
     *
     * @param source the source to be parse
     * @param context the context used for parsing
     * @return parse result
     * @throws FormulaException thrown if an error occurs
     */
    public abstract Expression parse( String source, ParseContext context ) throws FormulaException;

}
