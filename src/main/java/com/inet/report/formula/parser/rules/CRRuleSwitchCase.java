/*
 * Parses a select statement at the given token index into a SELECT Branch node, or returns null
 * when the first token is not the select keyword, so the caller can try another rule. The
 * selector, every case value and every action are parsed by the shared rule instances in
 * CrystalRuleSet: mostly the unsavecaps rule, and the is-rule for case values that begin with the
 * is token. Values and actions are first collected per clause in two parallel lists. They are
 * flattened into the Branch only after all clauses and the optional default have been read. The
 * selector's ParserReturnValue is reused as the result and carries the total number of consumed
 * tokens and the Branch.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Position;
import com.inet.report.formula.ast.Branch;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.ParserReturnValue;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>Regel für <code>select case</code>.</p>
 * <p>.Bsp: <code>select a case &ge;10, 2 * b: {...} default: {...}.</code></p>
 */
public class CRRuleSwitchCase extends RuleBase
{
    /**
     * Regel für <code>select case</code>.
     *
     * @param offset Startindex in der Tokenliste
     * @return Rückgabeobjekt oder <code>null</code>
     * @throws FormulaException falls die Regel eine gefundene selbst nicht
     *             vervollständigen kann
     */
    @Override
    public ParserReturnValue getParsedValue(int offset, ParserContext parserContext) throws FormulaException
    {
        // Indexes into the token list are absolute, and each sub-rule reports how many tokens it
        // consumed through getMatchLength; every step below advances currentIndex by that amount.
        final List tokenList = parserContext.getTokenList();
        int currentIndex = offset;
        Token tok = (Token)tokenList.get(currentIndex);

        int tt = -1;

        tt = tok.getType();

        // select
        if (tt == 410)
        {
            // Steps past the select keyword; the selector expression starts at the following
            // token.
            tok = (Token)tokenList.get(++currentIndex);

            // es wird eine Bedingung erwartet
            // Exception geworfen, falls kein Wert/Term zu lesen ist
            ParserReturnValue conditionReturn = ((CrystalRuleSet.RULE_UNSAVECAPS).getParsedValue(currentIndex,
                                                                                                 parserContext));
            if (conditionReturn == null)
            {
                throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, (Token)tokenList
                                                        .get(currentIndex));
            }
            // Moves past the selector, so tok is now the token that has to open the first case
            // clause or the default clause.
            currentIndex += conditionReturn.getMatchLength();
            tok = (Token)tokenList.get(currentIndex);

            // ab hier: alle case-Bedingungen mit zugehörigen Verarbeitungen
            Branch result = new Branch(Branch.Type.SELECT);
            // Set only after a complete default clause has been read, and checked together with
            // isfirst below.
            boolean hasDefault = false;

            // Counts every case value over all clauses, including comma-separated ones, and is
            // used only as the initial capacity of the flattened lists.
            int casemax = 0;
            // Parallel lists: entry i of alcasebedingung holds the list of values of clause i, and
            // entry i of alcaseaktion holds that clause's action, so both grow exactly once per
            // clause.
            ArrayList alcasebedingung = new ArrayList();
            ArrayList alcaseaktion = new ArrayList();

            // es muss mind. eine case-Bedingung oder ein default geben
            boolean isfirst = true;
            // case
            while (((tok != null) && (tok.getType() == 411)))
            {
                // Cleared as soon as a case clause is entered, so it stays true only when the
                // statement has no case clause at all.
                isfirst = false;
                ArrayList curselectbedcasevalue = new ArrayList();

                // Skips the case keyword to reach the first value of this clause.
                tok = (Token)tokenList.get(++currentIndex);

                Evaluable bedcasevalex = null;
                ParserReturnValue bedcase = null;

                // is
                if (tok.getType() == 713)
                {
                    // A value starting with the is token goes to the is-rule; any other value is
                    // parsed as a general expression.
                    bedcase = CrystalRuleSet.RULE_IS.getParsedValue(currentIndex,
                                                                    parserContext);
                }

                else
                {
                    bedcase = CrystalRuleSet.RULE_UNSAVECAPS.getParsedValue(currentIndex,
                                                                            parserContext);
                }

                // A case keyword with nothing parseable after it is an error, not a reason to
                // return null.
                if (bedcase == null)
                {
                    throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, (Token)tokenList
                                                            .get(currentIndex));
                }

                currentIndex += bedcase.getMatchLength();

                bedcasevalex = bedcase.getEvaluable();
                curselectbedcasevalue.add(bedcasevalex);
                casemax++;

                // evtl. komma-getrennte Werte erkennen
                tok = (Token)tokenList.get(currentIndex);
                // Each further value after a comma is parsed the same way as the first one, but a
                // failure here is reported as BoolExpressionRequired rather than
                // ExpressionRequired.
                while (tok.getType() == 44)
                {
                    tok = (Token)tokenList.get(++currentIndex);

                    Evaluable kombedcasevalex = null;

                    ParserReturnValue combedcase = null;

                    if (tok.getType() == 713)
                    {
                        combedcase = CrystalRuleSet.RULE_IS.getParsedValue(currentIndex,
                                                                           parserContext);
                    }

                    else
                    {
                        combedcase = CrystalRuleSet.RULE_UNSAVECAPS.getParsedValue(currentIndex,
                                                                                   parserContext);
                    }

                    if (combedcase == null)
                    {
                        throw FormulaParserException.create(ErrorCode.BoolExpressionRequired, true, (Token)tokenList
                                                                .get(currentIndex));
                    }

                    currentIndex += combedcase.getMatchLength();

                    casemax++;

                    kombedcasevalex = combedcase.getEvaluable();
                    curselectbedcasevalue.add(kombedcasevalex);

                    tok = (Token)tokenList.get(currentIndex);
                }

                // Doppelpunkt
                if (tok.getType() != 58)
                {
                    // The values of a clause must be closed by the colon; the lexer supplies the
                    // token name for the message.
                    throw FormulaParserException.create(ErrorCode.TokenMismatch, false, (Token)tokenList
                                                            .get(currentIndex),
                                                        new Object[] { parserContext.getUsedLexer().getTokenName(58) });
                }

                tok = (Token)tokenList.get(++currentIndex);
                // The action is one expression after the colon; once it ends, the while condition
                // checks whether the next token opens another case clause.
                ParserReturnValue action = CrystalRuleSet.RULE_UNSAVECAPS.getParsedValue(currentIndex,
                                                                                         parserContext);

                if (action == null)
                {
                    throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, (Token)tokenList
                                                            .get(currentIndex));
                }
                currentIndex += action.getMatchLength();

