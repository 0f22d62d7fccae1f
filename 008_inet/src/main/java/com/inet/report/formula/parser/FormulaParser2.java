package com.inet.report.formula.parser;

import com.inet.report.ReportException;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.ConstantNode;
import com.inet.report.formula.ExpressionHolder;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.TextRange;
import com.inet.report.formula.parser.rules.RuleTable;

import java.util.List;

/**
 * Formula parser for the formula language that uses a rule based tokenizer and parser.
 */
public class FormulaParser2 extends FormulaParser {

    private ParseContext reader;

    /**
     * Create a new parser
     * 
     * @param evalContext
     *            the formula context
     * @param functionLibrary
     *            the function library
     */
    public FormulaParser2( EvalContext evalContext, FunctionBuilder functionLibrary ) {
        reader = new ParseContext( evalContext, Tokenizer.create( 1002 ), functionLibrary );
    }

    /**
     * build a formula node
     * 
     * @param formula
     *            the formula tokens
     * @return the expression holder encapsulating the formula node or null if no expression was read or it is a
     *         constant of the excluded value type
     * @throws FormulaException
     *             if reading input failed
     */
    private FormulaNode buildFormula( List<Token> formula ) throws FormulaException {
        try {
            // Declares an implicit local variable named "formula" before parsing; the
            // ReportException, such as one for an existing declaration, is ignored so parsing goes
            // on.
            reader.declareVariable( 602, 0, false, null, false, new Token( 301, 0, 7, "formula",
                0, 0 ) );
        } catch( ReportException e ) {
        }
        ParseResult result = RuleTable.primary.parse( 0, reader );
        if( result == null || result.getFormula() == null ) {
            return null;
        }
        FormulaNode node = result.getFormula();
        // A constant whose value type is 2400 yields null, as for an empty formula; failure to get
        // the value type is ignored and the constant is kept.
        if( node instanceof ConstantNode ) {
            try {
                if( ((ConstantNode)node).getValueType( reader.getFormula() ) == 2400 ) {
                    // a constant of this value type is not treated as a formula
                    return null;
                }
            } catch( ReportException e ) {
            }
        }
        // The range runs from the first to the last token; the token list always ends with the end
        // token, so get(0) is safe for empty input.
        ExpressionHolder holder = new ExpressionHolder( new TextRange( formula.get( 0 ), formula.get( formula.size() - 1 ) ) );
        // node cannot be null here after the check above, so this block does not run as written.
        if( node == null ) {
            reader.resolveVariable( new Token( 301, 0, 7, "formula", 0, 0 ), false ).setValueType( 11 );
            holder.setValueType( 11 );
        }

        holder.setExpression( node );
        return holder;
    }

    @Override
    public FormulaNode parse( String formula ) throws FormulaException {
        return buildFormula( tokenize( formula ) );
    }

    /**
     * Create a list of tokens from the formula string
     * 
     * @param formula
     *            the formula string
     * @return the list of tokens
     * @throws FormulaException
     *             if the formula is invalid
     */
    public List tokenize( String formula ) throws FormulaException {
        // The context is reset first so tokens and variables from an earlier call on this parser
        // do not carry over.
        reader.reset();
        reader.parse( formula );
        return reader.getTokens();
    }

}
