/*
 * Parses statement lines for inline forms such as If ... Then, where only type-58 tokens count as
 * separators. It works like the multi-line sequence rule, with one difference. When an ordinary
 * line is followed by anything other than a type-58 token or the end token (type 1000), the
 * sequence ends instead of raising an error. That lets the caller read a following keyword such as
 * else itself. A single statement is returned directly, and a Sequence is built once a second
 * statement is parsed.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Position;
import com.inet.report.formula.ast.Objekt;
import com.inet.report.formula.ast.Sequence;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.ParserReturnValue;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * LINESEQUENCE_NON_BREAK = LINEBREAK* (LINE (LINEBREAK LINE)* (LINEBREAK / &?))?
 *
 */
public class BSRuleLineSequenceNonBreak extends RuleBase
{
    /**
     * @param startIndex the token index where to start parsing
     * @param parserContext the ParserContext
     */
    @Override
    public ParserReturnValue getParsedValue( int startIndex, ParserContext parserContext ) throws FormulaException
    {
        int pos = startIndex;
        List<Token> tokenList = parserContext.getTokenList();
        ParserReturnValue returnValue;
        Sequence sequence = null;
        Evaluable fistStatement = null;
        Token token = tokenList.get( pos );

        //pass  LINEBREAKS
        if( token.getType() == 58 )
        {
            // Only type 58 is skipped; a type-59 token here is left in place, and because no line
            // rule starts with it, the result is empty.
            pos = skipSemiTokens( pos, parserContext );
        }

        do
        {
            returnValue = BasicRuleSet.RULE_LINE.getParsedValue( pos, parserContext );
            if( returnValue != null )
            {

                try
                {
                    if( returnValue.getEvaluable() instanceof Objekt )
                    {
                        // Objekt lines are evaluated during parsing; a null result means the line
                        // is consumed but not kept.
                        final Object evardecl = returnValue.getEvaluable().eval( parserContext.getFormula() );
                        if( evardecl == null )
                        {
                            pos += returnValue.getMatchLength();
                            token = tokenList.get( pos );

                            //next token should be [Linebreak, eof]
                            if( token.getType() != 58 && token.getType() != 1000 )
                            {
                                // For these lines a missing break is still an error, even though
                                // ordinary lines below just end the sequence.
                                throw FormulaParserException.create( ErrorCode.LinebreakRequired, true, token );
                            }

                            if( token.getType() == 58 )
                            {
                                pos = skipSemiTokens( pos, parserContext );
                                token = tokenList.get( pos );
                            }

                            // continue goes to the loop condition, so parsing stops at the end
                            // token and otherwise tries another line.
                            continue;
                        }
                    }
                }
                catch( ReportException e )
                {
                    // Evaluation errors become parser errors at the line's first token, keeping
                    // the original message and code.
                    throw FormulaParserException.create( e.getMessage(), false, tokenList.get( pos ), e.getErrorCode() );
                }

                pos += returnValue.getMatchLength();
                token = tokenList.get( pos );

                // The statement is collected before the following token is checked, so the line
                // that ends the sequence is still included.
                if( fistStatement == null )
                {
                    fistStatement = returnValue.getEvaluable();
                }
                else
                {
                    if( sequence == null )
                    {
                        sequence = new Sequence();
                        sequence.append( fistStatement );
                    }

                    sequence.append( returnValue.getEvaluable() );
                }

                // Any other following token, such as else, ends the sequence; it is not counted in
                // the length, and the position runs from the first to the last consumed token.
                if( token.getType() != 58 && token.getType() != 1000 )
                {
                    if( sequence != null )
                    {
                        sequence.setPosition( new Position( tokenList.get( startIndex ), tokenList.get( pos - 1 ) ) );
                        return new ParserReturnValue( pos - startIndex, sequence );
                    }

                    return new ParserReturnValue( pos - startIndex, fistStatement );
                }

                if( token.getType() == 58 )
                {
                    // A break means another line may follow; if none starts after the skipped
                    // breaks, those breaks still count in the length.
                    pos = skipSemiTokens( pos, parserContext );
                    token = tokenList.get( pos );
                }
            }
        }
        while( returnValue != null && token.getType() != 1000 );

        if( sequence != null )
        {
            return new ParserReturnValue( pos - startIndex, sequence );
        }

        // With no statement the evaluable is null, and callers such as the If rule treat a zero
        // length as a missing expression.
        return new ParserReturnValue( pos - startIndex, fistStatement );
    }
}
