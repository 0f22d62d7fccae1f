package com.inet.report.formula.parser;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.ast.Constant;
import com.inet.report.formula.ast.DelegatingNode;
import com.inet.report.formula.parser.rules.ParseRules;

import java.util.List;

/**
 * A formula compiler. Can be used to convert a given formula to an instance of {@link Evaluable}.
 */
public class FormulaCompiler extends Parser {

    private Evaluable buildFormula( List<Token> tokens, ParserContext parserContext ) throws FormulaException {

        // Without a configured name, the root scope is named "formula".
        String formulaText = parserContext.getOptions().getName() != null ? parserContext.getOptions().getName() : "formula";

        // Declare the formula name as local root scope
        try {
            // The formula name is declared with the LOCAL scope type (602). A failure is only
            // logged, and compiling continues.
            parserContext.declareName( 602, 0, false, null, false,
                    new Token( 301, 0, formulaText.length(), formulaText, 0, 0 ) );
        } catch( ReportException err ) {
            BaseUtils.error( err );
        }

        ParseResult pResult = ParseRules.formulaRule.apply( 0, parserContext );
        if( pResult != null && pResult.getEvaluable() != null ) {
            Evaluable evaluable = pResult.getEvaluable();
            // Such a constant yields null, just as an empty parse result does.
            if( evaluable instanceof Constant && ( ( (Constant)evaluable ).getType() == 2500 ) ) {
                // a constant of type 2500 gives no formula
                return null;
            } else {
                DelegatingNode delegatingNode = new DelegatingNode(
                    new SourcePosition( tokens.get( 0 ), tokens.get( tokens.size() - 1 ) ), formulaText );
                delegatingNode.setDelegate( evaluable );
                return delegatingNode;
            }
        }
        return null;
    }

    /**
     * Gets the result of parsing the given formula.
     *
     * @param formula       the formula.
     * @param parserContext the parser context.
     * @return the result.
     * @throws FormulaException if any error occurs.
     */
    @Override
    public Evaluable compile( String formula, ParserContext parserContext ) throws FormulaException {
        // compileTokens replaces this lexer with a new one of the same kind, and it sets the same
        // tokens again.
        ParserFactory lexer = ParserFactory.createLexer( 1002 );
        parserContext.setLexer( lexer );
        List<Token> tokens = lexer.tokenize( formula );
        parserContext.setTokens( tokens );

        return compileTokens( tokens, parserContext );
    }

    /**
     * Compiles the given formula tokens to an {@link Evaluable}.
     *
     * @param tokens        the tokens.
     * @param parserContext the parser context.
     * @return the result.
     * @throws FormulaException if any error occurs.
     */
    public Evaluable compileTokens( List<Token> tokens, ParserContext parserContext ) throws FormulaException {
        parserContext.setLexer( ParserFactory.createLexer( 1002 ) );
        parserContext.setTokens( tokens );

        return buildFormula( tokens, parserContext );
    }
}
