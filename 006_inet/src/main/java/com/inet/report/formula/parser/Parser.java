package com.inet.report.formula.parser;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;

public abstract class Parser {

    /**
     * Factory for the parser based on the formula syntax 
     * 
     * @param syntax the syntax or formula mode
     * @return the parser
     * @throws IllegalArgumentException if the syntax is unknown.
     */
    public static Parser forSyntax(int syntax) {
        // Uses the same syntax ids as ParserFactory.create: 1001 and 1002.
        switch (syntax) {
            case 1001:
                return new FormulaParser2();
            case 1002:
                return new FormulaCompiler();
            default:
                // Any other syntax id fails immediately.
                throw new IllegalArgumentException();
        }
    }

    /**
     * Parse a formula.
     * 
     * @param formulaName The formula
     * @param context with additional variables, functions, return type...
     * @return an instance of the parsed Formula
     * @throws FormulaException if the parsing has syntax errors
     */
    public abstract Evaluable parse(String formulaName, ParserContext context) throws FormulaException;
}
