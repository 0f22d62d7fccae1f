/*
 * Parses an identifier token, one of the accepted token types, as a function call, a variable or
 * an indexed variable. Unless the name equals the current function name, it first asks the
 * function resolver for a function of that name. An optional parenthesized, comma-separated
 * argument list is then collected with `comparisonRule`. A found function becomes a call node,
 * which may take further parenthesized suffixes through `operatorRule`. Otherwise the name is
 * resolved as a variable, and a single parenthesized argument turns the result into an index
 * operation. The produced expressions are added to the context's node list.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.Expression;
import com.inet.report.formula.FormulaBase;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceLocation;
import com.inet.report.formula.ast.ChildNode;
import com.inet.report.formula.ast.OperatorExpression;
import com.inet.report.formula.parser.FunctionResolver;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseContext2;
import com.inet.report.formula.parser.ParseErrors;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.i18n.ReportErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link ParseRule} for identifiers: function calls, variables and array element access.
 *
 */
public class IdentifierRule2 extends ParseRule
{

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int startPos, ParseContext context ) throws FormulaException
    {
        Double.toString( 1.0 );
        List<ParseContext2> tokens = context.getTokens();
        int pos = startPos;
        ParseContext2 t = tokens.get( pos++ );
        switch( t.getType() )
        {
            case 301:
            case 613:
            case 614:
            case 615:
            case 621:
                break;

            default:
                return null;
        }

        // The identifier token is kept in its own variable, because `t` is reused for the tokens
        // that follow.
        ParseContext2 ident = t;

        Expression expression = null;
        Expression[] args = null;
        FunctionResolver.FunctionRef id = null;

        // the name of the current function is not looked up as a function
        if( !ident.getText().equalsIgnoreCase( context.getSettings().getCurrentFunctionName() ) )
        {
            id = context.getFunctionResolver().findFunction( ident.getText() );
        }

        ArrayList<Expression> list = null;
        // This only peeks at the next token; arguments are collected only when an opening
        // parenthesis follows the name.
        if( tokens.get( pos ).getType() == 40 )
        {
            // Here could be function call or array-index-search
            pos++;
            t = tokens.get( pos );
            list = new ArrayList<Expression>();
            // The loop stops once the consumed separator is the closing parenthesis. For `f(a,
            // b)`: `a` is parsed and `,` consumed, then `b` is parsed and `)` consumed, which
            // leaves `pos` just after `)`.
            while( t.getType() != 41 )
            {
                // parse the comma separated arguments
                ParseResult result = ParseRules2.comparisonRule.parse( pos, context );
                if( result == null )
                {
                    throw ParseErrors.create( ReportErrorCode.TokenMismatch, false, t, new Object[] { ")" } );
                }
                list.add( result.getNode() );
                pos += result.getTokenCount();

                t = tokens.get( pos++ );
                if( t.getType() != 44 && t.getType() != 41 )
                {
                    throw ParseErrors.create( ReportErrorCode.TokenMismatch, false, t, new Object[] { ",", ")" } );
                }

            }
            // For `f()` the loop body never runs and `)` is never consumed, so it is skipped here.
            if( list.size() == 0 )
            {
                // this will be 0-arg function
                pos++;
            }
            // `args` stays null when no parentheses follow the name, and becomes an empty array
            // for `()`; the resolver receives either form.
            args = list.toArray( new Expression[list.size()] );
        }
        if( id != null )
        {
            // function call
            t = tokens.get( startPos );
            try
            {
                expression = context.getFunctionResolver().createFunctionCall( id, args, t );
                // The call's range runs from the name to `pos - 1`, which is the closing
                // parenthesis when arguments were given.
                if( expression != null && expression instanceof ChildNode )
                {
                    ( (ChildNode)expression ).setRange( new SourceLocation( tokens.get( startPos ), tokens.get( pos - 1 ) ) );
                }
            }
            catch( ReportException e )
            {
                // A resolver failure is turned into a parse error that keeps the exception's
                // message and error code and points at the name token.
                throw ParseErrors.create( e.getMessage(), false, t, e.getErrorCode() );
            }
        }
        else
        {
            // variable or array element access
            boolean resolved = false;
            try
            {
                // Any failure to resolve the name is reported as an unknown variable or function,
                // located at the name.
                expression = context.resolveVariable( ident, false );
                resolved = true;
            }
            catch( ReportException e )
            {
                throw ParseErrors.create( ReportErrorCode.UnknownVariableOrFunction, false, tokens.get( startPos ), new Object[] { tokens.get( startPos ).getText() } );
            }

            if( resolved )
            {
                // add the operator if required.
                if( list != null )
                {
                    // A variable accepts exactly one index. The error range spans from the first
                    // argument token, `startPos + 2`, to the token before the closing parenthesis,
                    // `pos - 2`.
                    if( list.size() != 1 )
                    {
                        throw FormulaBase.wrap(
                            ParseErrors.create( ReportErrorCode.RangeIndexRequired, true, tokens.get( startPos + 2 ), new Object[0] ),
                            new SourceLocation( tokens.get( startPos + 2 ), tokens.get( pos - 2 ) ) );
                    }
                    // The plain variable is registered before it is wrapped, so both the variable
                    // and the index operation end up in the node list.
                    context.getNodeList().addExpression( expression );
                    // The index expression is the first operand and the variable the second, the
                    // same operand order used for suffixes after function calls.
                    expression = new OperatorExpression( 134, list.get( 0 ), expression, new SourceLocation( tokens.get( startPos ), tokens.get( pos ) ) );
                }
                // Variables return here, so they never reach the suffix loop or the final
                // registration below.
                return new ParseResult( pos - startPos, expression );
            }
        }
        t = tokens.get( pos );
        // Each opening parenthesis after a function call is offered to `operatorRule`; the loop
        // ends at the first token that is not `(` or that the rule does not accept.
        while( t.getType() == 40 )
        {
            ParseResult r = ParseRules2.operatorRule.parse( pos, context );
            if( r != null )
            {
                pos += r.getTokenCount();

                context.getNodeList().addExpression( expression );
                // Each accepted suffix wraps the current expression, so `f(x)(1)(2)` nests with
                // the last suffix outermost.
                expression = new OperatorExpression( 134, r.getNode(), expression, new SourceLocation( tokens.get( startPos ), tokens.get( pos - 1 ) ) );
            }
            else
            {
                break;
            }
            t = tokens.get( pos );
        }
        // Only the outermost expression is registered here; each inner one was registered before
        // it was wrapped.
        context.getNodeList().addExpression( expression );
        return new ParseResult( pos - startPos, expression );
    }

}
