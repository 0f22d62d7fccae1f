/*
 * Parses a whole formula starting at the given index and requires the input to end at a token of
 * type 1000. Leading ';' tokens are skipped, and one optional user function declaration (type 350)
 * may come first. Expressions parsed by CrystalRuleSet.RULE_UNSAVECAPS and separated by ';' are
 * combined into a Sequence, with the function declaration first, whenever more than one node
 * results. Input that is empty or only ';' gives an Objekt of type 2500 with match length 0.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaUtils;
import com.inet.report.formula.Position;
import com.inet.report.formula.ast.Objekt;
import com.inet.report.formula.ast.Sequence;
import com.inet.report.formula.ast.UserFunctionDeclaration;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.ParserReturnValue;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * The entry rule for the formula parsing.
 */
public class CRRuleFormula extends RuleBase {

    @Override
    public ParserReturnValue getParsedValue(int intIndex, ParserContext context) throws FormulaException {
        List tokenList = context.getTokenList();
        int index = intIndex;
        // Skip Leading zeilenumbrueche
        while (((Token)tokenList.get(index)).getType() == ';') {
            index++;
        }

        if (((Token)tokenList.get(index)).getType() == 1000) { // Nur Zeilenumbrueche oder leer
            Objekt objekt = new Objekt(2500, ((Token)tokenList.get(index)).getPosition());
            // The match length is 0 even when ';' tokens were skipped.
            return new ParserReturnValue(0, objekt);
        }

        ParserReturnValue result = null;

        UserFunctionDeclaration userFunction = null;
        // Allow function define in the front
        if (((Token)tokenList.get(index)).getType() == 350) {
            result = CrystalRuleSet.RULE_FUNCTION.getParsedValue(index, context);
            // The function rule's result is used as the return value if no expression follows, but
            // that case throws below.
            userFunction = (UserFunctionDeclaration)result.getEvaluable();
            index += result.getMatchLength();
        }

        ParserReturnValue returnValue = CrystalRuleSet.RULE_UNSAVECAPS.getParsedValue(index, context);
        Sequence mainLoop = null;
        if (returnValue != null) {
            result = returnValue;
            index += returnValue.getMatchLength();
            // Separators after an expression are consumed one by one; runs of ';' and a trailing
            // ';' before the end token are allowed.
            while (((Token)tokenList.get(index)).getType() == ';') {
                // Ignore the strichpunkt
                index++;
                Token token = (Token)tokenList.get(index);
                if (token.getType() == 1000 || token.getType() == ';') {
                    continue;
                }// Ende-> keine weiteren Z mehr
                returnValue = CrystalRuleSet.RULE_UNSAVECAPS.getParsedValue(index, context);
                if (returnValue == null) { // Wenn keine Z mehr kommt, aber @beliebig viele Strichpunkte vorher die Reihe lang sein koennen
                    break;
                }
                // Sequenz beim ersten weiteren Ausdruck anlegen
                if (mainLoop == null) {
                    mainLoop = new Sequence();
                    if (userFunction != null) {
                        mainLoop.append(userFunction);
                    }
                    mainLoop.append(result.getEvaluable());
                }
                Evaluable evaluable = returnValue.getEvaluable();
                mainLoop.append(evaluable);
                index += returnValue.getMatchLength();
            }
            // A function declaration followed by a single expression still needs a Sequence so
            // that the declaration is kept.
            if (userFunction != null && mainLoop == null) {
                mainLoop = new Sequence();
                mainLoop.append(userFunction);
                mainLoop.append(result.getEvaluable());
            }
            if (mainLoop != null) // Ob es Prinzipiell mehr ZEilen gibt
            {
                // The length is widened to cover everything up to the end token; with only one
                // expression and no function, the length stays that of the expression alone.
                result.modify(index - intIndex, mainLoop);
            }
        } else {
            // no expression found
            if (userFunction != null) {
                throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, (Token)tokenList.get(index), new Object[] {} );
            }

        }

        Token token = (Token)tokenList.get(index);
        // Every path that gets here without the end token throws, with a position from that token
        // to the last token; this includes content that no rule could parse, so the returned
        // result is never null.
        if (token.getType() != 1000) {
            if (token.getType() != 1000) {
                throw FormulaUtils.createFormulaException(FormulaParserException.create(ErrorCode.UnfinishedFormula, true, token, new Object[] {} ), new Position(token, (Token)tokenList.get(tokenList.size() - 1)));
            }
        }

        return result;
    }
}
