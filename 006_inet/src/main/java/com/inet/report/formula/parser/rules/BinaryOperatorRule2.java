package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.BinaryNode;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * A rule that should match a binary operator between two additive expressions. There are also some operators with
 * only a prefixed operand-less form. This rule matches both possibilities.
 */
public class BinaryOperatorRule2 extends ParseRule {

    /**
     * Create a new instance of the rule.
     */
    public BinaryOperatorRule2() {
        // default constructor
    }

    /**
     * Parses the tokens and matches the rule. If the rule matches then return the total result of this rule. If not
     * matches, then should return a null value.
     * 
     * @param startIndex the index of the first token to parse.
     * @param ctx the parser context to parse with.
     * @return the result or null.
     * @throws FormulaException error parsing the tokens.
     */
    @Override
    public ParseResult parse( int startIndex, ParserContext ctx ) throws FormulaException {
        List<Token> tokens = ctx.getTokens();
        int i = startIndex;
        int val = tokens.get( i ).getType();
        // The token type is used directly as an index into opcodeTable, so that table must cover
        // types 500 to 507.
        switch( val ) {
            // prefix operators without a left operand
            case 504:
            case 505:
            case 506:
            case 507:
                // The prefix forms 504 to 507 take only a right operand. The BinaryNode is built
                // with a null left side.
                ParseResult value = RuleRegistry.additiveRule.parse( i + 1, ctx );
                if( value == null ) {
                    throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, tokens.get( i + 1 ) );
                }
                BinaryNode result = new BinaryNode( opcodeTable[val], null, value.getValue(), new SourcePosition( tokens
                        .get( startIndex ), tokens.get( startIndex + value.getType() ) ) );
                // One token is added for the operator itself.
                value.set( value.getType() + 1, result );
                return value;
        }

        // Only one infix operator is consumed. In a chain such as "a op b op c", the second
        // operator is left for the caller.
        ParseResult left = RuleRegistry.additiveRule.parse( startIndex, ctx );
        if( left != null ) {
            i = startIndex + left.getType();
            val = tokens.get( i ).getType();
            switch( val ) {
                case 500:
                case 501:
                case 502:
                case 503:
                    i++;
                    ParseResult right = RuleRegistry.additiveRule.parse( i, ctx );
                    if( right == null ) {
                        throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, tokens.get( i ) );
                    }
                    BinaryNode result = new BinaryNode( opcodeTable[val], left.getValue(), right.getValue(),
                            new SourcePosition( tokens.get( startIndex ), tokens.get( i + right.getType() - 1 ) ) );
                    // Example: left of 3 tokens at 10, operator at 13 and right of 2 tokens from
                    // 14 give 14 + 2 - 10 = 6 tokens.
                    right.set( i + right.getType() - startIndex, result );
                    return right;
            }
            // With no operator from 500 to 503 after the left expression, the left expression is
            // returned unchanged.
            return left;
        }
        return null;
    }
}
