/*
 * Parses a bracketed list of expressions into an Objekt, then wraps it in one indexing Operation
 * for each range index that follows. Elements come from CrystalRuleSet.RULE_MATHEXP and index
 * accesses from CrystalRuleSet.RULE_RANGEINDEX. The ParserReturnValue of the first element is
 * reused and modified at the end to carry the whole match length and the final tree. Returns null
 * when the start token is not '[', so callers such as CRRuleAtom can try their next rule.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Position;
import com.inet.report.formula.ast.EvaluableBase;
import com.inet.report.formula.ast.EvaluableInternal;
import com.inet.report.formula.ast.Objekt;
import com.inet.report.formula.ast.Operation;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.ParserReturnValue;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses an array [Z0, Z1, ..., Z(n)] with optional following index accesses.
 */

public class CRRuleArray extends RuleBase {

    @Override
    public ParserReturnValue getParsedValue(int intIndex, ParserContext context) throws FormulaException {

        List tokenList = context.getTokenList();
        Token token = (Token)tokenList.get(intIndex);
        if (token.getType() != '[') {
            return null;
        }
        EvaluableBase objekt = null;
        ParserReturnValue returnValue = null;
        int currentIndex = intIndex + 1;
        // An immediate ']' yields an Objekt with no elements; e.g. "[]" gives a length of 2 here,
        // and the later increment past ']' also lands on 2.
        if (((Token)tokenList.get(currentIndex)).getType() == ']') {
            objekt = new Objekt(new Evaluable[0], ((Token)tokenList.get(currentIndex)).getPosition()); //EMPTY
            returnValue = new ParserReturnValue(2, objekt);
        } else {
            returnValue = CrystalRuleSet.RULE_MATHEXP.getParsedValue(currentIndex, context);
            if (returnValue == null) {
                throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, (Token)tokenList.get(currentIndex), new Object[]{} );
            }
            currentIndex += returnValue.getMatchLength();
            Token nextToken = (Token)tokenList.get(currentIndex);
            if (nextToken.getType() != ']') {
                // Two or more elements are gathered in a list; each must be preceded by a comma
                // (type 44), and the loop ends only on ']'.
                ArrayList evaluableList = new ArrayList(3);
                evaluableList.add(returnValue.getEvaluable());

                while (true) {
                    if (nextToken.getType() == 44) { //comma
                        currentIndex++;
                    } else {
                        throw FormulaParserException.create(ErrorCode.TokenMismatch, false, (Token)tokenList.get(currentIndex), new Object[]{")", "'"});
                    }
                    ParserReturnValue elementValue = CrystalRuleSet.RULE_MATHEXP.getParsedValue(currentIndex, context);
                    if (elementValue == null) {
                        throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, (Token)tokenList.get(currentIndex), new Object[]{} );
                    }
                    evaluableList.add(elementValue.getEvaluable());
                    currentIndex += elementValue.getMatchLength();
                    nextToken = (Token)tokenList.get(currentIndex);
                    if (nextToken.getType() == ']') {
                        break;
                    }
                }
                // For "[1, 2]" the tokens are [ 1 , 2 ], so the list holds both elements and
                // currentIndex stops on ']' at 4.
                objekt = new Objekt((Evaluable[])evaluableList.toArray(new Evaluable[evaluableList.size()]), token.getPosition());
            } else {
                objekt = new Objekt(new Evaluable[]{returnValue.getEvaluable()}, token.getPosition());
            }
        }

        // The position is widened to run from '[' through the closing ']' that currentIndex points
        // at.
        if (objekt instanceof EvaluableInternal) {
            ((EvaluableInternal)objekt).setPosition(new Position((Token)tokenList.get(intIndex), (Token)tokenList.get(currentIndex)));
        }
        // Ab hier die Funktionen der Range Index Exp
        currentIndex++;

        ParserReturnValue indexValue = CrystalRuleSet.RULE_RANGEINDEX.getParsedValue(currentIndex, context);

        while (indexValue != null) {
            Token indexToken = (Token)tokenList.get(currentIndex);
            // Each index access nests the previous result as the second operand of operation 134,
            // so "[1,2][1][1]" builds two Operations, the innermost holding the array.
            objekt = new Operation(134, indexValue.getEvaluable(), objekt, indexToken.getPosition());
            currentIndex += indexValue.getMatchLength();

            indexValue = CrystalRuleSet.RULE_RANGEINDEX.getParsedValue(currentIndex, context);
        }

        // The match length counts from '[' to the last consumed token; the "[1, 2]" example gives
        // 5.
        returnValue.modify(currentIndex - intIndex, objekt);
        return returnValue;
    }
}
