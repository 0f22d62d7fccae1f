/*
 * Parses a parenthesized group that starts at '(' and returns one node for it. That node is a
 * constant for "()", the inner node for a single expression, or an ArgumentList when entries are
 * separated by ';' or ':'. After the closing ')' it applies every index expression that indexRule
 * accepts. It then stamps the result with a span covering the whole group.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.ArgumentList;
import com.inet.report.formula.ast.BinaryNode;
import com.inet.report.formula.ast.Constant;
import com.inet.report.formula.ast.Node2;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * Parses an expression in parentheses:
 * <ul>
 * <li>Opening parenthesis - parsed at position</li>
 * <li>If empty (immediate closing) - return a constant</li>
 * <li>Parse expression inside parentheses using expressionRule</li>
 * <li>Handle sequence separators (semicolon or colon) - create ArgumentList</li>
 * <li>Closing parenthesis - check it exists</li>
 * <li>Collect and apply index rules (for array indexing)</li>
 * </ul>
 */
public class ParenthesesRule2 extends ParseRule {

    @Override
    public ParseResult parse( final int position, final ParserContext rctx ) throws FormulaException {
        List<Token> tokens = rctx.getTokens();

        // Opening parenthesis
        int basePosition = position;
        Token first = tokens.get( basePosition++ );
        if( first.getType() != '(' ) {
            return null;
        }

        // If empty return constant
        if( tokens.get( basePosition ).getType() == ')' ) {
            // "()" consumes exactly the two bracket tokens and yields a constant positioned at the
            // ')'.
            return new ParseResult( 2, new Constant( 2500, tokens.get( basePosition ).getPosition() ) );
        }

        // Parse expression inside parentheses
        ParseResult mainResult = RuleRegistry.expressionRule.parse( basePosition, rctx );
        if( mainResult != null ) {
            basePosition += mainResult.getConsumed();
        } else {
            // EXCEPTION
            throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, tokens.get( basePosition ) );
        }

        // Handle sequence separator
        Evaluable evaluable = null;
        ParseResult rightResult = mainResult;
        // The ArgumentList is created lazily at the first extra entry and seeded with the first
        // expression, so "(a)" keeps a's own node while "(a;b:c)" becomes a list of three.
        while( tokens.get( basePosition ).getType() == ';' || tokens.get( basePosition ).getType() == ':' ) {
            basePosition++;

            // Skip empty entries
            if( tokens.get( basePosition ).getType() == ')' || tokens.get( basePosition ).getType() == ';' || tokens.get( basePosition ).getType() == ':' ) {
                // A separator followed directly by ')' or another separator adds no entry, so
                // "(a;;b;)" still gives a list of two.
                continue;
            }

            // Get right expression
            rightResult = RuleRegistry.expressionRule.parse( basePosition, rctx );
            if( rightResult != null ) {
                if( evaluable == null ) {
                    evaluable = new ArgumentList();
                    ((ArgumentList)evaluable).add( mainResult.getNode() );
                }

                ((ArgumentList)evaluable).add( rightResult.getNode() );
                basePosition += rightResult.getConsumed();
            } else {
                // A failed entry leaves rightResult null, which selects the ")" message below. A
                // stray token after a parsed entry selects the ";" message instead.
                break;
            }

        }

        if( evaluable == null ) {
            evaluable = mainResult.getNode();
        }

        // Closing parenthesis
        if( tokens.get( basePosition ).getType() != ')' ) {
            // EXCEPTION
            if( rightResult == null ) {
                throw FormulaParserException.create( ReportErrorCode.TokenMismatch, false, tokens.get( basePosition ), new Object[]{ ")" } );
            } else {
                throw FormulaParserException.create( ReportErrorCode.TokenMismatch, false, tokens.get( basePosition ), new Object[]{ ";" } );
            }
        }
        basePosition++;

        // Collect indexes (for array indexing)
        ParseResult indexResult = RuleRegistry.indexRule.parse( basePosition, rctx );
        // No '[' check precedes this loop; indexRule alone decides. Each accepted index wraps the
        // current node as the right operand, at the position of the index's first token.
        while( indexResult != null ) {
            Token op = tokens.get( basePosition );
            evaluable = new BinaryNode( 134, indexResult.getNode(), evaluable, op.getPosition() );

            basePosition += indexResult.getConsumed();

            indexResult = RuleRegistry.indexRule.parse( basePosition, rctx );
        }

        // Create result
        mainResult.update( basePosition - position, evaluable );
        // The span is set after wrapping, so it lands on the outermost node and runs from '('
        // through the last consumed token. mainResult is reused as the returned result, with its
        // consumed count replaced.
        if( evaluable != null && evaluable instanceof Node2 ) {
            ((Node2)evaluable).setPosition( new SourcePosition( tokens.get( position ), tokens.get( basePosition - 1 ) ) );
        }
        return mainResult;
    }

}
