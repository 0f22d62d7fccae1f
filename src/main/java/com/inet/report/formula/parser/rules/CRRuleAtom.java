/*
 * Parses the innermost operand of an expression from the token at the given index. Number, boolean
 * and date-time tokens are built directly, with date-time values turned into a function call that
 * the context's profile must allow. Any other token is offered in turn to the string, reference,
 * array, identifier-call and capsule rules of CrystalRuleSet, and the first non-null result wins,
 * so this order decides which rule gets an ambiguous token.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.Objekt;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.FunctionFactory;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.ParserReturnValue;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * Returns the most abstract values of an expression (literals, strings,
 * references, arrays, identifiers and capsules).
 */
public class CRRuleAtom extends RuleBase {

    /**
     * Function reference passed to the function factory for every type 264 token.
     */
    private static final FunctionFactory.FunctionReference DATE_TIME = new FunctionFactory.FunctionReference(1105);

    @Override
    public ParserReturnValue getParsedValue(int intIndex, ParserContext context) throws FormulaException {
        List tokenList = context.getTokenList();
        Token token = (Token)tokenList.get(intIndex);
        switch (token.getType()) {
            case 261:
                // getNumber builds the value from the token itself, so the match is a single
                // token.
                return getNumber(token);
            case 260:
                // Boolean.valueOf gives true only for the content "true" in any letter case; every
                // other content becomes false.
                return new ParserReturnValue(1, new Objekt(Boolean.valueOf(token.getContent()), 8, token.getPosition()));
            case 264: {
                try {
                    // The token text goes to the factory as the single argument, an Objekt of type
                    // 11, and the factory's ReportException is turned into a parser exception tied
                    // to this token.
                    Evaluable objekt = context.getFunctionFactory().getFunction(DATE_TIME, new Evaluable[] {new Objekt(token.getContent(), 11, token.getPosition())}, token);
                    context.getProfile().allowesFunction(objekt);
                    return new ParserReturnValue(1, objekt);
                } catch (ReportException e) {
                    throw FormulaParserException.create(e, token);
                }
            }
            case 1000:
                // Type 1000 yields null rather than an error, leaving the report to the caller.
                return null;
            default:
                ParserReturnValue result = CrystalRuleSet.RULE_STRING.getParsedValue(intIndex, context);
                if (result != null) {
                    return result;
                }
                result = CrystalRuleSet.RULE_REFERENCE.getParsedValue(intIndex, context);
                if (result != null) {
                    return result;
                }
                result = CrystalRuleSet.RULE_ARRAY.getParsedValue(intIndex, context);
                if (result != null) {
                    return result;
                }
                result = CrystalRuleSet.RULE_IDENTCALL.getParsedValue(intIndex, context);
                if (result != null) {
                    return result;
                }
                result = CrystalRuleSet.RULE_SAVECAPS.getParsedValue(intIndex, context);
                if (result != null) {
                    return result;
                }
                // No rule matched, so an expression is required at this token.
                throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, token, new Object[] {} );
        }
    }
}
