/*
 * Parses a 720 token, an optional 721 token that sets the global flag, an identifier of type 301
 * and a bracketed index expression into an AssignmentNode carrying the variable, the index and
 * that flag. It reuses the index's ParseResult, widened to the whole span; a first token other
 * than 720 returns null, while after a 720 any missing part throws.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.AssignmentNode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.TextRange;
import com.inet.report.formula.Variable;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * Parses an indexed variable: a leading marker token, an optional modifier,
 * an identifier and an index expression in brackets.
 */
public class IndexedVariableRule extends Rule {

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse(int pos, ParseContext context) throws FormulaException {
        //look for array access
        List<Token> tokens = context.getTokens();
        int start = pos;
        if(tokens.get(pos).getType() == 720){
            pos++;
            //we have an array access
            boolean isGlobal = false;
            if(tokens.get(pos).getType()== 721){
                isGlobal = true;
                pos++;
            }
            //now an identifier is required
            final Token token = tokens.get(pos);
            if(token.getType()==301){
                // Resolution happens before any bracket check, so its errors are reported first.
                Variable var = context.resolveVariable(token, false);
                pos++;
                Token bracketToken = tokens.get(pos);
                if (bracketToken.getType() != 91) { // '['
                    // The expected text comes from the context's syntax, not from a fixed
                    // character.
                    throw FormulaParserException.create("TokenMismatch", false, bracketToken, new Object[] {context.getSyntax().getTokenText(91)});
                }
                pos++;
                //parse index
                ParseResult exRes = ExpressionRules.expressionRule.parse(pos, context);
                if(exRes == null){
                    throw FormulaParserException.create("ExpressionRequired", true, bracketToken, new Object[] {});
                }
                pos += exRes.getKind();
                final Token closeToken = tokens.get(pos);
                if (closeToken.getType() != 93) { // ']'
                    throw FormulaParserException.create("TokenMismatch", false, closeToken, new Object[] {context.getSyntax().getTokenText(93)});
                }
                pos++;
                // Example 720 x [ i ]: five tokens, so kind is 5 and the range runs from 720 to
                // ']'; with 721 it is 6.
                exRes.update(pos-start, new AssignmentNode(var, exRes.getFormula(), isGlobal, new TextRange(tokens.get(start), tokens.get(pos - 1)) ));
                return exRes;
            } else{
                throw FormulaParserException.create("IdentifierRequired", true, token, new Object[] {});
            }
        }
        // Null lets the next rule try.
        return null;
    }
}
