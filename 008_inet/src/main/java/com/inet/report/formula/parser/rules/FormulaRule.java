package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaFunctions;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.TextRange;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * <p>
 * A rule that checks if the current token list is entirely parsed and throws an
 * unfinished formula exception otherwise. It will call
 * {@link RuleTable#unaryRule} and then expects the end of the token list.
 * </p>
 */
public class FormulaRule extends Rule
{

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int pos, ParseContext ctx ) throws FormulaException
    {

        // A null from the inner rule is passed through unchanged, with no end check.
        ParseResult res = RuleTable.unaryRule.parse( pos, ctx );
        if( res == null )
        {
            // nothing is found
            return res;
        }

        List<Token> tokens = ctx.getTokens();
        Token next = tokens.get( pos + res.getKind() );
        // Any token other than type 1000 after the parsed part means the input was not fully
        // consumed. The error range spans from that token to the last token.
        if( next.getType() != 1000 )
        {
            throw FormulaFunctions.newFormulaException( FormulaParserException.create( "UnfinishedFormula", true, next ), new TextRange( next,
                tokens.get( tokens.size() - 1 ) ) );
        }
        return res;
    }

}
