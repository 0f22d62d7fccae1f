/*
 * Parses consecutive statements starting at pos into one expression node, handing each statement
 * to ParseRules.statementRule and advancing a token cursor by the length that each sub-result
 * reports. A statement whose node is a ConstantNode evaluating to null is consumed but adds no
 * node. One statement yields its own node unwrapped, and from the second statement on a
 * SequenceNode collects them in order. Parsing stops when a statement is followed by a token of
 * neither type 58 nor type 1000, when statementRule returns null, or when type 1000 is reached;
 * the returned length counts every token from pos.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.Expression;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceLocation;
import com.inet.report.formula.ast.ConstantNode;
import com.inet.report.formula.ast.SequenceNode;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseErrors;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * Parses the statements of a block. The block ends at the first statement that is not followed by a line break.
 */
public class BlockRule extends ParseRule {

    @Override
    public ParseResult parse( int pos, ParseContext ctx ) throws FormulaException {
        List<Token> tokens = ctx.getTokens();
        int pcount = pos;
        Token curToken = tokens.get( pcount );
        // Leading type-58 tokens are skipped before the first statement, and they are still
        // counted in the length returned at the end because that length is measured from pos.
        if( curToken.getType() == 58 ) {
            pcount = skipLinebreaks( pcount, ctx );
        }

        ParseResult statementRes = null;
        SequenceNode seq = null;
        Expression<?> seqa = null;
        do {
            statementRes = ParseRules.statementRule.parse( pcount, ctx );
            if( statementRes != null ) {
                try {
                    // The null-constant test evaluates the node against the eval context while
                    // parsing; any ReportException raised by that evaluation is caught below and
                    // rethrown as a parse error.
                    if( statementRes.getNode() instanceof ConstantNode && statementRes.getNode().eval( ctx.getEvalContext() ) == null ) {
                        pcount += statementRes.getLength(); // consume the statement, it adds no node
                        curToken = tokens.get( pcount );
                        // expect a line break or the end of the formula
                        if( curToken.getType() != 58
                                && curToken.getType() != 1000 ) {
                            throw ParseErrors.error( ReportErrorCode.LinebreakRequired, true, curToken );
                        }

                        if( curToken.getType() == 58 ) {
                            pcount = skipLinebreaks( pcount, ctx );
                            curToken = tokens.get( pcount );
                        }
                        // continue jumps to the loop condition, so the loop ends here when the
                        // current token is type 1000.
                        continue;
                    }
                } catch( ReportException e ) {
                    // The converted error keeps the original message and error code and points at
                    // the token where the failing statement began.
                    throw ParseErrors.error( e.getMessage(), false, tokens.get( pcount ), e.getErrorCode() );
                }

                pcount += statementRes.getLength(); // consume whole statement

                curToken = tokens.get( pcount );

                // seqa holds the first statement's node and seq is created only for the second, so
                // three statements give a SequenceNode with three children while a single
                // statement is returned as its own node.
                if( seqa == null ) {
                    seqa = statementRes.getNode();
                } else {
                    if( seq == null ) { // only create seq when we have at least two statements
                        seq = new SequenceNode();
                        seq.add( seqa );
                    }
                    seq.add( statementRes.getNode() );
                }
                // Any other token type after a statement ends the block at once, and that token is
                // left for the caller; the range set on seq runs from pos to the last token of
                // this statement.
                if( curToken.getType() != 58
                                && curToken.getType() != 1000 ) {
                    // no more lines in the block
                    if( seq != null ) {
                        seq.setRange( new SourceLocation( tokens.get( pos ), tokens.get( pcount - 1 ) ) );
                        return new ParseResult( pcount - pos, seq );
                    } else {
                        return new ParseResult( pcount - pos, seqa );
                    }
                }

                if( curToken.getType() == 58 ) {
                    pcount = skipLinebreaks( pcount, ctx );
                    curToken = tokens.get( pcount );
                }
            }
        } while( statementRes != null && curToken.getType() != 1000 );

        // If the very first statementRule call returns null, seqa is still null and the result
        // carries a null node whose length covers only the skipped leading tokens.
        int consumed = pcount - pos;
        if( seq != null ) {
            return new ParseResult( consumed, seq );
        } else {
            return new ParseResult( consumed, seqa );
        }
    }
}
