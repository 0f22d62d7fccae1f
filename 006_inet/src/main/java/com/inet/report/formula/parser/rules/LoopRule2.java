/*
 * Parses three loop forms into a ForLoopNode of LoopType.DO. The first is type 422 followed by a
 * 430 or 431 condition and then a body (variants 0 and 1). The second is 422 with a body, then
 * 432, then a 430 or 431 condition (variants 2 and 3). The third is 430, a condition, a body and
 * then 433. Bodies are parsed with expressionRule and conditions with fullExpressionRule. The node
 * is registered with the profile before anything else is parsed. The condition's ParseResult is
 * returned with a count covering the whole loop, and its value is null when the body's value is
 * null.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.ast.ForLoopNode;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * Recognizes a do...loop construct with a while or until condition before or after the body,
 * or a while...wend construct, and creates a {@link ForLoopNode} with it.
 *
 *
 */
public class LoopRule2 extends ParseRule {

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int i, ParserContext c ) throws FormulaException {
        List<Token> list = c.getTokens();
        Token token;
        int n = i;
        // Reads the first token and already steps i past it. If that token is neither 422 nor 430,
        // null is returned and the caller's index is unchanged.
        Token tok = list.get( i++ );
        int type1 = tok.getType();
        if( type1 == 422 ) { // DO
            ForLoopNode que = new ForLoopNode(ForLoopNode.LoopType.DO, tok.getPosition());
            c.getProfile().registerLoop( que );

            token = list.get( i );
            int type = token.getType();
            // A token other than 430 or 431 right after 422 selects the form with the condition
            // after the body.
            if( type != 430 && type != 431 ) {
                i = skipLineBreaks( i, c );
                ParseResult statementBlock = ParseRules.expressionRule.parse( i, c ); // parse till LOOP
                if( statementBlock == null ) {
                    throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, list.get( i ) );
                }

                i = i + statementBlock.getType();
                // Checks the token after the body and steps past it in one go, so the error
                // reports list.get(i - 1), the token that was checked.
                if( ( list.get( i++ ) ).getType() == 432 ) { // LOOP
                    token = list.get( i++ );
                    type = token.getType();
                    // After 432 in this form, a 430 or 431 keyword is required. The loop cannot
                    // end without a condition.
                    if( type != 430 && type != 431 ) {
                        throw FormulaParserException.create( ReportErrorCode.KeywordRequired, true, list.get( i - 1 ), "while / until" );
                    } else {
                        if( type == 430 ) { // WHILE
                            // Variants 2 and 3 mark a condition after the body; the
                            // condition-first branch below uses 0 and 1 for the same two keywords.
                            que.setDoVariant( 2 );
                        } else {
                            que.setDoVariant( 3 );
                        }

                        ParseResult booleanExpression = ParseRules.fullExpressionRule.parse( i, c );
                        if( booleanExpression == null ) {
                            throw FormulaParserException.create( ReportErrorCode.BoolExpressionRequired, false, list.get( i ) );
                        }

                        i = i + booleanExpression.getType();
                        // A null body value makes the whole result value null, while the count
                        // still covers every token. The ForLoopNode has already been registered by
                        // then.
                        if( statementBlock.getValue() != null ) {
                            que.setBody( statementBlock.getValue() );
                            que.setCondition( booleanExpression.getValue() );
                            // For 422, body, 432, 430, cond at n = 0, with one-token parts and no
                            // line breaks, i is 5 here, so the count is 5.
                            booleanExpression.set( i - n, que );
                            que.setPosition( new SourcePosition( list.get( n ), list.get( i - 1 ) ) );
                        } else {
                            booleanExpression.set( i - n, null );
                        }

                        return booleanExpression;
                    }
                } else {
                    throw FormulaParserException.create( ReportErrorCode.KeywordRequired, true, list.get( i - 1 ), "loop" );
                }
            } else {
                // Steps over the 430 or 431 keyword, so the condition starts at the next token.
                i++;
                if( type == 430 ) { // WHILE
                    que.setDoVariant( 0 );
                } else {
                    que.setDoVariant( 1 );
                }

                // token is kept so that a missing condition is reported at its first token.
                token = list.get( i );
                ParseResult booleanExpression = ParseRules.fullExpressionRule.parse( i, c );
                if( booleanExpression == null ) {
                    throw FormulaParserException.create( ReportErrorCode.BoolExpressionRequired, false, token );
                }

                i += booleanExpression.getType();
                i = skipLineBreaks( i, c );
                ParseResult statementBlock = ParseRules.expressionRule.parse( i, c ); // parse till LOOP
                if( statementBlock == null ) {
                    throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, list.get( i ) );
                }

                i = i + statementBlock.getType();
                // In the condition-first form only 432 closes the body; nothing is parsed after
                // it.
                if( ( list.get( i++ ) ).getType() != 432 ) {
                    throw FormulaParserException.create( ReportErrorCode.KeywordRequired, true, list.get( i - 1 ), "loop" );
                } else {
                    if( statementBlock.getValue() != null ) {
                        que.setBody( statementBlock.getValue() );
                        que.setCondition( booleanExpression.getValue() );
                        que.setPosition( new SourcePosition( list.get( n ), list.get( i - 1 ) ) );
                        booleanExpression.set( i - n, que );
                    } else {
                        booleanExpression.set( i - n, null );
                    }

                    return booleanExpression;
                }
            }
        } else if( type1 == 430 ) { // WHILE
            // The 430 form also uses LoopType.DO, and it sets variant 0 only when the body is
            // non-null. The i++ at the first read already left i on the condition's first token.
            ForLoopNode que = new ForLoopNode(ForLoopNode.LoopType.DO, tok.getPosition());
            c.getProfile().registerLoop( que );
            ParseResult booleanExpression = ParseRules.fullExpressionRule.parse( i, c );
            if( booleanExpression == null ) {
                throw FormulaParserException.create( ReportErrorCode.BoolExpressionRequired, false, list.get( i ) );
            }

            i = skipLineBreaks( i + booleanExpression.getType(), c );
            ParseResult statementBlock = ParseRules.expressionRule.parse( i, c ); // parse till WEND
            if( statementBlock == null ) {
                throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, list.get( i ) );
            }

            i = i + statementBlock.getType();
            // Only 433 closes this form; a 432 here throws KeywordRequired with "wend".
            if( ( list.get( i++ ) ).getType() == 433 ) { // WEND
                if( statementBlock.getValue() != null ) {
                    que.setDoVariant( 0 );
                    que.setBody( statementBlock.getValue() );
                    que.setCondition( booleanExpression.getValue() );
                    booleanExpression.set( i - n, que );
                    que.setPosition( new SourcePosition( list.get( n ), list.get( i - 1 ) ) );
                } else {
                    booleanExpression.set( i - n, null );
                }

                return booleanExpression;
            } else {
                throw FormulaParserException.create( ReportErrorCode.KeywordRequired, true, list.get( i - 1 ), "wend" );
            }
        }

        return null;
    }

}
