/*
 * Parses statements through ParseRules.statementRule into a single node or a SequenceNode, like
 * BlockRule, but every statement must be followed by a type-58 or type-59 separator or by the
 * formula end (type 1000). Any other token throws LinebreakRequired instead of ending the list.
 * Separators after each statement are skipped, and statements whose node is a ConstantNode
 * evaluating to null are consumed without adding a node. The loop runs until statementRule returns
 * null or type 1000 is current.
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
 * Parses a list of statements, each followed by a separator or the end of the formula.
 */
public class StatementListRule extends ParseRule {

    @Override
    public ParseResult parse( int pos, ParseContext ctx ) throws FormulaException {
        List<Token> tokens = ctx.getTokens();
        int pcount = pos;
        Token curToken = tokens.get( pcount );
        // Leading separators of either type are skipped, and they still count toward the returned
        // length.
        if( curToken.getType() == 59 || curToken.getType() == 58 ) {
            pcount = skipLinebreaks( pcount, ctx );
        }

        ParseResult statementRes = null;
        SequenceNode seq = null;
        Expression<?> seqa = null;
        do {
            statementRes = ParseRules.statementRule.parse( pcount, ctx );
            if( statementRes != null ) {
                try {
                    // The null-constant test evaluates the node while parsing; a ReportException
                    // from that evaluation is rethrown below as a parse error at the statement's
                    // first token.
                    if( statementRes.getNode() instanceof ConstantNode && statementRes.getNode().eval( ctx.getEvalContext() ) == null ) {
                        pcount += statementRes.getLength(); // consume the statement, it adds no node
                        curToken = tokens.get( pcount );
                        // expect a separator or the end of the formula
                        if( curToken.getType() != 58
                                && curToken.getType() != 59
                                && curToken.getType() != 1000 ) {
                            throw ParseErrors.error( ReportErrorCode.LinebreakRequired, true, curToken );
                        }

                        // At the formula end, continue goes straight to the loop test, which stops
                        // on type 1000.
                        if( curToken.getType() != 59 && curToken.getType() != 58 ) {
                            continue;
                        }
                        pcount = skipLinebreaks( pcount, ctx );
                        curToken = tokens.get( pcount );
                        continue;
                    }
                } catch( ReportException e ) {
                    throw ParseErrors.error( e.getMessage(), false, tokens.get( pcount ), e.getErrorCode() );
                }

                pcount += statementRes.getLength(); // consume whole statement

                // expect a separator or the end of the formula
                curToken = tokens.get( pcount );
                // Unlike BlockRule, a statement followed by anything else, such as a second
                // statement on the same line, is an error at that token.
                if( curToken.getType() != 58
                        && curToken.getType() != 59
                        && curToken.getType() != 1000 ) {
                    throw ParseErrors.error( ReportErrorCode.LinebreakRequired, true, curToken );
                }

                if( curToken.getType() == 59
                        || curToken.getType() == 58 ) {
                    pcount = skipLinebreaks( pcount, ctx );
                    curToken = tokens.get( pcount );
                }

                // The node is added only after the separators are skipped, and the first
                // statement's node stays unwrapped until a second one arrives.
                if( seqa == null ) {
                    seqa = statementRes.getNode();
                } else {
                    if( seq == null ) { // only create seq when we have at least two statements
                        seq = new SequenceNode();
                        seq.add( seqa );
                    }
                    seq.add( statementRes.getNode() );
                }
            }
        } while( statementRes != null && curToken.getType() != 1000 );

        // The range set on seq runs from pos to pcount - 1, so it includes any leading separators
        // and those skipped after the last statement.
        int consumed = pcount - pos;
        if( seq != null ) {
            seq.setRange( new SourceLocation( tokens.get( pos ), tokens.get( pcount - 1 ) ) );
            return new ParseResult( consumed, seq );
        } else {
            return new ParseResult( consumed, seqa );
        }
    }
}
