/*
 * Parses the two loop forms, block then condition and condition then block, into a Loop node. The
 * first token selects the form, and any other first token returns null. Block and condition are
 * each parsed by the unsavecaps rule, and the separating keyword is required between them. The
 * Loop gets do-type 2 for the block-first form and 0 for the condition-first form, together with
 * its break condition, its block and a position spanning all consumed tokens. The ParserContext's
 * profile receives the loop through allowesLoop, and the condition's ParserReturnValue is reused
 * to return the loop and the consumed length.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Position;
import com.inet.report.formula.ast.Loop;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.ParserReturnValue;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * <p>Regel für do-while bzw while-do Kontrollstatement.</p>
 */
public class CRRuleWhilestatement extends RuleBase
{
    /**
     * <p>Regel für {@code do block while condition} bzw {@code while condition do block}.</p>
     *
     * @return Rückgabeobjekt oder <code>null</code>
     * @throws FormulaException
     *             falls die Regel eine gefundene selbst nicht
     *             vervollständigen kann
     */
    @Override
    public ParserReturnValue getParsedValue(int offset, ParserContext parserContext) throws FormulaException
    {
        final List tokenList = parserContext.getTokenList();
        int currentIndex = offset;
        Token t = (Token)tokenList.get(currentIndex);
        final int tt = t.getType();

        // DO = 422; WHILE = 430
        if (tt == 422)
        {
            // do Block while Bedingung
            t = (Token)tokenList.get(++currentIndex);

            // The block starts right after the first keyword, and a missing block is reported
            // there.
            final ParserReturnValue block = CrystalRuleSet.RULE_UNSAVECAPS.getParsedValue(currentIndex, parserContext);
            if (block == null)
            {
                throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, (Token)tokenList.get(currentIndex));
            }
            currentIndex += block.getMatchLength();
            t = (Token)tokenList.get(currentIndex);

            // The block must be followed by the while keyword; its absence is reported at the
            // token after the block.
            if (t.getType() != 430)
            {
                throw FormulaParserException.create(ErrorCode.KeywordRequired, true, (Token)tokenList.get(currentIndex),
                                                    new Object[] {"while"});
            }
            currentIndex++;
            ParserReturnValue condition = CrystalRuleSet.RULE_UNSAVECAPS.getParsedValue(currentIndex, parserContext);
            if (condition == null)
            {
                throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, (Token)tokenList.get(currentIndex));
            }
            currentIndex += condition.getMatchLength();

            // The Loop starts with the first token's position, which is replaced below by the full
            // span.
            Loop result1 = new Loop(Loop.Type.DO, ((Token)tokenList.get(offset)).getPosition());
            // In this form the profile receives the Loop before its condition and block are set.
            parserContext.getProfile().allowesLoop(result1);
            result1.setDoType(2);
            result1.setBreakCondition(condition.getEvaluable());
            result1.setLoopBlock(block.getEvaluable());
            result1.setPosition(new Position((Token)tokenList.get(offset), (Token)tokenList.get(currentIndex - 1)));
            // For do x while y with single-token parts at offset 0, currentIndex ends at 4, so the
            // length is 4 and the position spans tokens 0 to 3.
            condition.modify(currentIndex - offset, result1);
            return condition;
        }

        if (tt == 430)
        {
            // while Bedingung do Block
            t = (Token)tokenList.get(++currentIndex);
            ParserReturnValue condition = CrystalRuleSet.RULE_UNSAVECAPS.getParsedValue(currentIndex, parserContext);
            if (condition == null)
            {
                throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, (Token)tokenList.get(currentIndex));
            }
            currentIndex += condition.getMatchLength();
            // The condition must be followed by the do keyword; otherwise the error is reported at
            // that token.
            if (((Token)tokenList.get(currentIndex)).getType() != 422)
            {
                throw FormulaParserException.create(ErrorCode.KeywordRequired, true, (Token)tokenList.get(currentIndex),
                                                    new Object[] {"do"});
            }
            currentIndex++;
            ParserReturnValue block = CrystalRuleSet.RULE_UNSAVECAPS.getParsedValue(currentIndex, parserContext);
            if (block == null)
            {
                throw FormulaParserException.create(ErrorCode.ExpressionRequired, true, (Token)tokenList.get(currentIndex));
            }
            currentIndex += block.getMatchLength();

            Loop result2 = new Loop(Loop.Type.WHILE, ((Token)tokenList.get(offset)).getPosition());
            result2.setDoType(0);
            result2.setBreakCondition(condition.getEvaluable());
            result2.setLoopBlock(block.getEvaluable());
            // For while a do b with single-token parts at offset 0 the length is 4; the position
            // set next covers tokens 0 to 3.
            condition.modify(currentIndex - offset, result2);

            result2.setPosition(new Position((Token)tokenList.get(offset), (Token)tokenList.get(currentIndex - 1)));
            parserContext.getProfile().allowesLoop(result2);
            return condition;
        }

        // Neither loop keyword starts this statement, so null lets other rules be tried.
        return null;
    }
}
