/*
 * Parses loop statements into Loop nodes: 'do' with a leading while/until condition, 'do' with a
 * trailing 'loop while/until' condition, and 'while' … 'wend'. Each form parses its condition with
 * RULE_HASVALUE and its body with RULE_LINESEQUENCE after skipping separators. It records a doType
 * telling where the condition sits and whether it is while or until. The condition's
 * ParserReturnValue is reused as the result, with its length stretched to the whole statement and
 * its evaluable replaced by the loop, or by null when the body is empty. Any other starting token
 * gives null.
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
 * Rule for a do loop or wend statement.
 */
public class BSRuleWhilestatement extends RuleBase {

    /**
     * {@inheritDoc}
     */
    @Override
    public ParserReturnValue getParsedValue( int tknIndex, ParserContext _pc ) throws FormulaException {

        List<Token> tokens = _pc.getTokenList();
        Token token;
        ParserReturnValue cond;
        int starttknIndex = tknIndex;
        // tknIndex moves past the first token at once, so later reads start at the token after
        // 'do' or 'while'.
        token = tokens.get( tknIndex++ );
        int t = token.getType();

        if( t == 422 ) {
            // do
            Loop loop = new Loop( Loop.Type.DO, token.getPosition() );
            // The profile is consulted as soon as 'do' is seen, before any other part of the loop
            // is parsed.
            _pc.getProfile().allowesLoop( loop );

            t = tokens.get( tknIndex ).getType();
            // While (430) or until (431) directly after 'do' selects the leading-condition form,
            // stored as doType 0 or 1.
            if( t == 430 || t == 431 ) {
                tknIndex++;
                if( t == 430 ) {
                    loop.setDoType( 0 );
                } else {
                    loop.setDoType( 1 );
                }

                // condition after 'do'
                cond = BasicRuleSet.RULE_HASVALUE.getParsedValue( tknIndex, _pc );
                // A missing condition is reported as BoolExpressionRequired at the token where it
                // should start.
                if( cond == null ) {
                    throw FormulaParserException.create( ErrorCode.BoolExpressionRequired, false, tokens.get( tknIndex ) );
                }
                tknIndex += cond.getMatchLength();

                // resolve statements
                int index = skipSemiTokens( tknIndex, _pc );
                // A null line-sequence result means no body could be parsed and is an error,
                // unlike a body whose evaluable is null.
                ParserReturnValue pv = BasicRuleSet.RULE_LINESEQUENCE.getParsedValue( index, _pc );
                if( pv == null ) {
                    throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( index ) );
                }
                tknIndex = index + pv.getMatchLength();

                // 'loop'
                if( tokens.get( tknIndex++ ).getType() != 432 ) {
                    // The body must be closed by 'loop'; the error points at the token standing in
                    // its place.
                    throw FormulaParserException.create( ErrorCode.KeywordRequired, true, tokens.get( tknIndex - 1 ), "loop" ); //$NON-NLS-1$
                }
                // An empty body drops the loop but still reports the consumed length; with
                // starttknIndex 0 and 'loop' at index 7 the length is 8.
                if( pv.getEvaluable() != null ) {
                    loop.setLoopBlock( pv.getEvaluable() );
                    loop.setBreakCondition( cond.getEvaluable() );
                    loop.setPosition( new Position( tokens.get( starttknIndex ), tokens.get( tknIndex - 1 ) ) );
                    cond.modify( tknIndex - starttknIndex, loop );
                } else {
                    cond.modify( tknIndex - starttknIndex, null );
                }
                return cond; // 'do'

            } else {

                // resolve statements
                int index = skipSemiTokens( tknIndex, _pc );
                // Trailing-condition form: the body comes first, then 'loop' and a required
                // while/until, stored as doType 2 or 3.
                ParserReturnValue pv = BasicRuleSet.RULE_LINESEQUENCE.getParsedValue( index, _pc );
                if( pv == null ) {
                    throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( index ) );
                }
                tknIndex = index + pv.getMatchLength();

                // 'loop'
                if( tokens.get( tknIndex++ ).getType() != 432 ) {
                    throw FormulaParserException.create( ErrorCode.KeywordRequired, true, tokens.get( tknIndex - 1 ), "loop" ); //$NON-NLS-1$
                }

                // 'while' / 'until'
                t = tokens.get( tknIndex++ ).getType();
                if( t != 430 && t != 431 ) {
                    throw FormulaParserException.create( ErrorCode.KeywordRequired, true, tokens.get( tknIndex - 1 ), "while / until" ); //$NON-NLS-1$
                }
                if( t == 430 ) {
                    loop.setDoType( 2 );
                } else {
                    loop.setDoType( 3 );
                }

                // condition after 'loop'
                cond = BasicRuleSet.RULE_HASVALUE.getParsedValue( tknIndex, _pc );
                // The condition follows 'loop while' or 'loop until', so the match ends with the
                // condition's last token.
                if( cond == null ) {
                    throw FormulaParserException.create( ErrorCode.BoolExpressionRequired, false, tokens.get( tknIndex ) );
                }
                tknIndex += cond.getMatchLength();

                if( pv.getEvaluable() != null ) {
                    loop.setLoopBlock( pv.getEvaluable() );
                    loop.setBreakCondition( cond.getEvaluable() );
                    cond.modify( tknIndex - starttknIndex, loop );
                    loop.setPosition( new Position( tokens.get( starttknIndex ), tokens.get( - 1 + tknIndex ) ) );
                } else {
                    cond.modify( tknIndex - starttknIndex, null );
                }
                return cond;
            }
        } else if( t == 430 ) {
            //while

            Loop loop = new Loop( Loop.Type.DO, token.getPosition() );
            // 'while' … 'wend' builds the same Loop.Type.DO node as a leading 'do while', given
            // doType 0 once a body exists.
            _pc.getProfile().allowesLoop( loop );

            //resolve loop condition
            cond = BasicRuleSet.RULE_HASVALUE.getParsedValue( tknIndex, _pc );
            if( cond == null ) {
                throw FormulaParserException.create( ErrorCode.BoolExpressionRequired, false, tokens.get( tknIndex ) );
            }
            tknIndex += cond.getMatchLength();

            //resolve statements
            int index = skipSemiTokens( tknIndex, _pc );
            ParserReturnValue pv = BasicRuleSet.RULE_LINESEQUENCE.getParsedValue( index, _pc );
            if( pv == null ) {
                throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( index ) );
            }
            tknIndex = index + pv.getMatchLength();
            // This form's body must be closed by 'wend' rather than 'loop'.
            if( tokens.get( tknIndex++ ).getType() != 433 ) {
                throw FormulaParserException.create( ErrorCode.KeywordRequired, true, tokens.get( tknIndex - 1 ), "wend" ); //$NON-NLS-1$
            }

            if( pv.getEvaluable() != null ) {
                loop.setDoType( 0 );
                loop.setLoopBlock( pv.getEvaluable() );
                loop.setBreakCondition( cond.getEvaluable() );
                cond.modify( tknIndex - starttknIndex, loop );
                loop.setPosition( new Position( tokens.get( starttknIndex ), tokens.get( - 1 + tknIndex ) ) );
            } else {
                cond.modify( tknIndex - starttknIndex, null );
            }

            return cond;
        }
        // Any token other than 'do' or 'while' at the start leaves the rule unmatched.
        return null;
    }
}
