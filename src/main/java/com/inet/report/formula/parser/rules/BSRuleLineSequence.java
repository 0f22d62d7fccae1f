/*
 * Parses a run of statement lines separated by break tokens of type 58 or 59 into one evaluable.
 * It calls the line rule repeatedly and requires a break or the end token (type 1000) after every
 * line. It stops when the line rule returns null or the end token is reached. A single statement
 * is returned as is; a Sequence is created only when a second statement appears, and it then gets
 * a position over all consumed tokens. A line whose evaluable is an Objekt that evaluates to null
 * against the formula is consumed without being added.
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
 * LINESEQUENCE = LINEBREAK* (LINE (LINEBREAK+ LINE)* LINEBREAK+)?
 *
 */
public class BSRuleLineSequence extends RuleBase
{
    /**
     * {@inheritDoc}
     */
    @Override
    public ParserReturnValue getParsedValue( int startIndex, ParserContext parserContext ) throws FormulaException
    {
        int pos = startIndex;
        List<Token> tokenList = parserContext.getTokenList();
        ParserReturnValue returnValue;
        Sequence sequence = null;
        Evaluable fistStatement = null;
        // Leading breaks are skipped; if no line starts after them, the result has a null
        // evaluable and counts only the skipped breaks.
        Token token = tokenList.get( pos );

        //pass LINEBREAKS
        if( token.getType() == 59 || token.getType() == 58 )
        {
            pos = skipSemiTokens( pos, parserContext );
        }

        do
        {
            returnValue = BasicRuleSet.RULE_LINE.getParsedValue( pos, parserContext );
            if( returnValue != null )
            {
                try
                {
                    // Objekt lines are evaluated already during parsing, against the formula taken
                    // from the context.
                    if( returnValue.getEvaluable() instanceof Objekt )
                    {
                        final Object evardecl = returnValue.getEvaluable().eval( parserContext.getFormula() );
                        if( evardecl == null )
                        {
                            // A null result means the line is consumed but adds no statement; the
                            // same trailing-break rules still apply.
                            pos += returnValue.getMatchLength();
                            token = tokenList.get( pos );

                            //next token should be [Linebreak, eof]
                            if( token.getType() != 58 && token.getType() != 59 && token.getType() != 1000 )
                            {
                                throw FormulaParserException.create( ErrorCode.LinebreakRequired, true, token );
                            }

                            //Pass LINEBREAKS
                            if( token.getType() == 59 || token.getType() == 58 )
                            {
                                pos = skipSemiTokens( pos, parserContext );
                                token = tokenList.get( pos );
                            }

                            // In a do-while, continue jumps to the loop condition, so parsing goes
                            // on unless the end token was reached.
                            continue;
                        }
                    }
                }
                catch( ReportException e )
                {
                    // A ReportException from that evaluation is rethrown as a parser error at the
                    // line's first token, keeping its message and error code.
                    throw FormulaParserException.create( e.getMessage(), false, tokenList.get( pos ), e.getErrorCode() );
                }
                pos += returnValue.getMatchLength();
                token = tokenList.get( pos );

                //next token should be [Linebreak, eof]
                if( token.getType() != 58 && token.getType() != 59 && token.getType() != 1000 )
                {
                    // A line not followed by a break or the end token is an error here, whereas
                    // the non-break variant simply stops.
                    throw FormulaParserException.create( ErrorCode.LinebreakRequired, true, token );
                }

                //Pass LINEBREAKS
                if( token.getType() == 59 || token.getType() == 58 )
                {
                    pos = skipSemiTokens( pos, parserContext );
                    token = tokenList.get( pos );
                }


                // The first statement is held alone. For example, lines a, b and c give
                // fistStatement a, then a Sequence [a, b] at b, and finally [a, b, c].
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
            }
        }
        while( returnValue != null && token.getType() != 1000 );

        if( sequence != null )
        {
            // pos - 1 is the last consumed token, which is the final skipped break when one
            // follows the last line.
            sequence.setPosition( new Position( tokenList.get( startIndex ), tokenList.get( pos - 1 ) ) );
            return new ParserReturnValue( pos - startIndex, sequence );
        }
        // With zero or one statement, the match length still counts every skipped break token.
        return new ParserReturnValue( pos - startIndex, fistStatement );
    }
}
