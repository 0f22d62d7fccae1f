/*
 * Parses an If at pos (type 400) into a SelectNode, looping once for each If or ElseIf branch: a
 * condition from comparisonRule, the Then keyword (type 401), then either a multi-line body from
 * expressionRule when type 59 follows Then, or a single-line body from conditionRule. lastSubEx
 * controls the loop and becomes false when an ElseIf follows, so the next condition is parsed from
 * pcount. A lone branch without ElseIf becomes a Kind.IF node; once an ElseIf is seen, branches
 * collect in conditionList and valuesList for a Kind.MULTIIF node whose arrays are set after the
 * loop. The returned length runs from pos to the last consumed token.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Expression;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceLocation;
import com.inet.report.formula.ast.ConstantNode;
import com.inet.report.formula.ast.SelectNode;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseErrors;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses an If expression in single line or multi line form, with optional ElseIf and Else parts.
 */
public class IfExpressionRule extends ParseRule {

    @Override
    public ParseResult parse( int pos, ParseContext ctx ) throws FormulaException {
        List<Token> tokens = ctx.getTokens();
        int pcount = pos;
        // The post-increment leaves pcount on the token after If, where the first condition
        // starts; curToken also supplies the location of the placeholder constants below.
        Token curToken = tokens.get( pcount++ );

        SelectNode ifNode = null;
        List<Expression<?>> conditionList = null;
        List<Expression<?>> valuesList = null;

        if( curToken.getType() == 400 ) { // If
            boolean lastSubEx = true;
            ParseResult elseResult = null;
            do {
                /*
                 * first, get bool-expr.
                 */
                ParseResult boolResult = ParseRules.comparisonRule.parse( pcount, ctx );
                if( boolResult == null ) {
                    throw ParseErrors.error( ReportErrorCode.BoolExpressionRequired, false, tokens.get( pcount ) );
                }
                // thenPos first points just past the condition, and the post-increment in the
                // check below leaves it on the first token after Then.
                int thenPos = pcount + boolResult.getLength();
                /*
                 * second, the expected Then keyword
                 */
                if( tokens.get( thenPos++ ).getType() != 401 ) {
                    throw ParseErrors.error( ReportErrorCode.KeywordRequired, true, tokens.get( thenPos - 1 ), "then" );
                }
                /*
                 * third, get now the expression
                 */
                ParseResult thenResult;
                if( tokens.get( thenPos ).getType() == 59 ) {
                    // multi line form
                    int exprPos = skipLinebreaks( thenPos, ctx );
                    thenResult = ParseRules.expressionRule.parse( exprPos, ctx );
                    if( thenResult == null ) {
                        throw ParseErrors.error( ReportErrorCode.ExpressionRequired, true, tokens.get( exprPos ) );
                    }
                    pcount = exprPos + thenResult.getLength();
                    // The post-increment consumes the keyword that ends the body, so in the ElseIf
                    // case pcount already points at the next condition.
                    switch( tokens.get( pcount++ ).getType() ) {
                        case 402: // Else
                            // Type-59 tokens may appear between Else and its expression.
                            if( tokens.get( pcount ).getType() == 59 ) {
                                pcount = skipLinebreaks( pcount, ctx );
                            }
                            lastSubEx = true;
                            elseResult = ParseRules.expressionRule.parse( pcount, ctx );
                            if( elseResult == null ) {
                                throw ParseErrors.error( ReportErrorCode.ExpressionRequired, true, tokens.get( pcount ) );
                            }
                            pcount += elseResult.getLength();
                            // A multi-line Else must be closed by End followed by If; for example,
                            // End at 20 and If at 21 leave pcount at 22 after both
                            // post-increments.
                            Token endToken = tokens.get( pcount++ );
                            if( endToken.getType() != 404 ) {
                                throw ParseErrors.error( ReportErrorCode.KeywordRequired, true, endToken, "end" );
                            }
                            curToken = tokens.get( pcount++ );
                            if( curToken.getType() != 400 ) {
                                throw ParseErrors.error( ReportErrorCode.KeywordRequired, true, curToken, "if" );
                            }
                            break;
                        case 403: // ElseIf
                            lastSubEx = false;
                            break;
                        case 404: // End If
                            // End If closes the multi-line form, and lastSubEx true ends the loop.
                            if( tokens.get( pcount++ ).getType() != 400 ) {
                                throw ParseErrors.error( ReportErrorCode.KeywordRequired, true, tokens.get( pcount - 1 ), "if" );
                            }
                            lastSubEx = true;
                            break;
                        default:
                            throw ParseErrors.error( ReportErrorCode.KeywordRequired, true, tokens.get( pcount - 1 ), "end if", "else", "elseif" );
                    }
                } else {
                    // single line form
                    thenResult = ParseRules.conditionRule.parse( thenPos, ctx );
                    // A zero-length result is treated the same as a missing one.
                    if( thenResult == null || thenResult.getLength() == 0 ) {
                        throw ParseErrors.error( ReportErrorCode.ExpressionRequired, true, tokens.get( thenPos ) );
                    }
                    pcount = thenPos + thenResult.getLength();
                    // The single-line form needs no closing keyword; the following token is
                    // consumed only for Else or ElseIf, and any other token is left for the
                    // caller.
                    switch( tokens.get( pcount ).getType() ) {
                        case 402: // Else
                            pcount++;
                            elseResult = ParseRules.conditionRule.parse( pcount, ctx );
                            // The single-line Else value must be non-null and non-empty, or
                            // ExpressionRequired is thrown at the token after Else.
                            if( elseResult != null && elseResult.getLength() != 0 ) {
                                pcount += elseResult.getLength();
                                break;
                            }
                            throw ParseErrors.error( ReportErrorCode.ExpressionRequired, true, tokens.get( pcount ) );
                        case 403: // ElseIf
                            pcount++;
                            lastSubEx = false;
                            break;
                        default:
                            lastSubEx = true;
                            break;
                    }
                }
                // conditionList is still null only when no ElseIf has been seen, so this path is
                // taken only by an If whose first branch is also its last.
                if( lastSubEx && conditionList == null ) {
                    // a plain If without ElseIf parts
                    ifNode = new SelectNode( SelectNode.Kind.IF );
                    ifNode.setCondition( boolResult.getNode() );
                    if( thenResult.getNode() != null ) {
                        ifNode.setThenValue( thenResult.getNode() );
                    } else {
                        // placeholder when the branch has no value
                        ifNode.setThenValue( new ConstantNode( 2400, curToken.getLocation() ) );
                    }
                    if( elseResult != null ) {
                        ifNode.setElseValue( elseResult.getNode() );
                    }
                } else {
                    // The MULTIIF node and both lists are created once, on the first branch that
                    // is followed by an ElseIf.
                    if( ifNode == null || conditionList == null || valuesList == null ) {
                        ifNode = new SelectNode( SelectNode.Kind.MULTIIF );
                        conditionList = new ArrayList<>();
                        valuesList = new ArrayList<>();
                    }
                    conditionList.add( boolResult.getNode() );
                    if( thenResult.getNode() != null ) {
                        valuesList.add( thenResult.getNode() );
                    } else {
                        valuesList.add( new ConstantNode( 2400, curToken.getLocation() ) );
                    }
                    // elseResult is set only by Else, which also ends the loop, so it becomes the
                    // default value of the MULTIIF node.
                    if( elseResult != null ) {
                        lastSubEx = true;
                        if( elseResult.getNode() != null ) {
                            ifNode.setDefaultValue( elseResult.getNode() );
                        } else {
                            ifNode.setDefaultValue( new ConstantNode( 2400, curToken.getLocation() ) );
                        }
                    }
                }
            } while( !lastSubEx ); // end main loop

            // For example, "If a Then x ElseIf b Then y Else z" gives conditions [a, b], values
            // [x, y] and default z.
            if( conditionList != null && valuesList != null ) {
                ifNode.setValues( valuesList.toArray( new Expression[valuesList.size()] ) );
                ifNode.setConditions( conditionList.toArray( new Expression[conditionList.size()] ) );
            }
            // The range runs from the If token to pcount - 1, the last token consumed by the
            // branch loop.
            ifNode.setRange( new SourceLocation( tokens.get( pos ), tokens.get( pcount - 1 ) ) );
            return new ParseResult( pcount - pos, ifNode );
        }

        return null;
    }
}
