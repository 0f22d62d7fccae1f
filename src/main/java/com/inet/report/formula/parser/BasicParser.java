package com.inet.report.formula.parser;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Position;
import com.inet.report.formula.ast.FormulaRoot;
import com.inet.report.formula.ast.Objekt;
import com.inet.report.formula.parser.rules.BasicRuleSet;

import java.util.List;

/**
 * The parser.
 */
public class BasicParser extends Parser {

    /**
     * This is the parser with ParserRules and Precedences.
     *
     * @param tree the TokenList.
     * @param context the ParserContext.
     * @return an Evaluable value from the parsed content.
     * @throws FormulaException if an error is detected while parsing
     */
    private Evaluable parseRaw( List<Token> tree, ParserContext context ) throws FormulaException {
        // The formula name, or "formula" when it has no function name, is used for both the
        // implicit variable and the root node.
        String name = context.getFormula().getFunctionName() != null ? context.getFormula().getFunctionName() : "formula";
        try {
            // declare the name of the formula as a local variable
            context.declareVariable( 602, 0, false, null, false, new Token( 301, 0, name.length(),
                name, 0, 0 ) );
        } catch( ReportException e ) {
            BaseUtils.error( e );
        }
        ParserReturnValue match = BasicRuleSet.ROOT_RULE.getParsedValue( 0, context );
        if( match != null && match.getEvaluable() != null ) {
            Evaluable root = match.getEvaluable();
            //don't wrap no ops into a function root
            if( root instanceof Objekt ) {
                Objekt node = (Objekt)root;
                // A root that is only a no-op (constant ID 2500) makes the whole formula parse to
                // null, the same as when nothing was matched.
                if( node.getConstantID() == 2500 ) {
                    return null;
                }
            }
            // The root's position spans from the first token to the last token, which is always
            // EOF, so the list is never empty.
            FormulaRoot fr = new FormulaRoot( new Position( tree.get( 0 ), tree.get( tree.size() - 1 ) ), name );
            fr.setSubNode( root );
            return fr;
        }
        return null;
    }

    @Override
    public Evaluable parse( String formula, ParserContext context ) throws FormulaException {

        // 1002 selects the Basic syntax lexer. All three entry points use the same id so token
        // types stay consistent.
        Lexer lexer = Lexer.getLexer( 1002 );
        context.setLexer( lexer );
        List<Token> toks = lexer.getTokens( formula );
        context.setTokens( toks );
        return parse( toks, context );
    }

    @Override
    public List<Token> getTokenList( String formula ) throws FormulaException {
        Lexer lexer = Lexer.getLexer( 1002 );
        return lexer.getTokens( formula );
    }

    @Override
    public Evaluable parse( List<Token> tokens, ParserContext context ) throws FormulaException {
        // The lexer and tokens are set here too, so pre-tokenised input gets the same context
        // state as parse(String).
        context.setLexer( Lexer.getLexer( 1002 ) );
        context.setTokens( tokens );
        return parseRaw( tokens, context );
    }
}
