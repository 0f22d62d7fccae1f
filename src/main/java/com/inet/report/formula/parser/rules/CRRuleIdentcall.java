/*
 * Parses an identifier token, optionally followed by a parenthesised argument list, into either a
 * variable reference or a function call, then wraps the result in one Operation per appended range
 * index. Without parentheses it first tries the context's variables and falls back to a function
 * without parameters. With parentheses it goes straight to the function factory. Arguments and
 * indexes are parsed by the shared CrystalRuleSet rules, and the returned match length counts
 * every token consumed from the identifier on.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Position;
import com.inet.report.formula.ast.EvaluableInternal;
import com.inet.report.formula.ast.Operation;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.FunctionFactory;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.ParserReturnValue;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Rule for "IDENT" for call
 */
public class CRRuleIdentcall extends RuleBase {

    /**
     * {@inheritDoc}
     */
    @Override
    public ParserReturnValue getParsedValue( int position, ParserContext context ) throws FormulaException {
        List<Token> tokens = context.getTokenList();

        // Despite its name, length is an absolute token index; after the post-increment below it
        // points at the token after the identifier.
        int length = position;
        Token token = tokens.get( length++ );
        // Only these two token types start this rule; any other returns null so the caller can try
        // another rule.
        if( token.getType() != 301 && token.getType() != 621 ) {
            return null;
        }

        Evaluable result = null;
        Evaluable[] params = null;
        boolean isFunction = false;

        Token functionName = token;
        Token firstToken = null;
        // "(" starts a parameter list
        if( tokens.get( length ).getType() == 40 ) {
            length++;

            // Marks call syntax, so the variable lookup below is skipped and an unknown name
            // reports UnknownFunction instead of UnknownVariableOrFunction.
            isFunction = true;

            token = tokens.get( length );
            List<Evaluable> param = new ArrayList<Evaluable>();

            // parse parameter list up to ")"
            while( token.getType() != 41 ) {
                // Each argument is a full expression whose match length moves length onto the
                // separator, which is then read and consumed, so after a ')' length already points
                // past it.
                ParserReturnValue parsed = CrystalRuleSet.RULE_UNSAVECAPS.getParsedValue( length, context );

                if( parsed == null ) {
                    throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( position ) );
                }

                param.add( parsed.getEvaluable() );
                length += parsed.getMatchLength();
                token = tokens.get( length++ );
                if( token.getType() != 44 && token.getType() != 41 )
                    throw FormulaParserException.create( ErrorCode.TokenMismatch, false, token, ",\" or \")" );
            }
            // With an empty list such as f() the loop never runs and the ')' is still unconsumed,
            // so it is skipped here; f() then matches 3 tokens.
            if( param.size() == 0 ) {
                length++;
            }
            // params stays null when there are no parentheses, and that null is what the factory
            // receives for a bare function name.
            params = param.toArray( new Evaluable[param.size()] );
        }

        // if no function, than it must be a variable
        if( !isFunction ) {
            // Only UnknownVariable is swallowed, leaving result null so the name is retried as a
            // function; any other lookup error propagates.
            try {
                // Check only variable
                result = context.getVariable( functionName, false );
            } catch( FormulaException fe ) {
                // catch allowed error
                if( fe.getErrorCode() != ErrorCode.UnknownVariable.getErrorCodeNumber() )
                    throw fe;
            }
        }

        if( result == null ) {
            FunctionFactory.FunctionReference fdesc = context.getFunctionFactory().getFunctionDescription( functionName.getContent() );
            if( fdesc == null ) {
                if( isFunction ) {
                    throw FormulaParserException.create( ErrorCode.UnknownFunction, false, tokens.get( position ), functionName.getContent() );
                } else {
                    throw FormulaParserException.create( ErrorCode.UnknownVariableOrFunction, false, tokens.get( position ), functionName.getContent() );
                }
            }
            // The identifier token is passed to the factory and used as the location of any
            // wrapped error.
            firstToken = tokens.get( position );

            // FormulaException is rethrown unchanged, so only other ReportExceptions are wrapped
            // with the identifier token.
            try {
                result = context.getFunctionFactory().getFunction( fdesc, params, firstToken );
            } catch( FormulaException fe ) {
                throw fe;
            } catch( ReportException e ) {
                throw FormulaParserException.create( e, firstToken );
            }
        }

        // The span runs from the identifier to the last consumed token, which includes a closing
        // ')'.
        if( result != null && result instanceof EvaluableInternal ) {
            ((EvaluableInternal)result).setPosition( new Position( tokens.get( position ), tokens.get( length - 1 ) ) );
        }

        // check that the profile allows the result
        context.getProfile().allowes( result );

        token = tokens.get( length );

        // handle appended range indexes
        while( token.getType() == 91 ) {
            // Each index becomes the left operand and the previous result the right one, so
            // a[1][2] becomes Operation(134, [2], Operation(134, [1], a)); a null index result
            // stops the loop with length unchanged.
            ParserReturnValue range = CrystalRuleSet.RULE_RANGEINDEX.getParsedValue( length, context );

            if( range == null ) {
                break;
            } else {
                length += range.getMatchLength();
            }

            result = new Operation( 134, range.getEvaluable(), result,
                                    new Position( tokens.get( position ), tokens.get( length - 1 ) ) );
        }

        // Example: f(x) with x a single token consumes f, (, x and ), giving a match length of 4.
        return new ParserReturnValue( length - position, result );
    }
}
