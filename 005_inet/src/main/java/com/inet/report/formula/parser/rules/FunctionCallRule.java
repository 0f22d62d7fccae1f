/*
 * Parses a token run of type 720, an optional 721, an identifier of type 301, "(", one value from
 * comparisonRule and ")" into a VariableAssignment whose target comes from ctx.resolveAssignable.
 * A 721 token sets the assignment's defaultCall flag. Any mismatch after the leading 720 throws a
 * parse error; null is returned only when the token at pos is not type 720.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceLocation;
import com.inet.report.formula.ast.Assignable;
import com.inet.report.formula.ast.VariableAssignment;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseErrors;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * Try to parse a function assignment like foo(x)
 */
public class FunctionCallRule extends ParseRule {

    @Override
    public ParseResult parse( int pos, ParseContext ctx ) throws FormulaException {
        List<Token> tokens = ctx.getTokens();
        if( tokens.get( pos ).getType() == 720 ) {
            int pcount = pos + 1;
            boolean defaultCall = false;
            Token token = tokens.get( pcount );
            if( token.getType() == 721 ) {
                pcount++;
                token = tokens.get( pcount );
                defaultCall = true;
            }
            if( token.getType() == 301 ) {
                // The target is resolved from the identifier token before the parentheses and
                // value are checked.
                Assignable variable = ctx.resolveAssignable( token, false );
                pcount++;
                token = tokens.get( pcount );
                if( token.getType() != 40 ) {
                    throw ParseErrors.error( ReportErrorCode.TokenMismatch, false, token, "(" );
                }
                pcount++;
                ParseResult valExpr = ParseRules.comparisonRule.parse( pcount, ctx );
                if( valExpr == null ) {
                    // The error points at the "(" token, because token has not moved past it yet.
                    throw ParseErrors.error( ReportErrorCode.VariableRequired, true, token );
                }
                pcount += valExpr.getLength();
                token = tokens.get( pcount );
                if( token.getType() != 41 ) {
                    throw ParseErrors.error( ReportErrorCode.TokenMismatch, false, token, ")" );
                }
                pcount++;
                // The length runs from pos through ")"; for example, 720, identifier, "(", a
                // one-token value and ")" give 5, or 6 when 721 is present, and the comparison
                // result object is reused as the return value.
                valExpr.update( pcount - pos,
                        new VariableAssignment( variable, valExpr.getNode(), defaultCall,
                                new SourceLocation( tokens.get( pos ), tokens.get( pcount - 1 ) ) ) );
                return valExpr;
            } else {
                throw ParseErrors.error( ReportErrorCode.IdentifierRequired, false, token );
            }
        }
        return null;
    }
}
