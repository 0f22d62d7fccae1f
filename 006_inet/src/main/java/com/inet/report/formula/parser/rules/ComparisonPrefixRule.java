package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.BinaryNode;
import com.inet.report.formula.ast.Node2;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * A rule that should match the prefixed comparison operators:
 * <ul>
 * <li>&lt;
 * <li>&gt;
 * <li>&lt;=
 * <li>&gt;=
 * </ul>
 * The resulting binary node has no left operand.
 */
public class ComparisonPrefixRule extends ParseRule {

    /**
     * Create a new instance of the rule.
     */
    public ComparisonPrefixRule() {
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
        // Only the opening 713 token is optional. After it, the rule commits and every mismatch
        // throws instead of returning null.
        if( tokens.get( startIndex ).getType() == 713 ) {
            Token t = tokens.get( startIndex + 1 );
            int opcode;
            switch( t.getType() ) {
                case '<':
                    opcode = 177;
                    break;
                case '>':
                    opcode = 175;
                    break;
                case 710:
                    opcode = 176;
                    break;
                case 711:
                    opcode = 174;
                    break;
                default:
                    throw FormulaParserException.create( ReportErrorCode.TokenMismatch, false, t, "<", ">", "<=", ">=" );
            }

            // The operand starts two tokens after startIndex, skipping the 713 token and the
            // comparison operator.
            ParseResult value = RuleRegistry.operandRule.parse( startIndex + 2, ctx );
            if( value == null ) {
                throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, tokens.get( startIndex + 2 ) );
            }
            // The left operand is left null. The comparison's other side is supplied later, by the
            // context that uses this node.
            BinaryNode cmp = new BinaryNode( opcode, null, value.getValue(), t.getPosition() );
            // Token count is 2 plus the operand. Example: 713 at 5, "<" at 6 and a 3-token operand
            // from 7 give 5 tokens.
            value.set( 2 + value.getType(), cmp );
            // Only Node2 values carry a position that can be reset here. The span is meant to
            // cover the prefix tokens as well.
            if( value.getValue() != null && value.getValue() instanceof Node2 ) {
                ((Node2)value.getValue()).setPosition( new SourcePosition( tokens.get( startIndex ), tokens
                        .get( startIndex + value.getType() - 1 ) ) );
            }
            return value;
        }
        return null;
    }

}
