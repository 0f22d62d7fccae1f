/*
 * Parses at most one prefix operator of the configured token type in front of an operand from the
 * wrapped rule, building an Operation with no left side. Without the prefix, it simply delegates
 * to the operand rule.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.Operation;
import com.inet.report.formula.SourceSpan;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserToken;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * 
 * Parse unary operators
 */
public class UnaryOperatorRule extends ParseRule
{

    private int tokenType;
    private ParseRule operandRule;


    public UnaryOperatorRule( ParseRule operandRule, int tokenType )
    {
        this.tokenType = tokenType;
        this.operandRule = operandRule;
    }


    @Override
    public ParseResult parse( int index, ParseContext context ) throws FormulaException
    {
        List<ParserToken> tokens = context.getTokens();
        ParserToken token = tokens.get( index );

        // unary operation, e.g. -3
        if( token.getType() == tokenType )
        {
            // read operand and create new Operation for it
            ParseResult operand = operandRule.parse( index + 1, context );

            // A prefix with no operand after it throws VariableRequired at the token after the
            // prefix.
            if( operand == null )
            {
                throw FormulaParserException.create( ErrorCode.VariableRequired, true, tokens.get( index + 1 ) );
            }

            // index plus the operand length is the last operand token. Example: prefix at 3 and a
            // one-token operand at 4 give a span of 3 to 4 and a length of 2.
            Operation operation = new Operation( precedence[tokenType], null, operand.getFormula(), new SourceSpan( token, tokens.get( index + operand.getPosition() ) ) );
            return new ParseResult( operand.getPosition() + 1, operation );
        }

        // Without the prefix, the operand's result passes through unchanged, including null.
        ParseResult operand = operandRule.parse( index, context );
        if( operand != null )
        {
            return operand;
        }

        // no prefix and no operand found
        return null;
    }


}