                tok = (Token)tokenList.get(currentIndex);

                // Both lists are appended only after the action has parsed, which keeps their
                // indexes aligned.
                alcasebedingung.add(curselectbedcasevalue);
                alcaseaktion.add(action.getEvaluable());
            }

            // default
            if (tok.getType() == 412)
            {
                // The default clause may only follow the case clauses and needs the same colon and
                // a single action.
                tok = (Token)tokenList.get(++currentIndex);

                if (tok.getType() != 58)
                {
                    throw FormulaParserException.create(ErrorCode.TokenMismatch, false, (Token)tokenList
                                                            .get(currentIndex),
                                                        new Object[] { parserContext.getUsedLexer().getTokenName(58) });
                }

                tok = (Token)tokenList.get(++currentIndex);
                ParserReturnValue action = CrystalRuleSet.RULE_UNSAVECAPS.getParsedValue(currentIndex,
                                                                                         parserContext);

                if (action == null)
                {
                    throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, (Token)tokenList
                                                            .get(currentIndex));
                }
                currentIndex += action.getMatchLength();

                hasDefault = true;
                result.setDefaultBlock(action.getEvaluable());
            }
            // A statement with only a default clause is accepted; one with neither case nor
            // default is rejected at the token right after the selector.
            if (isfirst && !hasDefault)
            {
                // mind. eine case-Bedingung ist erforderlich
                throw FormulaParserException.create(ErrorCode.KeywordRequired, true, (Token)tokenList
                                                        .get(currentIndex),
                                                    new Object[] { "case" });
            }

            result.setCondition(conditionReturn.getEvaluable());

            // jede einzelne Bedingung erhält ihre zugehörige Aktion
            ArrayList bedcases = new ArrayList(casemax);
            ArrayList actions = new ArrayList(casemax);

            // Gives every case value its own entry paired with its clause's action: for case 1, 2:
            // x case 3: y the cases become [1, 2, 3] and the blocks [x, x, y], with the same
            // action object appearing twice.
            for (int i = 0; i < alcaseaktion.size(); i++)
            {
                Evaluable action = (Evaluable)alcaseaktion.get(i);
                ArrayList curbed = (ArrayList)alcasebedingung.get(i);

                for (Iterator iterator = curbed.iterator(); iterator.hasNext();)
                {
                    Evaluable recau = (Evaluable)iterator.next();
                    bedcases.add(recau);
                    actions.add(action);
                }
            }
            // in Ast konvertieren
            result.setCases((Evaluable[])bedcases.toArray(new Evaluable[bedcases.size()]));

            result.setBlocks((Evaluable[])actions.toArray(new Evaluable[actions.size()]));

            // currentIndex points one past the last consumed token, so the position runs from the
            // select token to the end of the last action.
            Token end = (Token)tokenList.get(currentIndex - 1);
            result.setPosition(new Position((Token)tokenList.get(offset), end));

            // The length is measured from offset and includes the select keyword: for select a
            // case 1: b with single-token parts, the six tokens give currentIndex 6 and length 6.
            conditionReturn.modify(currentIndex - offset, result);
            return conditionReturn;

        }

        // Not a select statement; null lets the caller try other rules.
        return null;
    }
}
