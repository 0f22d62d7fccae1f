package com.inet.report.formula.parser;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.DelegatingNode;
import com.inet.report.formula.ast.Constant;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.parser.rules.RuleRegistry;

import java.util.List;

/**
 * This class knows how to parse a Formula string into a tree(see {@link Evaluable}) which can be evaluated. 
 */
public class FormulaParser2 extends Parser {

    /**
     * Is able to parse a field.
     * 
     * @param tokens
     *            the tokens to parse
     * @param context
     *            the parser context
     * @return the Evaluable tree or null
     * @throws FormulaException
     *             if the parser has an error
     */
    private Evaluable buildEvaluable(List<Token> tokens, ParserContext context) throws FormulaException {

        // Parsing starts at token index 0 of the tokens stored in the context, not of the tokens
        // parameter.
        ParseResult result = RuleRegistry.rootRule.parse(0, context);
        if (result != null && result.getValue() != null) {
            Evaluable value = result.getValue();
            // A Constant with id 2500 yields no tree, just like a missing parse result.
            if (value instanceof Constant && ((Constant)value).getId() == 2500) {
                return null;
            }
            // The tokens are never empty, because the tokenizer always ends them with the EOF
            // token. The node spans from the first token to EOF.
            DelegatingNode node = new DelegatingNode(new SourcePosition(tokens.get(0), tokens.get(tokens.size() - 1)), null);
            if (value == null) {
                node.setValueType(11);
            }
            node.setValue(result.getValue());
            return node;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Evaluable parse(String formulaName, ParserContext context) throws FormulaException {
        // forSyntax creates a non-lenient tokenizer. Unterminated strings, references, datetimes
        // or block comments throw instead of producing tokens.
        ParserFactory parser = ParserFactory.forSyntax(1001);
        context.setTokenizer(parser);
        List<Token> tokens = parser.tokenize(formulaName);
        context.setTokens(tokens);
        return parseTokens(tokens, context);
    }

    /**
     * @param tokens the tokens from the lexical analysis
     * @param context the parser context
     * @return the abstract syntax tree for the tokens
     * @throws FormulaException if the parser has a critical error
     */
    public Evaluable parseTokens(List<Token> tokens, ParserContext context) throws FormulaException {
        // A fresh tokenizer replaces any tokenizer set earlier, including the one parse just used.
        // The tokens reach the context only through setTokens.
        context.setTokenizer(ParserFactory.forSyntax(1001));
        context.setTokens(tokens);
        return buildEvaluable(tokens, context);
    }
}
