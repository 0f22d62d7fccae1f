/*
 * Parses a left-associative chain of operands separated by any of a configured set of operator
 * tokens, with each operand parsed by the sub rule. Each matched operator folds the tree built so
 * far and the next operand into a new Operation, so a op1 b op2 c becomes op2 applied to (a op1 b)
 * and c. The result is null when the first operand does not match.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Position;
import com.inet.report.formula.ast.Operation;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.ParserReturnValue;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

public class RuleGenericTerms extends RuleBase {
    private int[] allowedTokens;
    private RuleBase subRule;

    public RuleGenericTerms(RuleBase subRule, int[] allowedTokens) {
        this.allowedTokens = allowedTokens;
        this.subRule = subRule;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ParserReturnValue getParsedValue(int startIndex, ParserContext context) throws FormulaException {
        List<Token> tokenList = context.getTokenList();
        int pos = startIndex;
        Token operTkn = tokenList.get(pos);
        ParserReturnValue parsedValue = subRule.getParsedValue(pos, context); // first Term
        if (parsedValue != null) {
            int operator = 0;
            Evaluable condition = parsedValue.getEvaluable();
            pos += parsedValue.getMatchLength();

            boolean moreComp = true; // check if for more compare operators
            while (moreComp) {
                operTkn = tokenList.get(pos);
                moreComp = false;

                for (int allowdTKN : allowedTokens) {
                    if (allowdTKN == operTkn.getType()) {
                        moreComp = true;
                        operator = MAPPING_OPERATION[operTkn.getType()];
                    }
                }

                if (moreComp) {// parse the other value
                    pos++; // next term
                    // An operator must be followed by an operand; if none is found, that is an
                    // error rather than the end of the chain.
                    parsedValue = subRule.getParsedValue(pos, context);
                    if (parsedValue != null) {
                        pos += parsedValue.getMatchLength();
                        // The position of each node runs from the first token of the chain to the
                        // last token of the operand just parsed.
                        Position pos1 = new Position(tokenList.get(startIndex), tokenList.get(pos - 1));
                        Operation oper = new Operation(operator, condition, parsedValue.getEvaluable(), pos1);
                        condition = oper;
                    } else {
                        String[] expectedToken = new String[allowedTokens.length];
                        for (int k = 0; k < allowedTokens.length; k++) {
                            expectedToken[k] = context.getUsedLexer().getTokenName(allowedTokens[k]);
                        }
                        throw FormulaParserException.create(ErrorCode.ValueRequired, true, tokenList.get(pos));
                    }
                }
            }
            // If no operator was found, the sub rule's result is returned as is. Otherwise the
            // length is computed again over the whole chain: with a one-token first operand at 0,
            // an operator at 1 and a two-token operand at 2, pos ends at 4 and the result covers 4
            // tokens.
            if (condition != parsedValue.getEvaluable()) {
                parsedValue = new ParserReturnValue(pos - startIndex, condition);
            }
        }
        return parsedValue;
    }
}
