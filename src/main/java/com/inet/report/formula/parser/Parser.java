package com.inet.report.formula.parser;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;

import java.util.List;

/**
 * Base class for syntax implementations
 */
public abstract class Parser
{
    /**
     * Return the parser specific for a syntax.
     *
     * @param syntax the syntax
     * @return the correct parser
     * @throws IllegalArgumentException on wrong parameter
     */
    public static Parser getParser(int syntax) {
        // The syntax ids match Lexer.getLexer: 1001 is Crystal and 1002 is Basic.
        switch (syntax) {
            case 1001:
                return new CrystalParser();
            case 1002:
                return new BasicParser();
        }
        // Unknown syntax ids throw without a message, unlike Lexer.getLexer.
        throw new IllegalArgumentException();
    }

    /**
     * Parse the formula for the current domain and context.
     *
     * @param formula            The formula to be parsed.
     * @param ctx                parser context
     * @return the parsed
     * @throws FormulaException if parsing this formula into a token list fails.
     */
    public abstract Evaluable parse( String formula, ParserContext ctx ) throws FormulaException;

    /**
     * Parse from token list
     *
     * @param toks               The tokes to be parsed.
     * @param ctx                parser context
     * @return the parsed
     * @throws FormulaException if parsing this formula into a token list fails.
     */
    public abstract Evaluable parse( List<Token> toks, ParserContext ctx ) throws FormulaException;

    /**
     * Get a tokenized list from the formula.
     *
     * @param formula            The formula to be parsed.
     * @return the tokenized formula
     * @throws FormulaException if parsing this formula into a token list fails.
     */
    public abstract List<Token> getTokenList( String formula ) throws FormulaException;
}
