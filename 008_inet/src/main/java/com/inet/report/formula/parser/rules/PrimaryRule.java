/*
 * Chooses a rule from RuleTable by the type of the token at offset and returns that rule's result
 * unchanged. A type 423 token is handled here instead: followed by a type 420 or 422 token, it
 * forms a two-token ExitStatement, and any other following token throws KeywordRequired. Types not
 * listed give null, so the caller can try other rules.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.ExitStatement;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;

/**
 * Dispatches to the statement rule that matches the first token.
 */
public class PrimaryRule extends Rule
{

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int offset, ParseContext context ) throws FormulaException
    {
        switch( context.getTokens().get( offset ).getType() )
        {
            case 301:
            case 715:
                return RuleTable.multiplicativeRule.parse( offset, context );
            case 400:
                return RuleTable.unaryMinusRule.parse( offset, context );
            case 410:
                return RuleTable.orRule.parse( offset, context );
            case 420:
                return RuleTable.sumRule.parse( offset, context );
            case 422:
            case 430:
                return RuleTable.andRule.parse( offset, context );
            case 423:
                // exit for / exit do
                switch( context.getTokens().get( offset + 1 ).getType() )
                {
                    case 420:
                        return new ParseResult( 2, new ExitStatement( context.getTokens().get( offset ).toRange() ) );
                    case 422:
                        return new ParseResult( 2, new ExitStatement( context.getTokens().get( offset ).toRange() ) );
                    default:
                        throw FormulaParserException.create( "KeywordRequired", true, context.getTokens().get( offset + 1 ),
                                                             new Object[] { "for / do" } );
                }
            case 600:
            case 601:
            case 602:
            case 603:
                return RuleTable.additiveRule.parse( offset, context );
            case 720:
                return RuleTable.notRule.parse( offset, context );
        }
        // No case falls through, since each one returns or throws, so only unlisted types get
        // here.
        return null;
    }

}
