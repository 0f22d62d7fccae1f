/*
 * Parses one statement-level expression: a loop-control keyword pair, an assignment to a named
 * slot (plain or through an index), or, failing those, any expression via ParseRules.pairRule. One
 * token of lookahead chooses the case. For assignments the target is resolved through the context
 * before the right side is parsed with ParseRules.expressionRule, which is this same rule, so a
 * right side that is itself an assignment recurses here. A case that starts but cannot finish
 * throws a FormulaException instead of returning null.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceLocation;
import com.inet.report.formula.ast.Assignable;
import com.inet.report.formula.ast.LoopControlNode;
import com.inet.report.formula.ast.VariableAssignment;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseContext2;
import com.inet.report.formula.parser.ParseErrors;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * Rule to parse an assignment.
 */
public class AssignRule extends ParseRule {

    @Override
    public ParseResult parse( int startPos, ParseContext context ) throws FormulaException {
        List<ParseContext2> tokens = context.getTokens();
        int pos = startPos;
        ParseContext2 curToken = tokens.get( pos );
        int token = curToken.getType();
        ParseContext2 nextToken = null;
        int token2 = -1;
        // token2 stays -1 when curToken is the last token, so no follower check matches and
        // parsing drops to pairRule.
        if( tokens.size() > pos + 1 ) {
            nextToken = tokens.get( pos + 1 );
            token2 = nextToken.getType();
        }

        if( token == 423 ) {
            // loop control keyword, must be followed by "for" or "while"
            ParseContext2 start = curToken;
            // Either accepted follower yields the same two-token LoopControlNode spanning both
            // tokens; any other follower is an error naming "for" and "while".
            if( token2 == 420 ) {
                return new ParseResult( 2, new LoopControlNode( new SourceLocation( start, nextToken ), false ) );
            } else if( token2 == 430 ) {
                return new ParseResult( 2, new LoopControlNode( new SourceLocation( start, nextToken ), false ) );
            } else {
                throw ParseErrors.create( ReportErrorCode.KeywordRequired, true, start, new Object[] { "for", "while" } );
            }
        } else if( token == 301 ) {
            if( token2 == 708 ) {
                Assignable slot = null;
                slot = context.resolveAssignable( curToken, false );
                ParseResult result = ParseRules.expressionRule.parse( pos + 2, context );
                if( result != null ) {
                    // simple assignment
                    VariableAssignment node = new VariableAssignment( slot, result.getNode(), new SourceLocation( curToken, tokens.get( pos + 1 + result.getTokenCount() ) ) );
                    result.attach( 2 + result.getTokenCount(), node );
                    return result;
                }
                throw ParseErrors.create( ReportErrorCode.ExpressionRequired, true, curToken, new Object[0] );
            } else if( token2 == 91 ) {
                // assignment to an indexed element
                ParseResult indexResult = ParseRules.indexRule.parse( pos + 1, context );
                // A 91 follower that the index rule cannot parse is an error here, not a
                // fall-through to pairRule.
                if( indexResult == null ) {
                    throw ParseErrors.create( ReportErrorCode.RangeIndexRequired, true, nextToken, new Object[0] );
                }
                // With the identifier at 0 and a three-token index at 1..3, pos becomes 4, the
                // token tested for 708, and pos++ then points at the value.
                pos += 1 + indexResult.getTokenCount();
                ParseContext2 token1 = tokens.get( pos );
                pos++;
                if( token1.getType() == 708 ) {
                    Assignable slot = null;
                    slot = context.resolveAssignable( curToken, false );
                    ParseResult result = ParseRules.expressionRule.parse( pos, context );
                    if( result != null ) {
                        pos += result.getTokenCount();
                        VariableAssignment node =
                            new VariableAssignment( slot, result.getNode(), indexResult.getNode(), new SourceLocation( curToken, tokens.get( pos - 1 ) ) );
                        // Continuing the example, a two-token value at 5..6 leaves pos at 7, so
                        // the span ends at token 6 and 7 tokens are counted from startPos.
                        result.attach( pos - startPos, node );
                        return result;
                    }
                    throw ParseErrors.create( ReportErrorCode.ExpressionRequired, true, token1, new Object[0] );
                }
            }
        }

        // otherwise parse it as an ordinary expression
        ParseResult result = ParseRules.pairRule.parse( startPos, context );
        // Also reached when an identifier and index are not followed by 708; the whole run is then
        // parsed again from startPos.
        if( result != null ) {
            return result;
        }
        throw ParseErrors.create( ReportErrorCode.ExpressionRequired, true, curToken, new Object[0] );
    }
}
