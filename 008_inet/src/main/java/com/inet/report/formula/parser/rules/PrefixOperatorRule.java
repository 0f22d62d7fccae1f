package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.Operation;
import com.inet.report.formula.TextRange;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * Creates a prefix operation. Prefix operation itself is defined in
 * {@link #tokenCodes}
 * 
 */
public class PrefixOperatorRule extends Rule
{

    private int operatorToken;

    private Rule operand;

    /**
     * @param operand the next rule for the operand.
     * @param operatorToken the prefix operation token type encoded in
     *            {@link Token}.
     */
    public PrefixOperatorRule( Rule operand, int operatorToken )
    {
        this.operatorToken = operatorToken;
        this.operand = operand;
    }

    /**
     * Do the parsing.
     * 
     * @param pos The current position
     * @param ctx the current parsing context
     * @return the ParseResult
     * @throws FormulaException if the input does not match the expected formula
     */
    @Override
    public ParseResult parse( int pos, ParseContext ctx ) throws FormulaException
    {
        List<Token> tokens = ctx.getTokens();
        Token token = tokens.get( pos );
        if( token.getType() == operatorToken )
        {
            // The operand is parsed by the wrapped rule, not by this one. A second identical
            // prefix is accepted only if some inner rule takes it.
            ParseResult operand2 = operand.parse( pos + 1, ctx );
            if( operand2 == null )
            {
                // The error points at the token right after the operator, where a value was
                // expected.
                throw FormulaParserException.create( "ValueRequired", true, tokens.get( pos + 1 ) );
            }

            // tokenCodes is indexed by token type, so operatorToken must be a valid index into it.
            // The range ends at the operand's last token: operator at 3 with a 2-token operand
            // spans 3 to 5.
            Operation operation = new Operation( tokenCodes[operatorToken], null, operand2.getFormula(), new TextRange( token, tokens.get(
                pos + operand2.getKind() ) ) );
            // The +1 counts the operator token itself.
            return new ParseResult( operand2.getKind() + 1, operation );
        }

        // Without the prefix token, parsing falls through to the operand rule at the same
        // position, and its null is passed on.
        ParseResult res = operand.parse( pos, ctx );
        if( res != null )
        {
            return res;
        }
        return null;
    }

}
