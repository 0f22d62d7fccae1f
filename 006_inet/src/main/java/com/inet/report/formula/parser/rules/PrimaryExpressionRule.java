/*
 * Dispatches on the first token to one rule from RuleRegistry, with declarationRule as the
 * default. It then wraps the result in one BinaryNode with opcode 134 for each index group that
 * follows. Each new node takes the previous one as its second operand, so repeated accesses nest
 * outward. Each node's position runs from the first token to the end of its own index group. A
 * null from the chosen rule becomes ExpressionRequired at the first token.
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
 * Selects the rule by the type of the first token and applies trailing index accesses to the result.
 */
public class PrimaryExpressionRule extends ParseRule {

    @Override
    public ParseResult parse( int offset, ParserContext context ) throws FormulaException {
        int offset0 = offset;
        List<Token> tokens = context.getTokens();
        Token parsedToken = tokens.get( offset );
        ParseResult result;
        switch( parsedToken.getType() ) {
            case 40: // (
                result = RuleRegistry.parenthesizedRule.parse( offset, context );
                break;
            case 422: // do
            case 430: // while
                result = RuleRegistry.loopRule.parse( offset, context );
                break;
            case 410:
                result = RuleRegistry.selectRule.parse( offset, context );
                break;
            case 420: // for
                result = RuleRegistry.forRule.parse( offset, context );
                break;
            case 400:
                result = RuleRegistry.ifRule.parse( offset, context );
                break;
            case 720:
                result = RuleRegistry.lambdaRule.parse( offset, context );
                break;
            case 730:
                result = RuleRegistry.optionRule.parse( offset, context );
                break;
            default:
                // Every token type not listed goes to declarationRule, which returns null when the
                // token cannot start a declaration.
                result = RuleRegistry.declarationRule.parse( offset, context );
                break;
        }
        if (result != null ) {
            offset += result.getType();
            // Offset now points at the first token after the parsed construct.
            Token token = tokens.get( offset );
            if( token.getType() == 91 ) { // followed by [
                Evaluable valueNode = result.getValue();
                ParseResult indexResult = null;
                while( (indexResult = RuleRegistry.indexRule.parse( offset, context )) != null ) {
                    offset += indexResult.getType();
                    SourcePosition position = new SourcePosition( tokens.get( offset0 ), tokens.get( offset - 1 ) );
                    valueNode = new BinaryNode( 134, indexResult.getValue(), valueNode, position );
                }
                // Example: a 3-token construct followed by index groups of 3 and 2 tokens gives a
                // count of 8 and a node nested two deep, with the last index outermost.
                result.set( offset - offset0, valueNode );
            }
            // Without a following [, the chosen rule's result is returned unchanged.
            return result;
        }
        throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, parsedToken );
    }
}
