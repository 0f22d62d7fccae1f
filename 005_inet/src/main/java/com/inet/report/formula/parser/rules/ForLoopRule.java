/*
 * Parses a for loop of the form `for v = init to max [step s] body next [v]` into a
 * `LoopStatement`. It walks the token list with one cursor, `pos`, and hands each part to another
 * rule: `assignmentRule` for the start value, `comparisonRule` for the limit and step, and
 * `expressionRule` for the body. It throws the first mismatch it finds as a parse error. It
 * returns null only when the first token does not start a for loop. The finished loop is
 * registered in the context's node list and returned inside the body's `ParseResult`, which is
 * widened to cover every consumed token.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceLocation;
import com.inet.report.formula.Variable;
import com.inet.report.formula.ast.Assignable;
import com.inet.report.formula.ast.ConstantNode;
import com.inet.report.formula.ast.LoopStatement;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseContext2;
import com.inet.report.formula.parser.ParseErrors;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * Parses a for-to-next loop as a statement in your formula.
 *
 */
public class ForLoopRule extends ParseRule
{

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int index, ParseContext context ) throws FormulaException
    {
        // Each `tokens.get( pos++ )` consumes a token, so `pos` always points at the first token
        // not yet read.
        List<ParseContext2> tokens = context.getTokens();
        ParseContext2 t;
        ParseResult assign;
        int pos = index;
        t = tokens.get( pos++ );
        // Returning null without consuming anything lets the calling rule try its other
        // alternatives from the same index.
        if( t.getType() != 420 )
        {
            // not a for loop
            return null;
        }
        t = tokens.get( pos++ );
        if( t.getType() != 301 )
        {
            throw ParseErrors.create( ReportErrorCode.IdentifierRequired, true, t, new Object[0] );
        }
        // The loop variable is resolved here, before the start value is parsed, and is kept so it
        // can be compared with an optional variable after `next`.
        Assignable loopVariable = context.resolveVariable( t, false );
        t = tokens.get( pos++ );
        if( t.getType() != 61 )
        {
            throw ParseErrors.create( ReportErrorCode.TokenMismatch, false, t, new Object[] { "=" } );
        }
        // Parsing starts right after the `=` token; the sub-result's token count then moves `pos`
        // past the start value.
        assign = ParseRules2.assignmentRule.parse( pos, context );
        if( assign == null )
        {
            throw ParseErrors.create( ReportErrorCode.ValueRequired, true, tokens.get( pos ), new Object[0] );
        }
        pos += assign.getTokenCount();
        t = tokens.get( pos++ );
        if( t.getType() != 500 )
        {
            throw ParseErrors.create( ReportErrorCode.KeywordRequired, true, t, new Object[] { "to" } );
        }
        // The upper limit is parsed with the comparison rule, so it can itself be a full
        // comparison expression.
        ParseResult maxResult = ParseRules2.comparisonRule.parse( pos, context );
        if( maxResult == null )
        {
            throw ParseErrors.create( ReportErrorCode.ValueRequired, true, tokens.get( pos ), new Object[0] );
        }
        pos += maxResult.getTokenCount();

        // This token is only peeked at, because the step clause is optional; `pos` advances only
        // when the step keyword is found.
        t = tokens.get( pos );
        ParseResult stepResult = null;
        if( t.getType() == 421 )
        {
            pos++;
            stepResult = ParseRules2.comparisonRule.parse( pos, context );
            if( stepResult == null )
            {
                throw ParseErrors.create( ReportErrorCode.ValueRequired, true, tokens.get( pos ), new Object[0] );
            }
            pos += stepResult.getTokenCount();
        }
        // Line breaks between the header and the body are skipped, so the body may start on its
        // own line.
        pos = skipLinebreaks( pos, context );
        ParseResult action = ParseRules2.expressionRule.parse( pos, context );
        if( action == null )
        {
            throw ParseErrors.create( ReportErrorCode.ExpressionRequired, true, t, new Object[0] );
        }
        pos += action.getTokenCount();

        t = tokens.get( pos++ );
        if( t.getType() != 424 )
        {
            throw ParseErrors.create( ReportErrorCode.KeywordRequired, true, tokens.get( pos - 1 ), new Object[] { "next" } );
        }

        // This is another peek: a variable name after `next` is optional, and `pos` moves past it
        // only when it is present.
        t = tokens.get( pos );
        if( t.getType() == 301 )
        {
            // optional loop variable after 'next', must match the loop variable
            Assignable nextVariable = context.resolveVariable( t, false );
            // The check passes on the same resolved object, or on two different objects that are
            // both `Variable` and `equals` each other; any other pair is rejected with the name
            // that was found.
            if( loopVariable != nextVariable )
            {
                if( !( loopVariable instanceof Variable && nextVariable instanceof Variable ) || !loopVariable.equals( nextVariable ) )
                {
                    throw ParseErrors.create( ReportErrorCode.LoopVarNotEqual, false, t, new Object[] { t.getText() } );
                }
            }
            pos++;
        }

        // `t` is reset to the loop's first token, so the loop and any default nodes report that
        // token's location.
        t = tokens.get( index );

        LoopStatement loop = new LoopStatement( LoopStatement.LoopType.FOR, t.getLocation() );
        context.getNodeList().addLoop( loop );
        loop.setLoopVariable( loopVariable );
        loop.setInitExpression( assign.getNode() );
        loop.setTestExpression( maxResult.getNode() );
        // An empty body is replaced by a constant node, so the loop always carries a body
        // expression.
        if( action.getNode() != null )
        {
            loop.setBody( action.getNode() );
        }
        else
        {
            loop.setBody( new ConstantNode( 2400, t.getLocation() ) );
        }
        loop.setLoopVariable( loopVariable );
        if( stepResult != null )
        {
            loop.setStepExpression( stepResult.getNode() );
        }
        else
        {
            // Without a step clause the loop steps by a constant 1.
            loop.setStepExpression( new ConstantNode( new Integer( 1 ), 6, t.getLocation() ) );
        }
        // The source range runs from the first token to the last consumed token, `pos - 1`, which
        // may be the variable after `next`.
        loop.setRange( new SourceLocation( tokens.get( index ), tokens.get( pos - 1 )) );
        // The body's result object is reused with count `pos - index`; for example, a loop
        // starting at index 10 whose last token is at 19 reports 10 tokens.
        action.update( pos - index, loop );
        return action;
    }

}
