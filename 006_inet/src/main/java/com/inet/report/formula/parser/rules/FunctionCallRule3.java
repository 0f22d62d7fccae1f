/*
 * Parses a construct that starts with token type 720. An optional type 721 may follow, then an
 * identifier resolved through ParserContext.resolveVariable, then an expression in parentheses
 * parsed with fullExpressionRule. The result is an AssignmentNode of that variable and expression.
 * Once 720 has matched, each missing part throws a FormulaParserException rather than returning
 * null, so no other rule is tried at that position.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.ast.AssignmentNode;
import com.inet.report.formula.ast.NamedVariable;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * Recognizes a keyword followed by an optional modifier, an identifier and a parenthesized
 * expression, and creates an {@link AssignmentNode} with it.
 */
public class FunctionCallRule3 extends ParseRule {

    @Override
    public ParseResult parse( int i, ParserContext c ) throws FormulaException {
        List<Token> list = c.getTokens();
        int position = i;

        if( ( list.get( i ) ).getType() == 720 ) {
            i++;
            // Becomes true only when a 721 token follows; it is handed to AssignmentNode
            // unchanged.
            boolean hasLeftParen = false;
            Token token = list.get( i );
            if( token.getType() == 721 ) {
                i++;
                token = list.get( i );
                hasLeftParen = true;
            }
            if( token.getType() == 301 ) { // IDENTIFIER
                // The variable is resolved before the parenthesis is checked, so resolution has
                // already happened when a later token error is thrown.
                NamedVariable var = c.resolveVariable( token, false );
                i++;
                token = list.get( i );
                if( token.getType() == 40 ) { // (
                    Token tok1 = token;
                    i++;
                    // A missing expression is reported as VariableRequired at the opening
                    // parenthesis.
                    ParseResult res = ParseRules.fullExpressionRule.parse( i, c );
                    if( res == null ) {
                        throw FormulaParserException.create( ReportErrorCode.VariableRequired, true, tok1 );
                    }
                    i = i + res.getType();
                    token = list.get( i );
                    if( token.getType() == 41 ) { // )
                        i++;
                    } else {
                        throw FormulaParserException.create( ReportErrorCode.TokenMismatch, false, token, ")" );
                    }
                    // The expression's ParseResult is reused. For 720, name, (, x, ) at i = 0, i
                    // is 5 here, so the count is 5 and the span ends at the closing parenthesis.
                    res.set( i - position, new AssignmentNode( var, res.getValue(), hasLeftParen, new SourcePosition( list.get( position ), list.get( i - 1 ) ) ) );
                    return res;
                } else {
                    throw FormulaParserException.create( ReportErrorCode.TokenMismatch, false, token, "(" );
                }
            } else {
                throw FormulaParserException.create( ReportErrorCode.IdentifierRequired, false, token );
            }
        }
        return null;
    }
}
