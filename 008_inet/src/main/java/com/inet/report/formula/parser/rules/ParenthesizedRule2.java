/*
 * Parses '(' inner ')' by delegating the contents to the inner expression rule, then widens that
 * rule's result to cover both parentheses instead of building a new node.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.LocatedFormula;
import com.inet.report.formula.TextRange;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * Parses parentheses
 */
public class ParenthesizedRule2 extends Rule {

    /**
     * Parenthesis Grammar:
     * parenthesized_expression -> '(' inner_expression ')'
     * 
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse(int pos, ParseContext context) throws FormulaException {
        //look for left parantheses
        List<Token> tokens = context.getTokens();
        if (tokens.get(pos).getType() == 40) { // '('
            //parse the inner expression
            ParseResult inner = RuleTable.innerExpressionRule.parse(pos+1,  context);
            if (inner != null) {
                // pos now points at the token right after the inner expression, where ')' must be.
                pos += 1+inner.getKind();
                //look for a right parantheses
                Token token = tokens.get(pos);
                if (token.getType() == 41) { // ')'
                    final FormulaNode foundFormula = inner.getFormula();
                    // pos - kind - 1 is the '(' index: for ( a + b ), kind is 3 and ')' sits at
                    // pos, so pos - 4 is '(' and a located formula spans both parentheses.
                    if (foundFormula != null && foundFormula instanceof LocatedFormula) {
                        ((LocatedFormula) foundFormula).setLocation(new TextRange(tokens.get(pos - inner.getKind() - 1), token));
                    }
                    //Update ParseResult, its kind includes both parentheses
                    inner.update(inner.getKind() + 2, inner.getFormula());
                    return inner;
                } else {
                    throw FormulaParserException.create("TokenMismatch", false, token, new Object[] {")"});
                }
            } else {
                // A null inner result throws RangeIndexRequired at the token after '('.
                throw FormulaParserException.create("RangeIndexRequired", true, tokens.get(pos + 1), new Object[0]);
            }
        }
        // Null lets the next rule try.
        return null;
    }
}
