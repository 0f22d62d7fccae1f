/*
 * Parses a field reference token into a FieldRef, which the profile checks at once. It then wraps
 * the reference in one index operator node per index access that follows. The returned count
 * covers the field token and every index consumed.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.ast.BinaryOperator;
import com.inet.report.formula.ast.FieldRef;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * Parses a field reference followed by any number of index accesses.
 */
public class IdentifierChainRule extends ParseRule {

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( final int pos, final ParseContext context ) throws FormulaException {
        List<Token> tokens = context.getTokens();
        Token token = tokens.get( pos );
        if( token.getType() == 300 ) {
            FieldRef fieldRef = new FieldRef( token.getContent(), token.getPosition() );
            context.getProfile().checkField( fieldRef );
            ParseResult node = new ParseResult( 1, fieldRef );
            ParseResult index = null;
            int nodepos = pos + 1;
            // Each index the index rule accepts wraps the previous node as the right child, with
            // the index as the left child. Example: {f}[1][2] with three tokens per index moves
            // nodepos from 1 to 4 to 7, giving a span of 7 and producing index(2, index(1, f)).
            while( (index = RuleRegistry.indexRule.parse( nodepos, context )) != null ) {
                nodepos += index.getValueType();
                // 134 is the index operator
                node.set( nodepos - pos, new BinaryOperator( 134, index.getValue(), node.getValue(),
                    new FormulaPosition( tokens.get( pos ), tokens.get( nodepos - 1 ) ) ) );
            }
            return node;
        }
        return null;
    }
}
