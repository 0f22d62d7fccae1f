/*
 * Parses a three-token option setting: a 730 token, an option token of type 432 or 352, and a
 * numeric literal of type 261. The literal becomes a constant through the inherited parseNumber
 * and is evaluated with a null argument to get the value stored in the OptionNode, which spans
 * from the 730 token to the number.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceLocation;
import com.inet.report.formula.ast.ConstantNode;
import com.inet.report.formula.ast.OptionNode;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseContext2;
import com.inet.report.formula.parser.ParseErrors;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * Parse rule class for Options like: {@code Option Loop}
 */
public class OptionRule extends ParseRule {

    @Override
    public ParseResult parse( int startPos, ParseContext c ) throws FormulaException {
        List<ParseContext2> tokens = c.getTokens();
        int pos = startPos;
        ParseContext2 curToken = tokens.get( pos++ );
        // Only a leading 730 token makes the rule apply; otherwise null is returned and the
        // increment above has no effect.
        if( curToken.getType() == 730 ) {
            final ParseContext2 optionToken = tokens.get( pos++ );
            if( optionToken.getType() == 432 || optionToken.getType() == 352 ) {
                final ParseContext2 numberToken = tokens.get( pos++ );
                if( numberToken.getType() == 261 ) {
                    Object arg = null;
                    try {
                        ParseResult result = parseNumber( numberToken );
                        arg = ((ConstantNode)result.getNode()).eval( null );
                    } catch( ReportException ex ) {
                        throw FormulaException.create( ReportErrorCode.UnsupportedUseOf, numberToken.getLocation(), "OPTION " + optionToken.getText(),
                            numberToken.getText() );
                    }
                    SourceLocation location = new SourceLocation( curToken, numberToken );
                    return new ParseResult( 3, new OptionNode( optionToken, arg, location ) );
                }
                // After a 730 token, a missing number or wrong option token is an error, not null.
                throw ParseErrors.create( ReportErrorCode.TokenMismatch, true, optionToken, new Object[] { "number" } );
            }
            throw ParseErrors.create( ReportErrorCode.TokenMismatch, true, optionToken, new Object[] { "loop / recursion" } );
        }
        return null;
    }
}
