/*
 * Parses a type 713 marker, one comparison token and an operand into a BinaryOperator with a null
 * left child. The comparison token must be '<', '>', 710 or 711; anything else is a TokenMismatch.
 * A missing operand is ExpressionRequired. Null is returned only when the marker is absent.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.ast.BinaryOperator;
import com.inet.report.formula.ast.ChildNode;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * Parses the prefixes of relational expressions.
 */
public class RelationalPrefixRule extends ParseRule {

    @Override
    public ParseResult parse( final int pos, final ParseContext context ) throws FormulaException {
        List<Token> tokens = context.getTokens();
        if( 713 == tokens.get( pos ).getType() ) {
            Token token = tokens.get( pos + 1 );
            // The token after the marker is checked before the operand is parsed, so a wrong token
            // is reported even if an operand would follow.
            switch( token.getType() ) {
                case '<':
                case '>':
                case 710:
                case 711:
                    break;
                default:
                    throw FormulaParserException.create( ErrorCode.TokenMismatch, false, token, new Object[]{ "<", ">",
                        "<=", ">=" } );
            }
            ParseResult parse = RuleRegistry.operandRule.parse( pos + 2, context );
            if( parse != null ) {
                BinaryOperator binaryOperator = null;
                // Each accepted token maps to its own operator code: '<' to 177, '>' to 175, 710
                // to 176 and 711 to 174; this switch has no default because the earlier check
                // already rejected other types.
                switch( token.getType() ) {
                    case '<':
                        binaryOperator = new BinaryOperator( 177, null, parse.getValue(), token
                            .getPosition() );
                        break;
                    case '>':
                        binaryOperator = new BinaryOperator( 175, null, parse.getValue(), token
                            .getPosition() );
                        break;
                    case 710:
                        binaryOperator = new BinaryOperator( 176, null, parse.getValue(), token
                            .getPosition() );
                        break;
                    case 711:
                        binaryOperator = new BinaryOperator( 174, null, parse.getValue(), token
                            .getPosition() );
                        break;
                }
                // The count is 2 for the marker and comparison token plus the operand's count.
                // Example: marker, '<', one-token operand gives 3.
                parse.set( 2 + parse.getValueType(), binaryOperator );
                // The position given to the constructor covers only the comparison token; here it
                // is widened to span the marker through the operand's last token, tokens pos to
                // pos + 2 in the example above.
                if( parse.getValue() != null && parse.getValue() instanceof ChildNode ) {
                    ((ChildNode)parse.getValue()).setPosition( new FormulaPosition( tokens.get( pos ), tokens.get( pos
                        + parse.getValueType() - 1 ) ) );
                }
                return parse;
            } else {
                throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( pos + 2 ) );
            }
        }
        return null;
    }
}
