/*
 * Parses a name token of type 301 or 621, an optional argument list in parentheses and any
 * subscripts that follow. A name the constants know by id is built with createFunction. An unknown
 * name with parentheses is looked up by name and arguments through findFunction. A bare name is
 * resolved as a variable first and as a function only if that fails. Subscripts wrap the result in
 * operations with operator 134, and the count spans name, arguments and subscripts.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.LocatedFormula;
import com.inet.report.formula.Operation;
import com.inet.report.formula.TextRange;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

import java.util.ArrayList;
import java.util.List;

/**
 * This rule parses a function call or a variable reference that starts at the given token. If a function call is
 * found a specific function is returned, otherwise a Variable instance is returned. Subscripts that follow are
 * added as operations.
 */
public class FunctionCallRule extends Rule
{
    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int index, ParseContext context ) throws FormulaException
    {
        List<Token> tokens = context.getTokens();
        int kind = index;
        // The post-increment leaves kind on the token after the name.
        Token nameToken = tokens.get( kind++ );
        if( nameToken.getType() != 301 && nameToken.getType() != 621 )
        {
            return null;
        }

        FormulaNode function = null;
        FormulaNode[] arguments = null;
        boolean hasArguments = false;
        Token token = nameToken;
        // A negative id sends the name to the lookup-by-name path or the variable path below.
        int id = context.getConstants().getFunctionId( token.getText() );

        // is there a "("
        if( tokens.get( kind ).getType() == '(' )
        {
            kind++;
            hasArguments = true;
            token = tokens.get( kind );
            ArrayList<FormulaNode> argumentList = new ArrayList<FormulaNode>();
            // After each argument its separator is read and kind moves past it, so the loop ends
            // with ')' already consumed. For "f(a, b)" with one-token arguments kind goes 2, 4, 6
            // and the call spans 6 tokens.
            while( token.getType() != ')' )
            {
                ParseResult arg = ExpressionRules.expressionRule.parse( kind, context );
                if( arg == null )
                {
                    // Argument errors are reported at the name token rather than at the argument
                    // that failed.
                    throw FormulaParserException.create( "ExpressionRequired", true, tokens.get( index ) );
                }
                argumentList.add( arg.getFormula() );
                kind += arg.getKind();
                token = tokens.get( kind++ );
                if( token.getType() != ',' && token.getType() != ')' )
                {
                    throw FormulaParserException.create( "TokenMismatch", false, token, ",\" or \")" );
                }
            }
            // For "f()" the loop never runs and kind still points at ')', so ')' is consumed here.
            if( argumentList.size() == 0 )
            {
                kind++;
            }
            arguments = argumentList.toArray( new FormulaNode[argumentList.size()] );
        }

        if( id >= 0 )
        {
            token = tokens.get( index );
            // A FormulaException passes through unchanged, and any other ReportException is
            // wrapped with the name token.
            try
            {
                function = context.getConstants().createFunction( id, arguments, token );
            }
            catch( FormulaException re )
            {
                throw re;
            }
            catch( ReportException re )
            {
                throw FormulaParserException.create( re, token );
            }
        }
        else if( hasArguments )
        {
            try
            {
                function = context.getConstants().findFunction( nameToken.getText(), arguments, tokens.get( index ).toRange() );
                if( function == null )
                {
                    throw FormulaParserException.create( "UnknownFunction", false, tokens.get( index ), nameToken.getText() );
                }
            }
            catch( ReportException re )
            {
                throw FormulaParserException.create( re, tokens.get( index ) );
            }
        }
        else
        {
            try
            {
                function = context.resolveVariable( nameToken, false );
            }
            catch( ReportException re )
            {
                try
                {
                    // A bare name that is not a variable is tried as a function with null
                    // arguments. If that lookup fails too, its exception is dropped and the
                    // original variable error is reported.
                    function = context.getConstants().findFunction( nameToken.getText(), arguments, tokens.get( index ).toRange() );
                }
                catch( ReportException re2 )
                {// ignore exception
                }
                if( function == null )
                {
                    throw FormulaParserException.create( re, tokens.get( index ) );
                }
            }
        }
        if( function != null && function instanceof LocatedFormula )
        {
            ( (LocatedFormula)function ).setLocation( new TextRange( tokens.get( index ), tokens.get( kind - 1 ) ) );
        }
        token = tokens.get( kind );
        // Each subscript wraps the current node as right operand with the subscript as left
        // operand, and its range runs from the name to the subscript's last token. Repetition ends
        // when subscriptRule returns null.
        while( token.getType() == '[' )
        {
            ParseResult subscript = ExpressionRules.subscriptRule.parse( kind, context );
            if( subscript == null )
            {
                break;
            }
            kind += subscript.getKind();
            function = new Operation( 134, subscript.getFormula(), function, new TextRange( tokens.get( index ), tokens.get( kind - 1 ) ) );
        }
        return new ParseResult( kind - index, function );
    }

}
