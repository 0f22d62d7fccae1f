package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;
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
 * Parses a FOR loop:
 * <ul>
 * <li>Check for FOR keyword</li>
 * <li>Parse variable identifier</li>
 * <li>Resolve variable using context</li>
 * <li>Expect assignment token</li>
 * <li>Parse start expression using fromRule</li>
 * <li>Expect "to" keyword (token 500)</li>
 * <li>Parse end expression using expressionRule</li>
 * <li>Parse step expression (token 421) if present</li>
 * <li>Expect "do" keyword (token 422)</li>
 * <li>Parse body expression using expressionRule</li>
 * <li>Create ForLoopNode and register it in scope</li>
 * <li>Set defaults for step (Integer 1) if not specified</li>
 * </ul>
 */
public class ForRule extends ParseRule {

    @Override
    public ParseResult parse( final int position, final ParserContext rctx ) throws FormulaException {
        List<Token> tokens = rctx.getTokens();

        // Check FOR keyword
        int basePosition = position;
        Token token = tokens.get( basePosition++ );

        // Any token other than FOR returns null so other rules can be tried.
        if( token.getType() == 420 ) {
            // Parse variable identifier
            token = tokens.get( basePosition++ );
            if( token.getType() != 301 ) {
                // EXCEPTION
                throw FormulaParserException.create( ReportErrorCode.IdentifierRequired, true, token );
            }

            // Resolve variable using context
            NamedVariable var = null;
            try {
                // The second argument is false; lookup failures are turned into parser exceptions
                // at the identifier token.
                var = rctx.resolveVariable( token, false );
            } catch( ReportException e ) {
                // EXCEPTION
                throw FormulaParserException.create( e.getMessage(), false, token, e.getErrorCode() );
            }

            // Expect assignment token
            token = tokens.get( basePosition++ );
            if( token.getType() != 708 ) {
                // EXCEPTION
                throw FormulaParserException.create( ReportErrorCode.TokenMismatch, false, token,
                    new Object[]{ rctx.getTokenNames().getTokenName( 708 ) } );
            }

            // Parse start expression using fromRule
            ParseResult startResult = RuleRegistry.fromRule.parse( basePosition, rctx );
            if( startResult != null ) {
                basePosition += startResult.getConsumed();
            } else {
                // EXCEPTION
                throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, tokens.get( basePosition ) );
            }

            // Expect "to" keyword (token 500)
            token = tokens.get( basePosition++ );
            if( token.getType() != 500 ) { // 500: "to" expected
                // EXCEPTION
                throw FormulaParserException.create( ReportErrorCode.KeywordRequired, true, token, new Object[]{ "to" } );
            }

            // Parse end expression using expressionRule
            ParseResult endResult = RuleRegistry.expressionRule.parse( basePosition, rctx );
            if( endResult != null ) {
                basePosition += endResult.getConsumed();
            } else {
                // EXCEPTION
                throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, token );
            }

            // Parse step expression (token 421) if present
            ParseResult stepResult = null;
            Token stepToken = tokens.get( basePosition );
            // STEP is optional; when present its expression must follow.
            if( stepToken.getType() == 421 ) { // 421: "step" expected
                basePosition++;
                stepResult = RuleRegistry.expressionRule.parse( basePosition, rctx );
                if( stepResult != null ) {
                    basePosition += stepResult.getConsumed();
                } else {
                    // EXCEPTION
                    throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, stepToken );
                }

            }

            // Expect "do" keyword (token 422)
            token = tokens.get( basePosition++ );
            if( token.getType() != 422 ) { // 422: "do" expected
                // EXCEPTION
                throw FormulaParserException.create( ReportErrorCode.KeywordRequired, true, token, new Object[]{ "do" } );
            }

            // Parse body expression using expressionRule
            ParseResult bodyResult = RuleRegistry.expressionRule.parse( basePosition, rctx );
            if( bodyResult != null ) {
                basePosition += bodyResult.getConsumed();
            } else {
                // EXCEPTION
                throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, token );
            }

            // Create ForLoopNode and register it in scope
            token = tokens.get( position );
            ForLoopNode fn = new ForLoopNode( ForLoopNode.LoopType.FOR, token.getPosition() );
            // The loop node is pushed onto the scope before its parts are set.
            rctx.getScope().push( fn );
            fn.setVariable( var );
            fn.setStart( startResult.getNode() );
            fn.setEnd( endResult.getNode() );
            fn.setBody( bodyResult.getNode() );
            fn.setVariable( var );
            fn.setPosition( new SourcePosition( tokens.get( position ), tokens.get( basePosition - 1 ) ) );
            if( stepResult != null ) {
                fn.setStep( stepResult.getNode() );
            } else {
                // Default step is 1
                fn.setStep( new Constant( Integer.valueOf( 1 ), 6, token.getPosition() ) );
            }

            // Update result
            bodyResult.update( basePosition - position, fn );
            return bodyResult;
        }
        return null;
    }

}
