package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.SummaryNode;
import com.inet.report.formula.ast.BinaryNode;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * A rule that should match an identifier chain:
 * <ul>
 * <li>IdentifierChain := identifier (IndexRule)*
 * </ul>
 * Each index wraps the previous result in an index node.
 */
public class IdentifierChainRule extends ParseRule {

    /**
     * Create a new instance of the rule.
     */
    public IdentifierChainRule() {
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
        Token t = tokens.get( i );
        // Only a 300 token starts a chain. Any other token returns null so another rule can try.
        if( t.getType() == 300 ) {
            SummaryNode id = new SummaryNode( t.getText(), t.getPosition() );
            // Every matched identifier is registered with the profile before any index is parsed.
            ctx.getProfile().registerSummary( id );
            ParseResult node = new ParseResult( 1, id );
            ParseResult index = null;
            i++;
            // The loop ends when indexRule returns null, so a bare identifier yields a 1-token
            // result.
            while( (index = RuleRegistry.indexRule.parse( i, ctx )) != null ) {
                i += index.getType();
                // Each index wraps the previous node as the right operand, with the index as the
                // left operand. So x[1][2] becomes BinaryNode(134, 2, BinaryNode(134, 1, x)). Each
                // span starts at the identifier.
                node.set( i - startIndex, new BinaryNode( 134, index.getValue(), node.getValue(), new SourcePosition( tokens
                        .get( startIndex ), tokens.get( i - 1 ) ) ) );
            }
            return node;
        }
        return null;
    }

}
