/*
 * Parses statements like StatementBlockRule, but only type 58 is skipped as a separator, and type
 * 1000 is also accepted after a statement. A statement followed by any other token ends the
 * sequence instead of raising an error, and that token is left unconsumed. The result holds one
 * node directly or an ArgumentList of all nodes in order.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.ArgumentList;
import com.inet.report.formula.ast.Constant;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * Parse a sequence of statements separated by line breaks; the sequence ends at the first statement that is not
 * followed by a line break.
 */
public class StatementSequenceRule extends ParseRule {
    @Override
    public ParseResult parse(int start, ParserContext context) throws FormulaException {
        List<Token> token = context.getTokens();
        int position = start;
        Token token0 = token.get(position);
        // Only type 58 is skipped at the start; any other leading token is handed to the statement
        // rule.
        if (token0.getType() == 58) {
            position = skipLineBreaks(position, context);
        }
        ArgumentList argList0 = null;
        Evaluable node0 = null;
        ParseResult result0;
        do {
            result0 = ParseRules.statement.parse(position, context);
            if (result0 != null) {
                try {
                    // constant statements without a value are not added to the sequence
                    if (result0.getNode() instanceof Constant) {
                        Constant constant = (Constant) result0.getNode();
                        // Valueless constants are dropped, but unlike ordinary statements they
                        // must be followed by type 58 or 1000, otherwise LinebreakRequired is
                        // thrown.
                        if (constant.eval(context.getFormulaContext()) == null) {
                            position += result0.getConsumed();
                            token0 = token.get(position);
                            if (!(token0.getType() == 58 || token0.getType() == 1000)) {
                                throw FormulaParserException.create(ReportErrorCode.LinebreakRequired, true,
                                        token0, new Object[0]);
                            }
                            if (token0.getType() == 58) {
                                position = skipLineBreaks(position, context);
                                token0 = token.get(position);
                            }
                            continue;
                        }
                    }
                } catch (ReportException e) {
                    // A ReportException from evaluating the constant becomes a parser error at the
                    // current token, keeping its message and error code.
                    throw FormulaParserException.create(e.getMessage(), false, token.get(position),
                            e.getErrorCode());
                }
                position += result0.getConsumed();
                token0 = token.get(position);
                // The node is recorded before the separator check, so the statement that ends the
                // sequence is still included.
                if (node0 == null)
                    node0 = result0.getNode();
                else {
                    if (argList0 == null) {
                        argList0 = new ArgumentList();
                        argList0.add(node0);
                    }
                    argList0.add(result0.getNode());
                }
                // The first token after a statement that is neither 58 nor 1000 ends the sequence
                // at once, and the consumed count stops at that token, so the caller parses from
                // there.
                if (!(token0.getType() == 58 || token0.getType() == 1000)) {
                    if (argList0 != null) {
                        argList0.setPosition(new SourcePosition(token.get(start), token.get(position - 1)));
                        return new ParseResult(position - start, argList0);
                    } else
                        return new ParseResult(position - start, node0);
                }
                if (token0.getType() == 58) {
                    position = skipLineBreaks(position, context);
                    token0 = token.get(position);
                }
            }
        }
        while (result0 != null && token0.getType() != 1000);
        // Reached when no statement parses or a type 1000 token follows; the consumed count then
        // includes any separators skipped after the last statement.
        if (argList0 != null) {
            return new ParseResult(position - start, argList0);
        } else
            return new ParseResult(position - start, node0);
    }
}
