package com.inet.report.formula.parser.rules;

import com.inet.report.formula.ConstantNode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * All Rules for the FormulaParser<br>
 * The Rules can be 
 * <ul>
 * <li>a rule to generate a {@link com.inet.report.formula.FormulaNode} from tokens</li>
 * <li>produce (return) a {@link ParseResult}</li>
 * </ul>
 * <p>All Rules must have a method {@link #parse(int, com.inet.report.formula.parser.ParseContext)}
 * that returns a ParseResult. This method will be used by the corresponding formula parser to produce a formula tree to be used later for evaluation.
 * The ParseResult will contain the FormulaNode.<p>
 */
public abstract class Rule
{

    /** Maps token types to operation codes. */
    static final int[] tokenCodes = new int[1000];
    /**
     * Indexed by token type, so every type must be under 1000; unmapped types give 0. Type 45 is
     * set twice with the same value.
     */
    static
    {
        tokenCodes[704] = 109;
        tokenCodes[703] = 112;
        tokenCodes[705] = 114;
        tokenCodes[706] = 115;
        tokenCodes[707] = 116;
        tokenCodes[702] = 124;
        tokenCodes[701] = 132;
        tokenCodes[700] = 133;
        tokenCodes[714] = 135;
        tokenCodes[61] = 141;
        tokenCodes[709] = 142;
        tokenCodes[38] = 150;
        tokenCodes[62] = 143;
        tokenCodes[711] = 144;
        tokenCodes[60] = 145;
        tokenCodes[710] = 146;
        tokenCodes[500] = 170;
        tokenCodes[502] = 171;
        tokenCodes[501] = 172;
        tokenCodes[503] = 173;
        tokenCodes[506] = 174;
        tokenCodes[507] = 175;
        tokenCodes[504] = 176;
        tokenCodes[505] = 177;
        tokenCodes[45] = 181;
        tokenCodes[43] = 182;
        tokenCodes[712] = 190;
        tokenCodes[92] = 200;
        tokenCodes[47] = 210;
        tokenCodes[42] = 211;
        tokenCodes[37] = 212;
        tokenCodes[45] = 181;
        tokenCodes[36] = 230;
        tokenCodes[94] = 240;
    }

    /** Parse the tokens starting at the given index */
    public abstract ParseResult parse(int nTokenIdx, ParseContext context) throws FormulaException;

    /**
     * Verify that a linebreak is present and return the position after the linebreaks
     *
     * @param nTokenIdx the index of the Token, that must be a linebreak. This token is skipped
     * @param context the parse context
     * @return the index of the first token after the linebreaks
     * @throws FormulaParserException the Token must be a linebreak
     */
    protected int requireLinebreak(int nTokenIdx, ParseContext context) throws FormulaParserException
    {
        // The loop reads at least one token and stops at the first one that is neither 58 nor 59.
        int poss = nTokenIdx;
        List<Token> arrTokens = context.getTokens();
        int typeoftoken;
        do
        {
            // just advance after the linebreak
            typeoftoken = arrTokens.get(poss++).getType();
		}
        while ((typeoftoken == 58
                    || typeoftoken == 59)
                && typeoftoken != 1000);
        // When poss is still one past the start, the first token was not a line break.
        if (poss == nTokenIdx + 1)
        {
            // no token was skipped
            throw FormulaParserException.create("LinebreakRequired", true, arrTokens.get(nTokenIdx));
        }
        // poss has moved one past the token that ended the loop, so subtract one to point at that
        // token.
        return poss-1;
    }

    /**
     * Parse a number as {@link Long} or {@link Double}
     *
     * @param token the token containing String representation of number
     * @return the parse result with the converted token
     * @throws FormulaParserException can not be parsed into any number
     */
    public ParseResult parseNumber( Token token ) throws FormulaParserException
    {
        try
        {
            String text = token.getText();
            // search for decimal separator
            if( text.indexOf( '.' ) >= 0 || text.indexOf( 'e' ) > 0 || text.indexOf( 'E' ) > 0 )
            {
                // return number
                return new ParseResult( 1, new ConstantNode( Double.valueOf( token.getText() ), 0, token.toRange() ) );
            }
            else
            {
                // return number
                return new ParseResult( 1, new ConstantNode( Long.valueOf( token.getText() ), 0, token.toRange() ) );
            }
        }
        catch( NumberFormatException e )
        {
            // could not parse
        }
        // A Long that fails, for example from overflow, is tried again as Double before an error
        // is raised.
        try
        {
            return new ParseResult( 1, new ConstantNode( Double.valueOf( token.getText() ), 0, token.toRange() ) );
        }
        catch( NumberFormatException nfe )
        {
            throw FormulaParserException.create("NumberFormatError",false, token, token.getText());
        }
    }
}
