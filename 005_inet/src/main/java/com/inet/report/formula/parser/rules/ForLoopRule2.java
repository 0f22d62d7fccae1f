/*
 * Parses a counting loop of the form for <identifier> <708> <init> to <limit> [step <expr>] do
 * <body> into a LoopStatement. ruleLength counts the tokens consumed from index; it grows by
 * post-increment for each single keyword token and by each sub-rule's length. The start value is
 * read with signedSumRule, while the limit, step and body are read with expressionRule. A missing
 * part throws a ParseErrors error, and null is returned only when the first token is not the for
 * keyword (420), which leaves other rules free to try. The finished loop is registered with the
 * context profile, and it gets a constant step of 1 when no step is written.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaItem;
import com.inet.report.formula.SourceLocation;
import com.inet.report.formula.ast.ConstantNode;
import com.inet.report.formula.ast.LoopStatement;
import com.inet.report.formula.ast.VariableNode;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseErrors;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

public class ForLoopRule2 extends ParseRule {

    @Override
    public ParseResult parse( int index, ParseContext context ) throws FormulaException {
        List<Token> tokens = context.getTokens();
        int ruleLength = 0;
        // check for
        if( tokens.get( index + ruleLength++ ).getType() == 420 ) {
            // check variable name
            Token token = tokens.get( index + ruleLength++ );
            if( token.getType() != 301 ) {
                throw ParseErrors.fromErrorCode( ReportErrorCode.IdentifierRequired, true, token );
            }
            VariableNode variable = null;
            try {
                // The loop variable is resolved before the start value is parsed. A
                // ReportException from the lookup is rethrown as a parse error located at the
                // identifier token.
                variable = context.resolveVariable( token, false );
            } catch( ReportException e ) {
                throw ParseErrors.fromMessage( e.getMessage(), false, token, e.getErrorCode() );
            }
            token = tokens.get( index + ruleLength++ );
            if( token.getType() != 708 ) {
                throw ParseErrors.fromErrorCode( ReportErrorCode.TokenMismatch, false, token, context.getTokenizer().getTokenText( 708 ) );
            }
            // check init expression
            FormulaItem initFormula = null;
            ParseResult rule = ParseRules.signedSumRule.parse( index + ruleLength, context );
            if( rule != null ) {
                ruleLength += rule.getIndex();
                initFormula = rule.getFormula();
            } else {
                throw ParseErrors.fromErrorCode( ReportErrorCode.ExpressionRequired, true, tokens.get( index + ruleLength ) );
            }
            // check for TO
            token = tokens.get( index + ruleLength++ );
            if( token.getType() != 500 ) {
                throw ParseErrors.fromErrorCode( ReportErrorCode.KeywordRequired, true, token, "to" );
            }
            // check test expression
            FormulaItem testExpression = null;
            rule = ParseRules.expressionRule.parse( index + ruleLength, context );
            if( rule != null ) {
                ruleLength += rule.getIndex();
                testExpression = rule.getFormula();
            } else {
                throw ParseErrors.fromErrorCode( ReportErrorCode.ExpressionRequired, true, token );
            }
            // check for optional STEP
            ParseResult stepRule = null;
            // The step token is only peeked here and is consumed just when present. Without it,
            // ruleLength stays on the do position.
            token = tokens.get( index + ruleLength );
            if( token.getType() == 421 ) {
                ruleLength++;
                stepRule = ParseRules.expressionRule.parse( index + ruleLength, context );
                if( stepRule != null ) {
                    ruleLength += stepRule.getIndex();
                } else {
                    throw ParseErrors.fromErrorCode( ReportErrorCode.ExpressionRequired, true, token );
                }
            }
            // check for DO
            token = tokens.get( index + ruleLength++ );
            if( token.getType() != 422 ) {
                throw ParseErrors.fromErrorCode( ReportErrorCode.KeywordRequired, true, token, "do" );
            }
            // check for body
            rule = ParseRules.expressionRule.parse( index + ruleLength, context );
            if( rule != null ) {
                ruleLength += rule.getIndex();
            } else {
                throw ParseErrors.fromErrorCode( ReportErrorCode.ExpressionRequired, true, token );
            }
            // token is reset to the for keyword, so the loop node's range and the default step
            // node both point at it.
            token = tokens.get( index );
            // Example: the tokens for, i, <708>, 1, to, 10, do, x give ruleLength 8, and the
            // location runs from for to x.
            LoopStatement forLoop = new LoopStatement( LoopStatement.LoopType.FOR, token.toRange() );
            // The profile receives the same LoopStatement object that is filled in below.
            context.getProfile().addLoop( forLoop );
            forLoop.setLoopVariable( variable );
            forLoop.setInitExpression( initFormula );
            forLoop.setTestExpression( testExpression );
            forLoop.setBody( rule.getFormula() );
            forLoop.setLoopVariable( variable );
            forLoop.setLocation( new SourceLocation( tokens.get( index ), tokens.get( index + ruleLength - 1 ) ) );
            if( stepRule != null ) {
                forLoop.setStepExpression( stepRule.getFormula() );
            } else {
                // With no step clause, the step becomes the integer constant 1 with type code 6,
                // located at the for token.
                forLoop.setStepExpression( new ConstantNode( Integer.valueOf( 1 ), 6, token.toRange() ) );
            }
            // wrap available FormulaItem into rule
            rule.set( ruleLength, forLoop );
            return rule;
        }
        return null;
    }

}
