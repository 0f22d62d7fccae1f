/*
 * Parses a variable declaration: an optional scope token, a required type token, optional flag
 * tokens and an identifier, optionally followed by an initializer or an index. The variable is
 * registered with the ParserContext through declareVariable as soon as its name is read. The
 * result is the bare variable, an Assignment when the assignment token follows, or an Operation
 * combining index and variable for an indexed declaration without assignment. It returns null when
 * the statement starts with neither a scope nor a type token. Once a scope or type has been
 * matched, any later mismatch throws. Initializers are parsed by the unsavecaps rule and indexes
 * by the range-index rule.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Position;
import com.inet.report.formula.ast.Assignment;
import com.inet.report.formula.ast.IVariable;
import com.inet.report.formula.ast.Operation;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.ParserReturnValue;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * <p>Regel zum Erkennen von Variablendeklarationen und Zuweisungen.</p>
 * <p>Die Reihenfolge der Angaben ist fest: optionaler Gültigkeitsbereich, Typ,
 * Schalter, Name.</p>
 */
public class CRRuleVardecl extends RuleBase
{
    /**
     * <p>Implementiert Variablendeklaration.</p>
     *
     * @return Rückgabeobjekt oder <code>null</code>
     * @throws FormulaException falls die Regel eine gefundene selbst nicht
     *             vervollständigen kann
     */
    @Override
    public ParserReturnValue getParsedValue(int offset, ParserContext parserContext) throws FormulaException
    {
        final List tokenList = parserContext.getTokenList();
        int currentIndex = offset;
        // Only the getType values of scope and type reach declareVariable.
        Token scope = null;
        Token type = null;
        Token tok = (Token)tokenList.get(currentIndex);
        int tt = tok.getType();
        Assignment result = null;
        boolean isArray = false;
        boolean isShared = false;

        // optionaler Gültigkeitsbereich
        switch (tt)
        {
            case 600:
            case 601:
            case 602:
                // A scope token is consumed only here, and tt is refreshed so that the type check
                // below sees the following token.
                scope = tok;
                currentIndex++;
                tok = (Token)tokenList.get(currentIndex);
                tt = tok.getType();
                break;
            default:
                break;
        }

        // Selbst wenn die Kennungen Namensbestandteil sein könnten,
        // muss eine Typangabe folgen
        switch (tt)
        {
            case 610:
            case 611:
            case 612:
            case 613:
            case 614:
            case 615:
            case 616:
                // tt is not refreshed after the type token; the later checks read tok directly.
                type = tok;
                currentIndex++;
                tok = (Token)tokenList.get(currentIndex);
                break;
            default:
                break;
        }

        if (type != null)
        {
            if (scope == null)
            {
                // Without an explicit scope, a token is created whose type is the context's
                // default scope; only that type is read later.
                scope = new Token(parserContext.getVariableDefaultScope(), 0, 0, "", 0, 0);
            }

            // The two flag checks accept the flag that sets isArray either before or after the one
            // that sets isShared; a repeated array flag is not consumed again and then fails as
            // IdentifierRequired.
            if (tok.getType() == 621)
            {
                tok = (Token)tokenList.get(++currentIndex);
                isArray = true;
            }
            if (tok.getType() == 620)
            {
                tok = (Token)tokenList.get(++currentIndex);
                isShared = true;
            }
            if (tok.getType() == 621 && !isArray)
            {
                tok = (Token)tokenList.get(++currentIndex);
                isArray = true;
            }

            // identifier
            if (tok.getType() == 301)
            {
                Token name = tok;
                tok = (Token)tokenList.get(++currentIndex);
                int tt2 = tok.getType();
                // The variable is declared before any initializer is parsed, so the context
                // already holds it when the right-hand side is read; tok is now the token after
                // the name.
                IVariable var = parserContext.declareVariable(scope.getType(), type.getType(), isArray, null, isShared, name, false, false);

                if (tt2 == 708)
                {
                    currentIndex++;
                    ParserReturnValue result1 = CrystalRuleSet.RULE_UNSAVECAPS.getParsedValue(currentIndex,
                                                                                              parserContext);
                    if (result1 != null)
                    {
                        // After the assignment token has been skipped, currentIndex - 2 is the
                        // name token, so the position starts at the name, not at the scope or
                        // type, and ends at the last token of the right-hand side.
                        Position pos = new Position((Token)tokenList.get(currentIndex - 2), (Token)tokenList
                                .get(currentIndex + result1.getMatchLength() - 1));
                        result = new Assignment(var, result1.getEvaluable(), pos);
                        // The length is measured from offset: scope, type, name, assignment token
                        // and a one-token value at offset 0 give 4 + 1 - 0 = 5.
                        result1.modify(currentIndex + result1.getMatchLength() - offset, result);
                        return result1;
                    }
                    throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, tok);
                }
                // array assignment
                if (tt2 == 91)
                {
                    // index keeps the name token as the start of an indexed assignment's position;
                    // the range index is parsed from the bracket token.
                    int index = currentIndex - 1;
                    ParserReturnValue index1 = CrystalRuleSet.RULE_RANGEINDEX.getParsedValue(currentIndex,
                                                                                             parserContext);

                    if (index1 != null)
                    {
                        currentIndex = currentIndex + index1.getMatchLength();
                        Token eqt = (Token)tokenList.get(currentIndex);

                        // With the assignment token the result is an indexed Assignment starting
                        // at the name; otherwise index and variable go into an Operation whose
                        // position starts at offset and so includes scope and type.
                        if (eqt.getType() == 708)
                        {
                            currentIndex++;
                            ParserReturnValue assExp = CrystalRuleSet.RULE_UNSAVECAPS.getParsedValue(currentIndex,
                                                                                                     parserContext);

                            if (assExp != null)
                            {
                                currentIndex = currentIndex + assExp.getMatchLength();
                                assExp.modify(currentIndex - offset, new Assignment(var, assExp
                                        .getEvaluable(), index1.getEvaluable(), new Position((Token)tokenList
                                        .get(index), (Token)tokenList.get(currentIndex - 1))));
                                return assExp;
                            }
                            throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, tok);
                        }
                        // Deklaration mit Indexangabe ohne Zuweisung
                        index1.modify(currentIndex - offset, new Operation(
                                134,
                                index1.getEvaluable(), var,
                                new Position((Token)tokenList.get(offset), (Token)tokenList
                                .get(currentIndex - 1))));
                        return index1;
                    }
                    // A bracket after the name commits the rule to an index, so a missing range
                    // index is an error.
                    throw FormulaParserException.create(ErrorCode.RangeIndexRequired, true, (Token)tokenList.get(currentIndex));
                }
                // Plain declaration: the length runs through the name, so type and name at offset
                // 0 give 2.
                return new ParserReturnValue(currentIndex - offset, var);
            }
            // A type whose flags are not followed by an identifier is an error.
            throw FormulaParserException.create(ErrorCode.IdentifierRequired, true, tok);

        }
        if (scope != null)
        {
            // A scope without a type is an error, while having neither means this is no
            // declaration and null is returned.
            throw FormulaParserException.create(ErrorCode.TypeDefinitionRequired, true, tok);
        }
        return null;
    }
}
