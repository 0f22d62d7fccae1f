/*
 * Parses "(" followed by a value from ParseRules.valueRule and a ")" and returns the inner node
 * itself with no wrapper node, its length widened to cover both parentheses. When the inner node
 * is a ChildNode, its range is widened to include the parentheses. A missing inner value or a
 * missing ")" throws an error; null is returned when the token at pos is not "(".
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Expression;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceLocation;
import com.inet.report.formula.ast.ChildNode;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseErrors;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * A rule to find and parse terms inside parentheses e.g. <code>(5+5)</code>
 */
public class ParenthesizedRule extends ParseRule {

    @Override
    public ParseResult parse( int pos, ParseContext ctx ) throws FormulaException {
        List<Token> tokens = ctx.getTokens();
        if( tokens.get( pos ).getType() == 40 ) {
            int start = pos + 1;
            ParseResult inner = ParseRules.valueRule.parse( start, ctx );
            if( inner != null ) {
                // curToken here is an index, not a Token: the position just after the inner value,
                // where ")" is expected.
                int curToken = start + inner.getLength();
                if( tokens.get( curToken ).getType() == 41 ) {
                    Expression<?> toker = inner.getNode();
                    if( toker != null && toker instanceof ChildNode ) {
                        ((ChildNode)toker).setRange( new SourceLocation( tokens.get( pos ), tokens.get( curToken ) ) );
                    }
                    // For example, "(" at 3 and an inner value of length 3 (4 to 6) put ")" at 7,
                    // giving a length of 7 - 3 + 1 = 5.
                    inner.update( curToken - pos + 1, inner.getNode() );
                    return inner;
                } else {
                    throw ParseErrors.error( ReportErrorCode.TokenMismatch, false, tokens.get( curToken ), ")" );
                }
            } else {
                // When valueRule finds nothing, the error is reported at the first token after
                // "(".
                throw ParseErrors.error( ReportErrorCode.RangeIndexRequired, true, tokens.get( start ) );
            }
        }
        return null;
    }
}
