/*
 * Parses loop statements into a ForStatement of type DO and registers it with the context profile
 * as soon as the opening token is read. A leading 422 token takes its condition either after the
 * closing 432 token or straight after itself. A leading 430 token takes its condition first and
 * ends with a 433 token. Conditions come from ParserRules.assertRule, and bodies come from
 * ParserRules.expressionRule after separators are skipped. The condition's ParseResult is reused
 * as the returned result, and an empty body gives a null formula while still consuming every token
 * read.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.ForStatement;
import com.inet.report.formula.SourceSpan;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserToken;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * 1. "do" ["while" assert | "until" assert] separators expression "loop" ["while" assert | "until" assert] 2. "while"
 * assert separators expression "wend"
 */
public class DoLoopRule extends ParseRule {

    @Override
    public ParseResult parse( int tokenIndex, ParseContext context ) throws FormulaException {
        List<ParserToken> tokens = context.getTokens();
        int index = tokenIndex;

        // The opening token is consumed here, so in both cases index already points at the token
        // after it.
        ParserToken t = tokens.get( index++ );
        switch ( t.getType() ) {
            case 422: {
                ForStatement forStatement = new ForStatement( ForStatement.LoopType.DO, t.getPosition() );
                context.getProfile().registerLoop( forStatement );

                // Peeking at the next token decides the layout. A 430 or 431 means the condition
                // comes first, and anything else means the body comes first.
                int loopKind = tokens.get( index ).getType();
                if ( loopKind != 430 && loopKind != 431 ) {
                    index = skipSeparators( index, context );
                    //the condition follows the "loop" keyword and is mandatory in this case
                    ParseResult body = ParserRules.expressionRule.parse( index, context );
                    if ( body == null ) {
                        throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( index ) );
                    }
                    index += body.getPosition();
                    // index is advanced while reading, which is why the errors below report the
                    // token at index - 1.
                    t = tokens.get( index++ );
                    if ( t.getType() != 432 ) {
                        throw FormulaParserException.create( ErrorCode.KeywordRequired, true, tokens.get( index - 1 ), "loop" );
                    }
                    t = tokens.get( index++ );
                    // The trailing token sets loop kind 2 for 430 and 3 for 431. Any other token
                    // fails, because in this layout the condition is required.
                    switch ( t.getType() ) {
                        case 430:
                            forStatement.setLoopKind( 2 );
                            break;
                        case 431:
                            forStatement.setLoopKind( 3 );
                            break;
                        default:
                            throw FormulaParserException.create( ErrorCode.KeywordRequired, true, tokens.get( index - 1 ),
                                    "while / until" );
                    }
                    ParseResult condition = ParserRules.assertRule.parse( index, context );
                    if ( condition == null ) {
                        throw FormulaParserException.create( ErrorCode.BoolExpressionRequired, false, tokens.get( index ) );
                    }
                    index += condition.getPosition();
                    // An empty body drops the loop from the result. The formula becomes null, but
                    // the length still covers every token read, so the caller skips them.
                    if ( body.getFormula() != null ) {
                        forStatement.setBody( body.getFormula() );
                        forStatement.setCondition( condition.getFormula() );
                        condition.update( index - tokenIndex, forStatement );
                        forStatement.setPosition( new SourceSpan( tokens.get( tokenIndex ), tokens.get( index - 1 ) ) );
                    } else {
                        condition.update( index - tokenIndex, null );
                    }
                    return condition;
                }
                // Steps past the 430 or 431 token that was only peeked at. 430 gives loop kind 0,
                // and 431, the only other value that reaches here, gives 1.
                index++;
                switch ( loopKind ) {
                    case 430:
                        forStatement.setLoopKind( 0 );
                        break;
                    default:
                        forStatement.setLoopKind( 1 );
                }
                ParseResult condition = ParserRules.assertRule.parse( index, context );
                if ( condition == null ) {
                    throw FormulaParserException.create( ErrorCode.BoolExpressionRequired, false, tokens.get( index ) );
                }
                index += condition.getPosition();

                // The body starts after any separators that follow the condition.
                index = skipSeparators( index, context );
                ParseResult body = ParserRules.expressionRule.parse( index, context );
                if ( body == null ) {
                    throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( index ) );
                }
                index += body.getPosition();
                t = tokens.get( index++ );
                if ( t.getType() != 432 ) {
                    throw FormulaParserException.create( ErrorCode.KeywordRequired, true, tokens.get( index - 1 ), "loop" );
                }
                if ( body.getFormula() != null ) {
                    //set the body of the do statement to the new parse result and return the do statement
                    forStatement.setBody( body.getFormula() );
                    forStatement.setCondition( condition.getFormula() );
                    forStatement.setPosition( new SourceSpan( tokens.get( tokenIndex ), tokens.get( index - 1 ) ) );
                    condition.update( index - tokenIndex, forStatement );
                } else {
                    condition.update( index - tokenIndex, null );
                }
                return condition;
            }
            // This form always uses loop kind 0. It needs a 433 token instead of 432, and a
            // missing one is reported as "wend".
            case 430: {
                ForStatement forStatement = new ForStatement( ForStatement.LoopType.DO, t.getPosition() );
                context.getProfile().registerLoop( forStatement );

                ParseResult condition = ParserRules.assertRule.parse( index, context );
                if ( condition == null ) {
                    throw FormulaParserException.create( ErrorCode.BoolExpressionRequired, false, tokens.get( index ) );
                }
                index += condition.getPosition();
                index = skipSeparators( index, context );
                ParseResult body = ParserRules.expressionRule.parse( index, context );
                if ( body == null ) {
                    throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( index ) );
                }
                index += body.getPosition();
                t = tokens.get( index++ );
                if ( t.getType() != 433 ) {
                    throw FormulaParserException.create( ErrorCode.KeywordRequired, true, tokens.get( index - 1 ), "wend" );
                }
                if ( body.getFormula() != null ) {
                    forStatement.setLoopKind( 0 );
                    forStatement.setBody( body.getFormula() );
                    forStatement.setCondition( condition.getFormula() );
                    condition.update( index - tokenIndex, forStatement );
                    forStatement.setPosition( new SourceSpan( tokens.get( tokenIndex ), tokens.get( index - 1 ) ) );
                } else {
                    condition.update( index - tokenIndex, null );
                }
                return condition;
            }
        }
        // Any other opening token means the rule does not apply. index was changed only locally,
        // so nothing is consumed.
        return null;
    }
}
