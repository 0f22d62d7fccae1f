/*
 * Turns a token of type 263 into a constant of kind 11, then folds any index groups that follow
 * onto it. Each index group wraps the value so far in a binary operator of kind 134. For any other
 * token type it returns null.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.ast.BinaryOperator;
import com.inet.report.formula.ast.ConstantValue;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * ListRule
 */
public class ListRule extends ParseRule {

    /**
     * Parses list.
     */
    @Override
    public ParseResult parse(int i, ParseContext parseContext) throws FormulaException {
        List<Token> list = parseContext.getTokens();
        Token token = list.get(i);
        int tcode = token.getType();

        // Example: if the first index group consumes 3 tokens starting at i+1, j becomes i+4, the
        // node spans tokens i..i+3 and the result's count becomes 4.
        if (tcode == 263) {
            ParseResult parseresult = new ParseResult(1, new ConstantValue(token.getContent(), 11, token.getPosition()));
            ParseResult parseresult1 = null;
            int j = i + 1;
            while ((parseresult1 = RuleRegistry.indexRule.parse(j, parseContext)) != null) {
                j = j + parseresult1.getValueType();
                BinaryOperator pfnindex = new BinaryOperator(134, parseresult1.getValue(), parseresult.getValue(),
                    new FormulaPosition(list.get(i), list.get(j - 1)));
                parseresult.set(j - i, pfnindex);
            }
            return parseresult;
        }
        return null;
    }

}
