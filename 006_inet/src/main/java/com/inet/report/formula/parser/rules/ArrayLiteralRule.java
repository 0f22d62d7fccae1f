/*
 * Turns a single token of type 263 into a constant, then wraps it in one BinaryNode with opcode
 * 134 for each index group that follows. Each new node takes the previous node as its second
 * operand.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.ast.BinaryNode;
import com.inet.report.formula.ast.Constant;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * Parses a literal token of type 263 followed by optional index accesses.
 */
public class ArrayLiteralRule extends ParseRule {

    @Override
    public ParseResult parse( int offset, ParserContext context ) throws FormulaException {
        int offset0 = offset;
        List<Token> tokens = context.getTokens();
        Token token = tokens.get( offset );
        if( token.getType() != 263 ) {
            return null;
        }
        // The literal becomes a Constant tagged 11 that holds the raw token text, and the result
        // counts one consumed token.
        ParseResult result = new ParseResult( 1, new Constant( token.getText(), 11, token.getPosition() ) );
        ParseResult indexResult;
        offset++;
        // The loop runs until indexRule returns null, which allows chained accesses. For example,
        // with index groups of 3 and 4 tokens, offset moves from offset0+1 to offset0+8 and the
        // final count is 8.
        while( (indexResult = RuleRegistry.indexRule.parse( offset, context )) != null ) {
            offset += indexResult.getType();
            int opCode = 134;
            BinaryNode node = new BinaryNode( opCode, indexResult.getValue(), result.getValue(),
                new SourcePosition( tokens.get( offset0 ), tokens.get( offset - 1 ) ) );
            // The same ParseResult is overwritten each time, so its count always runs from the
            // literal to the end of the last index group.
            result.set( offset - offset0, node );
        }
        return result;
    }

}
