package com.inet.report.formula.parser;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.FunctionNode;
import com.inet.report.formula.ast.ConstantValue;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.parser.rules.ParseRules;

import java.util.List;

/**
 * Report wrapper for the formula parser.
 * 
 */
public class FormulaCompiler extends ParserBase
{

    /**
     * Will build a formula from a list of tokens.
     * @throws FormulaException to catch errors.
     */
    private Evaluable buildFormula( List<Token> tokens, ParseContext context ) throws FormulaException
    {
        String formulaName = context.getFunctionInfo().getFunctionName() != null ? context.getFunctionInfo().getFunctionName() : "formula";

        try
        {
            // Declares the formula name as a local variable before parsing, so the body can refer
            // to it by name.
            context.declare( 602, 0, false, null, false, new Token( 301, 0, formulaName.length(), formulaName, 0, 0 ) );
        }
        catch( ReportException exp )
        {
            BaseUtils.error( exp );
        }

        ParseResult r = ParseRules.rootRule.parse( 0, context );
        if( r != null && r.getEvaluable() != null )
        {
            Evaluable e = r.getEvaluable();
            // A constant of kind 2500 as the whole result counts as no valid code, so null is
            // returned.
            if( e instanceof ConstantValue && ( (ConstantValue)e ).getKind() == 2500 )
            {
                return null;
            }
            // The position spans the first to the last token. The token list always holds at least
            // the EOF token from the lexer.
            FunctionNode rootFunction = new FunctionNode( new FormulaPosition( tokens.get( 0 ), tokens.get( tokens.size() - 1 ) ), formulaName );
            rootFunction.addArgument( e );
            return rootFunction;
        }
        return null;

    }

    @Override
    public Evaluable compile( String formula, ParseContext context ) throws FormulaException
    {
        LexerBase lexer = LexerBase.createLexer( 1002 );
        context.setLexer( lexer );
        List<Token> tokens = lexer.tokenize( formula );
        context.setTokens( tokens );
        return parseTokens( tokens, context );
    }

    /**
     * Parse tokens with underlying formula lexer.
     * 
     * @param tokens the tokens to parse.
     * @param context parse context
     * @return the evaluable formula, null if the formula had no valid code
     * @throws FormulaException if the parsing failed.
     */
    public Evaluable parseTokens( List<Token> tokens, ParseContext context ) throws FormulaException
    {
        // Sets a fresh lexer even when called from compile, so tokens from elsewhere are parsed
        // with the same lexer kind.
        context.setLexer( LexerBase.createLexer( 1002 ) );
        context.setTokens( tokens );
        Evaluable formula = buildFormula( tokens, context );
        return formula;
    }

}
