/*
 * Dispatches on the type of token i to one shared rule from RuleRegistry, falling back to
 * identifierRule for unlisted types. It then folds any run of index groups onto the parsed value.
 * A null from the chosen rule becomes an ExpressionRequired error, so this rule never returns
 * null.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.ast.BinaryOperator;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

/**
 * PostfixRule
 */
public class PostfixRule extends ParseRule {

    /**
     * Parses postfix.
     */
    @Override
    public ParseResult parse(int i, ParseContext parseContext) throws FormulaException {
        Token token = parseContext.getTokens().get(i);
        int tcode = token.getType();

        ParseResult parseresult = null;
        switch (tcode) {
            case 40: // '('
                parseresult = RuleRegistry.parenRule.parse(i, parseContext);
                break;

            case 400:
                parseresult = RuleRegistry.literalRule.parse(i, parseContext);
                break;

            case 410:
                parseresult = RuleRegistry.selectRule.parse(i, parseContext);
                break;

            case 420:
                parseresult = RuleRegistry.booleanLiteralRule.parse(i, parseContext);
                break;

            case 422: // do
            case 430: // while
                parseresult = RuleRegistry.loopRule.parse(i, parseContext);
                break;

            case 720:
                parseresult = RuleRegistry.keywordLiteralRule.parse(i, parseContext);
                break;

            case 730:
                parseresult = RuleRegistry.rangeRule.parse(i, parseContext);
                break;

            default:
                // TypedIdentifierRule returns null when token i starts neither a type nor a
                // declaration token, which ends in the error below.
                parseresult = RuleRegistry.identifierRule.parse(i, parseContext);
                break;
        }

        if (parseresult != null) {
            int j = i + parseresult.getValueType();
            // Only the token right after the primary is checked for 91. The loop then keeps
            // applying indexRule until it returns null.
            if (parseContext.getTokens().get(j).getType() == 91) { // followed by '['
                ParseResult pi = null;
                Evaluable divider = parseresult.getValue();
                while ((pi = RuleRegistry.indexRule.parse(j, parseContext)) != null) {
                    j = j + pi.getValueType();
                    FormulaPosition pos = new FormulaPosition(parseContext.getTokens().get(i), parseContext.getTokens().get(j - 1));
                    // Each index wraps the previous value, so with two index groups the second
                    // sits outside the first. Each node's position runs from token i to the last
                    // token consumed so far.
                    divider = new BinaryOperator(134, pi.getValue(), divider, pos);
                }
                // The primary's result object is reused, with its count widened to cover every
                // index group.
                parseresult.set(j - i, divider);
            }
            return parseresult;
        }

        throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, token);
    }

}
