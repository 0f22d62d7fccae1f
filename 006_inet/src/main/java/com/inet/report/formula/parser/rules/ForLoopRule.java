/*
 * Parses a counted loop statement: a leading token of type 420, an identifier resolved as the loop
 * variable, '=', the start value, 'to', the end value, an optional step, the body statements and
 * 'next' with an optional repeat of the variable. Each part is parsed by a shared rule from
 * ParseRules, and pos advances by each result's consumed count. Only after all parts are read is a
 * ForLoopNode built and registered with the current scope, so a loop that fails to parse adds no
 * node there. The body's ParseResult object is reused to return the loop node and the total token
 * count.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.VariableReference;
import com.inet.report.formula.ast.Constant;
import com.inet.report.formula.ast.ForLoopNode;
import com.inet.report.formula.ast.NamedVariable;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * Parse rule for the for loop statement: a loop variable that is set to a start value, the keyword 'to' with the end
 * value, an optional step value, the body statements and the keyword 'next' with an optional loop variable.
 */
public class ForLoopRule extends ParseRule {

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int index, ParserContext context ) throws FormulaException {
        final List<Token> tokens = context.getTokens();
        int pos = index;

        Token token = tokens.get( pos++ );
        // Any other first token means this is not a loop; returning null lets the caller try other
        // statement rules. Once this token matches, later mismatches throw instead.
        if( token.getType() != 420 ) {
            return null;
        }

        token = tokens.get( pos++ );
        if( token.getType() != 301 ) {
            throw FormulaParserException.create( ReportErrorCode.IdentifierRequired, true, token );
        }
        // The resolved variable object is kept so that the identifier after 'next' can be compared
        // against it.
        NamedVariable loopVariable = context.resolveVariable( token, false );

        token = tokens.get( pos++ );
        if( token.getType() != 61 ) {
            throw FormulaParserException.create( ReportErrorCode.TokenMismatch, false, token, "=" );
        }
        // The start value is parsed with startExpression, while the end and step values use
        // expression.
        ParseResult result = ParseRules.startExpression.parse( pos, context );
        if( result == null ) {
            throw FormulaParserException.create( ReportErrorCode.ValueRequired, true, tokens.get( pos ) );
        }
        pos += result.getConsumed();
        ParseResult from = result;

        token = tokens.get( pos++ );
        if( token.getType() != 500 ) {
            throw FormulaParserException.create( ReportErrorCode.KeywordRequired, true, token, "to" );
        }

        result = ParseRules.expression.parse( pos, context );
        if( result == null ) {
            throw FormulaParserException.create( ReportErrorCode.ValueRequired, true, tokens.get( pos ) );
        }
        pos += result.getConsumed();
        ParseResult to = result;

        // optional step value
        ParseResult step = null;
        // The step is introduced by a token of type 421; without it pos stays on this token and
        // the default step of 1 is applied below.
        token = tokens.get( pos );
        if( token.getType() == 421 ) {
            ++pos;
            result = ParseRules.expression.parse( pos, context );
            if( result == null ) {
                throw FormulaParserException.create( ReportErrorCode.ValueRequired, true, tokens.get( pos ) );
            }
            pos += result.getConsumed();
            step = result;
        }

        // The body starts at the position returned by the inherited skipToBody.
        pos = skipToBody( pos, context );

        result = ParseRules.statements.parse( pos, context );
        if( result == null ) {
            // The error is reported at the token read right after the end value, which is the step
            // token when a step was given.
            throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, token );
        }
        pos += result.getConsumed();
        ParseResult body = result;

        token = tokens.get( pos++ );
        if( token.getType() != 424 ) {
            // pos is stepped back so the error points at the token found where 'next' was
            // expected.
            throw FormulaParserException.create( ReportErrorCode.KeywordRequired, true, tokens.get( --pos ), "next" );
        }
        token = tokens.get( pos );
        // An identifier after 'next' must name the same loop variable; it is accepted when both
        // resolve to the same object or are equal VariableReference instances, and it is consumed
        // only then.
        if( token.getType() == 301 ) {
            NamedVariable loopVariable2 = context.resolveVariable( token, false );
            if( loopVariable != loopVariable2 ) {
                if( loopVariable instanceof VariableReference && loopVariable2 instanceof VariableReference
                        && loopVariable.equals( loopVariable2 ) ) {
                } else {
                    throw FormulaParserException.create( ReportErrorCode.LoopVarNotEqual, false, token, token.getText() );
                }
            }
            ++pos;
        }
        Token forToken = tokens.get( index );
        ForLoopNode loop = new ForLoopNode( ForLoopNode.Kind.FOR, forToken.getPosition() );
        // The loop is added to the scope before its parts are set.
        context.getScope().addLoop( loop );

        loop.setVariable( loopVariable );
        loop.setFrom( from.getEvaluable() );
        loop.setTo( to.getEvaluable() );
        if( body.getEvaluable() != null ) {
            loop.setBody( body.getEvaluable() );
        } else {
            // An empty body is replaced by a Constant, so the loop always has a body node.
            loop.setBody( new Constant( 2400, forToken.getPosition() ) );
        }
        loop.setVariable( loopVariable );
        if( step != null ) {
            loop.setStep( step.getEvaluable() );
        } else {
            // Without a step clause, the step is the integer constant 1.
            loop.setStep( new Constant( new Integer( 1 ), 6, forToken.getPosition() ) );
        }
        // pos - 1 is 'next' or the variable after it, so the span covers the whole statement.
        SourcePosition posn = new SourcePosition( tokens.get( index ), tokens.get( pos - 1 ) );
        loop.setPosition( posn );
        // pos - index counts every token from the first loop token through 'next' and its optional
        // variable.
        body.update( pos - index, loop );
        return body;
    }

}
