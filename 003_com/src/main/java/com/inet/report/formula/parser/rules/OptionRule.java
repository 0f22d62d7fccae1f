/*
 * Parses an option statement of exactly three tokens: 730, then 432 or 352, then a number token of
 * type 261. The number is turned into a ConstantFormula by parseNumber and evaluated to a plain
 * value. OptionFormula then keeps that value together with the option-kind token and the span.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.ConstantFormula;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.OptionFormula;
import com.inet.report.formula.SourceSpan;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserToken;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * Parser for option statements
 * 
 * Options can be declared in formula text.
 * <ul>
 * <li>recursion-depth
 * </ul> 
 * 
 * 
 */
public class OptionRule extends ParseRule
{

    @Override
    public ParseResult parse( int index, ParseContext context ) throws FormulaException
    {
        List<ParserToken> tokens = context.getTokens();

        ParserToken token = tokens.get( index++ );

        if( token.getType() == 730 )
        {
            // This read and the next one assume the list reaches two tokens past the 730 token.
            ParserToken nextToken = tokens.get( index++ );

            int type = nextToken.getType();
            if( type != 432 && type != 352 )
            {
                throw FormulaParserException.create( ErrorCode.TokenMismatch, true, nextToken, "loop / recursion" );
            }
            
            ParserToken valueToken = tokens.get( index++ );
            if (valueToken.getType()!=261)
            {
                throw FormulaParserException.create( ErrorCode.TokenMismatch, true, nextToken, "number" );                
            }
            
            Object value;
            try 
            { 
                // parseNumber yields a ConstantFormula holding a Long, or a Double when the text
                // has a dot or an exponent letter. eval receives null as its argument.
                value = ((ConstantFormula)parseNumber( valueToken ).getFormula()).eval( null);
            } 
            catch( ReportException re ) 
            {
                // An evaluation failure becomes UnsupportedUseOf, with the text OPTION followed by
                // the option token's content and the number's content.
                throw FormulaException.create( ErrorCode.UnsupportedUseOf, valueToken.getPosition(), new StringBuilder().append( "OPTION " ).append( nextToken.getContent() ).toString(), valueToken.getContent() );
            }
            SourceSpan position=new SourceSpan( token, valueToken );
            
            // Exactly three tokens are consumed: 730, the option kind and the number.
            return new ParseResult( 3, new OptionFormula(nextToken,value, position ) );
        }

        return null;
    }
}
