package com.inet.report.formula.parser;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Position;
import com.inet.report.formula.ast.FormulaRoot;
import com.inet.report.formula.ast.Objekt;
import com.inet.report.formula.parser.rules.CrystalRuleSet;

import java.util.List;

/**
 * Recursive descent parser for the Crystal syntax engine.
 *
 */
public class CrystalParser extends Parser
{

    /**
     * Build the AST
     *
     * @param toks the tokes to parse
     * @param ctx parser context
     * @return the ASTree
     * @throws FormulaException if the root Evaluable can not be created
     * @see #parse(java.util.List, com.inet.report.formula.parser.ParserContext)
     */
    private Evaluable parseRaw( List<Token> toks, ParserContext ctx ) throws FormulaException {

        // The root rule always starts matching at token index 0; the tokens themselves are reached
        // through the context, so the lexer and token list must be set on ctx before this call.
        ParserReturnValue ret = CrystalRuleSet.ROOT_RULE.getParsedValue(0, ctx);
        if (ret != null && ret.getEvaluable() != null) {
            Evaluable nRet = ret.getEvaluable();
            // A root result with constant id 2500 gives null, the same as no match, so no
            // FormulaRoot is built for it.
            if( nRet instanceof Objekt && ((Objekt)nRet).getConstantID()==2500 ) {
                return null;
            }
            /*
             * at this deep of the code we are sure, that Syntax
             * is correct.
             * first and last values are knows (see CrystalRuleSet.ROOT_RULE)
             */
            FormulaRoot rt = new FormulaRoot(new Position(toks.get(0), toks.get(toks.size() - 1)), null);

            // nRet was already checked for null above, so this branch never runs as written.
            if (nRet == null) {
                rt.setValueType(11);
            }
            rt.setSubNode(ret.getEvaluable());
            return rt;
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Evaluable parse( String formula, ParserContext ctx ) throws FormulaException {

        // A new Crystal lexer (1001) without comment tokens is made on every call, so no token
        // state is shared between parses.
        Lexer lexer = Lexer.getLexer(1001);
        ctx.setLexer(lexer);

        List<Token> toks = lexer.getTokens(formula);
        ctx.setTokens(toks);
        return parse(toks, ctx);
    }

    @Override
    public List<Token> getTokenList( String formula ) throws FormulaException {
        Lexer lexer = Lexer.getLexer(1001);
        return lexer.getTokens(formula);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Evaluable parse( List<Token> toks, ParserContext ctx ) throws FormulaException {
        // The lexer is set even though the tokens come from the caller, so that later steps
        // calling getUsedLexer still find a Crystal lexer.
        ctx.setLexer(Lexer.getLexer(1001));
        ctx.setTokens(toks);
        return parseRaw(toks, ctx);
    }

}
