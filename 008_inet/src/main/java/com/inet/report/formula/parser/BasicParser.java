package com.inet.report.formula.parser;

import com.inet.report.ReportException;
import com.inet.report.formula.ConstantNode;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.ExpressionHolder;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.TextRange;
import com.inet.report.formula.parser.rules.ExpressionRules;

import java.util.List;

/**
 * Parses formula text of syntax 1001 into an {@link ExpressionHolder}.
 */
public class BasicParser extends FormulaParser
{

    /** Because of the tokenizer and parser the parser needs a context. */
    private ParseContext context;

    /**
     * Creates a new parser.
     * @param formula the current {@link EvalContext}, not <code>null</code>.
     * @param constants the function builder, or <code>null</code> to use the shared one.
     */
    public BasicParser( EvalContext formula, FunctionBuilder constants )
    {
        context = new ParseContext( formula, Tokenizer.create( 1001 ),
                                    constants != null ? constants : getSharedConstants() );
    }

    /**
     * Build a formula tree from the given tokens.
     * 
     * @param tokens Tokens of the pre scan
     * @return The parse tree or <code>null</code> if nothing could be built.
     * @throws FormulaException
     */
    private FormulaNode buildFunctionCall( List tokens ) throws FormulaException
    {
        // Parsing starts at token index 0 of the context's tokens.
        ParseResult result = ExpressionRules.EXPRESSION.apply( 0, context );
        if( result == null || result.getFormula() == null )
        {
            return null;
        }
        FormulaNode tree = result.getFormula();
        if( tree instanceof ConstantNode )
        {
            try
            {
                // A constant of value type 2400 counts as no result, and null is returned.
                if( ( (ConstantNode)tree ).getValueType( context.getFormula() ) == 2400 )
                {
                    return null;
                }
            }
            catch( ReportException e )
            {
                // the value type is not known yet
            }
        }
        // The text range spans from the first token to the end token, so the token list is never
        // empty here.
        ExpressionHolder formula = new ExpressionHolder( new TextRange( (Token)tokens.get( 0 ), (Token)tokens
            .get( tokens.size() - 1 ) ) );
        if( tree == null )
        {
            formula.setValueType( 11 );
        }
        formula.setExpression( result.getFormula() );
        return formula;
    }

    @Override
    public FormulaNode parse( String text ) throws FormulaException
    {
        List tokens = this.tokenize(text);
        return this.buildFromTokens(tokens);
    }

    public FormulaNode buildFromTokens( List rawTokens ) throws FormulaException
    {
        return buildFunctionCall( rawTokens );
    }

    public List tokenize( String rawText ) throws FormulaException
    {
        // Resets the local variables before tokenizing, so that declarations from an earlier
        // formula do not leak into this one.
        context.reset();
        context.parse( rawText );
        List tokens = context.getTokens();
        return tokens;
    }

}
