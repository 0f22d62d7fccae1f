/*
 * Collects statements parsed by RuleTable.powerRule that are separated by type 58 tokens. It stops
 * at the first statement followed by neither such a separator nor a type 1000 token. A single kept
 * statement is returned as its own node, and two or more as a FormulaSequence. Constant statements
 * that evaluate to null are consumed but dropped, so the formula is null when nothing was kept,
 * and callers must check for that. The count covers all tokens from offset to the final position,
 * separators included.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.ConstantNode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.FormulaSequence;
import com.inet.report.formula.TextRange;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * Rule for a sequence of statements that ends at the first statement not followed by a separator.
 */
public class InlineStatementBlockRule extends Rule
{

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int offset, ParseContext context ) throws FormulaException
    {
        FormulaSequence sequence = null;
        FormulaNode firstNode = null;

        List<Token> tokens = context.getTokens();
        ParseResult parseResult;
        int pos = offset;
        Token tDur = tokens.get( pos );
        // A leading separator is allowed and skipped before the first statement.
        if( tDur.getType() == 58 )
        {
            pos = requireLinebreak( pos, context );
        }
        // Each pass parses one statement. A null powerRule result ends the loop, with tDur left on
        // the unparsed token.
        do
        {
            parseResult = RuleTable.powerRule.parse( pos, context );
            if( parseResult != null )
            {
                try
                {
                    // constants that evaluate to null are skipped and not added to the sequence
                    if( parseResult.getFormula() instanceof ConstantNode && parseResult.getFormula().eval( context.getFormula() ) == null )
                    {
                        pos += parseResult.getKind();
                        // A dropped constant still needs a separator or a type 1000 token after
                        // it.
                        if( ( tDur = tokens.get( pos ) ).getType() != 58 && tDur.getType() != 1000 )
                        {
                            throw FormulaParserException.create( "LinebreakRequired", true, tDur );
                        }
                        if( tDur.getType() == 58 )
                        {
                            pos = requireLinebreak( pos, context );
                            tDur = tokens.get( pos );
                        }
                        // In a do-while, continue jumps to the loop condition, so the next pass
                        // starts at the updated pos.
                        continue;
                    }
                }
                catch( ReportException e )
                {
                    // An evaluation failure becomes a parser error placed on the constant's first
                    // token, keeping the original error code.
                    throw FormulaParserException.create( e.getMessage(), false, tokens.get( pos ), e.getErrorCode() );
                }

                pos += parseResult.getKind();
                tDur = tokens.get( pos );
                // The first kept node stays alone. The sequence is created only when a second one
                // arrives, with the first added at its front.
                if( firstNode == null )
                {
                    firstNode = parseResult.getFormula();
                }
                else
                {
                    if( sequence == null )
                    {
                        sequence = new FormulaSequence();
                        sequence.add( firstNode );
                    }
                    sequence.add( parseResult.getFormula() );
                }
                // Any other token after a statement ends the block here, and that token is left to
                // the caller.
                if( tDur.getType() != 58 && tDur.getType() != 1000 )
                {
                    if( sequence != null )
                    {
                        sequence.setLocation( new TextRange( tokens.get( offset ), tokens.get( pos - 1 ) ) );
                        return new ParseResult( pos - offset, sequence );
                    }
                    return new ParseResult( pos - offset, firstNode );
                }
                if( tDur.getType() == 58 )
                {
                    pos = requireLinebreak( pos, context );
                    tDur = tokens.get( pos );
                }
            }
        }
        while( parseResult != null && tDur.getType() != 1000 );
        // Reached after a null statement or at a type 1000 token.
        if( sequence != null )
        {
            return new ParseResult( pos - offset, sequence );
        }
        return new ParseResult( pos - offset, firstNode );
    }

}
