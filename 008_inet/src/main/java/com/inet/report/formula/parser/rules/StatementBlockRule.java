/*
 * Collects statements parsed by RuleTable.powerRule, each of which must be followed by a token of
 * type 58 or 59 or by a type 1000 token. The block ends when powerRule returns null or a type 1000
 * token is reached. A statement followed by anything else throws LinebreakRequired. One kept
 * statement is returned as its own node, several as a FormulaSequence with a location, and none as
 * a null formula. Constant statements that evaluate to null are consumed but not kept.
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
 * Rule for sequences of statements, separated by line breaks or semicolons.
 */
public class StatementBlockRule extends Rule
{

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int offset, ParseContext context ) throws FormulaException
    {
        FormulaSequence seq = null;
        FormulaNode node = null;

        List<Token> tokens = context.getTokens();
        ParseResult subRes;
        int pos = offset;
        Token tDur = tokens.get( pos );
        // A separator at the very start is skipped via requireLinebreak before the first
        // statement.
        if( tDur.getType() == 59 || tDur.getType() == 58 )
        {
            pos = requireLinebreak( pos, context );
        }
        do
        {
            subRes = RuleTable.powerRule.parse( pos, context );
            if( subRes != null )
            {
                try
                {
                    // constants that evaluate to null are skipped and not added to the sequence
                    if( subRes.getFormula() instanceof ConstantNode && subRes.getFormula().eval( context.getFormula() ) == null )
                    {
                        pos += subRes.getKind();
                        if( ( tDur = tokens.get( pos ) ).getType() != 58 && tDur.getType() != 59 && tDur.getType() != 1000 )
                        {
                            throw FormulaParserException.create( "LinebreakRequired", true, tDur );
                        }
                        if( ( tDur = tokens.get( pos ) ).getType() == 59 || tDur.getType() == 58 )
                        {
                            pos = requireLinebreak( pos, context );
                            tDur = tokens.get( pos );
                        }
                        // continue goes to the loop condition, so a dropped constant followed by a
                        // type 1000 token still ends the block.
                        continue;
                    }
                }
                catch( ReportException e )
                {
                    throw FormulaParserException.create( e.getMessage(), false, tokens.get( pos ), e.getErrorCode() );
                }

                pos += subRes.getKind();
                tDur = tokens.get( pos );
                // The separator check comes before the node is kept, so a statement without a
                // valid follower aborts the whole block instead of ending it.
                if( tDur.getType() != 58 && tDur.getType() != 59 && tDur.getType() != 1000 )
                {
                    throw FormulaParserException.create( "LinebreakRequired", true, tDur );
                }

                if( tDur.getType() == 59 || tDur.getType() == 58 )
                {
                    pos = requireLinebreak( pos, context );
                    tDur = tokens.get( pos );
                }

                // The sequence is created only for a second statement, with the first added at its
                // front.
                if( node == null )
                {
                    node = subRes.getFormula();
                }
                else
                {
                    if( seq == null )
                    {
                        seq = new FormulaSequence();
                        seq.add( node );
                    }
                    seq.add( subRes.getFormula() );
                }
            }
        }
        while( subRes != null && tDur.getType() != 1000 );

        if( seq != null )
        {
            // The location runs from offset to the last consumed token, which may be a separator.
            seq.setLocation( new TextRange( tokens.get( offset ), tokens.get( pos - 1 ) ) );
            return new ParseResult( pos - offset, seq );
        }

        return new ParseResult( pos - offset, node );
    }

}
