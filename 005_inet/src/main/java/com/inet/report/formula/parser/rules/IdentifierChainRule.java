/*
 * Turns a type-300 token into a FieldNode registered in the context's symbol table. It then keeps
 * parsing parts with ParseRules.operatorRule, wrapping the node built so far in an
 * OperatorExpression with code 134 for each part, and returns null when pos is not type 300.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceLocation;
import com.inet.report.formula.ast.FieldNode;
import com.inet.report.formula.ast.OperatorExpression;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * A field identifier, optionally followed by chained parts.
 */
public class IdentifierChainRule extends ParseRule {

    @Override
    public ParseResult parse( int pos, ParseContext ctx ) throws FormulaException {
        List<Token> tokens = ctx.getTokens();
        Token curToken = tokens.get( pos );
        if( curToken.getType() == 300 ) {
            FieldNode fieldNode = new FieldNode( curToken.getText(), curToken.getLocation() );

            // The field is registered before any chained parts are parsed, whether or not any
            // follow.
            ctx.getSymbolTable().register( fieldNode );

            ParseResult im = new ParseResult( 1, fieldNode );

            ParseResult link2;
            int pcount = pos + 1;
            // Each pass nests one level deeper: after two parts, the outer expression has the
            // second part on the left and the field-plus-first-part expression on the right, and
            // the range grows to the last consumed token. The loop ends when operatorRule returns
            // null.
            while( ((link2 = ParseRules.operatorRule.parse( pcount, ctx )) != null) ) {
                pcount += link2.getLength();
                // wrap the node built so far with the following part
                im.update( pcount - pos,
                        new OperatorExpression( 134, link2.getNode(), im.getNode(),
                                new SourceLocation( tokens.get( pos ), tokens.get( pcount - 1 ) ) ) );
            }
            // With no chained parts this is the bare FieldNode with length 1.
            return im;
        }
        return null;
    }
}
