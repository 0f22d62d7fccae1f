/*
 * Parses a function header: the 'function' keyword, an optional name when type syntax is on, a
 * parenthesized parameter list and, with type syntax, an optional return type. Each parameter is
 * parsed by the argument rule given to the constructor. With type syntax, a parameter may be
 * followed by '=' and a default value, which parseAssignment wraps in an AssignmentNode.
 * Parameters are collected with their optional flags in one ParameterDeclarations node, and the
 * result counts every header token.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.ast.AssignmentNode;
import com.inet.report.formula.ast.NamedVariable;
import com.inet.report.formula.ast.ParameterDeclarations;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * Parse rule for the header of a formula function definition with its parameter declarations.
 */
public class FunctionCallRule extends ParseRule {

    /**
     * Parses a single parameter; its result must be a NamedVariable whenever a default value
     * follows, since parseAssignment casts it.
     */
    private final ParseRule argumentRule;

    /**
     * Enables the function name, default values and return type; when false, '(' must directly
     * follow 'function'.
     */
    private final boolean hasTypeSyntax;

    /**
     * Create a new function header rule.
     * <p>
     * If type syntax is enabled the header may also contain the function name, default values for the
     * parameters and a return type.
     *
     * @param argumentRule rule for function arguments.
     * @param hasTypeSyntax true, if the type syntax is enabled.
     */
    public FunctionCallRule( ParseRule argumentRule, boolean hasTypeSyntax ) {
        this.argumentRule = argumentRule;
        this.hasTypeSyntax = hasTypeSyntax;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int index, ParserContext context ) throws FormulaException {
        final List<Token> tokens = context.getTokens();
        int pos = index;
        Token token = tokens.get( pos++ );
        // 'function' keyword
        if( token.getType() != 350 ) {
            // Null means no header starts here, leaving the caller free to try other rules.
            return null;
        }

        token = tokens.get( pos++ );
        if( hasTypeSyntax && token.getType() != 40 ) {
            // function name before '('
            if( token.getType() == 301 ) {
                token = tokens.get( pos++ );
            } else {
                // The message names the function definition's expected name.
                throw FormulaParserException.create( ReportErrorCode.TokenMismatch, false, token, context.getFunctionDefinition().getName() );
            }
        }

        if( token.getType() != 40 ) {
            throw FormulaParserException.create( ReportErrorCode.TokenMismatch, false, token, context.getSymbols().getTokenName( 40 ) );
        }

        ParameterDeclarations params = new ParameterDeclarations( null );
        boolean optional = false;

        token = tokens.get( pos );
        // Token type 41 right after '(' means an empty parameter list, so only the closing token
        // is skipped below.
        if( token.getType() != 41 ) {
            // 'optional' keyword
            if( token.getType() == 351 ) {
                // The first parameter may already be optional; the flag then carries over to all
                // later ones.
                optional = true;
                token = tokens.get( ++pos );
            }
            ParseResult assignResult = argumentRule.parse( pos, context );
            if( assignResult == null ) {
                throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, token );
            }
            if( hasTypeSyntax ) {
                // The check for a default value starts at the first token after the parameter
                // itself.
                assignResult = parseAssignment( assignResult, pos + assignResult.getConsumed(), context );
            }
            pos += assignResult.getConsumed();
            params.addParameter( assignResult.getEvaluable(), optional );

            token = tokens.get( pos );
            // Parameters continue while each is preceded by a separator token of type 44; any
            // other token before the closing one is an error.
            while( token.getType() != 41 ) {
                if( token.getType() == 44 ) {
                    token = tokens.get( ++pos );
                } else {
                    throw FormulaParserException.create( ReportErrorCode.TokenMismatch, false, token, context.getSymbols().getTokenName( 44 ) );
                }
                // once a parameter is optional, all following parameters must be optional too
                if( token.getType() == 351 ) {
                    token = tokens.get( ++pos );
                    optional = true;
                } else if( optional ) {
                    throw FormulaParserException.create( ReportErrorCode.KeywordRequired, true, token, "optional" );
                }
                assignResult = argumentRule.parse( pos, context );
                if( assignResult == null ) {
                    throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, token );
                }
                if( hasTypeSyntax ) {
                    assignResult = parseAssignment( assignResult, pos + assignResult.getConsumed(), context );
                }
                pos += assignResult.getConsumed();
                params.addParameter( assignResult.getEvaluable(), optional );
                token = tokens.get( pos );
            }
        } // no arguments in function declaration
        // Skips the closing token that ended the parameter list.
        pos++;
        // optional return type
        if( hasTypeSyntax && tokens.get( pos ).getType() == 604 ) {
            pos++;
            int t = tokens.get( pos ).getType();
            switch( t ) {
                case 610:
                case 611:
                case 612:
                case 613:
                case 614:
                case 615:
                case 616:
                    params.setMaxLength( context.getTypeId( t ) );
                    pos++;
                    break;
                default:
                    throw FormulaParserException.create( ReportErrorCode.TypeDefinitionRequired, true, tokens.get( pos ) );
            }
        }
        SourcePosition position = new SourcePosition( tokens.get( index ), tokens.get( pos ) );
        params.setPosition( position );
        // pos - index covers everything from 'function' through the closing token or the return
        // type.
        return new ParseResult( pos - index, params );
    }

    /**
     * Wraps a parameter followed by '=' and a default value into an AssignmentNode; without '='
     * the parameter's result is returned unchanged. pos must be the index just after the
     * parameter.
     */
    private ParseResult parseAssignment( ParseResult assignResult, int pos, ParserContext context ) throws FormulaException {
        final List<Token> tokens = context.getTokens();
        Token token = tokens.get( pos );
        // default value after '='
        if( token.getType() == 61 ) {
            ++pos;
            ParseResult valueResult = ParseRules.expression.parse( pos, context );
            if( valueResult == null ) {
                throw FormulaParserException.create( ReportErrorCode.ValueRequired, true, tokens.get( pos ) );
            }
            // pos - consumed - 1 steps back over the '=' and the parameter to the parameter's
            // first token.
            SourcePosition sourcePosition = new SourcePosition( tokens.get( pos - assignResult.getConsumed() - 1 ),
                    tokens.get( pos + valueResult.getConsumed() ) );
            AssignmentNode assignment = new AssignmentNode( (NamedVariable)assignResult.getEvaluable(), valueResult.getEvaluable(), sourcePosition );
            // One is added for the '=' token; example: b = 5 with one token on each side consumes
            // 3.
            return new ParseResult( assignResult.getConsumed() + valueResult.getConsumed() + 1, assignment );
        }
        return assignResult;
    }

}
