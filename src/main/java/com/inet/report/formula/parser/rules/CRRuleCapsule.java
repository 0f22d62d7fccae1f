/*
 * Parses a parenthesized group into one expression, a Sequence or an Objekt of type 2500. Elements
 * are parsed with CrystalRuleSet.RULE_UNSAVECAPS and may be separated by ';' or ':'. A single
 * element is returned unwrapped, and two or more are collected into a Sequence. Any range index
 * accesses after ')' wrap the result in operation 134, and the first element's ParserReturnValue
 * is reused to return the full match. Returns null when the token is not '('.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Position;
import com.inet.report.formula.ast.EvaluableInternal;
import com.inet.report.formula.ast.Objekt;
import com.inet.report.formula.ast.Operation;
import com.inet.report.formula.ast.Sequence;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.ParserReturnValue;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * Der Hauptbereich fuer ()
 */
public class CRRuleCapsule extends RuleBase {

    @Override
    public ParserReturnValue getParsedValue(int intIndex, ParserContext context) throws FormulaException {
        List tokenList = context.getTokenList();
        Token token = (Token)tokenList.get(intIndex);
        if (token.getType() != '(') {
            return null;
        }
        int currentIndex = intIndex + 1;
        // "()" matches two tokens and yields an Objekt of type 2500 at the position of ')'.
        if (((Token)tokenList.get(currentIndex)).getType() == ')') { // Unsinniges ()
            Objekt objekt = new Objekt(2500, ((Token)tokenList.get(currentIndex)).getPosition());
            return new ParserReturnValue(2, objekt);
        }
        ParserReturnValue returnValue = CrystalRuleSet.RULE_UNSAVECAPS.getParsedValue(currentIndex, context);
        Evaluable result = null;
        if (returnValue != null) {
            currentIndex += returnValue.getMatchLength();
            token = (Token)tokenList.get(currentIndex);
            // value follows the last element parsed; it becomes null only when a separator is not
            // followed by an element, and that case chooses the error message below.
            ParserReturnValue value = returnValue;

            // Hier der Bereich fuer Klammern mit mehreren Elementen
            while ((token.getType() == ';' || token.getType() == ':')) {
                currentIndex++;
                token = (Token)tokenList.get(currentIndex);
                // Runs of separators are skipped; a ')' also passes through here and then ends the
                // loop because it is not a separator.
                if (token.getType() == ')' || token.getType() == ';' || token.getType() == ':') {
                    continue;
                }
                value = CrystalRuleSet.RULE_UNSAVECAPS.getParsedValue(currentIndex, context);
                if (value == null) { // Wenn keine Z mehr kommt, aber beliebig viele Trennzeichen vorher die Reihe lang sein koennen
                    break;
                }

                // The Sequence is created lazily when a second element appears, so a group with
                // one element and trailing separators, such as "(a;)", stays the bare element.
                if (result == null) {
                    result = new Sequence();
                    ((Sequence)result).append(returnValue.getEvaluable());
                }

                ((Sequence)result).append(value.getEvaluable());
                currentIndex += value.getMatchLength();
                token = (Token)tokenList.get(currentIndex);
            }

            if (result == null) {
                result = returnValue.getEvaluable();
            }

            // abschliessende Schachterlklammer finden
            token = (Token)tokenList.get(currentIndex);
            // A missing ')' is reported as expecting ")" if the last separator had no element
            // after it, and as expecting ";" if an element was followed by some other token.
            if (token.getType() != ')') {
                if (value == null) {
                    throw FormulaParserException.create(ErrorCode.TokenMismatch, false, (Token)tokenList.get(currentIndex), new Object[] {")"} );
                }
                throw FormulaParserException.create(ErrorCode.TokenMismatch, false, (Token)tokenList.get(currentIndex), new Object[] {";"} );
            }
            currentIndex++;
        } else {
            throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, (Token)tokenList.get(currentIndex), new Object[] {} );
        }

        // Ab hier die Funktionen der Range Index Exp
        ParserReturnValue indexValue = CrystalRuleSet.RULE_RANGEINDEX.getParsedValue(currentIndex, context);

        while (indexValue != null) {
            token = (Token)tokenList.get(currentIndex);
            // Each index access wraps the current result as the second operand, with the position
            // of the index's first token.
            result = new Operation(134, indexValue.getEvaluable(), result, token.getPosition());
            currentIndex += indexValue.getMatchLength();
            indexValue = CrystalRuleSet.RULE_RANGEINDEX.getParsedValue(currentIndex, context);
        }

        // For "(a; b)" with no index the match length is 5.
        returnValue.modify(currentIndex - intIndex, result);
        // The position runs from '(' to the last consumed token, so it also covers any index
        // accesses, and it replaces the inner element's own position.
        if (result != null && result instanceof EvaluableInternal) {
            ((EvaluableInternal)result).setPosition(new Position((Token)tokenList.get(intIndex), (Token)tokenList.get(currentIndex - 1)));
        }

        return returnValue;
    }
}
