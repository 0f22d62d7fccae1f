/*
 * Parses a variable declaration: an optional type token (600 to 602), a required declaration token
 * (610 to 616), optional 621 and 620 modifiers, and an identifier token 301, which it declares
 * through the context. The variable may be followed by 708 and an initial value, by an index and
 * 708 for an indexed assignment, or by an index alone, which becomes an index node on the
 * variable. It returns null when token i starts neither a type nor a declaration token. It throws
 * when a type is not followed by a declaration.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.ast.AssignNode;
import com.inet.report.formula.ast.BinaryOperator;
import com.inet.report.formula.ast.NamedVariable;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * TypedIdentifierRule
 */
public class TypedIdentifierRule extends ParseRule {

    /**
     * Parses identifier.
     */
    @Override
    public ParseResult parse(int i, ParseContext parseContext) throws FormulaException {
        List<Token> list = parseContext.getTokens();
        int j = i;
        Token token = list.get(j);
        int tcode = token.getType();

        Token typeIdentifier = null;
        Token declerationIdentifier = null;
        NamedVariable oldvar = null;
        boolean isGlobal = false;
        boolean byref = false;
        boolean isConstant = false;
        switch (tcode) {
            case 600:
            case 601:
            case 602:
                typeIdentifier = token;
                j++;
                token = list.get(j);
                tcode = token.getType();
                break;
        }

        switch (tcode) {
            case 610:
            case 611:
            case 612:
            case 613:
            case 614:
            case 615:
            case 616:
                declerationIdentifier = token;
                j++;
                token = list.get(j);
                break;
        }

        if (declerationIdentifier != null) { // at least the decleration modifier must have been accepted
            if (typeIdentifier == null) { // type in front not set default to evaluation mode
                // Without an explicit type token, a synthetic token whose type is the context's
                // evaluation mode takes its place, so declareVariable always receives a type code.
                typeIdentifier = new Token(parseContext.getEvalMode(), 0, 0, "", 0, 0); //$NON-NLS-1$
            }

            if (token.getType() == 621) {
                byref = true;
                j++;
                token = list.get(j);
            }

            // Checking 621 both before and after 620 accepts either order. A second 621 after
            // byref is already set is left unconsumed and then fails the identifier check.
            if (token.getType() == 620) {
                isConstant = true;
                j++;
                token = list.get(j);
            }

            if ((token.getType() == 621) && !byref) {
                byref = true;
                j++;
                token = list.get(j);
            }

            if (token.getType() == 301) {
                Token variableToken = token;
                j++;
                Token sign = list.get(j);
                // oldvar is passed as null and isGlobal as false. The variable is declared before
                // anything after the identifier is parsed, so any initial value or index is parsed
                // after the declaration.
                oldvar = parseContext.declareVariable(typeIdentifier.getType(), declerationIdentifier.getType(), byref, oldvar, isConstant, variableToken, isGlobal, false);

                if (sign.getType() == 708) { // identifier assigned
                    ParseResult parseResult = null;
                    j++;

                    parseResult = RuleRegistry.operandRule.parse(j, parseContext);
                    if (parseResult != null) {
                        // j-2 is the identifier token, so the position starts at the identifier
                        // rather than at the type or declaration token. Example: type,
                        // declaration, x, 708 and one value token at i=0 give j=4 and a count of
                        // 4+1-0=5.
                        FormulaPosition pos = new FormulaPosition(list.get(j - 2), list.get(j + parseResult.getValueType() - 1));
                        AssignNode assignOperator = new AssignNode(oldvar, parseResult.getValue(), pos);
                        parseResult.set(j + parseResult.getValueType() - i, assignOperator);
                        return parseResult;
                    }
                    throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, sign);

                } else if (sign.getType() == 91) { // array assigned
                    // k keeps the identifier's index as the start position of the indexed
                    // assignment.
                    int k = j - 1;
                    ParseResult mergeindex = null;

                    mergeindex = RuleRegistry.indexRule.parse(j, parseContext);
                    if (mergeindex == null) {
                        throw FormulaParserException.create(ErrorCode.RangeIndexRequired, true, sign);
                    }

                    j += mergeindex.getValueType();
                    if (list.get(j).getType() == 708) {
                        j++;
                        ParseResult leftOperand = null;
                        // right side
                        leftOperand = RuleRegistry.operandRule.parse(j, parseContext);
                        if (leftOperand != null) {
                            FormulaPosition pos = new FormulaPosition(list.get(k), list.get(j + leftOperand.getValueType() - 1));
                            AssignNode assignOperator = new AssignNode(oldvar, leftOperand.getValue(), mergeindex.getValue(),
                                pos);
                            leftOperand.set(j + leftOperand.getValueType() - i, assignOperator);
                            return leftOperand;
                        }
                        throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, sign);
                    } else {
                        // direct index on variable
                        mergeindex.set(j - i, new BinaryOperator(134, mergeindex.getValue(), oldvar,
                            new FormulaPosition(list.get(i), list.get(j - 1))));
                        // Without 708, the index result object is reused to hold an index node
                        // over the variable, spanning token i through the end of the index.
                        return mergeindex;
                    }
                }
                // With neither 708 nor 91 after the identifier, the result is the variable itself,
                // and the count stops just after the identifier.
                return new ParseResult(j - i, oldvar);
            }
            // no identifier
            throw FormulaParserException.create(ErrorCode.IdentifierRequired, true, token);
        } else if (typeIdentifier != null) {
            // type declared but never defined the declaration
            throw FormulaParserException.create(ErrorCode.TypeDefinitionRequired, true, token);
        }
        // nothing to extract
        return null;
    }

}
