/*
 * Parses a for loop, "for variable := from to limit [step value] do body", into a Loop of type
 * FOR. The start bound is parsed with CrystalRuleSet.RULE_PLUSMIN, while the limit, the step and
 * the body are parsed with CrystalRuleSet.RULE_UNSAVECAPS. The loop variable is looked up through
 * the context, and the context's profile must allow the loop. Returns null only when the first
 * token is not of type 420, the for keyword per the class comment; after that, any mismatch
 * throws. The body's ParserReturnValue is reused to return the Loop.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Position;
import com.inet.report.formula.ast.IVariable;
import com.inet.report.formula.ast.Loop;
import com.inet.report.formula.ast.Objekt;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.ParserReturnValue;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * for Variable Zuweisung Ausdruck to Ausdruck [step Ausdruck] do Ausdruck. Erzeugt ein Loop.
 */
public class CRRuleForstatement extends RuleBase {

    @Override
    public ParserReturnValue getParsedValue(int intIndex, ParserContext context) throws FormulaException {

        List tokenList = context.getTokenList();
        Token token = null;
        int currentIndex = intIndex;
        // lese "for" Token vorlauf
        token = (Token)tokenList.get(currentIndex++);
        if (token.getType() != 420) {
            return null;
        }

        // match VariableName exp
        token = (Token)tokenList.get(currentIndex++);
        // The loop variable must be a type 301 token.
        if (token.getType() != 301) {
            throw FormulaParserException.create(ErrorCode.IdentifierRequired, true, token, new Object[] {} );
        }
        IVariable variable = null;
        try {
            // The lookup failure keeps the ReportException's message and error code but is
            // reported at the variable token.
            variable = context.getVariable(token, false);
        } catch (ReportException ex) {
            throw FormulaParserException.create(ex.getMessage(), false, token, ex.getErrorCode());
        }

        // Das Zuweisungs-Token
        token = (Token)tokenList.get(currentIndex++);
        if (token.getType() != 708) {
            // The expected token's display name comes from the active lexer.
            throw FormulaParserException.create(ErrorCode.TokenMismatch, false, token, new Object[] {context.getUsedLexer().getTokenName(708)} );
        }

        // The start value is parsed with RULE_PLUSMIN, not the RULE_UNSAVECAPS used for the other
        // parts.
        ParserReturnValue returnValue = CrystalRuleSet.RULE_PLUSMIN.getParsedValue(currentIndex, context);
        if (returnValue == null) {
            throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, (Token)tokenList.get(currentIndex), new Object[] {} );
        }
        Evaluable from = returnValue.getEvaluable();
        currentIndex += returnValue.getMatchLength();

        // Naechster Token TO
        token = (Token)tokenList.get(currentIndex++);
        if (token.getType() != 500) {
            throw FormulaParserException.create(ErrorCode.KeywordRequired, true, token, new Object[] {"to"} );
        }

        returnValue = CrystalRuleSet.RULE_UNSAVECAPS.getParsedValue(currentIndex, context);
        if (returnValue == null) {
            // Errors for a missing limit, step or body point at the keyword before them, not at
            // the token that failed to parse.
            throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, token, new Object[] {} );
        }
        Evaluable to = returnValue.getEvaluable();
        currentIndex += returnValue.getMatchLength();
        token = (Token)tokenList.get(currentIndex);
        Evaluable step = null;
        // Optionaler Step
        if (token.getType() == 421) {
            currentIndex++;
            returnValue = CrystalRuleSet.RULE_UNSAVECAPS.getParsedValue(currentIndex, context);
            if (returnValue == null) {
                throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, token, new Object[] {} );
            }
            step = returnValue.getEvaluable();
            currentIndex += returnValue.getMatchLength();
            token = (Token)tokenList.get(currentIndex);
        }

        // Do-Exp
        token = (Token)tokenList.get(currentIndex++);
        if (token.getType() != 422) {
            throw FormulaParserException.create(ErrorCode.KeywordRequired, true, token, new Object[] {"do"} );
        }

        // Schleifenrumpf
        returnValue = CrystalRuleSet.RULE_UNSAVECAPS.getParsedValue(currentIndex, context);
        if (returnValue == null) {
            throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, token, new Object[] {} );
        }
        currentIndex += returnValue.getMatchLength();

        // The Loop's position starts at the first token, and its range ends at the last token of
        // the body.
        Token startToken = (Token)tokenList.get(intIndex);
        Loop loop = new Loop(Loop.Type.FOR, startToken.getPosition());
        // The profile check runs before any loop parts are set, so a disallowed loop fails after
        // the whole statement has been parsed.
        context.getProfile().allowesLoop(loop);

        loop.setVariableForLoop(variable);
        loop.setFrom(from);
        loop.setTo(to);
        loop.setLoopBlock(returnValue.getEvaluable());
        loop.setVariableForLoop(variable);
        loop.setPosition(new Position((Token)tokenList.get(intIndex), (Token)tokenList.get(currentIndex - 1)));

        if (step != null) {
            loop.setStep(step);
        } else {
            // Without a step, an Objekt holding Integer 1 with type 6 is used; e.g. "for i := 1 to
            // 3 do x" then steps by 1.
            loop.setStep(new Objekt(Integer.valueOf(1), 6, startToken.getPosition()));
        }

        // For "for i := 1 to 3 do x" the 8 tokens from 'for' through x give a match length of 8.
        returnValue.modify(currentIndex - intIndex, loop);
        return returnValue;
    }
}
