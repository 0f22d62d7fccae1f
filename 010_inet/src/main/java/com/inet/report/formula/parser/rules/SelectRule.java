/*
 * Parses a multi-way selection: token 410 and a subject expression, then any number of 411 cases.
 * Each case has one or more comma-separated tests, a 58 token and a result. An optional 412
 * default follows, with 58 and an expression. The cases are flattened into two parallel arrays on
 * a SELECT ConditionalNode, one entry per test, and the subject's result object is reused to carry
 * the node and the total token count.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.ast.ConditionalNode;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * SelectRule
 */
public class SelectRule extends ParseRule {

    /**
     * Parses select.
     */
    @Override
    public ParseResult parse(int i, ParseContext parseContext) throws FormulaException {
        List<Token> list = parseContext.getTokens();
        int j = i;
        if (list.get(j).getType() == 410) {
            j++;
        } else {
            return null;
        }
        ConditionalNode ifexpr = new ConditionalNode(ConditionalNode.ConditionType.SELECT);

        // size counts tests rather than cases, because every test gets its own slot in the
        // flattened arrays.
        int size = 0; // count of all tests
        ArrayList<ArrayList<Evaluable>> whens = new ArrayList<ArrayList<Evaluable>>();
        ArrayList<Evaluable> thens = new ArrayList<Evaluable>();
        boolean hasElse = false;

        ParseResult parseresult = RuleRegistry.operandRule.parse(j, parseContext);
        if (parseresult == null) {
            throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, list.get(j));
        }
        j += parseresult.getValueType();
        ArrayList<Evaluable> testExprs;

        Token token = list.get(j);
        while (token.getType() == 411) {
            ParseResult pcond;
            j++;

            testExprs = new ArrayList<Evaluable>();
            // A test that begins with token 713 goes to listItemRule and any other test to
            // operandRule; the same choice repeats after each comma.
            if (list.get(j).getType() == 713) {
                pcond = RuleRegistry.listItemRule.parse(j, parseContext);
            } else {
                pcond = RuleRegistry.operandRule.parse(j, parseContext);
            }
            if (pcond == null) {
                throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, list.get(j));
            }
            j += pcond.getValueType(); // step over
            testExprs.add(pcond.getValue());
            size++;

            token = list.get(j);
            while (token.getType() == 44) { // ','
                j++;
                if (list.get(j).getType() == 713) {
                    pcond = RuleRegistry.listItemRule.parse(j, parseContext);
                } else {
                    pcond = RuleRegistry.operandRule.parse(j, parseContext);
                }
                if (pcond == null) {
                    // A missing test after a comma reports BoolExpressionRequired, while a missing
                    // first test in a case reports ExpressionRequired.
                    throw FormulaParserException.create(ErrorCode.BoolExpressionRequired, true, list.get(j));
                }
                j += pcond.getValueType(); // step over
                testExprs.add(pcond.getValue());
                size++;

                token = list.get(j);
            }

            // Every case must close its tests with 58 before the result expression. The lexer
            // supplies the token's display name for the error.
            if (token.getType() != 58) { // ':'
                throw FormulaParserException.create(ErrorCode.TokenMismatch, false, list.get(j), parseContext
                    .getLexer().getTokenName(58));
            }
            j++;

            ParseResult exprResult = RuleRegistry.operandRule.parse(j, parseContext);
            if (exprResult == null) {
                throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, list.get(j));
            }
            j += exprResult.getValueType(); // step over

            whens.add(testExprs);
            thens.add(exprResult.getValue());

            token = list.get(j);
        }

        // A 412 not followed by 58 throws. Only one default is read, since the case loop has
        // already ended.
        if (list.get(j).getType() == 412) {
            j++;
            if (list.get(j).getType() == 58) {
                j++;

                ParseResult pelse = RuleRegistry.operandRule.parse(j, parseContext);
                if (pelse == null) {
                    throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, list.get(j));
                }
                j += pelse.getValueType(); // step over
                ifexpr.setDefaultExpr(pelse.getValue());
                hasElse = true;
            } else {
                throw FormulaParserException.create(ErrorCode.TokenMismatch, false, list.get(j), parseContext
                    .getLexer().getTokenName(58));
            }
        }

        // At least one case or a default is required. With only a default, both arrays are built
        // with length 0.
        if ((whens.size() == 0) && !hasElse) {
            throw FormulaParserException.create(ErrorCode.KeywordRequired, true, list.get(j),
                "case");
        }

        ifexpr.setCondition(parseresult.getValue());
        Evaluable whenValues[] = new Evaluable[size];
        Evaluable thenValues[] = new Evaluable[size];

        size = 0;
        // Example: case A, B : X and case C : Y give size 3, whenValues [A, B, C] and thenValues
        // [X, X, Y]. A case's result repeats once for each of its tests.
        for (int whenIndex = 0; whenIndex < thens.size(); whenIndex++) {
            Evaluable thenExpr = thens.get(whenIndex);
            ArrayList<Evaluable> conditions = whens.get(whenIndex);
            for (Iterator<Evaluable> iter = conditions.iterator(); iter.hasNext();) {
                whenValues[size] = iter.next();
                thenValues[size] = thenExpr;

                size++;
            }
        }
        ifexpr.setWhenValues(whenValues);
        ifexpr.setResultValues(thenValues);
        ifexpr.setPosition(new FormulaPosition(list.get(i), list.get(j - 1)));
        // The count j-i covers everything from the 410 token through the last token of the final
        // expression.
        parseresult.set(j - i, ifexpr);
        return parseresult;
    }

}
