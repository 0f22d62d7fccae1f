/*
 * Parses a counting loop of the form "for var = from to limit [step] body next [var]" into a
 * ForStatement. The start value goes through the start rule, while the limit and step values go
 * through the expression rule. The body goes through the shared body rule. Missing parts get
 * defaults: an absent step becomes the constant 1, and an empty body becomes a constant formula.
 * The statement is pushed onto the context's reference stack, and the body's ParseResult is then
 * reused to return the statement and the loop's full token count.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.ConstantFormula;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.ForStatement;
import com.inet.report.formula.SourceSpan;
import com.inet.report.formula.Variable;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserToken;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * Parses for loops.
 */
public class ForLoopRule extends ParseRule {

    /**
     * Constructs a new rule.
     */
    public ForLoopRule() {
    }

    /**
     * @see com.inet.report.formula.parser.rules.ParseRule#parse(int,
     *      com.inet.report.formula.parser.ParseContext)
     */
    @Override
    public ParseResult parse( int pos, ParseContext context ) throws FormulaException {
        List<ParserToken> tokens = context.getTokens();
        int posi = pos;
        // keyword "for"
        if( tokens.get( posi++ ).getType() != 420 ) {
            return null;
        }

        ParserToken next = tokens.get( posi++ );
        // 301 = identifier
        if( next.getType() != 301 ) {
            throw FormulaParserException.create( ErrorCode.IdentifierRequired, true, next );
        }
        // The loop variable is resolved once here and later compared by identity with the variable
        // named after "next".
        Variable variable = context.resolveVariable( next, false );
        next = tokens.get( posi++ );
        // 61 = "="
        if( next.getType() != 61 ) {
            throw FormulaParserException.create( ErrorCode.TokenMismatch, false, next, new Object[] { "=" } );
        }
        // Any failure to parse a value after "=" is reported at the token where the value was
        // expected.
        ParseResult fromResult = ParserRules.startRule.parse( posi, context );
        if( fromResult == null ) {
            throw FormulaParserException.create( ErrorCode.ValueRequired, true, tokens.get( posi ) );
        }
        posi += fromResult.getConsumed();
        next = tokens.get( posi++ );
        // keyword "to"
        if( next.getType() != 500 ) {
            throw FormulaParserException.create( ErrorCode.KeywordRequired, true, next, "to" );
        }
        ParseResult toResult = ParserRules.expressionRule.parse( posi, context );
        if( toResult == null ) {
            throw FormulaParserException.create( ErrorCode.ValueRequired, true, tokens.get( posi ) );
        }
        posi += toResult.getConsumed();

        next = tokens.get( posi );
        ParseResult stepResult = null;
        // optional step value
        if( next.getType() == 421 ) {
            posi++;
            stepResult = ParserRules.expressionRule.parse( posi, context );
            if( stepResult == null ) {
                throw FormulaParserException.create( ErrorCode.ValueRequired, true, tokens.get( posi ) );
            }
            posi += stepResult.getConsumed();
        }

        // The cursor passes through parseBodyPos before the body rule runs, and the position it
        // returns is used as the body's start.
        posi = parseBodyPos( posi, context );

        ParseResult bodyRule = ParserRules.bodyRule.parse( posi, context );
        if( bodyRule == null ) {
            // The error is reported at the token after the limit expression, which is where the
            // step or the body was expected.
            throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, next );
        }
        posi += bodyRule.getConsumed();
        next = tokens.get( posi++ );
        // keyword "next"
        if( next.getType() != 424 ) {
            throw FormulaParserException.create( ErrorCode.KeywordRequired, true, tokens.get( posi - 1 ), "next" );
        }
        // The variable name after "next" is optional, but if given it must resolve to the same
        // Variable object as the loop variable, otherwise LoopVarNotEqual is raised.
        next = tokens.get( posi );
        if( next.getType() == 301 ) {
            Variable var = context.resolveVariable( next, false );
            if( variable != var ) {
                throw FormulaParserException.create( ErrorCode.LoopVarNotEqual, false, next, next.getContent() );
            }
            posi++;
        }
        ForStatement forStatement = new ForStatement( ForStatement.Kind.FOR, tokens.get( pos ).getPosition() );
        // The statement is pushed only after the whole loop, body included, has been parsed.
        context.getReferenceStack().pushStatement( forStatement );
        forStatement.setVariable( variable );
        forStatement.setFrom( fromResult.getFormula() );
        forStatement.setTo( toResult.getFormula() );
        if( bodyRule.getFormula() != null ) {
            forStatement.setBody( bodyRule.getFormula() );
        } else {
            // An empty body becomes a constant formula, so the statement always has a body.
            forStatement.setBody( new ConstantFormula( 2400, tokens.get( pos ).getPosition() ) );
        }
        forStatement.setVariable( variable );

        if( stepResult != null ) {
            forStatement.setStep( stepResult.getFormula() );
        } else {
            // Without a step clause the loop counts by the integer constant 1.
            forStatement.setStep( new ConstantFormula( Integer.valueOf( 1 ), 6, tokens.get(
                pos ).getPosition() ) );
        }
        // posi is already past the last consumed token ("next" or the variable after it), so the
        // span ends at posi - 1.
        forStatement.setPosition( new SourceSpan( tokens.get( pos ), tokens.get( posi - 1 ) ) );

        // The body's result object is reused; it gets the token count of the whole loop, from
        // "for" up to the end, and the statement replaces the body formula.
        bodyRule.replace( posi - pos, forStatement );
        return bodyRule;
    }
}
