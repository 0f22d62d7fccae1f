/*
 * Turns formula text into a formula tree in two stages: the standard tokenizer produces the
 * tokens, then the expression rules build the tree. The expression rules read their tokens from
 * the ParseContext, not from a parameter. So parse and parseTokens both store the token list and a
 * standard tokenizer in the context before building. The result is wrapped in a NamedFormula whose
 * span runs from the first to the last token.
 */
package com.inet.report.formula.parser;

import com.inet.report.ReportException;
import com.inet.report.formula.ConstantFormula;
import com.inet.report.formula.Formula;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.NamedFormula;
import com.inet.report.formula.SourceSpan;
import com.inet.report.formula.parser.rules.ExpressionRules;

import java.util.List;

/**
 * Parser that is based on ExpressionRules and translates into Formula tree.
 */
public class StandardFormulaParser extends FormulaParser2 {

    /**
     * The expression rule starts at token index 0 of the tokens held in the context; tokenList
     * itself only supplies the span ends, so it must not be empty.
     */
    private Formula buildFormula( List<ParserToken> tokenList, ParseContext context ) throws FormulaException {
        ParseResult expressionResult = ExpressionRules.expressionRule.parse( 0, context );
        if( expressionResult != null && expressionResult.getFormula() != null ) {
            Formula resultFormula = expressionResult.getFormula();
            if( resultFormula instanceof ConstantFormula ) {
                try {
                    // a constant of value type 2400 yields no formula
                    if( ((ConstantFormula)resultFormula).getValueType( context.getContext() ) == 2400 ) {
                        return null;
                    }
                } catch( ReportException e ) {
                }
            }
            // When the list comes from tokenize, the last token is the EOF token, so the span
            // reaches the end of the text.
            NamedFormula formula = new NamedFormula( new SourceSpan( tokenList.get( 0 ),
                tokenList.get( tokenList.size() - 1 ) ),
                null );
            if( resultFormula == null ) {
                formula.setValueType( 11 );
            }
            formula.setFormula( expressionResult.getFormula() );
            return formula;
        }
        return null;
    }

    @Override
    public Formula parse( String formulaText, ParseContext context ) throws FormulaException {
        // The tokenizer is stored in the context before tokenizing, then the tokens are stored
        // once tokenizing completes.
        Tokenizer tokenizer = Tokenizer.create( Tokenizer.SYNTAX_STANDARD );
        context.setCurrentField( tokenizer );
        List<ParserToken> tokenList = tokenizer.tokenize( formulaText );
        context.setTokens( tokenList );
        return parseTokens( tokenList, context );
    }

    @Override
    public List<ParserToken> tokenize( String formulaText ) throws FormulaException {
        return Tokenizer.create( Tokenizer.SYNTAX_STANDARD ).tokenize( formulaText );
    }

    @Override
    public Formula parseTokens( List<ParserToken> tokenList, ParseContext context ) throws FormulaException {
        // A new standard tokenizer replaces any field set earlier, so token lists from any source
        // are read against the standard syntax.
        context.setCurrentField( Tokenizer.create( Tokenizer.SYNTAX_STANDARD ) );
        context.setTokens( tokenList );
        return buildFormula( tokenList, context );
    }

}
