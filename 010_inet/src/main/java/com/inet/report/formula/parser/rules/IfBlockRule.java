/*
 * Parses an if block, with any number of elseif branches and an optional else, into one
 * Conditional node. Each loop pass parses one condition and requires the then keyword. It then
 * reads one of two body forms. When the token after then is type 59, the body is multiline and
 * needs a closing "end if". Otherwise the body is single-line and ends at the first token the
 * short statement list leaves. A block without elseif becomes an IF Conditional with a then and an
 * optional else. Once an elseif appears, every branch is collected into parallel condition and
 * body lists of a MULTIIF Conditional. hasElseIf carries the decision to parse another branch from
 * the body parsing to the loop condition.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.ast.Conditional;
import com.inet.report.formula.ast.LiteralNode;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Rule, which parses an if block.
 */
public class IfBlockRule extends ParseRule {

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int startIndex, ParseContext context ) throws FormulaException {
        List<Token> tokens = context.getTokens();
        int index = startIndex;
        Token token = tokens.get( index++ );
        Conditional condition = null;
        List<Evaluable> conditions = null;
        List<Evaluable> thenBodies = null;
        // Returning null lets the caller try other rules when the leading token is not if.
        if( token.getType() != 400 ) { // if
            return null;
        }

        boolean hasElseIf = false;
        // elseResult is set at most once, by the branch that ends the chain, and decides below
        // whether an else is attached.
        ParseResult elseResult = null;
        do {
            ParseResult conditionResult = ParseRules.expressionRule.parse( index, context );
            if( conditionResult == null ) {
                throw FormulaParserException.create( ErrorCode.BoolExpressionRequired, false, tokens.get( index ), new Object[0] );
            }
            int thenIndex = index + conditionResult.getLength();
            // look for then
            if( tokens.get( thenIndex++ ).getType() != 401 ) {
                throw FormulaParserException.create( ErrorCode.KeywordRequired, true, tokens.get( thenIndex - 1 ), new Object[] { "then" } );
            }
            ParseResult thenResult;
            if( tokens.get( thenIndex ).getType() == 59 ) {
                // we have a multiline if
                int bodyIndex = skipLinebreaks( thenIndex, context );
                thenResult = ParseRules.statementListRule.parse( bodyIndex, context );
                if( thenResult == null ) {
                    throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( bodyIndex ), new Object[0] );
                }
                index = bodyIndex + thenResult.getLength();

                // index moves past the closing keyword here, so the elseif case needs no further
                // step before the next loop pass.
                switch (tokens.get( index++ ).getType()) {
                    case 402: { // else
                        // Line breaks after else are optional and are skipped before the else body
                        // is parsed.
                        if( tokens.get( index ).getType() == 59 ) {
                            index = skipLinebreaks( index, context );
                        }
                        hasElseIf = false;
                        elseResult = ParseRules.statementListRule.parse( index, context );
                        if( elseResult == null ) {
                            throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( index ), new Object[0] );
                        }
                        index += elseResult.getLength();
                        // A multiline else must be closed by "end" followed by "if", both
                        // consumed, so index ends after the whole block.
                        Token endToken = tokens.get( index++ );
                        if( endToken.getType() != 404 ) {
                            throw FormulaParserException.create( ErrorCode.KeywordRequired, true, endToken, new Object[] {
                                    "end" } );
                        }
                        token = tokens.get( index++ );
                        if( token.getType() != 400 ) {
                            throw FormulaParserException.create( ErrorCode.KeywordRequired, true, token, new Object[] {
                                    "if" } );
                        }
                        break;
                    }
                    case 403: // elseif
                        // let the loop grab the next branch
                        hasElseIf = true;
                        break;
                    case 404: // end
                        // After "end" the next token must be "if"; on mismatch index steps back so
                        // the error points at the offending token, not past it.
                        if( tokens.get( index++ ).getType() != 400 ) {
                            index--;
                            throw FormulaParserException.create( ErrorCode.KeywordRequired, true, tokens.get( index ), new Object[] {
                                    "if" } );
                        }
                        hasElseIf = false;
                        break;
                    default:
                        // we have keywords mismatch
                        index--;
                        throw FormulaParserException.create( ErrorCode.KeywordRequired, true, tokens.get( index ), new Object[] {
                                "end if", "else", "elseif" } );
                }
            } else {
                // we have a single line if
                thenResult = ParseRules.shortStatementListRule.parse( thenIndex, context );
                // A zero length means nothing was parsed, which counts as a missing body just like
                // null.
                if( thenResult == null || thenResult.getLength() == 0 ) {
                    throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( thenIndex ), new Object[0] );
                }
                index = thenIndex + thenResult.getLength();
                switch (tokens.get( index ).getType()) {
                    case 402: // else
                        // In this form an else ends the block with no closing keyword; hasElseIf
                        // keeps its value here and is cleared when the else is attached below.
                        index++;
                        elseResult = ParseRules.shortStatementListRule.parse( index, context );
                        if( elseResult != null && elseResult.getLength() != 0 ) {
                            index += elseResult.getLength();
                            break;
                        }
                        throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( index ), new Object[0] );
                    case 403: // elseif
                        index++;
                        hasElseIf = true;
                        break;
                    // Any other token ends the single-line block without being consumed.
                    default:
                        hasElseIf = false;
                        break;
                }
            }

            // The simple form is used only when no elseif was seen in this or an earlier pass.
            if( !hasElseIf && conditions == null ) {
                // a simple if without elseif
                condition = new Conditional( Conditional.ConditionalNode.IF );
                condition.setCondition( conditionResult.getEvaluable() );
                if( thenResult.getEvaluable() != null ) {
                    condition.setThen( thenResult.getEvaluable() );
                } else {
                    // An empty body yields a null evaluable, which is replaced by a literal
                    // placeholder at the current token's position so the Conditional always has a
                    // then branch.
                    condition.setThen( new LiteralNode( 2400, token.getPosition() ) );
                }
                if( elseResult != null ) {
                    condition.setElse( elseResult.getEvaluable() );
                }
            } else {
                // we have multi if
                if( condition == null || conditions == null || thenBodies == null ) {
                    condition = new Conditional( Conditional.ConditionalNode.MULTIIF );
                    conditions = new ArrayList<>();
                    thenBodies = new ArrayList<>();
                }
                conditions.add( conditionResult.getEvaluable() );
                if( thenResult.getEvaluable() != null ) {
                    thenBodies.add( thenResult.getEvaluable() );
                } else {
                    thenBodies.add( new LiteralNode( 2400, token.getPosition() ) );
                }
                if( elseResult != null ) {
                    // Clearing the flag here ends the loop after an else, which matters in the
                    // single-line form, where the else case leaves it set. For "if a then x elseif
                    // b then y else z" the first pass collects a and x, and the second collects b
                    // and y, attaches z and stops.
                    hasElseIf = false;
                    if( elseResult.getEvaluable() != null ) {
                        condition.setMultiIfElse( elseResult.getEvaluable() );
                    } else {
                        condition.setMultiIfElse( new LiteralNode( 2400, token.getPosition() ) );
                    }
                }
            }
        } while( hasElseIf );

        // Branch lists are copied into the MULTIIF node only after the loop, so they are absent in
        // the simple form.
        if( conditions != null && thenBodies != null ) {
            condition.setThenBranches( thenBodies.toArray( new Evaluable[thenBodies.size()] ) );
            condition.setConditions( conditions.toArray( new Evaluable[conditions.size()] ) );
        }
        // The node's position spans from the if token to the last consumed token.
        condition.setPosition( new FormulaPosition( tokens.get( startIndex ), tokens.get( index - 1 ) ) );
        return new ParseResult( index - startIndex, condition );
    }
}
