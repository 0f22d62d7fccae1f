/*
 * Parses a REDIM statement: token 720, an optional token 721 that sets the preserve flag, an
 * identifier of type 301, and a value expression in parentheses. It resolves the identifier
 * through the parser context and builds an Assignment carrying the variable, the expression, the
 * preserve flag and the statement's position. Null is returned only when the first token is not
 * 720; every later mismatch throws.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Position;
import com.inet.report.formula.ast.Assignment;
import com.inet.report.formula.ast.IVariable;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.ParserReturnValue;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * <p>
 * REDIM
 * </p>
 *
 *
 */
public class BSRuleRedim extends RuleBase
{

    /**
     * {@inheritDoc}
     */
    @Override
    public ParserReturnValue getParsedValue( int startIndex, ParserContext parserContext ) throws FormulaException
    {
        List<Token> tokenList = parserContext.getTokenList();
        Token token;
        int pos;
        ParserReturnValue returnValue;
        IVariable var;
        boolean preserve = false;

        pos = startIndex;
        if( tokenList.get( startIndex ).getType() == 720 )
        {
            pos += 1;
            token = tokenList.get( pos );
            // Token 721 is optional; when present it is skipped and only switches preserve on.
            if( token.getType() == 721 )
            {
                pos += 1;
                token = tokenList.get( pos );
                preserve = true;
            }
            if( token.getType() == 301 )
            {
                // The variable is resolved from the context before the parenthesised expression is
                // parsed.
                var = parserContext.getVariable( token, false );
                pos += 1;

                token = tokenList.get( pos );
                if( token.getType() == 40 )
                {
                    pos += 1;
                    // Any value-producing expression may appear inside the parentheses.
                    returnValue = BasicRuleSet.RULE_HASVALUE.getParsedValue( pos, parserContext );
                    if( returnValue != null )
                    {
                        pos += returnValue.getMatchLength();
                    }
                    else
                    {
                        throw FormulaParserException.create( ErrorCode.VariableRequired, true, token );
                    }

                    //")"
                    token = tokenList.get( pos );
                    if( token.getType() != 41 )
                    {
                        throw FormulaParserException.create( ErrorCode.TokenMismatch, false, token, ")" );
                    }

                    // pos now points past ")", so pos - 1 is the last token of the statement.
                    pos += 1;

                    // Example: 720, an identifier, "(", a one-token expression and ")" give length
                    // 5, or 6 with token 721; the expression's result object is reused as the
                    // return value.
                    returnValue.modify( pos - startIndex, new Assignment( var, returnValue.getEvaluable(), preserve, new Position( tokenList.get( startIndex ), tokenList.get( pos - 1 ) ) ) );
                    return returnValue;
                }
                else
                {
                    // An identifier not followed by "(" is an error rather than a partial match.
                    throw FormulaParserException.create( ErrorCode.TokenMismatch, false, token, "(" );
                }
            }
            else
            {
                throw FormulaParserException.create( ErrorCode.IdentifierRequired, false, token );
            }
        }
        return null;
    }
}
