package com.inet.report.formula.parser;

import com.inet.report.formula.Formula;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaTypeNames;

import java.util.List;

/**
 * Parser that parsers parser tokens and builds formula trees
 */
public abstract class FormulaParser2 {

    /**
     * Same numbers as Tokenizer.SYNTAX_STANDARD and SYNTAX_FORMULALEXER.
     */
    public static final int SYNTAX_STANDARD = 1001;

    public static final int SYNTAX_FORMULALEXER = 1002;

    /**
     * Create a parser depending on syntax
     * @param syntaxerVersion syntax, {@link #SYNTAX_STANDARD} or {@link #SYNTAX_FORMULALEXER}
     * @param parserProvider passed to the {@link FormulaParser}
     * @return FormulaParser2
     */
    public static FormulaParser2 create( int syntaxerVersion, FormulaTypeNames parserProvider ) {
        // Returns a new parser on each call, and parserProvider is only passed on for
        // SYNTAX_FORMULALEXER. A value other than the two constants throws
        // IllegalArgumentException without a message.
        switch( syntaxerVersion ) {
            case SYNTAX_STANDARD:
                return new StandardFormulaParser();
            case SYNTAX_FORMULALEXER:
                return new FormulaParser( parserProvider );
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Parser a formula
     * @param formulaText formula text
     * @param context parsing context
     * @return formula
     * @throws FormulaException on failure
     */
    public abstract Formula parse( String formulaText, ParseContext context ) throws FormulaException;

    /**
     * Build a formula tree from parser tokens
     * @param tokenList parser tokens
     * @param context parsing context
     * @return formula
     * @throws FormulaException on failure
     */
    public abstract Formula parseTokens( List<ParserToken> tokenList, ParseContext context ) throws FormulaException;

    /**
     * Tokenize current formula
     * @param formulaText formula text
     * @return tokens
     * @throws FormulaException on failure
     */
    public abstract List<ParserToken> tokenize( String formulaText ) throws FormulaException;

}
