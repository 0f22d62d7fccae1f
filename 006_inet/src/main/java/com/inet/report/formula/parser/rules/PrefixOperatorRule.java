/*
 * Parses an optional single prefix operator of one token type followed by an operand parsed by the
 * supplied rule. When the operator is present, the result is a BinaryNode with no left operand.
 * Without it, the operand rule's result is passed through unchanged, so this rule can sit in a
 * precedence chain without blocking operands that lack the prefix.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.ast.BinaryNode;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * Parse rule for prefix operators.
 */
public class PrefixOperatorRule extends ParseRule {

    /**
     * The one token type recognized as this rule's prefix; its operator code comes from the
     * inherited operatorCodes array.
     */
    private int tokenType;

    private ParseRule operandRule;

    /**
     * Create a new prefix operator rule.
     *
     * @param operandRule rule for the operand after prefix operator.
     * @param tokenType operator token type.
     */
    public PrefixOperatorRule( ParseRule operandRule, int tokenType ) {
        this.tokenType = tokenType;
        this.operandRule = operandRule;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int index, ParserContext context ) throws FormulaException {
        final List<Token> tokens = context.getTokens();
        Token token = tokens.get( index );

        if( token.getType() == tokenType ) {
            ParseResult operandResult = operandRule.parse( index + 1, context );
            if( operandResult == null ) {
                // After a matched prefix, a missing operand is an error, reported at the token
                // after the operator.
                throw FormulaParserException.create( ReportErrorCode.VariableRequired, true, tokens.get( index + 1 ) );
            }

            int opCode = operatorCodes[tokenType];
            // The operand starts at index + 1, so index + consumed is its last token; a one-token
            // operand gives a span over the operator and that token, and a count of 2.
            SourcePosition posn = new SourcePosition( token, tokens.get( index + operandResult.getConsumed() ) );
            final BinaryNode node = new BinaryNode( opCode, null, operandResult.getEvaluable(), posn );
            return new ParseResult( operandResult.getConsumed() + 1, node );
        }

        ParseResult operandResult = operandRule.parse( index, context );
        if( operandResult != null ) {
            return operandResult;
        }

        // Null when neither a prefix nor an operand starts here.
        return null;
    }

}
