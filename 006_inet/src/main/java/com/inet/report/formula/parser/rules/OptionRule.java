/*
 * Parses an OPTION directive made of exactly three tokens: the OPTION keyword, a loop or recursion
 * token and a number. The number is parsed with the inherited parseNumber and evaluated at once.
 * The resulting value is stored with the option token in an OptionNode.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.ast.Constant;
import com.inet.report.formula.ast.OptionNode;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * Parse rule for the OPTION keyword.
 */
public class OptionRule extends ParseRule {

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int index, ParserContext context ) throws FormulaException {
        final List<Token> tokens = context.getTokens();
        Token token = tokens.get( index++ );

        // OPTION keyword
        if( token.getType() != 730 ) {
            // Null lets the caller try other rules; after this keyword, any mismatch throws.
            return null;
        }

        // loop or recursion option
        Token option = tokens.get( index++ );
        if( option.getType() != 432 && option.getType() != 352 ) {
            throw FormulaParserException.create( ReportErrorCode.TokenMismatch, true, option, "loop / recursion" );
        }

        // numeric value of the option
        Token valueToken = tokens.get( index++ );
        if( valueToken.getType() != 261 ) {
            throw FormulaParserException.create( ReportErrorCode.TokenMismatch, true, valueToken, "number" );
        }

        Object value = null;
        try {
            // The constant is evaluated with a null argument. A ReportException from parsing or
            // evaluating is reported as an unsupported use of the option, quoting the number's
            // text.
            value = ((Constant)parseNumber( valueToken ).getEvaluable()).eval( null );
        } catch( ReportException e ) {
            throw FormulaException.create( ReportErrorCode.UnsupportedUseOf, valueToken.getPosition(), "OPTION " + option.getText(), valueToken.getText() );
        }

        SourcePosition position = new SourcePosition( token, valueToken );
        final OptionNode option2 = new OptionNode( option, value, position );
        // The count is always three, matching the fixed shape checked above.
        return new ParseResult( 3, option2 );
    }

}
