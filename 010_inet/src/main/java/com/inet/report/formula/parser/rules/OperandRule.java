/*
 * Parses one operand at token i. It recognises an exit-loop pair (423 then 420 or 430), an
 * assignment to a plain variable (301 then 708), and an assignment to an indexed variable (301, an
 * index, then 708). Anything else goes to the chain that starts at the registry's isRule. It never
 * returns null: when nothing matches it throws ExpressionRequired at token i.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.ast.AssignNode;
import com.inet.report.formula.ast.ExitLoop;
import com.inet.report.formula.ast.NamedVariable;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * OperandRule
 */
public class OperandRule extends ParseRule {

    /**
     * Parses operand.
     */
    @Override
    public ParseResult parse(int i, ParseContext parseContext) throws FormulaException {
        List<Token> list = parseContext.getTokens();
        Token token = list.get(i);
        int tcode = token.getType();
        Token nextToken = null;
        // -1 marks that no token follows i, so a 423 or 301 at the end of the list takes the error
        // or fall-through path.
        int nextcode = -1;
        if (list.size() > i + 1) {
            nextToken = list.get(i + 1);
            nextcode = nextToken.getType();
        }
        if (tcode == 423) {
            if (nextcode == 420) {
                return new ParseResult(2, new ExitLoop(new FormulaPosition(token, nextToken), false));
            } else if (nextcode == 430) {
                return new ParseResult(2, new ExitLoop(new FormulaPosition(token, nextToken), false));
            }
            // A 423 followed by any other token is rejected, with for and while named as the
            // keywords that may follow.
            throw FormulaParserException.create(ErrorCode.KeywordRequired, true, token, "for", "while");
        }
        if (tcode == 301) {
            if (nextcode == 708) { // variable assigned
                ParseResult leftOperand = null;
                NamedVariable variable = parseContext.resolveVariable(token, false);

                // right side
                leftOperand = RuleRegistry.operandRule.parse(i + 2, parseContext);
                // The right side starts after the variable and the 708 token. The returned object
                // is the right side's own result, re-set to span the whole assignment.
                if (leftOperand != null) {
                    // Example: x, 708 and a one-token value at i=0 give a last-token index of
                    // 0+1+1=2 and a count of 2+1=3.
                    FormulaPosition pos = new FormulaPosition(token, list.get(i + 1 + leftOperand.getValueType()));
                    AssignNode assignOperator = new AssignNode(variable, leftOperand.getValue(), pos);
                    leftOperand.set(2 + leftOperand.getValueType(), assignOperator);
                    return leftOperand;
                }
                throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, token);

            } else if (nextcode == 91) { // '['
                int j = i;
                ParseResult divider;

                j++;
                divider = RuleRegistry.indexRule.parse(j, parseContext);
                if (divider == null) {
                    throw FormulaParserException.create(ErrorCode.RangeIndexRequired, true, nextToken);
                }
                j += divider.getValueType();
                // bracket is the token right after the index. The post-increment leaves j on the
                // first token of the right side.
                Token bracket = list.get(j++);
                if (bracket.getType() == 708) { // array assigned
                    ParseResult leftOperand = null;
                    NamedVariable variable = parseContext.resolveVariable(token, false);

                    // right side
                    leftOperand = RuleRegistry.operandRule.parse(j, parseContext);
                    if (leftOperand != null) {
                        FormulaPosition pos = new FormulaPosition(token, list.get(j + leftOperand.getValueType() - 1));
                        AssignNode assignOperator = new AssignNode(variable, leftOperand.getValue(), divider.getValue(),
                            pos);
                        // Example: if the index at i+1 takes 3 tokens, bracket is at i+4 and the
                        // value starts at i+5. One value token then gives a count of 5+1=6.
                        leftOperand.set(j - i + leftOperand.getValueType(), assignOperator);
                        return leftOperand;
                    }
                    throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, bracket);
                }
            }
        }
        // An indexed variable without 708 also lands here. The already parsed index is dropped,
        // and the whole operand, index included, is parsed again from i.
        ParseResult operandresult = RuleRegistry.isRule.parse(i, parseContext);
        if (operandresult != null) {
            return operandresult;
        }
        throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, token);
    }

}
