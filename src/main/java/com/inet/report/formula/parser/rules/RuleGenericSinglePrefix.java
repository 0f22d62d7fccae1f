/*
 * Wraps an operand parsed by a sub rule in a unary Operation when one configured prefix token
 * comes before it. Otherwise it passes the sub rule's result through unchanged, including null
 * when the sub rule does not match. The operation ID comes from MAPPING_OPERATION indexed by the
 * prefix token type, and the left operand stays null.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Position;
import com.inet.report.formula.ast.Operation;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.ParserReturnValue;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

public class RuleGenericSinglePrefix extends RuleBase {
    private int allowedToken;
    private RuleBase subRule;

    public RuleGenericSinglePrefix(RuleBase subRule, int allowedToken) {
        this.allowedToken = allowedToken;
        this.subRule = subRule;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ParserReturnValue getParsedValue(int startIndex, ParserContext context) throws FormulaException {
        List<Token> tokenList = context.getTokenList();
        Token firstToken = tokenList.get(startIndex);
        if (firstToken.getType() == allowedToken) {
            // A prefix with no operand after it is an error, not a non-match. For a prefix at
            // index 5 and an operand of 2 tokens, the position spans tokens 5 to 7 and the
            // returned length is 3.
            ParserReturnValue parsedValue = subRule.getParsedValue(startIndex + 1, context);
            if (parsedValue == null) {
                throw FormulaParserException.create(ErrorCode.VariableRequired, true, tokenList.get(startIndex + 1));
            }

            Operation oper = new Operation(MAPPING_OPERATION[allowedToken],
                    null,
                    parsedValue.getEvaluable(),
                    new Position(firstToken,
                            tokenList.get(startIndex + parsedValue.getMatchLength())));
            return new ParserReturnValue(1 + parsedValue.getMatchLength(), oper);
        } else {
            ParserReturnValue parsedValue = subRule.getParsedValue(startIndex, context);
            if (parsedValue != null) {
                return parsedValue;
            }
            return null;
        }
    }

}
