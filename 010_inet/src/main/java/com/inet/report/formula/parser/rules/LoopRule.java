/*
 * Parses two loop forms into one loop node each: a leading 422 token (do, body, 430, condition)
 * and a leading 430 token (while, condition, 422, body). Body and condition are both parsed by the
 * shared operand rule, and the node is registered with the context's profile. The rule returns
 * null when the first token starts neither form.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.ast.AstFormulaBody;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * LoopRule
 */
public class LoopRule extends ParseRule {

    /**
     * Parses loop.
     */
    @Override
    public ParseResult parse(int i, ParseContext parseContext) throws FormulaException {
        List<Token> list = parseContext.getTokens();
        int j = i;
        Token keyword = list.get(j);
        int keywordcode = keyword.getType();
        // do .. while
        if (keywordcode == 422) {
            j++;
            // In this form the body comes first; adding its token count moves j onto the token
            // that must be 430.
            ParseResult result = RuleRegistry.operandRule.parse(j, parseContext);
            if (result == null) {
                throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, list.get(j));
            }
            j = j + result.getValueType();
            ParseResult operandresult = null;
            if (list.get(j).getType() == 430) {
                j++;
                operandresult = RuleRegistry.operandRule.parse(j, parseContext);
                if (operandresult == null) {
                    throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, list.get(j));
                }
                j = j + operandresult.getValueType();
            } else {
                throw FormulaParserException.create(ErrorCode.KeywordRequired, true, list.get(j), "while");
            }
            // This branch registers the node with the profile before its fields are filled, while
            // the while branch registers last. Besides the loop kind, the two branches differ only
            // in mode, 2 here versus 0 there.
            AstFormulaBody doLoop = new AstFormulaBody(AstFormulaBody.LoopKind.DO, keyword.getPosition());
            parseContext.getProfile().addLoop(doLoop);
            doLoop.setMode(2);
            doLoop.setCondition(operandresult.getValue());
            doLoop.setBody(result.getValue());
            doLoop.setPosition(new FormulaPosition(list.get(i), list.get(j - 1)));
            // The condition's result object is reused as the return value, re-set to span the
            // whole loop. Example: do, a one-token X, while, a one-token Y at i=0 gives j=4, count
            // 4 and a position over tokens 0..3.
            operandresult.set(j - i, doLoop);
            return operandresult;
        }
        // while .. do
        else if (keywordcode == 430) {
            j++;
            // Here the condition is parsed first and the body after the 422 token, the reverse of
            // the do branch.
            ParseResult operandresult = RuleRegistry.operandRule.parse(j, parseContext);
            if (operandresult == null) {
                throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, list.get(j));
            }
            j = j + operandresult.getValueType();
            ParseResult result = null;
            if (list.get(j).getType() == 422) {
                j++;
                result = RuleRegistry.operandRule.parse(j, parseContext);
                if (result == null) {
                    throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, list.get(j));
                }
                j = j + result.getValueType();
            } else {
                throw FormulaParserException.create(ErrorCode.KeywordRequired, true, list.get(j), "do");
            }
            AstFormulaBody doLoop = new AstFormulaBody(AstFormulaBody.LoopKind.WHILE, keyword.getPosition());
            doLoop.setMode(0);
            doLoop.setCondition(operandresult.getValue());
            doLoop.setBody(result.getValue());
            doLoop.setPosition(new FormulaPosition(list.get(i), list.get(j - 1)));
            operandresult.set(j - i, doLoop);
            parseContext.getProfile().addLoop(doLoop);
            return operandresult;
        }
        return null;
    }

}
