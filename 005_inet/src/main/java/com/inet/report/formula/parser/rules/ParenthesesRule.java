/*
 * Parses a parenthesized expression followed by any number of operator suffixes. Empty parentheses
 * give a constant node and count as two tokens. Otherwise the inner part is parsed with
 * `comparisonRule` and must be followed by `)`; a `ChildNode` result has its range widened to
 * include both parentheses. Each suffix that `operatorRule` accepts after the closing parenthesis
 * wraps the current node in an `OperatorExpression`. The inner rule's result object is updated and
 * returned.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Expression;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceLocation;
import com.inet.report.formula.ast.ChildNode;
import com.inet.report.formula.ast.ConstantNode;
import com.inet.report.formula.ast.OperatorExpression;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseContext2;
import com.inet.report.formula.parser.ParseErrors;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * Parses parenthesized expressions.
 *
 */
public class ParenthesesRule extends ParseRule
{

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int index, ParseContext context )throws FormulaException
    {
        Expression a;
        ParseContext2 t;
        int offset = index;
        List<ParseContext2> tokens = context.getTokens();

        t = tokens.get( offset );
        if( t.getType() != 40 )
        {
            // Returning null without consuming any tokens tells the caller this rule does not
            // apply.
            return null;
        }
        t = tokens.get( ++offset );
        if( t.getType() == 41 )
        {
            // empty parentheses
            return new ParseResult( 2, new ConstantNode( 2500, t.getLocation() ) );
        }

        ParseResult result = ParseRules2.comparisonRule.parse( offset, context );
        if( result == null )
        {
            throw ParseErrors.create( ReportErrorCode.ValueRequired, true, tokens.get( offset ), new Object[0] );
        }
        offset += result.getTokenCount();
        a = result.getNode();
        t = tokens.get( offset );
        if( t.getType() != 41 )
        {
            throw ParseErrors.create( ReportErrorCode.TokenMismatch, false, t, new Object[] { ")" } );
        }
        offset++;
        // The range is widened to include both parentheses, so errors and locations cover the
        // whole parenthesized text.
        if( a != null && a instanceof ChildNode )
        {
            ( (ChildNode)a ).setRange( new SourceLocation( tokens.get( index ), tokens.get( offset - 1 ) ) );
        }
        ParseResult operator = ParseRules2.operatorRule.parse( offset, context );
        while( operator != null )
        {
            t = tokens.get( offset );
            // Each wrapper's range runs from the opening parenthesis to the first token of the
            // suffix being applied.
            a = new OperatorExpression( 134, operator.getNode(), a, new SourceLocation( tokens.get( index ), t ) );
            offset += operator.getTokenCount();
            operator = ParseRules2.operatorRule.parse( offset, context );
        }
        // The inner result object is reused with the full count. For `(a)` starting at index 0
        // with a one-token `a`, `offset` ends at 3, so 3 tokens are reported.
        result.update( offset - index, a );
        return result;
    }

}
