package com.inet.report.formula.parser.rules;

import com.inet.report.formula.ConstantFormula;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserToken;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * 
 * Base class for a BNF rule set
 */
public abstract class ParseRule
{

    // precedence for unary and binary operators
    final static int[] precedence = new int[1000];

    // define precedence
    static
    {
        // Indexed by token type, so every operator type must be below 1000, and types not listed
        // keep 0. UnaryOperatorRule and BinaryOperatorRule pass these values into each Operation.
        precedence[704] = 109;
        precedence[703] = 112;
        precedence[705] = 114;
        precedence[706] = 115;
        precedence[707] = 116;
        precedence[702] = 124;
        precedence[701] = 132;
        precedence[700] = 133;
        precedence[714] = 135;

        precedence[61] = 141;
        precedence[709] = 142;
        precedence[62] = 143;
        precedence[711] = 144;
        precedence[60] = 145;
        precedence[710] = 146;

        precedence[38] = 150;

        precedence[500] = 170;
        precedence[502] = 171;
        precedence[501] = 172;
        precedence[503] = 173;
        precedence[506] = 174;
        precedence[507] = 175;
        precedence[504] = 176;
        precedence[505] = 177;

        precedence[43] = 182;
        precedence[45] = 181;

        precedence[712] = 190;

        precedence[92] = 200;
        precedence[47] = 210;
        precedence[42] = 211;
        precedence[37] = 212;

        // Same value as set above. Every rule on type 45 reads this one entry.
        precedence[45] = 181;

        precedence[36] = 230;

        // Exponent operator
        precedence[94] = 240;
    }

    /**
     * Apply this rule starting from given token position
     * 
     * @param index token position
     * @return result or null
     * @throws FormulaException 
     */
    public abstract ParseResult parse( int index, ParseContext context ) throws FormulaException;

    /**
     * Skips all separator tokens (types 58 and 59)
     * 
     * @param index token position
     * @return index of the first token after the separators
     * @throws FormulaParserException if the token at the given position is no separator
     */
    protected int skipSeparators( int index, ParseContext context ) throws FormulaParserException
    {
        int startIndex = index;
        List<ParserToken> tokens = context.getTokens();

        while( true )
        {
            int ttype = tokens.get( index++ ).getType();
            boolean nextToken = false;
            switch( ttype )
            {
                case 58:
                case 59:
                    nextToken = true;
                    break;
            }

            // The loop stops at the first non-separator, leaving index one past it.
            if( !nextToken || ttype == 1000 )
            {
                break;
            }
        }
        // If only one token was read, the start token was no separator.
        if( index == startIndex + 1 )
        {
            throw FormulaParserException.create( ErrorCode.LinebreakRequired, true, tokens.get( startIndex ) );
        }
        // Separators at 5 and 6 and another token at 7 leave index at 8 and return 7.
        return index - 1;
    }

    /**
     * Helper method that parses numbers
     * 
     * @param token
     * @return parsed number
     * @throws FormulaParserException 
     */
    public ParseResult parseNumber( ParserToken token ) throws FormulaParserException
    {
        try
        {
            String content = token.getContent();
            int hasDot = content.indexOf( '.' );
            int hasExp = content.indexOf( 'e' );
            // An 'e' at position 0 counts as absent and the search falls back to 'E'. An exponent
            // letter only makes a double when it is not the first character.
            if( hasExp <= 0 )
            {
                hasExp = content.indexOf( 'E' );
            }
            if( hasDot >= 0 || hasExp > 0 )
            {
                // double 
                return new ParseResult( 1, new ConstantFormula( Double.valueOf( token.getContent() ), 0, token.getPosition() ) );
            }

            // long
            return new ParseResult( 1, new ConstantFormula( Long.valueOf( token.getContent() ), 0, token.getPosition() ) );
        }
        catch( NumberFormatException e )
        {
            // try double ...
            try
            {
                // Reached when Long.valueOf rejects the text. An integer literal beyond the Long
                // range, such as 9223372036854775808, becomes a double here.
                return new ParseResult( 1, new ConstantFormula( Double.valueOf( token.getContent() ), 0, token.getPosition() ) );
            }
            catch( NumberFormatException ex )
            {
                // give up
                throw FormulaParserException.create( ErrorCode.NumberFormatError, false, token, token.getContent() );
            }
        }
    }
}
