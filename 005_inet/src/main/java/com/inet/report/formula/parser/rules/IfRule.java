/*
 * Parses if <cond> then <expr> [else <expr>] into a ConditionIf node, reading each part with
 * expressionRule; when else is followed by another if, the else part is read with funcRule
 * instead. length counts the tokens consumed from index, starting with the if keyword. One
 * semicolon between the then branch and else is accepted and skipped, unless the then branch is an
 * ExpressionList. The condition's ParseResult is reused as the returned holder. The method returns
 * null when the first token is not if, and raises an error for any missing part.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceLocation;
import com.inet.report.formula.ast.ConditionIf;
import com.inet.report.formula.ast.ExpressionList;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseErrors;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

public class IfRule extends ParseRule {

    @Override
    public ParseResult parse( int index, ParseContext context ) throws FormulaException {

        List<Token> tokens = context.getTokens();
        // check for IF
        if( tokens.get( index ).getType() == 400 ) {
            // check condition expression
            ParseResult condition = ParseRules.expressionRule.parse( index + 1, context );
            if( condition != null ) {
                // The +1 counts the if keyword, so index + length points just past the condition.
                int length = condition.getIndex() + 1;

                // check THEN
                if( tokens.get( index + length ).getType() != 401 ) {
                    throw ParseErrors.fromErrorCode( ReportErrorCode.KeywordRequired, true, tokens.get( index + length ), "then" );
                }
                length++;

                // check then expression
                ParseResult thenRule = ParseRules.expressionRule.parse( index + length, context );
                if( thenRule != null ) {
                    length += thenRule.getIndex();
                } else {
                    throw ParseErrors.fromErrorCode( ReportErrorCode.ExpressionRequired, true, tokens.get( index + length ) );
                }

                // expect optional ELSE if ; precedes else
                if( tokens.get( index + length ).getType() == 59 && tokens.get( index + length + 1 ).getType() == 402
                        && !(thenRule.getFormula() instanceof ExpressionList) ) {
                    length += 1;
                }

                // check for optional else part
                if( tokens.get( index + length ).getType() == 402 ) {
                    length += 1;
                    // check else expression
                    ParseResult elseRule;
                    // An else followed directly by if is parsed through funcRule, which lets
                    // else-if chains nest as ConditionIf nodes. The size check keeps the lookup
                    // inside the token list.
                    if( index + length < tokens.size() && tokens.get( index + length ) != null && tokens.get( index + length ).getType() == 400 ) {
                        // else if
                        elseRule = ParseRules.funcRule.parse( index + length, context );
                    } else {
                        // expect arithmetic expression
                        elseRule = ParseRules.expressionRule.parse( index + length, context );
                    }
                    if( elseRule != null ) {
                        length += elseRule.getIndex();
                    } else {
                        throw ParseErrors.fromErrorCode( ReportErrorCode.ExpressionRequired, true, tokens.get( index + length ) );
                    }

                    ConditionIf inlineIf = new ConditionIf( ConditionIf.ConditionKind.IF );
                    inlineIf.setCondition( condition.getFormula() );
                    inlineIf.setThen( thenRule.getFormula() );
                    inlineIf.setElse( elseRule.getFormula() );
                    inlineIf.setLocation( new SourceLocation( tokens.get( index ), tokens.get( index + length - 1 ) ) );
                    // The total length covers the else branch, and the node's location runs from
                    // if to the last token of that branch.
                    condition.set( length, inlineIf );
                } else {
                    ConditionIf inlineIf = new ConditionIf( ConditionIf.ConditionKind.IF );
                    inlineIf.setCondition( condition.getFormula() );
                    inlineIf.setThen( thenRule.getFormula() );
                    inlineIf.setLocation( new SourceLocation( tokens.get( index ), tokens.get( index + length - 1 ) ) );
                    // Without an else part, the node is built with only a condition and a then
                    // branch, and the length ends after the then branch.
                    condition.set( length, inlineIf );
                }
                return condition;
            }
            // An if with no parsable condition is an error rather than a null result, so no other
            // rule gets to try this token.
            throw ParseErrors.fromErrorCode( ReportErrorCode.ExpressionRequired, true, tokens.get( index + 1 ) );
        }
        return null;
    }

}
