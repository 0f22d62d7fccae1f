/*
 * Parses an OPTION directive of exactly three tokens into an Option node: a leading keyword token,
 * an option name token of one of two accepted types, and a number token whose value is evaluated
 * at parse time. If the first token differs, the result is null so that other rules can try; a
 * wrong second or third token raises a parser error.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Position;
import com.inet.report.formula.ast.Objekt;
import com.inet.report.formula.ast.Option;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.ParserReturnValue;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * A rule matching "OPTION recursion|loop Number" in the form of {@link Option} expression.
 */
public class RuleGenericOption extends RuleBase {

    /**
     * {@inheritDoc}
     */
    @Override
    public ParserReturnValue getParsedValue(int startIndex, ParserContext context) throws FormulaException {
        List<Token> tokenList = context.getTokenList();
        int pos = startIndex;
        if (tokenList.get(pos++).getType() != 730) {
            return null;
        }
        Token optionName = tokenList.get(pos++);
        if (optionName.getType() != 432 && optionName.getType() != 352) {
            throw FormulaParserException.create(ErrorCode.TokenMismatch, true, optionName, "loop / recursion");
        }
        Token numberToken = tokenList.get(pos++);
        if (numberToken.getType() != 261) {
            throw FormulaParserException.create(ErrorCode.TokenMismatch, true, optionName, "number");
        }

        // The number is built through getNumber and evaluated with no context. A ReportException
        // from that evaluation is reported as an unsupported use of the option, quoting the name
        // and the number text.
        Object optionValue = null;
        try {
            optionValue = ((Objekt)getNumber(numberToken).getEvaluable()).eval(null);
        } catch (ReportException e) {
            throw FormulaException.create(ErrorCode.UnsupportedUseOf, numberToken.getPosition(),
                    "OPTION " + optionName.getContent(), numberToken.getContent());
        }
        Position pos1 = new Position(tokenList.get(startIndex), numberToken);
        return new ParserReturnValue(3, new Option(optionName, optionValue, pos1));
    }
}
