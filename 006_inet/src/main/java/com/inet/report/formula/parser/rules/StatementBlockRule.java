/*
 * Parses consecutive statements through ParseRules.statement, requiring a token of type 58, 59 or
 * 1000 after each one and skipping separator runs via skipLineBreaks. The loop ends when no
 * statement parses or a type 1000 token is reached. One statement is returned as its own node, and
 * two or more are wrapped in an ArgumentList in source order. When no statement parses, the result
 * carries a null node and counts only the skipped leading separators.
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
 * Parse a block of statements separated by line breaks.
 */
public class StatementBlockRule extends ParseRule {
    @Override
    public ParseResult parse(int start, ParserContext context) throws FormulaException {
        List<Token> token = context.getTokens();
        int position = start;
        Token token0 = token.get(position);
        // Leading separators of type 58 or 59 are skipped and included in the consumed total.
        if (token0.getType() == 59 || token0.getType() == 58) {
            position = skipLineBreaks(position, context);
        }
        ArgumentList argList0 = null;
        Evaluable node0 = null;
        ParseResult result0;
        do {
            result0 = ParseRules.statement.parse(position, context);
            if (result0 != null) {
                try {
                    // constant statements without a value are not added to the block
                    if (result0.getNode() instanceof Constant) {
                        Constant constant = (Constant) result0.getNode();
                        // Evaluating the constant at parse time finds statements with no value;
                        // these still need a following separator but are not kept, and continue
                        // goes straight to the loop condition.
                        if (constant.eval(context.getFormulaContext()) == null) {
                            position += result0.getConsumed();
                            token0 = token.get(position);
                            if (!(token0.getType() == 58 || token0.getType() == 59
                                    || token0.getType() == 1000)) {
                                throw FormulaParserException.create(ReportErrorCode.LinebreakRequired, true,
                                        token0, new Object[0]);
                            }
                            if (token0.getType() == 59 || token0.getType() == 58) {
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

                if (!(token0.getType() == 58 || token0.getType() == 59
                        || token0.getType() == 1000)) {
                    throw FormulaParserException.create(ReportErrorCode.LinebreakRequired, true, token0, new Object[0]);
                }
                if (token0.getType() == 59 || token0.getType() == 58) {
                    position = skipLineBreaks(position, context);
                    token0 = token.get(position);
                }
                // The first node is kept as it is, and the ArgumentList is created only when a
                // second node arrives, so a one-statement block is not wrapped.
                if (node0 == null)
                    node0 = result0.getNode();
                else {
                    if (argList0 == null) {
                        argList0 = new ArgumentList();
                        argList0.add(node0);
                    }
                    argList0.add(result0.getNode());
                }
            }
        }
        while (result0 != null && token0.getType() != 1000);
        if (argList0 != null) {
            // The list's span runs from the start token to the token just before the final
            // position.
            argList0.setPosition(new SourcePosition(token.get(start), token.get(position - 1)));
            return new ParseResult(position - start, argList0);
        } else
            return new ParseResult(position - start, node0);
    }
}
