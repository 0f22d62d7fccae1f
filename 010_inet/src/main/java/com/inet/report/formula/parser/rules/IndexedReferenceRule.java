/*
 * Parses a marker token of type 720, an optional type 721 shared flag, an identifier and a
 * bracketed operand into an AssignNode. A missing identifier, missing bracket or missing operand
 * after the marker raises a parser error, not a null result. Null is returned only when the marker
 * is absent.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.AssignNode;
import com.inet.report.formula.ast.NamedVariable;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * Parse rule for an indexed assignment: a leading marker token, an optional shared flag, an identifier and a
 * bracketed index expression.
 */
public class IndexedReferenceRule extends ParseRule {

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( final int pos, final ParseContext context ) throws FormulaException {
        final List<Token> tokens = context.getTokens();
        if( tokens.get( pos ).getType() == 720 ) {
            int newPos = pos + 1;
            boolean isShared = false;
            Token token = tokens.get( newPos );
            // The type 721 token only sets isShared and is skipped; it still counts toward the
            // span, because the span is measured from pos.
            if( token.getType() == 721 ) {
                newPos++;
                token = tokens.get( newPos );
                isShared = true;
            }
            if( token.getType() == 301 ) {
                // The variable is resolved from the identifier token before the brackets are
                // checked, so the lookup happens even if the bracket check then fails.
                NamedVariable fix = context.resolveVariable( token, false );
                newPos++;
                token = tokens.get( newPos );
                if( token.getType() != '[' ) {
                    throw FormulaParserException.create( ErrorCode.TokenMismatch, false, token, new Object[]{
                            context.getLexer().getTokenName( '[' ) } );
                }
                newPos++;
                // The bracketed part is parsed with the operand rule, not a full expression rule.
                // ExpressionRequired is reported at the '[' token when nothing parses.
                ParseResult parse = RuleRegistry.operandRule.parse( newPos, context );
                if( parse == null ) {
                    throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, token );
                }
                newPos += parse.getValueType();
                token = tokens.get( newPos );
                if( token.getType() != ']' ) {
                    throw FormulaParserException.create( ErrorCode.TokenMismatch, false, token, new Object[]{
                            context.getLexer().getTokenName( ']' ) } );
                }
                newPos++;
                // The span runs from the marker through ']'. Example: marker, name, [, 3, ]
                // consumes 5 tokens, or 6 with the shared flag; the operand's result object is
                // reused to return it.
                parse.set( newPos - pos, new AssignNode( fix, parse.getValue(), isShared, new FormulaPosition( tokens
                    .get( pos ), tokens.get( newPos - 1 ) ) ) );
                return parse;
            } else {
                throw FormulaParserException.create( ErrorCode.IdentifierRequired, true, token );
            }
        }
        return null;
    }
}
