/*
 * Parses one statement at the given index: an exit statement, an assignment to a plain or indexed
 * identifier, or any other expression through the math-expression rule. It looks at the current
 * token and the one after it to choose among these forms. For the right-hand side of an assignment
 * it calls itself recursively. The shown code never returns null; when nothing matches, it throws
 * ExpressionRequired at the starting token.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Position;
import com.inet.report.formula.ast.Assignment;
import com.inet.report.formula.ast.ExitLoop;
import com.inet.report.formula.ast.IVariable;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.ParserReturnValue;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * <p>Implementiert saveOrUnsaveCaps. Also tatsächlich nur zwischen Kontrollstatements,
 * Ausdruck und Zuweisung unterscheiden. Das Finden des eigentlichen Ausdrucks wird über
 * Mathexp abgebildet.</p>
 */
public class CRRuleUnsavecaps extends RuleBase
{
    /**
     * <p>Implementiert saveOrUnsaveCaps. Also tatsächlich nur zwischen Kontrollstatements,
     * Ausdruck und Zuweisung unterscheiden. Das Finden des eigentlichen Ausdrucks wird über
     * Mathexp abgebildet.</p>
     *
     * @return Rückgabeobjekt
     * @throws FormulaException falls kein gültiger Ausdruck gelesen werden kann
     */
    @Override
    public ParserReturnValue getParsedValue(int offset, ParserContext parserContext) throws FormulaException
    {
        final List tokenList = parserContext.getTokenList();

        Token tok = (Token)tokenList.get(offset);
        int tt = tok.getType();
        // next stays null and nt stays -1 when offset is the last token, so the two-token checks
        // below simply do not match.
        Token next = null;
        int nt = -1;

        if (tokenList.size() > offset + 1)
        {
            next = (Token)tokenList.get(offset + 1);
            nt = next.getType();
        }

        // control flow statements: exit for / exit while
        if (tt == 423)
        {
            if (nt == 420)
            {
                // An exit statement always consumes exactly two tokens: the exit keyword and the
                // loop keyword after it.
                return new ParserReturnValue(2, new ExitLoop(new Position(tok, next), false));
            }

            if (nt == 430)
            {
                return new ParserReturnValue(2, new ExitLoop(new Position(tok, next), false));
            }

            // Any other follower, including none, is an error that names the two accepted
            // keywords.
            throw FormulaParserException.create(ErrorCode.KeywordRequired, true, tok, new Object[] {"for","while"});
        }

        // identifier
        if (tt == 301)
        {
            // assignments
            if (nt == 708)
            {
                Assignment result = null;
                // The variable is looked up before the right-hand side is parsed; the right-hand
                // side starts two tokens further on, after the identifier and the assignment
                // token.
                IVariable variable = parserContext.getVariable(tok, false);
                // Recursing into this rule makes chained assignments right-associative: in a := b
                // := 1 the right-hand side is the whole assignment b := 1.
                ParserReturnValue assExp = CrystalRuleSet.RULE_UNSAVECAPS.getParsedValue(offset + 2, parserContext);

                if (assExp != null)
                {
                    // The end token is offset + 1 + match length, the last token of the right-hand
                    // side: offset 0 with a three-token right-hand side ends at token 4.
                    result = new Assignment(variable, assExp.getEvaluable(), new Position(tok, (Token)tokenList
                            .get(offset + 1 + assExp.getMatchLength())));
                }
                else
                {
                    throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, tok);
                }

                // The right-hand side's return value is reused, with its length widened by the two
                // leading tokens.
                assExp.modify(2 + assExp.getMatchLength(), result);
                return assExp;
            }

            // assignments with array access
            if (nt == 91)
            {
                // find index
                int index = offset + 1;
                // The range index is parsed starting at the bracket token itself.
                ParserReturnValue index1 = CrystalRuleSet.RULE_RANGEINDEX.getParsedValue(index, parserContext);

                if (index1 == null)
                {
                    throw FormulaParserException.create(ErrorCode.RangeIndexRequired, true, next);
                }

                index += index1.getMatchLength();
                // index is post-incremented, so when eqt is the assignment token, index already
                // points at the right-hand side.
                Token eqt = (Token)tokenList.get(index++);

                if (eqt.getType() == 708)
                {
                    Assignment result = null;
                    IVariable variable = parserContext.getVariable(tok, false);
                    ParserReturnValue assExp = CrystalRuleSet.RULE_UNSAVECAPS.getParsedValue(index, parserContext);

                    if (assExp != null)
                    {
                        index = index + assExp.getMatchLength();
                        // index - offset covers the identifier, the index, the assignment token
                        // and the right-hand side.
                        assExp.modify(index - offset, new Assignment(variable, assExp.getEvaluable(), index1
                                .getEvaluable(), new Position(tok, (Token)tokenList.get(index - 1))));
                        return assExp;
                    }
                    throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, eqt);
                }
            }
        }

        // targets for the mathematical expressions
        ParserReturnValue mathRv = CrystalRuleSet.RULE_MATHEXP.getParsedValue(offset, parserContext);

        // Reached for every other start, and also for an indexed identifier not followed by the
        // assignment token; the math rule then parses again from offset, and the index parsed
        // above is dropped.
        if (mathRv != null)
        {
            return mathRv;
        }
        throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, tok);
    }
}
