/*
 * Parses a parenthesized expression and any trailing operators that follow the closing
 * parenthesis. The inner expression goes through the shared expression rule, and if its node is
 * positioned, its span is widened to include the parentheses. Each trailing operator found by the
 * trailingOperator rule wraps the node in a BinaryNode with code 134. The trailing operator's node
 * is the left operand and the parenthesized node the right.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.ast.BinaryNode;
import com.inet.report.formula.ast.Constant;
import com.inet.report.formula.ast.PositionedNode;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * Parse rule for parentheses that change the order of processing.
 */
public class ParenthesesRule extends ParseRule {

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int index, ParserContext context ) throws FormulaException {
        final List<Token> tokens = context.getTokens();
        final int startIndex = index;
        Token token = tokens.get( index );

        if( token.getType() != 40 ) {
            return null;
        }
        ++index;

        // empty parentheses
        if( tokens.get( index ).getType() == 41 ) {
            // Empty parentheses consume two tokens and give a Constant placed at the closing
            // token.
            return new ParseResult( 2, new Constant( 2500, tokens.get( index ).getPosition() ) );
        }

        ParseResult result = ParseRules.expression.parse( index, context );
        if( result == null ) {
            throw FormulaParserException.create( ReportErrorCode.ValueRequired, true, tokens.get( index ) );
        }
        index += result.getConsumed();
        Evaluable node = result.getEvaluable();

        token = tokens.get( index );
        if( token.getType() != 41 ) {
            throw FormulaParserException.create( ReportErrorCode.TokenMismatch, false, token, ")" );
        }
        ++index;
        // The parenthesized node's own position now starts at '(' and ends at ')'.
        if( node != null && node instanceof PositionedNode ) {
            PositionedNode value2 = (PositionedNode)node;
            value2.setPosition( new SourcePosition( tokens.get( startIndex ), tokens.get( index - 1 ) ) );
        }

        // The loop parses again at the updated index until trailingOperator returns null, so
        // several trailing operators stack, each new node wrapping the previous one.
        for( ParseResult result2 = ParseRules.trailingOperator.parse( index, context ); result2 != null; result2 = ParseRules.trailingOperator
                .parse( index, context ) ) {
            token = tokens.get( index );
            // The span ends at the first token of the current trailing operator.
            node = new BinaryNode( 134, result2.getEvaluable(), node, new SourcePosition( tokens.get( startIndex ), token ) );
            index += result2.getConsumed();
        }
        // The inner expression's result object is reused, with a count from '(' through the last
        // trailing operator.
        result.update( index - startIndex, node );
        return result;
    }

}
