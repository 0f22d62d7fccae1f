/*
 * Parses a chain of operands joined by any of a set of binary operators and folds it left to right
 * into nested BinaryNode trees. The operand rule supplied by the caller parses each side, so
 * precedence comes from stacking rules: a rule for tighter operators is passed as the operand rule
 * of a looser one. The operator code for each node is looked up in the inherited operatorCodes
 * array by token type.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Evaluable;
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
 * Parse rule for binary operators.
 */
public class BinaryOperatorRule extends ParseRule {

    /**
     * Token types accepted as operators at this precedence level; a duplicate entry does no harm,
     * since every match yields the same code.
     */
    private int[] operatorTypes;

    private ParseRule operandRule;

    /**
     * Create a new binary operator rule.
     *
     * @param operandRule rule for the operands before and after the operator.
     * @param operatorTypes token types of the operators handled by this rule.
     */
    public BinaryOperatorRule( ParseRule operandRule, int[] operatorTypes ) {
        this.operatorTypes = operatorTypes;
        this.operandRule = operandRule;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int index, ParserContext context ) throws FormulaException {
        final List<Token> tokens = context.getTokens();
        int startIndex = index;
        Token token = tokens.get( index );

        // The first operand is required; null here means no expression starts at this index, and
        // the caller may try another rule.
        ParseResult result0 = operandRule.parse( index, context );
        if( result0 == null ) {
            return null;
        }
        Evaluable node = result0.getEvaluable();
        index += result0.getConsumed();

        // Example with a + b - c: after a, '+' matches and node becomes (a + b); then '-' matches
        // and node becomes ((a + b) - c); the loop ends at the first token whose type is not
        // listed.
        for( boolean hasOp = true; hasOp; ) {
            int id = tokens.get( index ).getType();
            hasOp = false;
            int opCode = 0;
            for( int type : operatorTypes ) {
                if( type == id ) {
                    hasOp = true;
                    opCode = operatorCodes[id];
                }
            }
            if( hasOp ) {
                // The pre-increment skips the operator token; a missing right operand is an error
                // rather than a null result, since the operator was already consumed.
                ParseResult result2 = operandRule.parse( ++index, context );
                if( result2 == null ) {
                    String[] tokenNames = new String[operatorTypes.length];
                    for( int i = 0; i < operatorTypes.length; i++ ) {
                        tokenNames[i] = context.getSymbols().getTokenName( operatorTypes[i] );
                    }

                    throw FormulaParserException.create( ReportErrorCode.ValueRequired, true, tokens.get( index ) );
                }
                index += result2.getConsumed();
                // The span runs from the first token of the whole chain to the last token consumed
                // so far, so each outer node covers its inner ones.
                SourcePosition sourcePosition = new SourcePosition( tokens.get( startIndex ), tokens.get( index - 1 ) );
                node = new BinaryNode( opCode, node, result2.getEvaluable(), sourcePosition );
            }
        }
        // With no operator found, the operand's own result is passed through unchanged; otherwise
        // a new result counts every token from startIndex.
        if( node != result0.getEvaluable() ) {
            result0 = new ParseResult( index - startIndex, node );
        }
        return result0;
    }

}
