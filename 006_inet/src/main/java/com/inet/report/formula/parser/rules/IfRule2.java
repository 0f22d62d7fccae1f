package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.ast.ArgumentList;
import com.inet.report.formula.ast.IfNode;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * Parses an IF expression:
 * <ul>
 * <li>Check for IF keyword (token 400)</li>
 * <li>Parse condition expression using expressionRule</li>
 * <li>Expect THEN keyword (token 401)</li>
 * <li>Parse true part (THEN branch) using expressionRule</li>
 * <li>Handle an optional semicolon before ELSE keyword</li>
 * <li>If ELSE keyword (token 402) present, parse false part (ELSE branch) using expressionRule</li>
 * <li>Handle ELSEIF chain: check if after ELSE we have another IF keyword</li>
 * <li>Create IfNode with condition, trueExpression, and falseExpression (none if no ELSE)</li>
 * </ul>
 */
public class IfRule2 extends ParseRule {

    @Override
    public ParseResult parse( final int position, final ParserContext rctx ) throws FormulaException {
        List<Token> tokens = rctx.getTokens();

        // Check for IF keyword (token 400)
        int basePosition = position;
        // Any token other than IF returns null.
        if( tokens.get( basePosition ).getType() == 400 ) {
            basePosition++;

            // Parse condition expression
            ParseResult conditionResult = RuleRegistry.expressionRule.parse( basePosition, rctx );
            if( conditionResult != null ) {
                basePosition += conditionResult.getConsumed();
            } else {
                // EXCEPTION
                throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, tokens.get( basePosition ) );
            }

            // Expect THEN keyword (token 401)
            if( tokens.get( basePosition ).getType() == 401 ) { // 401: "then" expected
                basePosition++;
            } else {
                // EXCEPTION
                throw FormulaParserException.create( ReportErrorCode.KeywordRequired, true, tokens.get( basePosition ),
                    new Object[]{ "then" } );
            }

            // Parse true part (THEN branch)
            ParseResult thenResult = RuleRegistry.expressionRule.parse( basePosition, rctx );
            if( thenResult != null ) {
                basePosition += thenResult.getConsumed();
            } else {
                // EXCEPTION
                throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, tokens.get( basePosition ) );
            }

            // Handle optional semicolon before ELSE
            if( tokens.get( basePosition ).getType() == 59 && tokens.get( basePosition + 1 ).getType() == 402 ) {
                // Skip the semicolon
                if( thenResult.getNode() instanceof ArgumentList ) {
                    // Don't skip if THEN was a block
                } else {
                    basePosition++;
                }
            }

            // Parse false part (ELSE branch) if present
            ParseResult elseResult = null;
            if( tokens.get( basePosition ).getType() == 402 ) { // 402: "else" expected
                basePosition++;

                // ELSE followed by IF is parsed by elseIfRule as a chained condition.
                if( basePosition < tokens.size() && tokens.get( basePosition ) != null && tokens.get( basePosition ).getType() == 400 ) {
                    // ELSEIF
                    elseResult = RuleRegistry.elseIfRule.parse( basePosition, rctx );
                } else {
                    // ELSE
                    elseResult = RuleRegistry.expressionRule.parse( basePosition, rctx );
                }

                if( elseResult != null ) {
                    basePosition += elseResult.getConsumed();
                } else {
                    throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, tokens.get( basePosition ) );
                }

                // Create IfNode with ELSE
                IfNode ifNode = new IfNode( IfNode.Kind.IF );
                ifNode.setCondition( conditionResult.getNode() );
                ifNode.setThenBranch( thenResult.getNode() );
                ifNode.setElseBranch( elseResult.getNode() );
                ifNode.setPosition( new SourcePosition( tokens.get( position ), tokens.get( basePosition - 1 ) ) );
                conditionResult.update( basePosition - position, ifNode );
                return conditionResult;
            } else {
                // Create IfNode without ELSE
                IfNode ifNode = new IfNode( IfNode.Kind.IF );
                ifNode.setCondition( conditionResult.getNode() );
                ifNode.setThenBranch( thenResult.getNode() );
                ifNode.setPosition( new SourcePosition( tokens.get( position ), tokens.get( basePosition - 1 ) ) );
                conditionResult.update( basePosition - position, ifNode );
                return conditionResult;
            }
        }
        return null;
    }

}
